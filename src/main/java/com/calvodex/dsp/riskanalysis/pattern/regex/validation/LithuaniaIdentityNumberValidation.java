/*
 * Confirms a matched Lithuanian personal code by its check digit. preValidation screens the first
 * digit and the month and day positions of the date at a candidate start, allowing a space after
 * the first digit and after the date. postValidation rejects a null result and otherwise returns
 * the outcome of calculateCheckSum.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class LithuaniaIdentityNumberValidation extends RegexFinder {

	public LithuaniaIdentityNumberValidation(String pattern) {
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index) {
		if (arr.length > index + 10) {

			// sum counts the optional spaces seen so far and shifts every later position by that
			// amount. Only the first digit of the month and of the day is checked, against '1' and
			// '3'.
			int sum = 0;
			// The first digit must not be greater than 6; the following digits are the date of birth (YYMMDD).

			if (arr[index] > '6') {
				return false;
			}
			if (arr[index + 1] == ' ') {
				sum++;
			}
			// check mm of YYMMDD
			if (arr[index + 3 + sum] > '1') {
				return false;
			}
			// check dd of YYMMDD
			if (arr[index + 5 + sum] > '3') {
				return false;
			}
			// A space after the six date digits shifts the final digit check as well.
			if (arr[index + 7 + sum] == ' ') {
				sum++;
			}

			if (arr[index + 7 + sum] <= '9') {
				return true;
			}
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

		// Two weight sequences run in step, 1..9 and 3..9, each wrapping from 9 back to 1, and
		// non-digits take no weight. For ten digits the weights are 1,2,...,9,1 and
		// 3,4,...,9,1,2,3.
		int checkValWeight1 = 1, checkValWeight2 = 3, checkVal1 = 0, checkVal2 = 0;

		for (int index = patternStartIndex; index < patternEndIndex - 1; index++) {
			if (arr[index] < '0' || arr[index] > '9') {
				continue;
			}
			int digit = arr[index] - '0';
			checkVal1 += digit * checkValWeight1;
			checkVal2 += digit * checkValWeight2;

			if (++checkValWeight1 == 10) {
				checkValWeight1 = 1;
			}
			if (++checkValWeight2 == 10) {
				checkValWeight2 = 1;
			}
		}

		checkVal1 %= 11;
		checkVal2 %= 11;

		int checkDigit = arr[patternEndIndex - 1] - '0';
		int calCheckDigit = 0;
		// The first remainder is used when it is below 10, otherwise the second. When both are 10,
		// the expected digit stays 0.
		if (checkVal1 < 10) {
			calCheckDigit = checkVal1;
		} else if (checkVal2 < 10) {
			calCheckDigit = checkVal2;
		}
		return checkDigit == calCheckDigit;
	}
}
