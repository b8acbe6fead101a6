/*
 * Seven text values describing one running action, stored by the constructor in argument order;
 * the class has no setters, so none changes after construction, and the times are plain strings.
 */
package com.obnotra.karmadbi.admin.entities;

/**
 * One running action as the system status lists it.
 */
public class ProcessStatus
{
	private String user;
	private String status;
	private String startTime;
	private String elapsedTime;
	private String action;
	private String threadName;
	private String active;

	public ProcessStatus(String user, String status, String startTime, String elapsedTime, String action, String threadName, String active)
	{
		this.user = user;
		this.status = status;
		this.startTime = startTime;
		this.elapsedTime = elapsedTime;
		this.action = action;
		this.threadName = threadName;
		this.active = active;
	}
}
