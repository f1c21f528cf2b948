/*
 * Describes, as fixed enum data, the dashboard widgets of an incident workbench and the string
 * keys used to build their JSON. Each Widgets constant holds a chart type plus i18n keys, colours,
 * JSON option strings and drill-down report names. Its getters turn these into display values:
 * keys are resolved through the locale's I18N bundle, and JSON strings are parsed again on every
 * call. The nested constant holders give the time-slice interval codes, a chart JSON template with
 * `$` macros and its key names, and the key names for table payloads. Nothing here is mutable, so
 * the getters can be called in any order.
 */
package com.calvodex.itsf.common.incident.workbench.tab.component.constants;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own; it only groups the nested enums and constant classes together with
 * one shared logger.
 */
public class WidgetConstants {
    /**
     * The lookup getters of Widgets log every failure here at SEVERE and then return a fallback
     * instead of rethrowing.
     */
    private static final Logger LOGGER = Logger.getLogger(WidgetConstants.class.getName());

    /**
     * The lowercase names, such as "column" or "pie", are bare strings with no quotes or `$`, so
     * they fit the quoted $CHART_TYPE slot of GraphConstants.CHART_DATA as they are.
     */
    public enum ChartType {
        TABLE("table"),
        LINE("line"),
        COLUMN("column"),
        PIE("pie"),
        AREA("area");

        private final String chartName;

        ChartType(String chartName) {
            this.chartName = chartName;
        }

        public String getChartName() {
            return this.chartName;
        }

    }

    /**
     * Each constant passes twelve arguments in the constructor's order. A null array or string
     * means the widget lacks that feature. The getters build a new JSONArray or JSONObject on each
     * call, so callers never get the enum's own arrays. drillDownReports, when set, always has the
     * same length and order as columns: 3, 10, 5 and 2 entries here.
     */
    public enum Widgets {
        /**
         * A line chart with three series and one colour for each series. It is time-aggregated, so
         * isTimeSliceNeeded gives true, and getDrillDownReports resolves three report IDs.
         */
        USER_ACCOUNT_MANAGEMENT(
            ChartType.LINE,
            new String[]{
                "its.incident.workbench.user_analysis.user_created",
                "its.incident.workbench.user_analysis.user_modified",
                "its.incident.workbench.user_analysis.user_deleted"
            },
            new String[]{"#7CB5EC", "#F7A35C", "#F26443"}, "ads.statuscode.displaytext.nodata",
                new String[]{
                    "its.incident.workbench.user_analysis.user_created",
                    "its.incident.workbench.user_analysis.user_modified",
                    "its.incident.workbench.user_analysis.user_deleted"
                }, "ads.common.text.count",
                null, "its.incident.workbench.user_analysis.activity",
            new String[]{
                "INCIDENT_WORKBENCH_WIDGETS_USER_CREATED",
                "INCIDENT_WORKBENCH_WIDGETS_USER_MODIFIED",
                "INCIDENT_WORKBENCH_WIDGETS_USER_DELETED"
            }, true, null, false),

