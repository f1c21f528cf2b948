/*
 * Accepts a regex match only when its last two characters equal two check digits recomputed from
 * the digits before them. postValidation takes the matched span from the ViolationResult, rejects
 * a null result, and passes the span to calculateCheckSum. Only characters '0' to '9' are
 * weighted, so separators inside the span are skipped.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

/**
 * The last two digits are check digits computed from the preceding digits.
 */
public class BrazilCPF extends RegexFinder
{
	public BrazilCPF(String pattern)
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
		// Offset of the character just before the two check digits; both loops walk back from here
		// to offset 0. For "111.444.777-35" (end 14) it is 11, the '-'.
		int payloadSize = patternEndIndex - patternStartIndex - 3;
		int checkDigit1 = arr[patternEndIndex - 2] - '0';
		int checkDigit2 = arr[patternEndIndex - 1] - '0';
		int val1 = 0;
		int val2 = 0;
		int j = 0;
		for (int i = payloadSize; i >= 0; i--)
		{
			if (arr[patternStartIndex + i] >= '0' && arr[patternStartIndex + i] <= '9')
			{
				// Weights run 9, 8, 7 and so on from the rightmost payload digit leftward. In the
				// example the sum is 234, and 234 % 11 = 3 matches the first check digit.
				val1 += (arr[patternStartIndex + i] - '0') * (9 - (j % 10));
				j++;
			}
		}
		val1 = val1 % 11;
		val1 = val1 % 10;
		if (val1 != checkDigit1)
		{
			return Boolean.FALSE;
		}

		j = 0;
		for (int i = payloadSize; i >= 0; i--)
		{
			if (arr[patternStartIndex + i] >= '0' && arr[patternStartIndex + i] <= '9')
			{
				// This pass weights the same digits 8, 7 and so on down to 0. The example gives
				// 198, plus 9 × 3 = 225, and 225 % 11 = 5 matches the second check digit.
				val2 += (arr[patternStartIndex + i] - '0') * (9 - ((j + 1) % 10));
				j++;
			}
		}
		val2 += val1 * 9;
		val2 = val2 % 11;
		val2 = val2 % 10;
		if (val2 != checkDigit2)
		{
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
