/*
 * Loads the application's XML data files into list objects: connections, user profiles, saved SQL
 * statements, drivers, output formats, users and groups. Each crXxxList method parses one file
 * with a validating DOM parser that has external entities switched off. It checks the name of the
 * document's first child node and hands every matching child element to its paired per-element
 * method, which copies attributes into a new object through the inherited helpers. Setup and parse
 * failures are logged and printed, and the list is still returned, either empty or holding
 * whatever was added before the failure.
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
import com.obnotra.miniserver.util.Logger;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Inherits getNamedAttr, getNamedChild and getTextChild, which every per-element method uses; all
 * members here are static.
 */
public class KarmaDBiXmlReader  extends XmlUtil{

	/**
	 * Shared by every reader to report a wrong root or a parse failure.
	 */
	private static Logger logger = Logger
	.getLogger( KarmaDBiXmlReader.class );

	/**
	 * Reads a file whose root is connectionList and adds one ConnectionInfo for each
	 * connectionInfo child.
	 */
	public static ConnectionList crConnectionList( String file )
	{
		ConnectionList connList = new ConnectionList();

		// A relative path resolves against the working directory, and a missing file makes parse
		// throw, which is logged below.
		File docFile = new File(file);
		Document doc = null;

		try {

		      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		      // With no schema set, validating means checking the file against its DTD.
		      dbf.setValidating( true );  // Always validate.
		      // Turning off external general and parameter entities keeps the parser from pulling
		      // in content from outside the file. If the parser does not support a feature,
		      // setFeature throws, and the catch below returns the empty list.
		      dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		      dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      // Override error handling:
		      db.setErrorHandler( new DefaultHandler() );

		      // The DefaultHandler error handler ignores warnings and recoverable errors, so DTD
		      // validation failures do not stop parsing; only fatal errors such as malformed XML
		      // throw and reach the catch.
		      doc = db.parse( docFile );

		      // Only the document's first child node is checked. If it is missing or has another
		      // name, the error is logged and the empty list is returned.
		      Node top = doc.getFirstChild();
		      if( top != null && top.getNodeName().equals( "connectionList" ) )
		      {
		    	  NodeList tl = top.getChildNodes();
		    	  for( int l = 0; l < tl.getLength(); ++l )
		    	  {
		    		  Node node = tl.item( l );
		    		  // Matching by name skips whitespace text nodes and any other elements
		    		  // without reporting them.
		    		  if( node.getNodeName().equals( "connectionInfo" ) )
		    		  {
		          		connList.add( crConnectionInfo( node ) );
		    		  }
		    	  }
		      }
		      else logger.error( "ERROR: No connectionList found in " + file );		            
		}
		catch( Exception e )
		{  
			// Any exception ends up here, including one thrown partway through the loop; items
			// added before it stay in the returned list.
			logger.error( "Problem parsing connectionList file: " + file + " Error: " + e.getMessage() );
            e.printStackTrace();
		}
		// The result is always a list object, possibly empty, so callers need not check for null.
		return connList;    
	}
	
	/**
	 * Copies nine connection attributes, then reads the optional attributes and shares child
	 * elements; each attribute element becomes one name/value pair through setAttribute.
	 */
	public static ConnectionInfo crConnectionInfo( Node node )
	{
		ConnectionInfo connInfo = new ConnectionInfo();
		connInfo.setTitle( getNamedAttr( node, "title" ) );
		connInfo.setAccount( getNamedAttr( node, "account" ) );
		connInfo.setPassword( getNamedAttr( node, "password" ) );
		connInfo.setProfile( getNamedAttr( node, "profile" ) );
		connInfo.setCredOpt( getNamedAttr( node, "credOpt" ) );
		connInfo.setType( getNamedAttr( node, "type" ) );
		connInfo.setDb( getNamedAttr( node, "db" ) );
		connInfo.setUrl( getNamedAttr( node, "url" ) );
		connInfo.setShareStatus( getNamedAttr( node, "shareStatus" ) );
		
		// attributes
	    Node attrNode = getNamedChild( node, "attributes" );
	    // Both wrappers are looked up as child elements and skipped when the lookup yields null.
	    if( attrNode != null )
	    {
			  NodeList nl = attrNode.getChildNodes();
			  for( int i = 0; i < nl.getLength(); ++i )
			  {
					Node cn = nl.item( i );

					if( cn.getNodeName().equals( "attribute" ) )
					{
						connInfo.setAttribute( getNamedAttr( cn, "name" ), 
							getNamedAttr( cn, "value" ) 
						);
					}
			  }
	    }
	    // shares
	    Node shareNode = getNamedChild( node, "shares" );
	    if( shareNode != null )
	    {
			  NodeList nl = shareNode.getChildNodes();
			  for( int i = 0; i < nl.getLength(); ++i )
			  {
					Node cn = nl.item( i );

					if( cn.getNodeName().equals( "share" ) )
					{
						String type = getNamedAttr( cn, "shareType" );
						String id = getNamedAttr( cn, "id" );
						// Only shareType "group" marks a group share; any other value, or null,
						// files the id as a shared user.
						if( type != null && type.equals( "group" ) )
						{
							connInfo.addSharedGroup( id );
						}
						else
						{
							connInfo.addSharedUser( id );
						}
					}
			  }
	    }

		
		return connInfo;
	}

