package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternConstant;
import com.calvodex.dsp.riskanalysis.pattern.search.Trie;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class will validate the string against the Trie data structure for checking presence. Validator limitation is all
 * string will should have same length. But, Trie structure support just like keyword match.
 * This validator does not support optional character checking. So index of start and end will use to find index of
 * string from the Trie data structure.
 */
class FixedLengthStringsIn extends CharValidator {

	Trie trie = null;
	ArrayList<String> stringList = null;

	public FixedLengthStringsIn(HashMap<String, Object> values) {
		super(values);
		// Configuration errors throw Error rather than Exception, so a catch of Exception lets
		// them through. Every string must be exactly noOfChar long.
		if (getNoOfOptionalChar() != 0) {
			throw new Error("Optional char not supported for FixedLengthStringsIn");
		}
		stringList = (ArrayList<String>) values.get(CustomPatternConstant.STRING_IN_LIST);
		trie = new Trie(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
		for (String str : stringList) {
			if (str.length() == getNoOfChar()) {
				trie.addText(str);
			} else {
				throw new Error("String length is not equal to number of char size");
			}
		}
	}

	@Override
	public boolean validate(char[] arr, int startIndex, int endIndex) {
		int index[] = trie.containText(arr, startIndex, endIndex);
		// A first index of -1 from the trie means no match. The length rules of the base class are
		// not applied here.
		return index[0] != -1;
	}

	@Override
	public boolean validateChar(char ch) {
		// Accepting every character makes getEndIndex and getStartIndex move exactly noOfChar
		// positions.
		return Boolean.TRUE;
	}
}
