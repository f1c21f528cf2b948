/*
 * Holds a lookup table from keys to replacement values for one input key, with a pattern whose
 * matcher is created once and reused.
 */
package com.calvodex.itsf.common.log.parser;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserAttributeLookupEntity implements Serializable {
    private String inputKey = null;
    private Hashtable<String, String> parserLookup = new Hashtable<>();
    private Pattern pattern = null;
    private Matcher matcher = null;

    public Matcher getMatcher() {
        return matcher;
    }

    public void setMatcher(Matcher matcher) {
        this.matcher = matcher;
    }

    public String getInputKey() {
        return inputKey;
    }

    public void setInputKey(String inputKey) {
        this.inputKey = inputKey;
    }

    public Hashtable<String, String> getParserLookup() {
        return parserLookup;
    }

    /**
     * Hashtable rejects null, so a null key or value throws NullPointerException.
     */
    public void setParserLookup(String key, String lookupValue) {
        parserLookup.put(key, lookupValue);
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
        // Builds the matcher on empty text so callers can reset it to each input; a null pattern
        // throws NullPointerException here.
        this.matcher = pattern.matcher("");
    }

    public Pattern getPattern() {
        return pattern;
    }
}
