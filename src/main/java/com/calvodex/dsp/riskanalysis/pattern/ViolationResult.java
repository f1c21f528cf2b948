package com.calvodex.dsp.riskanalysis.pattern;

/**
 * This class holds pattern start and end index inside found violation text. This class also holds the match found text
 *         start and end index.
 */
public class ViolationResult {

	/**
	 * Held by reference and not copied, so later changes to the array show through getArr.
	 */
	private char[] arr;
	private int startIndex;
	private int endIndex;
	private int patternStartIndex;
	private int patternEndIndex;
	/**
	 * Stays 0 until setConfidenceLevel is called.
	 */
	private int confidenceLevel = 0;

	/**
	 * The match bounds come first in the argument list, then the pattern bounds.
	 */
	public ViolationResult(char[] arr, int startIndex, int endIndex, int patternStartIndex, int patternEndIndex) {
		this.arr = arr;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.patternEndIndex = patternEndIndex;
		this.patternStartIndex = patternStartIndex;
	}

	public int getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getPatternStartIndex() {
		return patternStartIndex;
	}

	public int getPatternEndIndex() {
		return patternEndIndex;
	}

	public char[] getArr() {
		return arr;
	}
}
