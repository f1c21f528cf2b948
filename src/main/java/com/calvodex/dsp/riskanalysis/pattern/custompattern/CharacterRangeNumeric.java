package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import java.util.HashMap;

/**
 * This class representing number validator. This class will check character between 0-9. This class extend the character
 * range and its implementation.
 */
class CharacterRangeNumeric extends CharacterRange {

	public CharacterRangeNumeric(HashMap<String, Object> values) {
		super(values, Boolean.TRUE);
		// The rank grows with the allowed length. For example, 4 mandatory plus 2 optional
		// characters give a rank of 6.
		setRank(getNoOfChar()+getNoOfOptionalChar());
	}

	@Override
	public boolean validateChar(char ch) {
		return ((ch >= '0') && (ch <= '9'));
	}
}
