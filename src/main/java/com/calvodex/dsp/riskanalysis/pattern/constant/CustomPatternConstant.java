/*
 * Holds the string keys and integer codes used across the pattern package. The top-level strings
 * are keys into the HashMap that CharValidator and its subclasses read in their constructors, so a
 * key's text must match the one used when that map is built. The nested classes group checksum
 * ids, query codes and finder setting keys.
 */
package com.calvodex.dsp.riskanalysis.pattern.constant;

/**
 * This class hold all custom pattern validation constants
 */
public class CustomPatternConstant {

	/**
	 * CharValidator casts the values under these three keys to Integer, Integer and Boolean and
	 * unboxes them, so a missing entry or one of another type makes construction throw.
	 */
	public static final String NO_OF_CHARS = "noOfChar";
	public static final String NO_OF_OPTIONAL_CHARS = "noOfOptionalChar";
	public static final String IS_OPTIONAL = "isOptional";
	public static final String IS_PREDEFINED = "isPredefined";
	public static final String IN_LIST = "inList";
	public static final String STRING_IN_LIST = "stringInList";
	public static final String EQUAL_CHAR = "equalChar";
	public static final String RANGE_LIST = "rangeCharList";
	public static final String START_RANGE = "startRange";
	public static final String END_RANGE = "endRange";
	public static final String DATE_FORMAT = "rangeCharList";
	public static final String CHECKSUM_ID = "checkSumId";

    public static class Checksum {

		public static final int CHINA_RESIDENT_ID_NUMBER = 1;
	}
	public static class Query {

		public static final int CHAR_ANY = 1;
		public static final int CHAR_EQUAL = 2;
		public static final int CHAR_IN = 3;
		public static final int CHAR_RANGE = 4;
		public static final int ALPHA_ONLY = 11;
		public static final int ALPHA_NUMERIC_ONLY = 12;
		public static final int NUMERIC_ONLY = 13;
		public static final int DATE = 14;
		public static final int CHECK_SUM =15;
	}

	public static class FinderIds {

		public static final String NO_OF_MIN_MATCH = "noOfMinMatch";
		public static final String NO_OF_MAX_MATCH = "noOfMaxMatch";
		public static final String SEARCH_TEXT = "searchText";
		public static final String VALIDATOR_LIST = "validatorList";
		public static final String IS_PATTERN = "isPattern";
		public static final String IS_KEYWORD = "isKeyword";
	}
}
