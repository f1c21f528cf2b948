/*
 * Counts how many finders in a group match inside arr between startIndex and endIndex, and accepts
 * when that count lies within the group's minimum and maximum, where -1 turns a bound off.
 * SecondaryFinder calls findAdditionalKeyword on each of its groups and passes only when every
 * group accepts.
 */
package com.calvodex.dsp.riskanalysis.pattern;

public class SecondaryFinderGroups {

	private Finder[] finderGroup;
	private int minMatch;
	private int maxMatch;

	public SecondaryFinderGroups(Finder[] finderList, int minMatch, int maxMatch) {
		finderGroup = finderList;
		this.maxMatch=maxMatch;
		this.minMatch=minMatch;
	}

	public Finder[] getFinderGroup() {
		return finderGroup;
	}

	public int getMinMatch() {
		return minMatch;
	}

	public int getMaxMatch() {
		return maxMatch;
	}

	boolean findAdditionalKeyword(char[] arr, int startIndex, int endIndex) {
		int matchCount = 0;
		// Every finder runs with no early exit because the maximum check needs the full count;
		// with min 1, max 2 and three finders, two matches pass but three fail.
		for (int index = 0; index < finderGroup.length; index++) {
			Finder finder = finderGroup[index];
            		if(finder.findPattern(arr, startIndex, endIndex, null)) {
            			matchCount++;
            		}
		}
		if(checkMinMatch(matchCount) && checkMaxMatch(matchCount)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	private boolean checkMinMatch(int matchCount) {
		if(getMinMatch()==-1) {
			return Boolean.TRUE;
		}
		if(getMinMatch()<=matchCount) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	private boolean checkMaxMatch(int matchCount) {
		if(getMaxMatch()==-1) {
			return Boolean.TRUE;
		}
		if(getMaxMatch()>=matchCount) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
}
