/*
 * Base for the placeholder handlers. It turns a pattern with ${key} date placeholders and
 * ${{NUMBER_n}} placeholders into an anchored regex whose groups capture those parts, and records
 * the matching SimpleDateFormat text. It also offers a natural-order compare that subclasses may
 * override. The subclasses' compare and parse methods read the stored regex and format, so
 * setRegexPattern must run before a handler compares names. generateStarPattern builds a wildcard
 * form of the same pattern.
 */
package com.calvodex.ela.server.common.io.file.pattern.handler;

import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.importlog.datasource.comparator.NaturalComparator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.elasticsearch.common.Strings;

public abstract class PatternHandler {

	protected Locale locale = null;

	private static final Logger LOGGER = Logger.getLogger(PatternHandler.class.getName());

	private static final String MONTH_PATTERN = "(?i)Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|Jun(?:e)?|Jul(?:y)?|Aug(?:ust)?|Sep(?:tember)?|Oct(?:ober)?|(?:Nov|Dec)(?:ember)?";
	private static final String WEEKDAY_PATTERN = "(?i)Mon?(?:day)?|Tue?(?:sday)?|Wed?(?:nesday)?|Thu?(?:rsday)?|Fri?(?:day)?|Sat?(?:urday)?|Sun?(?:day)?";

	/**
	 * Matches ${key}, @{key}, ${{key}} or @{{key}} and captures the key; it is used both to split
	 * the pattern into literal text and to walk its placeholders.
	 */
	private static final Pattern BRACES_PATTERN = Pattern.compile("(?:\\$|@)\\{\\{?([^}]+)}}?");
	/**
	 * Only the keys listed here become date groups; any key found in neither map is copied into
	 * the regex as written.
	 */
	private static final HashMap<String, String> DATE_DEFAULT_PATTERNS = new HashMap<>(); /* SimpleDateFormat Pattern */
	private static final HashMap<String, String> NUMBER_DEFAULT_PATTERNS = new HashMap<>(); /* Increment Pattern */

	static {
		DATE_DEFAULT_PATTERNS.put("yy", "\\d{2}");
		DATE_DEFAULT_PATTERNS.put("yyyy", "\\d{4}");
		DATE_DEFAULT_PATTERNS.put("M", "(?:[1-9]|1[012])");
		DATE_DEFAULT_PATTERNS.put("MM", "(?:0[1-9]|1[012])");
		DATE_DEFAULT_PATTERNS.put("MMM", MONTH_PATTERN);
		DATE_DEFAULT_PATTERNS.put("MMMM", MONTH_PATTERN);
		DATE_DEFAULT_PATTERNS.put("ww", "(?:0[1-9]|[1234]\\d|5[012])");
		DATE_DEFAULT_PATTERNS.put("w", "(?:[1-9]|[1234]\\d|5[012])");
		DATE_DEFAULT_PATTERNS.put("EEE", WEEKDAY_PATTERN);
		DATE_DEFAULT_PATTERNS.put("EEEE", WEEKDAY_PATTERN);
		DATE_DEFAULT_PATTERNS.put("dd", "(?:0[1-9]|[12]\\d|3[01])");
		DATE_DEFAULT_PATTERNS.put("d", "(?:[1-9]|[12]\\d|3[01])");
		DATE_DEFAULT_PATTERNS.put("H", "(?:[0-9]|[1]\\d|2[0123])");
		DATE_DEFAULT_PATTERNS.put("HH", "(?:0[0-9]|[1]\\d|2[0123])");
		DATE_DEFAULT_PATTERNS.put("mm", "(?:0[0-9]|[12345]\\d)");
		DATE_DEFAULT_PATTERNS.put("m", "(?:[0-9]|[12345]\\d)");
		DATE_DEFAULT_PATTERNS.put("s", "(?:[0-9]|[12345]\\d)");
		DATE_DEFAULT_PATTERNS.put("ss", "(?:0[0-9]|[12345]\\d)");

		NUMBER_DEFAULT_PATTERNS.put("NUMBER_1", "(?:[0-9]|[1-9]\\d+)");
		// A number starting with 1-9 may have any length of two or more digits, so NUMBER_2
		// matches 05 and 123 but not 5.
		NUMBER_DEFAULT_PATTERNS.put("NUMBER_2", "(?:0[0-9]|[1-9]\\d+)");
		NUMBER_DEFAULT_PATTERNS.put("NUMBER_3", "(?:00[0-9]|[1-9]\\d+)");
	}

	/**
	 * Set by setRegexPattern and read by the subclasses' compare and parse logic. Each call
	 * replaces both values, so the skip flags of the latest call decide what later parses capture.
	 */
	protected Pattern fileNamePattern = null;
	protected String dateRegex = null;
	protected SimpleDateFormat sdf = null;

	public abstract String resolvePattern(DynamicPattern dynamicPattern, String oldName) throws Exception;

	public String resolvePattern(DynamicPattern dynamicPattern) throws Exception {
		return resolvePattern(dynamicPattern, null);
	}

