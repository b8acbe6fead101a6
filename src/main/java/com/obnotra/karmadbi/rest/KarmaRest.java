/*
 * Handles each REST request by building a per-request KarmaDBi and DBAction, checking the API key,
 * mapping the request URI path to a ServiceRoute through the shared ServiceRoutes, logging the
 * user in through RestLogin and running the route. Routes that need no login run even when login
 * fails; otherwise the failed login result is sent back as JSON. A logged-in run is recorded in
 * KarmaDBi.register while it executes and removed on each exit path shown. Routes get this servlet
 * and write through jsonReturn, htmlReturn, textReturn or pr/prln, and can poll isStop to notice a
 * broken connection.
 */
package com.obnotra.karmadbi.rest;

import com.obnotra.karmadbi.DBAction;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiRegistration;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.login.RestLogin;
import com.obnotra.karmadbi.rest.routes.InvalidUserPermissionException;
import com.obnotra.karmadbi.rest.routes.ServiceRoute;
import com.obnotra.karmadbi.rest.routes.ServiceRoutes;
import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.server.MiniHttpResponse;
import com.obnotra.miniserver.server.MiniServlet;
import com.obnotra.miniserver.server.MiniServletConfig;
import com.obnotra.miniserver.util.Logger;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * REST servlet: verifies the key, resolves the requested route, logs the user in
 * and runs the route, returning the results as JSON, HTML or text.
 */

public class KarmaRest extends MiniServlet {
	private static Logger logger = Logger.getLogger( KarmaRest.class );
	
	/**
	 * Static, so the config given to init is shared by every instance and read through the static
	 * getServletConfig.
	 */
	private static MiniServletConfig msc = null;
	private String User = null;
    private String action = null;
    private String alertMsg = "";
    /**
     * Stays false until init runs; isReady reports it.
     */
    private boolean ready = false;
    /**
     * Set true by stop(), including when isStop finds a writer error; only setStop can clear it.
     */
    private boolean _stop = false;
    private MiniHttpRequest Request;
    private MiniHttpResponse Response;
    /**
     * These three are replaced on each call to _doGet, so their accessors reflect the latest
     * request.
     */
    DBAction dbAction = null;
    KarmaDBi karmaDBi = null;
    RestUser restUser = null;

    /**
     * In-memory store of logged in users
     */
    private static HashMap<String, RestUser> userManager = new HashMap<String, RestUser>();
    
    /**
     * Static and shared by all requests; it turns a URI path into a route instance and runs it.
     */
    private static ServiceRoutes serviceRoutes = new ServiceRoutes();

	/**
	 * POST goes through the same _doGet as GET, but on failure reports only the exception message,
	 * without the stack trace or class name doGet adds.
	 */
	public void doPost(MiniHttpRequest request, MiniHttpResponse response) {
		try {
			_doGet( request, response );
		} catch ( Exception e ) {
            jsonReturn( new RestStatus( "Server Error", e.getMessage(), false ) );
		}
	}

    @Override
    public void doGet(MiniHttpRequest request, MiniHttpResponse response) {
    	try {
			_doGet( request, response );
		} catch ( Exception e ) {
			e.printStackTrace( System.err );
			// A null message becomes empty, so an exception with no message still yields a status
			// like " (class java.lang.NullPointerException)".
			String msg = e.getMessage() == null ? "" : e.getMessage();
			msg = msg + " (" + e.getClass().toString() + ")";
            jsonReturn( new RestStatus( "Server Error", msg, false ) );
		}
    }
	
