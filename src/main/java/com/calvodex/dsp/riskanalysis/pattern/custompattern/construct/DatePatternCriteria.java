/*
 * Describes a date segment of a custom pattern by keeping a size range, an optional flag and a
 * date pattern string. getPatternDetails adds that string, under "rangeCharList", to the map the
 * base class builds.
 */
package com.calvodex.dsp.riskanalysis.pattern.custompattern.construct;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternSearchType;

import java.util.HashMap;

public class DatePatternCriteria extends PatternCriteria {

	private String stringPattern;

	public DatePatternCriteria(int minCharSize, int maxCharSize, boolean isOptional, String datePattern) {
		// Runs the no-arg constructor first so the search type is DATE before the sizes are set.
		// Each size setter accepts only one call.
		this();
		setMinCharSize(minCharSize);
		setMaxCharSize(maxCharSize);
		setOptional(isOptional);
		setDatePattern(datePattern);
	}

	public DatePatternCriteria() {
		super(CustomPatternSearchType.DATE);
	}

	public void setDatePattern(String pattern) {
		this.stringPattern = pattern;
	}

	public String getDatePattern() {
		return stringPattern;
	}

	@Override
	public HashMap<String, Object> getPatternDetails() throws Exception {
		HashMap<String, Object> values = super.getPatternDetails();
		if (getDatePattern() == null) {
			throw new Exception("Date pattern not set for the " + getFinderSearchType().toString());
		}
		values.put("rangeCharList", getDatePattern());
		return values;
	}

	@Override
	public String buildRegex() throws Exception {
		return null;
	}

}
