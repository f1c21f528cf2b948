/*
 * Resolves and orders file names that carry both date fields and a numbered field. Resolution
 * fills in date placeholders through the parent, then hands the partly resolved text to a fresh
 * IncrementPatternHandler for the number placeholders. Comparison rebuilds the shared regex twice.
 * The first build captures only the date groups, and the second captures only the number group, so
 * the date decides first and the number breaks ties.
 */
package com.calvodex.itsf.common.logcollection.importlog.filepattern.handler;

import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Incremental pattern handler where the file names also contain a
 * date field in any format.
 */
public class DateAndIncrementPatternHandler extends DatePatternHandler
{
    private static final Logger LOGGER = Logger.getLogger (DateAndIncrementPatternHandler.class.getName ());

    @Override
    public String resolvePattern (DynamicPattern dynamicPattern, String oldName) throws Exception
    {
        setLocale (locale);
        IncrementPatternHandler incrementPatternHandler = new IncrementPatternHandler ();
        String returnValue = super.resolvePattern (dynamicPattern, oldName);
        // The next number is found against the date-resolved text. When the date comes before the
        // number field, an oldName with a different date differs before the number and numbering
        // restarts at 1.
        returnValue = incrementPatternHandler.resolvePattern (new DynamicPattern (returnValue), oldName);
        return returnValue;
    }

    @Override
    public int compare (DynamicPattern dynamicPattern, String oldName, String newName)
    {
        try
        {
            // skipNum makes the number groups non-capturing, so parseAndGetDate joins only date
            // digits.
            setRegexPattern (dynamicPattern, true, false);
            Date oldDate = parseAndGetDate (oldName);
            Date newDate = parseAndGetDate (newName);

            if (oldDate == null)
            {
                return -1;
            }
            else if (oldDate.compareTo (newDate) > 0)
            {
                return 1;
            }
            else if (oldDate.compareTo (newDate) < 0)
            {
                return -1;
            }
            // Now only the number group captures, so it is group 1 for getNumber.
            setRegexPattern (dynamicPattern, false, true);
            Long oldNumber = getNumber (oldName);
            Long newNumber = getNumber (newName);

            if (oldNumber == null || newNumber == null)
            {
                return -1;
            }
            // Only equal dates reach here; the sign of the number difference orders them, e.g. 12
            // against 9 gives 3.
            return (int) (oldNumber - newNumber);
        }
        catch (Exception e)
        {
            LOGGER.log (Level.SEVERE, "Exception occured while comparing Date and Increment pattern ", e);
        }
        return -1;
    }

    /**
     * Parses capture group 1 as a long. Returns null when no regex is built, the name does not
     * match, or the group is unset.
     */
    public Long getNumber (String fileName)
    {
        if (fileNamePattern != null)
        {
            Matcher patternMatcher = fileNamePattern.matcher (fileName);
            if (patternMatcher.find ())
            {
                if (patternMatcher.group (1) != null)
                {
                    return Long.parseLong (patternMatcher.group (1));
                }
            }
        }
        return null;
    }
}
