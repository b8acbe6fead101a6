/*
 * Lists three sharing levels for a connection, each with a display label.
 */
package com.obnotra.karmadbi.db;

public enum ConnectionShareStatus { 
	
	Private("Private"), Public("Public"), Protected("Protected") ;

	public final String label;
	private ConnectionShareStatus( String label ) { this.label = label; }
	
	public String getLabel() {
		return label;
	}

	/**
	 * Matching is exact and case-sensitive after the null and blank checks, so "Protected" gives
	 * Protected while "protected", " Public" or anything unknown gives Private.
	 */
	public static ConnectionShareStatus getShareStatus(String label)
	{
		if ( label == null) return Private;
		if ( label.trim().length()==0) return Private;
	
		if ( label.equals("Protected")) return Protected;
		if ( label.equals("Public")) return Public;
		
		// Be paranoid
		return Private;
	}
	
}// ConnectionShareStatus
