/*
 * Holds a profile's title, account and password as plain strings set and read through accessors.
 * toString shows the title and account but masks the password whenever one is set. auditString
 * instead passes the account through KarmaDBiTool.decrypt, so the stored account must be in a form
 * that decrypt accepts.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.karmadbi.KarmaDBiTool;

public class UserProfileInfo {
	private java.lang.String _Title;
	
	private java.lang.String _Account;
	
	private java.lang.String _Password;
	
	// ----------/
	// - Methods -/
	// ----------/
	
	public java.lang.String getTitle() {
		return this._Title;
	}
	
	public void setTitle(java.lang.String _Title) {
		this._Title = _Title;
	}
	
	public java.lang.String getAccount() {
		return this._Account;
	}
	
	public void setAccount(java.lang.String _Account) {
		this._Account = _Account;
	}
	
	public java.lang.String getPassword() {
		return this._Password;
	}
	
	public void setPassword(java.lang.String _Password) {
		this._Password = _Password;
	}
	
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("<<UserProfileInfo");
		
		if (this._Title != null) {
			str.append(" title=");
			str.append(_Title.toString());
		}
		
		if (this._Account != null) {
			str.append(" account=");
			str.append(_Account.toString());
		}
		
		// Only the fact that a password is set is shown; its value never reaches the output.
		if (this._Password != null) {
			str.append(" password=***");
		}
		
		str.append(">>");
		return str.toString();
	}

	/**
	 * Returns the decrypted account followed by a "|" separator.
	 */
	public String auditString() {
		StringBuffer str = new StringBuffer("");
		
		// With no account the result is just "|".
		if (this._Account != null) {
			str.append(KarmaDBiTool.decrypt(_Account.toString()));
		}
		str.append("|");
		return str.toString();
	}

}
