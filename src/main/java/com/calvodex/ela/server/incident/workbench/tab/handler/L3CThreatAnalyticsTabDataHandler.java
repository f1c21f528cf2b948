/*
 * Supplies threat-analytics data for one IP, URL or domain indicator to an incident workbench
 * analysis tab, both for live display and for export. getData adds the indicator and client
 * display settings to customParams and hands them to the action handler. getExportItemData first
 * checks that the plugin, an auth token and the server are available and that the indicator passes
 * the regex check. It then makes two provider requests, GET_INIT_DATA and GET_STATS_INFO, and
 * walks the tab's component rows, reshaping part of the popup response for each one into export
 * items. The shared additionData object is overwritten on each pass, so each addDataSource call
 * sees only the current component.
 */
package com.calvodex.ela.server.incident.workbench.tab.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.api.L3CThreatAnalyticsProviderAPI;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsActionHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsConfigHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsURI;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportHandler;
import com.calvodex.itsf.common.incident.workbench.export.chart.ChartDetails;
import com.calvodex.itsf.common.incident.workbench.export.threat.IWThreatAnalysisExportDataList;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.tab.AnalysisTabDataInterface;
import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants;
import com.calvodex.itsf.common.incident.workbench.tab.component.util.WidgetUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.util.ITSFThreatUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as the tab's data source and, through the export base class, as the data source passed
 * to the export handler.
 */
public class L3CThreatAnalyticsTabDataHandler extends IWThreatAnalysisExportDataList implements AnalysisTabDataInterface {

    @Override
    public JSONObject getData(Long analysisID, Long tabID, String tabName, JSONObject criteria, TimeZone timeZone, Locale locale, final JSONObject customParams) throws Exception {
        // An explicit THREAT_SOURCE in the criteria wins; otherwise the key is the tab name up to
        // its first underscore, so a tab named "URL_TAB" reads the "URL" entry.
        String indicator = criteria.optString("THREAT_SOURCE", criteria.optString(tabName.split("_")[0]));
        // customParams is the caller's object and is modified in place before being handed on.
        customParams.put("THREAT_SOURCE", indicator);
        customParams.put("clienttimezone", timeZone);
        customParams.put("dateFormat", ImplProvider.getDateFormatAdapter().getDisplayDateFormat());
        customParams.put("LOCALE", locale);
        JSONObject responseData = new L3CThreatAnalyticsActionHandler().getThreatAnalysisData(customParams);
        responseData.put("INDICATOR", indicator);
        return responseData;
    }

    /**
     * Tab criteria need no reshaping here; the incoming criteria are returned unchanged and
     * tabCriteria is ignored.
     */
    @Override
    public JSONObject processTabCriteria(Long tabID, String tabName, JSONObject tabCriteria, JSONObject criteria) {
        return criteria;
    }

