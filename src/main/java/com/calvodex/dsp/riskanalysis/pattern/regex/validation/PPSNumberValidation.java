/*
 * Confirms a matched Irish PPS number by its check letter. preValidation screens a candidate start
 * for chars no greater than '9' at offsets 0 and 6 and one no lower than 'A' at offset 7.
 * postValidation rejects a null result and otherwise returns the outcome of calculateCheckSum.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class PPSNumberValidation extends RegexFinder {

	public PPSNumberValidation(String pattern) {
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index) {
		if (arr.length > index + 7 && arr[index] <= '9' && arr[index + 6] <= '9' && arr[index + 7] >= 'A') {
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
		int multiplier = 9;
		// The multiplier drops before each use, so the first seven digits get weights 8 down to 2,
		// and the loop stops once the multiplier reaches 1.
		for (int index = patternStartIndex; index < patternEndIndex && multiplier > 1; index++) {
			if (arr[index] < '0' || arr[index] > '9') {
				continue;
			}
			--multiplier;
			val += ((arr[index] - '0') * multiplier);
		}

		// With a trailing letter, the check character is the second to last one
		int endIndex = 1;
		// A nine-character match carries a second letter. Letters A to Z count as 1 to 26, except
		// W, which counts 0, and that value is weighted 9.
		if(patternEndIndex == patternStartIndex + 9) {
			char lastChar = arr[patternEndIndex - 1];
			int convertedVal = 0;
			if (lastChar >= 'a' && lastChar <= 'z') {
				lastChar -= 'a' - 'A';
			}
			convertedVal = (lastChar - 'A') + 1;
			if (lastChar == 'W') {
				convertedVal = 0;
			}
			val += (9 * convertedVal);
			endIndex++;
		}
		
		val %= 23;
		
		char actualChar = (char)('A' + val);
		
		// Remainder 0 maps to 'W', and 1 to 22 map to 'A' onward, replacing the value set above.
		// Example: a total of 24 leaves 1, giving 'A'.
		if (val == 0) {
			actualChar = 'W';
		} else {
			actualChar = (char) ('A' + val - 1);
		}
		
		char checkDigit = arr[patternEndIndex - endIndex ];
		
		// A lowercase check letter is uppercased so the comparison ignores case.
		if (checkDigit >= 'a' && checkDigit <= 'z') {
			checkDigit -= 'a' - 'A';
		}
		
		return checkDigit == actualChar;
	}

}
