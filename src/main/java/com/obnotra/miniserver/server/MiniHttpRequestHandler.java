/*
 * Serves one connection as a Runnable. It parses the request from the socket, maps the action to a
 * component class in the server configuration, creates a fresh instance and calls its doGet. It
 * then closes the response, reader and socket, and writes the action and elapsed time to the
 * access log. Errors are logged rather than thrown out of run.
 */
package com.obnotra.miniserver.server;

import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.Timex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/** The MiniHttpRequestHandler handles a single HTTP request on a socket. */
public class MiniHttpRequestHandler implements Runnable {
    private static Logger logger = Logger.getLogger( MiniHttpRequestHandler.class );
    private Socket socket = null;
    private BufferedReader br;
    private MiniHttpRequest request = null;
    private MiniHttpResponse response = null;
    private MiniServerConfig config = null;
    
    public MiniHttpRequestHandler(Socket socket, MiniServerConfig cfg) throws Exception {
        this.config = cfg;
        this.socket = socket;
        response = new MiniHttpResponse( socket.getOutputStream() );
        br = new BufferedReader( new InputStreamReader( socket.getInputStream(), "UTF-8") );
    }

    @Override
    public void run() {
        try {
            processRequest();
        } catch ( Exception e ) {
            logger.error( e );
        }
    }

    private void processRequest() throws Exception {
        Timex tm = new Timex( true );
        try {
        request = MiniHttpRequestReader.createMiniHttpRequest( br , socket );

        // DEFAULT ACTION
        if ( (request.getAction() == null) || request.getAction().equals("/") ) {
            request.setAction( "index.html" );
        }

        try {
            // Any failure here, including an unknown action or an exception from doGet, is logged,
            // and the finally block still closes the connection.
            MiniServletInterface msi = (MiniServletInterface)config.getComponentClass(request.getAction()).newInstance();
            msi.doGet( request , response );
        } catch( Exception e ) {
            logger.error(e);
        }
        } finally {
        try {
            response.close();
            br.close();
            socket.close();
        } catch ( Exception e ) {
            logger.error( e );
        }
        }
        // Reached only when nothing escapes the outer try, so a failed parse still closes the
        // socket but writes no access line; the elapsed time includes closing.
        tm.stop();
        MiniHttpServer.accesslog.info( request.getAction() + " " + tm.elapsed() );
    }
}