    @Override
    public List<ExportItem> getExportItemData(final JSONObject additionData, final Long tabID, final Long analysisID, List<ExportItem> results) throws Exception {
        // Each precondition failure returns null rather than the passed results list, so the
        // caller gets nothing added for this tab.
        if(!ThreatIntegrationDataHandler.isPluginAvailable()) {
            return null;
        }
        if(!L3CThreatAnalyticsConfigHandler.isAuthTokenAvailable() || L3CThreatAnalyticsConfigHandler.getAuthToken() == null) {
            return null;
        } else if(!L3CThreatAnalyticsUtils.isServerEnabled()) {
            return null;
        }
        // LOCALE is read as a Locale object, so the caller must have stored one under that key;
        // the bundle is kept on the instance for the component processors.
        Locale locale = (Locale) additionData.get("LOCALE");
        this.resourceBundle = I18N.getInstance().getBundle(locale);
        JSONObject analysisCriteria = AnalysisDBDataHandler.getAnalysisTabCriteria(analysisID, tabID);
        String analysisType = AnalysisDBDataHandler.getAnalysisTypeName(analysisID);
        // Only IP, URL and DOMAIN analysis types give an indicator type; any other type gives
        // null.
        String indicatorType = getThreatSourceByAnalysisType(analysisType);
        String threatSource = analysisCriteria.optString("THREAT_SOURCE", analysisCriteria.optString(indicatorType));
        if(!ITSFThreatUtil.evaluateThreatSourceRegex(threatSource)) {
            return null;
        }
        additionData.put("ITSFAnalysisTabs", AnalysisDBDataHandler.getAnalysisTabName(tabID));
        String formattedIndicatorValue;
        // Only URL indicators are reformatted; the formatted value is used both in the provider
        // requests and in the info component.
        if(indicatorType != null && indicatorType.equals(ITSThreatConstants.IndicatorType.URL.toString())) {
            formattedIndicatorValue = L3CThreatAnalyticsURI.formatURLIndicator(threatSource);
        } else {
            formattedIndicatorValue = threatSource;
        }
        // One request object serves both calls: OPERATION_TYPE is overwritten before the second
        // call, and getAnalysisResponseData adds OPERATION to the same object.
        JSONObject reqJsonObject = new JSONObject();
        reqJsonObject.put("THREAT_SOURCE", formattedIndicatorValue);
        reqJsonObject.put("INDICATOR_TYPE", indicatorType);
        reqJsonObject.put("clienttimezone", additionData.get("TIME_ZONE"));
        reqJsonObject.put("dateFormat", ImplProvider.getDateFormatAdapter().getDisplayDateFormat());
        reqJsonObject.put("LOCALE", locale);
        JSONObject getInitData = null;
        try {
            reqJsonObject.put("OPERATION_TYPE", "GET_INIT_DATA");
            // If this call fails the exception is only logged and getInitData stays null; the
            // processors return null for null data, so their components are still exported, just
            // without data.
            getInitData = getAnalysisResponseData(reqJsonObject);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting L3CThreatAnalyticsTabDataHandler : GET_INIT_DATA ", e);
        }
        JSONObject getStatsData = null;
        try {
            reqJsonObject.put("OPERATION_TYPE", "GET_STATS_INFO");
            getStatsData = getAnalysisResponseData(reqJsonObject);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting L3CThreatAnalyticsTabDataHandler : GET_STATS_INFO", e);
        }
        IncidentWorkbenchExportHandler exportHandler = new IncidentWorkbenchExportHandler();
        final DataObject dataObject = AnalysisDBDataHandler.getAnalysisTabDetailsDO(tabID);
        final Iterator<?> analysisTabComponents = dataObject.getRows("ITSFAnalysisTabComponents");
        while(analysisTabComponents.hasNext()) {
            Row analysisTabComponentRow = (Row) analysisTabComponents.next();
            String tabComponent = (String) analysisTabComponentRow.get("TAB_COMPONENT_NAME");
            JSONObject componentData = null;
            JSONObject widgetData = new JSONObject();
            widgetData.put("LOCALE", locale);
            // valueOf throws for a component name that is not a Widgets constant, and this call
            // sits outside the try block, so such a row ends the whole export.
            WidgetConstants.Widgets widgets = WidgetConstants.Widgets.valueOf(tabComponent);
            widgetData.put("WIDGETS", widgets);
            try {
                // Component names not matched below leave componentData null.
                switch(tabComponent) {
                    case "THREAT_ANALYSIS_L3C_INFO":
                        componentData = processL3CInfoExportData(getInitData, indicatorType, formattedIndicatorValue, resourceBundle);
                        break;
                    case "THREAT_ANALYSIS_L3C_REPUTATION_TRENDS":
                        componentData = processL3CReputationTrendsExportData(getInitData, "REPUTATION_ARRAY");
                        break;
                    case "THREAT_ANALYSIS_L3C_CONFIDENCE_TRENDS":
                        componentData = processL3CReputationTrendsExportData(getInitData, "CONFIDENCE_ARRAY");
                        break;
                    case "THREAT_ANALYSIS_L3C_REPUTATION_SUMMARY":
                        componentData = processL3CReputationSummaryExportData(getInitData, resourceBundle);
                        break;
                    case "THREAT_ANALYSIS_L3C_GEO_LOCATION_DETAILS":
                        // The four WHOIS components share one processor and differ only in the
                        // header text they look for.
                        componentData = processL3CWhoIsInfoDetailsExportData(getInitData, "locationDetails", resourceBundle);
                        break;
                    case "THREAT_ANALYSIS_L3C_GEO_DOMAIN_DETAILS":
                        componentData = processL3CWhoIsInfoDetailsExportData(getInitData, "domainDetails", resourceBundle);
                        break;
                    case "THREAT_ANALYSIS_L3C_GEO_ADMINISTRATIVE_DETAILS":
                        componentData = processL3CWhoIsInfoDetailsExportData(getInitData, "administrativeDetails", resourceBundle);
                        break;
                    case "THREAT_ANALYSIS_L3C_GEO_REGISTRANT_DETAILS":
                        componentData = processL3CWhoIsInfoDetailsExportData(getInitData, "registrantDetails", resourceBundle);
                        break;
                    case "THREAT_ANALYSIS_L3C_RELATED_INDICATORS":
                        componentData = processL3CRelatedIndicatorsExportData(getStatsData, resourceBundle);
                        break;
                }
            } catch(Exception e) {
                // Only the message is logged, at INFO level; componentData stays null and export
                // of this component continues.
                LOGGER.log(Level.INFO, "{0} component data process exception {1}", new Object[]{tabComponent, e.getMessage()});
            }
            additionData.put("TAB_COMPONENT_NAME", tabComponent);
            String chartType = widgets.getChartType().getChartName();
            widgetData.put("ANALYSIS_TAB_COMPONENT_DATA", WidgetUtil.processWidgetData(componentData, widgets, locale));
            // widgetData is stored by reference, so the CHART_TYPE and CUSTOM_DATA entries added
            // below are still seen by addDataSource.
            additionData.put("COMPONENT_DATA", widgetData);
            // For a chart widget in a PDF export, an image item is added first and the table item
            // below follows it, giving two items; other export types get only the table.
            if(!chartType.equalsIgnoreCase(WidgetConstants.ChartType.TABLE.getChartName())) {
                widgetData.put("CHART_TYPE", ChartDetails.ChartType.LINE);
                widgetData.put("CUSTOM_DATA", widgets.getCustomData());
                // getString throws if EXPORT_TYPE is absent, unlike the opt calls used elsewhere.
                if(additionData.getString("EXPORT_TYPE").equals("pdf")) {
                    additionData.put("WIDGET_TYPE", "ITEM_IMAGE");
                    ExportItem tabExportItem = exportHandler.addDataSource(this, additionData);
                    // Items reporting that an index is needed are built but not added to results.
                    if(!tabExportItem.isIndexNeeded()) {
                        results.add(tabExportItem);
                    }
                }
            }
            additionData.put("WIDGET_TYPE", "TABLE");
            ExportItem tabExportItem = exportHandler.addDataSource(this, additionData);
            if(!tabExportItem.isIndexNeeded()) {
                results.add(tabExportItem);
            }
        }
        return results;
    }

