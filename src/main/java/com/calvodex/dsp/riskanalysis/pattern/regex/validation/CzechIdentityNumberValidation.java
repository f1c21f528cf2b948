/*
 * Screens candidate positions only: a match may start at index when at least ten characters exist
 * from there and offsets 0, 5 and 9 are not above '9'. postValidation is not overridden here.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;

public class CzechIdentityNumberValidation extends RegexFinder
{

	public CzechIdentityNumberValidation(String pattern)
	{
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index)
	{
		int checkIndex = index + 9;

		if (!(arr.length > checkIndex && arr[index] <= '9' && arr[index + 5] <= '9' && arr[index + 9] <= '9'))
		{
			return false;

		}
		return true;
	}
}
