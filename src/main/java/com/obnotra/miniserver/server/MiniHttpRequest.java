/*
 * Wraps one HttpExchange, stored through the inherited setHttpExchange, together with values
 * parsed from the request: the action path, the query text, the request type and a parameter
 * table. Headers are not copied: getHeader, putHeader and getHeaders read and write the exchange's
 * own request headers, so getRemoteUser and getCookie work through the exchange as well. A
 * parameter value is either a String or, for a name seen with several different values, a List of
 * Strings, and each accessor resolves that mix in its own way.
 */
package com.obnotra.miniserver.server;

import com.obnotra.miniserver.util.Logger;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.util.Hashtable;
import java.util.List;

/**
 * The MiniHttpRequest is an object which represents the data stream from
 * a web-client. It provides a means for interacting with both GET and POST
 * parameters as well as request headers and cookies.
 */
public class MiniHttpRequest extends MiniHttpUtil {
    private static Logger logger = Logger.getLogger( MiniHttpRequest.class );

    private String requestedQuery;
    private String action;
    private String queryString; // this is the GET (everything after the "?")
    /**
     * getParameters hands out this table itself, and the request reader fills it in place, so
     * entries appear here without going through putParameter.
     */
    private Hashtable<String,Object> parameters = new Hashtable<String,Object>();
    private Hashtable<String,String> attributes = new Hashtable<String,String>();
    private String requestType;
    
    MiniHttpRequest( HttpExchange hx ) {
        setHttpExchange( hx );
    }

    public String listParameters() {
        StringBuffer list = new StringBuffer();
        for(String key : parameters.keySet()) {
            list.append(key+"=>"+ parameters.get( key )+"\n");
        }
        return list.toString();
    }
    public String getParameter(String tag) {
        Object obj = parameter(tag);
        // For a repeated parameter the last value wins: after a=1&a=2 the stored list is [1, 2]
        // and "2" is returned.
        if ((obj != null) && (obj instanceof List)) return (String)((List)obj).get(((List)obj).size()-1);
        return (String)obj;
    }
    /**
     * Casts the stored object straight to String, without the List handling of
     * getParameter(String), so it suits only single-valued names; the default is used only when
     * the name is absent.
     */
    public String getParameter(String tag, String def) { return (String)parameter(tag,def); }
    /**
     * Meaningful only when isParameterArray is true for the name; an absent name gives null.
     */
    public List<?> getParameterArray(String tag) { return (List)parameter(tag); }
    public boolean isParameterArray(String tag) {
        Object obj = parameter(tag);
        if (obj instanceof List) return true;
        return false;
    }
    private Object parameter(String tag) { return parameters.get(tag); }
    private Object parameter(String tag, String def) {
        Object val = parameter(tag);
        if (val == null) return def;
        return val;
    }
    public Hashtable<String,Object> getParameters() { return parameters; }
    /**
     * Replaces any existing value, including a List, rather than merging the way query parsing
     * does.
     */
    public void putParameter(String tag, String def) {
        parameters.put(tag, def);
    }

    public String getHeader(String tag) { return getHttpExchange().getRequestHeaders().getFirst(tag); }
    /**
     * add appends, so a name that is already present keeps its earlier values and getHeader still
     * returns the first one.
     */
    public void putHeader(String tag, String value) {
        getHttpExchange().getRequestHeaders().add(tag, value);
    }
    public Headers getHeaders() { return getHttpExchange().getRequestHeaders(); }

    public String getAction() { return action; }
    public void setAction(String string) { action = string; }

    public String getQueryString() { return queryString; }
    
    public String getRequestType() { return requestType; }

    public void setRequestType(String string) { requestType=string; }
    public String getRequestedQuery() { return requestedQuery; }
    public void setQueryString(String string) { queryString = string; }
    public void setRequestedQuery(String string) {
        requestedQuery = string;
    }
    public String getRemoteUser() { return getHeader("REMOTE_USER"); }
    
    public Cookie getCookie() {
        String cStr = getHeader( "Cookie" );
        logger.debug("COOKIE.getCookie:"+cStr);
        // An absent or empty Cookie header yields null rather than a Cookie, so callers must
        // handle that case.
        if ( ( cStr == null ) || ( cStr.length() == 0 ) ) return null;
        return Cookie.create( cStr );
    }
}
