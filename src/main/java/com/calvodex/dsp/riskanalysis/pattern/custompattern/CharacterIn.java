package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This class represents the character in validator. This class will validate the character against the given
 * list of possible characters. This class will use binary search
 * for validating the character. And also this class will check minimum and maximum character range of list value before
 * validation.
 */
class CharacterIn extends CharValidator {

	char charList[] = null;
	char minChar, maxchar;

	public CharacterIn(HashMap<String, Object> values) {
		super(values);
		ArrayList<Character> characterList = (ArrayList<Character>) values.get(CustomPatternConstant.IN_LIST);
		charList = new char[characterList.size()];
		int index = 0;
		for (Character ch : characterList) {
			charList[index++] = ch;
		}
		// binarySearch needs the sorted array, and the minimum and maximum then give a quick
		// reject. An empty list throws on charList[0], and a null element throws on unboxing.
		Arrays.sort(charList);
		minChar = charList[0];
		maxchar = charList[charList.length - 1];
	}

	@Override
	public boolean validateChar(char ch) {
		if (ch < minChar || ch > maxchar) {
			return Boolean.FALSE;
		}
		return Arrays.binarySearch(charList, ch) >= 0;
	}
}
