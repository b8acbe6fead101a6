/*
 * Loads the application's XML configuration files on demand and keeps them in static, process-wide
 * caches: users, groups, drivers, output formats and installed gurus, plus per-user connection,
 * profile, guru-profile and SQL statement lists keyed by user id. Getters read a file only when
 * its cache entry is empty, or when forced to for some per-user lists. Callers change the returned
 * objects in place and then call the matching save method to write them back. Connection lists are
 * the one merged structure: a user's private entries are combined with the shared entries they are
 * entitled to, and saving splits them apart again. Most mutators and loaders synchronize on the
 * class.
 */
package com.obnotra.karmadbi;

import com.obnotra.guru.db.GuruProfileInfo;
import com.obnotra.guru.db.GuruProfileList;
import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.entities.guru.GuruItem;
import com.obnotra.guru.entities.menu.GuruList;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.guru.factory.xml.GuruReader;
import com.obnotra.guru.factory.xml.GuruWriter;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.DriverList;
import com.obnotra.karmadbi.db.SqlStatementList;
import com.obnotra.karmadbi.db.UserProfileInfo;
import com.obnotra.karmadbi.db.UserProfileList;
import com.obnotra.karmadbi.format.OutputFormat;
import com.obnotra.karmadbi.format.OutputFormatList;
import com.obnotra.miniserver.key.Base64;
import com.obnotra.karmadbi.util.KarmaDBiXmlReader;
import com.obnotra.karmadbi.util.KarmaDBiXmlWriter;
import com.obnotra.miniserver.key.JCrypt;
import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

//=============================================================================
/**
* This class is used to implement a singleton (static) class which will be used
* to load and modify in memory representation of karamdbi data elements.
*
* <p>The karmaDBi configuration files are parsed and loaded into the these
* in memory structures.</p>
*/
//=============================================================================
public class KarmaDBiFactory
{
  private static Logger logger = Logger.getLogger (KarmaDBiFactory.class);
  
  /**
   * Set lazily by getSingleton; all data lives in static fields, so the instance carries no state
   * of its own.
   */
  static KarmaDBiFactory karmadbiFactory = null;

  /**
   * Null until first read from users.xml; null again after reset, or if reading fails, so the next
   * getUserList tries the file again.
   */
  static UserList userList = null;

  static GroupList groupList = null;

  static DriverList driverList = null;
  
  static GuruList guruList = null;

  static OutputFormatList outputFormatList = null;

  /**
   * Per-user caches keyed by user id; an entry is filled by the matching getter and dropped by
   * resetUser or reset.
   */
  static HashMap<String,UserProfileList> userProfiles = new HashMap<String,UserProfileList>();

  /**
   * Each value is the user's private connections merged with their entitled shared ones; the
   * shared list itself is cached under the key "shared".
   */
  static HashMap<String,ConnectionList> userConnections = new HashMap<String,ConnectionList>();

  // The shared entries each cached connection list holds, so a save can tell the removed ones.
  static HashMap<String,List<ConnectionInfo>> userSharedSeen = new HashMap<String,List<ConnectionInfo>>();
  
  /**
   * Filled by getUserGuruProfileList; neither reset nor resetUser clears it.
   */
  static HashMap<String,GuruProfileList> userGuruConnections = new HashMap<String,GuruProfileList>();
  
  static HashMap<String,SqlStatementList> userStatements = new HashMap<String,SqlStatementList>();

  /**
   * Holds the time and client IP of each user's latest access, written together by
   * setUserLastAccess and removed together by resetUser.
   */
  static Hashtable<String, Date> userLastAccessTime = 
         new Hashtable<String, Date>();

  static Hashtable<String, String> userLastAccessIp = 
         new Hashtable<String, String>();

  private KarmaDBiFactory ()
  {
  }
  
  public static KarmaDBiFactory getSingleton()
  {
    if (karmadbiFactory == null)
      karmadbiFactory = new KarmaDBiFactory ();
    return (karmadbiFactory);
  }

  /**
   * Drops the users, drivers and output formats plus the connection, profile and statement caches,
   * so the next getters re-read their files; groupList, the guru profile cache, userSharedSeen and
   * the access maps are kept.
   */
  public static synchronized void reset() {
     userList = null;
     driverList = null;
     outputFormatList = null;
     userConnections.clear();
     userProfiles.clear();
     userStatements.clear();
  }

  /**
   * Forgets one user's cached lists and access record so that later getters reload that user's
   * files.
   */
  public static synchronized void resetUser(String user) {
     userConnections.remove(user);
     userProfiles.remove(user);
     userStatements.remove(user);
     userLastAccessTime.remove(user);
     userLastAccessIp.remove(user);
  }

