/*
 * Runs a blocking accept loop on a plain ServerSocket and starts a new thread with a
 * MiniHttpRequestHandler for each accepted connection. init loads config the same way
 * MiniHttpServer.init does. main, however, builds and runs a MiniHttpServer, so this class's
 * runServer runs only when it is called directly. Log lines are labelled with MiniHttpServer's
 * class.
 */
package com.obnotra.miniserver.server;

import com.obnotra.miniserver.util.JarUtil;
import com.obnotra.miniserver.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class used to run a server that listens for and handles client requests.
 */
public class MiniHttpServer_orig {
  public final static String  DEF_PROP_FILE = "com/obnotra/miniserver/server/karmadbi.properties";
  public final static String  KARMADBI_VERSION = "6.3.1";
  private static Logger      logger = Logger.getLogger(MiniHttpServer.class);
  public static Logger		  accesslog = Logger.getLogger("Access");
  private ServerSocket       serverSocket;

  /**
   * A separate static from MiniHttpServer.config; only this class's own init fills it.
   */
  public static MiniServerConfig config = new MiniServerConfig();

  public static void main(String[] args) {
    MiniHttpServer mds = new MiniHttpServer();
    mds.init(args);

    System.out.println("java.library.path="+System.getProperty("java.library.path"));
    System.out.println("java.class.path="+System.getProperty("java.class.path"));
    mds.runServer();
  }

  public void init(String[] args) {
    String jarFile = null;
    // Exactly one argument is a config file path; otherwise the jar resource is tried, and if no
    // jar holds it the process exits with status -1.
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

  public void runServer() {
    try {
      // Listens on all interfaces. The loop below never exits normally, so close runs only after
      // the bind or an accept throws.
      this.setServerSocket(new ServerSocket(config.getPort()));
      logger.info("httpServer running on port "+this.getServerSocket().getLocalPort());

      while(true) {
        Socket s = this.getServerSocket().accept();
        try {
          // Each connection gets its own thread with no limit on their number; a failure building
          // the handler is logged and the loop keeps accepting.
          MiniHttpRequestHandler request = new MiniHttpRequestHandler(s, this.config);
          Thread t = new Thread(request);
  		  t.start();
        }
        catch(Exception e) {
          logger.error(e);
        }
      }
    } catch (IOException e) {
      logger.error(e);
    } catch (Exception e) {
      logger.error("Found other exception: "+e.getMessage());
      logger.error(e);
    }
    this.close();
  }

  private void close() {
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
   * Same reflective class-path extension as MiniHttpServer.addURL.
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