        /**
         * Ten severity categories share the single colour "#0092CA", so getIsSingleColor gives
         * true. It is the only constant with isLogarithmic set, and it is not time-sliced.
         */
        DEVICE_SEVERITY_EVENTS(
            ChartType.COLUMN,
            new String[]{
                "its.incident.workbench.user_analysis.severity_error",
                "its.incident.workbench.user_analysis.severity_critical",
                "its.incident.workbench.user_analysis.severity_warning",
                "its.incident.workbench.user_analysis.severity_emergency",
                "its.incident.workbench.user_analysis.severity_alert",
                "its.incident.workbench.user_analysis.severity_failure",
                "its.incident.workbench.user_analysis.severity_information",
                "its.incident.workbench.user_analysis.severity_notice",
                "its.incident.workbench.user_analysis.severity_debug",
                "its.incident.workbench.user_analysis.severity_success"
            },
            new String[]{"#0092CA"},
            "ads.statuscode.displaytext.nodata",
            new String[]{"its.incident.workbench.user_analysis.severity"},
            "ads.common.text.count",
            null,
            "its.incident.workbench.user_analysis.severity",
            new String[]{
                "INCIDENT_WORKBENCH_WIDGETS_ERROR",
                "INCIDENT_WORKBENCH_WIDGETS_CRITICAL",
                "INCIDENT_WORKBENCH_WIDGETS_WARNING",
                "INCIDENT_WORKBENCH_WIDGETS_EMERGENCY",
                "INCIDENT_WORKBENCH_WIDGETS_ALERT",
                "INCIDENT_WORKBENCH_WIDGETS_FAILURE",
                "INCIDENT_WORKBENCH_WIDGETS_INFORMATION",
                "INCIDENT_WORKBENCH_WIDGETS_NOTICE",
                "INCIDENT_WORKBENCH_WIDGETS_DEBUG",
                "INCIDENT_WORKBENCH_WIDGETS_SUCCESS"
            },
            false,
            null,
            true
        ),

        /**
         * Its additionalFieldValues JSON sets IS_LIVE_DATA, so getIsLiveData is true. Its DATA
         * object maps the "Duration" column, which matches TableConstants.DURATION, to a timer
         * component. That JSON has no MIN_Y_VALUE or MAX_Y_VALUE, so getYMinValue and getYMaxValue
         * give 0 here, not null.
         */
        ACTIVE_SESSIONS_OVERVIEW(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.user_analysis.device_name",
                "its.incident.workbench.user_analysis.duration"
            },
            null, "ads.statuscode.displaytext.nodata",
            null, null,
            "{\"DATA\":{\"Duration\":{\"COMPONENT_NAME\":\"alert/common/common-timer\"}},\"IS_LIVE_DATA\":true}",
            null,
            null,
            false,
            null,
            false
        ),

