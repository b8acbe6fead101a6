/*
 * Loads server settings from a text file, read either from disk or from an entry inside a JAR,
 * into a property table, a list of request components and a map from file extension to MIME type,
 * then loads environment values. One of the init overloads must run first: it records where the
 * settings live, reads them and finally appends a default file component. Callers then read values
 * with get, getInt and getBoolean, and route a request path with getComponentByURL, which scans
 * components in the order they were added. Because of the casts to MiniServerConfig, these loaders
 * only work on an instance of that subclass.
 */
package com.obnotra.miniserver.server;

import com.obnotra.miniserver.component.OldFileRequest;
import com.obnotra.miniserver.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Config {
  private static Logger logger = Logger.getLogger(Config.class);

  public static final String COMPONENT = "component";
  public static final String INIT_PARAM = "initParam";
  public static final String SCRIPT_ALIAS = "ScriptAlias";

  /**
   * Holds all of the configuration information.
   */
  private Properties properties = new Properties();

  /**
   * properties JAR file
   */
  public String propertiesJarFile = null;
  
  /**
   * properties file
   */
  public String propertiesFile = null;
  
  /**
   * Holds the module parameter values.
   */
  private Environment environment = new Environment();

  /**
   * Components in the order they were read; both lookups return the first match, so this order
   * decides routing and which of two same-named components wins.
   */
  protected ArrayList components = new ArrayList();

  /**
   * Filled from the TypesConfig file; a later line naming the same extension replaces the earlier
   * type.
   */
  protected Hashtable mimeTypes = new Hashtable();

  /**
   * Each ScriptAlias line overwrites this and scriptAliasDir, so only the last line's values
   * remain here, though every such line adds its own component.
   */
  protected String scriptAliasServerPath = null;

  protected String scriptAliasDir = null;

  /**
   * Constructor.
   * 
   */
  public Config() {
    super();
  }

  /**
   * Here pf names an entry inside the JAR, not a path on disk.
   */
  protected void init(String jarFile, String pf) {
    logger.debug("Loading config from jar file: " + jarFile);
    setPropertiesJarFile(jarFile);
    setPropertiesFile(pf);
    init();
  }

  protected void init(String pf) {
    logger.debug("Loading config from properties file: " + pf);
    setPropertiesFile(pf);
    init();
  }

  /**
   * Each step catches and logs its own failure, so a bad or missing settings file still leaves the
   * environment and the default component loaded.
   */
  protected void init() {
    try {
      logger.debug("Reading Configuration");
      readConfiguration();
    } catch (Throwable e1) {
      logger.error(e1);
    }
    try {
      logger.debug("Reading Environment");
      environment.loadFromEnvironment();
    } catch (Throwable e1) {
      logger.error(e1);
    }
    // The catch-all component with pattern "/" goes after the configured ones, so
    // getComponentByURL, which takes the first prefix match, tries those first and falls back to
    // this one for any path starting with "/".
    Component component = Component.createComponent("file", "", "/", OldFileRequest.class, (MiniServerConfig) this);
    components.add(component);
  }

  /**
   * Returns the property values.
   * 
   * @return Properties
   * 
   */
  public Properties getProperties() {
    return properties;
  }

  /**
   * 
   * @throws Exception
   */
  private void readConfiguration() throws Exception {
    BufferedReader in = null;
    try {
    if (getPropertiesJarFile() == null) {
      in = new BufferedReader(new FileReader(getPropertiesFile()));
      readConfigurationData(in);
    } else {
      try (JarFile jf = new JarFile(getPropertiesJarFile());) {
        JarEntry je = jf.getJarEntry(getPropertiesFile());
        in = new BufferedReader(new InputStreamReader(jf.getInputStream(je)));
        readConfigurationData(in);
      }
   }
    } finally {
      if (in != null) in.close();
    }
  }

  /**
   * A line is skipped when it is blank, or when '#' is its very first character; otherwise it is
   * sorted by the keyword it starts with. Because startsWith is used, a key such as componentX
   * also takes the component branch. A keyword line with too few space-separated fields throws
   * ArrayIndexOutOfBoundsException, which ends the whole read; init logs it and the later lines
   * are lost.
   */
  private void readConfigurationData(BufferedReader in) throws Exception {
    String line = null;
    String[] propLine = null;
    while ((line = in.readLine()) != null) {
      if (line.trim().length() == 0) {
        continue;
      }
      if (line.charAt(0) == '#') {
        continue;
      }
      if (line.startsWith(COMPONENT)) {
        // Structure - component <name> <urlPattern> <class>
        propLine = line.split(" ",4);
        String tag = propLine[1];
        String urlp = propLine[2]; 
        String cls = propLine[3];
        Class componentClass = null;
        try {
          componentClass = Class.forName(cls);
        } catch (ClassNotFoundException e) {
          logger.error("Class: " + cls + " is not found and not added to the compent list.");
          continue;
        }
        Component component = Component.createComponent(tag, tag, urlp, componentClass, (MiniServerConfig) this);
        logger.debug("Component: (" + tag + ") loaded.");
        components.add(component);
      } else if (line.startsWith(INIT_PARAM)) {
        // Structure - initParam <component> <param> <value>
        propLine = line.split(" ", 4);
        String comp = propLine[1];
        String param = propLine[2];
        String val = propLine[3];
        // The lookup happens while the line is read, so an initParam only reaches a component
        // declared on an earlier line; otherwise it is logged and ignored.
        Component component = getComponentByName(comp);
        if (component != null) {
          component.addInitParameter(param, val);
        } else {
          logger.error("Component: " + comp + " is not found!");
        }
      } else if (line.startsWith(SCRIPT_ALIAS)) {
        // Structure - ScriptAlias /cgi-bin/ /dir/dir2/
        propLine = line.split(" ", 3);
        scriptAliasServerPath = propLine[1];
        scriptAliasDir = propLine[2];
        Component component = Component.createComponent(scriptAliasServerPath, scriptAliasServerPath,
            scriptAliasServerPath, MiniServerConfig.COMPONENT_CGI_CLASS, (MiniServerConfig) this);
        components.add(component);
      } else {
        // The key ends at the first space and the rest, spaces included, is the value: "Port 8080"
        // stores Port=8080, and a line holding only a key stores an empty value.
        propLine = line.split(" ", 2);
        properties.setProperty(propLine[0], propLine.length > 1 ? propLine[1] : "");
      }
    }

    StringTokenizer st = null;
    String mtFile = null;
    String mType = null;
    String mExts = null;
    // The MIME file is read only after every line, so TypesConfig and ServerRoot may appear
    // anywhere; its path is ServerRoot and TypesConfig joined by a slash.
    if ((mtFile = get("TypesConfig")) != null) {
      String mimeFile = get("ServerRoot") + "/" + mtFile;
      try (BufferedReader mimes = new BufferedReader(new FileReader(mimeFile))) {
        
        while ((line = mimes.readLine()) != null) {
          if (line.trim().length() == 0) {
            continue;
          }
          if (line.charAt(0) == '#') {
            continue;
          }
          // A line "text/html html htm" maps both html and htm to text/html.
          st = new StringTokenizer(line);
          mType = st.nextToken();
          if (mType == null) {
            continue;
          }
          while (st.hasMoreTokens()) {
            mExts = st.nextToken();
            mimeTypes.put(mExts, mType);
          }
        }
      }
    }
  }

  /**
   * 
   * 
   * @param f
   *          property file
   * 
   */
  public void setPropertiesFile(String f) {
    propertiesFile = f;
  }


  /**
   * getProperty.
   * 
   * @param tag
   *          String
   * 
   * @return Returns the value of the given property.
   * 
   */
  public String getProperty(String tag) {
    return get(tag);
  }

  /**
   * get returns the property value matching tag
   * 
   * NOTE: null may be returned.
   * 
   * @param tag
   *          String
   * 
   * @return String
   */
  public String get(String tag) {
    return getProperties().getProperty(tag);
  }

  /**
   * getInt.
   * 
   * @param key
   *          String
   * 
   * @param defval
   *          int
   * @return int
   */
  public int getInt(String key, int defval) {
    // A missing key and a value that Integer.parseInt rejects, such as "12a", both give defval;
    // only the second is logged.
    int val = defval;
    String str = get(key);
    if (str == null) return val;
    try {
      val = Integer.parseInt(str);
    } catch (NumberFormatException e) {
      logger.error(e);
      logger.error("Using default value: " + defval);
      val = defval;
    }

    return val;
  }

  /**
   * getBoolean.
   * 
   * @param key
   *          String
   * 
   * @param defval
   *          boolean
   * @return boolean
   */
  public boolean getBoolean(String key, boolean defval) {
    // Only a missing key gives defval; any present value other than true, in any letter case,
    // gives false, so "yes" yields false even when defval is true.
    boolean val = defval;
    String str = get(key);
    if (str == null) return val;
    try {
      val = Boolean.parseBoolean(str);
    } catch (NumberFormatException e) {
      logger.error(e);
      logger.error("Using default value: " + defval);
      val = defval;
    }

    return val;
  }

  /**
   * Returns the environment variable values.
   * 
   * @return Environment
   * 
   */
  public Environment getEnvironment() {
    return environment;
  }

  public String getPropertiesFile() {
    return propertiesFile;
  }

  public Component getComponentByName(String name) {
    if (name == null) return null;
    for (int i = 0; i < components.size(); i++) {
      Component comp = (Component) components.get(i);
      if (comp != null && comp.getName().equals(name)) return comp;
    }
    return null;
  }

  /**
   * With patterns "/cgi-bin/" and "/" added in that order, "/cgi-bin/x" goes to the first and
   * "/index.html" to the second.
   */
  public Component getComponentByURL(String compName) {
    if (compName == null) return null;
    for (int i = 0; i < components.size(); i++) {
      Component comp = (Component) components.get(i);
      if (comp != null && compName.startsWith(comp.getUrlPattern())) return comp;
    }
    return null;
  }

  
  
  public void setPropertiesJarFile(String value) {
    propertiesJarFile = value;
  }

  public String getPropertiesJarFile() {
    return propertiesJarFile;
  }
}
