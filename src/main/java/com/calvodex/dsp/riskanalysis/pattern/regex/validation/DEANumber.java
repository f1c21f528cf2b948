/*
 * Accepts a match only when a digit derived from its inner digits equals its last character.
 * postValidation unpacks the ViolationResult span, and a null result yields false.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class DEANumber extends RegexFinder
{

	public DEANumber(String pattern)
	{
		super(pattern);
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
		// The first two characters are skipped. The range runs through end - 2, so the check digit
		// at end - 1 is excluded.
		int startIndex = patternStartIndex + 2;
		int endIndex = patternEndIndex - 2;
		int checkDigit = arr[patternEndIndex - 1] - '0';

		int evenSum = 0;
		int oddSum = 0;
		Boolean isOddPos = true;
		for (int index = startIndex; index <= endIndex; index++)
		{
			if (arr[index] >= '0' && arr[index] <= '9')
			{
				if (isOddPos)
				{
					oddSum += arr[index] - '0';
				}
				else
				{
					evenSum += arr[index] - '0';
				}
				// Position toggles only on digits, so separators do not shift the odd/even
				// pattern.
				isOddPos = !isOddPos;
			}
		}
		// Example "AB1234563": odd sum 1+3+5 = 9, even sum 2+4+6 = 12, 24 + 9 = 33, and 33 % 10 =
		// 3 matches the last '3'.
		int val = (evenSum * 2 + oddSum) % 10;
		return val == checkDigit;
	}
}
