/*
 * Binds a name, URI, URL prefix and handler class to a config of its own. createComponent builds
 * both objects and links them each way, giving the config this component and the server config.
 * addInitParameter writes through that config, so a Component built any other way needs
 * setMiniServletConfig before it is called.
 */
package com.obnotra.miniserver.server;

public class Component {
  private String name = null;
  private String uri = null;
  private String urlPattern = null;
  private Class componentClass = null;
  private MiniServletConfig miniServletConfig = null; 

  public Class getComponentClass() {
    return componentClass;
  }

  public MiniServletConfig getMiniServletConfig() {
    return miniServletConfig;
  }

  public String getName() {
    return name;
  }

  public String getUri() {
    return uri;
  }

  public void setComponentClass(Class cls) {
    componentClass = cls;
  }

  public void setMiniServletConfig(MiniServletConfig msc) {
    miniServletConfig = msc;
  }

  public void setName(String value) {
    name = value;
  }

  public void setUri(String value) {
    uri = value;
  }

  public void addInitParameter(String param, String val) {
    getMiniServletConfig().setInitParameter(param, val);
  }


  /**
   * The new config's servlet name is the component name, so init parameters and name lookups share
   * one key.
   */
  public static Component createComponent(String name, String uri, String urlPattern, Class cls, MiniServerConfig mscConf) {
    Component component = new Component();
    component.setName(name);
    component.setUri(uri);
    component.setUrlPattern(urlPattern);
    component.setComponentClass(cls);
    
    MiniServletConfig msc = new MiniServletConfig();
    msc.setServerConfig(mscConf);
    msc.setServletName(name);
    msc.setComponent(component);
    component.setMiniServletConfig(msc);
    return component;
  }

  

  public String getUrlPattern() {
    return urlPattern;
  }

  public void setUrlPattern(String value) {
    urlPattern = value;
  }


}
