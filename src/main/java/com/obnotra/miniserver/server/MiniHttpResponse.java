/*
 * Carries the output side of one request, built either over a plain output stream with a
 * PrintStreamTranslator writer or over an HttpExchange kept in MiniHttpUtil. Callers set the
 * content type, length, disposition, cookie, file name and extra headers. With an exchange,
 * getHeaderString copies these onto the exchange and sends status 200; body text then goes through
 * getWriter, and close flushes and ends everything. notFound and sendError send their own status
 * and page instead. getHeaderString_PreHX renders the same headers as HTTP/1.0 text without
 * sending them, and include prints file contents from one cache shared by all responses.
 */
package com.obnotra.miniserver.server;

import com.obnotra.miniserver.util.FileCache;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.OutputTranslator;
import com.obnotra.miniserver.util.PrintStreamTranslator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class used to package the http response. It hides the details of how
 * the response is written to the client from the MiniServerlets.
 */
public class MiniHttpResponse extends MiniHttpUtil {
  private static Logger     logger = Logger.getLogger(MiniHttpResponse.class);
  public final static String HTTP_VERSION = "HTTP/1.0";
  public final static int SC_UNAUTHORIZED = 401;
  public final static int SC_OK = 200;
  public final static int SC_NOTFOUND = 404;

  public final static String DEFAULT_CONTENT_TYPE = "text/html";

  private  static FileCache fileCache = new FileCache();

  private PrintStreamTranslator printStream = null;
  private OutputStream          outputStream = null;
  public  static final String CRLF = "\r\n";
  private String fileName = null;
  
  
  
  
  /**
   * @return the fileName
   */
  public String getFileName() {
    return fileName;
  }


