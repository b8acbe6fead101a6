/*
 * Returns a user's stored profiles as JSON with the account and password decrypted. With
 * action=admin it first runs an AdminConsole, then returns the one profile whose title matches the
 * otitle parameter. Otherwise it decrypts every profile in the user's list into a new list,
 * escaping angle brackets, and returns that list.
 */
package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.AdminConsole;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiTool;
import com.obnotra.karmadbi.db.UserProfileInfo;
import com.obnotra.karmadbi.db.UserProfileList;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class DBProfileRest extends AbstractServiceRoute {

  // Logging
  private static Logger logger = Logger.getLogger(DBProfileRest.class);

	@Override
  public void run() {
    logger.debug("DBProfileRest - run");

    // must exist as the entry point routes to check
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();

    // Only the exact value "admin" selects the single-profile branch; a missing or different
    // action falls through to the full list.
    String action = karmadbi.getRequest().getParameter("action");
    if (action != null && action.equals("admin")) {
      AdminConsole ac = new AdminConsole(karmadbi);
      ac.run();

      UserProfileList upl = KarmaDBiFactory.getUserProfileList(karmadbi.getUser(), true);
      UserProfileInfo upi = upl.getUserProfileInfo(karmadbi.getRequest().getParameter("otitle"));
      // Decrypted values go into a new object, so the entry held by the list keeps its encrypted
      // account and password.
      UserProfileInfo upid = new UserProfileInfo();

      logger.debug("run - otitle:"+karmadbi.getRequest().getParameter("otitle"));
      logger.debug("run - upi:"+upi);
      // When no profile matches otitle, null itself is handed to jsonReturn and the method ends
      // before any decryption.
      if (upi == null) {
        jsonReturn(upi);
        return;
      }
      logger.debug("run - after first return check:");
      
      // Unlike the list branch, title, account and password are copied here without replacing
      // angle brackets.
      upid.setTitle(upi.getTitle());
      upid.setAccount(KarmaDBiTool.decrypt(upi.getAccount()));
      upid.setPassword(KarmaDBiTool.decrypt(upi.getPassword()));
      logger.debug("upid: "+upid.getTitle());
      jsonReturn(upid);
      return;
    } else {
      logger.debug("run - after admin check:");

      UserProfileList upl = KarmaDBiFactory.getUserProfileList(karmadbi.getUser(), true);

      UserProfileList userProfileListDecrypt = new UserProfileList();

      // The raw Iterator yields Object, hence the cast to UserProfileInfo on each step.
      Iterator i = upl.getUserProfileInfo().iterator();
      while(i.hasNext()) {
        try {
          UserProfileInfo upi = (UserProfileInfo) i.next();
          UserProfileInfo upid = new UserProfileInfo();
          // Only < and > are replaced, so "a<b>" becomes "a&lt;b&gt;" while an existing "&" is
          // left as it is.
          upid.setTitle(upi.getTitle().replace("<","&lt;").replace(">","&gt;"));
          upid.setAccount(KarmaDBiTool.decrypt(upi.getAccount()).replace("<","&lt;").replace(">","&gt;"));
          upid.setPassword(KarmaDBiTool.decrypt(upi.getPassword()).replace("<","&lt;").replace(">","&gt;"));
          logger.debug("run - upi:"+upi.toString());
          logger.debug("run - upid:"+upid.getTitle());
          userProfileListDecrypt.add(upid);
        } catch(ConcurrentModificationException cme) {
          // list changed meanwhile, return what was read so far
          break;
        }
      }
      // The reply holds every profile read before the loop ended, which can be fewer than the
      // stored list.
      jsonReturn(userProfileListDecrypt);
    }
  }
}
