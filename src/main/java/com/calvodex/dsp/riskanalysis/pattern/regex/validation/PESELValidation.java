/*
 * Confirms a matched PESEL number by its embedded date and its check digit. preValidation screens
 * a candidate start. postValidation reads a two-digit year, month and day from the first six
 * characters and asks CommonPostValidationUtil whether they form a date. Only then does it run
 * calculateCheckSum, and a null result is rejected.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;
import com.calvodex.dsp.riskanalysis.server.dlp.CommonPostValidationUtil;

public class PESELValidation extends RegexFinder {

	public PESELValidation(String pattern) {
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index) {
		// Offset 4 is the first digit of the day, so it must not exceed '3'.
		if (arr.length > index + 10 && arr[index] <= '9' && arr[index + 4] <= '3' && arr[index + 10] <= '9') {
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

			// Integer.parseInt throws NumberFormatException if any of these six characters is not
			// a digit.
			int year = Integer.parseInt(String.valueOf(arr, patternStartIndex, 2));
			int month = Integer.parseInt(String.valueOf(arr, patternStartIndex + 2, 2));
			int date = Integer.parseInt(String.valueOf(arr, patternStartIndex + 4, 2));

			boolean isDateValid = CommonPostValidationUtil.validateDateFormat(date, month, year);

			// The checksum runs only when the date is valid, because && short-circuits.
			if (isDateValid && calculateCheckSum(arr, patternStartIndex, patternEndIndex)) {
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	private Boolean calculateCheckSum(char[] arr, int patternStartIndex, int patternEndIndex) {
		int[] val = { 1, 3, 7, 9, 1, 3, 7, 9, 1, 3 };
		int valIndex = 0;
		int sum = 0;
		// The control number is the last digit
		int checkVal = arr[patternEndIndex - 1] - '0';
		// No character is skipped here. All characters before the last are weighted 1, 3, 7, 9
		// repeating, and the ten weights allow a match of at most eleven characters.
		for (int index = patternStartIndex; index < patternEndIndex - 1; index++) {
			// one by one number is multiplied per number as per above array value
			sum += ((arr[index] - '0') * val[valIndex++]);
		}
		sum %= 10;
		// Example: a weighted sum of 101 leaves 1, so the check digit must be 9.
		return (checkVal + sum) % 10 == 0;
	}
}