  /**
   * @param fileName the fileName to set
   */
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }


  private String contentType = DEFAULT_CONTENT_TYPE;
  private String contentDisposition = "";
  private long contentLength  = 0;
  /**
   * Extra headers keyed by name with one string value each, so a later put for the same name
   * replaces the earlier one.
   */
  private Hashtable headers     = new Hashtable();
  private boolean   headersWriten = false;
  /**
   * Used only in the status line of getHeaderString_PreHX; getHeaderString always sends 200.
   */
  private int       responseCode = SC_OK;
  private Cookie    cookie       = null;

  MiniHttpResponse(OutputStream os, OutputTranslator translator) {
    this.setOutputStream(os);
    // The writer wraps the same stream and is given this response and the translator; the
    // one-argument constructor passes a null translator.
    this.setWriter(new PrintStreamTranslator(os, this, translator));
    headersWriten = false;
  }

  MiniHttpResponse(OutputStream os) {
    this.setOutputStream(os);
    this.setWriter(new PrintStreamTranslator(os, this, null));
    headersWriten = false;
  }

  /**
   * The exchange is stored in MiniHttpUtil, and both the raw output stream and the writer sit on
   * its response body, so headers go out through getHeaderString, notFound or sendError before
   * body bytes.
   */
  MiniHttpResponse(HttpExchange httpExchange) {
    this.setHttpExchange(httpExchange);
    this.setOutputStream(httpExchange.getResponseBody());
    PrintStreamTranslator ps = new PrintStreamTranslator(httpExchange.getResponseBody(), this, null);
    this.setWriter(ps);
    headersWriten = false;
  }

  public void close() {
    // The writer is flushed and closed before the raw stream so text it buffers reaches the stream
    // first; a failure closing the raw stream is ignored, and the exchange is closed last to end
    // the request.
    if (printStream != null) {
      printStream.flush();
      printStream.close();
    }

    if (outputStream != null) {
      try {
        outputStream.flush();
        outputStream.close();
      }
      catch (java.io.IOException ioe) {
      }
    }
    if (this.getHttpExchange() != null) {
      this.getHttpExchange().close();
    }
  }

  /**
   * Sends a 404 page that echoes the URL. '&' is escaped first so the entities added after it are
   * not escaped again: "<a&b>" becomes "&lt;a&amp;b&gt;". A null URL is shown as "null".
   */
  public void notFound(String theURL) {
    // Escape the requested URL before echoing it into the HTML page.
    String safeURL = theURL == null ? "null" : theURL.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;");
    String retMsg = "";
  	retMsg += "<html><HEAD><TITLE>404 Not Found</TITLE></HEAD><BODY>";
  	retMsg += "<H1>Not Found</H1>The requested URL " + safeURL;
  	retMsg += " was not found on this server.</BODY></HTML>";
  	// getBytes uses the platform default charset, and the byte count, not the character count, is
  	// sent as the content length.
  	byte [] returnMsg = retMsg.getBytes();

  	try {
  		// Status and length are sent here directly, not through getHeaderString, so the content
  		// type, cookie and other fields kept on this object are not applied; the body stays open
  		// until close().
  		this.getHttpExchange().sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 
  																							 returnMsg.length);
  		this.getHttpExchange().getResponseBody().write(returnMsg);
  	}catch(IOException e){
      e.printStackTrace();
    }
  }

  
  /**
   * retCode becomes the status, but the body is the same fixed page for every code; any exception,
   * including one from a missing exchange, is only printed.
   */
  public void sendError(int retCode) {
    String retMsg = "";
  	retMsg += "<html><BODY>";
  	retMsg += "<H1>Unknown Condition</H1>";
  	retMsg += "</BODY></HTML>";
  	byte [] returnMsg = retMsg.getBytes();

  	try {
  		this.getHttpExchange().sendResponseHeaders(retCode, 
  																							 returnMsg.length);
  		this.getHttpExchange().getResponseBody().write(returnMsg);
  	}catch(Exception e){
      e.printStackTrace();
    }
  }

  public String getHeaderString() {
  	// Headers are written onto the exchange rather than into the returned string, which is always
  	// empty. add appends a value while set replaces every value for that name.
  	Headers hs2 = this.getHttpExchange().getResponseHeaders();
  	// Allow cross origin requests.
  	hs2.add("Access-Control-Allow-Origin", "*");
  	hs2.add("Server", "KarmaDBi Server");
    Enumeration keys = headers.keys();

    while(keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      String value  = (String)headers.get(key);
      // setHeader already added each of these to the exchange; set here collapses repeated
      // setHeader calls for one name to the last value, which is the one the table holds.
      hs2.set(key, value);
    }
    if (this.getCookie() != null) {
    	hs2.set("Set-Cookie", this.getCookie().toString());
    }

    // Zero, the default, leaves the header out; it is also passed to sendResponseHeaders below,
    // where a length of 0 makes the library use chunked encoding.
    if (this.getContentLength() > 0) {
    	hs2.set("Content-Length", Long.toString(this.getContentLength()));
    }
    if (this.getContentType() != null) {
    	hs2.add("Content-Type", contentType);
      // Image types, and .js or .css file names below, get a cache lifetime of 36000 seconds, ten
      // hours.
      if(this.getContentType().startsWith("image/")) {
    	  hs2.set("Cache-Control", "max-age=36000, must-revalidate");
      }
    } else {
    	hs2.set("Content-Type", "text/html");
    }
    if (this.getFileName() != null && (this.getFileName().endsWith(".js")
          || this.getFileName().endsWith(".css"))) {
    	hs2.set("Cache-Control", "max-age=36000, must-revalidate");
    }

    if (this.getContentDisposition() != null && this.getContentDisposition().trim().length() > 0) {
    	hs2.set("Content-disposition", this.getContentDisposition());
    }

  	try {
  		// With contentLength 1500 the client gets Content-Length: 1500 and exactly 1500 body bytes
  		// must follow.
  		this.getHttpExchange().sendResponseHeaders(HttpURLConnection.HTTP_OK,  
  																							 this.getContentLength());
  	}catch(IOException ioe){
      ioe.printStackTrace();
    }
  	return "";

}

/**
 * Builds the same header set as HTTP/1.0 text, ending with the blank line that closes the header
 * block; nothing is sent. With responseCode 404 the first line is "HTTP/1.0 404 Not found".
 */
