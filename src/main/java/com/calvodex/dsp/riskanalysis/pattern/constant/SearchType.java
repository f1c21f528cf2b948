package com.calvodex.dsp.riskanalysis.pattern.constant;

/**
 *         This class hold violation search type.
 */

public enum SearchType {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	ID_FINDER,
	REGEX,
	KEYWORD,
}
