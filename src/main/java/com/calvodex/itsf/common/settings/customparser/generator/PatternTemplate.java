package com.calvodex.itsf.common.settings.customparser.generator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stored pattern for a common value (an address, a number, a date): its name, and its regex
 * with the prefix and suffix that must surround a match.
 */
public class PatternTemplate {

    private String name;
    private String prefix;
    private String suffix;
    private String regex;
    private Matcher matcher = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    /**
     * A matcher of prefix, regex and suffix, compiled on first use and reused; callers reset it
     * with the text to match.
     */
    public Matcher getMatcher() {
        if (matcher == null) {
            String pattern = (prefix == null ? "" : prefix) + regex + (suffix == null ? "" : suffix);
            matcher = Pattern.compile(pattern).matcher("");
        }
        return matcher;
    }
}
