/*
 * Fills ${{NUMBER_n}} placeholders with the number that follows the one in the previous file name,
 * zero-padded to n digits, and orders names by the number captured from them.
 */
package com.calvodex.ela.server.common.io.file.pattern.handler;

import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class IncrementPatternHandler extends PatternHandler {

	@Override
	public String resolvePattern(DynamicPattern dynamicPattern, String oldName) throws Exception {
		String dynamicPatternValue = dynamicPattern.getDynamicPattern();
		int count = 0;
		Matcher keywordMatcher = PatternUtils.getDynamicKeywordFilePatternRegex().matcher(dynamicPatternValue);
		// Computed once before the loop, so every NUMBER key in the pattern receives the same
		// value.
		int nextNumber = getNextNumber(dynamicPatternValue, oldName);
		while (keywordMatcher.find() && count < 100) {
			String key = keywordMatcher.group(1).toUpperCase();
			if (key.startsWith("NUMBER_")) {
				// The digits after NUMBER_ set the pad width; a width of 3 with next number 8
				// formats as 008.
				int numberOfDigits = NumberUtils.toInt(key.substring(7), 0);
				dynamicPatternValue = dynamicPatternValue.replaceAll("\\$\\{\\{" + key + "\\}\\}", String.format("%0" + numberOfDigits + "d", nextNumber));
			}
			keywordMatcher.reset(dynamicPatternValue);
			count++;
		}
		if (count >= 100) {
			throw new Exception("Invalid Dynamic Pattern");
		}
		return dynamicPatternValue;
	}

	private static int getNextNumber(String dynamicPattern, String oldName) {
		int nextNumber = 0;
		// Example: the pattern log_${{NUMBER_3}} and oldName log_007 first differ at index 4,
		// where the pattern has $. The digits 007 are read there, parsed to 7 and bumped to 8. If
		// oldName is null or the names diverge elsewhere, the result is 0; no digits there gives
		// -1 + 1 = 0 too.
		if (oldName != null && StringUtils.difference(oldName, dynamicPattern).startsWith("$")) {
			int diffIndex = StringUtils.indexOfDifference(dynamicPattern, oldName);
			StringBuilder numberStringBuilder = new StringBuilder();
			for (int i = diffIndex; i < oldName.length() && StringUtils.isNumeric(String.valueOf(oldName.charAt(i))); i++) {
				numberStringBuilder.append(oldName.charAt(i));
			}
			nextNumber = NumberUtils.toInt(numberStringBuilder.toString(), -1);
			nextNumber++; /* Incrementing to find next number */
		}
		return nextNumber;
	}

	@Override
	public int compare(DynamicPattern dynamicPattern, String oldName, String newName) {
		Long oldNumber = PatternUtils.getNumber(oldName, fileNamePattern);
		Long newNumber = PatternUtils.getNumber(newName, fileNamePattern);
		if (oldNumber != null && newNumber != null) {
			// The sign of the difference gives the order; if either name yields no number, the
			// result is -1.
			return (int) (oldNumber - newNumber);
		} else {
			return -1;
		}
	}
}
