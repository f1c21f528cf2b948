/*
 * Orders severity from CRITICAL (0) to NO_COLOR (3). getValue returns that number, which equals
 * each constant's ordinal.
 */
package com.calvodex.dsp.framework.constants;

public enum StatusSeverityStage {
	CRITICAL(0), ATTENTION(1), NORMAL(2), NO_COLOR(3);

	private Integer severityRange;

	private StatusSeverityStage(Integer severityRange) {
		this.severityRange = severityRange;
	}

	public Integer getValue() {
		return this.severityRange;
	}

}