	public String generateStarPattern(DynamicPattern dynamicPattern, String oldName) throws Exception {
		if (dynamicPattern != null && !Strings.isNullOrEmpty(dynamicPattern.getDynamicPattern())) {
			String starPattern = dynamicPattern.getDynamicPattern();
			Matcher keywordMatcher = PatternUtils.getDynamicKeywordFilePatternRegex().matcher(starPattern);
			Matcher dateMatcher = PatternUtils.getDynamicDateFilePatternRegex().matcher(starPattern);
			try {
				Calendar calendar = Calendar.getInstance(dynamicPattern.getTimeZone());
				Date date = calendar.getTime();
				String key;
				dateMatcher = dateMatcher.reset(starPattern);
				while (dateMatcher.find()) {
					key = dateMatcher.group(1);
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(key);
					Date minDate = new Date(0);
					// Since .+$ covers the whole formatted current time, only the epoch instant
					// formatted with the key remains, so ${yyyy} becomes the epoch's year in the
					// default time zone.
					String starFormat = simpleDateFormat.format(date).replaceAll(".+$", simpleDateFormat.format(minDate));
					starPattern = starPattern.replaceAll("\\$\\{" + key + "\\}", starFormat);
					dateMatcher.reset(starPattern);
				}
				keywordMatcher = keywordMatcher.reset(starPattern);
				// Each NUMBER_n placeholder becomes n asterisks, so ${{NUMBER_3}} gives ***;
				// unlike the resolvers, these loops have no pass limit.
				while (keywordMatcher.find()) {
					key = keywordMatcher.group(1).toUpperCase();
					if (key.startsWith("NUMBER_")) {
						int numberOfDigits = NumberUtils.toInt(key.substring(7), 0);
						StringBuilder stringBuilder = new StringBuilder();
						for (int i = 0; i < numberOfDigits; i++) {
							stringBuilder.append("*");
						}
						starPattern = starPattern.replaceAll("\\$\\{\\{" + key + "\\}\\}", stringBuilder.toString());
					}
					keywordMatcher.reset(starPattern);
				}
				return starPattern;
			} catch (Exception e) {
				throw new Exception("Invalid Dynamic Pattern");
			}
		}
		return null;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setRegexPattern(DynamicPattern dynPattern) {
		setRegexPattern(dynPattern, false, false);
	}

	public void setRegexPattern(DynamicPattern dynPattern, boolean skipNum, boolean skipDate) {
		String dynamicPattern = dynPattern.getDynamicPattern();
		/* Escaping dynamic pattern*/
		dynamicPattern = PatternUtils.escapeDynamicPattern(dynamicPattern);
		/* Building regex for that pattern */
		Matcher matcher = BRACES_PATTERN.matcher(dynamicPattern);
		StringBuilder datePatternRegex = new StringBuilder();
		// Splitting yields the literal pieces between placeholders. Each loop pass appends one
		// piece, then the next placeholder as a group.
		String[] groupArr = BRACES_PATTERN.split(dynamicPattern);
		StringBuilder fileNamePatternBuilder = new StringBuilder();
		fileNamePatternBuilder.append("^");
		String key;
		int i = 0;
		// Example: L1${yyyy}L2${{NUMBER_2}} yields ^L1(\d{4})L2((?:0[0-9]|[1-9]\d+))$, with the
		// literals in their escaped form and dateRegex set to yyyy.
		do {
			if (groupArr.length > 0) {
				fileNamePatternBuilder.append(groupArr[i]);
			}
			i++;
			if (matcher.find()) {
				fileNamePatternBuilder.append("(");
				key = matcher.group(1);
				if (DATE_DEFAULT_PATTERNS.containsKey(key)) {
					// Adding ?: keeps that kind of placeholder as a required match but stops
					// capturing it, so only the other kind shows up in the groups.
					if (skipDate) {
						fileNamePatternBuilder.append("?:");
					}
					fileNamePatternBuilder.append(DATE_DEFAULT_PATTERNS.get(key));
					// Keys are appended in pattern order, matching the order of the capture groups
					// that parseAndGetDate joins.
					datePatternRegex.append(key);
				} else if (NUMBER_DEFAULT_PATTERNS.containsKey(key)) {
					if (skipNum) {
						fileNamePatternBuilder.append("?:");
					}
					fileNamePatternBuilder.append(NUMBER_DEFAULT_PATTERNS.get(key));
				} else {
					fileNamePatternBuilder.append(key);
				}
				fileNamePatternBuilder.append(")");
			}
		} while (i < groupArr.length);
		dateRegex = datePatternRegex.toString();
		// Anchored at both ends, so the whole file name must fit the pattern.
		fileNamePattern = Pattern.compile(fileNamePatternBuilder.append("$").toString());
		LOGGER.log(Level.INFO ,"Formed regex for the file pattern: {0} is {1}", new Object[] { dynamicPattern, fileNamePattern });
	}

	/**
	 * Used when a subclass does not override compare: natural ordering of the two names in the
	 * handler's locale.
	 */
	public int compare(DynamicPattern dynamicPattern, String oldName, String newName) {
		NaturalComparator naturalComparator = new NaturalComparator(locale);
		return naturalComparator.compare(oldName, newName);
	}
}
