/*
 * Contract for handlers: set up from a servlet config, report readiness, and serve requests
 * through doGet.
 */
package com.obnotra.miniserver.server;

public interface MiniServletInterface {

	public void doGet ( MiniHttpRequest request, MiniHttpResponse response ); 
	public void init  ( MiniServletConfig config );
	public boolean isReady ();
	
}
