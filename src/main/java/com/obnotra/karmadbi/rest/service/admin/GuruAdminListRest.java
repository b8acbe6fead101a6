package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.guru.GuruAdmin;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class GuruAdminListRest extends AbstractServiceRoute {
  // Logging
  private static Logger logger = Logger.getLogger(GuruAdminListRest.class);

  @Override
  public void run() {
    // must exist as the entry point routes to check
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();

    // Capture any query type parameters coming in...
    //  action = get => get the type of menu and suplying one it to built the menu
    //  action = save => save the new combination of menu entries 
    //  action = ? => error
    String action = karmadbi.getRequest().getParameter("action");

    if ("get".equals(action)) {
      get(karmadbi);
    } else if ("save".equals(action)) {
      save(karmadbi);
    } else {
      jsonReturn(new RestStatus("Invalid Action", "Invalid Action: get or save supported", true));
    }
  }

  public void get(KarmaDBi karmadbi) {
      // Get the Guru list xml (may need to pass the file name)
      String gurulfile = KarmaDBiProperties.getGuruDir("InstalledGurus.xml");
      String out = null;
      try {
        out = new String(Files.readAllBytes(Paths.get(gurulfile)));
        logger.debug("run - out:"+out);
      } catch(IOException ex) {
        ex.printStackTrace();
        jsonReturn(new RestStatus("Error: Guru File read has failed", "Error: Guru File read has failed. "+ex.getMessage(), true));
        return;
      }
      textReturn(out);
  }


  public void save(KarmaDBi karmadbi) {
    GuruAdmin guruAdmin = new GuruAdmin(karmadbi);
    try {
      guruAdmin.saveGuruList(karmadbi.getRequest().getParameter("guruListXml").replaceAll("&gt;", ">").replaceAll("&lt;", "<"));
    } catch (IOException ioe) {
      ioe.printStackTrace();
      jsonReturn(new RestStatus("Error: Guru File saved has failed", "Error: Guru File saved has failed. "+ioe.getMessage(), true));
      return;
    }

    jsonReturn(new RestStatus("Guru File saved", "The Guru File has been saved", true));
  }
}
