/*
 * Checks that a day, month and year form a real calendar date using the Gregorian leap rule, so
 * 29/2/2000 passes and 29/2/1900 fails because 1900 is divisible by 100 but not 400.
 */
package com.calvodex.dsp.riskanalysis.server.dlp;

import java.time.Month;

public class CommonPostValidationUtil
{
	public static Boolean validateDateFormat(int date, int month, int year)
	{
		if (month > 12 || month < 1)
			return false;
		if (date > 31 || date < 1)
			return false;
		if (year < 0)
			return false;
		boolean isLeap = false;
		if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0))
		{
			isLeap = true;
		}
		// The earlier month check returns false before Month.of could throw for a value outside 1
		// to 12.
		Month monthObj = Month.of(month);
		int daysInMonth = monthObj.length(isLeap);
		if (date > daysInMonth)
		{
			return false;
		}
		return true;
	}
}
