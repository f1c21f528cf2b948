/*
 * Integer group ids 1 to 5 that name device groups: Windows, syslog, syslog device, unknown and
 * application.
 */
package com.calvodex.itsf.common.logformats.constants;

public class DeviceTypeConstants {
	public static final int GROUP_ID_WINDOWS = 1;
	public static final int GROUP_ID_SYSLOG = 2;
	public static final int GROUP_ID_SYSLOG_DEVICE = 3;
	public static final int GROUP_ID_UNKNOWN = 4;
	public static final int GROUP_ID_APPLICATION = 5;
}
