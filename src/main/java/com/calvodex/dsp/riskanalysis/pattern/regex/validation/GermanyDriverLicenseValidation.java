/*
 * Screens eleven-character candidates by two offsets, then accepts a match only when the character
 * at offset 9 equals a check character from a weighted sum of the first nine characters. Letters
 * count as 10 to 35 via getCharValue. postValidation unpacks the ViolationResult span, and a null
 * result yields false.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class GermanyDriverLicenseValidation extends RegexFinder
{

	public GermanyDriverLicenseValidation(String pattern)
	{
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index)
	{
		int checkIndex = index + 10;

		// Offsets index through index + 10 must exist, and offsets 1 and 9 must not be above '9'.
		if (!(arr.length > checkIndex && arr[index + 1] <= '9' && arr[index + 9] <= '9'))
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
		int index = patternStartIndex;
		int mulitplier = 9;
		int val = 0;
		// The check character sits at a fixed offset 9 from the start, not at the end of the span.
		int checkSumDigit = patternStartIndex + 9;
		char expectedCheckSum;
		char actualCheckSum = arr[checkSumDigit];
		// Accepts a lowercase 'x' as the check character by converting it to upper case.
		if (actualCheckSum == 'x')
		{
			actualCheckSum = 'X';
		}
		// Weights fall from 9 to 1 across the first nine characters, or fewer if the span ends
		// sooner.
		for (; mulitplier > 0 && index < patternEndIndex; mulitplier--, index++)
		{
			val += (getCharValue(arr[index]) * mulitplier);
		}
		int checkSum = val % 11;
		expectedCheckSum = (char) ('0' + checkSum);
		// Remainder 10 is written as 'X'. Example "A00000000": 10×9 = 90, and 90 % 11 = 2 gives
		// '2'.
		if (checkSum == 10)
		{
			expectedCheckSum = 'X';
		}

		return actualCheckSum == expectedCheckSum;

	}

	/**
	 * Maps digits to 0 to 9 and letters of either case to 10 to 35. Any other character gives -1.
	 */
	private int getCharValue(char ch)
	{
		if (ch >= 'A' && ch <= 'Z')
		{
			return (ch - 'A' + 10);
		}
		else if (ch >= 'a' && ch <= 'z')
		{
			return (ch - 'a' + 10);
		}
		else if (ch >= '0' && ch <= '9')
		{
			return (ch - '0');
		}
		else
		{
			return -1;
		}
	}
}
