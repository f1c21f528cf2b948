/*
 * Confirms a matched Mexican RFC code by a weighted mod 11 sum over its characters. postValidation
 * rejects a null result and otherwise returns the outcome of calculateCheckSum over the match
 * bounds.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class MexicoRFCNumber extends RegexFinder {

	public MexicoRFCNumber(String pattern) {
		super(pattern);
	}

	@Override
	public Boolean postValidation(ViolationResult violationResult) {
		if (violationResult != null) {
			char[] arr = violationResult.getArr();
			int patternStartIndex = violationResult.getPatternStartIndex();
			int patternEndIndex = violationResult.getPatternEndIndex();

			if (calculateCheckSum(arr, patternStartIndex, patternEndIndex)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	private Boolean calculateCheckSum(char[] arr, int patternStartIndex, int patternEndIndex) {

		int startIndex = patternStartIndex, endIndex = patternEndIndex - 1;

		String chars = "0123456789ABCDEFGHIJKLMN&OPQRSTUVWXYZ \u00d1";
		int val = -1;
		// Weights start at 1 on the last character, which is the check character, and rise by one
		// for each character found in the table. Characters not in the table are skipped without
		// taking a weight. Lowercase ASCII letters are uppercased in place, which changes the
		// array held by the result.
		int sum = 0, multiplier = 1;
		// Weighted sum from the last character backwards
		for (; endIndex >= startIndex; endIndex--) {
			if (arr[endIndex] >= 'a' && arr[endIndex] <= 'z') {
				arr[endIndex] = (char) (arr[endIndex] - 'a' + 'A');
			}

			val = chars.indexOf(arr[endIndex]);

			if (val != -1) {
				sum = sum + val * multiplier;
				multiplier++;
			}

		}

		// 481 is added only when exactly twelve table characters were weighed.
		if (multiplier == 13) {
			sum = sum + 481;
		}

		sum %= 11;

		// The code is accepted when the total, check character included, is divisible by 11.
		return sum == 0;
	}

}
