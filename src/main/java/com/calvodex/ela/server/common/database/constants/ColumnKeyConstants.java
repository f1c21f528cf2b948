/*
 * Holds shared string keys: underscore-prefixed count keys for totals, errors, warnings, others
 * and failures, plus the key for a disabled row.
 */
package com.calvodex.ela.server.common.database.constants;

public class ColumnKeyConstants {

	public static final String TOTAL_COUNT = "_TOTAL_COUNT";
	public static final String ERR_COUNT = "_ERR_COUNT";
	public static final String WARN_COUNT = "_WARN_COUNT";
	public static final String OTHERS_COUNT = "_OTHERS_COUNT";
	public static final String FAIL_COUNT = "_FAIL_COUNT";

	/**
	 * Disabled Row
	 */
	public static final String DISABLEDROW = "disabledRow";
}
