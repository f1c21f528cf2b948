/*
 * Reports the ID of the JVM's default time zone, for example UTC.
 */
package com.calvodex.dsp.casb.component.time;

import java.util.TimeZone;

public class CasbServerTimeZone {

	public static String get() {
		return TimeZone.getDefault().getID();
	}
}
