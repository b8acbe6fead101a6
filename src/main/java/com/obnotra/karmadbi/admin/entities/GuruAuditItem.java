/*
 * Holds one audit record as plain strings: the date, the user, a guruEnv and guruItem value, and
 * the parameters. Each field has its own getter and setter, with no checks or conversions, so null
 * and empty values are stored as given.
 */
package com.obnotra.karmadbi.admin.entities;

public class GuruAuditItem
{
	private String date;
	private String user;

	private String guruEnv;
	private String guruItem;
	private String parameters;

	public GuruAuditItem()
	{
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String uer)
	{
		this.user = uer;
	}

	public String getGuruEnv()
	{
		return guruEnv;
	}

	public void setGuruEnv(String guruEnv)
	{
		this.guruEnv = guruEnv;
	}

	public String getGuruItem()
	{
		return guruItem;
	}

	public void setGuruItem(String guruItem)
	{
		this.guruItem = guruItem;
	}

	public String getParameters()
	{
		return parameters;
	}

	public void setParameters(String parameters)
	{
		this.parameters = parameters;
	}

}
