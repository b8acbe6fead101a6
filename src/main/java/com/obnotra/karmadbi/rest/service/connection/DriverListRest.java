/*
 * Returns the names of every driver not marked "hide" as a sorted JSON array of strings with angle
 * brackets escaped. A null driver list replies with an empty array.
 */
package com.obnotra.karmadbi.rest.service.connection;

import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.DriverList;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class DriverListRest extends AbstractServiceRoute {

	private static Logger logger = Logger.getLogger(DriverListRest.class);

	public void run() {
		DriverInfo di;
		logger.debug("getDriverinfo:RUN=");
		String[] emptyArray = new String[0];
		LinkedList<String> drivers = new LinkedList<String>();
			DriverList dl = KarmaDBiFactory.getDriverList();
			if (dl == null) {
				jsonReturn(emptyArray);
				return;
			}
		List<DriverInfo> dle = dl.getDriverInfo();
		for (ListIterator<DriverInfo> i = dle.listIterator(); i
				.hasNext();) {
			di = i.next();
			logger.debug("getDriverinfo:CHECK=" + di.getName());
			// Only the exact lowercase value "hide" removes a driver; any other value, including
			// "Hide", keeps it listed.
			if(di.getShowHide().equals(("hide"))) {
				continue;
			}
			drivers.add(di.getName().replace("<", "&lt;").replace(">", "&gt;"));
		}

		// Sorting happens after escaping and is case-sensitive, so "Zeta" comes before "alpha".
		Collections.sort(drivers);
		jsonReturn(drivers.toArray());
	}

	@Override
	public boolean requiresAdmin() {
		return false;
	}

}
