/*
 * Holds a search array, the Finder to run over it and the bounds of the latest match, so that
 * repeated find calls walk through the array. Each call searches from the previous match's end up
 * to arrEndIndex. The Finder writes the new start, end and ViolationResult back through the
 * package-private setters.
 */
package com.calvodex.dsp.riskanalysis.pattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomMatcher {

    private int start = 0;
    private int end = 0;
    private boolean hasMatch = Boolean.FALSE;

    private int arrStartIndex = -1;
    private int arrEndIndex = -1;

    private Finder finder = null;
    private char[] searchArr;
    private Matcher matcher = null;

    private ViolationResult violationResult = null;

    public CustomMatcher(Finder finder, char[] searchArr) {
        this.finder = finder;
        this.searchArr = searchArr;
        setArrStartIndex(0);
        setArrEndIndex(searchArr.length);
        setHasMatch(Boolean.FALSE);
    }

    public int getStart() {
        return start;
    }

    void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    void setEnd(int end) {
        this.end = end;
    }

    public boolean isHasMatch() {
        return hasMatch;
    }

    void setHasMatch(boolean hasMatch) {
        this.hasMatch = hasMatch;
    }

    public int getArrStartIndex() {
        return arrStartIndex;
    }

    public void setArrStartIndex(int arrStartIndex) {
        this.arrStartIndex = arrStartIndex;
    }

    public int getArrEndIndex() {
        return arrEndIndex;
    }

    public void setArrEndIndex(int arrEndIndex) {
        this.arrEndIndex = arrEndIndex;
    }

    /**
     * Built once from the first pattern passed and then reused whatever pattern is given, so one
     * CustomMatcher should serve one RegexFinder.
     */
    public Matcher getMatcher(Pattern pattern) {
        if (matcher == null) {
            String text = new String(searchArr);
            matcher = pattern.matcher(text);
        }
        return matcher;
    }

    public void setMatcher(Matcher matcher) {
        this.matcher = matcher;
    }

    /**
     * end starts at 0, so the first call covers the whole array. A failed search leaves start, end
     * and the result of the previous match in place.
     */
    public Boolean find() {
        if (finder.findPattern(searchArr, getEnd(), getArrEndIndex(), this)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public ViolationResult getViolationResult() {
        return violationResult;
    }

    public void setViolationResult(ViolationResult violationResult) {
        this.violationResult = violationResult;
    }

}
