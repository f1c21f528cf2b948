/*
 * Builds VirusTotal threat-analysis content for an incident workbench tab, both for live display
 * and for export. getData works out the indicator from the request criteria and asks a VirusTotal
 * action handler for object info. getExportItemData first checks the plugin, token and server
 * settings, then reads the indicator from the stored tab criteria. It fetches object info and
 * security vendor analysis once and walks the tab's stored components, turning each into a
 * VALUE_DATA table through a private process method and passing it to the export handler. The
 * caller's additionData object is shared across the loop: component name, component data, row-span
 * data and widget type are overwritten for each component.
 */
package com.calvodex.itsf.common.incident.workbench.tab.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportHandler;
import com.calvodex.itsf.common.incident.workbench.export.chart.ChartDetails;
import com.calvodex.itsf.common.incident.workbench.export.threat.IWThreatAnalysisExportDataList;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.tab.AnalysisTabDataInterface;
import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants;
import com.calvodex.itsf.common.incident.workbench.tab.component.util.WidgetUtil;
import com.calvodex.itsf.common.threat.analytics.virustotal.action.VirusTotalActionHandler;
import com.calvodex.itsf.common.threat.analytics.virustotal.configuration.VirusTotalConfigHandlerInterface;
import com.calvodex.itsf.common.threat.analytics.virustotal.data.VirusTotalDataHandler;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;
import com.calvodex.itsf.common.threat.util.ITSFThreatUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 *     handles VirusTotalAnalysisTab data
 * </p>
 *
 * */
public class VirusTotalAnalysisTabDataHandler extends IWThreatAnalysisExportDataList implements AnalysisTabDataInterface {
    /**
     * Resolved once when the class loads and shared by every instance and call, so configuration
     * is read through this single handler.
     */
    private static final VirusTotalConfigHandlerInterface VIRUS_TOTAL_CONFIG_HANDLER_IMPL = ThreatFactory.getVirusTotalConfigHandler();

    /**
     * <p>
     *     Get view tab data
     *     <br>
     *         It returns the VirusTotal object info for the threat source along with the indicator.
     * </p>
     **/
    @Override
    public JSONObject getData(Long analysisID, Long tabID, String tabName,JSONObject criteria, TimeZone clientTimeZone, Locale dateLocale, JSONObject customParams) throws Exception {
        // Prefers THREAT_SOURCE and otherwise reads the criteria key named by the part of the tab
        // name before the first underscore; for example tabName "URL_VT" makes the key "URL".
        String threatSourceValue = criteria.optString("THREAT_SOURCE", criteria.optString(tabName.split("_")[0]));
        // customParams is the caller's object and is changed in place, so it must not be null and
        // keeps these keys after the call.
        customParams.put("THREAT_SOURCE", threatSourceValue);
        customParams.put("CLIENT_TIMEZONE",clientTimeZone);
        customParams.put("LOCALE",dateLocale);
        // The operation key tells the action handler which lookup to run with the threat source,
        // time zone and locale placed above.
        customParams.put("OPERATION", "GET_VIRUSTOTAL_OBJECT_INFO");
        VirusTotalActionHandler virusTotalActionHandler = new VirusTotalActionHandler();
        JSONObject virusTotalObjectInfoDetails = virusTotalActionHandler.getThreatAnalysisData(customParams);
        // The looked-up value is echoed back so the consumer of the result knows which indicator
        // the info belongs to.
        virusTotalObjectInfoDetails.put("INDICATOR",threatSourceValue);
        return virusTotalObjectInfoDetails;
    }

    /**
     * <p>
     *     Process analysis tab criteria
     *     <br>
     *         Returns the given criteria unchanged
     * </p>
     **/
    @Override
    public JSONObject processTabCriteria(Long tabID, String tabName, JSONObject fetchedData, JSONObject criteria) {
        // Unlike the fetched data, the incoming criteria are what pass through, so the tab keeps
        // the criteria it was opened with.
        return criteria;
    }

