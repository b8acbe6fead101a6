/*
 * Splits a multipart form body held in a byte array into parts. parse cuts out the bytes between
 * successive boundary occurrences with getNextSection, drops the preamble before the first
 * boundary, and passes each later section to crFormDataPart. That method reads CRLF-terminated
 * header lines with getLine, takes type, name and filename from Content-Disposition, and copies
 * the remaining bytes, minus the CRLF framing, as the part's data. nextIndexOf is the byte search
 * under both section and line splitting.
 */
package com.obnotra.miniserver.server.multipartform;

import com.obnotra.miniserver.server.MiniHttpUtil;
import com.obnotra.miniserver.util.Logger;

public class MultiPartFormParser extends MiniHttpUtil {
    private static Logger logger = Logger.getLogger ( MultiPartFormParser.class );
	
    public static MultiPartFormData parse ( byte[] dataStream, String boundry ){
    	
    	MultiPartFormData mpfd = new MultiPartFormData(boundry);
    	
    	byte[] section = null;
    	int startPos=0;
    	// Each section runs from startPos to the next boundary, so adding the section and boundary
    	// lengths lands just past that boundary; bytes after the last boundary have no following
    	// boundary and end the loop.
    	while( ( section = getNextSection ( dataStream, boundry, startPos) ) != null ){
    		logger.debug("parse: section=["+new String(section)+"]");
    		// The section before the first boundary is skipped
    		if ( startPos>0 ) mpfd.addPart( crFormDataPart( section ));
    		startPos+=section.length + boundry.length();
    	}
    	return mpfd;
    }

    public static FormDataPart crFormDataPart ( byte[] partStream ){
    	FormDataPart fdp = new FormDataPart();
    	int startPos=0;
    	int endPos=0;
    	int index=0;
    	String line = "";
    	
    	// Skip a leading CRLF
    	if ( partStream.length>1 && 
    		 partStream[0] == "\r\n".charAt(0) && partStream[1] == "\r\n".charAt(1) ) startPos+=2;
    	
    	// A blank line or a missing CRLF ends the loop without advancing startPos, so the blank
    	// line's CRLF is still at startPos afterwards.
    	while ( (line = getLine(partStream, startPos) ) != null && line.length()>0 ){
    		startPos+=line.length() + "\r\n".length();
    		logger.debug("Found Line: "+line);
    		index = line.indexOf(':');
    		if ( index>=0 ){
    			String tag = line.substring(0,index);
    			// The value is taken to start two chars after the colon, as in "Name: value";
    			// Math.min keeps substring in range when the colon ends the line.
    			String value = line.substring(Math.min(index+2, line.length()));
    			fdp.addHeader ( tag, value );
    			logger.debug("MultiPart header -add : "+tag+" ("+value+")");
    			if ( tag.equalsIgnoreCase("Content-Disposition") ){
    				String [] pairs = value.split(";");
    				// The first piece, such as form-data, is stored untrimmed as the type.
    				if ( pairs.length >0) fdp.setType ( pairs[0]);
    				for ( int j=0; j< pairs.length; j++){
    					logger.debug("PAIR: "+pairs[j].trim());
    					if (pairs[j].indexOf("=")>0){
    						// Limit 2 keeps any '=' inside the value, such as filename="a=b.txt".
    						String [] nv = pairs[j].trim().split("=", 2);
    						if ( nv!= null && nv.length>1 ) {
    							if ( nv[0].equals("name")) fdp.setName(stripQuotes(nv[1]) );
    							if ( nv[0].equals("filename")){
    								fdp.setFile(true);
    								fdp.setFilename(stripQuotes(nv[1]) );
    							}
		    				}
    					}
	    			}
    			}
    		}  else {
    			logger.debug("Unknown Directive: "+line);
    		}
    	}
		logger.debug("End Found LIne: ");
    	// Skip the CRLF that ends the headers
    	if ( partStream.length>startPos+1 && 
       		 partStream[startPos]   == "\r\n".charAt(0) && 
       		 partStream[startPos+1] == "\r\n".charAt(1) ) startPos+=2;

		// The CRLF before the next boundary is framing, not data. For a 53-byte part ending in
		// hello CRLF, with headers ending at 46, endPos becomes 51 and five bytes are copied.
		endPos = partStream.length;
		logger.debug("DLEN: "+endPos );
		if ( endPos>2 && 
			 partStream[endPos-1] == "\r\n".charAt(1) &&
			 partStream[endPos-2] == "\r\n".charAt(0) ) endPos-=2;

		byte [] buf = new byte[endPos - startPos];
        for ( int i=0; i<endPos - startPos; i++ ) buf[i] = partStream[startPos+i];

        fdp.setData(buf);
    	return fdp;
    }
    
    
    public static String stripQuotes(String s){
    	// Removes every double quote, including any inside the value.
    	return s.replaceAll("\"", "");
    }
    
    
    /**
     * Convert byte array to byte array where we look just at the next section
     * and abstract it for further processing
     */
    public static byte[] getNextSection ( byte[] dataStream, String boundry, int start)  {
        int endPos;

        endPos = nextIndexOf ( dataStream, boundry, start );

        // No further boundary yields null, which is how parse stops.
        if ( endPos < 0) return null;

        byte [] buf = new byte[endPos - start];
        for ( int i=0; i<endPos - start; i++ ) buf[i] = dataStream[start+i];
  
        return buf;
    }

    
    /**
     * Read the text from start up to the next CRLF
     */
    public static String getLine ( byte[] dataStream, int start)  {
        int endPos = nextIndexOf ( dataStream, "\r\n", start);
        logger.debug("getLine: "+start+" to "+endPos);
        if ( endPos < 0) return null;
  
        // Decoded with the platform default charset.
        return new String ( dataStream, start, endPos - start );
    }
    
    public static int nextIndexOf ( byte[] data, String searchString, int startPos){

        boolean found = false;
        int i, j;

        // byte array search
        for (i=startPos; i<=data.length - searchString.length() && ! found; i++ ){
            for ( j=0; j<searchString.length() && data[i+j] == searchString.charAt(j);j++) ;
            if ( j == searchString.length() ) return i;
        }
        return -1;
    }
	
}
