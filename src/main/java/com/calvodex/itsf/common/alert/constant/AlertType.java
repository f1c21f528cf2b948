/*
 * Lists the alert types, each with a stored value and an i18n key for its display text, and
 * resolves a stored value to its type, falling back to CUSTOM.
 */
package com.calvodex.itsf.common.alert.constant;

public enum AlertType {

	PRE_DEFINED("PRE_DEFINED","itsf.alert.type.predefined"),
	CUSTOM("CUSTOM","itsf.alert.type.custom"),
	COMPLIANCE("COMPLIANCE","itsf.alert.type.compliance"),
	CORRELATION("CORRELATION","itsf.alert.type.correlation"),
	CORRELATIONACTION("CORRELATION_ACTION","itsf.alert.type.correlationaction"),
	DEFAULT_THREAT("DEFAULT_THREAT","itsf.alert.type.default_threat"),
	DEFAULT_ALERT("DEFAULT_ALERT","itsf.alert.type.default_alert"),
	SIGMA("SIGMA","itsf.alert.type.sigma");
	
	
	private String value;
	private String i18NText;

	private AlertType(String value, String i18NText) {
		this.value = value;
		this.i18NText = i18NText;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getI18NText() {
		return i18NText;
	}

	/**
	 * Compares the input with each stored value, ignoring case. Null or unknown input yields
	 * CUSTOM rather than null. "CORRELATIONACTION" also yields CUSTOM, since that constant's value
	 * is "CORRELATION_ACTION".
	 */
	public static AlertType getAlertType(String alertType){
		AlertType[] availableTypes = (AlertType[]) AlertType.class.getEnumConstants();
		for (AlertType check : availableTypes) {
			if (check.getValue().equalsIgnoreCase(alertType)) {
				return check;
			}
		}
		return CUSTOM;
	}

}
