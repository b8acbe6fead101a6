/*
 * Lists the current user's connections as a JSON array sorted by title. Each ConnectionInfo is
 * copied into a ConnectionInfoEntity, which escapes angle brackets in title and url and fills
 * cred_data from either the profile name or the decrypted account, depending on the credential
 * option. A null connection list or entry list replies with an empty array.
 */
package com.obnotra.karmadbi.rest.service.connection;

import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiTool;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ConnectionListRest extends AbstractServiceRoute {

	public class ConnectionInfoEntity implements Comparable<ConnectionInfoEntity> {
		
		private String account;
		private String db;
		private String title;
		private String type;
		private String url;
		private String cred_opt;
		private String cred_data;

		public ConnectionInfoEntity(ConnectionInfo ci) {
			setAccount(ci.getAccount());
			setDb(ci.getDb());
			// This overwrites the value just read from the connection, so every entity carries the
			// literal "DB".
			setDb("DB");
			// Replacing < and > makes a title render as text in HTML: "a<b>" becomes "a&lt;b&gt;";
			// ampersands and quotes are left unchanged.
			setTitle(ci.getTitle().replace("<", "&lt;").replace(">", "&gt;"));
			setType(ci.getType());
			setUrl(ci.getUrl().replace("<", "&lt;").replace(">", "&gt;"));
			setCred_opt(ci.getCredOpt());
			// The check ignores case, so "profile" also takes the profile branch, and a null
			// option skips it; otherwise cred_data holds the decrypted account rather than a
			// profile name.
			if (ci.getCredOpt()!=null && ci.getCredOpt().equalsIgnoreCase("Profile"))
				setCred_data(ci.getProfile().replace("<", "&lt;").replace(">", "&gt;"));
			else
				setCred_data(KarmaDBiTool.decrypt(ci.getAccount()));
		}
		
		/**
		 * Ordering uses String.compareTo on the escaped title, which is case-sensitive: "Zeta"
		 * sorts before "alpha" because uppercase letters have lower code points.
		 */
		@Override
		public int compareTo(ConnectionInfoEntity ci) {
			return getTitle().compareTo(ci.getTitle());
		}

		public String getCred_opt() {
			return cred_opt;
		}

		public void setCred_opt(String cred_opt) {
			this.cred_opt = cred_opt;
		}

		public String getCred_data() {
			return cred_data;
		}

		public void setCred_data(String cred_data) {
			this.cred_data = cred_data;
		}

		public String getAccount() {
			return account;
		}

		public void setAccount(String account) {
			this.account = account;
		}

		public String getDb() {
			return db;
		}

		public void setDb(String db) {
			this.db = db;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

	}

	private static Logger logger = Logger.getLogger(ConnectionListRest.class);

	public void run() {
		ConnectionInfo ci;
		logger.debug("ConnectionListRest: RUN: ");
		String[] emptyArray = new String[0];
			ConnectionList cl = KarmaDBiFactory
					.getUserConnectionList(getKarmaRest().getRestUser().getUser(), true);
			if (cl == null) {
				jsonReturn(emptyArray);
				return;
			}
		List<ConnectionInfo> cle = cl.getConnectionInfo();
		if (cle == null) {
			jsonReturn(emptyArray);
			return;
		}
		List<ConnectionInfoEntity> ll = new LinkedList<>();
		for (ListIterator<ConnectionInfo> i = cle.listIterator(); i.hasNext();) {
			ci = i.next();
			logger.debug("ConnectionListRest: ii: " + ci);
			ConnectionInfoEntity cie = new ConnectionInfoEntity(ci);
			ll.add(cie);
		}
		Collections.sort(ll);
		// toArray gives a plain Object[], so the reply is a JSON array, the same shape as the
		// empty-array replies above.
		jsonReturn(ll.toArray());
	}
	
	
	@Override
	public boolean requiresAdmin() {
		return false;
	}
	
}
