/*
 * Supplies the breach tab of the incident workbench, which lists records found for an email
 * address in the threat breach search data. getData checks that the threat-analytics plugin is
 * present and that vendor monitoring info exists, throwing coded status errors otherwise, then
 * records whitelist status and builds sub-tabs. getSubTabsData makes one sub-tab per search hit,
 * each with an ESID drill-down criterion that scopes later component fetches to that hit.
 * getExportItemData reuses those sub-tabs to make export items per component with data.
 * getAnalysisData returns the first hit without its "-" placeholder values. The inherited
 * resourceBundle field is filled lazily and shared by both getData and export.
 */
package com.calvodex.ela.server.incident.workbench.tab.handler;

import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.incident.workbench.data.constants.AnalysisESDataConstants;
import com.calvodex.ela.server.incident.workbench.data.util.AnalysisESDataUtil;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportHandler;
import com.calvodex.itsf.common.incident.workbench.export.threat.IWThreatAnalysisExportDataList;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.tab.AnalysisTabDataInterface;
import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants;
import com.calvodex.itsf.common.incident.workbench.tab.component.util.WidgetUtil;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.analytics.breach.data.ThreatBreachDataHandler;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class BreachAnalysisTabDataHandler extends IWThreatAnalysisExportDataList implements AnalysisTabDataInterface
{

    @Override
    public JSONObject getData(Long analysisID, Long tabID, String tabName, JSONObject criteria, TimeZone timeZone, Locale locale, JSONObject customParams) throws Exception
    {
        //Check whether the threat analytics plugin is available
        if(!ThreatFactory.getThreatAnalyticsAdapterImpl().isThreatAnalyticsPluginAvailable())
        {
            // A missing plugin stops the tab before any lookup, with status code 1110001.
            throw BaseStatusCode.getBaseStatusCode(1110001);
        }

        //Check Constella monitoring info. Else break the breach flow
        String licenseID = LicenseHandler.getInstance().getLicenseID();
        // The second argument is just whether this install has no license ID; only the CLIENT_ID
        // and IS_ENABLED columns are requested.
        JSONObject monitoringInfo = ThreatBreachDataHandler.getMonitoringInfo(
                ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(),
                licenseID == null,
                new String[]{"CLIENT_ID","IS_ENABLED"}
        );
        // Empty monitoring info stops the breach flow with status code 1113015.
        if(monitoringInfo.isEmpty())
        {
            throw BaseStatusCode.getBaseStatusCode(1113015);
        }

        // The bundle is loaded only while the field is null, so an instance keeps whichever
        // locale's bundle it loaded first.
        if(resourceBundle == null)
        {
            resourceBundle = I18N.getInstance().getBundle(locale);
        }

        JSONObject tabData = new JSONObject();
        //Check whether ThreatSource is present in whitelist
        String emailSourceField = criteria.has("THREAT_SOURCE") ? "THREAT_SOURCE": "EMAIL";
        tabData.put("isWhiteListedSource",ThreatManagementAPI.isWhiteListed(new ThreatSourceValue(ThreatFeedType.EMAIL,criteria.getString(emailSourceField))));

        try
        {
            // getSubTabsData returns null when the search fails, and putting null into an org.json
            // object removes the key, so TABS can be absent with no exception; parse errors are
            // logged and rethrown as 1113016.
            tabData.put("TABS", getSubTabsData(criteria));
        }
        catch (Exception exception)
        {
            LOGGER.log(Level.SEVERE,"Threat breach sub-tabs processing exception occurred", exception);
            throw BaseStatusCode.getBaseStatusCode(1113016);
        }

        return tabData;
    }

    @Override
    public JSONObject processTabCriteria(Long tabID, String tabName, JSONObject tabCriteria, JSONObject criteria)
    {
        // Replaces any existing DRILL_DOWN_CRITERIA with one EMAIL filter, taking EMAIL or else
        // THREAT_SOURCE, and mutates and returns the given tabCriteria.
        JSONArray drillDownCriteria = new JSONArray();
        JSONObject temp = new JSONObject();
        temp.put("KEY","EMAIL");
        String value = criteria.optString("EMAIL", null);
        temp.put("VALUE", value != null ? value : criteria.getString("THREAT_SOURCE"));
        drillDownCriteria.put(temp);
        tabCriteria.put("DRILL_DOWN_CRITERIA",drillDownCriteria);
        return tabCriteria;
    }

    @Override
    public List<ExportItem> getExportItemData(JSONObject additionData, Long tabID, Long analysisID, List<ExportItem> result) throws Exception {

        // LOCALE must be a Locale object in additionData, and the criteria are reloaded from the
        // stored tab rather than passed in.
        Locale locale = (Locale) additionData.get("LOCALE");
        JSONObject criteria = AnalysisDBDataHandler.getAnalysisTabCriteria(analysisID, tabID);
        JSONArray tabs = getSubTabsData(criteria);
        IncidentWorkbenchExportHandler exportHandler = new IncidentWorkbenchExportHandler();

        if(resourceBundle == null)
        {
            resourceBundle = I18N.getInstance().getBundle(locale);
        }

        // tabs is null only when the search threw, which gives the placeholder item below; an
        // empty array skips the loop and adds nothing.
        if(tabs != null)
        {
            String dateTimeKey = resourceBundle.getString("its.analysis.tabs.dark_web_insights.dateAndTime");
            for(int i=0; i<tabs.length(); i++)
            {
                String tabTitle = tabs.getJSONObject(i).getString("title");
                String date = tabs.getJSONObject(i).getString("DATE");
                JSONObject tabCriteria = tabs.getJSONObject(i).getJSONObject("CRITERIA");

                // Each sub-tab's ESID drill-down criteria drive the component fetch, so components
                // describe that one breach record.
                JSONObject allComponentsDetails = getAllComponentsData(analysisID, tabID,tabCriteria, null, locale);
                JSONArray componentsList = allComponentsDetails.getJSONArray("ANALYSIS_TAB_COMPONENT_LIST");
                for(int j=0; j<componentsList.length(); j++)
                {
                    JSONObject component = componentsList.getJSONObject(j);
                    // Components without data produce no export item at all.
                    if(component.getJSONObject("ANALYSIS_TAB_COMPONENT_DATA").getBoolean("IS_DATA_AVAILABLE"))
                    {
                        // The date row is appended, and the sub-tab title set below, only when the
                        // component at index 0 has data.
                        if(j == 0)
                        {
                            component.getJSONObject("ANALYSIS_TAB_COMPONENT_DATA").getJSONArray("data").put(new JSONObject().put("name", dateTimeKey).put("value", date));
                        }
                        JSONObject componentData = getExportData(component.getJSONObject("ANALYSIS_TAB_COMPONENT_DATA"), resourceBundle);
                        String tabComponentName = component.getString("TAB_COMPONENT_NAME");
                        // valueOf throws IllegalArgumentException when the stored component name
                        // is not a Widgets constant.
                        WidgetConstants.Widgets widgets = WidgetConstants.Widgets.valueOf(tabComponentName);


                        JSONObject widgetData = new JSONObject();
                        widgetData.put("LOCALE", locale);
                        widgetData.put("WIDGETS", widgets);
                        widgetData.put("ANALYSIS_TAB_COMPONENT_DATA", WidgetUtil.processWidgetData(componentData,widgets, locale));
                        // The same additionData object is reused, and these keys are overwritten
                        // for every component before each addDataSource call.
                        additionData.put("TAB_COMPONENT_NAME", tabComponentName);
                        additionData.put("COMPONENT_DATA", widgetData);

                        String chartType = widgets.getChartType().getChartName();
                        // An image item is added only for non-table charts in PDF exports; the
                        // table item below is added for every component with data.
                        if(!chartType.equalsIgnoreCase(WidgetConstants.ChartType.TABLE.getChartName()) && additionData.getString("EXPORT_TYPE").equals("pdf"))
                        {
                            additionData.put("WIDGET_TYPE", "ITEM_IMAGE");
                            ExportItem tabExportItem = exportHandler.addDataSource(this, additionData);
                            // Items that report needing an index are not added to the result list.
                            if(!tabExportItem.isIndexNeeded()) {
                                result.add(tabExportItem);
                            }
                        }

                        additionData.put("WIDGET_TYPE", "TABLE");
                        ExportItem tabExportItem = exportHandler.addDataSource(this, additionData);
                        if(j==0)
                        {
                            tabExportItem.setTitle(tabTitle);
                        }
                        if(!tabExportItem.isIndexNeeded()) {
                            result.add(tabExportItem);
                        }
                    }
                }
            }
        }
        else
        {
            // With no sub-tabs, one NO_DATA_AVAILABLE item titled with EMAIL, or else
            // THREAT_SOURCE, is exported instead.
            String title = criteria.optString("EMAIL", null);
            title = title != null ? title : criteria.getString("THREAT_SOURCE");
            ExportItem tabExportItem = new ExportItem();
            tabExportItem.setTitle(title);
            tabExportItem.setIndexNeeded(Boolean.FALSE);
            tabExportItem.setType("NO_DATA_AVAILABLE");
            result.add(tabExportItem);
        }

        return result;
    }

    @Override
    public JSONObject getAnalysisData(JSONObject criteria)
    {
        JSONObject data = AnalysisESDataUtil.getESData(false, AnalysisESDataConstants.ESCriteria.THREAT_BREACH_DATA,
                criteria, null);
        // Missing hits default to an empty array, so the method returns null rather than throwing.
        JSONArray hits = data.optJSONArray("hits",new JSONArray());
        if(hits.length()>0)
        {
            // Only the first hit is used, with its "-" values dropped.
            return removeEmptyValues(hits.getJSONObject(0).getJSONObject("source"));
        }
        return null;
    }

    /**
     * Requires ANALYSIS_TAB_CRITERIA in criteria; TIME is removed from that nested object in
     * place, so the caller's criteria lose it as well.
     */
    private static JSONArray getSubTabsData(JSONObject criteria) throws ParseException {

        JSONObject analysisCriteria = criteria.optJSONObject("ANALYSIS_TAB_CRITERIA");
        analysisCriteria.remove("TIME");

        JSONArray hits;
        try
        {
            JSONObject constellaLog = AnalysisESDataUtil.getESData(false,AnalysisESDataConstants.ESCriteria.THREAT_BREACH_DATA, analysisCriteria, null);
            hits = constellaLog.optJSONArray("hits");
        }
        catch (Exception exception)
        {
            // A search failure returns null, which callers treat differently from an empty array.
            return null;
        }

        JSONArray subTabs = new JSONArray();

        if(hits != null && hits.length() != 0)
        {
            // The user's personal time format is used, or a fixed default; stored DATE values are
            // parsed with the fixed "yyyy-MM-dd HH:mm:ss" pattern and reformatted in the JVM
            // default time zone.
            String dateTimeFormat =  PersonalizeUtil.getDateTimeFormat(UserHandler.getUserId()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");
            SimpleDateFormat sdf = TimeUtil.getUserLocaleDateFormatter(dateTimeFormat);
            sdf.setTimeZone(TimeZone.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for(int i=0; i<hits.length();i++)
            {
                JSONObject data = hits.getJSONObject(i).getJSONObject("source");
                JSONObject subTabData = new JSONObject();

                // The id is the hit's position in the search result, so it matches the order of
                // TABS.
                subTabData.put("id",i);
                subTabData.put("title", data.getString("SOURCE"));
                subTabData.put("DATE", sdf.format(dateFormat.parse(data.getString("DATE"))));
                subTabData.put("TYPE", data.optString("TYPE"));
                // The check is case-sensitive: a SOURCETYPE containing "botnet" gives the botnet
                // icon, and anything else, including a missing value, gives darkweb.
                subTabData.put("ICON_CLASS", data.optString("SOURCETYPE").contains("botnet") ? "botnet" :"darkweb");

                JSONArray drillDownCriteria = new JSONArray();
                JSONObject temp = new JSONObject();
                temp.put("KEY","ESID");
                // ESID is copied with its original type, and becomes the only drill-down key for
                // this sub-tab's components.
                temp.put("VALUE",data.get("ESID"));
                drillDownCriteria.put(temp);
                subTabData.put("CRITERIA",new JSONObject().put("DRILL_DOWN_CRITERIA", drillDownCriteria));

                subTabs.put(subTabData);
            }
        }

        return subTabs;
    }

    /**
     * Builds a two-row table, field labels then values, for example DESCRIPTION "d" with rows
     * {A:1},{B} gives [[label,"A"],["d",1]]; rows without a value are skipped, and the localized
     * DESCRIPTION label comes first when present.
     */
    public static JSONObject getExportData(JSONObject data, ADSResourceBundle resourceBundle)
    {
        JSONArray componentData = data.getJSONArray("data");
        JSONArray fieldList = new JSONArray();
        JSONArray valueList = new JSONArray();
        String description = resourceBundle.getString("its.analysis.tabs.component.dark_web_insights.DESCRIPTION");

        if(data.has("DESCRIPTION"))
        {
            fieldList.put(description);
            valueList.put(data.getString("DESCRIPTION"));
        }
        for(int i=0; i<componentData.length(); i++)
        {
            JSONObject row = componentData.getJSONObject(i);
            if(row.has("value"))
            {
                fieldList.put(row.get("name"));
                valueList.put(row.get("value"));
            }
        }

        return new JSONObject().put("VALUE_DATA", new JSONArray().put(fieldList).put(valueList));
    }

    /**
     * Only string values equal to "-" are dropped; every other value, including empty strings and
     * nulls, is copied unchanged.
     */
    private static JSONObject removeEmptyValues(JSONObject hit)
    {
        JSONObject res = new JSONObject();
        for(String key:hit.keySet())
        {
            Object value = hit.get(key);
            if (value instanceof String && value.equals("-"))
            {
                continue;
            }
            res.put(key,value);
        }
        return res;
    }

}
