/*
 * Holds the settings of one form field as a mutable bean: its type, database type, grid position,
 * size limits, validation, default and display text. The is-type checks compare the stored type
 * string with the TYPE_ constants. compare orders parameters by row and then by column, so a list
 * of them sorts into layout order. SelectParameter builds on this class to add options.
 */
package com.obnotra.guru.entities.guru;

import java.util.Comparator;

public class  Parameter 
         implements Comparator

{
	private String type;
	private String	forceBlank;
	private String	matches;
	private String  dbtype;
	private String  name;
	private String	label;
	private String	whereAnd;
	private String validation;
	private String  selSource;
	private String  fieldClass;
	private String  labelClass;
	/**
	 * Only value starts as null. helptext and placeholder return an empty string until they are
	 * set.
	 */
	private String	value = null;
	private String  helptext = "";
	private String  placeholder = "";
	
	/**
	 * Until a setter runs, required is false and the int layout fields are 0.
	 */
	private boolean  required;
	private String   defaultStr ;
	private int maxlength;
	private int size;
	private int row;
	private int col;
	private int colSpan;
	
	public    static final String TYPE_TEXT		= "text";
	public    static final String TYPE_SELECT	= "select";
	public    static final String TYPE_CHECKBOX	= "checkbox";
	public    static final String TYPE_DATE		= "date";
	public    static final String TYPE_SEL_OPT	= "opt";
	public    static final String TYPE_SEL_SQL	= "sql";
	public    static final String TYPE_DISPLAY	= "display";
	public    static final String TYPE_HIDDEN	= "hidden";
	public    static final String TYPE_LABEL	= "label";
	
	   public String getName() 		{ return name; }
	   public boolean isRequired()	{ return required; }	
	   public String getType() 		{ return type; }	
	   public String getDbType() 	{ return dbtype; }	
	   public String getValidation(){ return validation; }
	   
	   public void setName(String name) 		{ this.name = name; }
	   public void setRequired(boolean required){ this.required = required; }	
	   public void setType(String type) 		{ this.type = type; }	
	   public void setDbType(String dbtype) 	{ this.dbtype = dbtype; }		   
	   public void setValidation(String valid)	{ this.validation = valid; }		   
	   
	   public int getRow() { return this.row; }
	   public void setRow(int row) { this.row = row; }

	   public int getCol() { return this.col; }
	   public void setCol(int col) { this.col = col; }

	   public int    getColSpan()	{ return this.colSpan; }	
	   public void   setColSpan(int colSpan) { this.colSpan = colSpan; }

	   public int    getSize()		{ return this.size; }	
	   public void   setSize( int size ) { this.size = size; }

	   public int    getMaxLength()	{ return this.maxlength; }	
	   public void   setMaxLength( int maxlength ) { this.maxlength = maxlength; }
	   
	   /**
	    * Each check calls equals on getType(), so it throws NullPointerException if the type was
	    * never set. The match is exact and case-sensitive.
	    */
	   public boolean isText() { return getType().equals(Parameter.TYPE_TEXT); }
	   public boolean isSelect() { return getType().equals(Parameter.TYPE_SELECT); }	   
	   public boolean isCheckBox() { return getType().equals(Parameter.TYPE_CHECKBOX); }
	   public boolean isLabel() { return getType().equals(Parameter.TYPE_LABEL); }	   
	   public boolean isDisplay() { return getType().equals(Parameter.TYPE_DISPLAY); }	
	   public boolean isHidden() { return getType().equals(Parameter.TYPE_HIDDEN); }	
	   public boolean isDate() { return getType().equals(Parameter.TYPE_DATE); }	   
	   
	   public String getWhereAnd()	{ return whereAnd; }
	   public void	setWhereAnd( String whereAnd ) { this.whereAnd = whereAnd; } 	   
	   public String getSelSource()	{ return selSource; }
	   public void	setSelSource( String selSource ) { this.selSource = selSource; } 
	   public String getLabel() 		{ return label; }
	   public void setLabel(String label) 		{ this.label = label; }	   
	   public String getMatches() { return matches; }
	   public void setMatches(String matches) { 
	 	  this.matches = matches;
	   }
	  
	   public String getValue() { return value; }
	   public void setValue(String value) { this.value = value; }	   	   	   
	   
	   
	   
	   /**
	    * Rows are compared first, and the column breaks ties. For example, x at row 1 col 3
	    * against y at row 1 col 1 gives 3-1=2, which places x after y. x at row 2 against y at row
	    * 1 gives 1 whatever the columns are.
	    */
	   public int compare(Object x, Object y)
	   {

		   int row2 = ((Parameter)y).getRow();
		   int row1 = ((Parameter)x).getRow();
		   int col2 = ((Parameter)y).getCol();
		   int col1 = ((Parameter)x).getCol();
		   
		   if ( row2 == row1 )
			   return( col1 - col2 );
		   return(row1 - row2);
		   
	   }


			   
	
	/**
	 * The output covers type, database type, matches, source, position, name, sizes, default,
	 * validation and required. It leaves out label, value, where clause, CSS classes, help text
	 * and placeholder.
	 */
	public String toString()
	{
		return( 
				"Parameter: "+
				" type="		+this.getType() + 
				" dbtype="		+this.getDbType() + 
				" matches="		+this.getMatches() + 				
				" selSource="	+this.getSelSource() + 
				" row="		+this.getRow() + 
				" col="		+this.getCol() + 				
				" name="		+this.getName() + 
				" size="		+this.getSize() + 
				" maxlength="	+this.getMaxLength() + 
				" default=" + this.getDefault() + 
				" validation="	+this.getValidation() +
				" required="	+this.isRequired()
				
				);
		
	}
	
	/**
	 * The default is stored in the defaultStr field, but its accessors are named getDefault and
	 * setDefault.
	 */
	public String getDefault() {
		return this.defaultStr;
	}
	public void setDefault(String defaultValue) {
		this.defaultStr = defaultValue;
		
	}

	public String getFieldClass() {
		return this.fieldClass;
	}

	public void setFieldClass(String fieldClass) {
		this.fieldClass = fieldClass;
	}

	public String getLabelClass() {
		return this.labelClass;
	}

	public void setLabelClass(String labelClass) {
		this.labelClass = labelClass;
	}

	public String getForceBlank() {
		return this.forceBlank;
	}

	public void setForceBlank(String forceBlank) {
		this.forceBlank = forceBlank;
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

}