  public static synchronized void setUserList(UserList ul) {
     userList = ul;
  }
  public static synchronized void setGroupList(GroupList gl) {
     groupList = gl;  
  }  
  /**
   * Reads users.xml on first use; a read failure is logged as fatal and null is returned, and the
   * field stays null so a later call tries again.
   */
  public static synchronized UserList getUserList ()
  {
    if (userList == null) {
      String fileName = KarmaDBiProperties.getUserDataDir ("users.xml");
      try {
        userList = KarmaDBiXmlReader.crUserList (fileName);
      } catch (Exception e) {
        logger.fatal (e);
      }
    }
    return (userList);
  }

  /**
   * Same lazy load as getUserList, applied to groups.xml.
   */
  public static synchronized GroupList getGroupList ()
  {
    if (groupList == null) {
      String fileName = KarmaDBiProperties.getUserDataDir ("groups.xml");
      try {
        groupList = KarmaDBiXmlReader.crGroupList (fileName);
      } catch (Exception e) {
        logger.fatal (e);
      }
    }
    return (groupList);
  }
  
  /**
   * A group counts as in use when any user's groups string contains gId as a substring (indexOf,
   * not an exact token match), or when any installed guru grants the group access. Users are
   * checked first, so the guru file is read only if no user matches.
   */
  public static boolean isGroupInUse(String gId) {
	  UserList ul = getUserList ();
	  if(ul != null){
		  List<UserInfo> ule = ul.getUserInfo();
		  ListIterator<UserInfo> i = ule.listIterator();
		  UserInfo ui;
		  while(i.hasNext()) {
			  ui = i.next();
			  if(ui.getGroups() != null && ui.getGroups().length()>0){
				  if(ui.getGroups().indexOf(gId) != -1){
					  return true;
				  }
			  }
		  }
	  }
	  
	  // getGuruList re-reads InstalledGurus.xml on every call; when it yields null the method
	  // returns false.
	  GuruList gurul = getGuruList();
	  if(gurul != null){
		  for (int i=0; i<gurul.size(); i++) {
			  if(gurul.get(i).groupHasAccess(gId))
				  return true;
		  }
	  }else {
		  return false; 
	  }
	  
	  return false;
  }

  /**
   * Builds a comma-separated list of the trimmed emails of users whose admin flag trims to "Yes"
   * and whose email is not blank, kept in list order; for admins with emails x and y it returns
   * "x,y". Returns "" when the user list cannot be loaded.
   */
  public static synchronized String getUserAdmins ()
  {
    String adms = "";  
    UserList ul = getUserList ();
    if (ul == null)
      return (adms);
    List<UserInfo> ule = ul.getUserInfo();
    ListIterator<UserInfo> i = ule.listIterator();
    UserInfo ui;
    while (i.hasNext())
    {
        ui = i.next();
        if(ui.getAdmin().trim().equals("Yes") && !ui.getEmail().trim().equals(""))
        {
          // The comma goes in only after the first email, so there is never a leading or trailing
          // separator.
          if(!adms.trim().equals("")) {
            adms += ",";
          }
          adms += ui.getEmail().trim(); 
        }   
    } 
    return adms;
  }

  /**
   * Counts users whose status equals stat exactly (case-sensitive, no trimming); returns 0 when
   * the list is missing.
   */
  public static synchronized int getUserListCount (String stat)
  {
    int numUsers = 0;  
    UserList ul = getUserList ();
    if (ul == null)
      return (numUsers);
    List<UserInfo> ule = ul.getUserInfo();
    ListIterator<UserInfo> i = ule.listIterator();
    UserInfo ui;
    while (i.hasNext())
    {
        ui = i.next();
        if(ui.getStatus().equals(stat)){
          numUsers++;
        }
    } 
    return numUsers;
  }

  /**
   * Linear search returning the first user whose id matches exactly, or null when none matches or
   * the list is unavailable.
   */
  public static UserInfo getUserInfo(String userId) {
      UserList ul = getUserList ();
      if (ul == null)              return (null);
      List<UserInfo> ule = ul.getUserInfo();
      ListIterator<UserInfo> i = ule.listIterator();
      UserInfo ui;
      while (i.hasNext())
      {
          ui = i.next();
          if( ui.getUser().equals(userId)) {
              return ui;
          }
      } 
      return (null);
  }

