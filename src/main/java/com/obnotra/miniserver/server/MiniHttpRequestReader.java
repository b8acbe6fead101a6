/*
 * Turns incoming HTTP requests into MiniHttpRequest objects in two ways. From an HttpExchange,
 * createMiniHttpRequest parses the URI query, takes the path as the action and, for POST, parses
 * the first body line as a query. From a raw reader, the caller calls readHeader until it returns
 * null, which fills in the type, action, query parameters and headers. It then calls readInput,
 * which relies on that type and the Content-Length header to read the body as multipart or
 * url-encoded data. All parameters land in the request's parameter table.
 */
package com.obnotra.miniserver.server;

import com.obnotra.miniserver.server.multipartform.FormDataPart;
import com.obnotra.miniserver.server.multipartform.MultiPartFormData;
import com.obnotra.miniserver.server.multipartform.MultiPartFormParser;
import com.obnotra.miniserver.util.Logger;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/** Reads and parses an HTTP request and request headers as well as
    POST data.
 */
public class MiniHttpRequestReader extends MiniHttpUtil {
    private static Logger logger = Logger.getLogger( MiniHttpRequestReader.class );
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String MULTI_PART_FORM_DATA = "multipart/form-data";
    public static final String STANDARD_FORM_DATA = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE = "Content-Type";

    
    public static MiniHttpRequest createMiniHttpRequest( BufferedReader br , Socket socket ) {
        return null;
    }

    /**
     * The query is parsed before the method check, so GET and POST both get URL parameters; a POST
     * then adds its body parameters to the same table. Any method other than POST is recorded as
     * GET.
     */
    public static MiniHttpRequest createMiniHttpRequest( HttpExchange hx ) {
        MiniHttpRequest request = new MiniHttpRequest( hx );
        parseQueryString( request , hx.getRequestURI().getRawQuery() );
        request.setAction( hx.getRequestURI().getPath() );
        if ( hx.getRequestMethod().equalsIgnoreCase( POST ) ) {
            request.setRequestType( POST );
            try {
                parsePostParameters( hx , request );
            } catch ( IOException e ) {
                logger.error( e );
            }
            return request;
        }
        request.setRequestType( GET );
        Headers headers = hx.getRequestHeaders();
        for( String s : headers.keySet() ) {
        }
        return request;
    }
    
    /**
     * Stores the raw query as both the requested query and the query string, then parses it into
     * the request's parameter table; an unsupported encoding is logged before any pair is added.
     */
    private static void parseQueryString( MiniHttpRequest request , String query) {
        // A null query becomes "".
        if ( query == null ) query = "";
        request.setRequestedQuery( query );
        request.setQueryString( new String( query ) );
        
        try {
            parseQuery( query, request.getParameters() );
        } catch ( UnsupportedEncodingException e ) {
            logger.error( e );
        }
    }
    
    /**
     * Parses a url-encoded body such as "a=1&b=x%20y&c" into a="1", b="x y" and c="".
     * StringTokenizer skips empty pieces, and each pair splits at its first '=', so "k=v=w" gives
     * value "v=w". Only the value is decoded, with the configured encoding; a pair that fails to
     * decode is logged and skipped.
     */
    private static void parseParameters( MiniHttpRequest request , String parms) {
        StringTokenizer s = new StringTokenizer( parms , "&" );
        while ( s.hasMoreTokens() ) {
            String pair = s.nextToken( );
            int ind = pair.indexOf( '=' );
            if ( ind < 0 ) {
                request.putParameter( pair , "" );
                continue;
            }
            String parm = pair.substring( 0, ind );
            String val = pair.substring( ind + 1 );

            try {
                String decString = val;
                decString = URLDecoder.decode( val , MiniServerConfig.getEncoding() );
                request.putParameter( parm , decString );
            } catch (Exception e) {
                logger.error( "parseParameters:"+e );
            }
        }
    }
    
