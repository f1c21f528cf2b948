/*
 * Derives text and dates from a SimpleDateFormat-style pattern held by a DynamicPattern, for
 * matching file names. resolvePattern and generateStarPattern both format the current instant,
 * using the inherited locale when one is set. Each hands the name back untouched when it already
 * contains that text. parseAndGetDate turns each pattern letter into a one-character regex class,
 * pulls the last matching run from a file name and parses it into a Date, and compare orders two
 * names by those dates.
 */
package com.calvodex.itsf.common.logcollection.importlog.filepattern.handler;

import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleDatePatternHandler extends PatternHandler {
    private static final Logger LOGGER = Logger.getLogger(SimpleDatePatternHandler.class.getName());

    @Override
    public String resolvePattern(DynamicPattern dynamicPattern, String oldName) {
        // handling Simple date pattern
        patternTypes = PatternTypes.SIMPLE_DATE_PATTERN_HANDLER;
        String pattern = dynamicPattern.getDynamicPattern();
        Calendar calendar = Calendar.getInstance(dynamicPattern.getTimeZone());
        Date date = calendar.getTime();
        // With no locale set, SimpleDateFormat uses the default locale, which decides the language
        // of month and weekday names.
        SimpleDateFormat format = locale == null ? new SimpleDateFormat(pattern) : new SimpleDateFormat(pattern, locale);
        String currentFormat = format.format(date);

        StringBuffer regex = new StringBuffer();
        String replacedName = oldName.replaceAll(regex.toString(), currentFormat);
        // Only a name that already contains the current formatted text takes the else branch and
        // comes back unchanged; any other name, and every name under the weekday pattern "EEE",
        // gets replacedName.
        if (pattern.equals("EEE")) {
            regex.append("(Mon|Tue|Wed|Thu|Fri|Sat|Sun)");
        } else if (!oldName.contains(currentFormat)) {
            int length = pattern.length();
            for (int i = 0; i < length; i++) {
                char c = pattern.charAt(i);
                switch (c) {
                    case 'E':
                    case 'M':
                        regex.append("[A-Za-z0-9]");
                        break;
                    case 'd':
                    case 'D':
                    case 'F':
                    case 'w':
                    case 'W':
                    case 'H':
                    case 'k':
                    case 'K':
                    case 'h':
                    case 'm':
                    case 'S':
                    case 's':
                    case 'y':
                        regex.append("\\d");
                        break;
                    default:
                        regex.append(c);
                }
            }
        } else {
            return oldName;
        }
        return replacedName;
    }

    @Override
    public String generateStarPattern(DynamicPattern dynamicPattern, String oldName) throws Exception {
        String pattern = dynamicPattern.getDynamicPattern();
        Calendar calendar = Calendar.getInstance(dynamicPattern.getTimeZone());
        Date date = calendar.getTime();
        SimpleDateFormat format = locale == null ? new SimpleDateFormat(pattern) : new SimpleDateFormat(pattern, locale);
        // Replacing the regex "." turns every character of the formatted date into an asterisk, so
        // "yyyyMMdd" gives "********", a wildcard as wide as the date text.
        String currentFormat = format.format(date).replaceAll(".", "*");

        StringBuilder regex = new StringBuilder();
        String replacedName = oldName.replaceAll(regex.toString(), currentFormat);
        // The same branch rule as in resolvePattern applies, with the starred text as the value
        // looked for in the name.
        if (pattern.equals("EEE")) {
            regex.append("(Mon|Tue|Wed|Thu|Fri|Sat|Sun)");
        } else if (!oldName.contains(currentFormat)) {
            int length = pattern.length();
            for (int i = 0; i < length; i++) {
                char c = pattern.charAt(i);
                switch (c) {
                    case 'E':
                    case 'M':
                        regex.append("[A-Za-z0-9]");
                        break;
                    case 'd':
                    case 'D':
                    case 'F':
                    case 'w':
                    case 'W':
                    case 'H':
                    case 'k':
                    case 'K':
                    case 'h':
                    case 'm':
                    case 'S':
                    case 's':
                    case 'y':
                        regex.append("\\d");
                        break;
                    default:
                        regex.append(c);
                }
            }
        } else {
            return oldName;
        }
        return replacedName;
    }

    /**
     * Returns null when no run matches or the match cannot be parsed, since the exception from
     * parse is logged and swallowed.
     */
    public Date parseAndGetDate(DynamicPattern dynPattern, String fileName) {
        String dynamicPattern = dynPattern.getDynamicPattern();
        Calendar calendar = Calendar.getInstance(dynPattern.getTimeZone());
        calendar.getTime();
        SimpleDateFormat sdf = locale == null ? new SimpleDateFormat(dynamicPattern) : new SimpleDateFormat(dynamicPattern, locale);
        StringBuilder regex = new StringBuilder();
        // For "EEE" a fixed alternation of English day abbreviations is used instead of per-letter
        // classes; its parentheses form group 1.
        if (dynamicPattern.equals("EEE")) {
            regex.append("(Mon|Tue|Wed|Thu|Fri|Sat|Sun)");
        } else {
            int length = dynamicPattern.length();
            regex.append("(");
            // Each character adds exactly one regex element, so only a run as long as the pattern
            // matches: "yyyy-MM-dd" becomes "(\d\d\d\d-[A-Za-z0-9][A-Za-z0-9]-\d\d)". Non-letter
            // characters are appended unescaped and keep any regex meaning.
            for (int i = 0; i < length; i++) {
                char c = dynamicPattern.charAt(i);
                switch (c) {
                    case 'E':
                    case 'M':
                        regex.append("[A-Za-z0-9]");
                        break;
                    case 'd':
                    case 'D':
                    case 'F':
                    case 'w':
                    case 'W':
                    case 'H':
                    case 'k':
                    case 'K':
                    case 'h':
                    case 'm':
                    case 'S':
                    case 's':
                    case 'y':
                        regex.append("\\d");
                        break;
                    default:
                        regex.append(c);
                }
            }
            regex.append(")");
        }
        Pattern pattern = Pattern.compile(regex.toString());
        Matcher patternMatcher = pattern.matcher(fileName);
        String dateStr = null;
        // Each find overwrites dateStr, so with several matching runs the last one is parsed; with
        // none, dateStr stays null and parse throws into the catch.
        while (patternMatcher.find()) {
            dateStr = patternMatcher.group(1);
        }
        try {
            return sdf.parse(dateStr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while comparing Date and Increment pattern ", e);
        }
        return null;
    }

    @Override
    public int compare(DynamicPattern dynamicPattern, String oldName, String newName) {
        Date oldDate = parseAndGetDate(dynamicPattern, oldName);
        Date newDate = parseAndGetDate(dynamicPattern, newName);
        // An old name without a parsable date always yields -1; otherwise the sign follows
        // Date.compareTo, negative when the old date is earlier. A null newDate at that point
        // makes compareTo throw NullPointerException.
        if (oldDate == null) {
            return -1;
        }
        return oldDate.compareTo(newDate);
    }

}
