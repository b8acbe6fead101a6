package com.obnotra.karmadbi.rest.service.guru;

import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.guru.factory.xml.GuruReader;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.entities.guru.GuruMenuDefinitionRestEntity;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

/**
 * Answers with the menu definition of the guru named by the guruMenu parameter, when the guru list
 * would show that guru to the user.
 */
public class GuruMenuRest extends AbstractServiceRoute {
	private static Logger logger = Logger.getLogger(GuruMenuRest.class);

	@Override
	public boolean requiresAdmin() {
		return false;
	}

	@Override
	public void run() {
		String curGuru = getKarmaDBi().getRequest().getParameter("guruMenu");

		String guruIncludeNoMenuStr = getKarmaDBi().getRequest().getParameter("guruIncludeNoMenu", "");
		boolean guruIncludeNoMenu = false;
		// Only the exact value "y" turns this on. A missing parameter defaults to "" and leaves it
		// off.
		if (guruIncludeNoMenuStr.equals("y")) {
			guruIncludeNoMenu = true;
		}

		GuruListItem gurui = KarmaDBiFactory.getGuruLitem(curGuru);
		UserInfo u = KarmaDBiFactory.getUserInfo(getKarmaRest().getKarmaDBi().getUser());
		// the guru list's checks: released, and the user is in one of its groups
		if (!gurui.getStatus().equals("released") || u.getGroups() == null || u.getGroups().length() == 0 || !gurui.userHasAccess(u)) {
			jsonReturn(new RestStatus("No Access", "User does not have access to this Guru", false));
			return;
		}

		// The menu file name is resolved under the configured guru directory.
		String gurufile = KarmaDBiProperties.getGuruDir(gurui.getMenuFile());
		Guru guru = GuruReader.crGuru(gurufile);
		// set the directory for the guru
		guru.setDir(gurui.getMenuDir());

		GuruMenuDefinitionRestEntity guruRestEntity = new GuruMenuDefinitionRestEntity(guru, guruIncludeNoMenu);

		jsonReturn(guruRestEntity);
	}

}
