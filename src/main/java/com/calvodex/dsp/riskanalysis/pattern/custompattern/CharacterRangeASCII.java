package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import java.util.HashMap;

/**
 * This class representing ASCII character range validator. This class will check character between 0-127 range. This
 * class extend the character range and its implementation.
 */
class CharacterRangeASCII extends CharacterRange {

	protected CharacterRangeASCII(HashMap<String, Object> values) {
		super(values, Boolean.TRUE);
		// The rank is fixed at 1, and the range list is never read.
		setRank(1);
	}

	@Override
	public boolean validateChar(char ch) {
		// Both ends are inclusive.
		return ((ch >= 0) && (ch <= 127));
	}
}
