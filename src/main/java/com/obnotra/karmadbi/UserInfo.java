/*
 * Holds one user's account record as strings: identity, password, e-mail, group ids, and per-user
 * settings and permission flags that start from the Default_ constants. Settings and flags are
 * kept as text, such as "Yes" and "No", and are read back as text except through isAdmin. Setting
 * the group ids also fills a derived display list through the shared group list from
 * KarmaDBiFactory, so setGroups is the only route that keeps the two in step.
 */
package com.obnotra.karmadbi;

public class UserInfo
{
	/* Start of Default values when UserInfo is Created */
	public static final String Default_SqlLimit="100";
	public static final String Default_DefaultOutput="Html - Table";
	public static final String Default_Status="Pending";
	public static final String Default_Admin="No";
	public static final String Default_AllowConnection="No";
	public static final String Default_AllowGuru="Yes";
	public static final String Default_AllowGuruDesigner="No";
	public static final String Default_OutputPaging="-1";
	public static final String Default_DisplayElapsedRuntime="Yes"; 
	/*   End of Default values when UserInfo is Created */

	private String _User;
	private String _Name;
	private String _Passwd;
	private String _Email;
	private String _Groups;
	/**
	 * Derived from _Groups by setGroupList; null until setGroups is first called.
	 */
	private String _GroupList;
	private String _SqlLimit=Default_SqlLimit;
	private String _OutputPaging=Default_OutputPaging;
	private String _DefaultOutput=Default_DefaultOutput;
	private String _Status=Default_Status;
	private String _Admin=Default_Admin;
	private String _AllowConnection=Default_AllowConnection;
	private String _AllowGuru=Default_AllowGuru;
	private String _AllowGuruDesigner=Default_AllowGuruDesigner;
	private String _DisplayElapsedRuntime=Default_DisplayElapsedRuntime;
	
	/**
	 * Starts as an empty string rather than null, unlike the identity fields above.
	 */
	private String _PasswordResetCode="";
	
	public String getPasswordResetCode() {
		return _PasswordResetCode;
	}

	public void setPasswordResetCode(String _PasswordResetCode) {
		this._PasswordResetCode = _PasswordResetCode;
	}

	/**
	 * Builds a one-line debug form that lists only the non-null fields; the password is masked as
	 * *** rather than printed, and the derived group list and reset code are left out. Example: a
	 * new instance with only user "u1" set gives <<UserInfo user=u1 sqlLimit=100
	 * defaultOutput=Html - Table ... displayElapsedRuntime=Yes>>.
	 */
	public String toString ()
	{
	StringBuffer sb = new StringBuffer("<<UserInfo" );
	if (_User != null) { sb.append(" user="); sb.append(_User.toString()); }
	if (_Name != null) { sb.append(" name="); sb.append(_Name.toString()); }
	if (_Passwd != null) { sb.append(" passwd=***"); }
	if (_Email != null) { sb.append(" email="); sb.append(_Email.toString()); }
	if (_Groups != null) { sb.append(" groups="); sb.append(_Groups.toString()); }
	if (_SqlLimit != null) { sb.append(" sqlLimit="); sb.append(_SqlLimit.toString()); }
	if (_DefaultOutput != null) { sb.append(" defaultOutput="); sb.append(_DefaultOutput.toString()); }
	if (_OutputPaging != null) { sb.append(" outputPaging="); sb.append(_OutputPaging.toString()); }
	if (_Status != null) { sb.append(" status="); sb.append(_Status.toString()); }
	if (_AllowConnection != null) { sb.append(" allowConnection="); sb.append(_AllowConnection.toString()); }
	if (_AllowGuru != null) { sb.append(" allowGuru="); sb.append(_AllowGuru.toString()); }
	if (_AllowGuruDesigner != null) { sb.append(" allowGuruDesigner="); sb.append(_AllowGuruDesigner.toString()); }
	if (_Admin != null) { sb.append(" admin="); sb.append(_Admin.toString()); }
	if (_DisplayElapsedRuntime != null) { sb.append(" displayElapsedRuntime="); sb.append(_DisplayElapsedRuntime.toString()); }
	sb.append(">>");
	return sb.toString();
	}
	

	
	public void setOutputPaging(String outputPaging) {
		this._OutputPaging = outputPaging;
	}

	public String getOutputPaging() {
		return _OutputPaging;
	}

	public void setDefaultOutput(String defaultOutput) {
		this._DefaultOutput = defaultOutput;
	}

	public String getDefaultOutput() {
		return _DefaultOutput;
	}
		
	public String getAllowConnection() {
		return _AllowConnection;
	}

	public String getAllowGuru() {
		return _AllowGuru;
	}

	public String getAllowGuruDesigner() {
		return _AllowGuruDesigner;
	}

	public String getStatus() {
		return _Status;
	} 
	
	public String getUser() { 
		return _User; 
	}
	public String getName() { 
		return _Name; 
	}
	public String getPasswd() { 
		return _Passwd; 
	}
	public String getEmail() { 
		return _Email; 
	}
	public String getGroups() { 
		return _Groups; 
	}

	public String getSqlLimit() { 
		return _SqlLimit; 
	}
	
	public String getAdmin() { 
		return _Admin; 
	}

	/**
	 * True only when the admin flag reads Yes ignoring case, so Yes or YES pass and No or any
	 * other text fails.
	 */
	public boolean isAdmin() {
		return getAdmin().equalsIgnoreCase("Yes");
	}

	/**
	 * Private, so the display list changes only through setGroups; the id list is turned into text
	 * by the factory's shared group list.
	 */
	private void setGroupList(String groupIdList) {
		this._GroupList = KarmaDBiFactory.getGroupList().toStringByIdList(groupIdList);
	}
	
	public String getGroupList() {
		return this._GroupList;
	}

	/**
	 * Computed from the raw group ids on each call rather than from the cached _GroupList, so it
	 * reflects the current _Groups.
	 */
	public String[] getGroupListAsArray() {
		return GroupList.toStringArrayByGroupId(getGroups());
	}

	public void setAllowConnection(String allowConnection) {
		this._AllowConnection = allowConnection;
	}

	public void setAllowGuru(String allowGuru) {
		this._AllowGuru = allowGuru;
	}

	public void setAllowGuruDesigner(String allowGuruDesigner) {
		this._AllowGuruDesigner = allowGuruDesigner;
	}

	public void setStatus(String status) {
		this._Status = status;
	}

	public void setUser(String user) { 
		this._User = user; 
	}
	public void setName(String name) { 
		this._Name = name; 
	}
	public void setPasswd(String passwd) { 
		this._Passwd = passwd; 
	}
	public void setEmail(String email) { 
		this._Email = email; 
	}
	/**
	 * Stores the ids first, then rebuilds the derived list from them, keeping getGroupList in step
	 * with getGroups.
	 */
	public void setGroups(String groups) { 
		this._Groups = groups; 
		setGroupList(this._Groups);
	}
	public void setSqlLimit(String sqlLimit) { 
		this._SqlLimit = sqlLimit; 
	}
	
	public void setAdmin(String admin) {
		this._Admin = admin; 
	}

	public String getDisplayElapsedRuntime() {
		return _DisplayElapsedRuntime;
	}

	public void setDisplayElapsedRuntime(String displayElapsedRuntime) {
		this._DisplayElapsedRuntime = displayElapsedRuntime;
	}

}
