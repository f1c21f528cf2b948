/*
 * Screens candidate positions for a separator after six digits, allowing for optional dots. It
 * then accepts a match only when its last character equals a table entry chosen by the preceding
 * digits mod 31. postValidation unpacks the ViolationResult span, and a null result yields false.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class FinlandIdentityNumberValidation extends RegexFinder
{
	public FinlandIdentityNumberValidation(String pattern)
	{
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index)
	{

		int checkIndex = index + 10;
		if (arr.length > checkIndex)
		{
			int sum = 0;

			// Each '.' found at the expected spot shifts later offsets by one. For "13.10.52-..."
			// sum becomes 2, so the separator is checked at index + 8 instead of index + 6.
			if (arr[index + 2] == '.')
			{
				sum++;
			}
			if (arr[index + 4 + sum] == '.')
			{
				sum++;
			}
			checkIndex = index + sum + 6;

			// The separator must be '-', '+', 'a' or 'A'.
			if (arr[checkIndex] == '-' || arr[checkIndex] == '+' || arr[checkIndex] == 'a' || arr[checkIndex] == 'A')
			{
				return true;
			}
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

		// Indexed by the remainder 0 to 30 computed below.
		char checkVal[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
				'Y' };
		int calVal = 0;
		for (int index = patternStartIndex; index < patternEndIndex - 1; index++)
		{
			if (arr[index] >= '0' && arr[index] <= '9')
			{
				// All digits before the last character are joined into one decimal number; the
				// separator and dots are skipped.
				calVal = calVal * 10 + (arr[index] - '0');
			}
		}
		int x = calVal % 31;
		char checkChar = arr[patternEndIndex - 1];
		// Lowercases the check character to upper case so both cases compare against the table.
		// Example "000000-041a": 41 % 31 = 10, the entry at index 10 is 'A', and it matches.
		if (checkChar >= 'a' && checkChar <= 'z')
		{
			checkChar = (char) (checkChar - 32);
		}

		return checkVal[x] == checkChar;
	}
}
