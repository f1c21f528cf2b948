package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import java.util.HashMap;

/**
 * This class representing letter validator. This class will check character between a-z and A-Z. This class extend the
 * character range and its implementation.
 */
class CharacterRangeAlpha extends CharacterRange {

	public CharacterRangeAlpha(HashMap<String, Object> values) {
		super(values, Boolean.TRUE);
		setRank(getNoOfChar() + getNoOfOptionalChar());
	}

	@Override
	public boolean validateChar(char ch) {
		return ((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'));
	}
}