    /**
     * Reads a POST body of Content-Length size and parses it, so readHeader must have run first. A
     * missing request type, a non-POST type, or a missing, non-numeric or non-positive
     * Content-Length returns without reading.
     */
    public static void readInput( MiniHttpRequest request, BufferedReader br ) {
        if ( request.getRequestType() == null ) return;
        if ( !request.getRequestType().equals( POST ) ) {
            logger.debug("Request is POST - Returning: type="+request.getRequestType()+"  cl="+request.getHeader("Content-Length") );
            return;
        }
        
        // CONTENT_LENGTH and CONTENT_TYPE only on POST or PUT responses
        String clStr = request.getHeader( "Content-Length" );
        if (clStr == null) {
            return;
        }

        // Up to nine passes in a row may bring no data before the loop gives up. Before each read
        // it polls ready() at most nine times at 500 ms, about 4.5 seconds, then reads anyway.
        int readAttempts = 10;
        int readyAttempts = 10;
        int cl = 0;
        try {
            cl = Integer.parseInt( clStr );
        } catch ( NumberFormatException e ) {
            logger.error("can not convert: "+clStr);
            return;
        }
        if (cl <= 0) {
            return;
        }

        StringBuffer inBuf = new StringBuffer();
        // The buffer holds at most 8192 chars, so large bodies are read in chunks. len counts
        // the encoded bytes of the characters read, so it is compared with cl in bytes.
        char[] tmpBuf = new char[Math.min( cl , 8192 )];
        int len = 0;

        try {
            while ( (len < cl) && (--readAttempts > 0) ) {
                while ( (!br.ready()) && (--readyAttempts > 0) ) {
                    Thread.sleep(500);
                }
                readyAttempts = 10;
                // Each read is capped by what remains, e.g. cl 20000 with 16384 counted allows at
                // most 3616 chars; end of stream (-1) ends the loop, and the partial body is still
                // parsed.
                int readLen = br.read( tmpBuf , 0 , Math.min( tmpBuf.length , cl - len ) );
                if ( readLen < 0 ) break;
                if ( readLen > 0 ) readAttempts = 10;
                len += new String( tmpBuf , 0 , readLen ).getBytes( MiniServerConfig.getEncoding() ).length;
                inBuf.append( tmpBuf , 0 , readLen );
            }
        } catch (IOException e) {
            logger.error("readInput.IO:"+e);
            e.printStackTrace();
        } catch (Exception e) {
            logger.error( "readInoput:"+e );
            // Any other failure, such as an interrupted sleep, sets the thread's interrupt flag
            // again; parsing below still runs on whatever was read.
            Thread.currentThread().interrupt();
        }

	String contentType = request.getHeader(CONTENT_TYPE);
	if ( (contentType != null) && (contentType.startsWith(MULTI_PART_FORM_DATA)) ) {
	    readMultiPartInput( request , inBuf.toString().getBytes( Charset.forName( MiniServerConfig.getEncoding() ) ) );
	} else {
            parseParameters( request , inBuf.toString() );
	}
	
    }
    
    /**
     * Splits a multipart body on the boundary from Content-Type and stores each part's data under
     * its field name. For boundary="xyz", the text after the last "boundary=" has its quotes
     * stripped, and "--xyz" is passed on because delimiter lines in the body carry two leading
     * dashes. A Content-Type without a boundary is logged and adds nothing.
     */
    public static void readMultiPartInput( MiniHttpRequest request , byte[] inputStream) {
        logger.debug("Multi Part Form Data");
        String contentType = request.getHeader(CONTENT_TYPE);
        int index = contentType.lastIndexOf("boundary=");
        if (index == -1) {
            logger.error("No Boundry Specified on MultiPartInput: "+contentType);
            return;
        }

	String boundary = contentType.substring(index + 9);
        if (boundary.charAt(0) == '"') {
            index = boundary.lastIndexOf('"');
            boundary = boundary.substring(1, index);
        }

        boundary = "--"+boundary;
	MultiPartFormData mpfd = MultiPartFormParser.parse( inputStream, boundary );
        for (int i = 0; i < mpfd.getPartSize(); i++) {
            FormDataPart fdp = mpfd.getPart(i);
            logger.debug("Part: "+fdp);
            try {
                // Each part's data is stored as is. If reading it fails, that value is skipped but a
                // file part still gets its name+".filename" entry.
                request.putParameter( fdp.getName() , fdp.getDataString() );
            } catch (Exception e) {
                logger.debug(e);
            }
            if ( fdp.isFile() ) {
                request.putParameter( fdp.getName()+".filename" , fdp.getFilename() );
            }
        }
    }
    
    /**
     * Reads one line of the request head, records what it holds, and returns it so the caller can
     * loop until null. A read error is retried once; end of stream or the empty line ending the
     * head gives null. "GET /f?a=1 HTTP/1.1" sets type GET, action "/f" and parameter a. "Host: x"
     * stores header Host as "x", and other lines without ':' are ignored.
     */
    public static String readHeader( MiniHttpRequest request , BufferedReader br ) {
        String headerLine = null;
        try {
            headerLine = br.readLine();
        } catch (IOException e) {
                try {
                    headerLine = br.readLine();
                } catch (IOException e2) {
                    logger.error("readHeader2:"+e.getMessage());
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    logger.error("readHeader-stack2:"+errors.toString());
                    e.printStackTrace();
                }
        }
        if ( (headerLine == null) || (headerLine.equals("\r\n")) || (headerLine.equals("")) ) return null;

        if ( headerLine.startsWith( GET ) ) {
            request.setRequestType( GET );
            int first = headerLine.indexOf(' ');
            int second = headerLine.indexOf(' ', first+1);
            parseRequestTarget(request, headerLine.substring(first+1,second));
        } else if ( headerLine.startsWith( POST ) ) {
            request.setRequestType( POST );
            int first = headerLine.indexOf(' ');
            int second = headerLine.indexOf(' ', first+1);
            parseRequestTarget(request, headerLine.substring(first+1,second));
        } else {
            int index = headerLine.indexOf( ':' );
            if ( index >= 0 ) {
                String tag = headerLine.substring( 0 , index );
                // This skips ':' and surrounding whitespace, e.g. "Host: x" gives "x".
                String value = headerLine.substring( index + 1 ).trim();
                request.putHeader( tag , value );
            }
        }
        return headerLine;
    }

