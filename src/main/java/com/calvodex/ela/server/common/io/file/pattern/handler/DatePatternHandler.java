/*
 * Fills date placeholders with the current time in the pattern's time zone. It orders file names
 * by the date parsed back out of them, using the regex and date format that setRegexPattern stored
 * on the handler.
 */
package com.calvodex.ela.server.common.io.file.pattern.handler;

import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class DatePatternHandler extends PatternHandler {

	private static final Logger LOGGER = Logger.getLogger(DatePatternHandler.class.getName());

	@Override
	public String resolvePattern(DynamicPattern dynamicPattern, String oldName) throws Exception {
		String dynamicPatternValue = dynamicPattern.getDynamicPattern();
		int count = 0;
		Calendar calendar = Calendar.getInstance(dynamicPattern.getTimeZone());
		Date date = calendar.getTime();
		Matcher dateMatcher = PatternUtils.getDynamicDateFilePatternRegex().matcher(dynamicPatternValue);
		// Each pass formats one key with SimpleDateFormat, replaces every occurrence of that key,
		// then rescans the changed text; reaching 100 passes is rejected with an exception.
		while (dateMatcher.find() && count < 100) {
			String key = dateMatcher.group(1);
			SimpleDateFormat simpleDateFormat = (locale == null) ? new SimpleDateFormat(key) : new SimpleDateFormat(key, locale);
			String param = simpleDateFormat.format(date);
			dynamicPatternValue = dynamicPatternValue.replaceAll("\\$\\{" + key + "\\}", param);
			dateMatcher.reset(dynamicPatternValue);
			count++;
		}
		if (count >= 100) {
			throw new Exception("Invalid Dynamic Pattern");
		}
		return dynamicPatternValue;
	}

	@Override
	public int compare(DynamicPattern dynamicPattern, String oldName, String newName) {
		// If either name fails to parse, the result is -1, so an unparseable name is never treated
		// as equal or newer.
		Date oldDate = parseAndGetDate(oldName);
		Date newDate = parseAndGetDate(newName);
		if (oldDate != null && newDate != null) {
			return oldDate.compareTo(newDate);
		} else {
			return -1;
		}
	}

	public Date parseAndGetDate(String fileName) {
		// dateRegex is the date keys joined in pattern order, so yyyy and MM give yyyyMM. The
		// captured groups are joined in that same order, so the joined digits fit the format.
		SimpleDateFormat sdf = (locale == null) ? new SimpleDateFormat(dateRegex) : new SimpleDateFormat(dateRegex, locale);
		if (dateRegex != null && fileNamePattern != null) {
			Matcher patternMatcher = fileNamePattern.matcher(fileName);
			StringBuilder matchedFileDate = new StringBuilder();
			if (patternMatcher.find()) {
				for (int j = 1; j <= patternMatcher.groupCount(); j++) {
					if (patternMatcher.group(j) != null) {
						matchedFileDate.append(patternMatcher.group(j));
					}
				}
			}
			// With no match the joined text is empty, so parsing fails, the name is logged and
			// null is returned.
			try {
				return sdf.parse(matchedFileDate.toString());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception Occurred during parse the file and get date::" + fileName);
			}
		}
		return null;
	}
}
