/*
 * Names the XML elements, attributes and criteria type values that CustomPatternXmlReader reads
 * when turning a custom pattern file into pattern criteria. The top-level strings are element tag
 * names, and each nested class groups the attribute names of one element. CriteriaTypes lists the
 * values accepted in the TYPE attribute of a criteria element.
 */
package com.calvodex.dsp.riskanalysis.server.dlp;

public class CustomPatternXmlKeys
{
	public static final String ROOT_ELEMNET = "customPatternGroup";
	public static final String CUSTOM_PATTERN = "customPattern";
	public static final String PATTERN_CRITERIA = "patternCriteria";
	public static final String EQUAL_CHAR = "equalChar";
	public static final String RANGE_CHAR = "rangeChar";
	public static final String IN_CHAR = "inChar";
	public static final String IN_STRING="inString";

	public static class CustomPatternAttributes
	{
		public static final String NAME = "NAME";
		public static final String VALIDATION = "VALIDATION";
		public static final String WORD_BOUNDARY_START = "WORD_BOUNDARY_START";
		public static final String WORD_BOUNDARY_END = "WORD_BOUNDARY_END";

	}

	/**
	 * The reader takes these from each criteria element, parsing MIN_CHAR and MAX_CHAR as integers
	 * and reading IS_OPTIONAL as a case-insensitive true.
	 */
	public static class CriteriaAttribute
	{
		public static final String TYPE = "TYPE";
		public static final String MIN_CHAR = "MIN_CHAR";
		public static final String MAX_CHAR = "MAX_CHAR";
		public static final String IS_OPTIONAL = "IS_OPTIONAL";

	}


	public static class EqualCharAttribute
	{
			public static final String VALUE = "VALUE";
	}
	public static class INCharAttribute
	{
			public static final String VALUE = "VALUE";
	}
	/**
	 * Each rangeChar element supplies one start and one end character, and each must be exactly
	 * one character long.
	 */
	public static class RangeCharAttribute
	{
			public static final String START_VALUE = "START_VALUE";
			public static final String END_VALUE = "END_VALUE";
	}
	public static class InStringAttribute
	{
		public static final String VALUE = "VALUE";
	}
	/**
	 * The reader compares the upper-cased TYPE against these values. The four RANGE_ types map to
	 * preset ranges and read no child elements.
	 */
	public static class CriteriaTypes
	{
		public static final String RANGE_NUMERIC = "RANGE_NUMERIC";
		public static final String RANGE_ALPHA_NUMERIC = "RANGE_ALPHA_NUMERIC";
		public static final String RANGE_ALPHA = "RANGE_ALPHA";
		public static final String RANGE_ASCII = "RANGE_ASCII";
		public static final String CHAR_EQUAL = "CHAR_EQUAL";
		public static final String CHAR_IN = "CHAR_IN";
		public static final String CHAR_RANGE = "CHAR_RANGE";
		public static final String FIXED_LENGTH_STRING_IN = "FIXED_LENGTH_STRING_IN";
	}
}
