/*
 * Contract each login strategy implements; login reports success and getUser returns the stored
 * name.
 */
package com.obnotra.karmadbi.login;

public interface KarmaDBiLogin {
	public boolean login();
	public String getUser();
	public void logout();
	public boolean createNewUser();
}
