/*
 * Maps a Salesforce event log code to a severity by substring match. Empty values and codes
 * containing none of the letters give INFORMATION. A code containing "U" or "N" gives WARNING,
 * checked before "F" or "A", which give ERROR rather than FAILURE.
 */
package com.calvodex.itsf.common.log.converters;

import com.calvodex.itsf.common.logcollection.util.LogIndexerUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.StringUtil;

import org.json.JSONException;

public class SalesforceEventLogSeverityConverter implements DataConverter {

	private static final String[] WARNING_ERRORS = { "U", "N" };

	private static final String[] FAILURE_ERRORS = { "F", "A" };

	private static SalesforceEventLogSeverityConverter salesforceEventLogSeverityConverter = null;

	public static SalesforceEventLogSeverityConverter getInstance() {
		if (salesforceEventLogSeverityConverter == null) {
			salesforceEventLogSeverityConverter = new SalesforceEventLogSeverityConverter();
		}
		return salesforceEventLogSeverityConverter;
	}

	@Override
	public Object convert(Object data) throws JSONException {
		SeverityConverter severityConverter = ImplProvider.getSeverityConverter();
		String errorCode = data.toString();
		if (!LogIndexerUtil.EMPTY_VALUES.contains(errorCode)) {
			// Substring matching means any longer code containing one of these letters also
			// matches, e.g. "NA" gives WARNING because warnings are checked first.
			if (StringUtil.containsAny(errorCode, WARNING_ERRORS)) {
				return severityConverter.getSeverity(SeverityConverter.WARNING);
			}
			if (StringUtil.containsAny(errorCode, FAILURE_ERRORS)) {
				return severityConverter.getSeverity(SeverityConverter.ERROR);
			}
		}
		return severityConverter.getSeverity(SeverityConverter.INFORMATION);
	}

}
