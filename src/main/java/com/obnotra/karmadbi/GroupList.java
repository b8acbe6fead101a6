/*
 * Holds a list of GroupInfo entries and resolves group ids, singly or from a comma-separated list,
 * to entries or display names. The list starts empty, is handed out live by getGroupInfo and can
 * be dropped with deleteGroupInfo.
 */
package com.obnotra.karmadbi;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class GroupList
{
	private ArrayList<GroupInfo> _GroupInfo;
	{
		_GroupInfo = new ArrayList<GroupInfo>();
	}

	public List<GroupInfo> getGroupInfo()
	{
		return _GroupInfo;
	}

	public GroupInfo getGroupById(String id)
	{
		Iterator i = _GroupInfo.iterator();

		while (i.hasNext())
		{
			try
			{
				GroupInfo gi = (GroupInfo) i.next();
				if (id.equals(gi.getId()))
				{
					return gi;
				}
			}
			catch (ConcurrentModificationException e)
			{
				// After a concurrent change the search restarts from the first element instead of
				// failing.
				i = _GroupInfo.iterator();
			}
		}

		return null;
	}

	public void deleteGroupInfo()
	{
		_GroupInfo = null;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("<<GroupList");
		if (_GroupInfo != null)
		{
			sb.append(" GroupInfo=");
			sb.append(_GroupInfo.toString());
		}
		sb.append(">>");
		return sb.toString();
	}

	public String toStringByIdList(String groupIdList)
	{
		StringBuffer sb = new StringBuffer();
		// Blank input, or commas only such as ",,", gives an empty string. Otherwise ids are split
		// on commas without trimming and unknown ids are skipped, so "1,9" lists only group 1's
		// name.
		if (groupIdList == null || groupIdList.trim().length() == 0)
			return sb.toString();
		
		String[] groups = groupIdList.split(",");
		if (groups.length == 0)
		{
			return sb.toString();
		}
		
		for (int i=0; i < groups.length; i++)
		{
			GroupInfo gi= this.getGroupById(groups[i]);
			if (gi != null)
			{
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(gi.getName());
			}
		}
		return sb.toString();
	}
	
	public static String[] toStringArrayByGroupId(String groupIdList)
	{
		if (groupIdList == null)
			return null;
		
		return groupIdList.split(",");
	}	
}
