/*
 * Screens candidate positions by three offsets, then accepts a match only when its last digit
 * equals a check digit computed from the digits before it. The check uses two weight sequences,
 * and the second is used only when the first gives a remainder of 10. postValidation unpacks the
 * ViolationResult span, and a null result yields false.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class EstoniaIdentityCodeValidation extends RegexFinder
{
	public EstoniaIdentityCodeValidation(String pattern)
	{
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index)
	{
		int checkIndex = index + 10;
		// Needs eleven characters from index. The first must not exceed '6' and the fourth must
		// not exceed '1'.
		if (!(arr.length > checkIndex && arr[index] <= '6' && arr[index + 3] <= '1' && arr[index + 10] <= '9'))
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
		// The two weight series start at 1 and 3, rise by one per digit, and wrap from 9 back to
		// 1.
		int weight1 = 1;
		int weight2 = 3;
		int sum1 = 0;
		int sum2 = 0;
		for (int i = patternStartIndex; i < patternEndIndex - 1; i++)
		{
			if (arr[i] >= '0' && arr[i] <= '9')
			{
				int digit = arr[i] - '0';
				sum1 += digit * weight1;
				sum2 += digit * weight2;
				weight1++;
				if (weight1 == 10)
				{
					weight1 = 1;
				}
				weight2++;
				if (weight2 == 10)
				{
					weight2 = 1;
				}
			}
		}

		sum1 = sum1 % 11;
		sum2 = sum2 % 11;

		int checkDigit = arr[patternEndIndex - 1] - '0';
		int calCheckDigit = 0;

		// Remainder 10 under the first weights falls back to the second. If that is also 10, the
		// expected digit stays 0. Example "05000000009": the first sum is 5×2 = 10, the fallback
		// is 5×4 = 20, and 20 % 11 = 9.
		if (sum1 < 10)
		{
			calCheckDigit = sum1;
		}
		else if (sum2 < 10)
		{
			calCheckDigit = sum2;
		}

		return checkDigit == calCheckDigit;
	}
}
