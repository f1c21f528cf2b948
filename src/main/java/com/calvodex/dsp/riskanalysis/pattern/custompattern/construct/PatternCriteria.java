/*
 * Base for one segment of a custom pattern. It holds the search type, a minimum and maximum
 * character count and an optional flag, and turns them into the detail map that validators are
 * built from. Both counts start at -1, meaning unset, and each setter accepts one call and rejects
 * negatives with an Error. getPatternDetails checks that both counts are set and ordered before
 * subclasses add their own entries. Each subclass supplies its own regex.
 */
package com.calvodex.dsp.riskanalysis.pattern.custompattern.construct;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternSearchType;

import java.util.HashMap;

public abstract class PatternCriteria {

	private int maxCharSize = -1;
	private int minCharSize = -1;

	private boolean isOptional = false;
	private CustomPatternSearchType finderSearchType;

	public PatternCriteria(CustomPatternSearchType finderSearchType, int minCharSize, int maxCharsize,
			boolean isOptional) {
		setFinderSearchType(finderSearchType);
		setMinCharSize(minCharSize);
		setMaxCharSize(maxCharsize);
		setOptional(isOptional);
	}

	public PatternCriteria(CustomPatternSearchType finderSearchType) {
		setFinderSearchType(finderSearchType);
	}

	public int getMaxCharSize() {
		return maxCharSize;
	}

	public void setMaxCharSize(int maxCharSize) {
		// A second call throws even with the same value, so setTotalCharSize fails after an
		// earlier size setter call.
		if (this.maxCharSize != -1) {
			throw new Error("Min char size is alread set");
		}
		if (maxCharSize < 0) {
			throw new Error("Max char size shou;d always greater than or equal to zero");
		}
		this.maxCharSize = maxCharSize;
	}

	public int getMinCharSize() {
		return minCharSize;
	}

	public void setMinCharSize(int minCharSize) {
		if (this.minCharSize != -1) {
			throw new Error("Min char size is alread set");
		}
		if (minCharSize < 0) {
			throw new Error("Min char size shou;d always greater than or equal to zero");
		}
		this.minCharSize = minCharSize;
	}

	public boolean isOptional() {
		return isOptional;
	}

	public void setOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}

	public CustomPatternSearchType getFinderSearchType() {
		return finderSearchType;
	}

	protected void setFinderSearchType(CustomPatternSearchType finderSearchType) {
		this.finderSearchType = finderSearchType;
	}

	public void setTotalCharSize(int count) {
		setMaxCharSize(count);
		setMinCharSize(count);
	}

	public HashMap<String, Object> getPatternDetails() throws Exception {
		if (getMinCharSize() == -1 || getMaxCharSize() == -1) {
			throw new Exception("minCharSize not set. Kindly set min char size");
		} else if (getMaxCharSize() < getMinCharSize()) {
			throw new Exception("maxCharSize should always greater than or equal to minCharSize");
		}
		HashMap<String, Object> values = new HashMap<String, Object>();
		// Stores the minimum and the spare count: sizes 2..5 give noOfChar 2 and noOfOptionalChar
		// 3.
		values.put("noOfChar", getMinCharSize());
		values.put("noOfOptionalChar", getMaxCharSize() - getMinCharSize());
		values.put("isOptional", isOptional());
		return values;
	}

	public abstract String buildRegex() throws Exception;
}
