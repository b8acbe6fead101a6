/*
 * Serves one HTML page for a REST route by writing a file straight to the underlying HttpExchange
 * rather than through the servlet writer. run first performs a login with the shared KarmaRest,
 * then sendFile builds the path from the "KarmaDBiRestHtmlDir" init parameter. It sends a 200 with
 * the file's length and streams the bytes, or a 404 whose text shows the resolved paths. Because
 * both requirement checks return false, KarmaRest runs this route even for callers who are not
 * logged in.
 */
package com.obnotra.karmadbi.rest;

import com.obnotra.karmadbi.login.RestLogin;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.server.MiniServlet;
import com.obnotra.miniserver.util.Logger;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;

public class Immersion extends AbstractServiceRoute {
    
    private static Logger logger = Logger.getLogger(Immersion.class);

    @Override
    public void run() {
        // force a login within this context
        RestLogin restLogin = new RestLogin( getKarmaRest() );
        // The returned user is not kept, so the page is sent whether or not this login succeeds.
        restLogin.restLogin();
        
        try {
            sendFile();
        } catch ( Exception e ) {
            logger.error( "Error sending file: karma.html" );
            logger.error( e );
        }
    }

    private void sendFile() throws IOException  {
        logger.debug( "DOCUMENT ROOT: " + getKarmaRest().getServletConfig().getServerConfig().getDocumentRoot() );
        String baseDir = getKarmaRest().getServletConfig().getInitParameter("KarmaDBiRestHtmlDir");
        if ( baseDir != null ) {
            baseDir = baseDir.trim();
        }
        // If the init parameter is missing, baseDir stays null and concatenation gives the path
        // "null/rest/karma.html", which lands in the not-found branch.
        String karmaFile = baseDir + "/rest/karma.html";
        File file = new File( karmaFile );
        HttpExchange hx = getKarmaDBi().getRequest().getHttpExchange();
        try (FileInputStream fis = new FileInputStream(file);){
            Headers responseHeaders = hx.getResponseHeaders();
            responseHeaders.add( "Content-Type", MiniServlet.getContentType( file.getAbsolutePath() ) );
            // A fixed length is declared before the body, so it must equal the number of bytes
            // that sendBytes streams.
            hx.sendResponseHeaders( HttpURLConnection.HTTP_OK, file.length() );
            MiniServlet.sendBytes(fis, hx.getResponseBody(), null);
        } catch ( FileNotFoundException fnf ) {
            logger.error( "FileRequest NOT FOUND: " + file.getAbsolutePath() );
            byte[] data = new String( "Requested File Not Found (" + file.getAbsolutePath() + ") baseDir: (" + baseDir + ") karmaFile: (" + karmaFile + ")" ).getBytes();
            hx.sendResponseHeaders( HttpURLConnection.HTTP_NOT_FOUND, data.length );
            hx.getResponseBody().write(data);
        }  catch ( Exception e ) {
            logger.error( "Error sending file: " + file.getName() );
            logger.error( e );
        }
    }
    
    @Override
    public boolean requiresAdmin() {
        return(false);
    }

    @Override
    public boolean requiresLogin() {
        return(false);
    }

}
