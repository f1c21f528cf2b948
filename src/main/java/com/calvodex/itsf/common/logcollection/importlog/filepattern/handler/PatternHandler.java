/*
 * Base for handlers that turn a placeholder file pattern into a concrete name, a match regex and a
 * star form, and that order names by the fields the placeholders stand for. Placeholders are
 * written ${key} for date fields and ${{key}} for number fields. setRegexPattern maps each known
 * key to a default regex and stores the results in fileNamePattern and dateRegex, which subclasses
 * read when parsing names. Each call overwrites this instance state, so a handler always holds the
 * regex from its latest setRegexPattern call.
 */
package com.calvodex.itsf.common.logcollection.importlog.filepattern.handler;

import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Represents a FilePatternHandler type of import.
 */
public abstract class PatternHandler
{

    // This variable is changed while resolving the dynamic pattern
    PatternTypes patternTypes;
    /**
     * When set, subclasses format and parse dates with this locale; when null, they use the
     * default.
     */
    protected Locale locale = null;
    private static final Logger LOGGER = Logger.getLogger (PatternHandler.class.getName ());
    private static final String MONTH_PATTERN = "(?i)Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|Jun(?:e)?|Jul(?:y)?|Aug(?:ust)?|Sep(?:tember)?|Oct(?:ober)?|(?:Nov|Dec)(?:ember)?";
    private static final String WEEKDAY_PATTERN = "(?i)Mon?(?:day)?|Tue?(?:sday)?|Wed?(?:nesday)?|Thu?(?:rsday)?|Fri?(?:day)?|Sat?(?:urday)?|Sun?(?:day)?";
    /**
     * Matches ${key} with one or two braces on each side, with the key in group 1.
     */
    private static final Pattern BRACES_PATTERN = Pattern.compile ("\\$\\{\\{?([^}]+)}}?");
    /**
     * Keys are exact SimpleDateFormat letter runs. A key such as yyyyMMdd is not in the map, so a
     * date group needs separate placeholders like yyyy, MM and dd.
     */
    private static final HashMap<String, String> DATE_DEFAULT_PATTERNS = new HashMap<> ();
    private static final HashMap<String, String> NUMBER_DEFAULT_PATTERNS = new HashMap<> ();

    protected Pattern fileNamePattern = null;
    protected String dateRegex = null;

    static
    {
        DATE_DEFAULT_PATTERNS.put ("yy", "\\d{2}");
        DATE_DEFAULT_PATTERNS.put ("yyyy", "\\d{4}");
        DATE_DEFAULT_PATTERNS.put ("M", "(?:[1-9]|1[012])");
        DATE_DEFAULT_PATTERNS.put ("MM", "(?:0[1-9]|1[012])");
        DATE_DEFAULT_PATTERNS.put ("MMM", MONTH_PATTERN);
        DATE_DEFAULT_PATTERNS.put ("MMMM", MONTH_PATTERN);
        DATE_DEFAULT_PATTERNS.put ("ww", "(?:0[1-9]|[1234]\\d|5[012])");
        DATE_DEFAULT_PATTERNS.put ("w", "(?:[1-9]|[1234]\\d|5[012])");
        DATE_DEFAULT_PATTERNS.put ("EEE", WEEKDAY_PATTERN);
        DATE_DEFAULT_PATTERNS.put ("EEEE", WEEKDAY_PATTERN);
        DATE_DEFAULT_PATTERNS.put ("dd", "(?:0[1-9]|[12]\\d|3[01])");
        DATE_DEFAULT_PATTERNS.put ("d", "(?:[1-9]|[12]\\d|3[01])");
        DATE_DEFAULT_PATTERNS.put ("H", "(?:[0-9]|[1]\\d|2[0123])");
        DATE_DEFAULT_PATTERNS.put ("HH", "(?:0[0-9]|[1]\\d|2[0123])");
        DATE_DEFAULT_PATTERNS.put ("mm", "(?:0[0-9]|[12345]\\d)");
        DATE_DEFAULT_PATTERNS.put ("m", "(?:[0-9]|[12345]\\d)");
        DATE_DEFAULT_PATTERNS.put ("s", "(?:[0-9]|[12345]\\d)");
        DATE_DEFAULT_PATTERNS.put ("ss", "(?:0[0-9]|[12345]\\d)");
        
        // Only widths 1 to 3 have default number regexes.
        NUMBER_DEFAULT_PATTERNS.put ("NUMBER_1", "(?:[0-9]|[1-9]\\d+)");
        NUMBER_DEFAULT_PATTERNS.put ("NUMBER_2", "(?:0[0-9]|[1-9]\\d+)");
        NUMBER_DEFAULT_PATTERNS.put ("NUMBER_3", "(?:00[0-9]|[1-9]\\d+)");
    }

