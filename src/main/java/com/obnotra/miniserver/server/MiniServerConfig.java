/*
 * Holds server settings read by the parent Config and derives paths, the port, MIME types and the
 * handler class for a request from them. A configure overload loads a file or a jar resource
 * through the parent's init and then runs configure(). configure() creates the server root and its
 * logs subdirectory, then points the access log, global log, audit and guru audit output into that
 * directory. getComponentClass and getMimeType are lookups used while serving, and the static
 * Logger and MiniHttpServer.accesslog settings changed here apply to the whole process.
 */
package com.obnotra.miniserver.server;

import com.obnotra.miniserver.component.CGIRequest;
import com.obnotra.miniserver.component.OldFileRequest;
import com.obnotra.miniserver.util.Logger;

import java.io.File;

public class MiniServerConfig extends Config {

    // Logger
    private static Logger logger = Logger.getLogger ( MiniServerConfig.class );

    // Constant Defaults
    public static final int    DEFAULT_PORT            = 9654;
    /**
     * Fallback handler class used whenever getComponentClass finds no match, including for a blank
     * request name.
     */
    public static final Class  DEFAULT_COMPONENT_CLASS = OldFileRequest.class;
    public static final Class  COMPONENT_CGI_CLASS = CGIRequest.class;
    public static final String DEFAULT_ENCODING        = "UTF-8";

    // Configuration Info
    public String getDocumentRoot()      { return get ( "DocumentRoot" );  }
    public String getServerName()        { return get ( "ServerName" );    }
    public String getServerRoot()        { return get ( "ServerRoot" );    }
    /**
     * The log directory is the logs subdirectory of ServerRoot, joined by
     * MiniHttpUtil.makeFileName; the one-argument overload resolves a file name inside it.
     */
    public String getLogDirectory()      { return MiniHttpUtil.makeFileName ( getServerRoot (), "logs" ); }
    public String getLogDirectory(String file) { return MiniHttpUtil.makeFileName ( getLogDirectory (), file ); }
    public int    getPort()              { return getInt ( "Listen", DEFAULT_PORT ); }
    public String getDefaultMimeType()   { return get ( "DefaultType" );   }
    public String getMimeTypeFile()      { return get ( "TypesConfig" ); }
    public String getLogLevel ()         { return get ( "LogLevel" ); }
    public String getAuditFlag ()        { return get ( "AuditFlag" ); }
    public String getGuruAuditFlag ()    { return get ( "GuruAuditFlag" ); }

    public static String getEncoding()   { return DEFAULT_ENCODING; }


    public String getScriptAliasServerPath(){
    	return scriptAliasServerPath;
    }


    public String getScriptAliasDirectory(){
    	return scriptAliasDir;
    }

    // Server Stuff

    public Class getComponentClass(String compName){
    	Component component = null;
    	Class componentClass = null;
    	
    	// Resolution order: a null or blank name gives the default class; otherwise a component
    	// registered for that URL wins; failing that, a name equal to the script alias server path
    	// gives CGIRequest; anything else falls back to the default. For example, if nothing is
    	// registered under the script alias path, a request for that path still runs as CGI.
    	if (compName == null || compName.trim().length() == 0 ){
    		// User hit root or ServerName
    		componentClass = DEFAULT_COMPONENT_CLASS;

    	} else {
    		component = getComponentByURL(compName);
    		if (component != null) { 
    			componentClass = component.getComponentClass();
    		} 
    	}
    	
    	
    	if (componentClass== null && compName!= null && compName.equals( getScriptAliasServerPath() ) ){
    		componentClass = COMPONENT_CGI_CLASS;
    	}
    	
    	if (componentClass== null ){
    		componentClass = DEFAULT_COMPONENT_CLASS;
    	}
    	
    	return componentClass;

    }

