/*
 * Screens candidate positions by a few character offsets, then accepts a match only when a
 * weighted sum of its leading digits, mod 11, equals its last digit. postValidation unpacks the
 * ViolationResult span, and a null result yields false.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class BulgariaCitizenshipCardValidation extends RegexFinder
{

	public BulgariaCitizenshipCardValidation(String pattern)
	{
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index)
	{
		// preValidation reads offsets up to index + 9, so the array must be longer than that.
		int checkIndex = index + 9;

		if (arr.length > checkIndex && arr[index] <= '9' && arr[index + 2] <= '5' && arr[index + 9] <= '9')
		{

			return true;

		}
		return false;
	}

	@Override
	public Boolean postValidation(ViolationResult violationResult)
	{
		if (violationResult != null)
		{
			char[] arr = violationResult.getArr();
			int patternStartIndex = violationResult.getPatternStartIndex();
			int patternEndIndex = violationResult.getPatternEndIndex();
			if (calculateCheckSum(arr, patternStartIndex, patternEndIndex))
			{
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	private Boolean calculateCheckSum(char[] arr, int patternStartIndex, int patternEndIndex)
	{
		// One weight per digit before the last, so the span is expected to be ten characters, all
		// digits.
		int[] val = { 2, 4, 8, 5, 10, 9, 7, 3, 6 };
		int sum = 0;
		int valIndex = 0;
		int checkVal = arr[patternEndIndex - 1] - '0';
		// Stops before the last character, which is the check digit read above.
		for (int index = patternStartIndex; index < patternEndIndex - 1; index++)
		{
			sum += (arr[index] - '0') * val[valIndex++];
		}
		sum %= 11;
		return sum == checkVal;
	}

}
