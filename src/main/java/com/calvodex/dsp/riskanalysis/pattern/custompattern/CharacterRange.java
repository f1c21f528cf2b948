package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternConstant;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents the characters range validator. Validator may have one or more character ranges.
 * This character range specified by start and end range covered continuous character group. If validator has
 * more than one character range, then highest range category will have more number of character intersection
 * than the other. Typically, this category will produce more number of false positives. So, rank will be
 * two time of range list size.This class check the range list property and check each character against with
 * the property.
 */
class CharacterRange extends CharValidator {

	private char startRange[];
	private char endRange[];
	private int rangeLenth;

	protected CharacterRange(HashMap<String, Object> values) {
		this(values, Boolean.FALSE);
	}

	/**
	 * Predefined subclasses pass true to skip the range list, and they set their own rank and
	 * validateChar.
	 */
	protected CharacterRange(HashMap<String, Object> values, Boolean isPredefinded) {
		super(values);
		if (!isPredefinded) {
			ArrayList<HashMap<String, Object>> rangeList = (ArrayList<HashMap<String, Object>>) values
					.get(CustomPatternConstant.RANGE_LIST);
			// Without a range list, rangeLenth stays 0, so the rank is 0 and validateChar rejects
			// every character.
			if (rangeList != null) {
				startRange = new char[rangeList.size()];
				endRange = new char[rangeList.size()];
				rangeLenth = rangeList.size();
				int index = 0;
				for (HashMap<String, Object> range : rangeList) {
					char start = (Character) range.get(CustomPatternConstant.START_RANGE);
					char end = (Character) range.get(CustomPatternConstant.END_RANGE);
					startRange[index] = start;
					endRange[index] = end;
					index++;
				}
			}
			// Two ranges, such as a-z and 0-9, give a rank of 4.
			setRank(2 * rangeLenth);
		}
	}

	@Override
	public boolean validateChar(char ch) {
		for (int index = 0; index < rangeLenth; index++) {
			// Both range ends are inclusive. The first range that holds the character wins, so
			// overlapping ranges do no harm.
			if ((ch >= startRange[index]) && (ch <= endRange[index])) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
