/*
 * Starts the server: main runs init, which loads the shared static configuration, then runServer,
 * which builds a plain or HTTPS server from it. Each configured component's class is instantiated
 * as a MiniServlet, initialized with its own config and mapped to its URL pattern; components that
 * report not ready are dropped from the configuration. An instance of this class also answers
 * /test through handle. For HTTPS, loadCertificate fills the key and trust manager factories
 * before the SSL context is initialized. addURL extends the system class path at run time.
 */
package com.obnotra.miniserver.server;

import com.obnotra.miniserver.util.JarUtil;
import com.obnotra.miniserver.util.Logger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Class used to run a server that listens for and handles client requests.
 */
public class MiniHttpServer implements HttpHandler {
  public final static String  DEF_PROP_FILE = "com/obnotra/miniserver/server/karmadbi.properties";
  private static Logger      logger = Logger.getLogger(MiniHttpServer.class);
  public static Logger		  accesslog = Logger.getLogger("Access");
  private ServerSocket       serverSocket;
  /**
   * Static and shared: init fills it, and runServer and other callers reach it through getConfig
   * and getEnvironment.
   */
  public static MiniServerConfig config = new MiniServerConfig();
  
  // Http Server
  private KeyManagerFactory keyManagerFactory = null; 
  private TrustManagerFactory trustManagerFactory = null;
  private String PROTOCOL = "TLSv1.2";
  
  public static void main(String[] args) {
    MiniHttpServer mds = new MiniHttpServer();
    mds.init(args);

    System.out.println("java.library.path="+System.getProperty("java.library.path"));
    System.out.println("java.class.path="+System.getProperty("java.class.path"));
    mds.runServer();
  }

  public void init(String[] args) {
    String jarFile = null;
    // Exactly one argument is taken as the config file path; no arguments, or more than one, fall
    // back to the properties resource inside a jar, and the process exits with -1 when none is
    // found.
    if(args.length == 1) {
      logger.info("Setting properties: "+args[0]);
      config.configure(args[0]);
    } else if((jarFile = JarUtil.findJarFile(DEF_PROP_FILE)) != null) {
      logger.info("Setting properties: from Jar file: "+jarFile+" file: "+DEF_PROP_FILE);
      config.configure(jarFile, DEF_PROP_FILE);
    } else {
      logger.fatal("usage: MiniHttpServer <config file>");
      System.exit(-1);
    }
  }

  @Override
	public void handle(HttpExchange request) throws IOException {
		// The text is ASCII, so its character count equals the byte length sent.
		String response = "This is the response";
		request.sendResponseHeaders(200, response.length());
		OutputStream os = request.getResponseBody();
		os.write(response.getBytes());
		os.close();
	}
  
  public void runServer() {
    try {
      HttpServer h = null;
      if (config.isHttps() == true) {
        h = createHttpsServer();
      } else {
        h = createHttpServer();
      }
      
      // createHttpServer returns null after logging a bind failure, so nothing is started.
      if (h == null) 
        return;
      
      h.createContext("/test", new MiniHttpServer());
      
      logger.debug("Initializing Components");
      logger.debug("sun.net.httpserver.maxReqTime: "+System.getProperty("sun.net.httpserver.maxReqTime"));
      // Iterating over an array copy lets a not-ready component be removed from the list inside
      // the loop without disturbing the iteration.
      Object[] loadComponents = this.getConfig().components.toArray();
      for(int i=0; i<loadComponents.length; i++) {
        Component component = (Component)loadComponents[i];
        logger.debug("Initializing component: "+component.getName()+" Class: "+
            component.getComponentClass().getName()+ " URI: "+component.getUri()
            +" Pattern: "+component.getUrlPattern());
        try {
          // The component class needs a public no-argument constructor; if creation fails or the
          // class is not a MiniServlet, the error is logged and the component stays in the list,
          // unlike the not-ready case below, which removes it.
          MiniServlet msi = (MiniServlet)component.getComponentClass().newInstance();
          msi.init(component.getMiniServletConfig());
          if(msi.isReady() == false) {
            logger.error("Component Can not be initialized and is being removed from service: "+
                component.getName() +" Class:: "+component.getComponentClass().getName());
            this.getConfig().components.remove(component);
            continue;
          }
		  logger.debug("MiniHttpServer.Load Component as name: "+component.getName() + "  urlPattern: " + component.getUrlPattern() );
          // The library rejects an invalid pattern or one that already has a context, including
          // /test, with an exception that the catch below logs.
          h.createContext(component.getUrlPattern(), msi);
        }catch(Exception e) {
          logger.error("Can not Initialize component: "+component.getName() +" Class::: "+component.getComponentClass().getName());
          logger.error(e);
        }
      }
      logger.debug("DONE Initializing Components");
      
      // The executor is set before start so up to 20 requests run at once; runServer then returns
      // with the server running, and close() is reached only after an exception.
      ExecutorService executor = Executors.newFixedThreadPool(20); 
      h.setExecutor(executor);
      h.start(); 
      logger.info("httpServer running");
      logger.info("Server:  "+h.getAddress());
      
      return;
    } catch (IOException e) {
      logger.error(e);
    } catch (Exception e) {
      logger.error("Found other exception: "+e.getMessage());
      logger.error(e);
    }
    close();
  }