    /**
     * Returns a two-row table: row one holds localized field names and row two holds the matching
     * values, in the order indicator, reputation score, each DETAILS entry, then the whitelist
     * flag.
     */
    private static JSONObject processL3CInfoExportData(final JSONObject data, final String indicatorType, final String threatSource, final ADSResourceBundle resourceBundle) {
        if(data != null) {
            JSONObject threatPopupData = data.optJSONObject("THREAT_ANALYTICS_POPUP_DATA");
            if(threatPopupData != null) {
                JSONObject info = threatPopupData.optJSONObject("INFO");

                JSONArray fieldList = new JSONArray();
                JSONArray valueList = new JSONArray();

                fieldList.put(resourceBundle.getString("its.incident.workbench.threat_analysis.indicator"));
                valueList.put(info.optString("INDICATOR"));

                fieldList.put(resourceBundle.getString("its.incident.workbench.threat_analysis.reputation_score"));
                valueList.put(info.optString("REPUTATION"));

                JSONArray details = info.optJSONArray("DETAILS");
                // Each DETAILS name is a resource key resolved through the bundle; a name that
                // resolves to REPUTATION is skipped because the reputation score is already the
                // second row.
                for(int i = 0; i < details.length(); i++) {
                    JSONObject element = details.optJSONObject(i);
                    String name = resourceBundle.getString(element.optString("name"));
                    if(name.equalsIgnoreCase("REPUTATION")) {
                        continue;
                    }
                    String value = element.optString("value");
                    fieldList.put(name);
                    // Empty values are shown as " - " so the two rows stay the same length.
                    valueList.put(value.isEmpty() ? " - " : value);
                }

                fieldList.put(resourceBundle.getString("its.incident.workbench.threat_analysis.is_whitelisted"));
                // The indicator type string is mapped to a feed type by enum name and paired with
                // the formatted indicator to query the whitelist.
                valueList.put(ThreatManagementAPI.isWhiteListed(new ThreatSourceValue(ThreatFeedType.valueOf(indicatorType), threatSource)));

                if(!fieldList.isEmpty() && !valueList.isEmpty()) {
                    return new JSONObject().put("VALUE_DATA", new JSONArray().put(fieldList).put(valueList));
                }
            }
        }
        return null;
    }

