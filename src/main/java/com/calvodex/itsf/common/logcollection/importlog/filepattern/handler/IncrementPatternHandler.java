/*
 * Fills number placeholders with the number after the one found in a previous file name, and
 * orders file names by the number read from them. getNumber and compare use the fileNamePattern
 * built by setRegexPattern and take the number from capture group 1.
 */
package com.calvodex.itsf.common.logcollection.importlog.filepattern.handler;

import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternUtils;

import java.util.regex.Matcher;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A simple incremental pattern handler where the file names will have 
 * increment field name. For example,
 *  1.log, 2.log, 3.log so on.
 */
public class IncrementPatternHandler extends PatternHandler
{
    @Override
    public String resolvePattern (DynamicPattern dynamicPattern, String oldName) throws Exception
    {
        patternTypes = PatternTypes.INCREMENT_PATTERN_HANDLER;
        String dynamicPatternValue = dynamicPattern.getDynamicPattern ();
        int count = 0;
        Matcher keywordMatcher = PatternUtils.getDynamicKeywordFilePatternRegex ().matcher (dynamicPatternValue);
        // With no oldName this is 1, since getNextNumber counts up from 0.
        int nextNumber = PatternHandler.getNextNumber (dynamicPatternValue, oldName);
        while (keywordMatcher.find () && count < 100)
        {
            String key = keywordMatcher.group (1).toUpperCase ();
            // A keyword that does not start with NUMBER_ is left in place, so the matcher finds it
            // again on every pass until the cap of 100 throws.
            if (key.startsWith ("NUMBER_"))
            {
                // The digits after NUMBER_ give the padded width: NUMBER_3 with next number 7
                // becomes 007.
                int numberOfDigits = NumberUtils.toInt (key.substring (7), 0);
                dynamicPatternValue = dynamicPatternValue.replaceAll ("\\$\\{\\{" + key + "\\}\\}",
                        String.format ("%0" + numberOfDigits + "d", nextNumber));
            }
            keywordMatcher.reset (dynamicPatternValue);
            count++;
        }
        if (count >= 100)
        {
            throw new Exception ("Invalid Dynamic Pattern");
        }
        return dynamicPatternValue;
    }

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

    @Override
    public int compare (DynamicPattern dynamicPattern, String oldName, String newName)
    {
        Long oldNumber = getNumber (oldName),
                newNumber = getNumber (newName);
        if (oldNumber != null && newNumber != null)
        {
            // The sign of the long difference orders the names; 3.log against 10.log gives -7.
            return (int) (oldNumber - newNumber);
        }
        // If either name lacks a number, the result is -1 and oldName sorts as earlier.
        return -1;
    }
}