    /**
     * Returns null, not an empty list, when the plugin is absent, no token is set, the server is
     * disabled or the indicator fails validation; otherwise it appends to and returns the given
     * results list.
     */
    @Override
    public List<ExportItem> getExportItemData(JSONObject additionData, Long tabID, Long analysisID, List<ExportItem> results) throws Exception {

        // The checks run before any lookup, so no VirusTotal data is requested when threat
        // analytics cannot serve it.
        if(!ThreatFactory.getThreatAnalyticsAdapterImpl().isThreatAnalyticsPluginAvailable()){
            return null;
        }

        // A token is treated as usable only when the handler reports one and it can also be read
        // as non-null.
        if(!VIRUS_TOTAL_CONFIG_HANDLER_IMPL.isAuthTokenAvailable()||VIRUS_TOTAL_CONFIG_HANDLER_IMPL.getAuthToken()==null){
            return null;
        }

        if(!VIRUS_TOTAL_CONFIG_HANDLER_IMPL.isServerEnabled()){
            return null;
        }

        // additionData must hold a Locale under LOCALE and a TimeZone under TIME_ZONE; a missing
        // key makes get throw, and a wrong type fails the cast.
        Locale locale = (Locale) additionData.get("LOCALE");

        // Assigns the inherited resourceBundle field, which the process methods below receive for
        // label lookups.
        resourceBundle = I18N.getInstance().getBundle(locale);

        TimeZone timeZone = (TimeZone) additionData.get("TIME_ZONE");

        JSONObject analysisTabCriteria = AnalysisDBDataHandler.getAnalysisTabCriteria(analysisID,tabID);

        // Uses the same fallback as getData, but takes the prefix from the analysis type name
        // instead of the tab name.
        String indicator = analysisTabCriteria.optString("THREAT_SOURCE",analysisTabCriteria.optString(AnalysisDBDataHandler.getAnalysisTypeName(analysisID).split("_")[0]));

        boolean isValidIndicator = ITSFThreatUtil.evaluateThreatSourceRegex(indicator);

        if(!isValidIndicator){
            return null;
        }

        JSONObject componentData = null;
        JSONObject vtObjectInfo = null;
        JSONArray securityVendorAnalysis = null;
        // The two fetches are guarded separately, so one failing leaves only its own result null
        // and the other components can still be built.
        try {
            vtObjectInfo = VirusTotalDataHandler.getVirusTotalObjectInfo(indicator, timeZone, locale);
        } catch (BaseStatusCode e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting VirusTotalAnalysisTabDataHandler.getVirusTotalObjectInfo .",e);
        }
        try {
            securityVendorAnalysis = VirusTotalDataHandler.getSecurityVendorAnalysis(indicator);
        } catch (BaseStatusCode e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting VirusTotalAnalysisTabDataHandler.getSecurityVendorAnalysis.",e);
        }


        // Sets the tab name once for every export item produced in the loop.
        additionData.put("ITSFAnalysisTabs",AnalysisDBDataHandler.getAnalysisTabName(tabID));

        IncidentWorkbenchExportHandler exportHandler = new IncidentWorkbenchExportHandler();
        DataObject dataObject = AnalysisDBDataHandler.getAnalysisTabDetailsDO(tabID);
        // Components are processed in the order the data object returns the rows, and each can add
        // up to two export items.
        Iterator analysisTabComponents = dataObject.getRows("ITSFAnalysisTabComponents");
        while(analysisTabComponents.hasNext()){
            Row analysisTabComponentRow = (Row) analysisTabComponents.next();
            String tabComponent = (String)analysisTabComponentRow.get("TAB_COMPONENT_NAME");

            // Cleared for each component so that data from the previous one is never reused when
            // the switch matches nothing or processing throws.
            componentData = null;
            // Preparing chart display meta data
            JSONObject chartDisplayData = new JSONObject();
            chartDisplayData.put("LOCALE",locale);
            // valueOf throws for a name that is not a Widgets constant; that exception is outside
            // the try below, so it ends the whole export.
            WidgetConstants.Widgets widgets = WidgetConstants.Widgets.valueOf(tabComponent);
            chartDisplayData.put("WIDGETS",widgets);

            try {
                // Component names not listed here leave componentData null, but they still get an
                // export item with empty widget data.
                switch (tabComponent){
                    case "THREAT_ANALYSIS_VT_INFO" :{
                        componentData = processVTInfoExportData(vtObjectInfo,resourceBundle);
                        break;
                    }
                    case "THREAT_ANALYSIS_VT_PARENT_DOMAIN_INFO" : {
                        componentData = processVTOtherInfoExportData(vtObjectInfo,"itsf_ember_threatanalytics_virustotal_parent_domain_info",resourceBundle);
                        break;
                    }
                    case "THREAT_ANALYSIS_VT_CATEGORIES" :{
                        componentData = processVTOtherInfoExportData(vtObjectInfo,"itsf_ember_threatanalytics_virustotal_categories",resourceBundle);
                        break;
                    }
                    case "THREAT_ANALYSIS_VT_SVA" : {
                        componentData = processVTSecurityVendorAnalysisExportData(securityVendorAnalysis);
                        break;
                    }
                    case "THREAT_ANALYSIS_VT_WHO_IS" : {
                        componentData = processVTWhoIsInfoExportData(vtObjectInfo);
                        break;
                    }
                    case "THREAT_ANALYSIS_VT_SSL" : {
                        componentData = processVTSSLExportData(vtObjectInfo,resourceBundle);
                        break;
                    }
                }
            }
            catch (Exception e) {
                // Any processing failure, such as a missing nested object or array in the
                // VirusTotal response, is logged with the component name and the loop continues
                // with null data.
                LOGGER.log(Level.INFO,"{0} component data process exception {1}",new Object[]{tabComponent,e.getMessage()});
            }

            additionData.put("TAB_COMPONENT_NAME",tabComponent);
            String chartType = widgets.getChartType().getChartName();

            chartDisplayData.put("ANALYSIS_TAB_COMPONENT_DATA", WidgetUtil.processWidgetData(componentData,widgets,locale));
            additionData.put("COMPONENT_DATA",chartDisplayData);
            // Only the SSL component supplies row-span data; for the others optJSONObject gives
            // null, and org.json's put with a null value removes the key.
            if(componentData!=null){
                additionData.put("CUSTOM_ROW_SPAN_DATA",componentData.optJSONObject("CUSTOM_ROW_SPAN_DATA"));
            }

            // Non-table widgets also get an image item, but only for pdf exports; every component
            // always gets the table item below.
            if(!chartType.equalsIgnoreCase(WidgetConstants.ChartType.TABLE.getChartName())){
                chartDisplayData.put("CHART_TYPE", ChartDetails.ChartType.LINE);
                chartDisplayData.put("CUSTOM_DATA", widgets.getCustomData());
                // getString throws when EXPORT_TYPE is absent, so the caller must always set it.
                if(additionData.getString("EXPORT_TYPE").equals("pdf")) {
                    //For chart generation
                    additionData.put("WIDGET_TYPE","ITEM_IMAGE");
                    ExportItem tabExportItem = exportHandler.addDataSource(this , additionData);
                    // Items that report an index as needed are not added to results here.
                    if(!tabExportItem.isIndexNeeded()) {
                        results.add(tabExportItem);
                    }
                }
            }
            //For table generation
            additionData.put("WIDGET_TYPE", "TABLE");

            // The same additionData is passed again with WIDGET_TYPE switched to TABLE, so the
            // image and table items share all other keys.
            ExportItem tabExportItem = exportHandler.addDataSource(this , additionData);
            if(!tabExportItem.isIndexNeeded()) {
                results.add(tabExportItem);
            }
            // Removed so that the SSL row spans do not carry over to the next component.
            additionData.remove("CUSTOM_ROW_SPAN_DATA");
        }
        return results;
    }

