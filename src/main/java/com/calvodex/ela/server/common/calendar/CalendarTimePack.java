/*
 * Computes the start and end of a calendar range as epoch milliseconds in a given time zone,
 * measured from the current instant. CalendarRanges builds it and calls calculateAndGetTimePack,
 * which fills both fields and returns the same object. Until then, and for CUSTOM_RANGE, the
 * getters return null.
 */
package com.calvodex.ela.server.common.calendar;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

public class CalendarTimePack
{
	private Long startTime = null;
	private Long endTime = null;
	TimeZone timeZone = null;
	CalendarRanges range = null;

	public CalendarTimePack(TimeZone timeZone, CalendarRanges range) {
		this.timeZone = timeZone;
		this.range = range;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	CalendarTimePack calculateAndGetTimePack()
	{
		// Nanoseconds are dropped so times built from this instant fall on whole seconds.
		// Day-based ranges then snap to midnight with atStartOfDay, which follows the zone's
		// offset changes.
		ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of(timeZone.getID())).withNano(0);
		switch (range) {
			case TODAY:
				startTime = zonedDateTime.toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli();
				// The end is inclusive: the first millisecond of the next day minus one. For
				// example, at 14:30 on the 10th the range runs from 10th 00:00:00.000 to 10th
				// 23:59:59.999.
				endTime = zonedDateTime.plus(1, ChronoUnit.DAYS).toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli() - 1;
				break;
			case YESTERDAY:
				startTime = zonedDateTime.minus(1, ChronoUnit.DAYS).toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli();
				endTime = zonedDateTime.toLocalDate().atStartOfDay( ZoneId.of(timeZone.getID())).toInstant().toEpochMilli()-1;
				break;
			case LAST_24_HOUR:
				// Seconds are cleared as well, so at 14:30:45 the window runs from yesterday
				// 14:30:00 to today 14:30:00.
				startTime = zonedDateTime.withSecond(0).minus(1, ChronoUnit.DAYS).toInstant().toEpochMilli();
				endTime = zonedDateTime.withSecond(0).toInstant().toEpochMilli();
				break;
			case LAST_7_DAYS:
				// Six days back plus today makes seven whole days. LAST_30_DAYS uses 29 the same
				// way.
				startTime = zonedDateTime.minus(6, ChronoUnit.DAYS).toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli();
				endTime = zonedDateTime.plus(1, ChronoUnit.DAYS).toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli() - 1;
				break;
			case LAST_30_DAYS:
				startTime = zonedDateTime.minus(29, ChronoUnit.DAYS).toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli();
				endTime = zonedDateTime.plus(1, ChronoUnit.DAYS).toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli() - 1;
				break;
			case THIS_MONTH:
				startTime = zonedDateTime.withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli();
				// Adding a month before setting day 1 gives the first day of next month, so the
				// end is the last millisecond of this month.
				endTime = zonedDateTime.plus(1, ChronoUnit.MONTHS).withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli() - 1;
				break;
			case LAST_MONTH:
				startTime = zonedDateTime.minus(1, ChronoUnit.MONTHS).withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli();
				endTime = zonedDateTime.withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneId.of(timeZone.getID())).toInstant().toEpochMilli() - 1;
				break;
		}
		return this;
	}
}
