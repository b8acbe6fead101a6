/*
 * Serializes the application's in-memory lists of connections, user profiles, SQL statements,
 * users, groups, drivers and output formats into XML files. Each public method builds a fresh DOM
 * document with the Xerces DocumentImpl and creates one root element named after the list. It
 * appends one child element per entry, in list order, with the entry's fields as string
 * attributes. It then passes the document and filename to the inherited writeXmlDocument. Since
 * every method is static synchronized, they share only the class lock, and an empty list still
 * yields a file holding just an empty root element.
 */
package com.obnotra.karmadbi.util;

import com.obnotra.karmadbi.GroupInfo;
import com.obnotra.karmadbi.GroupList;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.UserList;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.DriverList;
import com.obnotra.karmadbi.db.SqlStatement;
import com.obnotra.karmadbi.db.SqlStatementList;
import com.obnotra.karmadbi.db.UserProfileInfo;
import com.obnotra.karmadbi.db.UserProfileList;
import com.obnotra.karmadbi.format.OutputFormat;
import com.obnotra.karmadbi.format.OutputFormatList;

import java.util.Enumeration;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds only static writer methods; the step that turns a DOM document into a file is inherited
 * from XmlUtil.
 */
public class KarmaDBiXmlWriter extends XmlUtil {
  
  /**
   * Each connection becomes a connectionInfo element with its scalar settings as attributes and
   * two nested children: attributes for its key/value table and shares for the users and groups it
   * is shared with.
   */
  public static synchronized void writeConnectionFile(ConnectionList connectionList, String filename) throws java.io.IOException
  {
    Document document = new DocumentImpl();

    Element root = document.createElement("connectionList");
    for (int i=0;i<connectionList.size();i++) {
      ConnectionInfo con = connectionList.get(i);
      Element element = document.createElement("connectionInfo");
      
      element.setAttribute("title", con.getTitle());
      element.setAttribute("type", con.getType());
      element.setAttribute("url", con.getUrl());
      element.setAttribute("db", con.getDb());
      element.setAttribute("account", con.getAccount());
      element.setAttribute("password", con.getPassword());
      element.setAttribute("profile", con.getProfile());
      element.setAttribute("credOpt", con.getCredOpt());
      // The share status is stored by its label string rather than as the object itself.
      element.setAttribute("shareStatus", con.getShareStatus().getLabel());
      
      // write Hashtable
      Element eAttrs = document.createElement("attributes");
      // Entries are written in whatever order this enumeration returns the keys.
      for (Enumeration<String> e = con.getAttributeKeys() ; e.hasMoreElements() ;) {
        String name = e.nextElement();
        // A null key or a blank one, such as "  ", which trims to length 0, is skipped along with
        // its value, so no attribute element ever gets an empty name.
        if (name==null || name.trim().length()==0) continue;
        String value = con.getAttribute(name);
        
        Element cm = document.createElement("attribute");
        cm.setAttribute("name",name);
        cm.setAttribute("value",value);
        eAttrs.appendChild(cm);
      }
      // The attributes child is appended even when no key survived the filter, leaving an empty
      // element.
      element.appendChild(eAttrs);
      
      // write Shared Users and Groups
      Element eShared = document.createElement("shares");
      // User shares are written before group shares. Both kinds use the same share element and id
      // attribute, so the shareType value "user" or "group" is the only thing that tells them
      // apart.
      for(String u : con.getSharedUsers()) {
        Element cm = document.createElement("share");
        cm.setAttribute("shareType","user");
        cm.setAttribute("id",u);
        eShared.appendChild(cm);
      }
      for(String g : con.getSharedGroups()) {
        Element cm = document.createElement("share");
        cm.setAttribute("shareType","group");
        cm.setAttribute("id",g);
        eShared.appendChild(cm);
      }
      element.appendChild(eShared);
      
      root.appendChild(element);
    }
    
    document.appendChild(root);
    
    // The write runs while the class lock is still held, so two writers never produce files at the
    // same time, and an IOException from it reaches the caller.
    writeXmlDocument(document, filename);
  }

  /**
   * Each profile keeps only its title, account and password; the loop variable is named con but
   * holds a UserProfileInfo.
   */
  public static synchronized void writeUserProfileFile(UserProfileList userprofileList, String filename) throws java.io.IOException
  {
    Document document = new DocumentImpl();

    Element root = document.createElement("userprofileList");
    for (int i=0;i<userprofileList.size();i++) {
      UserProfileInfo con = userprofileList.get(i);
      Element element = document.createElement("userprofileInfo");
      
      element.setAttribute("title", con.getTitle());
      element.setAttribute("account", con.getAccount());
      element.setAttribute("password", con.getPassword());
      root.appendChild(element);
    }
    
    document.appendChild(root);
    
    writeXmlDocument(document, filename);
  }

