/*
 * Holds one saved database connection: its title, driver type, URL, database, account, password,
 * profile, credential option, free-form string attributes and sharing settings. The share status
 * and the shared user and group lists work together in isEntitledBy to decide whether a user may
 * use the connection. toString masks the password, and auditString builds a compact account|db@url
 * line for audit records.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.karmadbi.KarmaDBiTool;
import com.obnotra.karmadbi.UserInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionInfo
{
	private String _Title;

	private String _Type;
	private String _Url;
	private String _Db;
	private String _Account;
	private String _Password;

	private String _Profile;
	private String _CredOpt;

	/**
	 * Extra per-connection settings keyed by id; Hashtable rejects null keys and values, so
	 * setAttribute throws on either.
	 */
	private Hashtable<String, String> attributes = new Hashtable<String, String>();

	// pub/priv info
	private ConnectionShareStatus shareStatus = ConnectionShareStatus.Private;
	private ArrayList<String>     sharedGroups = new ArrayList<String>();
	private ArrayList<String>     sharedUsers = new ArrayList<String>();
	

	public String getTitle()
	{
		return _Title;
	}

	public void setTitle(String _Title)
	{
		this._Title = _Title;
	}

	public String getType()
	{
		return _Type;
	}

	public void setType(String _Type)
	{
		this._Type = _Type;
	}

	public String getUrl()
	{
		return _Url;
	}

	public void setUrl(String _Url)
	{
		this._Url = _Url;
	}

	public String getDb()
	{
		return _Db;
	}

	public void setDb(String _Db)
	{
		this._Db = _Db;
	}

	public String getAccount()
	{
		return _Account;
	}

	public void setAccount(String _Account)
	{
		this._Account = _Account;
	}

	public String getPassword()
	{
		return _Password;
	}

	public void setPassword(String _Password)
	{
		this._Password = _Password;
	}

	/**
	 * Returns the live table, so callers' changes alter this connection's attributes directly.
	 */
	public Hashtable<String, String> getAttributeHash()
	{
		return attributes;
	}

	public String getAttribute(String id)
	{
		return attributes.get(id);
	}

	public void setAttribute(String id, String connId)
	{
		attributes.put(id, connId);
	}

	public Enumeration<String> getAttributeKeys()
	{
		return attributes.keys();
	}

	// Access the share fields
	
	public ConnectionShareStatus getShareStatus()
	{
		return shareStatus;
	}

	public void setShareStatus(ConnectionShareStatus shareStatus)
	{
		this.shareStatus = shareStatus;
	}

	/**
	 * Converts a textual status through ConnectionShareStatus.getShareStatus instead of taking the
	 * enum value directly.
	 */
	public void setShareStatus(String status)
	{
		this.shareStatus = ConnectionShareStatus.getShareStatus(status);
	}

	// Easily access the share status
	
	public boolean isPrivate()
	{
		if (this.getShareStatus() == ConnectionShareStatus.Private) 
			return true;
		return false;
	}
	
	public boolean isPublic()
	{
		if (this.getShareStatus() == ConnectionShareStatus.Public) 
			return true;
		return false;
	}
	
	/**
	 * Protected counts as shared as well as Public, so isShared is true whenever isPrivate and
	 * isPublic are not both the only options.
	 */
	public boolean isShared()
	{
		if (this.getShareStatus() == ConnectionShareStatus.Public) 
			return true;
		if (this.getShareStatus() == ConnectionShareStatus.Protected) 
			return true;
		return false;
	}
	
	// Manage Shared groups
	public ArrayList<String> getSharedGroups()
	{
		return sharedGroups;
	}

	/**
	 * The list is stored as given, not copied, so the caller and this object share it and later
	 * addSharedGroup calls land in the caller's list.
	 */
	public void setSharedGroups(ArrayList<String> sharedGroups)
	{
		this.sharedGroups = sharedGroups;
	}
	
	/**
	 * Adds through the getter, so the item goes into whichever list setSharedGroups last
	 * installed; duplicates are kept.
	 */
	public void addSharedGroup(String group)
	{
		getSharedGroups().add(group);
	}
	
	// Manage Shared Users
	public ArrayList<String> getSharedUsers()
	{
		return sharedUsers;
	}

	public void setSharedUsers(ArrayList<String> sharedUsers)
	{
		this.sharedUsers = sharedUsers;
	}
	
	public void addSharedUser(String user)
	{
		getSharedUsers().add(user);
	}

	// Display ...
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("<<ConnectionInfo");
		if (_Title != null)
		{
			sb.append(" title=");
			sb.append(_Title.toString());
		}
		if (_Type != null)
		{
			sb.append(" type=");
			sb.append(_Type.toString());
		}
		if (_Url != null)
		{
			sb.append(" url=");
			sb.append(_Url.toString());
		}
		if (_Db != null)
		{
			sb.append(" db=");
			sb.append(_Db.toString());
		}
		if (_Account != null)
		{
			sb.append(" account=");
			sb.append(_Account.toString());
		}
		if (_Password != null)
		{
			// Only the presence of a password is shown, never its value.
			sb.append(" password=***");
		}

		if (_Profile != null)
		{
			sb.append(" profile=");
			sb.append(_Profile.toString());
		}

		if (_CredOpt != null)
		{
			sb.append(" credopt=");
			sb.append(_CredOpt.toString());
		}

		sb.append(" ShareStatus=");
		// getLabel is called on the share status, so it must be non-null here.
		sb.append(this.getShareStatus().getLabel());
		
		sb.append(">>");
		
		
		return sb.toString();
	}

	// Return an auditable form of the connection
	public String auditString()
	{
		// Result has the form account|db@url, for example account "a", db "SAMPLE", url
		// "host:50000" gives "a|SAMPLE@host:50000"; an empty or null db drops the "db@" part,
		// giving "a|host:50000".
		StringBuffer sb = new StringBuffer("");

		if (_Account != null)
		{
			// The stored account is passed through KarmaDBiTool.decrypt before it is written.
			sb.append(KarmaDBiTool.decrypt(_Account.toString()));
		}

		sb.append("|");

		if (_Db != null && !_Db.equals(""))
			sb.append(_Db.toString() + "@");

		if (_Url != null)
		{
			sb.append(_Url.toString());
		}

		return sb.toString();
	}
	
	// Is the current user entitled to use this connection
	
	public boolean isEntitledBy( UserInfo userInfo )
	{
		// Public connections skip all list checks; for every other status, including Private,
		// access depends only on user or group membership in the shared lists.
		if (this.isPublic()) return true;
		if ( this.getSharedUsers().contains(userInfo.getUser()) ) return true;
		
		// Does the group list intersect ? 
		String[] groupList = userInfo.getGroupListAsArray();
		// A null group list is treated as no groups; the first group found in sharedGroups grants
		// access.
		if (groupList != null) {
			for ( String gr : groupList) {
				if ( this.getSharedGroups().contains(gr)) return true;
			}
		}
		
		return false;
	}

	public String getProfile()
	{
		return _Profile;
	}

	public void setProfile(String profile)
	{
		this._Profile = profile;
	}

	public String getCredOpt()
	{
		return _CredOpt;
	}

	public void setCredOpt(String credOpt)
	{
		this._CredOpt = credOpt;
	}

}
