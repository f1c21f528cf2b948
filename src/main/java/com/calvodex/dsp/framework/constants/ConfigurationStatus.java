/*
 * Maps a stored integer to a configuration state that carries an i18n key and a severity. toString
 * returns the key, so name() must be used to get the constant's name.
 */
package com.calvodex.dsp.framework.constants;

public enum ConfigurationStatus {
	ENABLED("fap.common.text.filter_link.enabled", 2, 1), DISABLED("fap.common.text.filter_link.disabled", 0, 2), NOT_CONFIGURED("dsp.common.not_configured", 3, 3), DISABLED_LICENSE_ISSUE("fap.common.text.filter_link.disabled_due_to_licensing", 0, 4);

	private String i18nKey = null;
	private int severity;
	private int value;

	private ConfigurationStatus(String key, int severity, int value) {
		this.i18nKey = key;
		this.severity = severity;
		this.value = value;
	}

	@Override
	public String toString() {
		return this.i18nKey;
	}

	public int getSeverity() {
		return this.severity;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Only 1, 2 and 4 match. 3, like 0 or any other value, gives NOT_CONFIGURED.
	 */
	public static ConfigurationStatus getConfigurationStatus(int status) {
		if (status == 1) {
			return ENABLED;
		} else if (status == 2) {
			return DISABLED;
		} else if (status == 4) {
			return DISABLED_LICENSE_ISSUE;
		}
		return NOT_CONFIGURED;
	}
}
