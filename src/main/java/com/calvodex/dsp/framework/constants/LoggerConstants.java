/*
 * Ties each enum constant to a fixed logger name string, set once in the constructor and returned
 * by getValue.
 */
package com.calvodex.dsp.framework.constants;

public enum LoggerConstants {
	DSP_FRAMEWORK_LOGGER("DSPFrameworkLogger"),
	RISK_ANALYSIS_LOGGER("RiskAnalysisLogger"),
	SERVEROUT_LOGGER("com.adventnet"),
	REPORT_LOGGER("ReportLogger"),
	NOTIFICATION_LOGGER("NotificationLogger"),
	SCHEDULE_REPORT_LOGGER("ScheduleReportLogger"),
	CLIENT_LOGGER("ClientLogger"),
	AGENT_LOGGER("AgentLogger"),
	ADSM_LOGGER("ADSMLogger"),
	DELEG_LOGGER("DelegLogger"),
	EVENT_LOGGER("EventLogger"),
	SYSENVOUT_LOGGER("com.adventnet.mfw.Starter"),
	ADMIN_LOGGER("AdminLogger"),
	/**
	 * Returns the same string as RISK_ANALYSIS_LOGGER from getValue, yet the two constants stay
	 * unequal under both == and equals.
	 */
	RISKANALYSIS_LOGGER("RiskAnalysisLogger"),
	ENDPOINT_LOGGER("EndpointLogger");
	private final String value;

	private LoggerConstants(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
