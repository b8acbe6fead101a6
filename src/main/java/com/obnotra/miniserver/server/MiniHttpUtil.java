/*
 * Holds the HttpExchange for subclasses such as the response, and offers makeFileName, which joins
 * a directory and a request path and refuses any result outside that directory.
 */
package com.obnotra.miniserver.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MiniHttpUtil {
  public  static final String CRLF = "\r\n";
  public  static final String KARMADBI = "/karmadbi/";
  
  private HttpExchange httpExchange = null;
  
  
	/**
	 * With / as separator and dir "/srv/www", file "/karmadbi/a/b.js" loses the prefix, then one
	 * leading slash, giving "/srv/www/a/b.js"; "/karmadbi/../x" normalizes to "/srv/x" and throws.
	 * The returned string is the joined text, not the normalized path.
	 */
	public static String makeFileName(String dir, String file){
    StringBuffer sb = new StringBuffer(dir);
    if(dir.endsWith("/") == false && dir.endsWith("\\") == false) {
      sb.append(File.separator);
    }
    Path baseDir = Paths.get(sb.toString()).toAbsolutePath().normalize();
    
    String fileName = new String(file);
    if (fileName.startsWith(KARMADBI))
    	fileName = fileName.substring(KARMADBI.length());
    	
    if(fileName.startsWith("/") == false && fileName.startsWith("\\") == false) {
	    sb.append(fileName);
    } else {
    	sb.append(fileName.substring(1));
    }
    Path target = Paths.get(sb.toString()).toAbsolutePath().normalize();
    if (!target.startsWith(baseDir)) {
      throw new IllegalArgumentException("File name is outside of the base directory: " + file);
    }
		return sb.toString();
	}

	

	/**
	 * @return Returns the httpExchange.
	 */
	public HttpExchange getHttpExchange() {
		return httpExchange;
	}


	/**
	 * @param httpExchange The httpExchange to set.
	 */
	public void setHttpExchange(HttpExchange httpExchange) {
		this.httpExchange = httpExchange;
	}
}
