/*
 * Severity levels of an alert profile, each pairing the text stored in the database with the i18n
 * key of its display label; the lookup maps stored text back to its constant.
 */
package com.calvodex.itsf.common.alert.constant;

public enum AlertProfileSeverity {

	CRITICAL("CRITICAL","itsf.alert.severity.critical"),
	TROUBLE("TROUBLE","itsf.alert.severity.trouble"),
	ATTENTION("ATTENTION","itsf.alert.severity.attention");

	private final String value;
	private final String i18NText;

	private AlertProfileSeverity(String value, String i18NText) {
		this.value = value;
		this.i18NText = i18NText;
	}

	/**
	 * The value stored in ALERT_SEVERITY.
	 */
	public String getValue() {
		return value;
	}

	public String getI18NText() {
		return i18NText;
	}

	/**
	 * Matching ignores case. Returns null when nothing matches, including null input.
	 */
	public static AlertProfileSeverity getAlertProfileSeverity(String alertProfileSeverity){
		// Scans the constants in declaration order, so a stored "trouble" still finds TROUBLE.
		for (AlertProfileSeverity check : values()) {
			if (check.getValue().equalsIgnoreCase(alertProfileSeverity)) {
				return check;
			}
		}
		return null;
	}

}
