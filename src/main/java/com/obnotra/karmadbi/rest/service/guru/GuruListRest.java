/*
 * Returns as JSON the sorted names of released gurus the current user may access, or an empty
 * array when no guru list is loaded. Angle brackets in names are escaped as HTML entities before
 * sorting.
 */
package com.obnotra.karmadbi.rest.service.guru;

import com.obnotra.guru.entities.menu.GuruList;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class GuruListRest extends AbstractServiceRoute {

	@Override
	public boolean requiresAdmin() {
		return false;
	}

	@Override
	public void run() {
		String[] emptyArray = new String[0];
		GuruList gurul = KarmaDBiFactory.getGuruList();
		if (gurul == null) {
			jsonReturn(emptyArray);
		} else {
			List<String> ll = new LinkedList<String>();
			for (int i = 0; i < gurul.size(); i++) {
				// Only entries with status exactly "released" are considered.
				if (gurul.get(i).getStatus().equals("released")) {
					UserInfo u = KarmaDBiFactory.getUserInfo(getKarmaRest().getKarmaDBi().getUser());
					// A user with null or empty groups gets no names, whatever the entry's own
					// access rules say.
					if (u.getGroups() != null && u.getGroups().length() != 0) {
						if (gurul.get(i).userHasAccess(u)) {
							ll.add(gurul.get(i).getName().replace("<", "&lt;").replace(">", "&gt;"));
						}
					}
				}

			}

			// Names sort in natural string order, after escaping.
			Collections.sort(ll);
			jsonReturn(ll.toArray());
		}
	}

	public class listSorter implements Comparator<Object> {

		public listSorter() {
			super();
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			// Orders by sequence: negative when the first item's sequence is lower. Both arguments
			// must be GuruListItem, or the cast fails.
			return (((GuruListItem) obj1).getSequence() - ((GuruListItem) obj2).getSequence());
		}
	}

}
