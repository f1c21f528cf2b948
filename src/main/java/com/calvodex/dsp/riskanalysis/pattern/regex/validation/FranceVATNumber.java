/*
 * Accepts a match only when its first two digits equal a key computed from the next nine digits.
 * Non-digit characters, such as a leading letter prefix, are skipped. postValidation unpacks the
 * ViolationResult span, and a null result yields false.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class FranceVATNumber extends RegexFinder
{
	public FranceVATNumber(String pattern)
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
		long val = 0;
		int checkDigit = 0;
		int digitCount = 0;
		for (int i = patternStartIndex; i < patternEndIndex && digitCount < 11; i++)
		{
			if (arr[i] >= '0' && arr[i] <= '9')
			{
				// The first two digits found form the expected key. The following nine, up to the
				// eleventh digit overall, build val.
				if (digitCount < 2)
				{
					checkDigit = (checkDigit * 10) + (arr[i] - '0');
				}
				else
				{
					val = (val * 10) + (arr[i] - '0');
				}
				digitCount++;
			}

		}
		// Example "15000000001": val is 1, and (12 + 3×1) % 97 = 15 matches the key 15.
		val = ((12 + (3 * (val % 97))) % 97);
		return val == checkDigit;
	}
}
