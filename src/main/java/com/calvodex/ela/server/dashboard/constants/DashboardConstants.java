/*
 * Holds the shared keys, URL and defaults used by the dashboard code. These include JSON property
 * names for chart options and click handling, table and column names for key lookups, and the
 * default widget size and priority. Only the two column arrays are built from calls; every other
 * value is a literal.
 */
package com.calvodex.ela.server.dashboard.constants;

import org.json.JSONArray;

public class DashboardConstants {
	
	public static final String RESPONSE_TYPE = "JSON";
	
	public static final String LOG360_ELA_DASHBOARD = "log360ElaDashboard";
	
	public static final String GET_DASHBOARD_URL = "/RestAPI/GetDashboard";
	
	public static final String SUMMARY_CHART = "SUMMARY";
	
	/**
	 * A single JSONArray instance shared by every user of the constant, so a put call on it
	 * changes it everywhere. EMBER_TABLE_COLUMNS holds the same three names in its own instance.
	 */
	public static final JSONArray ALERT_COLUMNS = new JSONArray().put("MESSAGE").put("SUB_MESSAGE").put("INDICATOR_CLASS");
	
	/**
	 * Default width and height given to a body widget, 4 and 3, with -1 as the default priority.
	 */
	public static final int DEF_BODY_WIDGET_WIDTH = 4;
	public static final int DEF_BODY_WIDGET_HEIGHT = 3;
	public static final int DEF_PRIORITY = -1;
	
	public static final String  CHART_TYPE_PIE = "pie";
	public static final String CHART_TYPE_DONUT = "donut";
	public static final String CHART_TYPE_AREA = "area";
	public static final String CHART_TYPE_LINE = "line";
	public static final String CHART_TYPE_COLUMN = "column";
	public static final String CHART_TYPE_BAR = "bar";
	
	public static final String CHART_CLICK_HANDLER = "chartClickHandler";
	public static final String CHART_CLICK_CALLBACK = "chartClickCallBack";
	public static final String CALL_BACK_FUNCTION = "callBackFunction";
	public static final String CHART_CLICK_ACTION = "chartClickAction";
	public static final String MULTI_REPORT_CHART_CLICK_HANDLER = "multiReportChartClickHandler";
	public static final String SERIES = "series";
	public static final String PLOT_OPTIONS = "plotOptions";
	public static final String LEGEND = "legend";
	public static final String TITLE = "title";
	public static final String SHOW_IN_LEGEND = "showInLegend";
	public static final String ALLOW_POINT_SELECT = "allowPointSelect";
	public static final String CURSOR = "cursor";
	public static final String TYPE = "type";
	public static final String ENABLE_DRILL_DOWN= "enableDrillDown";
	
	public static final String UNIQUE_NAME = "UNIQUE_NAME";
	public static final String CRITERIA_VALUE = "CRITERIA_VALUE";
	public static final String CRITERIA_TABLE = "CRITERIA_TABLE";
	/**
	 * DashboardModules uses ADSKeyMapper as a table name and uses UNIQUE_NAME and CRITERIA_VALUE
	 * as its columns when it resolves a module's unique name.
	 */
	public static final String ADSKEYMAPPER = "ADSKeyMapper";
	public static final String ROWS = "ROWS";
	public static final String COLUMNS = "COLUMNS";
	public final static String MODULE_NAME = "MODULE_NAME";
	public final static String MODULE_KEY = "MODULE_KEY";
	public static final String HANDLE_DURATION_FUNC = "handleDurationChange";
	public static final String VALUE= "VALUE";
	
	public static final JSONArray EMBER_TABLE_COLUMNS = new JSONArray().put("MESSAGE").put("SUB_MESSAGE").put("INDICATOR_CLASS");
	public static final String NO_HOST_FOUND = "No such host found";
}