  /**
   * Looks up the first user whose stored password reset code equals the token.
   */
  public static UserInfo getUserInfoByToken(String token) {
      UserList ul = getUserList ();
      if (ul == null)              return (null);
      List<UserInfo> ule = ul.getUserInfo();
      ListIterator<UserInfo> i = ule.listIterator();
      UserInfo ui;
      while (i.hasNext())
      {
          ui = i.next();
          if( ui.getPasswordResetCode().equals(token)) {
              return ui;
          }
      } 
      return (null);
  }

 
  /**
   * Returns the first group whose id matches exactly, or null.
   */
  public static GroupInfo getGroupInfo(String groupId) {
      GroupList gl = getGroupList ();
      if (gl == null)              return (null);
      List<GroupInfo> gle = gl.getGroupInfo();
      ListIterator<GroupInfo> i = gle.listIterator();
      GroupInfo gi;
      while (i.hasNext())
      {
          gi = i.next();
          if( gi.getId().equals(groupId)) {
              return gi;
          }
      }
      return (null);
  }

  /**
   * Appends to the in-memory list only; nothing is written until saveUserList is called. Always
   * returns null.
   */
  public static synchronized String addUserLogin(UserInfo userInfo) {

      UserList ul = getUserList();
      if(ul != null) {
       List<UserInfo> ule = ul.getUserInfo();
       ule.add(userInfo);
      }

      return (null);
  }

  /**
   * Appends to the in-memory group list without saving; always returns null.
   */
  public static synchronized String addGroup(GroupInfo groupInfo) {

      GroupList gl = getGroupList();
      if(gl != null) {
       List<GroupInfo> gle = gl.getGroupInfo();
       gle.add(groupInfo);
      }

      return (null);
  }

  /**
   * Removes the user from memory, deletes only the user's .sql and .dbs files (see rmUserFiles),
   * then rewrites users.xml. Cached per-user lists are left in place.
   */
  public static synchronized String delUserLogin(String duser) {

      UserInfo userInfo = getUserInfo(duser);
      
      UserList ul = getUserList();
      
      if(ul != null) {
       List<UserInfo> ule = ul.getUserInfo();
       ule.remove(userInfo);
       rmUserFiles(duser);
       saveUserList(); 
      }
      
      return (null);
  }

  /**
   * Removes the group and rewrites groups.xml; it does not check isGroupInUse first.
   */
  public static synchronized String delGroup(String dgroup) {

      GroupInfo groupInfo = getGroupInfo(dgroup);
      
      GroupList gl = getGroupList();
      
      if(gl != null) {
       List<GroupInfo> gle = gl.getGroupInfo();
       gle.remove(groupInfo);
       saveGroupList(); 
      }
      
      return (null);
  }

  /**
   * groups.xml is rewritten even when no group has the id.
   */
  public static synchronized String renameGroup(String rgroup, String newname) {

      GroupInfo groupInfo = getGroupInfo(rgroup);
      if(groupInfo != null)
       groupInfo.setName(newname);
      
      saveGroupList(); 
      return (null);
  }

  /**
   * Stores the JCrypt hash of the new password, never the plain text, and then rewrites users.xml.
   */
  public static synchronized String resetUserLogin(String ruser, String newpwd) {

      UserInfo userInfo = getUserInfo(ruser);
      if(userInfo != null)
       userInfo.setPasswd(JCrypt.crypt(newpwd));
      saveUserList(); 
      return (null);
  }

  public static ConnectionList getUserConnectionList (String userId)
  {
    return getUserConnectionList(userId, false);
  }

  /**
   * Returns the cached merged list unless forceFileRead is set. Otherwise it reads <userId>.dbs;
   * for any user but "shared" it then appends the shared entries this user is entitled to, and
   * records the non-private entries of the merged list in userSharedSeen so that a later save can
   * tell which shared entries the user removed.
   */
  public static synchronized ConnectionList getUserConnectionList(String userId,
                                                     boolean forceFileRead)
  {
    ConnectionList cl = null;
    
    if( !forceFileRead && (cl = userConnections.get (userId)) != null)
      return (cl);

    String fileName = KarmaDBiProperties.getUserDataDir (userId + ".dbs");
    try {
      cl = KarmaDBiXmlReader.crConnectionList(fileName);
    } catch (Exception e) {
      logger.error (e);
    }

    // Loading "shared" itself skips the merge; that recursion is what fills the "shared" cache
    // entry the merge draws on.
    if( !userId.equals("shared")) {
      ConnectionList sharedCl = getUserConnectionList("shared", false);
      
      UserInfo userInfo = getUserInfo(userId);
      
      mergeEntitledConnections(cl, sharedCl, userInfo);
      // The snapshot is a copy, so later edits to the cached list do not change what counts as
      // seen.
      userSharedSeen.put(userId, new ArrayList<ConnectionInfo>(splitEntitledConnections(cl)[1].getConnectionInfo()));
    }
    
    if(cl != null)
      userConnections.put (userId, cl);
    
    return (cl);
  }
  
