/*
 * Holds the label names of log record fields, and a list of the field names whose values are
 * numbers.
 */
package com.calvodex.ela.server.common.constants;

import java.util.Arrays;
import java.util.List;

/**
 * Place to store constants relating to log fields
 * Examples: MESSAGE, TYPE, USERNAME
 */
public class FieldConstants {

	public static final String MESSAGE_LABEL = "MESSAGE";
	public static final String EVENTID_LABEL = "EVENTID";
	public static final String TYPE_LABEL = "TYPE";

	public static final String FACILITY_LABEL = "FACILITY";
	public static final String SEVERITY_LABEL = "SEVERITY";

	public static final String SOURCE_LABEL = "SOURCE";

	public static final String USERNAME_LABEL = "USERNAME";

	/**
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException; the entries are upper case and ENTRY ID contains a space.
	 */
	public static final List<String> NUMBER_TYPE_FIELDS = Arrays.asList("EVENTID", "SESSIONID", "ENTRY ID", "RETURNCODE", "DOCID","PORT","SIZE","PRINTEDPAGES","SPOOLERWAITTIME");

}
