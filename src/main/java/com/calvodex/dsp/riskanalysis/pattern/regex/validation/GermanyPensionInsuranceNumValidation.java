/*
 * Screens twelve-character candidates by three offsets, then accepts a match only when a fixed
 * weighted sum of its first twelve characters is a multiple of 10. Letters count as 10 to 35 via
 * getCharValue. postValidation unpacks the ViolationResult span, and a null result yields false.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class GermanyPensionInsuranceNumValidation extends RegexFinder
{

	public GermanyPensionInsuranceNumValidation(String pattern)
	{
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index)
	{
		int checkIndex = index + 11;

		// Offsets index through index + 11 must exist. Offsets 0, 7 and 11 must not be above '9'.
		if (arr.length > checkIndex && arr[index] <= '9' && arr[index + 7] <= '9' && arr[index + 11] <= '9')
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
		int index = patternStartIndex;
		int val = 0;
		// The twelve reads below need end to be at least start + 12. Shorter spans are rejected
		// before any read.
		if ((patternStartIndex + 11) >= patternEndIndex)
		{
			return Boolean.FALSE;
		}
		// The weights are 2, 1, 2, 5, 7, 1, 2, 1, 2, 1, 2, 1 in order. A letter adds its whole
		// value times its weight; for example, 'A' at offset 8 adds 20.
		val += getCharValue(arr[index++]) * 2;
		val += getCharValue(arr[index++]) * 1;
		val += getCharValue(arr[index++]) * 2;
		val += getCharValue(arr[index++]) * 5;
		val += getCharValue(arr[index++]) * 7;
		val += getCharValue(arr[index++]) * 1;
		val += getCharValue(arr[index++]) * 2;
		val += getCharValue(arr[index++]) * 1;
		val += getCharValue(arr[index++]) * 2;
		val += getCharValue(arr[index++]) * 1;
		val += getCharValue(arr[index++]) * 2;
		val += getCharValue(arr[index++]) * 1;

		// Example "100000000008": 1×2 + 8×1 = 10, which is a multiple of 10, so the match passes.
		return ((val % 10) == 0);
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
