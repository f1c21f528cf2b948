/*
 * Maps an AWS error code to a severity value in the form that ImplProvider's severity converter
 * produces. Empty values give INFORMATION; otherwise warning substrings are checked before failure
 * substrings, and a code matching neither gives ERROR.
 */
package com.calvodex.itsf.common.log.converters;

import com.calvodex.itsf.common.logcollection.util.LogIndexerUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.StringUtil;

import org.json.JSONException;

public class AWSCommonSeverityConverter implements DataConverter {

	protected static final String[] WARNING_ERRORS = { "nosuch", "notfound", "notpresent", "notsupported",
			"notspecified", "notpermitted", "unsupported", "missing", "exceeded", "toomany", "toolarge" };

	protected static final String[] FAILURE_ERRORS = { "invalid", "accessdenied", "malformed", "illegal", "aborted",
			"failure", "error", "exception" };

	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static AWSCommonSeverityConverter awsCommonSeverityConverter = null;

	public static AWSCommonSeverityConverter getInstance() {
		if (awsCommonSeverityConverter == null) {
			awsCommonSeverityConverter = new AWSCommonSeverityConverter();
		}
		return awsCommonSeverityConverter;
	}

	@Override
	public Object convert(Object data) throws JSONException {
		SeverityConverter severityConverter = ImplProvider.getSeverityConverter();
		String errorCode = data.toString();
		if (!LogIndexerUtil.EMPTY_VALUES.contains(errorCode)) {
			// Warnings win over failures: "notfoundexception" contains both "notfound" and
			// "exception" and gives WARNING.
			if (StringUtil.containsAny(errorCode, WARNING_ERRORS)) {
				return severityConverter.getSeverity(SeverityConverter.WARNING);
			}
			if (StringUtil.containsAny(errorCode, FAILURE_ERRORS)) {
				return severityConverter.getSeverity(SeverityConverter.FAILURE);
			}
			return severityConverter.getSeverity(SeverityConverter.ERROR);
		} else {
			return severityConverter.getSeverity(SeverityConverter.INFORMATION);
		}
	}

}