    /**
     * Handle a REST request: verify the key, resolve the route,
     * log the user in and run the route.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    public void _doGet(MiniHttpRequest request, MiniHttpResponse response) throws Exception {
        logger.debug( "Running REST doGet" );
        // Request and Response must be stored first, because getResponse below and every route
        // read them from these fields.
        my_init(request, response);
        karmaDBi = new KarmaDBi(  );
        karmaDBi.my_init( request, response );

        // allow cross-origin requests
        getResponse().setHeader("Access-Control-Allow-Origin", "*");

        // The DBAction is kept in a field so stop() can halt database work in progress.
        dbAction = new DBAction( karmaDBi );

		// Check to verify the REST API key is present and correct
		getRequest().getParameter( "forceCode" );
		// On a failed key check the status is written as JSON and the response closed, so nothing
		// after this runs.
		if ( ! karmaDBi.verifyKey() ) {
            RestStatus restStatus = new RestStatus( "Invalid Key", "Invalid Key", false );
	        jsonReturn( restStatus );
	        return;
		}
        // Get the class that handles this route request
        ServiceRoute serviceRoute = null;
        try {
            logger.debug( "route :" + request.getHttpExchange().getRequestURI().getPath() + ":" );
            // Only the URI path selects the route; the reflective failures caught below become an
            // "Invalid Route Request" status.
            serviceRoute = serviceRoutes.getInstance( request.getHttpExchange().getRequestURI().getPath(), this );
        } catch ( InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            RestStatus restStatus = new RestStatus( "Invalid Route Request", "Invalid Request: " + request.getAction(), false  );
            jsonReturn( restStatus );
            logger.error( e );
            return;
        }
        
        // Stored in the field so routes can read the login result through getRestUser.
        restUser = verifyUser();
        if ( ! restUser.isLoginStatus() ) {
        	// Routes without a login requirement still run here, but without a registration or
        	// user set, and their exceptions go straight to doGet or doPost.
        	if ( ! serviceRoute.requiresLogin() ) {
                serviceRoutes.run( serviceRoute, this );
        	} else {
                jsonReturn( restUser );
        	}
            return;
        }
        
        // A missing query_id becomes "N/A" so the registration always carries a value.
        String queryId = getKarmaDBi().getRequest().getParameter( "query_id" );
        if ( queryId == null ) {
            queryId = "N/A";
        }

        // The registration records who is running which action, on which thread and KarmaDBi, so
        // the running work can be found while it executes.
        KarmaDBiRegistration karmadbiRegistration = new KarmaDBiRegistration( restUser.getUser(),
                                                                              getAction(),
                                                                              Thread.currentThread(),
                                                                              karmaDBi,
                                                                              queryId );
        // Register the Running Action
        setUser( restUser.getUser() );
        // The user is set on both this servlet and the KarmaDBi before the route runs, so
        // getUserInfo and database work use the logged-in account.
        getKarmaDBi().setUser( restUser.getUser() );
        KarmaDBi.register.add( karmadbiRegistration );
        
        try {
            // Every catch below removes the registration before leaving; unexpected exceptions are
            // rethrown after removal and reach the doGet or doPost handler.
            serviceRoutes.run( serviceRoute, this );
        } catch ( InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            RestStatus restStatus = new RestStatus( "Invalid Run Request", "Invalid Request: " + request.getAction(), false  );
            KarmaDBi.register.remove( karmadbiRegistration );
            jsonReturn( restStatus );
            logger.error( e );
            return;
		} catch ( InvalidUserPermissionException e) {
            RestStatus restStatus = new RestStatus( "Invalid User Permission for Function", "Invalid Request: " + request.getAction(), false  );
            KarmaDBi.register.remove( karmadbiRegistration );
            jsonReturn( restStatus );
            logger.error( e );
            return;
		} catch ( Exception e ) {
            KarmaDBi.register.remove( karmadbiRegistration );
            throw e;
		}
        // remove the registration
        KarmaDBi.register.remove( karmadbiRegistration );
        
        // After a successful run the writer and response are closed, ending whatever output the
        // route wrote.
        response.getWriter().close();
        response.close();
        
        
    }
    
    private void my_init(MiniHttpRequest request, MiniHttpResponse response) {
        
        Request = request;
        Response = response;
        
    }
    
    
    public void setAlertMsg( String msg ) {
        alertMsg = msg;
    }
    
    public String getAlertMsg() {
        return( alertMsg );
    }
    
    /**
     * Log the user in from the request and return the resulting user
     * 
     * @return
     */
    private final RestUser verifyUser() {
        // RestLogin receives this servlet so it can read the current request to perform the login.
        RestLogin restLogin = new RestLogin( this );
        RestUser restUser = restLogin.restLogin();
        
        return( restUser );

    }
    
    
	/**
	 *
	 * Flush buffer
     */
    public void flush() {
        // Lets a route push partial output to the client before the response is closed.
        Response.getWriter().flush();
    }

    /**
     * Print to Output Buffer
     *
     * @param s
     */
    public void pr( String s  ) {
        Response.getWriter().print( s );
    }

	/**
	 *
	 * Print a line to the Output Buffer
	 * 
	 * @param s Line to print 
     */
    public void prln(String s) {
        Response.getWriter().println( s );
    }

    public void prln() {
        Response.getWriter().println();
    }

    /**
     * Send output to the web page for Exception Errors
     * Normal reporting of errors
     *
     * @param Ex     Exception
     * @param errMsg Error Message for Exception
     */
    public void prerror(Exception Ex, String errMsg) {
        // Each prerror variant sets text/html before writing, so error output is sent as HTML even
        // if JSON was planned.
        Response.setContentType( "text/html" );
        Response.getWriter().prerror( Ex, errMsg );
    }

    public void prerror(Exception Ex) {
        Response.setContentType( "text/html" );
        Response.getWriter().prerror( Ex );
    }
    
    public void prerror(String errMsg ) {
        Response.setContentType( "text/html" );
        Response.getWriter().prerror( errMsg );
    }
    
    @Override
    public boolean isReady() {
        return( ready );
    }
    
    private void setReady( boolean tf ) {
        ready = tf;
    }
    
    public static MiniServletConfig getServletConfig() {
        return( msc );
    }
    
