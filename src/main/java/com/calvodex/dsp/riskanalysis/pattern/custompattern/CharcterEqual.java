package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternConstant;

import java.util.HashMap;

/**
 * This class represents the equal character validator. This class will validate the character against the
 * character value such as '=', '@', '#'. Rank attribute will be 1, because one category
 * is having one possible character.
 */
class CharcterEqual extends CharValidator {

	char validateChar;

	public CharcterEqual(HashMap<String, Object> values) {
		super(values);
		// The key must hold a Character, and a missing key throws on unboxing. The rank is 1
		// because only one character matches.
		validateChar = (Character) values.get(CustomPatternConstant.EQUAL_CHAR);
		setRank(1);
	}

	@Override
	public boolean validateChar(char ch) {
		return ch == validateChar;
	}
}