public String getHeaderString_PreHX() {
StringBuffer sb = new StringBuffer();

  sb.append("HTTP/1.0 "+this.getResponseCode()+" "+this.getResponseCodeString(this.getResponseCode())+CRLF);
  sb.append("Server: KarmaDBi Server"+CRLF);

    Enumeration keys = headers.keys();

    while(keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      String value  = (String)headers.get(key);
      sb.append(key+": "+value+""+CRLF);
    }
    if (this.getCookie() != null) {
      sb.append("Set-Cookie: " + this.getCookie().toString() + CRLF);
    }

    if (this.getContentLength() > 0) {
      sb.append("Content-Length: "+this.getContentLength()+CRLF);
    }
    if (this.getContentType() != null) {
      sb.append("Content-Type: "+this.contentType+""+CRLF);
      if(this.getContentType().startsWith("image/")) {
        sb.append("Cache-Control: max-age=36000, must-revalidate"+CRLF);
      }
    } else {
      sb.append("Content-Type: text/html"+CRLF);
    }
    if (this.getFileName() != null && (this.getFileName().endsWith(".js")
          || this.getFileName().endsWith(".css"))) {
      sb.append("Cache-Control: max-age=36000, must-revalidate"+CRLF);
    }

    if (this.getContentDisposition() != null && this.getContentDisposition().trim().length() > 0) {
      sb.append("Content-disposition: "+this.getContentDisposition()+CRLF);
    }

    sb.append(CRLF);

    return sb.toString();
  }


  public PrintStreamTranslator getWriter() {
    return(this.printStream);
  }

  public void setWriter(PrintStreamTranslator stream) {
    this.printStream = stream;
  }

  /**
   * The header goes into the table and onto the exchange at once; getHeaderString sets the table
   * entries on the exchange again. Needs an HttpExchange.
   */
  public void setHeader(String tag, String value) {
    headers.put(tag, value);
    this.getHttpExchange().getResponseHeaders().add(tag, value);
  }

  public String getContentType() {
    return(this.contentType);
  }

  public Hashtable getHeaders() {
    return(headers);
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }
  
  public void setContentDisposition(String contentDisp) {
    this.contentDisposition = contentDisp;
  }
  public String getContentDisposition() {
  	return this.contentDisposition;
  }
  /**
   * Replaces the table only; values setHeader already added to the exchange stay there.
   */
  public void setHeaders(Hashtable headers) {
    this.headers = headers;
  }

  /**
   * Codes not listed give an empty reason, so a status line such as "HTTP/1.0 418 " ends in a
   * space.
   */
  private String getResponseCodeString(int retCode) {
    switch(retCode) {
      case SC_OK:
        return("OK");

      case 201:
        return("Created");

      case 202:
        return("Accepted");

      case 203:
        return("Partial Information");

      case 204:
        return("No Response");

      case 301:
        return("Moved");

      case 302:
        return("Found");

      case 303:
        return("Method");

      case 304:
        return("Not modified");

      case 400:
        return("Bad Request");

      case SC_UNAUTHORIZED:
        return("Unauthorized");

      case 402:
        return("Payment Required");

      case 403:
        return("Forbidden");

      case SC_NOTFOUND:
        return("Not found");

      case 500:
        return("Internal Error");

      case 501:
        return("Not implemented");

      case 502:
        return("Timed out");
    }

    return "";
  }

  public int getResponseCode() {
    return responseCode;
  }

  public void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

  /**
   * Prints the cached file contents through the writer; on any error the exception is logged and
   * nothing is printed.
   */
  public void include(String filename) {
    try {
      this.getWriter().print(fileCache.getFileData(filename));
    } catch (Exception e) {
      logger.error(e);
    }
  }
  
  public void include(String filename, String jarFile) {
    try {
      this.getWriter().print(fileCache.getFileData(filename, jarFile));
    } catch (Exception e) {
      logger.error(e);
    }
  }

  /**
   * @return Returns the contentLength.
   */
  public long getContentLength() {
    return contentLength;
  }

  /**
   * @param contentLength The contentLength to set.
   */
  public void setContentLength(long contentLength) {
    this.contentLength = contentLength;
  }

  public OutputStream getOutputStream() {
    return(outputStream);
  }

  public void setOutputStream(OutputStream stream) {
    this.outputStream = stream;
  }

  public boolean isHeadersWriten() {
    return headersWriten;
  }

  public void setHeadersWriten(boolean headersWriten) {
    this.headersWriten = headersWriten;
  }

  public Cookie getCookie() {
    return cookie;
  }

  /**
   * Needs a non-null cookie and an exchange; the header is set now and set again from this field
   * in getHeaderString.
   */
  public void setCookie(Cookie cookie) {
    this.cookie = cookie;
    this.getHttpExchange().getResponseHeaders().set("Set-Cookie", cookie.toString());
  }
  
  public void expireCookie(Cookie cookie) {
    this.cookie.equals(cookie);
  }
}
