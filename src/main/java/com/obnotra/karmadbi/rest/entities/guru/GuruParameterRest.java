/*
 * Copies a guru Parameter into a plain bean of getters and setters that a REST layer can hand out.
 * The copying constructor pulls each scalar field through its setter, so the validation string is
 * also parsed into a name-to-value map and a "Y"/"Yes" force-blank flag becomes a boolean. For
 * select and checkbox parameters that have options, each option is wrapped in a
 * GuruSelectListRest, in the same order. The is* methods classify the parameter by exact,
 * case-sensitive match on its type string.
 */
package com.obnotra.karmadbi.rest.entities.guru;

import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.guru.entities.guru.SelectParameter;

import java.util.HashMap;

public class GuruParameterRest {

	private String type;
	private boolean forceBlank=false;
	private String name;
	private String label;
	private String fieldClass;
	private String labelClass;
	private String helptext;
	private String placeholder;
	private boolean required;
	private int maxlength;
	private int size;
	private int row, col, colSpan;

	/**
	 * paramValue stays null and validations stays null until a setter gives them a value; a
	 * validation string that is null or empty leaves the map null.
	 */
	private String paramValue=null;
	private String validation="";
	private String defaultValue="";

	private GuruSelectListRest[] selectList = null;
    private HashMap <String, String> validations = null;

	public GuruParameterRest() {

	}


	public GuruParameterRest(Parameter param) {
		this.setType(param.getType());
		this.setForceBlank(param.getForceBlank());
		this.setParamValue(param.getValue());
		this.setName(param.getName());
		this.setLabel(param.getLabel());
		this.setValidation(param.getValidation());
		this.setFieldClass(param.getFieldClass());
		this.setLabelClass(param.getFieldClass());
		this.setRequired(param.isRequired());
		this.setMaxlength(param.getMaxLength() );
		this.setSize(param.getSize());
		this.setRow(param.getRow());
		this.setCol(param.getCol());
		this.setColSpan(param.getColSpan());
		this.setHelptext(param.getHelptext());
		this.setPlaceholder(param.getPlaceholder());
		
		this.setDefaultValue(param.getDefault());

		// Because of short-circuit evaluation, the cast to SelectParameter only happens for select
		// or checkbox types, and selectList stays null when there are no options.
		if ((param.isSelect() || param.isCheckBox()) && ((SelectParameter)param).size()>0) {
			SelectParameter selectParam = (SelectParameter)param; 
			this.selectList = new GuruSelectListRest[selectParam.size()];

			for (int j=0; j<selectParam.size(); j++) {
				this.selectList[j] =  new GuruSelectListRest(selectParam.getOption(j));
			}
		}
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public boolean getForceBlank() {
		return forceBlank;
	}
	public void setForceBlank(boolean forceBlank) {
		this.forceBlank = forceBlank;
	}
	/**
	 * Only "Y" or "Yes", in any case, sets the flag; any other text, or null, leaves the current
	 * value unchanged and never resets it to false.
	 */
	public void setForceBlank(String forceBlank2) {
		if (forceBlank2!=null && (forceBlank2.equalsIgnoreCase("Y") || (forceBlank2.equalsIgnoreCase("Yes")))) {
			this.forceBlank = true;
		}
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	public String getValidation() {
		return validation;
	}


	public HashMap<String, String> getValidations() {
		return validations;
	}

	/**
	 * The raw string is kept as given, and a new map replaces the old one only when the string is
	 * non-empty.
	 */
	public void setValidation(String validation) {
		this.validation = validation;
		
		if (validation==null || validation.length()==0) {
			return;
		}
		
	    // Example: "required,maxlength=10" gives {required="", maxlength="10"}; a repeated name
	    // keeps its last value.
	    String[] rvList = validation.split(",");
	    this.validations = new HashMap <String, String>();
	    
	    for (int i=0; i < rvList.length;i++) {
	    	if (rvList[i].contains("=")) {
	    		// The limit of -1 keeps a trailing empty part, so "min=" maps min to "" and does
	    		// not fail on nv[1]; for "a=b=c" only "b" is stored.
	    		String[] nv = rvList[i].split("=", -1);
	    		validations.put(nv[0], nv[1]);
	    	} else {
	    		validations.put(rvList[i],  "");
	    	}
	    }
	 }

	public String getFieldClass() {
		return fieldClass;
	}


	public void setFieldClass(String fieldClass) {
		this.fieldClass = fieldClass;
	}


	public String getLabelClass() {
		return labelClass;
	}


	public void setLabelClass(String labelClass) {
		this.labelClass = labelClass;
	}


	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}


	public int getMaxlength() {
		return maxlength;
	}

	public void setMaxlength(int maxlength) {
		this.maxlength = maxlength;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getColSpan() {
		return colSpan;
	}

	public String getParamValue() {
		return this.paramValue;
	}

	public void setParamValue(String v) {
		this.paramValue = v;
	}


	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}


	public String getDefaultValue() {
		return defaultValue;
	}


	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}


	public String getHelptext() {
		return helptext;
	}


	public void setHelptext(String helptext) {
		this.helptext = helptext;
	}


	public String getPlaceholder() {
		return placeholder;
	}


	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
	
	/**
	 * Each type check calls equals on the type, so type must be set first, or a
	 * NullPointerException follows.
	 */
	public boolean isText() {
		return this.getType().equals("text");
	}
	
	public boolean isCheckBox() {
		return this.getType().equals("checkbox");
	}

	public boolean isSelect() {
		return this.getType().equals("select");
	}

	public boolean isLabel() {
		return this.getType().equals("label");
	}

	public boolean isDisplay() {
		return this.getType().equals("display");
	}

	public boolean isHidden() {
		return this.getType().equals("hidden");
	}

	public boolean isDate() {
		return this.getType().equals("date");
	}

}