	/**
	 * Uses the same parse steps as crConnectionList, for a userprofileList root.
	 */
	public static UserProfileList crUserProfileList( String file )
	{
		UserProfileList uproList = new UserProfileList();
		
		File docFile = new File(file);
		Document doc = null;

		try {

		      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		      dbf.setValidating( true );  // Always validate.
		      dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		      dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      // Override error handling:
		      db.setErrorHandler( new DefaultHandler() );

		      doc = db.parse( docFile );

		      Node top = doc.getFirstChild();
		      // The root and item names use a lowercase p, as in userprofileList and
		      // userprofileInfo, and must match exactly because equals is case-sensitive.
		      if( top != null && top.getNodeName().equals( "userprofileList" ) )
		      {
		    	  NodeList tl = top.getChildNodes();
		    	  for( int l = 0; l < tl.getLength(); ++l )
		    	  {
		    		  Node node = tl.item( l );
		    		  if( node.getNodeName().equals( "userprofileInfo" ) )
		    		  {
		          		uproList.add( crUserProfileInfo( node ) );
		    		  }
		    	  }
		      }
		      else logger.error( "ERROR: No userprofileList found in " + file );		            
		}
		catch( Exception e )
		{  
			logger.error( "Problem parsing connectionList file: " + file + " Error: " + e.getMessage() );
            e.printStackTrace();
		}
		return uproList;    
	}
	
	/**
	 * Reads only title, account and password; child elements are not read.
	 */
	public static UserProfileInfo crUserProfileInfo( Node node )
	{
		UserProfileInfo uproInfo = new UserProfileInfo();
		uproInfo.setTitle( getNamedAttr( node, "title" ) );
		uproInfo.setAccount( getNamedAttr( node, "account" ) );
		uproInfo.setPassword( getNamedAttr( node, "password" ) );
		return uproInfo;
	}

	/**
	 * Uses the same parse steps for a sqlList root. Each sqlItem becomes a SqlStatement added to
	 * the List returned by getSqlStatement().
	 */
	public static SqlStatementList crSqlStatementList( String file )
	{
		SqlStatementList sqlList = new SqlStatementList();
		List ssle = sqlList.getSqlStatement();
		
		File docFile = new File(file);
		Document doc = null;

		try {

		      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		      dbf.setValidating( true );  // Always validate.
		      dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		      dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      // Override error handling:
		      db.setErrorHandler( new DefaultHandler() );

		      doc = db.parse( docFile );

		      Node top = doc.getFirstChild();
		      // Items come from sqlItem elements, not from sql, which is the inner element holding
		      // the statement text.
		      if( top != null && top.getNodeName().equals( "sqlList" ) )
		      {
		    	  NodeList tl = top.getChildNodes();
		    	  for( int l = 0; l < tl.getLength(); ++l )
		    	  {
		    		  Node node = tl.item( l );
		    		  if( node.getNodeName().equals( "sqlItem" ) )
		    		  {
		    			  ssle.add( crSqlStatement( node ) );
		    		  }
		    	  }
		      }
		      else logger.error( "ERROR: No sqlList found in " + file );		            
		}
		catch( Exception e )
		{  
			logger.error( "Problem parsing sqList file: " + file + " Error: " + e.getMessage() );
            e.printStackTrace();
		}
		return sqlList;    
	}
	
	/**
	 * Takes id, locked, name and lastRan from attributes and the statement text from a sql child
	 * element.
	 */
	public static SqlStatement crSqlStatement( Node node )
	{
	    SqlStatement sql = new SqlStatement();
	    sql.setId( getNamedAttr( node, "id" ) );
	    // Boolean.valueOf is true only for "true" in any case, so "TRUE" gives true while "yes" or
	    // null gives false.
	    sql.setLocked( Boolean.valueOf( getNamedAttr( node, "locked" ) ) );
	    sql.setName( getNamedAttr( node, "name" ) );
	    sql.setLastRan( getNamedAttr( node, "lastRan" ) );
	  
		NodeList nl = node.getChildNodes();
		// If there are several sql children, each one overwrites the previous one, so the last
		// wins.
		for( int i = 0; i < nl.getLength(); ++i )
		{
			Node cn = nl.item( i );

			if( cn.getNodeName().equals( "sql" ) )
			{
				// The text is passed to setSqlEncoded exactly as read and is not decoded here.
				sql.setSqlEncoded(  getTextChild( cn ) );
			}
		}

		return sql;
	}