    /**
     * Returns the chart's date array as TIME_DATA and the series named by keyName as VALUE_DATA;
     * REPUTATION_ARRAY and CONFIDENCE_ARRAY share this method.
     */
    private static JSONObject processL3CReputationTrendsExportData(final JSONObject data, final String keyName) {
        if(data != null) {
            JSONObject threatPopupData = data.optJSONObject("THREAT_ANALYTICS_POPUP_DATA");
            if(threatPopupData != null) {
                JSONObject reputationTrends = threatPopupData.optJSONObject("INFO").optJSONObject("CHART_INFO");
                // getBoolean throws if SHOW_CHART is missing; when it is false, null is returned
                // and the widget gets no series.
                if(reputationTrends.getBoolean("SHOW_CHART")) {
                    reputationTrends = reputationTrends.optJSONObject("CHART_PROPERTIES");
                    JSONArray fieldList = reputationTrends.optJSONArray("DATES_ARRAY");
                    JSONArray valueList = reputationTrends.optJSONArray(keyName);
                    if(fieldList != null && valueList != null) {
                        return new JSONObject().put("TIME_DATA", fieldList).put("VALUE_DATA", valueList);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the same two-row field and value layout as the info component, holding the maximum,
     * minimum and average reputation.
     */
    private static JSONObject processL3CReputationSummaryExportData(final JSONObject data, final ADSResourceBundle resourceBundle) {
        if(data != null) {
            JSONObject threatPopupData = data.optJSONObject("THREAT_ANALYTICS_POPUP_DATA");
            if(threatPopupData != null) {
                JSONObject info = threatPopupData.optJSONObject("INFO");

                JSONArray fieldList = new JSONArray();
                JSONArray valueList = new JSONArray();

                fieldList.put(resourceBundle.getString("itsf_ember_threatanalytics_log360cloud_reputation_max_score"));
                valueList.put(info.optString("MAX_REPUTATION"));
                fieldList.put(resourceBundle.getString("itsf_ember_threatanalytics_log360cloud_reputation_min_score"));
                valueList.put(info.optString("MIN_REPUTATION"));
                fieldList.put(resourceBundle.getString("itsf_ember_threatanalytics_log360cloud_reputation_avg_score"));
                valueList.put(info.optString("AVG_REPUTATION"));

                if(!fieldList.isEmpty() && !valueList.isEmpty()) {
                    return new JSONObject().put("VALUE_DATA", new JSONArray().put(fieldList).put(valueList));
                }
            }
        }
        return null;
    }

    /**
     * Looks for the first WHOIS section whose HEADER contains the given text and turns its name
     * and value pairs into the two-row field and value layout; no match returns null.
     */
    private static JSONObject processL3CWhoIsInfoDetailsExportData(final JSONObject data, final String header, final ADSResourceBundle resourceBundle) {
        if(data != null) {
            JSONObject threatPopupData = data.optJSONObject("THREAT_ANALYTICS_POPUP_DATA");
            if(threatPopupData != null) {
                JSONArray geoInfo = threatPopupData.optJSONObject("WHOIS_INFO").optJSONArray("WHO_IS_INFO_DETAILS");

                JSONArray fieldList = new JSONArray();
                JSONArray valueList = new JSONArray();

                for(int i = 0; i < geoInfo.length(); i++) {
                    String heading = geoInfo.optJSONObject(i).optString("HEADER");
                    JSONArray objects = geoInfo.optJSONObject(i).optJSONArray("VALUES");
                    if(!heading.contains(header)) {
                        continue;
                    }
                    for(int j = 0; j < objects.length(); j++) {
                        JSONObject element = objects.optJSONObject(j);
                        // Each name is a resource key, so the bundle lookup turns it into a
                        // display label.
                        String name = resourceBundle.getString(element.optString("name"));
                        String value = element.optString("value");
                        fieldList.put(name);
                        valueList.put(value.isEmpty() ? " - " : value);
                    }
                    // The break stops at the first matching section, so a later section whose
                    // header also contains the text is ignored.
                    break;
                }
                if(!fieldList.isEmpty() && !valueList.isEmpty()) {
                    return new JSONObject().put("VALUE_DATA", new JSONArray().put(fieldList).put(valueList));
                }
            }
        }
        return null;
    }

    /**
     * Turns the map of sections to item lists into rows: row 0 holds the localized section titles
     * and row j+1 collects the j-th item of each section. For sections a=[x1,x2] and b=[y1], the
     * result is [[A,B],[x1,y1],[x2]].
     */
    private JSONObject processL3CRelatedIndicatorsExportData(final JSONObject data, final ADSResourceBundle resourceBundle){
        if(data != null) {
            JSONObject threatPopupData = data.optJSONObject("THREAT_ANALYTICS_POPUP_DATA");
            if(threatPopupData != null) {
                JSONArray tablesData = new JSONArray();
                JSONObject relatedIndicators = threatPopupData.optJSONObject("RELATED_INDICATORS");
                // Each section name is appended to this prefix to form the bundle key for its
                // column title.
                String prefixKey = "ember_l3c_threat_analytics_related_indicators_";
                if(relatedIndicators.optBoolean("SHOW", false)){
                    JSONArray sections = relatedIndicators.optJSONArray("SECTIONS");
                    JSONObject sectionItems = relatedIndicators.optJSONObject("SECTION_VS_ITEMS");

                    for(int i = 0; i < sections.length(); i++) {
                        String section = sections.getString(i);
                        // The title row is created lazily, so when SHOW is false tablesData stays
                        // empty and null is returned.
                        if(tablesData.optJSONArray(0) == null){
                            tablesData.put(new JSONArray());
                        }
                        tablesData.getJSONArray(0).put(resourceBundle.getString(prefixKey + section));
                        JSONArray values = sectionItems.getJSONArray(section);
                        for(int j = 0; j < values.length(); j++){
                            // Rows are added only as needed, so the row count is one more than the
                            // longest section's item count.
                            if(tablesData.optJSONArray(j+1) == null){
                                tablesData.put(new JSONArray());
                            }
                            tablesData.getJSONArray(j+1).put(values.get(j));
                        }
                    }
                }
                if(!tablesData.isEmpty()) {
                    return new JSONObject().put("VALUE_DATA", tablesData);
                }
            }
        }
        return null;
    }

    /**
     * Maps the stored analysis type name to the indicator type used both in the criteria lookup
     * and in the provider request.
     */
    private static String getThreatSourceByAnalysisType(String analysisType) {
        switch(analysisType) {
            case "IP_ANALYSIS":
                return "IP";
            case "URL_ANALYSIS":
                return "URL";
            case "DOMAIN_ANALYSIS":
                return "DOMAIN";
            default:
                return null;
        }
    }

    /**
     * Sets OPERATION on the caller's request object, then queries the provider using the
     * installation's license ID.
     */
    private static JSONObject getAnalysisResponseData(final JSONObject reqJsonObject) throws Exception {
        reqJsonObject.put("OPERATION", "GET_THREAT_ANALYTICS_POPUP_DATA_V2");
        return L3CThreatAnalyticsProviderAPI.getL3CThreatAnalyticsData(reqJsonObject, LicenseHandler.getInstance().getLicenseID());
    }
}
