/*
 * Maps numeric flags to ENABLE or DISABLE; only 1 gives ENABLE, and any other number, such as 5,
 * gives DISABLE.
 */
package com.calvodex.itsf.common.correlation.core.constants;

public enum CorrelationStatus {
    ENABLE(1l),
    DISABLE(0l);
    private Long value=null;
    CorrelationStatus(Long value){
	this.value=value;
    }
    static public CorrelationStatus getStatus(long sev){
    	if (sev == 1l) {
			return ENABLE;
		}
		return DISABLE;
    }
	public Long getValue() {
		return value;
	}

}