	/**
	 * Uses the same parse steps for a driverList root with driverInfo children.
	 */
	public static DriverList crDriverList( String file )
	{
		DriverList driverList = new DriverList();
		List dle = driverList.getDriverInfo();
		
		File docFile = new File(file);
		Document doc = null;

		try {

		      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		      dbf.setValidating( true );  // Always validate.
		      dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		      dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      // Override error handling:
		      db.setErrorHandler( new DefaultHandler() );

		      doc = db.parse( docFile );

		      Node top = doc.getFirstChild();
		      // A driverList root with no driverInfo children gives an empty list, and no error is
		      // logged.
		      if( top != null && top.getNodeName().equals( "driverList" ) )
		      {
		    	  NodeList tl = top.getChildNodes();
		    	  for( int l = 0; l < tl.getLength(); ++l )
		    	  {
		    		  Node node = tl.item( l );
		    		  if( node.getNodeName().equals( "driverInfo" ) )
		    		  {
		    			  dle.add( crDriverInfo( node ) );
		    		  }
		    	  }
		      }
		      else logger.error( "ERROR: No driverList found in " + file );		            
		}
		catch( Exception e )
		{  
			logger.error( "Problem parsing connectionList file: " + file + " Error: " + e.getMessage() );
            e.printStackTrace();
		}
		return driverList;    
	}
	
