/*
 * Confirms a matched INSEE number with a mod 97 key held in its last two characters. preValidation
 * screens positions 12 and 14 from a candidate start. postValidation rejects a null result and
 * otherwise returns the outcome of calculateCheckSum over the match bounds.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class INSEECustomPatternValidation extends RegexFinder {

	public INSEECustomPatternValidation(String pattern) {
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index) {
		if (arr.length > index + 14 && arr[index + 12] <= '9' && arr[index + 14] <= '9') {
			return true;
		}
		return false;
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
		int val = 0;
		// Number formed by all digits except the last two, taken modulo 97
		for (int index = patternStartIndex; index < patternEndIndex - 2; index++) {
			// Non-digits such as separators are skipped, so they do not shift the number. Example:
			// body digits 1, 2, 3 give 123 % 97 = 26.
			if (arr[index] < '0' || arr[index] > '9') {
				continue;
			}
			val = (val * 10 + (arr[index] - '0')) % 97;
		}
		// Now the last two digit
		int checkDigit = (arr[patternEndIndex - 2] - '0') * 10 + (arr[patternEndIndex - 1] - '0');
		// A remainder of 0 is compared as 97, so a body divisible by 97 needs the key 97.
		// Otherwise the key must equal the remainder, which is 26 in the example above.
		if (val == 0) {
			val = 97;
		}
		if (val == checkDigit) {
			return true;
		}
		return false;
	}
}