    public abstract String resolvePattern (DynamicPattern dynamicPattern, String oldName) throws Exception;

    /**
     * With a null oldName, increment handlers start numbering at 1.
     */
    public String resolvePattern (DynamicPattern dynamicPattern) throws Exception
    {
        return resolvePattern (dynamicPattern, null);
    }

    public abstract int compare (DynamicPattern dynamicPattern, String oldName, String newName) throws Exception;

    /**
     * Integer codes for the handler kinds, exposed through value and getValue.
     */
    public enum PatternTypes
    {

        INCREMENT_PATTERN_HANDLER (0), DATE_PATTERN_HANDLER (1), SIMPLE_DATE_PATTERN_HANDLER (2), DATE_AND_INCREMENT_PATTERN_HANDLER (3);

        public int value;

        PatternTypes (int value)
        {
            this.value = value;
        }

        public int getValue ()
        {
            return value;
        }
    }

    public PatternTypes getPatternTypes ()
    {
        return patternTypes;
    }

    public String generateStarPattern (DynamicPattern dynamicPattern, String oldName) throws Exception
    {
        // Returns null for a missing or empty pattern.
        if (dynamicPattern == null || StringUtil.isNullOrEmpty (dynamicPattern.getDynamicPattern ()))
        {
            return null;
        }
        String starPattern = dynamicPattern.getDynamicPattern ();
        Matcher keywordMatcher = PatternUtils.getDynamicKeywordFilePatternRegex ().matcher (starPattern);
        Matcher dateMatcher = PatternUtils.getDynamicDateFilePatternRegex ().matcher (starPattern);
        try
        {
            Calendar calendar = Calendar.getInstance (dynamicPattern.getTimeZone ());
            Date date = calendar.getTime ();
            dateMatcher = dateMatcher.reset (starPattern);
            while (dateMatcher.find ())
            {
                String key = dateMatcher.group (1);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat (key);
                // Every character of the current formatted value becomes a star. So ${yyyy} gives
                // ****, and a text key like MMMM gives one star per letter of the current month
                // name.
                String starFormat = simpleDateFormat.format (date).replaceAll (".", "*");
                starPattern = starPattern.replaceAll ("\\$\\{" + key + "\\}", starFormat);
                dateMatcher.reset (starPattern);
            }
            keywordMatcher = keywordMatcher.reset (starPattern);
            while (keywordMatcher.find ())
            {
                String key = keywordMatcher.group (1).toUpperCase ();
                if (key.startsWith ("NUMBER_"))
                {
                    int numberOfDigits = NumberUtils.toInt (key.substring (7), 0);
                    StringBuilder stringBuilder = new StringBuilder ();
                    // NUMBER_n becomes n stars, so ${{NUMBER_3}} gives ***.
                    for (int i = 0; i < numberOfDigits; i++)
                    {
                        stringBuilder.append ("*");
                    }
                    starPattern = starPattern.replaceAll ("\\$\\{\\{" + key + "\\}\\}", stringBuilder.toString ());
                }
                keywordMatcher.reset (starPattern);
            }
        }
        catch (Exception e)
        {
            // Every failure, such as an invalid date key, is reported with this one message.
            throw new Exception ("Invalid Dynamic Pattern");
        }
        return starPattern;
    }

    /**
     * @return the locale
     */
    public Locale getLocale ()
    {
        return locale;
    }

