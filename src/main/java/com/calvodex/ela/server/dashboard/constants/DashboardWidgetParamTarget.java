/*
 * Maps the widget parameter targets to the codes 1 and 2. getTarget is an instance method, so it
 * must be called on some constant; it returns the constant with that code or throws.
 */
package com.calvodex.ela.server.dashboard.constants;

public enum DashboardWidgetParamTarget {

	REQUEST(1),
	RESPONSE(2)	
	;
	
public DashboardWidgetParamTarget getTarget(int paramtarget) {
	for(DashboardWidgetParamTarget paraTarget : DashboardWidgetParamTarget.class.getEnumConstants()) {
		if(paraTarget.getValue()==paramtarget) {
			return paraTarget;
		}
	}
	throw new IllegalArgumentException("Invalid target");
}

int value;
private DashboardWidgetParamTarget(int value) {
	this.value = value;
}

public int getValue() {
	return this.value;
}
}
