/*
 * Finds the first occurrence of any of a set of keywords in a char array, using a Trie filled from
 * the list and scanning start positions from left to right. Each candidate from Trie.containText
 * must pass the optional leading and trailing word-boundary tests and postValidation before its
 * bounds go to the CustomMatcher.
 */
package com.calvodex.dsp.riskanalysis.pattern;

import com.calvodex.dsp.riskanalysis.pattern.search.Trie;

import java.util.ArrayList;

public class KeywordFinder extends Finder {

    private Trie trie = null;

    private boolean hasBoundaryAtLast = Boolean.FALSE;

    private boolean hasBoundaryAtFirst = Boolean.FALSE;

    protected KeywordFinder() {
    }

    /**
     * The Boolean flags are unboxed into primitive fields, so passing null for either throws
     * NullPointerException.
     */
    public KeywordFinder(ArrayList<String> searchText, Boolean wordBoundaryAtFirst, Boolean wordBoundaryAtLast) {
        initializeTrieSearchValue(searchText);
        hasBoundaryAtFirst = wordBoundaryAtFirst;
        hasBoundaryAtLast = wordBoundaryAtLast;
    }

    private void initializeTrieSearchValue(ArrayList<String> searchText) {
        this.trie = new Trie(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
        for (String text : searchText) {
            trie.addText(text);
        }
    }

    /**
     * Replaces the whole Trie, so keywords added earlier are dropped rather than merged.
     */
    protected void setKeyword(ArrayList<String> searchText) {
        initializeTrieSearchValue(searchText);
    }

    @Override
    public Boolean findPattern(char[] arr) {
        return findPattern(arr, 0, arr.length, null);
    }

    @Override
    public Boolean findPattern(char[] arr, int startIndex, int endIndex, CustomMatcher matcher) {
        int patternStartIndex;
        int patternEndIndex;
        if (arr != null && startIndex < endIndex) {
            for (int index = startIndex; index < endIndex; index++) {
                if (hasBoundaryAtFirst) {
                    if (!checkWordBoundaryAtFirst(arr, index - 1, startIndex)) {
                        continue;
                    }
                }
                // containText reports the match as {start, end}; -1 in the first slot means no
                // match, and the scan moves to the next index.
                int[] indexes = trie.containText(arr, index, endIndex);
                if (indexes[0] == -1) {
                    continue;
                }
                if (hasBoundaryAtLast) {
                    if (!checkWordBoundaryAtLast(arr, indexes[1], endIndex)) {
                        continue;
                    }
                }
                patternStartIndex = indexes[0];
                patternEndIndex = indexes[1];
                
                ViolationResult result = new ViolationResult(arr, startIndex, endIndex, patternStartIndex, patternEndIndex);
                if (!postValidation(result)) {
                    continue;
                }
                if (matcher != null) {
                    matcher.setViolationResult(result);
                    matcher.setStart(patternStartIndex);
                    matcher.setEnd(patternEndIndex);
                    return Boolean.TRUE;
                } else {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * A match ending exactly at endIndex passes; otherwise the character at the exclusive end must
     * be a non-word character.
     */
    private boolean checkWordBoundaryAtLast(char[] arr, int patternEndIndex, int arrEndIndex) {
        if (arrEndIndex != patternEndIndex && !checkWordBoundary(arr[patternEndIndex])) {
            return false;
        }
        return true;
    }

    /**
     * Unlike CustomPatternFinder, this tests the character before index even when it lies before
     * startIndex, so a match at the start of a sub-range still needs a boundary before it. Only
     * index 0 passes unconditionally.
     */
    private boolean checkWordBoundaryAtFirst(char[] arr, int patternStartIndex, int arrStartIndex) {
        if (patternStartIndex >= 0 && !checkWordBoundary(arr[patternStartIndex])) {
            return false;
        }
        return true;
    }

    protected boolean checkWordBoundary(char ch) {
        if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || (ch == '_')) {
            return false;
        }
        return true;
    }
}
