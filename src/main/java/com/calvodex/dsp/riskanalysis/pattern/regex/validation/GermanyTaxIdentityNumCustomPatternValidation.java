/*
 * Confirms a matched German tax identification number by its check digit. preValidation quickly
 * screens the character array at a candidate start. postValidation takes the match bounds from the
 * ViolationResult and accepts the match only when calculateCheckSum agrees with the last character
 * of the match. A null result is rejected.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

/*
 * Check digit validation for the German tax identification number.
 */
public class GermanyTaxIdentityNumCustomPatternValidation extends RegexFinder {

	public GermanyTaxIdentityNumCustomPatternValidation(String pattern) {
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index) {
		// Requires more than ten characters from index onward. Positions 0, 4 and 9 must each hold
		// a char no greater than '9', which rules out letters but not punctuation.
		if (arr.length > index + 10 && arr[index] <= '9' && arr[index + 4] <= '9' && arr[index + 9] <= '9') {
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

	/**
	 * Only the first ten digit characters feed the running product, and other characters are
	 * skipped. After any digit the product lies in 1..10, so the computed check lies in 1..10
	 * before step 6. Example: digits 6 then 5 give sum 6 and product 1, then sum 6 and product 1
	 * again.
	 */
	private Boolean calculateCheckSum(char[] arr, int patternStartIndex, int patternEndIndex) {
		int product = 0, digitCount = 0;
		// Step 4
		for (int index = patternStartIndex; index < patternEndIndex && digitCount < 10; index++) {
			// Step 1
			if (arr[index] < '0' || arr[index] > '9') {
				continue;
			}
			digitCount++;
			// Step 2
			int sum = (arr[index] - '0' + product) % 10;
			// Step 3
			if (sum == 0) {
				sum = 10;
			}
			// Step 4 product = (x * 2 ) Mod 11
			product = (sum * 2) % 11;
		}
		// Step 5
		int checkVal = 11 - product;
		// Step 6
		if (checkVal == 10) {
			checkVal = 0;
		}
		// The check digit is read from the last character of the match, not from the position the
		// digit count reached.
		int actulaCheckVal = arr[patternEndIndex - 1] - '0';
		return actulaCheckVal == checkVal;
	}

}
