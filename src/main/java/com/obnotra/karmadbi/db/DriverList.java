/*
 * Keeps an ordered list of DriverInfo entries with lookup and removal by name. A
 * ConcurrentModificationException during the name scan is caught and the scan restarts from the
 * beginning.
 */
package com.obnotra.karmadbi.db;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class DriverList
{
	private ArrayList<DriverInfo> _DriverInfo = new ArrayList<DriverInfo>();

	public List<DriverInfo> getDriverInfo()
	{
		return _DriverInfo;
	}

	public void deleteDriverInfo()
	{
		// After this, the getters and other methods that touch the list see null; toString alone
		// checks for it.
		_DriverInfo = null;
	}
	
	public void addDriverInfo(DriverInfo driverInfo)
	{
		_DriverInfo.add(driverInfo);
	}

	public void rmDriverInfo(String name)
	{
		Iterator<DriverInfo> iterator = _DriverInfo.iterator();
		while (iterator.hasNext())
		{
	    	try {
	    	
	    		DriverInfo driverInfo = iterator.next();
	    		// Name is compared with equals, so it must be non-null; only the first match is
	    		// removed.
	    		if ( name.equals(driverInfo.getName()) ) 
	    		{
	    			_DriverInfo.remove(driverInfo);
	    			break;
	    		}
	    	} catch ( ConcurrentModificationException cme ) {
	    		// Restarts the scan from the start with a fresh iterator.
	    		iterator = _DriverInfo.iterator();
	    	}
		}
	}// rmDriverInfo
	
	public DriverInfo getDriver(String name)
	{
		// Look up the driver by name
		Iterator<DriverInfo> iterator = _DriverInfo.iterator();
		while (iterator.hasNext())
		{
	    	try {
		    	
	    		DriverInfo driverInfo = iterator.next();
	    		// Returns the first entry whose name matches exactly, or null when none does.
	    		if ( name.equals(driverInfo.getName()) ) 
	    		{
	    			return driverInfo;
	    		}
	    	} catch ( ConcurrentModificationException cme ) {
	    		iterator = _DriverInfo.iterator();
	    	}
		}
		return null;
	}// getDriver
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("<<DriverList");
		if (_DriverInfo != null)
		{
			sb.append(" DriverInfo=");
			sb.append(_DriverInfo.toString());
		}
		sb.append(">>");
		return sb.toString();
	}
}
