/*
 * Seven weekday constants, Sunday first, so ordinal 0 is Sunday.
 */
package com.calvodex.dsp.schedule.objects.frequency;

public enum WeekDays {
	Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday
}