        /**
         * A plain table with only column keys and a no-data key. Every other getter gives null,
         * false or an empty result for it.
         */
        SOFTWARE_DETAILS(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.user_analysis.vendor_name",
                "its.incident.workbench.user_analysis.action"
            },
            null, "ads.statuscode.displaytext.nodata",
            null, null, null,
            null,
            null,
            false,
            null,
            false
        ),

        /**
         * Built like DEVICE_SEVERITY_EVENTS: five categories, one colour and five drill-down
         * reports. It keeps a linear axis because isLogarithmic is false.
         */
        FIM_EVENTS(
            ChartType.COLUMN,
            new String[]{
                "its.incident.workbench.user_analysis.created",
                "its.incident.workbench.user_analysis.modified",
                "its.incident.workbench.user_analysis.deleted",
                "its.incident.workbench.user_analysis.renamed",
                "its.incident.workbench.user_analysis.permission_changed"
            },
            new String[]{"#0BB68F"},
            "ads.statuscode.displaytext.nodata",
            new String[]{"its.incident.workbench.user_analysis.status"},
            "ads.common.text.count",
            null,
            "its.incident.workbench.user_analysis.action",
            new String[]{
                "INCIDENT_WORKBENCH_WIDGETS_FILE_CREATED",
                "INCIDENT_WORKBENCH_WIDGETS_FILE_MODIFIED",
                "INCIDENT_WORKBENCH_WIDGETS_FILE_DELETED",
                "INCIDENT_WORKBENCH_WIDGETS_FILE_RENAMED",
                "INCIDENT_WORKBENCH_WIDGETS_FILE_PERMISSION_CHANGED"
            }, false, null, false),

        /**
         * Two time-sliced line series, each with its own colour from the two given, and two
         * drill-down reports in the same order.
         */
        PROCESS_AUDIT(
            ChartType.LINE,
            new String[]{
                "its.incident.workbench.user_analysis.process_created",
                "its.incident.workbench.user_analysis.process_terminated"
            },
            new String[]{"#7DB6EC", "#E19555"}, "ads.statuscode.displaytext.nodata",
                new String[]{
                    "its.incident.workbench.user_analysis.process_created",
                    "its.incident.workbench.user_analysis.process_terminated"
                }, "ads.common.text.count",
                null, "its.incident.workbench.user_analysis.time",
            new String[]{
                "INCIDENT_WORKBENCH_WIDGETS_PROCESS_CREATED",
                "INCIDENT_WORKBENCH_WIDGETS_PROCESS_TERMINATED"
            }, true, null, false),

        /**
         * The only AREA widget. Its JSON gives getYMinValue 0 and getYMaxValue 100 and makes
         * isXTitleNeeded true. It has no DATA object, so getAdditionalFieldValues returns null.
         */
        RISK_SCORE(
            ChartType.AREA,
            new String[]{"its.incident.workbench.user_analysis.risk_score_trend"},
            new String[]{"#0092CA"},
            "its.incident.workbench.user_analysis.no_data.risk_analysis",
            new String[]{"its.incident.workbench.user_analysis.risk_score_trend"},
            "its.incident.workbench.user_analysis.risk_score",
            "{\"IS_X_TITLE_NEEDED\":true,\"MIN_Y_VALUE\":0, \"MAX_Y_VALUE\":100}",
            "its.incident.workbench.user_analysis.time",
            null,
            true,
            null,
            false
        ),

        // Threat Analysis - L3C Widgets
        THREAT_ANALYSIS_L3C_INFO(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.l3c_info",
            null, null, null,
            null,
            null,
            false,
            null,
            false
        ),

        /**
         * Its JSON sits in the customData slot, not in additionalFieldValues. getCustomData
         * therefore returns the whole object (tickLabelsVisible, xLabel, yLabel), while
         * getIsLiveData and the Y-range getters find no JSON at all.
         */
        THREAT_ANALYSIS_L3C_REPUTATION_TRENDS(
            ChartType.LINE,
            new String[]{"its.incident.workbench.threat_analysis.reputation_score"},
            new String[]{"#7DB6EC"}, "its.incident.workbench.threat_analysis.no_data.reputation_trends",
                new String[]{"its.incident.workbench.threat_analysis.date"}, "its.incident.workbench.threat_analysis.reputation_score",
                null, "its.incident.workbench.threat_analysis.date", null, true, "{\"tickLabelsVisible\":true,\"xLabel\":\"Date\",\"yLabel\":\"Reputation Score\"}",
                false
        ),

        /**
         * Same layout as the reputation trend above, with the confidence-score keys and labels in
         * its place.
         */
        THREAT_ANALYSIS_L3C_CONFIDENCE_TRENDS(
            ChartType.LINE,
            new String[]{"its.incident.workbench.threat_analysis.confidence_score"},
            new String[]{"#7DB6EC"}, "its.incident.workbench.threat_analysis.no_data.confidence_trends",
                new String[]{"its.incident.workbench.threat_analysis.date"}, "its.incident.workbench.threat_analysis.confidence_score",
                null, "its.incident.workbench.threat_analysis.date", null, true, "{\"tickLabelsVisible\":true,\"xLabel\":\"Date\",\"yLabel\":\"Confidence Score\"}",
                false
        ),

        /**
         * A two-column field/value table whose no-data key is its own.
         */
        THREAT_ANALYSIS_L3C_REPUTATION_SUMMARY(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.reputation_summary",
            null, null, null,
            null,
            null,
            false,
            null,
            false
        ),

        /**
         * This and the next three geo tables share the single no-data key ending "l3c_whois". A
         * change to that message therefore shows in all four.
         */
        THREAT_ANALYSIS_L3C_GEO_LOCATION_DETAILS(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.l3c_whois",
            null, null, null,
            null,
            null,
            false,
            null,
            false
        ),

        /**
         * Field/value table; it shares the l3c_whois no-data key with the other geo tables.
         */
        THREAT_ANALYSIS_L3C_GEO_DOMAIN_DETAILS(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.l3c_whois",
            null, null, null,
            null,
            null,
            false,
            null,
            false
        ),

        /**
         * Field/value table; it shares the l3c_whois no-data key with the other geo tables.
         */
        THREAT_ANALYSIS_L3C_GEO_ADMINISTRATIVE_DETAILS(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.l3c_whois",
            null, null, null,
            null,
            null,
            false,
            null,
            false
        ),

        /**
         * Field/value table; it shares the l3c_whois no-data key with the other geo tables.
         */
        THREAT_ANALYSIS_L3C_GEO_REGISTRANT_DETAILS(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.l3c_whois",
            null, null, null,
            null,
            null,
            false,
            null,
            false
        ),

        /**
         * Six columns. Five of the keys are not in the dotted form, yet getColumns resolves them
         * through the same bundle, so they must exist there like the other keys.
         */
        THREAT_ANALYSIS_L3C_RELATED_INDICATORS(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.section",
                "ember_l3c_threat_analytics_related_indicators_threat_level1",
                "ember_l3c_threat_analytics_related_indicators_threat_level2",
                "ember_l3c_threat_analytics_related_indicators_threat_level3",
                "ember_l3c_threat_analytics_related_indicators_threat_level4",
                "ember_l3c_threat_analytics_related_indicators_threat_level5"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.l3c_related_indicators",
            null, null, null, null,
            null,
            false,
            null,
            false
        ),

        // Threat Analysis - VT Widgets
        THREAT_ANALYSIS_VT_INFO(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.vt_info",
            null, null, null, null,
            null,
            false,
            null,
            false
        ),

        /**
         * Field/value table with its own no-data key.
         */
        THREAT_ANALYSIS_VT_PARENT_DOMAIN_INFO(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.vt_parent_domain_info",
            null, null, null, null,
            null,
            false,
            null,
            false
        ),

        /**
         * Field/value table with its own no-data key.
         */
        THREAT_ANALYSIS_VT_CATEGORIES(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.vt_categories",
            null, null, null, null,
            null, false, null,
            false
        ),

        /**
         * Three columns: vendor, category and result. getColumns therefore returns three headers.
         */
        THREAT_ANALYSIS_VT_SVA(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.security_vendor",
                "its.incident.workbench.threat_analysis.analysis_category",
                "its.incident.workbench.threat_analysis.analysis_result"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.vt_sva",
            null, null, null, null,
            null, false, null,
            false
        ),

        /**
         * Field/value table with its own no-data key.
         */
        THREAT_ANALYSIS_VT_WHO_IS(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.vt_whois",
            null, null, null, null,
            null, false, null,
            false
        ),

        /**
         * A three-column table that adds a section column in front of field and value.
         */
        THREAT_ANALYSIS_VT_SSL(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.section",
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.vt_ssl",
            null, null, null, null,
            null, false, null,
            false
        ),

        /**
         * A TABLE type that still fills the colour, x-title, y-title and count slots.
         * getComponentName and isChartDisplay go by chartType alone, so it still renders as the
         * summary view.
         */
        PROCESS_TIMELINE(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.process_analysis.event_details"
            },
            new String[]{"#7DB6EC", "#E19555"}, "its.incident.workbench.process_analysis.no_data.timeline",
                new String[]{"its.incident.workbench.process_analysis.event_details"}, "ads.common.text.count",
                "chart-component", "its.incident.workbench.process_analysis.time",
                null, false, null,
                false
        ),

        /**
         * This and the next three dark-web tables reuse the no-data key ending "vt_info", the same
         * key as THREAT_ANALYSIS_VT_INFO.
         */
        DARK_WEB_INSIGHTS_INFO(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.vt_info",
            null, null, null, null,
            null, false, null,
            false
        ),

        /**
         * Field/value table that reuses the vt_info no-data key.
         */
        DARK_WEB_INSIGHTS_ADDITIONAL_INFO(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.vt_info",
            null, null, null, null,
            null, false, null,
            false
        ),
        /**
         * Field/value table that reuses the vt_info no-data key.
         */
        DARK_WEB_INSIGHTS_PERSONAL_INFO(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.vt_info",
            null, null, null, null,
            null, false, null,
            false
        ),
        /**
         * Field/value table that reuses the vt_info no-data key.
         */
        DARK_WEB_INSIGHTS_RECOMMENDATION(
            ChartType.TABLE,
            new String[]{
                "its.incident.workbench.threat_analysis.field",
                "its.incident.workbench.threat_analysis.value"
            },
            null,
            "its.incident.workbench.threat_analysis.no_data.vt_info",
            null, null, null, null,
            null, false, null,
            false
        ),

        /**
         * Ends the constant list; a new widget goes above this line with all twelve constructor
         * arguments.
         */
        ;

        /**
         * Decides the rendering component and whether the widget counts as a chart.
         */
        private final ChartType chartType;
        // i18n keys of the column headers
        private final String[] columns;
        // #7CB5EC/null - criteria color
        private final String[] criteriaColors;
        // i18n key of the message shown when there is no data
        private final String noDataContent;
        /**
         * i18n keys for the x-axis titles. getXTitle returns an empty array when this is null.
         */
        private final String[] xTitle;
        /**
         * i18n key of the y-axis title. getYTitle falls back to the raw key if the lookup fails.
         */
        private final String yTitle;
        // JSON with extra settings (DATA, IS_LIVE_DATA, IS_X_TITLE_NEEDED, MIN_Y_VALUE, MAX_Y_VALUE)
        private final String additionalFieldValues;
        /**
         * i18n key, such as the "activity", "time" or "date" keys used above. getDataSource
         * resolves it like yTitle.
         */
        private final String dataSource;
        /**
         * Report names that getDrillDownReports turns into report IDs.
         */
        private final String[] drillDownReports;
        /**
         * Returned by isTimeSliceNeeded. It is true for five widgets: both user and process line
         * charts, the risk score, and the two L3C trend charts.
         */
        private final boolean isTimeAggregated;
        /**
         * Raw JSON text that getCustomData parses as a whole, without picking out a sub-key.
         */
        private final String customData;
        /**
         * True only for DEVICE_SEVERITY_EVENTS.
         */
        private final boolean isLogarithmic;

        /**
         * Only stores its arguments. The Boolean isLogarithmic is unboxed into the primitive
         * field, and every constant passes a literal true or false.
         */
        Widgets(
            final ChartType chartType,
            final String[] columns,
            final String[] criteriaColors,
            final String noDataContent,
            final String[] xTitle,
            final String yTitle,
            final String additionalFieldValues,
            final String dataSource,
            final String[] drillDownReports,
            final boolean isTimeAggregated,
            final String customData,
            final Boolean isLogarithmic
        ) {
            this.chartType = chartType;
            this.columns = columns;
            this.criteriaColors = criteriaColors;
            this.noDataContent = noDataContent;
            this.xTitle = xTitle;
            this.yTitle = yTitle;
            this.additionalFieldValues = additionalFieldValues;
            this.dataSource = dataSource;
            this.drillDownReports = drillDownReports;
            this.isTimeAggregated = isTimeAggregated;
            this.customData = customData;
            this.isLogarithmic = isLogarithmic;
        }

        /**
         * True for LINE, COLUMN, PIE and AREA; for example RISK_SCORE (AREA) gives true and every
         * field/value table gives false. It agrees with getComponentName, which picks
         * "chart-component" under the same test.
         */
        public Boolean isChartDisplay (){
            return chartType != ChartType.TABLE;
        }

        public Boolean isTimeSliceNeeded(){
            return this.isTimeAggregated;
        }

        public ChartType getChartType() {
            return this.chartType;
        }

        /**
         * Resolves every column key in order into a localized header.
         */
        public JSONArray getColumns(Locale locale) {
            JSONArray columnList = new JSONArray();
            try {
                // The bundle is fetched once, before the loop. A failure here, or in any single
                // lookup, ends the loop, and the headers added so far are returned.
                ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
                for (String column : this.columns) {
                    columnList.put(rb.getString(column));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred in the getColumns Method : ", e);
            }
            return columnList;
        }

        /**
         * Copies the colours in their stored order into a new array, so the caller cannot alter
         * the enum's array.
         */
        public JSONArray getCriteriaColors() {
            JSONArray criteriaColors = new JSONArray();
            for (String color : this.criteriaColors) {
                criteriaColors.put(color);
            }
            return criteriaColors;
        }

        /**
         * Exactly one colour gives true: DEVICE_SEVERITY_EVENTS ("#0092CA") gives true and
         * USER_ACCOUNT_MANAGEMENT (three colours) gives false.
         */
        public Boolean getIsSingleColor() {
            return this.criteriaColors.length == 1;
        }

        /**
         * Uses the widget's own no-data key; the two-argument overload takes any key.
         */
        public String getNoDataContent(Locale locale) {
            return getNoDataContent(locale, this.noDataContent);
        }

        /**
         * Never returns null. If the lookup throws, the key itself comes back, or "" when the key
         * is null.
         */
        public String getNoDataContent(Locale locale, String message) {
            try {
                return I18N.getInstance().getBundle(locale).getString(message);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred in the getNoDataContent Method : ", e);
            }
            return (message != null) ? message : "";
        }

        /**
         * An xTitle of null gives an empty array. A failed lookup stops the loop and keeps the
         * titles resolved before it.
         */
        public JSONArray getXTitle(Locale locale) {
            JSONArray values = new JSONArray();
            if (this.xTitle != null) {
                try {
                    for (String s : this.xTitle) {
                        values.put(I18N.getInstance().getBundle(locale).getString(s));
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred in the getXTitle Method : ", e);
                }
            }
            return values;
        }

        /**
         * Gives the localized title, or the raw key when the lookup throws, or "" when no key is
         * set. For RISK_SCORE the result is the text for its "risk_score" key.
         */
        public String getYTitle(Locale locale) {
            if (this.yTitle != null) {
                try {
                    return I18N.getInstance().getBundle(locale).getString(this.yTitle);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred in the getYTitle Method : ", e);
                }
            }
            return (this.yTitle != null) ? this.yTitle : "";
        }

        /**
         * Only chartType decides this. TABLE maps to the summary-view component; every other type
         * maps to "chart-component".
         */
        public String getComponentName() {
            return this.chartType == ChartType.TABLE ? "ads-reports/common/view/summary-view" : "chart-component";
        }

        /**
         * optBoolean gives false when the key is absent. Only ACTIVE_SESSIONS_OVERVIEW sets
         * IS_LIVE_DATA, so only it returns true.
         */
        public boolean getIsLiveData() {
            return (this.additionalFieldValues != null) && new JSONObject(this.additionalFieldValues).optBoolean("IS_LIVE_DATA");
        }

        /**
         * Parsed fresh on each call. Only RISK_SCORE sets IS_X_TITLE_NEEDED.
         */
        public boolean isXTitleNeeded() {
            return (this.additionalFieldValues != null) && new JSONObject(this.additionalFieldValues).optBoolean("IS_X_TITLE_NEEDED");
        }

        /**
         * null means no JSON was given. If JSON is present but lacks the key, optLong gives 0. So
         * RISK_SCORE gives 0, and ACTIVE_SESSIONS_OVERVIEW also gives 0 by default.
         */
        public Long getYMinValue() {
            if(this.additionalFieldValues != null) {
                return new JSONObject(this.additionalFieldValues).optLong("MIN_Y_VALUE");
            }
            return null;
        }

        /**
         * Same rule as getYMinValue. RISK_SCORE gives 100, and JSON without MAX_Y_VALUE gives 0
         * rather than null.
         */
        public Long getYMaxValue() {
            if(this.additionalFieldValues != null) {
                return new JSONObject(this.additionalFieldValues).optLong("MAX_Y_VALUE");
            }
            return null;
        }

        /**
         * Returns only the nested "DATA" object, the key named TableConstants.DATA. It returns
         * null when there is no JSON or when the JSON has no DATA, as with RISK_SCORE.
         */
        public JSONObject getAdditionalFieldValues() throws Exception{
            JSONObject data = null;
            if (this.additionalFieldValues != null) {
                data = new JSONObject(this.additionalFieldValues).optJSONObject("DATA");
            }
            return data;
        }

        /**
         * Parses the whole customData string into a new object each call, or returns null when
         * none is set; only the two L3C trend charts have one.
         */
        public JSONObject getCustomData()  {
            JSONObject data = null;
            if (this.customData != null) {
                data = new JSONObject(this.customData);
            }
            return data;
        }

        /**
         * Same fallback chain as getYTitle: the localized text, then the raw key, then "".
         */
        public String getDataSource(Locale locale) {
            if (this.dataSource != null) {
                try {
                    return I18N.getInstance().getBundle(locale).getString(this.dataSource);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred in the getYTitle Method : ", e);
                }
            }
            return (this.dataSource != null) ? this.dataSource : "";
        }

        /**
         * Returns null, not an empty array, when no reports are configured. Otherwise each name is
         * mapped through ReportsUtil.getReportID in order, and any exception passes to the caller.
         * DEVICE_SEVERITY_EVENTS yields ten IDs.
         */
        public JSONArray getDrillDownReports() throws Exception {
            JSONArray reportID = null;
            if (this.drillDownReports != null) {
                reportID = new JSONArray();
                for(String reportName : this.drillDownReports) {
                    reportID.put(ReportsUtil.getReportID(reportName));
                }
            }
            return reportID;
        }

        /**
         * Returns the stored flag autoboxed; it is never null because the field is primitive.
         */
        public Boolean isLogarithmicGraph() {
            return this.isLogarithmic;
        }
    }


    /**
     * Interval codes made of a count and a unit letter. MONTH "1M" and MINUTE "1m" differ only in
     * case, so these strings must not be case-folded.
     */
    public static class TimeSliceConstants {
        public static final String YEAR="1y";
        public static final String MONTH="1M";
        public static final String DAY="1d";
        public static final String HOUR="1h";
        public static final String MINUTE="1m";
        public static final String SECOND="1s";
    }

    /**
     * CHART_DATA is a JSON template with five `$` macros, and each macro has a matching *_MACRO
     * constant. The other constants name keys in that chart JSON.
     */
    public static class GraphConstants {
        /**
         * $HEIGHT, $WIDTH and $CATEGORIES_LIST sit unquoted, so their replacements must be valid
         * JSON. With DEFAULT_HEIGHT, for example, the text becomes "height": 285. $CHART_TYPE and
         * $Y_TITLE sit inside quotes, so their replacements go into a JSON string and must be
         * escaped as JSON requires.
         */
        public static final String CHART_DATA = "{ \"chart\": { \"type\": \"$CHART_TYPE\", \"height\": $HEIGHT, \"width\": $WIDTH, \"backgroundColor\": \"transparent\", \"zoomType\": \"xy\", \"resetZoomButtonValue\": { \"theme\": { \"zIndex\": 3 } } }, \"chartClickAction\": true, \"chartClickCallBack\": \"chartClickHandler\", \"credits\": { \"enabled\": false }, \"handleEmptyState\": true, \"legend\": { \"layout\": \"vertical\", \"verticalAlign\": \"bottom\", \"itemMarginBottom\": 5, \"itemMarginTop\": 5, \"align\": \"center\" }, \"reportType\": \"normal\", \"title\": { \"style\": { \"display\": \"none\" } }, \"tooltip\": { \"enabled\": true, \"style\": { \"width\": \"200%\" } }, \"xAxis\": { \"categories\": $CATEGORIES_LIST }, \"yAxis\": { \"allowDecimals\": false, \"title\": { \"text\": \"$Y_TITLE\" } } }";

        /**
         * Matches the unquoted height slot in CHART_DATA.
         */
        public static final String HEIGHT_MACRO = "$HEIGHT";

        public static final String WIDTH_MACRO = "$WIDTH";

        /**
         * A number that fills $HEIGHT directly, giving "height": 285.
         */
        public static final Long DEFAULT_HEIGHT = 285L;

        /**
         * A number that fills $WIDTH directly, giving "width": 410.
         */
        public static final Long DEFAULT_WIDTH =410L;

        /**
         * Needs a JSON array literal, because the template puts it straight after "categories":
         * without quotes.
         */
        public static final String CATEGORIES_LIST_MACRO = "$CATEGORIES_LIST";

        /**
         * Sits inside quotes in the template, so the replacement text is the contents of a JSON
         * string.
         */
        public static final String Y_TITLE_MACRO = "$Y_TITLE";

        public static final String CHART_TYPE_MACRO = "$CHART_TYPE";

        public static final String X_AXIS = "xAxis";

        public static final String Y_AXIS = "yAxis";

        public static final String ENABLED = "enabled";

        public static final String DATA_LABELS = "dataLabels";

        public static final String PLOT_OPTIONS = "plotOptions";

        public static final String COLOR = "color";

        public static final String COLORS = "colors";

        public static final String SHOW_IN_LEGEND = "showInLegend";

        public static final String DATA = "data";

        public static final String NAME = "name";

        /**
         * Key "y", the value key of a pie data point. Its text is the same as AXIS_Y.
         */
        public static final String PIE_Y_DATA = "y";

        public static final String SERIES = "series";

        /**
         * Upper-case "HEIGHT", a different string from HEIGHT_MACRO ("$HEIGHT"); the two cannot be
         * swapped.
         */
        public static final String HEIGHT = "HEIGHT";

        public static final String WIDTH = "WIDTH";

        public static final String TITLE = "title";

        public static final String TEXT = "text";

        public static final String MARKER = "marker";

        public static final String RADIUS = "radius";

        public static final String LINE_WIDTH = "lineWidth";

        public static final String FILL_OPACITY= "fillOpacity";

        public static final String CONNECT_NULLS = "connectNulls";

        public static final String IS_MULTI_FIELD_CHART = "IS_MULTI_FIELD_CHART";

        public static final String IS_TIME_FIELD_CHART = "IS_TIME_FIELD_CHART";

        public static final String REPORT_ID = "REPORT_ID";

        public static final String CATEGORY_VALUE = "CATEGORY_VALUE";

        public static final String TICK_INTERVAL = "tickInterval";

        public static final String TYPE = "type";

        /**
         * Axis type value for time-based x-axes; it goes under the key named by TYPE.
         */
        public static final String TYPE_DATE_TIME = "datetime";

        /**
         * Axis type value under TYPE, paired with Widgets.isLogarithmicGraph.
         */
        public static final String TYPE_LOGARITHMIC = "logarithmic";

        public static final String MIN = "min";

        public static final String MAX ="max";

        public static final String AXIS_X = "x";

        public static final String AXIS_Y = "y";

    }

    /**
     * Key names for table payloads.
     */
    public static class TableConstants {
        public static final String COLUMNS = "COLUMNS";
        public static final String ROWS = "ROWS";
        /**
         * "DATA" is also the key that Widgets.getAdditionalFieldValues reads from its JSON.
         */
        public static final String DATA = "DATA";
        public static final String VALUE = "VALUE";

        /**
         * Matches the "Duration" column key inside the DATA object of ACTIVE_SESSIONS_OVERVIEW.
         * Renaming one without the other would break that match.
         */
        public static final String DURATION = "Duration";
        public static final String TITLE = "TITLE";
    }

}
