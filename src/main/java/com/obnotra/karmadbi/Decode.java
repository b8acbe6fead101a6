/*
 * Holds one code string with an int value and an int type. HelpInfo gets such an entry from
 * KarmaDBiConstants.getDecode for its htype parameter and uses getValue as its help action.
 */
package com.obnotra.karmadbi;

public class Decode
{
	String code;
	int value;
	int type;

	public Decode(String code, int value, int type)
	{
		setCode(code);
		setValue(value);
		setType(type);
	}

	public String getCode()
	{
		return code;
	}

	public int getType()
	{
		return type;
	}

	public int getValue()
	{
		return value;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setValue(int value)
	{
		this.value = value;
	}
}
