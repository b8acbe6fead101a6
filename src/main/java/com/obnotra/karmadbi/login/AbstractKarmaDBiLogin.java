/*
 * Holds the KarmaDBi context that subclasses use for requests and responses, plus the user name a
 * successful login stores; the name stays null until then.
 */
package com.obnotra.karmadbi.login;

import com.obnotra.karmadbi.KarmaDBi;

public abstract class AbstractKarmaDBiLogin implements KarmaDBiLogin {
	KarmaDBi karmadbi = null;
	String user = null;

	/**
	 * Cookie key that RestLogin sets and reads to remember the user.
	 */
	public static final String KARMADBI_COOKIE = "KarmaDBi";

	public AbstractKarmaDBiLogin(KarmaDBi karmaDBi) {
		this.setKarmaDBi(karmaDBi);
	}

	public KarmaDBi getKarmaDBi() {
		return karmadbi;
	}

	public void setKarmaDBi(KarmaDBi karmaDBi) {
		this.karmadbi = karmaDBi;
	}
	public String getUser(){
		return this.user;
	}
	public void setUser(String u){
		this.user = u;
	}

}