    /**
     * <p>
     *     Process VT object info response details into widget readable format for export
     * </p>
     *
     * */
    private static JSONObject processVTInfoExportData(JSONObject vtObjectInfo,ADSResourceBundle resourceBundle) {

        // The result is two parallel arrays, labels and values, where position i in each forms one
        // row of the table.
        if(vtObjectInfo!=null) {
            JSONObject virusTotalObjectInfo = vtObjectInfo.optJSONObject("VIRUS_TOTAL_OBJECT_INFO");
            if(virusTotalObjectInfo!=null) {
                // A response without VIRUS_TOTAL_INFO throws a NullPointerException here, which
                // the caller's catch turns into null data for the component.
                JSONObject vtInfo = virusTotalObjectInfo.optJSONObject("VIRUS_TOTAL_INFO").optJSONObject("ATTRIBUTES");
                JSONArray fieldList = new JSONArray();
                JSONArray valueList = new JSONArray();
                if(vtInfo!=null){

                    fieldList.put(resourceBundle.getString("its.incident.workbench.threat_analysis.indicator"));
                    valueList.put(vtInfo.optString("indicator"));

                    // Fills the localized detection pattern with score, vendor count and type; for
                    // example 5, 70 and "url" become its three placeholders.
                    String detectionScore = MessageFormat.format(resourceBundle.getString("itsf_ember_threatanalytics_virustotal_detection_message"), vtInfo.optLong("detectionScore"), vtInfo.optLong("numberOfSecurityVendors"), vtInfo.optString("type"));

                    fieldList.put(resourceBundle.getString("itsf_ember_threatanalytics_virustotal_detection_score"));
                    valueList.put(detectionScore);

                    JSONArray objectInfo = vtInfo.optJSONArray("objectInfo");

                    // objectInfo must be present, because a missing array makes length() throw;
                    // each name is a bundle key localized before use.
                    for(int i=0;i<objectInfo.length();i++){

                        JSONObject info = objectInfo.getJSONObject(i);
                        String name = resourceBundle.getString(info.optString("name"));
                        String value = info.optString("value");

                        fieldList.put(name);
                        // Empty values are shown as " - " so the row is visibly blank rather than
                        // missing.
                        valueList.put(value.isEmpty()?" - ":value);
                    }

                    JSONArray otherInfo = vtInfo.optJSONArray("otherInfo");
                    for(int i=0;i<otherInfo.length();i++){

                        JSONObject info = otherInfo.getJSONObject(i);

                        // The categories section is left out because it is exported by its own
                        // THREAT_ANALYSIS_VT_CATEGORIES component.
                        if(info.has("title")&&info.getString("title").equals("itsf_ember_threatanalytics_virustotal_categories")){
                            continue;
                        }

                        JSONArray attributes = info.optJSONArray("attributes");
                        for(int j=0;j<attributes.length();j++){
                            JSONObject attribute = attributes.getJSONObject(j);
                            String name = resourceBundle.getString(attribute.optString("name"));
                            String value = attribute.optString("value");
                            fieldList.put(name);
                            valueList.put(value.isEmpty()?" - ":value);
                        }
                    }
                }
                // Whenever vtInfo exists at least the indicator and score rows are added, so null
                // comes back only when the attributes object is absent.
                if(!JSONUtil.isEmpty(fieldList)&&!JSONUtil.isEmpty(valueList)) {
                    return new JSONObject().put("VALUE_DATA", new JSONArray().put(fieldList).put(valueList));
                }
            }
        }
        return null;
    }

