/*
 * Reads or replaces the menu XML file of one guru list item. The guruListItem request parameter is
 * resolved by KarmaDBiFactory.getGuruLitem, and that item's menu file name is mapped into the guru
 * directory. run dispatches on action: get returns the file text as is, and save archives the
 * current file before overwriting it with the unescaped guruListXml parameter. Any other action
 * gets an error status.
 */
package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.guru.GuruAdmin;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class GuruAdminMenuRest extends AbstractServiceRoute {
    @Override
    public void run() {
      // must exist as the entry point routes to check
      KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();

      // Capture any query type parameters coming in...
      //  action = get => get the type of menu and suplying one it to built the menu
      //  action = save => save the new combination of menu entries 
      //  action = ? => error
      String action = karmadbi.getRequest().getParameter("action");
      // Read once here for get; save reads the same parameter again itself.
      String guruListItem = karmadbi.getRequest().getParameter("guruListItem");

      if ("get".equals(action)) {
        get(karmadbi, guruListItem);
      } else if ("save".equals(action)) {
        save(karmadbi);
      } else {
        jsonReturn(new RestStatus("Invalid Action", "Invalid Action: get or save supported", true));
      }
    }

  public void get(KarmaDBi karmadbi, String gurudSelected) {
      GuruListItem guruli = null;
      
      // A null parameter skips the lookup, so a missing item and an unknown item both produce the
      // same error status.
      if (gurudSelected != null) {
        guruli = KarmaDBiFactory.getGuruLitem(gurudSelected);
      }
      if (guruli == null) {
        jsonReturn(new RestStatus("Invalid Guru List", "Invalid Guru List Item: "+gurudSelected, true));
        return;
      }

      // Get the guru menu xml
      String guruMenuFile = KarmaDBiProperties.getGuruDir(guruli.getMenuFile());
      String out = null;
      try {
        // The bytes are decoded with the platform default charset, whereas save encodes with
        // UTF-8.
        out = new String(Files.readAllBytes(Paths.get(guruMenuFile)));
      } catch(IOException ex) {
        ex.printStackTrace();
        // The return stops textReturn from running with a null text after a failed read.
        jsonReturn(new RestStatus("Error: Guru File read has failed", "Error: Guru File read has failed. "+ex.getMessage(), true));
        return;
      }
      textReturn(out);
  }


  /**
   * Saving goes through the same item lookup as get, so only a resolvable guruListItem can have
   * its menu file written.
   */
  public void save(KarmaDBi karmadbi) {
    GuruAdmin guruAdmin = new GuruAdmin(karmadbi);
    try {
      String gurudSelected = karmadbi.getRequest().getParameter("guruListItem");
      GuruListItem guruli = gurudSelected == null ? null : KarmaDBiFactory.getGuruLitem(gurudSelected);
      if (guruli == null) {
        jsonReturn(new RestStatus("Invalid Guru List", "Invalid Guru List Item: "+gurudSelected, true));
        return;
      }
      String guruMenuFile = KarmaDBiProperties.getGuruDir(guruli.getMenuFile());
      // The file is archived before it is overwritten, and if archiving throws, the write below
      // never runs.
      guruAdmin.archiveGuruFile(guruMenuFile);
      // The posted XML arrives escaped, so "&lt;menu&gt;" is restored to "<menu>" before the bytes
      // replace the whole file.
      Files.write(Paths.get(guruMenuFile), karmadbi.getRequest().getParameter("guruListXml").replaceAll("&gt;", ">").replaceAll("&lt;", "<").getBytes("UTF8"));
    } catch (IOException ioe) {
      ioe.printStackTrace();
      jsonReturn(new RestStatus("Error: Guru File saved has failed", "Error: Guru File saved has failed. "+ioe.getMessage(), true));
      return;
    }

    // This status is reached only after the write has returned without an exception.
    jsonReturn(new RestStatus("Guru File saved", "The Guru File has been saved", true));
  }
}
