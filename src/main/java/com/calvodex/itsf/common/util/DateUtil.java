package com.calvodex.itsf.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	public static final long SECOND = 1000l;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	/**
	 * Fixed lengths: a month counts as 31 days and a year as 365.
	 */
	public static final long MONTH = 31 * DAY;
	public static final long YEAR = 365 * DAY;

	/**
	 * Returns the largest unit strictly below the difference. Example: 5,400,000 ms (90 minutes)
	 * gives HOUR, while exactly 3,600,000 ms gives MINUTE. 1000 ms or less gives 0.
	 */
	public static long getInterval(long timeDifference) {
		long[] intervalArray = {YEAR, MONTH, DAY, HOUR, MINUTE, SECOND};
		for (int i = 0; i < intervalArray.length; i++) {
			if (timeDifference > intervalArray[i]) {
				return intervalArray[i];
			}
		}
		return 0;
	}

	/**
	 * Same thresholds and result as getInterval.
	 */
	public static long analyzerForHistogram(long deltaInMills) {
		long[] histogramArray = {DateUtil.YEAR, DateUtil.MONTH, DateUtil.DAY,
		                         DateUtil.HOUR, DateUtil.MINUTE, DateUtil.SECOND};
		for (int i = 0; i < histogramArray.length; i++) {
			if (deltaInMills > histogramArray[i]) {
				return histogramArray[i];
			}
		}
		return 0;
	}

	/**
	 * Return date string in the args passed.
	 *
	 * @param date  Date object to format.
	 * @param tz    TimeZone to consider for the formatting.
	 * @param dformat Format in which the date has to be displayed.
	 *
	 * @return Formatted date string.
	 */
	public static String getDisplayDateString(Date date, TimeZone tz, String dformat) {
		// A new formatter is built on each call, because SimpleDateFormat is not thread-safe and
		// cannot be shared.
		SimpleDateFormat ft = new SimpleDateFormat(dformat);
		ft.setTimeZone(tz);
		return ft.format(date);
	}
}