    public String getMimeType(String file){
    	if ( file==null ) return getDefaultMimeType();

    	// Uses the text after the last dot, so "archive.tar.gz" is looked up as "gz", and a name
    	// with no dot gets the default type.
    	int ind = file.lastIndexOf('.');
    	if ( ind<0 ) return getDefaultMimeType();

    	String ext = file.substring(ind+1);
    	mimeTypes.keySet();
    	String mt = (String) mimeTypes.get(ext);
    	// Unknown extensions also fall back to DefaultType.
    	if ( mt == null ) mt = getDefaultMimeType();
    	return mt; 
    }

    /**
     * Read configuration file and spruce up some of the values
     */
    public void configure(String configFile){
    	logger.info ( "Configure Server: "+configFile );
    	super.init(configFile);
    	configure();
    }

    public void configure(String jarFile, String pf){
    	logger.info ( "Configure Server from Jar: "+jarFile+"  properties: "+pf );
    	super.init(jarFile, pf);
    	configure();
    }


    /**
     * Requires ServerRoot to be set, because new File(null) throws NullPointerException.
     * Directories are made first so that the log file names set below point into existing folders.
     */
    public void configure(){

    	// Make Server Root
    	File root = new File ( getServerRoot () );
    	if ( ! root.exists() ) {
    		logger.info ( "Creating Server Root: "+getServerRoot () );
    		root.mkdirs();
    	}
    	// Make Log root if needed
    	File log = new File ( getLogDirectory() );
    	if ( ! log.exists() ) {
    		logger.info ( "Creating Logging Directory: "+getLogDirectory() );
    		log.mkdirs();
    	}

    	String accessLog = get("AccessLog"); 
    	// Access logging is switched on, at level 2, only when an AccessLog name is given, and
    	// that file is placed in the log directory.
    	if ( accessLog != null && accessLog.length() > 0 ) {
    		MiniHttpServer.accesslog.setLogFileName ( getLogDirectory(accessLog) );
    		MiniHttpServer.accesslog.setLogLevel(2);
    	}

    	String logFile = get("LogFile"); 
    	if ( logFile != null && logFile.length() > 0 ) {
    		Logger.setGlobalLogFileName ( getLogDirectory(logFile) );
    	}

    	//
    	// Set Server Wide Logging Level
    	//
    	if (getLogLevel()!=null){
    		logger.info ( "Setting Log level to: "+getLogLevel() );    		
    		Logger.setGlobalLogLevel (getLogLevel());
    	}

    	//
    	// initialize Audit File Directory and Flag
    	Logger.setGlobalAuditDirectory ( getLogDirectory() );

    	if ( getAuditFlag()!=null ){
    		logger.info ( "Setting Audit Flag to: "+getAuditFlag() );
    		boolean flag = false;
    		// Only true, yes or on, ignoring case, enable auditing; any other value disables it,
    		// and an absent key leaves the global flag as it was.
    		if ( getAuditFlag().equalsIgnoreCase("true") || 
    			 getAuditFlag().equalsIgnoreCase("yes") || 
    			 getAuditFlag().equalsIgnoreCase("on") ) flag = true;
    		Logger.setGlobalAuditFlag (flag );
    	}

    	//
    	// initialize GURU Audit File Directory and Flag
    	Logger.setGlobalGuruAuditDirectory ( getLogDirectory() );

    	if ( getGuruAuditFlag()!=null ){
    		logger.info ( "Setting GuruAudit Flag to: "+getGuruAuditFlag() );
    		boolean flag = false;
    		if ( getGuruAuditFlag().equalsIgnoreCase("true") ||
    			 getGuruAuditFlag().equalsIgnoreCase("yes") ||
    			 getGuruAuditFlag().equalsIgnoreCase("on") ) flag = true;
    		Logger.setGlobalGuruAuditFlag (flag );
    	}

    }
    
    public String getHttps ()             { return get ( "HTTPS" ); }


    public boolean isHttps(){
    	// Only the value ON, in any case, counts, so true or yes return false.
    	if ( getHttps()!=null && getHttps().equalsIgnoreCase("ON") ) return true;
    	return false;
    }
    

}
