/*
 * Maps the stored install-type codes 1 and 2 to enum constants, and back through getValue.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.constants;

public enum LCConfigurationType {
	MANUALINSTALL(1),
	HTTPREQUEST(2);

	private int value = 0;

	public static LCConfigurationType get(int value){
		LCConfigurationType[] status = LCConfigurationType.class.getEnumConstants();
		for(LCConfigurationType stat: status){
			if(stat.getValue() == value){
				return stat;
			}
		}
		// Any unmatched code falls back here, so get(5) returns MANUALINSTALL rather than null.
		return MANUALINSTALL;
	}

	LCConfigurationType(int value) {
		setValue(value);
	}
	public int getValue() { return value; }
	private void setValue(int value) { this.value = value; }
}
