/*
 * Turns each severity kind into its upper-case name; an unknown kind gives "INFORMATION".
 */
package com.calvodex.itsf.common.log.converters;

public class SeverityStringConverter implements SeverityConverter {

	public String getSeverity(int severityType) {
		switch (severityType) {
			case WARNING:
				return "WARNING";
			case FAILURE:
				return "FAILURE";
			case ERROR:
				return "ERROR";
			case INFORMATION:
			default:
				return "INFORMATION";
		}
	}

}