    /**
     * <p>
     *     Process the VT other info section with the given title into widget readable format for export
     * </p>
     *
     * */
    private static JSONObject processVTOtherInfoExportData(JSONObject vtObjectInfo,String infoTitle,ADSResourceBundle resourceBundle) {
        if(vtObjectInfo!=null) {

            JSONObject virusTotalObjectInfo = vtObjectInfo.optJSONObject("VIRUS_TOTAL_OBJECT_INFO");

            if(virusTotalObjectInfo!=null) {
                JSONObject vtCategoriesDetails = virusTotalObjectInfo.optJSONObject("VIRUS_TOTAL_INFO").optJSONObject("ATTRIBUTES");
                JSONArray fieldList = new JSONArray();
                JSONArray valueList = new JSONArray();

                if(vtCategoriesDetails!=null){
                    JSONArray otherInfo = vtCategoriesDetails.optJSONArray("otherInfo");
                    for(int i=0;i<otherInfo.length();i++){

                        JSONObject info = otherInfo.getJSONObject(i);

                        // Only the first section whose title matches infoTitle is exported; the
                        // break stops the search after it.
                        if(info.has("title")&&info.getString("title").equals(infoTitle)){

                            JSONArray attributes = info.optJSONArray("attributes");

                            // Each attribute name is a bundle key and is localized, while its
                            // value is copied as is, with " - " for empty.
                            for(int j=0;j<attributes.length();j++){
                                JSONObject attribute = attributes.getJSONObject(j);
                                String name = resourceBundle.getString(attribute.optString("name"));
                                String value = attribute.optString("value");
                                fieldList.put(name);
                                valueList.put(value.isEmpty()?" - ":value);
                            }
                            break;
                        }
                    }
                }
                if(!JSONUtil.isEmpty(fieldList)&&!JSONUtil.isEmpty(valueList)) {
                    return new JSONObject().put("VALUE_DATA", new JSONArray().put(fieldList).put(valueList));
                }
            }
        }
        return null;
    }

