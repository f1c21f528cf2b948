/*
 * Describes a segment that matches characters from a set, repeated within a size range. Characters
 * can be added in bulk or one at a time. getPatternDetails refuses an empty set before listing the
 * set under "inList", and buildRegex turns it into an escaped character class with a count.
 */
package com.calvodex.dsp.riskanalysis.pattern.custompattern.construct;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternSearchType;

import java.util.ArrayList;
import java.util.HashMap;

public class InPatternCriteria extends PatternCriteria {

	ArrayList<Character> charList;

	public InPatternCriteria(int minCharSize, int maxCharSize, boolean isOptional, ArrayList<Character> charList) {
		this();
		setMinCharSize(minCharSize);
		setMaxCharSize(maxCharSize);
		setOptional(isOptional);
		addCharacters(charList);
	}

	public InPatternCriteria() {
		super(CustomPatternSearchType.CHAR_IN);
		charList = new ArrayList<Character>();
	}

	public void addCharacters(ArrayList<Character> charList) {
		// Copies the elements into this criterion's own list, so later changes to the passed list
		// do not reach it.
		this.charList.addAll(charList);
	}

	public void addCharacter(char ch) {
		charList.add(ch);
	}

	public ArrayList<Character> getCharactersList() {
		return charList;
	}

	@Override
	public HashMap<String, Object> getPatternDetails() throws Exception {
		HashMap<String, Object> values = super.getPatternDetails();
		if (getCharactersList().size() < 1) {
			throw new Exception("In list is empty for " + getFinderSearchType().toString());
		}
		values.put("inList", getCharactersList());
		return values;
	}

	@Override
	public String buildRegex() throws Exception {
		getPatternDetails();
		// Each member is escaped inside the class: the set a, '.', b with sizes 2..2 gives
		// [a\.b]{2}.
		String pattern = "[";
		for (Character ch : getCharactersList()) {
			pattern += PatternCriteriaUtil.getRegexCharacter(ch);
		}
		pattern += "]";

		if (getMinCharSize() == getMaxCharSize()) {
			pattern += "{" + getMinCharSize() + "}";
		} else {
			pattern += "{" + getMinCharSize() + " , " + getMaxCharSize() + "}";
		}
		return (isOptional()) ? (pattern + "?") : pattern;
	}

}
