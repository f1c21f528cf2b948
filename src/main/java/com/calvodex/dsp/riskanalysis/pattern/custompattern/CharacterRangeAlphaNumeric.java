package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import java.util.HashMap;

/**
 * This class representing letter and number validator. This class will check character between a-z, A-Z and 0-9. This
 * class extend the character range and its implementation.
 */
class CharacterRangeAlphaNumeric extends CharacterRange {

	public CharacterRangeAlphaNumeric(HashMap<String, Object> values) {
		super(values, Boolean.TRUE);
		setRank(getNoOfChar() + getNoOfOptionalChar());
	}

	@Override
	public boolean validateChar(char ch) {
		return ((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= '0') && (ch <= '9'));
	}
}
