/*
 * Supplies date pattern strings in SimpleDateFormat letters: one from the server-utils adapter and
 * two fixed ones, 12-hour with milliseconds and 24-hour with zone.
 */
package com.calvodex.dsp.casb.component.time;

import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;

public class CasbDateFormat {

	public static String configured() {
		return ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).getTechnicianDateFormat();
	}

	public static String manageServerUI() {
		return "MMM dd,yyyy hh:mm:ss:SSS a";
	}

	public static String crunch() {
		return "yyyy-MM-dd HH:mm:ss z";
	}
}
