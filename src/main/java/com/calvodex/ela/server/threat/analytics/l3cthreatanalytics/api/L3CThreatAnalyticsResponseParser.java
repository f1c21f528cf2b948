/*
 * Reshapes the popup payload from the threat-analytics service into chart, map and table
 * structures for a client, and adds navigation tabs and help-card keys on the initial load.
 * parsePopupData is the entry point: it checks the payload status, then passes the INFO,
 * WHOIS_INFO and RELATED_INDICATORS sections to the construct methods. Those methods edit the
 * given JSONObject in place, swapping each raw property block for a ready chart or map
 * configuration. Two static fields are shared across calls: i18n is overwritten by every call that
 * loads a locale bundle, and helpCardDetails is filled once and then reused.
 */
package com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.structure.ADSUITableAddOnStructureProvider;
import com.calvodex.itsf.common.threat.analytics.l3cthreatanalytics.constants.L3CThreatAnalyticsTabsVsDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class L3CThreatAnalyticsResponseParser {
    /**
     * Starts non-null and empty; the first getHelpCardData call fills it, and every later call
     * returns this same instance.
     */
    private static JSONArray helpCardDetails = new JSONArray();
    /**
     * Reassigned from the passed locale by constructRelatedIndicatorsStatsResponse and getTabs, so
     * it holds the bundle of the most recent call.
     */
    protected static ADSResourceBundle i18n;

    /**
     * Precondition: reqJsonObject must hold a Locale object under LOCALE, because get throws when
     * the key is absent and the cast fails on any other type. responseJson is changed in place.
     */
    public static void parsePopupData(JSONObject reqJsonObject, JSONObject responseJson) throws Exception {

        Locale locale = (Locale) reqJsonObject.get("LOCALE");

        if (responseJson.has("THREAT_ANALYTICS_POPUP_DATA")) {
            // Only FAILED and INVALID_PARAMETERS are rejected; a missing STATUS_MSG counts as
            // SUCCESS, and any other value goes on to be parsed.
            String status = responseJson.getJSONObject("THREAT_ANALYTICS_POPUP_DATA").optString("STATUS_MSG", "SUCCESS");

            if (status.equals("FAILED") || status.equals("INVALID_PARAMETERS")) {
                throw BaseStatusCode.getBaseStatusCode(1111003);
            }

            JSONObject threatAnalyticsPopupData = responseJson.optJSONObject("THREAT_ANALYTICS_POPUP_DATA");
            if (null != threatAnalyticsPopupData) {

                JSONObject info = threatAnalyticsPopupData.optJSONObject("INFO");
                if (null != info) {
                    String indicatorType = info.optString("INDICATOR_TYPE");
                    JSONObject chartInfo = info.optJSONObject("CHART_INFO");

                    // CHART_INFO must be present whenever INFO's type is IP or URL, since
                    // optBoolean is called on it directly; any other indicator type leaves INFO
                    // untouched.
                    if ("IP".equalsIgnoreCase(indicatorType)) {
                        if (chartInfo.optBoolean("SHOW_CHART")) {
                            constructIPReputationGraphResponse(chartInfo);
                        }
                    } else if ("URL".equalsIgnoreCase(indicatorType)) {
                        if (chartInfo.optBoolean("SHOW_CHART")) {
                            constructURLConfidenceGraphResponse(chartInfo);
                        }
                    }
                }

                // Only IP indicators get a geo map, and only when SHOW_GEO_GRAPH is true.
                JSONObject whoisInfo = threatAnalyticsPopupData.optJSONObject("WHOIS_INFO");
                if (null != whoisInfo) {
                    String indicatorType = whoisInfo.optString("INDICATOR_TYPE");
                    if ("IP".equalsIgnoreCase(indicatorType)) {
                        if (whoisInfo.optBoolean("SHOW_GEO_GRAPH")) {
                            constructGeoInfoGraphResponse(whoisInfo);
                        }
                    }
                }

                JSONObject relatedIndicatorsStats = threatAnalyticsPopupData.optJSONObject("RELATED_INDICATORS");
                // SHOW defaults to false, so a section without it is left in its raw form.
                if (null != relatedIndicatorsStats && relatedIndicatorsStats.optBoolean("SHOW", false)) {
                    constructRelatedIndicatorsStatsResponse(relatedIndicatorsStats, locale);
                }
            }
            // Tabs and help cards are added only for GET_INIT_DATA, and the tab list follows the
            // request's INDICATOR_TYPE, not the one in the response.
            if ("GET_INIT_DATA".equalsIgnoreCase(reqJsonObject.optString("OPERATION_TYPE"))) {
                responseJson.getJSONObject("THREAT_ANALYTICS_POPUP_DATA")
                        .put("navTabs", getTabs(reqJsonObject.optString("INDICATOR_TYPE"), locale))
                        .put("HELP_CARD_DATA", getHelpCardData(locale));
            }
        } else {
            // A payload without the popup key is reported with the same code as a FAILED status.
            throw BaseStatusCode.getBaseStatusCode(1111003);
        }

    }

    /**
     * Builds a geobubble map configuration from GRAPH_PROPERTIES, stores it under GRAPH_DATA and
     * removes the raw block. Missing coordinates default to 0.0, and missing text fields default
     * to empty strings.
     */
    public static void constructGeoInfoGraphResponse(JSONObject response) throws IOException {
        JSONObject graphProperties = response.optJSONObject("GRAPH_PROPERTIES");
        Double longitude = graphProperties.optDouble("LONGITUDE", 0.0);
        Double latitude = graphProperties.optDouble("LATITUDE", 0.0);

        JSONObject mapContainer = new JSONObject();
        mapContainer.put("mapBase", "ZohoCharts");
        mapContainer.put("mapType", "geobubble");
        mapContainer.put("dataHeight", "280");
        mapContainer.put("maximize", "true");
        mapContainer.put("enableLegend", "false");


        JSONObject axesData = new JSONObject();
        // Each number is a dataindex from columnData below: geo uses column 0, the tooltip shows
        // columns 4, 0, 1 and 2 (IP, LatLong, Country, State), bubble size uses column 3 and
        // colour uses column 1.
        axesData.put("geo", new JSONArray().put(0));
        axesData.put("tooltip", new JSONArray().put(4).put(0).put(1).put(2));
        axesData.put("z", new JSONArray().put(3));
        axesData.put("clr", new JSONArray().put(1));
        mapContainer.put("axesData", axesData);

        JSONArray columnData = new JSONArray();
        columnData.put(createColumnData(0, "LatLong", "geo", "long-lat"));
        columnData.put(createColumnData(1, "Country", "ordinal", null));
        columnData.put(createColumnData(2, "State", "ordinal", null));
        columnData.put(createColumnData(3, "Weightage", "numeric", null));
        columnData.put(createColumnData(4, "IP", "ordinal", null));
        mapContainer.put("columnData", columnData);

        // Builds a single row in column order, [[longitude, latitude], country, state, 1000,
        // indicator], with a fixed weightage of 1000. It is nested three deep: mapData holds one
        // container, which holds that row.
        JSONArray mapData = new JSONArray();
        JSONArray tooltipDetails = new JSONArray();
        // Longitude comes before latitude to match the "long-lat" joinBy on column 0.
        JSONArray coordinates = new JSONArray().put(longitude).put(latitude);
        tooltipDetails.put(coordinates);
        tooltipDetails.put(graphProperties.optString("COUNTRY"));
        tooltipDetails.put(graphProperties.optString("STATE"));
        tooltipDetails.put(1000);
        tooltipDetails.put(graphProperties.optString("INDICATOR"));
        JSONArray mapDataContainer = new JSONArray().put(tooltipDetails);
        mapData.put(mapDataContainer);
        mapContainer.put("mapData", mapData);

        response.put("GRAPH_DATA", mapContainer);
        response.remove("GRAPH_PROPERTIES");
    }

    /**
     * joinBy is written only when it is non-null, and among the calls shown only the geo column
     * passes one.
     */
    static JSONObject createColumnData(int dataIndex, String columnName, String dataType, String joinBy) {
        JSONObject columnData = new JSONObject();
        columnData.put("dataindex", dataIndex);
        columnData.put("columnname", columnName);
        columnData.put("datatype", dataType);
        if (joinBy != null) {
            columnData.put("joinBy", joinBy);
        }
        return columnData;
    }

    /**
     * Turns CHART_PROPERTIES into a line-chart configuration under CHART_DATA. DATES_ARRAY and
     * CONFIDENCE_ARRAY hold JSON array text that Jackson parses, and confidence values must be
     * integers. Values pair with dates by position: "[\"d1\",\"d2\"]" and "[80,90]" give
     * categories d1 and d2 and series data 80 and 90. An absent key yields an empty string, which
     * Jackson rejects with an IOException.
     */
    public static void constructURLConfidenceGraphResponse(JSONObject response) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        JSONObject chartProperties = response.optJSONObject("CHART_PROPERTIES");

        ArrayList<String> historyDates = objectMapper.readValue(chartProperties.optString("DATES_ARRAY"), new TypeReference<ArrayList<String>>() {
        });
        ArrayList<Integer> historicalConfidence = objectMapper.readValue(chartProperties.optString("CONFIDENCE_ARRAY"), new TypeReference<ArrayList<Integer>>() {
        });

        JSONObject chartData = new JSONObject()
                    .put("chart", new JSONObject()
                            .put("type", "line")
                            .put("height", "280"))
                    .put("credits", new JSONObject().put("enabled", false))
                    .put("title", new JSONObject()
                            .put("text", "Confidence Trends")
                            .put("align", "left")
                            .put("style", new JSONObject()
                                    .put("color", "#666")
                                    .put("font-size", "13px")
                                    .put("font-family", "\"Open Sans\", Helvetica Neue, Helvetica, Arial, sans-serif")))
                    .put("series", new JSONArray()
                            .put(new JSONObject()
                                    .put("name", chartProperties.optString("X_AXIS_LABEL"))
                                    .put("data", new JSONArray(historicalConfidence))))
                    .put("xAxis", new JSONObject()
                            .put("categories", new JSONArray(historyDates)))
                    .put("yAxis", new JSONObject()
                            .put("title", new JSONObject().put("text", chartProperties.optString("Y_AXIS_LABEL"))));

        // The raw block is dropped only after the chart is built, so a parse failure leaves the
        // response unchanged.
        response.remove("CHART_PROPERTIES");
        response.put("CHART_DATA", chartData);

    }

    /**
     * Works the same way as the URL confidence chart, but reads REPUTATION_ARRAY and uses the
     * title "Reputation Trends"; the same parsing preconditions apply.
     */
    public static void constructIPReputationGraphResponse(JSONObject response) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        JSONObject chartProperties = response.optJSONObject("CHART_PROPERTIES");

        ArrayList<String> historyDates = objectMapper.readValue(chartProperties.optString("DATES_ARRAY"), new TypeReference<ArrayList<String>>() {
        });
        ArrayList<Integer> historicalReputation = objectMapper.readValue(chartProperties.optString("REPUTATION_ARRAY"), new TypeReference<ArrayList<Integer>>() {
        });

        JSONObject chartData = new JSONObject()
                .put("chart", new JSONObject()
                        .put("type", "line")
                        .put("height", "280"))
                .put("credits", new JSONObject().put("enabled", false))
                .put("title", new JSONObject()
                        .put("text", "Reputation Trends")
                        .put("align", "left")
                        .put("style", new JSONObject()
                                .put("color", "#666")
                                .put("font-size", "13px")
                                .put("font-family", "\"Open Sans\", Helvetica Neue, Helvetica, Arial, sans-serif")))
                .put("series", new JSONArray()
                        .put(new JSONObject()
                                .put("name", chartProperties.optString("X_AXIS_LABEL"))
                                .put("data", new JSONArray(historicalReputation))))
                .put("xAxis", new JSONObject()
                        .put("categories", new JSONArray(historyDates)))
                .put("yAxis", new JSONObject()
                        .put("title", new JSONObject().put("text", chartProperties.optString("Y_AXIS_LABEL"))));

        response.remove("CHART_PROPERTIES");
        response.put("CHART_DATA", chartData);
    }

    /**
     * Replaces each plain section name in SECTIONS, in place, with an object pairing its localized
     * label and the original name. For example, "IPS" becomes {CLIENT_VALUE: label for the key
     * ending "_ips", SERVER_VALUE: "IPS"}. Overwriting index i keeps the array's length, so the
     * loop visits each original entry once.
     */
    public static void constructRelatedIndicatorsStatsResponse(JSONObject relatedIndicatorsStats, Locale locale) throws Exception {
        i18n = I18N.getInstance().getBundle(locale);
        JSONArray sections = relatedIndicatorsStats.getJSONArray("SECTIONS");
        for (int i = 0; i < sections.length(); i++){
            String section = sections.optString(i);
            JSONObject sectionValue = new JSONObject()
                    .put("CLIENT_VALUE", i18n.getString("ember_l3c_threat_analytics_related_indicators_".concat(section.toLowerCase())))
                    .put("SERVER_VALUE", section);
            sections.put(i, sectionValue);
        }

        // Adds the table structure for related indicators in the same locale, next to the
        // converted sections.
        relatedIndicatorsStats.put("WIDGETSTRUCTURE", ADSUITableAddOnStructureProvider.getCategoryStructure("L3C_THREAT_ANALYTICS_RELATED_INDICATORS", locale));
    }

    /**
     * Returns i18n key names rather than translated text: each of the 21 items gives a name ending
     * ".key" and a value ending ".value" under the help-card prefix. For example, "asn" gives the
     * prefix plus "asn.key" and the prefix plus "asn.value".
     */
    public static JSONArray getHelpCardData(Locale locale) throws Exception {
        // Only the first call builds the list; later calls skip this block and return the cached
        // array.
        if (helpCardDetails == null || helpCardDetails.isEmpty()){
            List<String> helpCardItems = Arrays.asList(
                    "reputation_score",
                    "confidence_score",
                    "ip_status",
                    "first_release_date",
                    "last_release_date",
                    "current_release_date",
                    "threat_count",
                    "observed_time",
                    "convicted_time",
                    "correlation_time",
                    "outbound_ips",
                    "outbound_urls",
                    "hosted_urls",
                    "hosted_files",
                    "asn",
                    "sub_domains",
                    "common_registrant",
                    "propogation",
                    "hosted_apps",
                    "virtuallyhosted",
                    "hosting_ips"
            );

            for (String item : helpCardItems) {
                JSONObject helpCardRecord = new JSONObject();
                helpCardRecord.put("name", "itsf.threatanalytics.log360cloud.helpcard.".concat(item.toLowerCase()).concat(".key"))
                        .put("value", "itsf.threatanalytics.log360cloud.helpcard.".concat(item.toLowerCase()).concat(".value"));
                helpCardDetails.put(helpCardRecord);
            }
        }
        return helpCardDetails;
    }

    /**
     * Builds one tab object per entry of getTabList, in list order, with ids counting up from 1.
     * Each tab's title, component, tooltip text and data path are looked up from keys made of the
     * lower-cased tab name; for a tab "T", these are the prefix plus "t.title", "t.component" and
     * so on.
     */
    public static JSONArray getTabs(String indicatorType, Locale locale) throws Exception {
        i18n = I18N.getInstance().getBundle(locale);
        JSONArray navTabs = new JSONArray();
        int order = 1;

        List<String> tabs = L3CThreatAnalyticsTabsVsDetails.getTabList(indicatorType);
        for (String tab : tabs) {
            JSONObject l3cAnalyticsTabs = new JSONObject(); // Create a new object for each tab
            l3cAnalyticsTabs.put("id", order)
            .put("title", i18n.getString("itsf.threatanalytics.log360cloud.".concat(tab.toLowerCase()).concat(".title")))
            .put("component", i18n.getString("itsf.threatanalytics.log360cloud.".concat(tab.toLowerCase()).concat(".component")))
            .put("tooltipText", i18n.getString("itsf.threatanalytics.log360cloud.".concat(tab.toLowerCase()).concat(".tooltipText")))
            .put("componentDataPath", i18n.getString("itsf.threatanalytics.log360cloud.".concat(tab.toLowerCase()).concat(".componentDataPath")));

            navTabs.put(l3cAnalyticsTabs);
            order++;
        }

        return navTabs;
    }
}
