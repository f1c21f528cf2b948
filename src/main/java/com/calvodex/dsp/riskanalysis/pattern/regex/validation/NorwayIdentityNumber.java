/*
 * Confirms a matched Norwegian identity number by its two trailing control digits. postValidation
 * rejects a null result and otherwise returns the outcome of calculateCheckSum. That method checks
 * the first control digit and returns early on a mismatch, then computes the second control digit
 * from the payload and the first.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class NorwayIdentityNumber extends RegexFinder {

	public NorwayIdentityNumber(String pattern) {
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

		// Non-digits inside the payload are skipped and take no weight. Each weight array has nine
		// entries, so the payload must hold at most nine digits.
		int payloadSize = patternEndIndex - patternStartIndex - 2;// 2 is checksum digit
		int checkDigit1 = arr[patternEndIndex - 2] - '0', checkDigit2 = arr[patternEndIndex - 1] - '0';

		// weights for first control digit
		int[] weights1 = { 3, 7, 6, 1, 8, 9, 4, 5, 2 };
		// weights for second control digit
		int[] weights2 = { 5, 4, 3, 2, 7, 6, 5, 4, 3 };

		int val1 = 0, val2 = 0, j = 0;
		for (int i = 0; i < payloadSize; i++) {
			if (arr[patternStartIndex + i] < '0' || arr[patternStartIndex + i] > '9') {
				continue;
			}
			val1 += ((arr[patternStartIndex + i] - '0') * weights1[j++]);
		}

		// A remainder of 0 stays 0, and any other r gives 11 - r. A remainder of 1 gives 10, which
		// no single digit equals.
		val1 = val1 % 11;
		if (val1 != 0) {
			val1 = 11 - val1;
		}
		if (val1 != checkDigit1) {
			return Boolean.FALSE;
		}

		j = 0;
		for (int i = 0; i < payloadSize; i++) {
			if (arr[patternStartIndex + i] < '0' || arr[patternStartIndex + i] > '9') {
				continue;
			}
			val2 += ((arr[patternStartIndex + i] - '0') * weights2[j++]);
		}

		// The first control digit takes weight 2 in the second sum, after the nine payload
		// weights.
		val2 += (2 * val1);
		val2 = val2 % 11;
		if (val2 != 0) {
			val2 = 11 - val2;
		}
		if (val2 != checkDigit2) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

}
