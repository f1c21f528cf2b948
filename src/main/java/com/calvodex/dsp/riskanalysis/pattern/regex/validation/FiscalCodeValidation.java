/*
 * Screens sixteen-character candidates by a few offsets, then accepts a match only when its last
 * letter equals one computed from every character before it. Each character is scored through
 * getCharValue and one of two tables, chosen by whether its 1-based position is odd or even. The
 * total mod 26 picks the letter. postValidation unpacks the ViolationResult span, and a null
 * result yields false.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class FiscalCodeValidation extends RegexFinder
{
	public FiscalCodeValidation(String pattern)
	{
		super(pattern);
	}

	/**
	 * Scores for characters at odd 1-based positions, indexed by getCharValue (0 to 35).
	 */
	private static int odd_character_Val[] = { 1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23 };
	/**
	 * Scores for characters at even 1-based positions, with the same indexing.
	 */
	private static int even_character_val[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };

	@Override
	public Boolean preValidation(char[] arr, int index)
	{
		int checkIndex = index + 15;
		// Offsets index through index + 15 must exist. The first character must be at least 'A',
		// and offsets 6 and 9 must not be above '9'.
		if (!(arr.length > checkIndex && arr[index] >= 'A' && arr[index + 6] <= '9' && arr[index + 9] <= '9'))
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
		int count = 1;
		int val = 0;
		for (int index = patternStartIndex; index < patternEndIndex - 1; index++)
		{
			int valId = getCharValue(arr[index]);
			if (valId == -1)
			{
				// Any character that is not a letter or digit, such as a space, rejects the whole
				// match.
				return false;
			}

			// count starts at 1, so the first character uses the odd table. For example, a leading
			// 'B' adds odd_character_Val[11].
			if ((count++ % 2) == 1)
			{
				val += odd_character_Val[valId];
			}
			else
			{
				val += even_character_val[valId];
			}
		}

		val = val % 26;

		char checkChar = arr[patternEndIndex - 1];
		if (checkChar >= 'a' && checkChar <= 'z')
		{
			checkChar = (char) (checkChar - 32);
		}
		// Remainder 0 maps to 'A' and 25 maps to 'Z'; the check character is compared in upper
		// case.
		char actualChar = (char) ('A' + val);
		return checkChar == actualChar;
	}

	/**
	 * Maps digits to 0 to 9 and letters of either case to 10 to 35, which is the index range of
	 * both tables. Any other character gives -1.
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
