package com.calvodex.dsp.riskanalysis.pattern.constant;

/**
 * This class hold custom pattern verification search type. This custom pattern verification type is depends on
 * CustomPatternConstant class value.
 */
public enum CustomPatternSearchType {

	/**
	 * Each constant needs its own branch in CharValidatorManager, or getValidator throws.
	 */
	CHAR_EQUAL,
	CHAR_IN,
	CHAR_RANGE,
	DATE,
	FIXED_LENGTH_STRING_IN,
	RANGE_ALPHA_ONLY,
	RANGE_ALPHA_NUMERIC_ONLY,
	RANGE_NUMERIC_ONLY,
	RANGE_ASCII_ONLY;
}
