/*
 * Shared string keys for icon, tool-tip and title entries, plus two icon names for success and
 * danger states.
 */
package com.calvodex.ela.server.common.constants;

public class EmberConstants {
	public static final String ICON = "ICON";
	public static final String TOOL_TIP = "TOOL_TIP";
	public static final String SUCCESS_ICON = "icn-status-success";
	public static final String DANGER_ICON = "icn-error-danger";
	public static final String DATA_ORIGINAL_TITLE = "DATA-ORIGINAL_TITLE";
}