  private void loadPublicKey() {
	 
  }

  private void loadCertificate() {
	  try {
		 String keystoreFilename = "";
	     char[] storepass = "<KEYSTORE_PASSWORD>".toCharArray();
	     char[] keypass = "<KEY_PASSWORD>".toCharArray();
	     String alias = "karmaDbi";
	     
	     // One JKS keystore serves both sides: the key manager factory reads its keys with the key
	     // password, and the trust manager factory takes its entries as trusted certificates. Any
	     // failure is printed and leaves the factories unset, and createHttpsServer needs both
	     // right after this call.
	     KeyStore keystore = KeyStore.getInstance("JKS");
	     try (FileInputStream fIn = new FileInputStream(keystoreFilename)) {
	    	 keystore.load(fIn, storepass);
	     }
	     
	     Certificate cert = keystore.getCertificate(alias);
	     System.out.println(cert);    
	     System.out.println("Type: " + cert.getType());
	     
	     keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
	     keyManagerFactory.init(keystore, keypass);
	     
	     trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
	     trustManagerFactory.init(keystore);
	   }catch(Exception e) {
	      e.printStackTrace();
	   }
  }
  
  private HttpServer createHttpServer() {
    HttpServer h = null;
    try {
	  // Binds the configured port on every local address; a backlog of 0 lets the system choose
	  // its default.
	  h = HttpServer.create(new InetSocketAddress(config.getPort()), 0);
    } catch (IOException e) {
	  logger.error(e);
    }
    return h;
  }
  
  private HttpsServer createHttpsServer() throws IOException, NoSuchAlgorithmException, KeyManagementException {
	  // Unlike the plain server, this binds to the address of the local host name rather than to
	  // every interface.
	  InetSocketAddress address = new InetSocketAddress(InetAddress.getLocalHost(), config.getPort());
	  	  
	  logger.info("Create HTTPS Server: on: "+config.getPort());
      SSLContext sslContext;
		
      sslContext = SSLContext.getInstance(PROTOCOL);
      loadCertificate();
      
      // No SecureRandom is passed, so the default source is used.
      sslContext.init(keyManagerFactory.getKeyManagers(),
    		  trustManagerFactory.getTrustManagers(), 
    		  null);
	  HttpsServer h = HttpsServer.create(address,0);
      // configure runs for each connection being set up: the server keys come from sslContext,
      // while cipher suites, protocols and SSL parameters are copied from the JVM default context,
      // with client authentication off.
      h.setHttpsConfigurator(new HttpsConfigurator(sslContext) {	  
    	  @Override
    	  public void configure(HttpsParameters params) {
              System.out.println("RUN CONFIG ------------------------------------");
            try {
                // initialise the SSL context
                SSLContext c = SSLContext.getDefault();
                SSLEngine engine = c.createSSLEngine();
                params.setNeedClientAuth(false);
                params.setCipherSuites(engine.getEnabledCipherSuites());
                params.setProtocols(engine.getEnabledProtocols());
                      
                String[] ps = engine.getEnabledProtocols();
                logger.info("Supportted Proto: " + ps.length);
                for (int j = 0; j < ps.length; ++j) {
                	logger.info("Proto: " + ps[j]);
                }
                
                params.setWantClientAuth(false);
                
                // Get the default parameters
                SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
                defaultSSLParameters.setNeedClientAuth(false);
                params.setSSLParameters(defaultSSLParameters);
                
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("Failed to create HTTPS server");
            }
    	  }
    });
    return h;
  }

  private void close() {
    // Only a socket given through setServerSocket is closed, and a close failure is ignored.
    if(this.getServerSocket() != null) {
      try {
        this.getServerSocket().close();
      }
      catch(IOException ioe) {
      }
    }
  }

  ///////////////   Attribute Getters & Setters   //////////////////////////////
  public ServerSocket getServerSocket() {
    return serverSocket;
  }

  public void setServerSocket(ServerSocket socket) {
    serverSocket = socket;
  }

  public static Environment getEnvironment() {
    return config.getEnvironment();
  }

  public static MiniServerConfig getConfig() {
    return config;
  }
  
  private static final Class[] parameters = new Class[]{URL.class};
  
  /**
   * Adds a path to the system class loader by calling the protected URLClassLoader.addURL through
   * reflection. The cast needs a system loader that is a URLClassLoader and otherwise throws
   * ClassCastException outside the try; a failure inside it is printed and rethrown as
   * IOException.
   */
  public static void addURL(String path) throws IOException {
    File f = new File(path);
    URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
    Class sysclass = URLClassLoader.class;
    try {
      Method method = sysclass.getDeclaredMethod("addURL", parameters);
      method.setAccessible(true);
      method.invoke(sysloader, new Object[]{f.toURL()});
    } catch (Throwable t) {
      t.printStackTrace();
      throw new IOException("Error, could not add URL to system classloader");
    }
  }

}
