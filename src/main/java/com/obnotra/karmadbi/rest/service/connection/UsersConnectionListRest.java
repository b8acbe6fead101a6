/*
 * Builds an admin-only JSON list of every user's connections. run walks the user list, loads each
 * user's connection list, and wraps each ConnectionInfo in a ConnectionInfoEntity that escapes
 * display text and resolves credential data. The entities are sorted by user and title and copied
 * into a UsersConnectionInfoEntityList, which is what jsonReturn serialises.
 */
package com.obnotra.karmadbi.rest.service.connection;

import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiTool;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.UserList;
import com.obnotra.karmadbi.UserProfileEditor;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.db.UserProfileInfo;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class UsersConnectionListRest extends AbstractServiceRoute {

	/**
	 * Flattened per-user view of one connection; the getters define the fields that appear in the
	 * JSON output.
	 */
	public class ConnectionInfoEntity implements Comparable<ConnectionInfoEntity> {
		
		private String user;
		private String account;
		private String db;
		private String title;
		private String type;
		private String url;
		private String cred_opt;
		private String cred_data;

		/**
		 * Replaces "<" and ">" with HTML entities in user, account, title and url; db, type,
		 * cred_opt and cred_data are copied without escaping.
		 */
		public ConnectionInfoEntity(ConnectionInfo ci, String user) {
			setUser(user.replace("<", "&lt;").replace(">", "&gt;"));
			setAccount(ci.getAccount().replace("<", "&lt;").replace(">", "&gt;"));
			setDb(ci.getDb());
			setTitle(ci.getTitle().replace("<", "&lt;").replace(">", "&gt;"));
			setType(ci.getType());
			setUrl(ci.getUrl().replace("<", "&lt;").replace(">", "&gt;"));
			setCred_opt(ci.getCredOpt());
			// For "Profile" credentials (any case), cred_data becomes the profile name, then "/",
			// then the profile's decrypted account; otherwise it is the decrypted connection
			// account.
			if (ci.getCredOpt()!=null && ci.getCredOpt().equalsIgnoreCase("Profile")) {
				KarmaDBiFactory.getUserProfileList(user);
				UserProfileInfo upi = UserProfileEditor.findUserProfileByName(ci.getProfile(), user);
				// Stays "UNKNOWN" when no profile matches, the profile has no account, or
				// decryption returns null, e.g. "prod/UNKNOWN".
				String decryptedAccount = "UNKNOWN";
				if (upi!=null && upi.getAccount() != null) {
					String tmp = KarmaDBiTool.decrypt(upi.getAccount());
					if (tmp != null)
						decryptedAccount = tmp;
				}
				setCred_data(ci.getProfile()+"/"+decryptedAccount);
			}
			else
				setCred_data(KarmaDBiTool.decrypt(ci.getAccount()));
		}
		
		/**
		 * Weights the user comparison by 1000 and adds the title comparison, so when users are
		 * equal the title alone decides, e.g. 0*1000 + "A".compareTo("B") = -1.
		 */
		@Override
		public int compareTo(ConnectionInfoEntity ci) {
			return getUser().compareTo(ci.getUser()) * 1000 + getTitle().compareTo(ci.getTitle());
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

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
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

	private static Logger logger = Logger.getLogger(UsersConnectionListRest.class);

	/**
	 * The initial "TESTUSER" value is overwritten by the first user before any use.
	 */
	public void run() {
		ConnectionInfo ci;
		logger.debug("UsersConnectionListRest: RUN: ");
		String[] emptyArray = new String[0];
		String user = "TESTUSER";
		List<ConnectionInfoEntity> ll = new LinkedList<>();
		UserList ul = KarmaDBiFactory.getUserList();
		for (int i=0;(i < ul.getUserInfo().size()); i++) {
			UserInfo item = ul.getUserInfo().get(i);
			user = item.getUser();
			// A user with no connection list is skipped and the remaining users are still
			// processed.
			ConnectionList cl = KarmaDBiFactory.getUserConnectionList(user, true);
			if (cl == null) {
				continue;
			}
			List<ConnectionInfo> cle = cl.getConnectionInfo();
			// A null entry list ends the whole request with an empty JSON array, dropping entries
			// already gathered for earlier users.
			if (cle == null) {
				jsonReturn(emptyArray);
				return;
			}
			for (ListIterator<ConnectionInfo> j = cle.listIterator(); j.hasNext();) {
				ci = j.next();
				logger.debug("UsersConnectionListRest: ii: " + ci);
				ConnectionInfoEntity cie = new ConnectionInfoEntity(ci, user);
				ll.add(cie);
			}
		}
		// Sorting uses ConnectionInfoEntity.compareTo; the sorted entries are then copied into the
		// wrapper that is sent as JSON.
		Collections.sort(ll);
		UsersConnectionInfoEntityList entityList = new UsersConnectionInfoEntityList();
		for (ListIterator<ConnectionInfoEntity> i = ll.listIterator(); i.hasNext();) {
			ConnectionInfoEntity cie = i.next();
			logger.debug("UsersConnectionListRest: ii: " + cie);
			entityList.add(cie);
		}

		jsonReturn(entityList);
	}
	
	/**
	 * Wrapper that holds the sorted entities in insertion order; getConnectionInfoEntity returns
	 * the live internal list, not a copy.
	 */
	public class UsersConnectionInfoEntityList {
		
		private ArrayList<ConnectionInfoEntity> _ConnectionInfoEntity = new ArrayList<ConnectionInfoEntity>();
		
		public List<ConnectionInfoEntity> getConnectionInfoEntity() {
			return this._ConnectionInfoEntity;
		}
		
		public void add(ConnectionInfoEntity ci) {
			_ConnectionInfoEntity.add(ci);
		}
		
		public int size() {
			return _ConnectionInfoEntity.size();
		}
		
		public ConnectionInfoEntity get(int i) {
			return _ConnectionInfoEntity.get(i);
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("<<ConnectionInfoEntity");
			if (_ConnectionInfoEntity != null) {
				sb.append(" ConnectionInfoEntity=");
				sb.append(_ConnectionInfoEntity.toString());
			}
			sb.append(">>");
			return sb.toString();
		}
	}
	
	@Override
	public boolean requiresAdmin() {
		return true;
	}
	
}
