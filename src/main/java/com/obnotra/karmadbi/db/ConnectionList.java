/*
 * Keeps ConnectionInfo entries in the order they were added. getConnectionInfo returns the live
 * list, so changes made through it also show in size and get. get throws IndexOutOfBoundsException
 * for an index outside zero to size minus one.
 */
package com.obnotra.karmadbi.db;

import java.util.ArrayList;
import java.util.List;

public class ConnectionList
{
	private ArrayList<ConnectionInfo> _ConnectionInfo = new ArrayList<ConnectionInfo>();

	public List<ConnectionInfo> getConnectionInfo()
	{
		return _ConnectionInfo;
	}

	public void add(ConnectionInfo connectionInfo)
	{
		_ConnectionInfo.add(connectionInfo);
	}

	public int size()
	{
		return _ConnectionInfo.size();
	}

	public ConnectionInfo get( int index )
	{
		return _ConnectionInfo.get( index);
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("<<ConnectionList");
		if (_ConnectionInfo != null)
		{
			sb.append(" ConnectionInfo=");
			sb.append(_ConnectionInfo.toString());
		}
		sb.append(">>");
		return sb.toString();
	}
}
