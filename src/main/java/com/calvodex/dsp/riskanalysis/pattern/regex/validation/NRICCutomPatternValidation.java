/*
 * Confirms a matched NRIC by its check letter. preValidation requires a char no greater than '9'
 * at offset 7 and one no lower than 'A' at offset 8. postValidation rejects a null result and
 * otherwise returns the outcome of calculateCheckSum.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class NRICCutomPatternValidation extends RegexFinder {

	public NRICCutomPatternValidation(String pattern) {
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index) {
		if (arr.length > index + 8 && arr[index + 7] <= '9' && arr[index + 8] >= 'A') {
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
		// The table is indexed by the value computed below. 'z' at index 9 and 'j' at index 10
		// break alphabetical order.
		char[] checkdigit = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'z', 'j' };
		int sum = 0;

		// The first character is ignored. The seven characters at offsets 1 to 7 are weighted 1 to
		// 7 and are taken as digits without a check.
		sum = arr[patternStartIndex + 1] - '0';
		sum += (arr[patternStartIndex + 2] - '0') * 2;
		sum += (arr[patternStartIndex + 3] - '0') * 3;
		sum += (arr[patternStartIndex + 4] - '0') * 4;
		sum += (arr[patternStartIndex + 5] - '0') * 5;
		sum += (arr[patternStartIndex + 6] - '0') * 6;
		sum += (arr[patternStartIndex + 7] - '0') * 7;
		// For a remainder r, the next two steps give index 10 - r. Example: r = 0 gives 11, then
		// 21 % 11 = 10, which is 'j'. r = 1 gives index 9, which is 'z'.
		sum = sum % 11;
		sum = 11 - sum;
		sum = (sum + 10) % 11;

		char ch = arr[patternStartIndex + 8];

		// The check letter is compared without regard to case, and any non-letter fails.
		if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
			if (ch >= 'A' && ch <= 'Z') {
				ch += 'a' - 'A';
			}
			if (ch == checkdigit[sum]) {
				return true;
			}
		}
		return false;
	}
}