  public static UserProfileList getUserProfileList (String userId)
  {
    return getUserProfileList (userId, false);
  }

  /**
   * Cached read of <userId>.upl; a failed read is logged and returns null without caching, so the
   * next call reads the file again.
   */
  public static synchronized UserProfileList getUserProfileList(String userId, 
                                                   boolean forceFileRead)
  {
    UserProfileList upl = null;
    if( !forceFileRead && (upl = userProfiles.get (userId)) != null)
      return (upl);

    String fileName = KarmaDBiProperties.getUserDataDir (userId + ".upl");
    logger.debug("getUserConnectionList::"+userId+".upl");
    try {
      upl = KarmaDBiXmlReader.crUserProfileList(fileName);
      logger.debug("getUserConnectionList:xml:"+upl);
    } catch (Exception e) {
      logger.error (e);
    }

    if(upl != null)
      userProfiles.put (userId, upl);
    
    logger.debug("getUserProfileList:"+upl);
    return (upl);
  }

    /**
     * Adds each shared connection whose isEntitledBy accepts the user, keeping the shared list's
     * order, to the end of cl; the same objects are added, not copies.
     */
    private static void mergeEntitledConnections(ConnectionList cl, ConnectionList
                                                 sharedCl, UserInfo userInfo) {

        for(ConnectionInfo sharedConnection : sharedCl.getConnectionInfo()){
            
            if(sharedConnection.isEntitledBy(userInfo))
                cl.add(sharedConnection);    
        }
    }

    /**
     * Index 0 gets the private entries and index 1 all the others, each in the order they appear
     * in cl; both lists are always created, even when empty.
     */
    private static ConnectionList[] splitEntitledConnections(ConnectionList cl) {
        
        ConnectionList[] list = new ConnectionList[2];
        
        list[0] = new ConnectionList();
        list[1] = new ConnectionList();
        for(ConnectionInfo connectionInfo : cl.getConnectionInfo() ){
            if (connectionInfo.isPrivate()) {
                list[0].add(connectionInfo);
            } else {
                list[1].add(connectionInfo);
            }
        }
        return(list);
    }

  /**
   * Writes the private part to <userId>.dbs and rebuilds the shared file. Stored shared entries
   * the user never saw are kept, seen ones the user dropped are removed, and those still held are
   * kept. Example: seen = {A,B}, stored shared = {A,B,C}, and the user's list now holds A; C is
   * added back, B is dropped, and the result is {A,C}. Matching uses List.contains, so it depends
   * on ConnectionInfo equality.
   */
  public static synchronized void saveUserConnectionList (String userId, 
                                                          ConnectionList cl)
                                                   throws Exception
  {
    if (cl == null)
      return;

    ConnectionList[] splitList = splitEntitledConnections(cl);
    
    // Both counts are logged at error level.
    logger.error("Write con: "+splitList[0].size());
    logger.error("Write con: "+splitList[1].size());
    
    String fileName = KarmaDBiProperties.getUserDataDir (userId + ".dbs");
    KarmaDBiXmlWriter.writeConnectionFile (splitList[0], fileName);
    if(splitList[1] != null) {
        // Stored shared entries that this user's list never held stay in the shared file.
        ConnectionList cached = userConnections.get(userId);
        // When the user has no cached list, seen is null and every stored shared entry not already
        // present is kept, so nothing is removed.
        List<ConnectionInfo> seen = cached == null ? null : userSharedSeen.get(userId);
        List<ConnectionInfo> held = new ArrayList<ConnectionInfo>(splitList[1].getConnectionInfo());
        for (ConnectionInfo sc : getUserConnectionList("shared").getConnectionInfo())
            if ((seen == null || !seen.contains(sc)) && !splitList[1].getConnectionInfo().contains(sc))
                splitList[1].add(sc);
        // The seen snapshot is refreshed only when the saved list is the cached one; it records
        // the shared entries the user held before the stored ones were merged in.
        if (cached == cl)
            userSharedSeen.put(userId, held);
        // The "shared" cache is replaced with the rebuilt list so that later merges use it without
        // re-reading the file.
        userConnections.put("shared", splitList[1]);
        String sharedFileName = KarmaDBiProperties.getSharedConnectionFile();
        KarmaDBiXmlWriter.writeConnectionFile (splitList[1], sharedFileName);
    }
  }
  
  /**
   * Write failures are logged and swallowed, despite the throws clause.
   */
  public static synchronized void saveUserProfileList(String userId, UserProfileList upl)
                                                      throws Exception
{
  if (upl == null)
    return;

  String fileName = KarmaDBiProperties.getUserDataDir (userId + ".upl");
  try {
      KarmaDBiXmlWriter.writeUserProfileFile (upl, fileName);
  } catch (Exception e) {
    logger.error (e);
  }
}