    /**
     * <p>
     *     Process VT security vendor analysis response details into widget readable format for export
     * </p>
     *
     * */
    private static JSONObject processVTSecurityVendorAnalysisExportData(JSONArray securityVendorAnalysis) {
        if(securityVendorAnalysis!=null && securityVendorAnalysis.length()>0){

            JSONArray securityVendorList = new JSONArray();
            JSONArray categoryList = new JSONArray();
            JSONArray analysisList = new JSONArray();

            // Builds three column arrays, vendor, category and result, adding one entry to each
            // per vendor, so all three match the input length.
            for(int j=0;j<securityVendorAnalysis.length();j++){
                JSONObject vendorAnalysis = securityVendorAnalysis.getJSONObject(j);
                // optString gives an empty string for a missing key, so a partial vendor record
                // still fills a cell in every column.
                String securityVendor = vendorAnalysis.optString("VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_SECURITY_VENDOR");
                String category = vendorAnalysis.optString("VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_ANALYSIS_CATEGORY");
                String analysis = vendorAnalysis.optString("VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_ANALYSIS_RESULT");

                securityVendorList.put(securityVendor);
                categoryList.put(category);
                analysisList.put(analysis);
            }
            if( !JSONUtil.isEmpty(securityVendorList)&&!JSONUtil.isEmpty(categoryList)&&!JSONUtil.isEmpty(analysisList)) {
                return new JSONObject().put("VALUE_DATA", new JSONArray().put(securityVendorList).put(categoryList).put(analysisList));
            }
        }
        return null;
    }

