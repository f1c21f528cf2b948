/*
 * Turns an error code into the properties the REST layer answers with, by a linear scan of a table
 * that pairs each code with a resource key. Unknown codes and null both fall back to the
 * unexpected error key. Both overloads share one path, and SEVERITY is SEVERE whatever the code.
 */
package com.calvodex.adssp.server.api;

import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;

import java.util.Properties;

/**
 * Status of the error codes that the product's REST API and the integrated products answer with:
 * SEVERITY, STATUS_MESSAGE (a resource key) and ERROR_CODE. An unknown code gets the unexpected
 * error message, so there is always a message to show.
 */
public class ADSSPAPIErrorHandler implements RestAPIErrorHandler {

	/**
	 * Codes are compared as exact strings, so "1" does not match "00000001".
	 */
	public static final String NO_PRODUCT_CONFIGURED = "00000001";
	public static final String SERVICE_UNAVILABLE = "00000002";
	public static final String HSKEY_AUTH_FAILED = "00000003";
	public static final String NO_USER_FOUND = "00000004";
	public static final String NO_DOMAIN_ACCESS = "00000005";
	public static final String API_NOT_FOUND = "00000006";
	public static final String INVALID_PARAMS = "00000007";
	public static final String USER_NOT_AUTH = "00000008";
	public static final String ACCESS_DENIED = "00000009";
	public static final String DOMAIN_NOT_FOUND = "00000010";
	public static final String DEMO_RESTRICTION = "00000014";

	/**
	 * Each row pairs a code with its resource key; the scan does not stop at a match, so if a code
	 * appeared twice the last row would win.
	 */
	private static final String[][] MESSAGES = {
		{NO_PRODUCT_CONFIGURED, "ads.restapi.error.no_product_configured"},
		{SERVICE_UNAVILABLE, "ads.restapi.error.service_unavailable"},
		{HSKEY_AUTH_FAILED, "ads.restapi.error.hskey_auth_failed"},
		{NO_USER_FOUND, "ads.restapi.error.no_user_found"},
		{NO_DOMAIN_ACCESS, "ads.restapi.error.no_domain_access"},
		{API_NOT_FOUND, "ads.restapi.error.api_not_found"},
		{INVALID_PARAMS, "ads.restapi.error.invalid_params"},
		{USER_NOT_AUTH, "ads.restapi.error.user_not_authorized"},
		{ACCESS_DENIED, "adssp.common.error.access_denied"},
		{DOMAIN_NOT_FOUND, "adssp.domain_user.workflow.error.domain_not_found"},
		{DEMO_RESTRICTION, "adssp.common.exception.demo_mode_failure"},
	};

	public Properties getErrorProperties(String errorCode) {
		return getErrorProperties(errorCode, null);
	}

	public Properties getErrorProperties(String errorCode, Properties params) {
		String message = "adssp.common.text.unexpected_error";
		for (String[] codeAndMessage : MESSAGES) {
			// Calling equals on the table's code means a null errorCode simply matches nothing and
			// keeps the default key.
			if (codeAndMessage[0].equals(errorCode)) {
				message = codeAndMessage[1];
			}
		}
		Properties props = new Properties();
		props.put("SEVERITY", "SEVERE");
		props.put("STATUS_MESSAGE", message);
		// A null code leaves ERROR_CODE out, since Properties rejects null values.
		if (errorCode != null) {
			props.put("ERROR_CODE", errorCode);
		}
		return props;
	}
}
