/*
 * Accepts a match only when its first ten digits, read as one number mod 511, equal the number
 * formed by its last three characters. postValidation unpacks the ViolationResult span, and a null
 * result yields false.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class FranceTaxIdNumber extends RegexFinder
{

	public FranceTaxIdNumber(String pattern)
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
		int digitCount = 0;
		// A long holds up to ten digits; digits beyond the tenth are left out of val.
		for (int i = patternStartIndex; i < patternEndIndex && digitCount < 10; i++)
		{
			if (arr[i] >= '0' && arr[i] <= '9')
			{
				val = (val * 10) + (arr[i] - '0');
				digitCount++;
			}
		}

		// The last three characters are read as a three-digit number. Example "0000000512001": val
		// is 512, and 512 % 511 = 1, which equals "001".
		int checkDigit = ((arr[patternEndIndex - 3] - '0') * 100) + ((arr[patternEndIndex - 2] - '0') * 10) + (arr[patternEndIndex - 1] - '0');
		val = val % 511;
		return val == checkDigit;
	}
}
