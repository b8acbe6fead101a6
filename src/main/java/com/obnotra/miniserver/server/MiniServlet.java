/*
 * Adapts the JDK HttpServer HttpHandler callback to the MiniServletInterface doGet style. handle
 * builds a MiniHttpRequest and a MiniHttpResponse from the exchange, then runs doGet on a fresh
 * instance of the concrete subclass. Configuration is held in a static field so those per-request
 * instances see what init stored. sendBytes and getContentType are static helpers for subclasses
 * that write bodies.
 */
package com.obnotra.miniserver.server;

import com.obnotra.miniserver.util.Logger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;

public abstract class MiniServlet implements MiniServletInterface, HttpHandler {

	/**
	 * Static and shared by every subclass, so the last init call sets it for all of them.
	 */
	protected static MiniServerConfig miniServerConfig = null;

	// Logging Facility 
    private static Logger logger = Logger.getLogger ( MiniServlet.class );

	
	public void handle (HttpExchange hx) throws IOException  {
		MiniHttpRequest request = null;
		MiniHttpResponse response = null;

		new BufferedReader(new InputStreamReader(hx.getRequestBody(), "UTF-8"));

		logger.debug("Handle Request: "+this.getClass().getName());

		request = MiniHttpRequestReader.createMiniHttpRequest(hx);
		
		// A null or root action is served as index.html.
		if ( request.getAction()== null || request.getAction().equals("/") ) {
			request.setAction("index.html");
		}
		
		logger.debug("Handle Request: Response");
		response = new MiniHttpResponse (hx);

		logger.debug("Handle Request: Call doGet: "+this.getClass().getName());

		logger.debug("Handle Request: query : "+request.getRequestedQuery());
		logger.debug("Handle Request: query String : "+request.getQueryString());

		try{
			for ( String k : request.getParameters().keySet() ){
				logger.debug("Handle Request: parameter : "+k+" = "+request.getParameter(k));
			}
		} catch ( Exception e ){
			e.printStackTrace();
		}


		try {
			// Each request gets a new object through reflection, so the subclass needs an
			// accessible no-argument constructor, and instance state from the handling object is
			// not carried over. Any failure is printed, and the response is still closed below.
			MiniServlet obj = (MiniServlet) this.getClass().newInstance();
			obj.doGet(request, response);

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Closing the response stream and then the exchange ends the HTTP exchange even when doGet
		// failed.
		response.getOutputStream().close();
		hx.close();

	}


	  // Get the file and ship as byte data.
	  public static void sendBytes ( InputStream fis, OutputStream os, PrintWriter pw ) throws Exception {

		  // construct a 1K buffer to hold bytes on their way
		  // to the socket
		  BufferedInputStream bis = new BufferedInputStream (fis);
		  // Copies in 1024-byte chunks and stops early if the writer reports an error or the
		  // socket write fails. Neither stream is closed here; that is left to the caller.
		  byte[] buffer = new byte[1024];
		  int bytes = 0;
		  
		  // Copy requested file into the socket's output stream.

		  while ( (bytes = bis.read(buffer)) != -1 ) {
			  if ( pw != null && pw.checkError() ) break;
			  try {
				  os.write(buffer, 0, bytes);
			  } catch (SocketException se){
				  logger.error(se);
				  break;
			  }
		  }
		  try {
			  os.flush();
		  } catch (SocketException se){
			  logger.error(se);
		  }
	  }
	
	public static String getContentType( String fileName){
		return MiniHttpServer.getConfig().getMimeType(fileName);
	}

	protected static String getContentType(){
		return MiniHttpServer.getConfig().getDefaultMimeType();
	}

	/**
	 * Overloads, rather than implements, the interface's init(MiniServletConfig), which subclasses
	 * still provide.
	 */
	public void init ( MiniServerConfig config ){
		miniServerConfig = config;
	}


	public boolean isReady(){
		return true;
	}



}
