package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class LatviaIdentityNumberValidation extends RegexFinder {

	public LatviaIdentityNumberValidation(String pattern) {
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index) {
		// Needs 12 characters from index, with a hyphen at offset 6 and digit-range characters at
		// offsets 0, 7 and 11.
		if (arr.length > index + 11 && arr[index] <= '9' && arr[index + 6] == '-' && arr[index + 7] <= '9'
				&& arr[index + 11] <= '9') {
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
		// Weights are applied in order to the digits before the last one. The hyphen is skipped
		// without using a weight, so ten digits use all ten weights.
		int[] val = { 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0, valIndex = 0;
		//Get the control number from PK, control number represents last digit of PK
		int checkVal = arr[patternEndIndex - 1] - '0';
		for (int index = patternStartIndex; index < patternEndIndex - 1; index++) {
			if (arr[index] < '0' || arr[index] > '9') {
				continue;
			}
			// Each digit of PK is multiplied by its weight from the array above
			sum += ((arr[index] - '0') * val[valIndex++]);
		}
		// The sum is subtracted from 1101, then taken modulus 11 and modulus 10
		sum = (1101 - sum) % 11 % 10;
		// The sum is at most 9 * 55 = 495, so 1101 - sum stays positive. A remainder of 10 folds
		// to 0. Example: sum 100 gives 1001 % 11 = 0.
		return sum == checkVal;
	}

}
