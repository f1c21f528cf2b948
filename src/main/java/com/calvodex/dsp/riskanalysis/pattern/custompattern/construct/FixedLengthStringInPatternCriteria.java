/*
 * Describes a segment that matches one string from a list in which every string has exactly the
 * criterion's minimum length. addString rejects a wrong length with an Error, so the minimum size
 * must be set before strings are added; the constructor keeps that order. buildRegex checks the
 * details, then joins the escaped strings as one alternation group.
 */
package com.calvodex.dsp.riskanalysis.pattern.custompattern.construct;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternSearchType;

import java.util.ArrayList;
import java.util.HashMap;

public class FixedLengthStringInPatternCriteria extends PatternCriteria {

	ArrayList<String> stringList;

	public FixedLengthStringInPatternCriteria(int minCharSize, int maxCharSize, boolean isOptional,
			String[] stringList) {
		this();
		setMinCharSize(minCharSize);
		setMaxCharSize(maxCharSize);
		setOptional(isOptional);
		addStrings(stringList);
	}

	public FixedLengthStringInPatternCriteria() {
		super(CustomPatternSearchType.FIXED_LENGTH_STRING_IN);
		stringList = new ArrayList<String>();
	}

	public void addStrings(String[] stringList) {
		for (String str : stringList) {
			addString(str);
		}
	}

	public void addString(String str) {
		// Compares against the minimum only: with min 3, "abc" is kept and "ab" throws.
		if (str.length() != getMinCharSize()) {
			throw new Error("String size not equal to total number of chars -" + str);
		}
		stringList.add(str);
	}

	public ArrayList<String> getStringList() {
		return stringList;
	}

	@Override
	public HashMap<String, Object> getPatternDetails() throws Exception {
		HashMap<String, Object> values = super.getPatternDetails();
		if (getStringList().size() < 1) {
			throw new Exception("String In list empty for " + getFinderSearchType().toString());
		}
		values.put("stringInList", getStringList());
		return values;
	}

	@Override
	public String buildRegex() throws Exception {
		getPatternDetails();

		// With strings "ab" and "a." this builds (ab|a\.), or (ab|a\.)? when the criterion is
		// optional. The bar is left out after the last entry.
		String pattern = "(";
		int len = getStringList().size();
		for (int index = 0; index < len; index++) {
			String str = getStringList().get(index);
			pattern += PatternCriteriaUtil.getRegexString(str);
			if (index + 1 != len) {
				pattern += "|";
			}
		}
		pattern += ")";
		return (isOptional()) ? (pattern + "?") : pattern;
	}

}
