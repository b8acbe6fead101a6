/*
 * Describes one column data type: its int type code, whether it is supported, a default format
 * string, a short super type, and whether its description shows length and scale. The constructor
 * sets every value through the matching setter, and any value can be changed later without checks.
 */
package com.obnotra.karmadbi;

public class DbType
{
	private int type;
	private boolean supported;
	private String defaultFormat;
	private short superType;
	private boolean useLengthInDescription;
	private boolean useScaleInDescription;

	/**
	 * Argument order matters: the two trailing booleans are length first, then scale.
	 */
	public DbType(int type, boolean supported, String defaultFormat, short superType, boolean useLengthInDescription, boolean useScaleInDescription)
	{
		this.setType(type);
		this.setSupported(supported);
		this.setDefaultFormat(defaultFormat);
		this.setSuperType(superType);
		this.setUseLengthInDescription(useLengthInDescription);
		this.setUseScaleInDescription(useScaleInDescription);
	}

	public String getDefaultFormat()
	{
		return defaultFormat;
	}

	public short getSuperType()
	{
		return superType;
	}

	public boolean isSupported()
	{
		return supported;
	}

	public int getType()
	{
		return type;
	}

	public void setDefaultFormat(String defaultFormat)
	{
		this.defaultFormat = defaultFormat;
	}

	public void setSuperType(short superType)
	{
		this.superType = superType;
	}

	public void setSupported(boolean supported)
	{
		this.supported = supported;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isUseLengthInDescription()
	{
		return useLengthInDescription;
	}

	public boolean isUseScaleInDescription()
	{
		return useScaleInDescription;
	}

	public void setUseLengthInDescription(boolean useLengthInDescription)
	{
		this.useLengthInDescription = useLengthInDescription;
	}

	public void setUseScaleInDescription(boolean useScaleInDescription)
	{
		this.useScaleInDescription = useScaleInDescription;
	}



}
