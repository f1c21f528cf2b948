/*
 * Names four severity kinds, numbered 1 to 4, that each implementation turns into its own
 * representation.
 */
package com.calvodex.itsf.common.log.converters;

public interface SeverityConverter {

	public static final int WARNING = 1;
	public static final int FAILURE = 2;
	public static final int ERROR = 3;
	public static final int INFORMATION = 4;

	public Object getSeverity(int severityType);
}
