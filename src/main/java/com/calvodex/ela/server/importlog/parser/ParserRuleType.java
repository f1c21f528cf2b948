package com.calvodex.ela.server.importlog.parser;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule type of a parser rule. Pattern is of regex Matcher is of regex
 */
public class ParserRuleType {
    
    private final Long ruleId;
    private final PARSER_TYPE parserType;
    private Pattern pattern = null;
    private Matcher matcher = null;
    private String keySeparator = null;
    private String valueSeparator = null;   
    private ArrayList<com.calvodex.ela.server.importlog.parser.ParserRule> parserRules = null;
    
    /**
     * 
     * @param ruleId -> parser rule id, can be null
     * @param parserType -> parser type like regex, logformat, separator
     */
    public ParserRuleType(Long ruleId, PARSER_TYPE parserType) {
        this.ruleId = ruleId;
        this.parserType = parserType;
    }

    /**
     *
     * @param pattern regex pattern
     * @throws BaseStatusCode if pattern is null
     */
    
    public void setPattern(Pattern pattern) throws BaseStatusCode {
        // A null pattern is rejected before anything is stored, so the earlier pattern and matcher
        // stay unchanged.
        if(pattern==null)
        {
            throw  BaseStatusCode.getBaseStatusCode(7427);
        }
        this.pattern = pattern;
        // The matcher is bound to an empty input so it exists before first use. Callers reuse this
        // one Matcher by resetting it with real input.
        this.matcher = pattern.matcher("");
    }

    /**
     *
     * @return Parser Rule ID
     */
    public Long getRuleId() {
        return ruleId;
    }

    /**
     *
     * @return Pattern (regex)
     */
    public Pattern getPattern() {
        return pattern;
    }

    public PARSER_TYPE getParserType() {
        return parserType;
    }

    /**
     *
     * @return Matcher (regex)
     */
    public Matcher getMatcher() {
        return matcher;
    }

    /**
     * contains the list of parsers under a parser group e.g PRIMARY / SKIP /
     * NON-SKIP
     *
     * @return ParserRule
     */
    public ArrayList<com.calvodex.ela.server.importlog.parser.ParserRule> getParserRules() {
        return parserRules;
    }

    public void setParserRules(ArrayList<com.calvodex.ela.server.importlog.parser.ParserRule> parserRules) {
        this.parserRules = parserRules;
    }

    public enum PARSER_TYPE {
        REGEX, LOGFORMAT, SEPARATOR, NORULETYPE;

        public static PARSER_TYPE getParserType(String type) {
            // A null type throws NullPointerException here. Matching is case-sensitive, so
            // "separator" or any unknown name falls through to REGEX.
            switch (type) {
                case "REGEX":
                    return REGEX;
                case "LOGFORMAT":
                    return LOGFORMAT;
                case "SEPARATOR":
                    return SEPARATOR;
                case "NORULETYPE":
                    return NORULETYPE;
            }
            return REGEX;
        }
    }
    
    public String getKeySeparator() {
        return keySeparator;
    }

    public void setKeySeparator(String keySeparator) {
        // Null and empty input are both stored as null, so callers only need a null check.
        if (Strings.isNullOrEmpty(keySeparator)) {
            this.keySeparator = null;
            return;
        }
        try {
            // The key separator arrives URL-encoded. For example, "%7C" becomes "|" and "%3D"
            // becomes "=". A literal "+" becomes a space.
            this.keySeparator = URLDecoder.decode(keySeparator, "UTF8");
        } catch (UnsupportedEncodingException e) {
            // If the charset is rejected, the raw encoded text is kept.
            this.keySeparator = keySeparator;
            e.printStackTrace();
        }
    }

    public String getValueSeparator() {
        return valueSeparator;
    }

    public void setValueSeparator(String valueSeparator) {
        // Stored as given, with no decoding or null normalization, unlike the key separator.
        this.valueSeparator = valueSeparator;
    }
}
