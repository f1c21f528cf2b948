/*
 * Describes a run of one repeated character and turns it into either a detail map for a validator
 * or a regex with a quantifier. buildRegex calls getPatternDetails first, so an unset or inverted
 * size range throws before any text is built.
 */
package com.calvodex.dsp.riskanalysis.pattern.custompattern.construct;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternSearchType;

import java.util.HashMap;

public class EqualsPatternCriteria extends PatternCriteria {

	private char equalChar;

	public EqualsPatternCriteria(int minCharSize, int maxCharsize, boolean isOptional, char equalChar) {
		super(CustomPatternSearchType.CHAR_EQUAL, minCharSize, maxCharsize, isOptional);
		setEqualChar(equalChar);
	}

	public EqualsPatternCriteria() {
		super(CustomPatternSearchType.CHAR_EQUAL);
	}

	public Character getEqualChar() {
		return equalChar;
	}

	public void setEqualChar(char equalChar) {
		this.equalChar = equalChar;
	}

	@Override
	public HashMap<String, Object> getPatternDetails() throws Exception {
		HashMap<String, Object> values = super.getPatternDetails();
		if (getEqualChar() == null) {
			throw new Exception("Equal char not set for the " + getFinderSearchType().toString());
		}
		values.put("equalChar", getEqualChar());
		return values;
	}

	@Override
	public String buildRegex() throws Exception {
		getPatternDetails();
		// Escapes regex metacharacters, so '.' becomes \. here.
		String pattern = PatternCriteriaUtil.getRegexCharacter(getEqualChar());
		// Equal bounds give an exact count: 'x' with 3..3 yields x{3}, 'x' with 2..4 yields
		// x{2,4}, and an optional criterion appends ?, giving x{2,4}?.
		if (getMinCharSize() == getMaxCharSize()) {
			pattern += "{" + getMinCharSize() + "}";
		} else {
			pattern += "{" + getMinCharSize() + "," + getMaxCharSize() + "}";
		}
		return (isOptional()) ? (pattern + "?") : pattern;
	}
}