    /**
     * <p>
     *     Process VT whois info response details into widget readable format for export
     * </p>
     *
     * */
    private static JSONObject processVTWhoIsInfoExportData(JSONObject vtObjectInfo) {
        if(vtObjectInfo!=null){
            JSONObject virusTotalObjectInfo = vtObjectInfo.optJSONObject("VIRUS_TOTAL_OBJECT_INFO");
            if(virusTotalObjectInfo!=null){
                // WHOIS_INFO must be present, because a null object makes optBoolean throw, which
                // the caller catches.
                JSONObject whoIsInfo = virusTotalObjectInfo.optJSONObject("WHOIS_INFO");
                JSONArray fieldList = new JSONArray();
                JSONArray valueList = new JSONArray();

                // Rows are built only when SHOW is true; otherwise both lists stay empty and the
                // method returns null.
                if(whoIsInfo.optBoolean("SHOW")){
                    JSONArray attributes = whoIsInfo.optJSONArray("ATTRIBUTES");
                    for(int j=0;j<attributes.length();j++){
                        JSONObject attribute = attributes.getJSONObject(j);
                        // Unlike the other sections, names are used as given rather than looked up
                        // in the bundle, and empty values are not replaced by " - ".
                        fieldList.put(attribute.optString("name"));
                        valueList.put(attribute.optString("value"));
                    }
                }
                if(!JSONUtil.isEmpty(fieldList)&&!JSONUtil.isEmpty(valueList)) {
                    return new JSONObject().put("VALUE_DATA", new JSONArray().put(fieldList).put(valueList));
                }
            }
        }

        return null;
    }

    /**
     * <p>
     *     Process VT ssl info response details into widget readable format for export
     * </p>
     *
     * */
    private static JSONObject processVTSSLExportData(JSONObject vtObjectInfo,ADSResourceBundle resourceBundle) {
        if(vtObjectInfo!=null){
            JSONObject virusTotalObjectInfo = vtObjectInfo.optJSONObject("VIRUS_TOTAL_OBJECT_INFO");
            if(virusTotalObjectInfo!=null){
                JSONObject vtSSLInfo = virusTotalObjectInfo.optJSONObject("SSL_CERTIFICATE_INFO");
                JSONArray tableData = new JSONArray();
                // Row-span data names the column to merge, using the localized section label, and
                // lists how many rows each section spans.
                JSONObject rowSpanData = new JSONObject();

                rowSpanData.put("SPAN_COLUMN",resourceBundle.getString("its.incident.workbench.threat_analysis.section"));
                JSONArray spanData = new JSONArray();

                if(vtSSLInfo.optBoolean("SHOW")){
                    JSONArray categories = vtSSLInfo.optJSONArray("ATTRIBUTES");
                    // Three columns are made: section titles, attribute names and attribute
                    // values.
                    tableData.put(new JSONArray()).put(new JSONArray()).put(new JSONArray());

                    for(int i=0;i<categories.length();i++) {

                        JSONObject attributeDetail = categories.getJSONObject(i);
                        JSONArray attributes = attributeDetail.optJSONArray("attributes");
                        String title = resourceBundle.getString(attributeDetail.optString("title"));

                        // The title is written once per section and then padded with " " for each
                        // further attribute, so column 0 lines up with columns 1 and 2; a section
                        // with 3 attributes gives title, " ", " " and a span of 3.
                        tableData.getJSONArray(0).put(title);
                        spanData.put(attributes.length());

                        for(int j=0;j<attributes.length();j++) {

                            JSONObject attribute = attributes.optJSONObject(j);
                            String name = resourceBundle.getString(attribute.optString("name"));
                            String value = attribute.optString("value");

                            if(j<attributes.length()-1) {
                                tableData.getJSONArray(0).put(" ");
                            }

                            tableData.getJSONArray(1).put(name);
                            tableData.getJSONArray(2).put(value.isEmpty()?" - ":value);
                        }
                    }
                    // SPAN_DATA is only set when SHOW is true; otherwise the row-span object holds
                    // just SPAN_COLUMN.
                    rowSpanData.put("SPAN_DATA",spanData);
                }

                if(!JSONUtil.isEmpty(tableData)) {
                    // Both the table and its row spans are returned, and the caller copies
                    // CUSTOM_ROW_SPAN_DATA into additionData for the export handler.
                    return new JSONObject().put("VALUE_DATA",tableData).put("CUSTOM_ROW_SPAN_DATA",rowSpanData);
                }
            }
        }

        return null;
    }
}