	public static DriverInfo crDriverInfo( Node node )
	{
		DriverInfo driverInfo = new DriverInfo();
		
		// Angle brackets in the text attributes are replaced with entity text, so "a<b>" becomes
		// "a&lt;b&gt;"; showhide is stored as read.
		driverInfo.setName( getNamedAttr( node, "name" ).replace( "<", "&lt;" ).replace( ">", "&gt;") );
		driverInfo.setDriver( getNamedAttr( node, "driver" ).replace( "<", "&lt;" ).replace( ">", "&gt;"  ) );
		driverInfo.setMetaDataDriver( getNamedAttr( node, "metaDataDriver" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
		driverInfo.setDateIn( getNamedAttr( node, "dateIn" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
		driverInfo.setDate( getNamedAttr( node, "date" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
		driverInfo.setDateTime( getNamedAttr( node, "datetime" ).replace( "<", "&lt;" ).replace( ">", "&gt;"  )); 
		driverInfo.setShowHide( getNamedAttr( node, "showhide" ) );
	    
		return driverInfo;
	}

	/**
	 * Uses the same parse steps for an outputFormatList root with outputFormatInfo children.
	 */
	public static OutputFormatList crOutputFormatList( String file )
	{
		 OutputFormatList ofList= new OutputFormatList();
		List dle = ofList.getOutputFormat();
		
		File docFile = new File(file);
		Document doc = null;

		try {

		      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		      dbf.setValidating( true );  // Always validate.
		      dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		      dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      // Override error handling:
		      db.setErrorHandler( new DefaultHandler() );

		      doc = db.parse( docFile );

		      Node top = doc.getFirstChild();
		      if( top != null && top.getNodeName().equals( "outputFormatList" ) )
		      {
		    	  NodeList tl = top.getChildNodes();
		    	  for( int l = 0; l < tl.getLength(); ++l )
		    	  {
		    		  Node node = tl.item( l );
		    		  if( node.getNodeName().equals( "outputFormatInfo" ) )
		    		  {
		    			  dle.add( crOutputFormat( node ) );
		    		  }
		    	  }
		      }
		      else logger.error( "ERROR: No outputFormatList found in " + file );		            
		}
		catch( Exception e )
		{  
			logger.error( "Problem parsing connectionList file: " + file + " Error: " + e.getMessage() );
            e.printStackTrace();
		}
		return ofList;    
	}
	
	public static OutputFormat crOutputFormat( Node node )
	{
		
		OutputFormat info = new OutputFormat();
		// className and name get the same angle-bracket replacement as the driver fields.
		info.setClassName( getNamedAttr( node, "className" ).replace( "<", "&lt;" ).replace( ">", "&gt;"  ) );
		info.setName( getNamedAttr( node, "name" ).replace( "<", "&lt;" ).replace( ">", "&gt;"  ) );
		info.setShowHide( getNamedAttr( node, "showhide" ) ); 
	    
		return info;
	}

	/**
	 * Uses the same parse steps for a userList root with userInfo children.
	 */
	public static UserList crUserList( String file )
	{
		UserList uList = new UserList();
		List ule = uList.getUserInfo();
		
		File docFile = new File(file);
		Document doc = null;

		try {

		      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		      dbf.setValidating( true );  // Always validate.
		      dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		      dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      // Override error handling:
		      db.setErrorHandler( new DefaultHandler() );

		      doc = db.parse( docFile );

		      Node top = doc.getFirstChild();
		      if( top != null && top.getNodeName().equals( "userList" ) )
		      {
		    	  NodeList tl = top.getChildNodes();
		    	  for( int l = 0; l < tl.getLength(); ++l )
		    	  {
		    		  Node node = tl.item( l );
		    		  if( node.getNodeName().equals( "userInfo" ) )
		    		  {
		    			  // Users are appended in document order, so the list keeps the order of
		    			  // the file.
		    			  ule.add( crUserInfo( node ) );
		    		  }
		    	  }
		      }
		      else logger.error( "ERROR: No userList found in " + file );		            
		}
		catch( Exception e )
		{  
			logger.error( "Problem parsing userList file: " + file + " Error: " + e.getMessage() );
            e.printStackTrace();
		}
		return uList;    
	}
	
	/**
	 * Maps fifteen attributes onto a UserInfo, some of them under different setter names.
	 */
	public static UserInfo crUserInfo( Node node )
	{		 		
		UserInfo info = new UserInfo();
		// Only name, email, password and user are bracket-escaped; flags, limits and lists are
		// stored as read.
		info.setName( getNamedAttr( node, "name" ).replace( "<", "&lt;" ).replace( ">", "&gt;"  ) );
		info.setAllowConnection( getNamedAttr( node, "allowConnection" ) );
		info.setAllowGuru( getNamedAttr( node, "allowGuru" ) );
		info.setAllowGuruDesigner( getNamedAttr( node, "allowGuruDesigner" ) );
		info.setDefaultOutput( getNamedAttr( node, "defaultOutput" ) );
		info.setEmail( getNamedAttr( node, "email" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
		// The password attribute feeds setPasswd, and groupList below feeds setGroups.
		info.setPasswd( getNamedAttr( node, "password" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
		info.setStatus( getNamedAttr( node, "status" ) );
		info.setSqlLimit( getNamedAttr( node, "sqlLimit" ) );
		info.setAdmin( getNamedAttr( node, "admin" ) );
		info.setUser( getNamedAttr( node, "user" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
		info.setGroups( getNamedAttr( node, "groupList" ) );
		info.setOutputPaging( getNamedAttr( node, "outputPaging" ) );
		info.setDisplayElapsedRuntime( getNamedAttr( node, "elapsedtime" ) );
		// The attribute name paswordResetCode is read exactly as spelled, so files must use that
		// spelling.
		info.setPasswordResetCode( getNamedAttr( node, "paswordResetCode" ) );
	    
		return info;
	}

	/**
	 * Uses the same parse steps for a groupList root with groupInfo children.
	 */
	public static GroupList crGroupList( String file )
	{
		GroupList gList = new GroupList();
		List gle = gList.getGroupInfo();
		
		File docFile = new File(file);
		Document doc = null;

		try {

		      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		      dbf.setValidating( true );  // Always validate.
		      dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		      dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      // Override error handling:
		      db.setErrorHandler( new DefaultHandler() );

		      doc = db.parse( docFile );

		      Node top = doc.getFirstChild();
		      if( top != null && top.getNodeName().equals( "groupList" ) )
		      {
		    	  NodeList tl = top.getChildNodes();
		    	  for( int l = 0; l < tl.getLength(); ++l )
		    	  {
		    		  Node node = tl.item( l );
		    		  if( node.getNodeName().equals( "groupInfo" ) )
		    		  {
		    			  gle.add( crGroupInfo( node ) );
		    		  }
		    	  }
		      }
		      else logger.error( "ERROR: No groupList found in " + file );		            
		}
		catch( Exception e )
		{  
			logger.error( "Problem parsing groupList file: " + file + " Error: " + e.getMessage() );
            e.printStackTrace();
		}
		return gList;    
	}
	
	/**
	 * Reads only name and id; any child elements are ignored.
	 */
	public static GroupInfo crGroupInfo( Node node )
	{
		
		GroupInfo info = new GroupInfo();
		// The group name is bracket-escaped, while the id is stored as read.
		info.setName( getNamedAttr( node, "name" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
		info.setId( getNamedAttr( node, "id" ) );
	    
		return info;
	}
	
	/**
	 * Empty entry point, so running the class does nothing.
	 */
	public static void main( String [] args )
	{
		
    }
}
