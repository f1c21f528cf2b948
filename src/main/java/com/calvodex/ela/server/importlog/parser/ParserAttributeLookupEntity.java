/*
 * Holds one attribute lookup: the input key to read, an optional pattern and a table of
 * key-to-value pairs filled row by row.
 */
package com.calvodex.ela.server.importlog.parser;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserAttributeLookupEntity {
    private String inputKey = null;
    private Hashtable<String, String> parserLookup = new Hashtable<String, String>();
    private Pattern pattern = null;
    private Matcher matcher = null;

    public ParserAttributeLookupEntity() {

    }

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
     * Hashtable rejects null keys and values, and a repeated key replaces the earlier value.
     */
    public void setParserLookup(String key, String value) {
        this.parserLookup.put(key, value);
    }

    /**
     * Also creates a matcher on empty text, ready to be reset with real input; a null pattern
     * throws here.
     */
    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
        this.matcher = pattern.matcher("");
    }

    public Pattern getPattern() {
        return this.pattern;
    }


}
