/*
 * Handles names that carry both a date placeholder and a number placeholder. resolvePattern fills
 * the dates first through DatePatternHandler, then fills the number through a fresh
 * IncrementPatternHandler. compare orders names by date and breaks ties on the number.
 */
package com.calvodex.ela.server.common.io.file.pattern.handler;

import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateAndIncrementPatternHandler extends DatePatternHandler {

	private static final Logger LOGGER = Logger.getLogger(DateAndIncrementPatternHandler.class.getName());

	@Override
	public String resolvePattern(DynamicPattern dynamicPattern, String oldName) throws Exception {
		setLocale(locale);
		IncrementPatternHandler incrementPatternHandler = new IncrementPatternHandler();
		String returnValue = super.resolvePattern(dynamicPattern, oldName);
		// Wrapping the date-filled text lets the increment step look for where oldName diverges
		// from it. If the old name's date differs, the divergence lands before the number
		// placeholder and the count restarts at 0.
		returnValue = incrementPatternHandler.resolvePattern(new DynamicPattern(returnValue), oldName);
		return returnValue;
	}

	@Override
	public int compare(DynamicPattern dynamicPattern, String oldName, String newName) {
		/* Compare the Date part first, then the Number part */
		try {
			// Number groups are made non-capturing so that parseAndGetDate joins only date text;
			// the second call below flips the flags so that only the number group is captured.
			setRegexPattern(dynamicPattern, true, false);
			Date oldDate = parseAndGetDate(oldName);
			Date newDate = parseAndGetDate(newName);
			if (oldDate == null) {
				return -1;
			} else if (oldDate.compareTo(newDate) > 0) {
				return 1;
			} else if (oldDate.compareTo(newDate) < 0) {
				return -1;
			} else {
				setRegexPattern(dynamicPattern, false, true);
				Long oldNumber = PatternUtils.getNumber(oldName, fileNamePattern);
				Long newNumber = PatternUtils.getNumber(newName, fileNamePattern);
				if (oldNumber == null || newNumber == null) {
					return -1;
				} else {
					// Any exception, including a null new date reaching compareTo, is logged and
					// reported as -1.
					return (int) (oldNumber - newNumber);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while comparing Date and Increment pattern ", e);
		}
		return -1;
	}
}
