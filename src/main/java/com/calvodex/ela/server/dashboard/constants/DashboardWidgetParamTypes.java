/*
 * Maps the widget parameter types to the codes 0 to 3. getType scans the constants for a matching
 * code and throws IllegalArgumentException when none matches.
 */
package com.calvodex.ela.server.dashboard.constants;

public enum DashboardWidgetParamTypes {
	NORMAL(0),
	REQUEST(1),
	SESSION(2),
	JSON_OBJECT(3)
	;
	
	public static DashboardWidgetParamTypes getType(int paramType) {
		for(DashboardWidgetParamTypes type : DashboardWidgetParamTypes.class.getEnumConstants()) {
			if(type.getValue()==paramType) {
				return type;
			}
		}
		throw new IllegalArgumentException("Invalid type");
	}
	
	public int getValue() {
		return this.value;
	}
	int value;
	DashboardWidgetParamTypes(int value) {
		this.value= value;
	}
}
