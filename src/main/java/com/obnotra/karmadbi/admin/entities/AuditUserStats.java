/*
 * Tallies audit activity per day and user: getKey builds a "date.user" key from the first DATE_LEN
 * characters of the date, and each instance keeps the day, the user and a count that starts at one
 * and grows by one with each incrementCount call.
 */
package com.obnotra.karmadbi.admin.entities;

public class AuditUserStats
{
	private String date;
	private String user;
	private int count = 1;

	private static int DATE_LEN = 10;

	public AuditUserStats()
	{
	}

	public AuditUserStats(String dt, String user)
	{
		setDate(dt);
		setUser(user);
	}

	/**
	 * Unlike setDate, getKey does no null check, so date must be non-null and at least DATE_LEN
	 * characters long.
	 */
	public static String getKey(String date, String user)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(date.substring(0,DATE_LEN)).append(".").append(user);
		return sb.toString();
	}
	
	public String getDate()
	{
		return date;
	}

	/**
	 * A null dt is stored as the empty string, and a non-null dt shorter than DATE_LEN characters
	 * makes substring throw.
	 */
	public void setDate(String dt)
	{
		// Only keep date part
		if (dt != null)
		{
			this.date = dt.substring(0, DATE_LEN);
		}
		else
		{
			this.date = "";
		}
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String uer)
	{
		this.user = uer;
	}

	public void incrementCount()
	{
		this.setCount(this.getCount() + 1);
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

}
