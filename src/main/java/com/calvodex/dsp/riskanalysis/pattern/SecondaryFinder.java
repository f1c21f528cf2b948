package com.calvodex.dsp.riskanalysis.pattern;

/**
 * This class is secondary finder check container. depends on sub finder setting, this class will check the inside of
 *         primary patter found text.
 */
public class SecondaryFinder {

    private SecondaryFinderGroups[] additionalFinderList;

    public SecondaryFinder(SecondaryFinderGroups[] subFidner) {
        this.additionalFinderList = subFidner;
    }

    /**
     * Every group must pass for the match to stand, and the loop stops at the first group that
     * fails. A null or empty group list passes.
     */
    public boolean findSecondaryPattern(final char[] arr, final int startIndex, final int endIndex) {
        if (additionalFinderList != null) {
            for (int index = 0; index < additionalFinderList.length; index++) {
                if (!additionalFinderList[index].findAdditionalKeyword(arr, startIndex, endIndex)) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }
}
