/*
 * Records one action a user is running: the user, action name, status, thread, owning KarmaDBi
 * object, query id and an optional socket label, plus a Timex timer started when the object is
 * built. Status begins at ACT_START. The class itself never moves it to ACT_RUN or ACT_COMPLETE;
 * that takes a setStatus call.
 */
package com.obnotra.karmadbi;

import com.obnotra.miniserver.util.Timex;

/**
 * Registration of an action a user is currently running.
 */
public class KarmaDBiRegistration { 
	private String user;
	private String action; 
	private String status;
	/**
	 * The constructor does not set socket, so it stays null until setSocket is called.
	 */
	private String socket; 
	private Thread thread; 
	private KarmaDBi karmadbi; 
	private Timex timer; 
	private String queryId;
	public static final String ACT_START = "Start";
	public static final String ACT_RUN = "Running";
	public static final String ACT_COMPLETE = "Complete";
	
	/**
	 * Constructor for KarmaDBiRegistration; starts the timer.
	 * @param action
	 */
	public KarmaDBiRegistration(String _user, String action, Thread th, KarmaDBi _my, String queryId) {
		setUser(_user);
		setAction(action);
		setStatus(ACT_START);
		setThread(th);
		setKarmaDBi(_my);
		// The timer starts here, so elapsed time counts from construction; getTimer returns this
		// same instance, and no setter replaces it.
		timer = new Timex();
		timer.start();
		setQueryId(queryId);
	}
 
	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The summary leaves out queryId, socket and the timer.
		return "User=" + getUser() + 
		       " Action=" + getAction() + 
		       " Status=" + getStatus() +
		       " Thread=" + getThread() + 
		       " KarmaDBi=" + getKarmaDBi();
	}

	public String getAction() {
		return action;
	}

	public KarmaDBi getKarmaDBi() {
		return karmadbi;
	}

	public String getStatus() {
		return status;
	}

	public Thread getThread() {
		return thread;
	}

	public String getUser() {
		return user;
	}

	/**
	 * @param string
	 */
	public void setAction(String string) {
		action = string;
	}

	/**
	 * @param io
	 */
	public void setKarmaDBi(KarmaDBi io) {
		karmadbi = io;
	}

	/**
	 * @param string
	 */
	public void setStatus(String string) {
		status = string;
	}

	/**
	 * @param thread
	 */
	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public String getQueryId() {
		return queryId;
	}

	/**
	 * @param queryId
	 */
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	/**
	 * @param string
	 */
	public void setUser(String string) {
		user = string;
	}

	public Timex getTimer() {
		return timer;
	}

	public String getSocket() {
		return socket;
	}

	/**
	 * @param socket
	 */
	public void setSocket(String socket) {
		this.socket = socket;
	}

}