  /**
   * Searches the merged list, so shared connections the user is entitled to are found as well; the
   * first exact title match wins.
   */
  public static ConnectionInfo getUserConnectionInfo (String userId, String title)
  {
    ConnectionList cl = getUserConnectionList (userId);
    if (cl == null)
      return (null);
    List<ConnectionInfo> cle = cl.getConnectionInfo();
    ListIterator<ConnectionInfo> i = cle.listIterator();
    ConnectionInfo ci;
    while (i.hasNext())
    {
      ci = i.next();
      if (ci.getTitle().equals(title))
      {
        return (ci);
      }
    }
    return (null);
  }
  
  /**
   * Returns the first profile with an exactly matching title from the cached or freshly read
   * profile list.
   */
  public static UserProfileInfo getUserProfileInfo (String userId, String title)
  {
    UserProfileList upl = getUserProfileList (userId);
    if (upl == null)
      return (null);
    List<UserProfileInfo> uple = upl.getUserProfileInfo();
    ListIterator<UserProfileInfo> i = uple.listIterator();
    UserProfileInfo upi;
    while (i.hasNext())
    {
      upi = i.next();
      if (upi.getTitle().equals(title))
      {
        return (upi);
      }
    }
    return (null);
  }
  
  /**
   * Finds the first guru profile whose guru name equals findGuru; null when the list or its
   * contents are missing.
   */
  public static GuruProfileInfo findGuruConnectionByName(String findGuru, String userId)
  {
    GuruProfileList gurucl = getUserGuruProfileList (userId);
    if (gurucl == null)
      return (null);
    List<GuruProfileInfo> gurucle = gurucl.getGuruProfileInfo();
    if (gurucle == null)
      return (null);
    ListIterator<GuruProfileInfo> i = gurucle.listIterator();
    GuruProfileInfo guruci;
    while (i.hasNext())
    {
      guruci = i.next();
      if (guruci.getGuru().equals(findGuru))
      {
        return (guruci);
      }
    }
    return (null);
  }
  
  public static GuruProfileList getUserGuruProfileList (String userId) {
    return (getUserGuruProfileList(userId, false));
  }

  /**
   * Unlike the other loaders, the reader is given the user id rather than a path; a non-null
   * result is cached.
   */
  public static synchronized GuruProfileList getUserGuruProfileList (String userId,
                                                        boolean forceFileRead)
  {
    GuruProfileList gurucl = null;
    if( !forceFileRead && (gurucl = userGuruConnections.get (userId)) != null)
      return (gurucl);

    try {
      gurucl = GuruReader.crGuruProfileList (userId);
    } catch (Exception e) {
      logger.error (e);
    }

    if(gurucl != null) 
      userGuruConnections.put (userId, gurucl);
    return (gurucl);
  }
  
  /**
   * Writes to <userId>.grp; exceptions from the writer propagate to the caller.
   */
  public static synchronized void saveUserGuruProfileList(String userId, 
                                                          GuruProfileList gurucl)
                                                          throws Exception
  {
    if (gurucl == null)
      return;
    String fileName = KarmaDBiProperties.getUserDataDir (userId + ".grp");
    GuruWriter.writeGuruProfileInfo(gurucl, fileName);
  }
  
  /**
   * Finds a user's profile for a guru by exact name match.
   */
  public static GuruProfileInfo getUserGuruProfileInfo (String userId, String guru)
  {
    GuruProfileList gurucl = getUserGuruProfileList (userId);
    if (gurucl == null)
      return (null);
    List<GuruProfileInfo> gurucle = gurucl.getGuruProfileInfo();
    ListIterator<GuruProfileInfo> i = gurucle.listIterator();
    GuruProfileInfo grci;
    while (i.hasNext())
    {
      grci = i.next();
      if (grci.getGuru().equals(guru))
      {
        return (grci);
      }
    }
    return (null);
  }
  
  /**
   * Searches only the guru's own connection list, not any user's list.
   */
  public static ConnectionInfo findConnectionByNameInGURU(String findTitle,
                                                          Guru guru)
  {
    ConnectionList cl = guru.getConnectionList();
    if (cl == null)
      return (null);
    List<ConnectionInfo> cle = cl.getConnectionInfo();
    if (cle == null)
      return (null);
    ListIterator<ConnectionInfo> i = cle.listIterator();
    ConnectionInfo ci;
    while (i.hasNext())
    {
      ci = i.next();
      if (ci.getTitle().equals(findTitle))
      {
        return (ci);
      }
    }
    return (null);
  }


  
  /**
   * Has no force-reload flag; once cached, <userId>.sql is read again only after resetUser or
   * reset.
   */
  public static synchronized SqlStatementList getUserSqlStatementList (String userId)
  {
    SqlStatementList ssl = null;
    if( (ssl = userStatements.get (userId)) != null)
      return (ssl);

    String fileName = KarmaDBiProperties.getUserDataDir (userId + ".sql");
    try {
      ssl = KarmaDBiXmlReader.crSqlStatementList(fileName);
    } catch (Exception e) {
      logger.error (e);
    }
    if(ssl != null)
      userStatements.put (userId, ssl);
   
    return (ssl);
  }


