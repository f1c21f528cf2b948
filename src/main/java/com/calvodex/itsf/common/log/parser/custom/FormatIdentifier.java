/*
 * Builds a regular expression for a log that no custom rule can parse, by finding a known date
 * format and a known time format in a sample line. The shared instance holds a
 * DateTimePatternScanner, and for each kind it keeps the first pattern in the scanner's list that
 * matches. findPatternForUnSupportedLog orders the two by match offset and joins them with a
 * separator. It lets any text come before them and takes the rest under DOTALL. It returns null
 * when neither kind matches, and a fixed pattern from Constants when both start at the same
 * offset.
 */
package com.calvodex.itsf.common.log.parser.custom;

import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;
import com.calvodex.itsf.common.log.parser.Constants;
import com.calvodex.itsf.common.log.parser.custom.datetime.DateTimePatternScanner;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * FormatIdentifier, create a pattern for the log which cannot be parsed by
 * custom rules, based on the date and time formats found in it.
 * </p>
 * 
 */

public class FormatIdentifier {

	private DateTimePatternScanner dScanner;
	
	private static FormatIdentifier identifier = null;

	private static final Logger LOGGER = Logger.getLogger(FormatIdentifier.class.getName());
	
	private FormatIdentifier(){
		init();
	}

	private void init(){
    	try {
    		LOGGER.log(Level.FINE,
					" FormatIdentifier.init() Called .. about to initialize the DateTimePattern xml ");
    		dScanner = new DateTimePatternScanner();
    	} catch (Exception exp) {
			LOGGER.log(
					Level.INFO,
					"Exception occurred while initiating DateTimePattern.xml",
					exp);
    	}
	}
    /**
     * Creates the instance lazily under the class lock, so the pattern XML is read once, by the
     * first caller.
     */
    public static synchronized FormatIdentifier getInstance(){
    	if (identifier == null) {
			identifier = new FormatIdentifier();
		}
    	return identifier;
    }
    
    
	public NamedPattern findPatternForUnSupportedLog(String sampleLog) {
		NamedPattern finalPatternForThisLog = null;
		NamedPattern finalDateFormat = null;
		NamedPattern finalTimeFormat = null;
		NamedMatcher matching = null;
		int timeStart = -1;
		int timeEnd = -1;
		int dateStart = -1;
		int dateEnd = -1;
		finalDateFormat = findMatchingFormat(sampleLog, "dateFormats");
		finalTimeFormat = findMatchingFormat(sampleLog, "timeFormats");
		if (finalDateFormat == null && finalTimeFormat == null) {
			LOGGER.info(" Both Time and Date format is null, so returing null .... ");
			return null;
		}
		// finalDateFormat is non-null only when findMatchingFormat already saw find() succeed on
		// this same string, so this find() fills both offsets; a kind that was not found keeps -1.
		if (finalDateFormat != null) {
			matching = finalDateFormat.matcher(sampleLog);
			if (matching.find()) {
				dateStart = matching.start();
				dateEnd = matching.end();
			}
		}

		if (finalTimeFormat != null) {
			matching = finalTimeFormat.matcher(sampleLog);
			if (matching.find()) {
				timeStart = matching.start();
				timeEnd = matching.end();
			}
		}

		LOGGER.info("RegExPopulator.identifyFormat() date start is --> "
				+ dateStart + " and time start is -->" + timeStart);
		// A missing kind starts at -1 and a found one at 0 or more, so equal starts happen only
		// when both kinds matched at the same offset.
		if (dateStart < 0 && timeStart < 0) {
			// no data at all. unsupported log format
			return null;
		} else if (dateStart == timeStart) {
			// date and time start at the same position, so fall back to the
			// generic pattern
			LOGGER.log(Level.WARNING, "Seems both dateStart and timeStart is same. So using the pattern UniversalLogParserConstants.PATTERN_IF_NO_DATE_OR_TIME_EXISTS");
			return Constants.PATTERN_IF_NO_DATE_OR_TIME_EXISTS;
		}

		// build regex from sample log
		StringBuilder sb = new StringBuilder();
		sb.append("(?s)"); // Enable DOTALL mode
		// allow leading text when the log does not start with the date or time
		if (dateStart != 0 || timeStart != 0) {
			sb.append("^.*?");
		}

		// With no date, dateStart is -1, which is below any found timeStart, so time-only logs
		// take this branch too. With no time, timeStart is -1, and the date counts as first only
		// when it starts at 0.
		boolean isDateFirst = dateStart == 0 || dateStart < timeStart;
		LOGGER.info("RegExPopulator.identifyFormat() date start : "
				+ dateStart + " , time start : " + timeStart + " , date end : "
				+ dateEnd + " , time end : " + timeEnd);
		if (isDateFirst) {
			// Gap between the first match and the second. For dateEnd 10 and timeStart 11 the
			// difference is 1, and only \W* joins them. For timeStart 15 the lazy .*? also skips
			// the text in between.
			boolean shdAppendWildCardMatch = Math.abs(dateEnd - timeStart) > 1;
			if (finalDateFormat != null) {
				sb.append(finalDateFormat.namedPattern());
			}
			if (finalTimeFormat != null) {

				// A date pattern ending in the literal T, as the scanner builds for UTC-style
				// dates, is followed by the time with no separator.
				if (finalDateFormat == null
						|| !finalDateFormat.toString().endsWith("T")) {
					sb.append(shdAppendWildCardMatch ? "\\W*.*?" : "\\W*");
				}
				sb.append(finalTimeFormat.namedPattern());
			}

		} else {
			// Reached only when the date starts after offset 0 and at or after the time, so
			// finalDateFormat is non-null here. finalTimeFormat is null when only a date matched.
			boolean shdAppendWildCardMatch = Math.abs(timeEnd - dateStart) > 1;
			if (finalTimeFormat != null) {
				sb.append(finalTimeFormat.namedPattern());
			}
			sb.append(shdAppendWildCardMatch ? "\\W*.*?" : "\\W*");
			sb.append(finalDateFormat.namedPattern());
		}
		// append rest of the string for message
		sb.append(".*");
		LOGGER.info(" Finally Pattern Found to parse the log :::: "
				+ sampleLog + " \n is ::::: " + sb);
		finalPatternForThisLog = NamedPattern.compile(sb.toString());
		return finalPatternForThisLog;

	}
	
	
	/**
	 * Returns the first pattern in the list, in the scanner's XML order, whose find() succeeds
	 * anywhere in sampleLog, or null if none does. An earlier, looser pattern therefore wins over
	 * a later one.
	 */
	private NamedPattern findMatchingFormat(String sampleLog, String formatType) {
		List formats = (List) dScanner.getAvailablePatternList().get(
				formatType);
		boolean matchFound = false;
		int size = formats.size();
		LOGGER.info(" SIZE IS ::::::::::: " + size);
		NamedPattern matchingPattern = null;
		for (Object format : formats) {
			NamedPattern np = (NamedPattern) format;
			NamedMatcher nm = np.matcher(sampleLog);
			if (nm.find()) {
				matchFound = true;
				LOGGER.info(" Match Found Pattern is ::::: "
						+ np.namedPattern());
				matchingPattern = np;
				break;
			} else {
				LOGGER.info(" Match Failed for Pattern ::::: "
						+ np.namedPattern());
			}
		}
		LOGGER.info("RegExPopulator.identifyFormat()" + formatType
				+ " is ::::::: " + matchingPattern);

		return matchFound ? matchingPattern : null;
	}
}
