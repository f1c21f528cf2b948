/*
 * Holds string constants for log formats: a count marker key and, in ColumnConstants, column names
 * whose values equal their constant names.
 */
package com.calvodex.itsf.common.logformats.constants;

/**
 * This constants class contains constant strings and other values related to
 * Log Formats
 * 
 * 
 */
public class LogFormatsConstants {

	public static final String CUSTOM_LOG_FORMAT_COUNT_MARKER = "CUSTOM_LOG_FORMAT_COUNT_MARKER";
	
	/**
	 * Contains column name constants for log format tables
	 * 
	 *
	 */
	public static class ColumnConstants {
		/**
		 * First group names log format table columns; FORMAT_ID, FORMAT_NAME, FORMAT_DESC,
		 * USER_DEFINED and IS_FILE_IMPORT_SUPPORTED are Parser_LogFormats columns that
		 * LogFormatUtil queries by string literals, so changing a value here does not change those
		 * queries.
		 */
		public static final String FORMAT_ID = "FORMAT_ID";
		public static final String FORMAT_NAME = "FORMAT_NAME";
		public static final String FORMAT_DESC = "FORMAT_DESC";
		public static final String USER_DEFINED = "USER_DEFINED";
		public static final String FILE_NAME = "FILE_NAME";
		public static final String IS_PRIMARY = "IS_PRIMARY";
		public static final String IS_REGENERATE = "IS_REGENERATE";
		public static final String IS_AGENT_SUPPORTED = "IS_AGENT_SUPPORTED";
		public static final String MULTILINE = "MULTILINE";
		public static final String IS_FILE_IMPORT_SUPPORTED = "IS_FILE_IMPORT_SUPPORTED";
		public static final String LOG_PREFIX = "LOG_PREFIX";
		public static final String CATEGORY_ID = "CATEGORY_ID";
		
		

		/**
		 * Second group names display, description, identity and locale columns; LOCALE_ID and
		 * LOCALE match the Parser_Locale columns read by LogFormatUtil.getLocaleId.
		 */
		public static final String FORMAT_DISPLAYNAME = "FORMAT_DISPLAYNAME";
		public static final String FORMAT_DESCRIPTION = "FORMAT_DESCRIPTION";
		public static final String FORMAT_IDENTITY = "FORMAT_IDENTITY";
		public static final String LOCALE_ID = "LOCALE_ID";
		public static final String LOCALE = "LOCALE";
	}
}
