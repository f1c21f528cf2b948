/*
 * Finds the first match of a compiled regular expression in a char array that postValidation
 * accepts, and reports it through the optional CustomMatcher.
 */
package com.calvodex.dsp.riskanalysis.pattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class extends Finder and used to create custom pattern using regular
 * expression to find on char array.
 */
public class RegexFinder extends Finder {

    Pattern convertedPattern = null;

    public RegexFinder(String pattern) {
        convertedPattern = Pattern.compile(pattern);
    }

    @Override
    public Boolean findPattern(char[] arr) {
        return findPattern(arr, 0, arr.length, null);
    }

    protected void setPattern(String pattern) {
        convertedPattern = Pattern.compile(pattern);
    }

    @Override
    public Boolean findPattern(char[] arr, int startIndex, int endIndex, CustomMatcher matcher) {
        int patternStartIndex;
        int patternEndIndex;
        if (arr != null && startIndex < endIndex) {
            Matcher match = null;
            // The CustomMatcher's cached Matcher is reused across calls; without a CustomMatcher,
            // a new Matcher is built over the array on every call.
            if (matcher != null) {
                match = matcher.getMatcher(convertedPattern);
            } else {
                String text = new String(arr);
                match = convertedPattern.matcher(text);
            }
            // find(startIndex) resets the matcher and searches the whole text from startIndex.
            // endIndex does not bound the match; it only feeds ViolationResult and the retry
            // limit.
            while (match.find(startIndex)) {
                patternStartIndex = match.start();
                patternEndIndex = match.end();
                // keep the match bounds within the array
                if (patternStartIndex < 0) {
                    patternStartIndex = 0;
                }
                if (patternEndIndex >= arr.length) {
                    patternEndIndex = arr.length;
                }
                ViolationResult result = new ViolationResult(arr, startIndex, endIndex, patternStartIndex, patternEndIndex);
                if (!postValidation(result)) {
                    // Retrying from one past the rejected start lets an overlapping match be
                    // found: a rejected match at 4..7 is followed by a search from 5.
                    startIndex = patternStartIndex + 1;
                    if(startIndex >= endIndex){
                        break;
                    }
                    continue;
                }
                if (matcher != null) {
                    matcher.setViolationResult(result);
                    matcher.setStart(patternStartIndex);
                    matcher.setEnd(patternEndIndex);
                    return Boolean.TRUE;
                }
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }
}
