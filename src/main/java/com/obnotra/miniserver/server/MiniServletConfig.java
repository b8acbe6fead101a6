/*
 * Carries one servlet's settings: string init parameters in a Hashtable, plus its name, the server
 * configuration and its component, all set and read through plain accessors.
 */
package com.obnotra.miniserver.server;

import java.util.Enumeration;
import java.util.Hashtable;

public class MiniServletConfig {

	/**
	 * Keyed by parameter name; setting a name again replaces its value, and Hashtable rejects null
	 * keys and values.
	 */
	private Hashtable parameters   = new Hashtable();
	private String    servletName  = null;
	private MiniServerConfig serverConfig = null;
	private Component component = null;
	

	public String getInitParameter(String name){
		return (String) parameters.get(name);
	}
	
	public void setInitParameter(String name, String value){
		parameters.put(name,value);
	}
	

	public Enumeration getInitParameterNames(){
		return parameters.keys();
	}
	public String getServletName()              { return servletName; }
	public void   setServletName(String name)   { servletName = name; }
	public MiniServerConfig getServerConfig()  { return serverConfig; }
	public void   setServerConfig(MiniServerConfig config) { serverConfig = config; }
	public Component getComponent() { return component; }
	public void setComponent(Component component) { this.component = component; }
}
