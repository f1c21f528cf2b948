/*
 * Enumerates the three param types with numeric codes 0, 1 and 2 and converts a code back to its
 * constant.
 */
package com.calvodex.itsf.common.dashboard.constants;

public enum DashboardWidgetParamTypes
{ NORMAL(0), REQUEST(1), JSON_OBJECT(2);
	
	int value;
	
	DashboardWidgetParamTypes(int value)
	{
		this.value = value;
	}
	
	/**
	 * Any code other than 0, 1 or 2 throws IllegalArgumentException rather than returning null.
	 */
	public static DashboardWidgetParamTypes getType(int value)
	{
		for(DashboardWidgetParamTypes type : DashboardWidgetParamTypes.class.getEnumConstants())
		{
			if(type.getValue() == value)
			{
				return type;
			}
		}
		throw new IllegalArgumentException("Invalid type");
	}
	
	public int getValue()
	{
		return value;
	}
};
