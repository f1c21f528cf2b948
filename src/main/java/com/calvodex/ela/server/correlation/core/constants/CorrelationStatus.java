/*
 * Maps a rule's numeric status to an enum constant, with ENABLE carrying 1 and DISABLE carrying 0.
 */
package com.calvodex.ela.server.correlation.core.constants;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

public enum CorrelationStatus {
	ENABLE(1l),DISABLE(0l);
	
	private Long value = null;
	
	public Long getValue() {
		return value;
	}

	private CorrelationStatus(Long value) {
		this.value = value;
	}

	/**
	 * Only exactly 1 gives ENABLE; every other number, such as 0, 2 or -1, gives DISABLE.
	 */
	public static CorrelationStatus getStatus(long sev) throws BaseStatusCode{
		if(sev == 1l) 
			return ENABLE;
		else
			return DISABLE;
	}

}
