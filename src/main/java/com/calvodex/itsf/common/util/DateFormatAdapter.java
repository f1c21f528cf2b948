/*
 * Declares one accessor through which implementations supply the date format string used for
 * display.
 */
package com.calvodex.itsf.common.util;

public interface DateFormatAdapter {
	public String getDisplayDateFormat();
}
