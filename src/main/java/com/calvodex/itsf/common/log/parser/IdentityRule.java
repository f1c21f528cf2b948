/*
 * Holds one identification rule: a rule id, the owning format id, a compiled Pattern and an
 * optional sub-regex, plus a primary flag that starts true and a line count that starts at 5.
 */
package com.calvodex.itsf.common.log.parser;

import java.io.Serializable;
import java.util.regex.Pattern;

public class IdentityRule implements Serializable {
    private Long formatId = null;
    private Long ruleId = null;
    private Pattern pattern = null;
    private String subRegex = null;
    private Boolean isPrimary = true;
    private Long checkLines = 5L;

    public IdentityRule(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getFormatId() {
        return formatId;
    }

    public void setFormatId(Long fomatId) {
        this.formatId = fomatId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Pattern getPattern() {
        return pattern;
    }

    /**
     * Compiles the string at once, so a bad regex throws PatternSyntaxException here and a null
     * one throws NullPointerException.
     */
    public void setPattern(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public String getSubRegex() {
        return subRegex;
    }

    public void setSubRegex(String subRegex) {
        this.subRegex = subRegex;
    }

    /**
     * Returns the boxed flag; if setIsPrimary stored null, unboxing the result in a condition
     * throws NullPointerException.
     */
    public Boolean isPrimary() {
        return isPrimary;
    }

    public void setIsPrimary(Boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public Long getCheckLines() {
        return checkLines;
    }

    public void setCheckLines(Long checkLines) {
        this.checkLines = checkLines;
    }
}
