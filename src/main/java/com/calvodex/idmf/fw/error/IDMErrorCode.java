/*
 * Lists framework error conditions, each pairing a short code string returned by getMessage with a
 * resource bundle key that getI18nMsg resolves to localized text through the I18N bundle. Every
 * constant shown uses the two-argument constructor, so each has a bundle key.
 */
package com.calvodex.idmf.fw.error;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.logging.Logger;

public enum IDMErrorCode {
	USER_ACCESS_DENIED("USER_ACCESS_DENIED","idmf.exception.common.access_denied"),

	USER_LIMIT_REACHED("USER_LIMIT_REACHED", "idmf.exception.license.limit_reached"),

	/**
	 * The code string need not match the constant name: this one reports USER_UPDATE_DENIED, and
	 * NO_CAP_MATCH reports NO_MATCH_FOUND.
	 */
	USER_NOT_UPDATED("USER_UPDATE_DENIED", "idmf.directory.users.cannot_update_user.status_msg"),

	POLICY_NAME_EXISTS("POLICY_NAME_EXISTS", "idmf.exception.conditional_access.configuration.policy_name_exists"),

	NO_CAP_MATCH("NO_MATCH_FOUND", "idmf.exception.conditional_access.no_policy_matched"),

	INVALID_CAP_ID("INVALID_CAP_ID", "idmf.exception.conditional_access.invalid_policy_id"),

	INVALID_FACTORS("INVALID_FACTORS", "idmf.exception.conditional_access.invalid_factors"),

	INVALID_EXPRESSION("INVALID_EXPRESSION", "idmf.exception.conditional_access.expression_parsing.invalid"),

	UPDATE_PERMISSION("UPDATE_PERMISSION", "idmf.exception.conditional_access.update_permission.denied"),

	ACCESS_DENIED("ACCESS_DENIED", "idmf.exception.conditional_access.access.denied"),

	INVALID_POLICY("INVALID_POLICY", "idmf.exception.conditional_access.invalid_policy_general");

	private final String message;

	private final String i18nMsg;

	private static Logger logger = Logger.getLogger(IDMErrorCode.class.getName());

	/**
	 * Leaves the bundle key null, so calling getI18nMsg on such a constant always throws.
	 */
	IDMErrorCode(String message) {
		this.message = message;
		this.i18nMsg = null;
	}

	IDMErrorCode(String message, String i18nMsg) {
		this.message = message;
		this.i18nMsg = i18nMsg;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Fetches the bundle before checking the key, then returns the localized text for i18nMsg;
	 * with no key it throws a generic Exception rather than returning null.
	 */
	public String getI18nMsg() throws Exception {
		final ADSResourceBundle rb= I18N.getInstance().getBundle();
		if (i18nMsg != null) {
			return rb.getString(i18nMsg);
		} else {
			throw new Exception("No Message Found.");
		}
	}
}