    /**
     * User Account Name
     * 
     * @return the user account name
     */
    
    public String getUser() {
        return( User );
    }
    
    public void setUser( String user ) {
        User = user;
    }
    
    public MiniHttpRequest getRequest() {
        return( Request );
    }

    public MiniHttpResponse getResponse() {
        return( Response );
    }
    
    public void setRequest( MiniHttpRequest request) {
        Request = request;
    }

    public void setResponse( MiniHttpResponse response ) {
        Response = response;
    }


    /**
     * Get the Action Requested
     * @return
     */
    public String getAction() {
        return( action );
    }

    /**
     * Set the Action Requested
     * @param action
     */
    public void setAction(String action) {
        this.action = action;
    }
    
    /**
     * Get the user info for the current user
     * 
     * @return
     */
    public UserInfo getUserInfo() {
        // Uses the user set in _doGet after login; before that the user is null.
        return( KarmaDBiFactory.getUserInfo( getUser() ) );
    }
    
    /**
     * Get the definition from Entitlement data
     * @param user
     * @return
     */
    public UserInfo getUserInfo(String user) {
        return( KarmaDBiFactory.getUserInfo( user ) );
    }
    /**
     * Real "Real-Time" management
     * true=stop, false=continue
     * @return
     */
    public boolean isStop() {
        // PrintWriter.checkError flushes and reports whether writing has failed, for example after
        // the client disconnects; in that case stop() halts the running DBAction.
        if ( getResponse().getWriter().getPrintWriter().checkError() ) {
            stop();
        }
        return( _stop );
    }
    
    /**
     * dbAction is null before the first _doGet, hence the guard.
     */
    public void stop() {
        setStop( true );
        if ( dbAction != null )
            dbAction.stop();
    }
    
    public void setStop( boolean tf ) {
        _stop = tf;
    }

	@Override
	public void init(MiniServletConfig config) {
		// Marks the servlet ready only after the config is stored.
		msc = config;
	    
		setReady( true );
        
	}
	

    public KarmaDBi getKarmaDBi() {
        return karmaDBi;
    }

    /**
     * Returns the static map itself, so callers share and change the same store of logged-in
     * users.
     */
    public static HashMap<String, RestUser> getUserManager() {
        return userManager;
    }

    public static void setUserManager(HashMap<String, RestUser> userManager) {
        KarmaRest.userManager = userManager;
    }

    public static ServiceRoutes getServiceRoutes() {
        return serviceRoutes;
    }

    public static void setServiceRoutes(ServiceRoutes serviceRoutes) {
        KarmaRest.serviceRoutes = serviceRoutes;
    }

    /**
     * Output Gson
     * 
     * @param obj
     */
    public void jsonReturn( Object obj ) {
        // Each call serializes with a new Gson, prints once and closes the response, so only the
        // first return call of a request can reach the client.
        getResponse().setContentType( "application/json" );

        logger.debug( "create GSON" );
        Gson gson = new Gson();
        logger.debug( "Gson to json" );
        String jsonOutput = gson.toJson(obj);
        logger.debug( "Gson output: " + jsonOutput.length()  );
        getResponse().getWriter().print( jsonOutput );
        logger.debug( "Gson close: " );
        getResponse().close();
        logger.debug( "Gson Complete: " );
        
    }
    
    /**
     * Write the String out as a Json String
     * 
     * @param json
     */
    public void jsonReturn( String json ) {
        // The string is written as-is, without checking that it is valid JSON.
        getResponse().setContentType( "application/json" );
        getResponse().getWriter().print( json );
        logger.debug( "Gson close: " );
        getResponse().close();
        logger.debug( "Gson Complete: " );
        
    }
    
    /**
     * Html Output
     * 
     * @param obj
     */
    public void htmlReturn( Object obj ) {
        
        // Sends the content type "text/html".
        restReturn( "text/html", obj );
        
    }
    
    /**
     * text Output
     * 
     * @param obj
     */
    public void textReturn( Object obj ) {
        
        // Same path as htmlReturn, differing only in the content type.
        restReturn( "text/plain", obj);
        
    }
    
    
    
    /**
     * Output the object as text with the given mime type
     * 
     * @param mime
     * @param obj
     */
    public void restReturn( String mime, Object obj ) {
        getResponse().setContentType( mime );

        // A null obj throws NullPointerException here, which propagates to the doGet or doPost
        // handler.
        String output = obj.toString();
        logger.debug( "HTML output: " + output.length()  );
        getResponse().getWriter().print( output );
        logger.debug( "Writer  close: " );
        getResponse().close();
        logger.debug( "Writer Complete: " );
        
    }

    /**
     * Null until _doGet reaches the login step.
     */
    public RestUser getRestUser() {
        return restUser;
    }

    public void setRestUser(RestUser restUser) {
        this.restUser = restUser;
    }
}
