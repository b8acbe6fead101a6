package com.obnotra.karmadbi.format;

/**
 * Holds a format's name, class name and show/hide value as plain strings; nothing is validated.
 */
public class OutputFormat {

	private String _Name;
	private String _ClassName;
	private String _ShowHide;
	
	public OutputFormat() {
		super();
	}

	/**
	 * @return _Name
	 */
	public String getName() {
		return _Name;
	}

	/**
	 * @param _Name the _Name to set
	 */
	public void setName(String _Name) {
		this._Name = _Name;
	}

	/**
	 * @return _ClassName
	 */
	public String getClassName() {
		return _ClassName;
	}

	/**
	 * @param _ClassName the _ClassName to set
	 */
	public void setClassName(String _ClassName) {
		this._ClassName = _ClassName;
	}

	/**
	 * @return _ShowHide
	 */
	public String getShowHide() {
		return _ShowHide;
	}

	/**
	 * @param _ShowHide the _ShowHide to set
	 */
	public void setShowHide(String _ShowHide) {

		this._ShowHide = _ShowHide;
	}
	
	/**
	 * Null fields are left out, e.g. only a name of x gives "<<OutputFormat name=x>>".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("<<OutputFormat");
		if(this._Name != null){
			sb.append(" name=");
			sb.append(this._Name.toString());
		}
		if(this._ClassName != null){
			sb.append(" className=");
			sb.append(this._ClassName.toString());
		}
		if(this._ShowHide != null){
			sb.append(" showHide=");
			sb.append(this._ShowHide.toString());
		}
		sb.append(">>");
		return sb.toString();
	}
}
