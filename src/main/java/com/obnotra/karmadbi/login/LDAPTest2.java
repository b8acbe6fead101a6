/*
 * Connects to an LDAP server with simple authentication and prints the name, mail and gecos
 * attributes of each person entry under the people subtree. It then looks up one uid and prints
 * that entry's name and mail. getList and findPerson share the context created in main and use the
 * same search controls. The context is closed in finally whether or not a search fails.
 */
package com.obnotra.karmadbi.login;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class LDAPTest2
{

  @SuppressWarnings({ "unchecked", "unchecked" })
public static void main(String[] args) throws NamingException
  {
    Hashtable env = new Hashtable();
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.INITIAL_CONTEXT_FACTORY,
        "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://10.20.40.210:389");
    LdapContext ctx = null;
    try {
        // Create initial context
        ctx = new InitialLdapContext(env, null);
        // Clearing the request controls means the later searches send no LDAP controls.
        ctx.setRequestControls(null);
    	getList(ctx);
    	
    	String tmpUid = "jdoe";
    	Attributes attrs = findPerson(ctx, tmpUid);
    	if(attrs !=null){
    		System.out.println("main (" + tmpUid + ") ->"+ attrs.get("cn") + " " + attrs.get("mail"));
    	}

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (ctx != null) {
        ctx.close();
      }
    }
  }
  
	private static void getList(LdapContext ctx) throws Exception {
		// Subtree scope returns matches at any depth below the base; an attribute an entry lacks
		// prints as null.
		NamingEnumeration<?> namingEnum = ctx.search("ou=people,dc=acme,dc=example", "(objectclass=person)",  getSimpleSearchControls());
		while (namingEnum.hasMore()) {
		  SearchResult result = (SearchResult) namingEnum.next();
		  Attributes attrs = result.getAttributes();
		  System.out.println("List ->"+ attrs.get("cn") + " " + attrs.get("mail") + " " + attrs.get("gecos"));
		}
		namingEnum.close();
	}
  private static Attributes findPerson(LdapContext ctx,String tmpUid) throws Exception {
	    // The uid is built into the base DN, so the search starts at that entry itself; a base
	    // that does not exist makes JNDI throw rather than return an empty result.
	    NamingEnumeration<?> namingEnum = ctx.search("uid="+tmpUid+",ou=people,dc=acme,dc=example", "(objectclass=person)",  getSimpleSearchControls());
	    Attributes attrs = null;
	    // Only the first result is used; null is returned when nothing matches the filter.
	    if (namingEnum.hasMore()) {
	        SearchResult result = (SearchResult) namingEnum.next();
	        attrs = result.getAttributes();
			System.out.println("findPerson (" + tmpUid + ") ->"+ attrs.get("cn") + " " + attrs.get("mail"));
	    }
	    namingEnum.close();
	    return attrs;
  }
  private static SearchControls getSimpleSearchControls() {
    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // The time limit is in milliseconds, so the server is asked to stop after 30 seconds.
    searchControls.setTimeLimit(30000);
    return searchControls;
  }
}
