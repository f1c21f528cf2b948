/*
 * Resolves date placeholders to the current time and orders file names by the date read back out
 * of them. resolvePattern formats each placeholder key with SimpleDateFormat in the pattern's time
 * zone, using the handler's locale when one is set. parseAndGetDate and compare rely on
 * setRegexPattern having built fileNamePattern and dateRegex first, since both start null.
 */
package com.calvodex.itsf.common.logcollection.importlog.filepattern.handler;

import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Simple import handler for date pattern, where all the file names will match
 * the basic date format patterns like yyyy-MM-dd
 * or yyyyMMdd.
 */
public class DatePatternHandler extends PatternHandler
{
    private static final Logger LOGGER = Logger.getLogger (DatePatternHandler.class.getName ());

    @Override
    public String resolvePattern (DynamicPattern dynamicPattern, String oldName) throws Exception
    {
        // Records the kind of pattern on the handler, readable afterwards through getPatternTypes.
        patternTypes = PatternTypes.DATE_PATTERN_HANDLER;
        String dynamicPatternValue = dynamicPattern.getDynamicPattern ();
        int count = 0;
        Calendar calendar = Calendar.getInstance (dynamicPattern.getTimeZone ());
        Date date = calendar.getTime ();
        Matcher dateMatcher = PatternUtils.getDynamicDateFilePatternRegex ().matcher (dynamicPatternValue);
        // replaceAll removes every copy of a key at once, so each pass handles one distinct key.
        // The cap of 100 passes ends a loop whose replacement leaves the placeholder in place.
        // Reaching the cap throws, even after exactly 100 keys have been replaced.
        while (dateMatcher.find () && count < 100)
        {
            String key = dateMatcher.group (1);
            SimpleDateFormat simpleDateFormat = locale == null ? new SimpleDateFormat (key) : new SimpleDateFormat (key, locale);
            String param = simpleDateFormat.format (date);
            dynamicPatternValue = dynamicPatternValue.replaceAll ("\\$\\{" + key + "\\}", param);
            // The text has changed, so the matcher is restarted on the new value.
            dateMatcher.reset (dynamicPatternValue);
            count++;
        }
        if (count >= 100)
        {
            throw new Exception ("Invalid Dynamic Pattern");
        }
        return dynamicPatternValue;
    }

    public Date parseAndGetDate (String fileName)
    {
        SimpleDateFormat sdf = locale == null ? new SimpleDateFormat (dateRegex) : new SimpleDateFormat (dateRegex, locale);
        if (dateRegex != null)
        {
            if (fileNamePattern != null)
            {
                Matcher patternMatcher = fileNamePattern.matcher (fileName);
                StringBuilder matchedFileDate = new StringBuilder ();
                if (patternMatcher.find ())
                {
                    // All non-null groups are joined in order, which matches dateRegex, the date
                    // keys joined in the same order. Keys yyyy, MM and dd give the format
                    // yyyyMMdd, and the three captured digit runs are joined to fit it.
                    for (int j = 1; j <= patternMatcher.groupCount (); j++)
                    {
                        if (patternMatcher.group (j) != null)
                        {
                            matchedFileDate.append (patternMatcher.group (j));
                        }
                    }
                }
                try
                {
                    // An unmatched name leaves the text empty, so parse fails, the failure is
                    // logged and null is returned.
                    return sdf.parse (matchedFileDate.toString ());
                }
                catch (Exception e)
                {
                    LOGGER.log (Level.SEVERE, "Exception Occurred during parse the file and get date::" + fileName);
                }
            }
        }
        return null;
    }

    @Override
    public int compare (DynamicPattern dynamicPattern, String oldName, String newName)
    {
        Date oldDate = parseAndGetDate (oldName),
                newDate = parseAndGetDate (newName);
        if (oldDate != null && newDate != null)
        {
            return oldDate.compareTo (newDate);
        }
        // If either name has no readable date, the result is -1, so oldName sorts as earlier.
        return -1;
    }
}
