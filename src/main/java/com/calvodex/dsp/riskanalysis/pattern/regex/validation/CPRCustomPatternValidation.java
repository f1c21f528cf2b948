/*
 * Screens candidate positions by length and two offsets, then accepts a match only when the
 * weighted sum of its first ten digits is divisible by 11. postValidation unpacks the
 * ViolationResult span, and a null result yields false.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class CPRCustomPatternValidation extends RegexFinder
{

	public CPRCustomPatternValidation(String pattern)
	{
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index)
	{
		int checkIndex = index + 10;

		// Rejects unless offsets index through index + 10 exist and the first and eleventh
		// characters are not above '9'.
		if (!(arr.length > checkIndex && arr[index] <= '9' && arr[index + 10] <= '9'))
		{
			return false;
		}

		return true;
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
		int[] val = { 4, 3, 2, 7, 6, 5, 4, 3, 2, 1 };
		int valIndex = 0;
		int sum = 0;
		// Non-digits such as a dash do not use up a weight. Counting stops after ten digits even
		// if the span holds more.
		for (int index = patternStartIndex; index < patternEndIndex && valIndex < val.length; index++)
		{
			if (arr[index] >= '0' && arr[index] <= '9')
			{
				sum += (arr[index] - '0') * val[valIndex++];
			}
		}
		// For example, digits 1000000007 give 1×4 + 7×1 = 11, which passes.
		return sum % 11 == 0;
	}
}
