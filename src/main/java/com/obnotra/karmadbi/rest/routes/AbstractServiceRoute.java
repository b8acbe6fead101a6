/*
 * Gives routes a base that stores the KarmaRest context passed to setKarmaRest and forwards
 * getKarmaDBi and the json, html and text reply helpers to it, so setKarmaRest must be called
 * before any of them. The defaults are strict: requiresAdmin and requiresLogin both return true,
 * and run does nothing, so a subclass overrides run and relaxes only the flags it needs.
 */
package com.obnotra.karmadbi.rest.routes;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.rest.KarmaRest;

public class AbstractServiceRoute implements ServiceRoute {

	KarmaRest karmaRest;

	@Override
	public void setKarmaRest(KarmaRest kr) {
		this.karmaRest = kr;
	}

	public KarmaRest getKarmaRest() {
		return this.karmaRest;
	}

	public KarmaDBi getKarmaDBi() {
		return this.getKarmaRest().getKarmaDBi();
	}

	protected void jsonReturn(Object obj){
		getKarmaRest().jsonReturn(obj);
	}
	
	/**
	 * Chosen at compile time for String arguments, so a prepared JSON string reaches KarmaRest's
	 * String overload rather than the Object one.
	 */
	protected void jsonReturn(String jstr){
		getKarmaRest().jsonReturn(jstr);
	}
	
	protected void htmlReturn(Object obj){
		getKarmaRest().htmlReturn(obj);
	}

	protected void textReturn(Object obj){
		getKarmaRest().textReturn(obj);
	}
	
	@Override
	public void run() {

	}

	@Override
	public boolean requiresAdmin() {
		return true;
	}

	@Override
	public boolean requiresLogin() {
		return true;
	}

}
