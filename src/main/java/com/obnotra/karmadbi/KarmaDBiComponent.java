/*
 * Holds a code string and two int fields, value and type, set through the constructor's calls to
 * the setters and changeable later through the same setters.
 */
package com.obnotra.karmadbi;

public class KarmaDBiComponent 
{
	String code;
	int value;
	int type;
		
	public KarmaDBiComponent(String componentCode, int componentValue, int componentType)
	{
		this.setCode(componentCode);
		this.setValue(componentValue);
		this.setType(componentType);
	}

	public String getCode() {
		return code;
	}
	
	public int getType() {
		return type;
	}
	
	public int getValue() {
		return value;
	}

	public void setCode(String componentCode) {
		this.code = componentCode;
	}

	public void setType(int componentType) {
		this.type = componentType;
	}

	public void setValue(int componentValue) {
		this.value = componentValue;
	}
	
}
