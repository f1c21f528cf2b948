/*
 * Lists the alert profile categories, each pairing a stored value with an i18n key for its display
 * text, and maps a stored value back to its constant.
 */
package com.calvodex.itsf.common.alert.constant;

public enum AlertProfileCategory {

	ALL_PROFILES("ALL","itsf.alert.manage_profile.all_profile"),
	PROFILE_BASED("PROFILE_BASED","itsf.alert.manage_profile.profileBasedAlerts"),
	CORRELATION_BASED("CORRELATION_BASED", "itsf.alert.manage_profile.correlationAlertProfiles");

	private String value;
	private String i18NText;

	private AlertProfileCategory(String value, String i18NText) {
		this.value = value;
		this.i18NText = i18NText;
	}

	public String getValue() {
		return value;
	}

	public String getI18NText() {
		return i18NText;
	}

	/**
	 * Matches the stored value, not the constant name, and ignores case: "correlation_based" gives
	 * CORRELATION_BASED, but "ALL_PROFILES" finds nothing because that constant's value is "ALL".
	 * Null or unmatched input returns null.
	 */
	public static AlertProfileCategory getAlertProfileCategory(String alertProfileCategory){
		AlertProfileCategory[] availableTypes = (AlertProfileCategory[]) AlertProfileCategory.class.getEnumConstants();
		for (AlertProfileCategory check : availableTypes) {
			if (check.getValue().equalsIgnoreCase(alertProfileCategory)) {
				return check;
			}
		}
		return null;
	}

}