  /**
   * File.delete reports failure by its return value, which is ignored, so missing files are not an
   * error.
   */
  public static synchronized void rmUserFiles (String userId) { 
      String sqlFile = KarmaDBiProperties.getUserDataDir (userId + ".sql");
      File sqlF = new File(sqlFile);
      sqlF.delete();
      String dbsFile = KarmaDBiProperties.getUserDataDir (userId + ".dbs");
      File dbsF = new File(dbsFile);
      dbsF.delete();
  }

  /**
   * Write failures are logged, not thrown.
   */
  public static synchronized void saveUserSqlStatementList (String userId,
                                                            SqlStatementList sl)
  {
    if (sl == null)
      return;
    String fileName = KarmaDBiProperties.getUserDataDir (userId + ".sql");
    try {
      KarmaDBiXmlWriter.writeSqlFile (sl, fileName);
    } catch (Exception e) {
      logger.error (e);
    }
  }

  /**
   * Writes the cached user list, loading it first if needed, to the default users.xml; the
   * two-argument form writes any list to a given path.
   */
  public static synchronized void saveUserList()
  {
     UserList ul = getUserList();
     if (ul == null) 
       return;
     saveUserList(ul, KarmaDBiProperties.getUserDataDir ("users.xml"));
  }

  public static synchronized void saveUserList(UserList ul, String fileName)
  {
      try {
        KarmaDBiXmlWriter.writeUsersFile (ul, fileName);
      } catch (Exception e) {
        logger.error (e);
      }
  }

  /**
   * Same pattern as saveUserList, applied to groups.xml.
   */
  public static synchronized void saveGroupList()
  {
     GroupList gl = getGroupList();
     if (gl == null) 
       return;
      saveGroupList(gl, KarmaDBiProperties.getUserDataDir ("groups.xml"));
  }

  public static synchronized void saveGroupList(GroupList gl, String fileName)
  {
      try {
        KarmaDBiXmlWriter.writeGroupsFile (gl, fileName);
      } catch (Exception e) {
        logger.error (e);
      }
  }

  /**
   * Writes the cached driver list to driverInfo.xml in the info directory.
   */
  public static synchronized void saveDriverList()
  {
      DriverList dil = getDriverList();
      if(dil == null)
        return;
      saveDriverList(dil, KarmaDBiProperties.getInfoDir("driverInfo.xml"));
  }

  public static synchronized void saveDriverList(DriverList dil, String fileName)
  {
      try {
        KarmaDBiXmlWriter.writeDriverFile (dil, fileName);
      } catch (Exception e) {
        logger.error (e);
      }
  }

  /**
   * Writes the cached output formats to outputFormat.xml in the info directory.
   */
  public static synchronized void saveOutputFormatList()
  {
      OutputFormatList ofl = getOutputFormatList();
      if(ofl == null)
        return;
      saveOutputFormatList(ofl, KarmaDBiProperties
                         .getInfoDir("outputFormat.xml"));
  }

  public static synchronized void saveOutputFormatList(OutputFormatList ofl,
                                                       String fileName)
  {
      try {
        KarmaDBiXmlWriter.writeOutputFormatFile (ofl, fileName);
      } catch (Exception e) {
        logger.error (e);
      }
  }

  /**
   * Not synchronized; the cache is assigned even when the read gives null, so a failed read is
   * retried on the next call.
   */
  public static OutputFormatList getOutputFormatList()
  {
    OutputFormatList ofl = null;

    if (outputFormatList != null)
      return (outputFormatList);

    String fileName = KarmaDBiProperties.getInfoDir ("outputFormat.xml");
    try {
      ofl = KarmaDBiXmlReader.crOutputFormatList(fileName);
    } catch (Exception e) {
      logger.error (e);
    }

    outputFormatList = ofl;

    return (ofl);
  }
  
