/*
 * Enumerates the two param targets, each paired with the numeric code used to look it up.
 */
package com.calvodex.itsf.common.dashboard.constants;

public enum DashboardWidgetParamTarget
{ REQUEST(1), RESPONSE(2);
	
	int value;
	
	DashboardWidgetParamTarget(int value)
	{
		this.value = value;
	}
	
	/**
	 * Walks every constant for a matching code; 1 gives REQUEST, 2 gives RESPONSE, anything else
	 * throws IllegalArgumentException.
	 */
	public  DashboardWidgetParamTarget getTarget(int value)
	{
		for(DashboardWidgetParamTarget target : DashboardWidgetParamTarget.class.getEnumConstants())
		{
			if(target.getValue() == value)
			{
				return target;
			}
		}
		throw new IllegalArgumentException("Invalid target");
	}
	
	public int getValue()
	{
		return value;
	}
};
