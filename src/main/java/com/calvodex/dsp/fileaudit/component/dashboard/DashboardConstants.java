/*
 * Holds shared names for dashboard chart building: a fixed colour list, option keys for a chart
 * configuration, and the set of chart type names. Everything is a public static final field, with
 * no methods or state of its own.
 */
package com.calvodex.dsp.fileaudit.component.dashboard;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

public class DashboardConstants {

	/**
	 * Seventeen hex colour strings in a fixed order, built once when the class loads.
	 */
	public static final JSONArray CHART_COLORS = new JSONArray().put("#0091CC").put("#AA24F1").put("#FFB738").put("#00D0A1").put("#ED3DBB").put("#08AC3F")
			.put("#DB3E45").put("#A5D8FC").put("#00CCE9").put("#FFA412").put("#816EC2").put("#D300ED").put("#FF49CE").put("#1DCB92").put("#F3C100")
			.put("#8B5158").put("#484848");
	
	/**
	 * Key name for the empty-state handler, kept apart from the chart option keys below.
	 */
	public static final String EMPTY_STATE = "handleEmptyState";
	public static final String SERIES = "series";
	/**
	 * Upper-case "TYPE" is a different key from GRAPH_TYPE, whose value is lower-case "type".
	 */
	public static final String TYPE = "TYPE";
	public static final String STYLE = "style";
	public static final String TITLE = "title";
	public static final String CREDITS = "credits";
	public static final String YAXIS = "yAxis";
	/**
	 * IS_LOGARITHMIC is an upper-case flag key, while LOGARITHMIC is the lower-case value
	 * "logarithmic".
	 */
	public static final String IS_LOGARITHMIC = "IS_LOGARITHMIC";
	public static final String LOGARITHMIC = "logarithmic";
	public static final String CHART = "chart";
	public static final String CHART_COLOR = "CHART_COLOR";
	public static final String SHOW_IN_LEGEND = "showInLegend";
	public static final String COLOR="color";
	public static final String TRANSPARENT="transparent";
	public static final String BAR="bar";
	public static final String DATA_LABELS="dataLabels";
	public static final String COLUMN="column";
	public static final String PIE="pie";
	public static final String LEGEND="legend";
	public static final String VERTICAL="vertical";
	public static final String MIDDLE="middle";
	public static final String RIGHT="right";
	public static final String X_AXIS="xAxis";
	public static final String CATEGORIES="categories";
	public static final String ALLOW_POINT_SELECT="allowPointSelect";
	public static final String CURSOR="cursor";
	public static final String POINTER="pointer";
	public static final String ENABLED="enabled";
	public static final String COLORS="colors";
	public static final String INNER_SIZE="innerSize";
	public static final String DISPLAY="display";
	public static final String NONE="none";
	public static final String DONUT="donut";
	public static final String CHART_COMPONENT="chart-component";
	public static final String COLOR_BY_POINT="colorByPoint";
	public static final String GRAPH_TYPE="type";
	/**
	 * Six chart type names in lower case. DONUT and the other type constants above use these same
	 * strings.
	 */
	public static final ArrayList<String> CHART_TYPES = new ArrayList<String>(Arrays.asList(new String[] {"bar", "column", "pie", "donut", "area", "line" }));
}
