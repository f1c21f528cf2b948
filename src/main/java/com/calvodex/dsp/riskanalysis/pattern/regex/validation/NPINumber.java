/*
 * Confirms a matched NPI number with a Luhn check. postValidation rejects a null result and
 * otherwise returns the outcome of calculateCheckSum. That method sums the digits before the last
 * one from right to left, adds a constant for ten-character matches, then adds the last digit and
 * tests divisibility by 10.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

/*
 * US Health provider identifier called NPI
 */

public class NPINumber extends RegexFinder {

	public NPINumber(String pattern) {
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

		int startIndex = patternStartIndex;

		int checkDigit = arr[patternEndIndex - 1] - '0', digit = 0, digitSum = 0;
		// The digit nearest the check digit is in the first, doubled position.
		Boolean isOddPos = Boolean.TRUE;

		int evenSum = 0, oddSum = 0, finalSum = 0;

		// For a 10-digit number the constant 24 is added to the sum
		for (int endIndex = patternEndIndex - 2; endIndex >= startIndex; endIndex--) {
			if (arr[endIndex] < '0' || arr[endIndex] > '9') {
				continue;
			}
			digit = arr[endIndex] - '0';
			digitSum = 0;
			// A doubled value is reduced to its digit sum, so 7 becomes 14 and adds 1 + 4 = 5.
			if (isOddPos) {
				digit = digit * 2;

				while (digit > 0) {
					digitSum = digitSum + digit % 10;
					digit = digit / 10;
				}
				oddSum += digitSum;
			} else {
				evenSum += digit;
			}
			isOddPos = !isOddPos;
		}
		finalSum = evenSum + oddSum;
		// The 24 depends on the match length in characters, not on the number of digits counted.
		if (patternEndIndex - patternStartIndex == 10) {
			finalSum = finalSum + 24;
		}

		finalSum += checkDigit;

		return finalSum % 10 == 0;
	}

}
