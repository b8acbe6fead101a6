/*
 * Keeps an ordered list of UserInfo records and looks one up by user id.
 */
package com.obnotra.karmadbi;

public class UserList
{
	private java.util.ArrayList<UserInfo> _UserInfo;

	public UserList() {
		_UserInfo = new java.util.ArrayList<UserInfo>();
	}

	public java.util.List<UserInfo> getUserInfo() {
		return _UserInfo;
	}

	/**
	 * After this, getUserInfo returns null and getUserById returns null for every id.
	 */
	public void deleteUserInfo() {
		_UserInfo = null;
	}

	public String toString()
	{
	StringBuffer sb = new StringBuffer("<<UserList" );
	if (_UserInfo != null) { sb.append(" UserInfo="); sb.append(_UserInfo.toString()); }
	sb.append(">>");
	return sb.toString();
	}

	  /**
	   * Scans in list order and returns the first record whose user id equals id exactly; a null
	   * id, a cleared list or no match gives null.
	   */
	  public UserInfo getUserById(String id){
		  if(id==null || _UserInfo==null)
			  return null;
		    for (UserInfo u : _UserInfo) {
		      if (id.equals(u.getUser()))
		        return u;
		    }
		    return null;
	  }

}
