/*
 * Replies with a JSON array of output format names from KarmaDBiFactory. Formats whose show/hide
 * value is exactly "hide" are left out, and the rest are sorted.
 */
package com.obnotra.karmadbi.rest.service;

import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.format.OutputFormat;
import com.obnotra.karmadbi.format.OutputFormatList;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class OutputFormatRest extends AbstractServiceRoute {


	@Override public void run() {

		String[] emptyArray = {};

		OutputFormatList ofl = KarmaDBiFactory.getOutputFormatList();
		// A missing format list gives an empty JSON array, not an error.
		if (ofl == null) {
			this.jsonReturn(emptyArray);
			return;
		}
		List<OutputFormat> ofle = ofl.getOutputFormat();
		
		List<String> ll = new LinkedList<String>();
        ListIterator<OutputFormat> i = ofle.listIterator();
		while (i.hasNext()) {
			OutputFormat of = i.next();
			if (!(of.getShowHide().equals("hide"))) {
				ll.add(of.getName());
			}
		}

		// Uses natural String order, so capitals sort first: csv, HTML, json becomes HTML, csv,
		// json.
		Collections.sort(ll);
		this.jsonReturn(ll.toArray());
	}

	@Override public  boolean requiresAdmin() {
		return false;
	}
	
}