    /**
     * @param locale the locale to set
     */
    public void setLocale (Locale locale)
    {
        this.locale = locale;
    }

    public void setRegexPattern (DynamicPattern dynPattern)
    {
        setRegexPattern (dynPattern, false, false);
    }

    public void setRegexPattern (DynamicPattern dynPattern, boolean skipNum, boolean skipDate)
    {
        String dynamicPattern = dynPattern.getDynamicPattern ();
        dynamicPattern = PatternUtils.escapeDynamicPattern (dynamicPattern);
        Matcher matcher = BRACES_PATTERN.matcher (dynamicPattern);
        StringBuilder datePatternRegex = new StringBuilder ();
        // The split yields the literal pieces between placeholders, and the matcher walks the
        // placeholders in the same order, so piece i is followed by placeholder i.
        String[] groupArr = BRACES_PATTERN.split (dynamicPattern);
        StringBuilder fileNamePatternBuilder = new StringBuilder ();
        fileNamePatternBuilder.append ("^");
        int i = 0;
        // The do-while runs at least once, so a split with no pieces still gets one group. Each
        // pass adds at most one group, so the number of groups is at most the number of pieces, or
        // one when the split is empty.
        do
        {
            if (groupArr.length > 0)
            {
                fileNamePatternBuilder.append (groupArr[i]);
            }
            i++;
            if (matcher.find ())
            {
                fileNamePatternBuilder.append ("(");
                String key = matcher.group (1);
                // A key found in neither map still adds an empty group ().
                if (DATE_DEFAULT_PATTERNS.containsKey (key))
                {
                    // The ?: prefix makes the group non-capturing, so group numbers count only the
                    // other kind of field.
                    if (skipDate)
                    {
                        fileNamePatternBuilder.append ("?:");
                    }
                    fileNamePatternBuilder.append (DATE_DEFAULT_PATTERNS.get (key));
                    // Date keys are joined in order of appearance into the SimpleDateFormat text
                    // that parseAndGetDate uses, whether or not their groups capture.
                    datePatternRegex.append (key);
                }
                else if (NUMBER_DEFAULT_PATTERNS.containsKey (key))
                {
                    if (skipNum)
                    {
                        fileNamePatternBuilder.append ("?:");
                    }
                    fileNamePatternBuilder.append (NUMBER_DEFAULT_PATTERNS.get (key));
                }
                fileNamePatternBuilder.append (")");
            }
        }
        while (i < groupArr.length);
        dateRegex = datePatternRegex.toString ();
        // Anchored at both ends, so the whole name must fit the pattern.
        fileNamePattern = Pattern.compile (fileNamePatternBuilder.append ("$").toString ());
        LOGGER.log (Level.INFO, "Formed regex for the file pattern: {0} is {1}", new Object[]
        {
            dynamicPattern, fileNamePattern
        });
    }

    public static int getNextNumber (String dynamicPattern, String oldName)
    {
        int nextNumber = 0;
        // difference returns the rest of the pattern from the first index where it and oldName
        // differ. Continuing only when that rest starts with $ means the two agree up to a
        // placeholder.
        if (oldName != null && StringUtils.difference (oldName, dynamicPattern).startsWith ("$"))
        {
            int diffIndex = StringUtils.indexOfDifference (dynamicPattern, oldName);
            StringBuilder numberStringBuilder = new StringBuilder ();
            // Reads the run of digits in oldName at that index. For pattern log${{NUMBER_1}}.txt
            // and oldName log7.txt, the difference starts at index 3, the digits are 7 and the
            // result is 8.
            for (int i = diffIndex; i < oldName.length () && StringUtils.isNumeric (String.valueOf (oldName.charAt (i))); i++)
            {
                numberStringBuilder.append (oldName.charAt (i));
            }
            // toInt yields 0 when there are no digits or the value is too large for an int, and
            // the method then returns 1.
            nextNumber = NumberUtils.toInt (numberStringBuilder.toString (), 0);
        }
        return nextNumber + 1;
    }
}
