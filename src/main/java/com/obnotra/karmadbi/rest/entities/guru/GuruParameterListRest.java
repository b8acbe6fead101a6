/*
 * Bundles a guru's parameters, converted to GuruParameterRest, with its autorun value and
 * autoSubmit flag.
 */
package com.obnotra.karmadbi.rest.entities.guru;

import com.obnotra.guru.entities.guru.Parameter;

import java.util.ArrayList;

public class GuruParameterListRest {
	private GuruParameterRest[] parameterList;
	private String autorun = null;
	private boolean autoSubmit = false;
	
	public GuruParameterListRest() {
				
	}

	public GuruParameterListRest(ArrayList<Parameter> pl, String ar, boolean autoSubmit) {
		this.setAutorun(ar);
		this.setParameterList(pl);
		this.setAutoSubmit(autoSubmit);
	}
	public GuruParameterRest[] getParameterList() {
		return parameterList;
	}
	public void setParameterList(ArrayList<Parameter> pl) {
		// Null or empty input leaves the current array, which is null for a new object, instead of
		// storing an empty array.
		if (pl==null || pl.size()==0) {
			return;
		}
		this.parameterList = new GuruParameterRest[pl.size()];
		for (int j=0; j<pl.size(); j++) {
			// Conversion keeps the list order, one REST entry per Parameter.
			this.parameterList[j] =  new GuruParameterRest(pl.get(j));
		}
	}
	public void setParameterList(GuruParameterRest[] parameterList2) {
		this.parameterList = parameterList2;
	}
	public String getAutorun() {
		return autorun;
	}
	public void setAutorun(String autorun) {
		this.autorun = autorun;
	}
	public boolean isAutoSubmit() {
		return autoSubmit;
	}
	public void setAutoSubmit(boolean autoSubmit) {
		this.autoSubmit = autoSubmit;
	}
	
}
