/*
 * Turns the four severity kinds into the syslog numbers used in SyslogSeverityConverter: warning
 * 4, failure 2 (Critical), error 3, and 6 (Information) for information or any unknown kind.
 */
package com.calvodex.itsf.common.log.converters;

public class SeverityIntegerConverter implements SeverityConverter {

	public Integer getSeverity(int severityType) {
		switch (severityType) {
			case WARNING:
				return 4;
			case FAILURE:
				return 2;
			case ERROR:
				return 3;
			case INFORMATION:
			default:
				return 6;
		}
	}

}