  public static synchronized void writeSqlFile(SqlStatementList sqlList, String filename) throws java.io.IOException
  {
    Document document = new DocumentImpl();
    
    Element root = document.createElement("sqlList");
    for(int i=0;i<sqlList.getSqlStatement().size();i++) {
      SqlStatement item = sqlList.getSqlStatement().get(i);
      Element element   = document.createElement("sqlItem");
      element.setAttribute("id",item.getId());
      element.setAttribute("name",item.getName());
      element.setAttribute("lastRan",item.getLastRan());
      // The boolean is stored as the literal string "true" or "false".
      element.setAttribute("locked",item.getLocked()?"true":"false");
      // The statement text goes into a child sql element as a text node rather than into an
      // attribute, using the form returned by getSqlEncoded.
      Element eChild = document.createElement("sql");
      Node    nChild = document.createTextNode(item.getSqlEncoded());
      eChild.appendChild(nChild);
      element.appendChild(eChild);
      root.appendChild(element);
    }
    document.appendChild(root);
    
    writeXmlDocument(document, filename);
  }
  
  public static synchronized void writeUsersFile(UserList userList, String filename) throws java.io.IOException
  {
    Document document = new DocumentImpl();
    
    Element root = document.createElement("userList");
    for(int i=0;i<userList.getUserInfo().size();i++) {
      UserInfo item = userList.getUserInfo().get(i);
      Element element   = document.createElement("userInfo");
      // Several attribute names differ from their getters: password comes from getPasswd,
      // groupList from getGroups and elapsedtime from getDisplayElapsedRuntime.
      element.setAttribute("user",item.getUser());
      element.setAttribute("name",item.getName());
      element.setAttribute("password",item.getPasswd());
      element.setAttribute("email",item.getEmail());
      element.setAttribute("sqlLimit",item.getSqlLimit());
      element.setAttribute("status",item.getStatus());
      element.setAttribute("admin",item.getAdmin());
      element.setAttribute("defaultOutput",item.getDefaultOutput());
      element.setAttribute("allowConnection",item.getAllowConnection());
      element.setAttribute("allowGuru",item.getAllowGuru());
      element.setAttribute("allowGuruDesigner",item.getAllowGuruDesigner());
      element.setAttribute("groupList",item.getGroups());
      element.setAttribute("outputPaging",item.getOutputPaging());
      element.setAttribute("elapsedtime",item.getDisplayElapsedRuntime());
      // The attribute is spelled paswordResetCode, and renaming it changes the stored file format.
      element.setAttribute("paswordResetCode",item.getPasswordResetCode());
      root.appendChild(element);
    }
    document.appendChild(root);

    writeXmlDocument(document, filename);
  }
  
  /**
   * Each group keeps only its id and name, one groupInfo element per entry.
   */
  public static synchronized void writeGroupsFile(GroupList groupList, String filename) throws java.io.IOException
  {
    Document document = new DocumentImpl();
    
    Element root = document.createElement("groupList");
    for(int i=0;i<groupList.getGroupInfo().size();i++) {
      GroupInfo item = groupList.getGroupInfo().get(i);
      Element element   = document.createElement("groupInfo");
      element.setAttribute("id",item.getId());
      element.setAttribute("name",item.getName());
      root.appendChild(element);
    }
    document.appendChild(root);

    writeXmlDocument(document, filename);
  }
  
  /**
   * Each driver's name, class settings, date formats and showhide flag are written verbatim as
   * attributes of a driverInfo element.
   */
  public static synchronized void writeDriverFile(DriverList driverList, String filename) throws java.io.IOException
  {
    Document document = new DocumentImpl();
    
    Element root = document.createElement("driverList");
    for(int i=0;i<driverList.getDriverInfo().size();i++) {
      DriverInfo item = driverList.getDriverInfo().get(i);
      Element element   = document.createElement("driverInfo");
      element.setAttribute("name",item.getName());
      element.setAttribute("driver",item.getDriver());
      element.setAttribute("metaDataDriver",item.getMetaDataDriver());
      element.setAttribute("dateIn",item.getDateIn());
      element.setAttribute("date",item.getDate());
      element.setAttribute("datetime",item.getDateTime());
      element.setAttribute("showhide",item.getShowHide());
      root.appendChild(element);
    }
    document.appendChild(root);

    writeXmlDocument(document, filename);
  }
  
  /**
   * Each output format keeps its name, className and showhide flag as attributes of an
   * outputFormatInfo element.
   */
  public static synchronized void writeOutputFormatFile(OutputFormatList outputFormatList, String filename) throws java.io.IOException
  {
    Document document = new DocumentImpl();
    
    Element root = document.createElement("outputFormatList");
    for(int i=0;i<outputFormatList.getOutputFormat().size();i++) {
      OutputFormat item = outputFormatList.getOutputFormat().get(i);
      Element element   = document.createElement("outputFormatInfo");
      element.setAttribute("name",item.getName());
      element.setAttribute("className",item.getClassName());
      element.setAttribute("showhide",item.getShowHide());
      root.appendChild(element);
    }
    document.appendChild(root);
    
    writeXmlDocument(document, filename);
  }
}
