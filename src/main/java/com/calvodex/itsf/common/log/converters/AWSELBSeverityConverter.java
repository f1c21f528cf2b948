/*
 * Maps an ELB HTTP status code to a severity: 200 gives INFORMATION, 401, 403 and 409 give
 * WARNING, and every other status gives FAILURE.
 */
package com.calvodex.itsf.common.log.converters;

import com.calvodex.itsf.common.provider.ImplProvider;

import org.json.JSONException;

public class AWSELBSeverityConverter implements DataConverter {

	private static AWSELBSeverityConverter awselbSeverityConverter = null;

	public static AWSELBSeverityConverter getInstance() {
		if (awselbSeverityConverter == null) {
			awselbSeverityConverter = new AWSELBSeverityConverter();
		}
		return awselbSeverityConverter;
	}

	@Override
	public Object convert(Object data) throws JSONException {
		SeverityConverter severityConverter = ImplProvider.getSeverityConverter();
		// The cast needs an Integer; any other type throws ClassCastException.
		int httpStatus = (int) data;
		switch (httpStatus) {
		case 200:
			return severityConverter.getSeverity(SeverityConverter.INFORMATION);
		case 403:
		case 401:
		case 409:
			return severityConverter.getSeverity(SeverityConverter.WARNING);
		// Includes other 2xx and 3xx codes, so 204 gives FAILURE.
		default:
			return severityConverter.getSeverity(SeverityConverter.FAILURE);
		}
	}

}