  /**
   * Returns the first format whose name matches exactly.
   */
  public static OutputFormat getOutputFormat(String name)
  {  
    OutputFormatList ofl = getOutputFormatList();
    if (ofl == null)
      return (null);
    List<OutputFormat> ofle = ofl.getOutputFormat();
    ListIterator<OutputFormat> i = ofle.listIterator();
    OutputFormat of;
    while (i.hasNext())
    {
      of = i.next();
      if (of.getName().equals(name))
      {
        return (of);
      }
    }
    return (null);
  }
  
  /**
   * The first format in file order serves as the default.
   */
  public static OutputFormat getDefaultOutputFormat()
  {
    OutputFormatList ofl = getOutputFormatList();
    if (ofl == null)
      return (null);
    List<OutputFormat> ofle = ofl.getOutputFormat();
    return ofle.get(0);
  }
  
  /**
   * If reading throws, dl is still the empty list created just above, and that empty list is
   * cached, so the file is not read again until reset.
   */
  public static DriverList getDriverList()
  {
    DriverList dl = null;
    
    if (driverList != null)
      return (driverList);

    dl = new DriverList();
    String fileName = KarmaDBiProperties.getInfoDir ("driverInfo.xml");
    try {
      dl = KarmaDBiXmlReader.crDriverList(fileName);
    } catch (Exception e) {
      logger.error (e);
    }

    driverList = dl;

    return (dl);
  }
  
  /**
   * Matches the driver by its name field against driverType.
   */
  public static DriverInfo getDriverInfo(String driverType)
  {
    
    DriverList dl = getDriverList();
    DriverInfo di = null;
    if (dl == null)
      return (null);
    List<DriverInfo> dle = dl.getDriverInfo();
    ListIterator<DriverInfo> i = dle.listIterator();
    while (i.hasNext())
    {
      di = i.next();
      if (di.getName().equals(driverType))
      {
        return (di);
      }
    }
    return (null);
  }
  
  // Get the user name from the request's Authorization header
  public static String getAuthUser(MiniHttpRequest request)
  {
    String auth = request.getHeader ("Authorization");
    if (auth == null)
      return (null);
    
    // The format of the header is:
    //   Authorization: Basic base64username:password
    // The "Basic" is literal, while base64username:password is Base64
    // Encoded from  the concatenation of username, a colon, and the
    // password.  So strip off the first part, decode the second,
    // and return the result.
    // Start by discarding the "Basic".
    String userpassEncoded = auth.substring (6);
    // The decoded text is expected to be "user:password"; for "u1:pw" the colon is at index 2 and
    // "u1" is returned. A result without a colon gives null.
    String userpassDecoded = Base64.decodeToString (userpassEncoded);
    
    // If decoding fails, return null
    if (userpassDecoded == null || userpassDecoded.length () == 0)
      return (null);

    // The decoded string is in the form username:password
    // So return everything up to the colon
    int colon = userpassDecoded.indexOf (":");
    if (colon < 0)
      return (null);
    String user = userpassDecoded.substring (0, colon);
    return (user);
  }
  
  /**
   * Returns the live table, not a copy; Hashtable's own synchronization covers single operations
   * on it.
   */
  public static Hashtable<String, Date> getUserLastAccessTime() {
     return( userLastAccessTime );
  }

  public static synchronized void setUserLastAccess(String user, String ip) {
     userLastAccessTime.put( user, new Date() ); 
     userLastAccessIp.put( user, ip ); 
  }

  public static Hashtable<String, String> getUserLastAccessIp() {
     return( userLastAccessIp );
  }

  private static synchronized void saveDriverFile(DriverInfo di, String file, 
                                                  String data) {
    try {
      FileOutputStream oFs = null;
      try 
      {
        oFs = new FileOutputStream(new File(KarmaDBiProperties
                                 .getDriversDir()+"/"+di.getName(), file));
        oFs.write( data.getBytes() );
      } finally {
        if(oFs != null)
           oFs.close();
      }
    } catch(Exception e) {
        logger.error(e);  
    }
  }

  /**
   * Accepts a name only if its canonical path lies strictly inside the drivers directory. A name
   * such as "../x" resolves outside and is rejected, and an empty name resolves to the directory
   * itself, which lacks the trailing separator, so it is rejected too.
   */
  private static boolean isInDriversDir(String name) {
    try {
      File base = new File(KarmaDBiProperties.getDriversDir()).getCanonicalFile();
      File dir = new File(KarmaDBiProperties.getDriversDir(), name).getCanonicalFile();
      return dir.getPath().startsWith(base.getPath() + File.separator);
    } catch (IOException e) {
      logger.error(e);
      return false;
    }
  }

