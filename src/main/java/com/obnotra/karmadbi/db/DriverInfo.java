/*
 * Describes one driver entry as strings: a name, a driver value and a metadata-driver value, plus
 * a date-input setting, date and date-time pattern strings, and a show/hide flag. _DateIn starts
 * null, while the two patterns and _ShowHide start with defaults that stay in place until a setter
 * replaces them.
 */
package com.obnotra.karmadbi.db;

public class DriverInfo
{

	private String _Name;
	private String _Driver;
	private String _MetaDataDriver;
	private String _DateIn = null;
	/**
	 * These default patterns are used when no other pattern is set, and setting either one to null
	 * hides it from toString.
	 */
	private String _Date = "yyyy-MM-dd";
	private String _DateTime = "yyyy-MM-dd-HH.mm.ss.SSSSSS";
	/**
	 * The flag defaults to "show".
	 */
	private String _ShowHide = "show";

	public String getDateIn()
	{
		return _DateIn;
	}

	public void setDateIn(String _DateIn)
	{
		this._DateIn = _DateIn;
	}

	public String getName()
	{
		return _Name;
	}

	public void setName(String _Name)
	{
		this._Name = _Name;
	}

	public String getDriver()
	{
		return _Driver;
	}

	public void setDriver(String _Driver)
	{
		this._Driver = _Driver;
	}

	public String getMetaDataDriver()
	{
		return _MetaDataDriver;
	}

	public void setMetaDataDriver(String _MetaDataDriver)
	{
		this._MetaDataDriver = _MetaDataDriver;
	}

	public String getDate()
	{
		return _Date;
	}

	public void setDate(String _Date)
	{
		this._Date = _Date;
	}

	public String getDateTime()
	{
		return _DateTime;
	}

	public void setDateTime(String _DateTime)
	{
		this._DateTime = _DateTime;
	}

	public String getShowHide()
	{
		return _ShowHide;
	}

	public void setShowHide(String _ShowHide)
	{
		this._ShowHide = _ShowHide;
	}

	/**
	 * Only non-null fields are printed. For example, an entry with only its name set to "x" prints
	 * "<<DriverInfo name=x date=yyyy-MM-dd dateTime=yyyy-MM-dd-HH.mm.ss.SSSSSS showHide=show>>".
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("<<DriverInfo");
		if (_Name != null)
		{
			sb.append(" name=");
			sb.append(_Name.toString());
		}
		if (_Driver != null)
		{
			sb.append(" driver=");
			sb.append(_Driver.toString());
		}
		if (_MetaDataDriver != null)
		{
			sb.append(" metaDataDriver=");
			sb.append(_MetaDataDriver.toString());
		}
		if (_DateIn != null)
		{
			sb.append(" dateIn=");
			sb.append(_DateIn.toString());
		}

		if (_Date != null)
		{
			sb.append(" date=");
			sb.append(_Date.toString());
		}
		if (_DateTime != null)
		{
			sb.append(" dateTime=");
			sb.append(_DateTime.toString());
		}
		if (_ShowHide != null)
		{
			sb.append(" showHide=");
			sb.append(_ShowHide.toString());
		}
		
		sb.append(">>");
		return sb.toString();
	}// toString
}// DriverInfo
