/*
 * Holds its own copy of the dynamic patterns, an empty list when given null; both getters return
 * that same list, so a change made through either shows in the other.
 */
package com.calvodex.ela.server.common.io.file.pattern;

import java.util.ArrayList;
import java.util.List;

/**
 * The dynamic file name patterns of a log source.
 */
public class PatternDetailsBean {

    private final ArrayList<DynamicPattern> dynamicPatterns;

    public PatternDetailsBean(List<DynamicPattern> dynamicPatterns) {
        this.dynamicPatterns = dynamicPatterns == null ? new ArrayList<DynamicPattern>() : new ArrayList<>(dynamicPatterns);
    }

    public ArrayList<DynamicPattern> getDynamicPatterns() {
        return dynamicPatterns;
    }

    public List<DynamicPattern> getDynamicPatternList() {
        return dynamicPatterns;
    }
}