  /**
   * Writes the three driver templates from the request parameters drivers_url, drivers_fnc and
   * drivers_sql.
   */
  private static synchronized void saveDriverFiles (DriverInfo di, 
                                                    MiniHttpRequest req)  {
      saveDriverFile(di,"conInfo.xtm",req.getParameter("drivers_url"));
      saveDriverFile(di,"fnc.xtm",req.getParameter("drivers_fnc"));
      saveDriverFile(di,"sql.xtm",req.getParameter("drivers_sql"));
  } 

  /**
   * The name is checked before anything changes. The entry is then registered and saved, and the
   * directory must exist before saveDriverFiles writes into it; mkdir's result is not checked.
   */
  public static synchronized void adminDriverAdd (DriverInfo di, 
                                                  MiniHttpRequest req) {
     if (!isInDriversDir(di.getName())) {
        logger.error("Invalid driver name: " + di.getName());
        return;
     }
     getDriverList().addDriverInfo(di);
     saveDriverList();
     File nd = new File(KarmaDBiProperties.getDriversDir(),di.getName());
     nd.mkdir();
     saveDriverFiles(di,req);
  } 

  /**
   * The three files are deleted before the directory because File.delete removes only an empty
   * directory.
   */
  public static synchronized void adminDriverDel (DriverInfo di)  {
     if (!isInDriversDir(di.getName())) {
        logger.error("Invalid driver name: " + di.getName());
        return;
     }
     getDriverList().rmDriverInfo(di.getName());
     saveDriverList();
     File f = new File(KarmaDBiProperties.getDriversDir()+"/"+di.getName(),"fnc.xtm");
     f.delete();
     File s = new File(KarmaDBiProperties.getDriversDir()+"/"+di.getName(),"sql.xtm");
     s.delete();
     File c = new File(KarmaDBiProperties.getDriversDir()+"/"+di.getName(),"conInfo.xtm");
     c.delete();
     File od = new File(KarmaDBiProperties.getDriversDir()+"/"+di.getName());
     od.delete();
  } 

  /**
   * Both the old name from the "oname" parameter and the new name must pass the directory check.
   * The old entry is replaced, the directory is renamed, and only then are the templates
   * rewritten, so they land in the new directory.
   */
  public static synchronized void adminDriverUpd (DriverInfo di, 
                                                  MiniHttpRequest req) {
     if (!isInDriversDir(req.getParameter("oname"))
         || !isInDriversDir(di.getName())) {
        logger.error("Invalid driver name: " + di.getName());
        return;
     }
     getDriverList().rmDriverInfo(req.getParameter("oname"));
     getDriverList().addDriverInfo(di);
     saveDriverList();

     File d = new File(KarmaDBiProperties.getDriversDir(),req.getParameter("oname"));
     d.renameTo (new File(KarmaDBiProperties.getDriversDir(),di.getName())); 

     saveDriverFiles(di,req);
  } 

  /**
   * Re-reads InstalledGurus.xml on every call with no cache check, overwriting guruList each time;
   * a failed read sets it to null.
   */
  public static GuruList getGuruList()
  {
    String gurulfile = KarmaDBiProperties.getGuruDir("InstalledGurus.xml");

    GuruList gurul = null;
    try {
      gurul = GuruReader.crGuruList(gurulfile);
    } catch (Exception e) {
      logger.error (e);
    }
    guruList = gurul;
    return (guruList);
  }
  

  /**
   * Returns the first installed guru entry whose name matches exactly, or null when there is none
   * or the list cannot be read.
   */
  public static GuruListItem getGuruLitem(String item)
  {
    // Find the installed guru list item with the given name
    logger.debug("GuruListItem++item="+item);
    GuruList gurul = getGuruList();
    logger.debug("GuruListItem++gurul="+gurul);
    if (gurul == null) return (null);
    logger.debug("GuruListItem++NOT-NULL1");
    List<GuruListItem> gurule = gurul.getList();
    logger.debug("GuruListItem++gurule="+gurule);
    ListIterator<GuruListItem> i = gurule.listIterator();
    
    GuruListItem gurui = null;

    while (i.hasNext())
    {
      gurui = i.next();
      logger.debug("GuruListItem++gurui.getName()="+gurui.getName());
      if (gurui.getName().equals(item))
      {
        return gurui;
      }
    }
    logger.debug("GuruListItem++NOTFOUND-NULL");
    return (null);
  }
  
  
  /**
   * Null, empty and "menu" names yield null without reading anything; any other name is resolved
   * to a guru file inside guruDir and parsed.
   */
  public static GuruItem getGuruEntry(String guruItem, String guruDir) {
    if(guruItem == null || guruItem.length() == 0 || guruItem.equals("menu")) return(null);
    GuruItem gurui = GuruReader.crGuruItem (KarmaDBiProperties.getGuruFile( guruItem, guruDir ));
    return(gurui);
  }
}