    /**
     * Splits at the first '?', so "/f?a=1" gives action "/f" and query "a=1"; without '?' the
     * action is the whole target and the query becomes "".
     */
    private static void parseRequestTarget( MiniHttpRequest request , String target ) {
        int q = target.indexOf( '?' );
        request.setAction( q < 0 ? target : target.substring( 0 , q ) );
        parseQueryString( request , q < 0 ? null : target.substring( q + 1 ) );
    }

    /**
     * Takes one header already split into name and value. A name starting with GET or POST sets
     * the request type and has its value parsed as a query; any other name is stored as a header.
     */
    public static void readHeaderHX( MiniHttpRequest request , String directive, String value ) {
        logger.debug("Header: " +directive + " value: "+value);
        if ( directive.startsWith( GET ) ) {
            request.setRequestType( GET );
            parseQueryString(request, value);
        } else if ( directive.startsWith( POST ) ) {
            request.setRequestType( POST );
            parseQueryString(request, value);
        } else {
            request.putHeader(directive, value);
        }
    }
    
	/**
	 * Decodes each '&'-separated pair with the platform file.encoding and escapes '<' and '>' in
	 * values, e.g. "q=%3Cb%3E" gives "&lt;b&gt;". "k" or "k=" gets "", "k=v=w" keeps only "v", and
	 * a pair whose escapes URLDecoder rejects is logged and skipped.
	 */
	private static void parseQuery(String query, Hashtable<String,Object> parameters)
            throws UnsupportedEncodingException {
            logger.debug("Request Reader: parseQuery: "+query);
            if ( (query == null) || (query.trim().length() <= 0) ) return;
            
            String pairs[]  = query.split("[&]");
            for (String pair : pairs) {
                logger.debug("Request Reader: pair: "+pair);
                String param[] = pair.split("[=]");
                String key = null;
                String value = null;
                try {
                if (param.length > 0) {
                    key = URLDecoder.decode( param[0], System.getProperty("file.encoding") );
                }
                if (param.length > 1) {
                    String tmp = URLDecoder.decode( param[1], System.getProperty("file.encoding") );
                    value = tmp.replaceAll( "<","&lt;" ).replaceAll( ">","&gt;" ) ;
                } else {
                    value = "";
                }
                } catch ( IllegalArgumentException e ) {
                    logger.error( "parseQuery:"+e );
                    continue;
                }
                logger.debug("Request Reader: key: "+key+" value:"+value);
                
                // Repeated keys grow into lists: "a=1&a=2&a=2" stores "1", then [1, 2], then [1,
                // 2, 2]. "a=1&a=1" keeps the single string "1", because a repeat equal to a lone
                // string is not added.
                if ( parameters.containsKey( key ) ) {
                    Object obj = parameters.get( key );
                    if ( obj instanceof List ) {
                        @SuppressWarnings("unchecked")
                        List<String> values = (List<String>) obj;
                        values.add( value );
                    } else if ( obj instanceof String ) {
                        // have a string and a new string.
                        if ( !obj.equals( value ) ) {
                            List<String> values= new ArrayList<String>();
                            values.add( (String)obj );
                            values.add( value );
                            parameters.put( key , values );
                        }
                    }
                } else {
                    logger.debug("Request Reader: param.put: "+key+" = "+value);
                    parameters.put( key, value );
                }
            }
        }

    /**
     * Reads the first line of a POST body and parses it as a query string.
     * @param exchange HTTP Exchange
     * @throws IOException 
     */
    private static void parsePostParameters( HttpExchange exchange , MiniHttpRequest request ) throws IOException {
    	// The body is read as UTF-8 while parseQuery decodes escapes with file.encoding; an empty
    	// body reads as null, which parseQuery ignores.
    	if ( "post".equalsIgnoreCase( exchange.getRequestMethod() ) ) {
    		logger.debug("Request Reader: POST! ");
    		InputStreamReader isr =  new InputStreamReader(exchange.getRequestBody(),"utf-8");
    		logger.debug("Request Reader: POST! ISR");
    		BufferedReader br = new BufferedReader(isr);
    		logger.debug("Request Reader: POST! REad line: ");
    		String query = br.readLine();
    		logger.debug("Request Reader: POST! REad line: "+query);
    		parseQuery( query, request.getParameters() );
    		logger.debug("Request Reader: POST! REad line: Back from Parse ");
    	}
    }
    
}
