/*
 * Builds the user details tab for a domain user and exports it as name/value tables. getData looks
 * up the user's object GUID, requests the user's attributes through the native UserAttributesJNI
 * call and wraps them as tab data, or returns a localized no-data message. When the stored tab
 * criteria has no GUID yet, processTabCriteria resolves one from DOMAIN and USERNAME, and getData
 * saves it with updateAnalysisTabCriteria so later calls can reuse it. For export,
 * getExportItemData reloads the saved tab data and puts one table per detail group into
 * additionData before each getExportItem call; getNextList then formats that TABLE_DATA. The
 * resourceBundle field is filled in getExportItemData, and getUserDetailObject needs it to be set
 * first.
 */
package com.calvodex.ela.server.incident.workbench.tab.handler;

import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ela.server.common.jni.windows.UserAttributesJNI;
import com.calvodex.ela.server.incident.workbench.tab.util.ELADomainUserUtil;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportDataHandler;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportDataList;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;
import com.calvodex.itsf.common.incident.workbench.tab.AnalysisTabDataInterface;
import com.calvodex.itsf.common.incident.workbench.tab.util.AnalysisTabDataUtil;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailsDataHandler extends IncidentWorkbenchExportDataList implements AnalysisTabDataInterface {

    /**
     * Locale bundle for the export column headers; it stays null until getExportItemData sets it.
     */
    private ResourceBundle resourceBundle = null;

    /**
     * Always returns an object carrying ANALYSIS_TAB_CRITERIA, either the user attributes under
     * DATA with IS_DATA_AVAILABLE true or a no-data message chosen by which step failed.
     */
    @Override
    public JSONObject getData(Long analysisID, Long tabID, String tabName, JSONObject criteria, TimeZone timeZone, Locale locale, JSONObject customParams) throws Exception {

        JSONObject tabCriteria = criteria.optJSONObject("ANALYSIS_TAB_CRITERIA");
        String domainName = criteria.optString("DOMAIN");
        JSONObject data;

        // optString gives "" for a missing DOMAIN, so a missing domain falls to the
        // not-a-domain-user message.
        if(domainName.length() > 0){

            try{

                // A GUID saved by an earlier call skips the lookup and goes straight to the
                // attribute request.
                if(tabCriteria != null && tabCriteria.has("OBJECT_GUID")){

                    //exception / no datacase 2 -> user data sync related issue for already processed incident
                    data = AnalysisTabDataUtil.getNoDataContent(I18N.getInstance().getBundle(locale).getString("its.incident.workbench.user_analysis.user_details.domain_user_data_issue"));

                    // An empty request means there is nothing to query, so the data-issue message
                    // set above is kept.
                    JSONObject request = ELADomainUserUtil.getADUserDetailsRequest(domainName, tabCriteria.getString("OBJECT_GUID"));

                    if(request.length() > 0){

                        JSONObject response = new UserAttributesJNI().getUserAttributes(request);
                        JSONArray userData = ELADomainUserUtil.getUserDetails(response, locale);

                        // A null result also keeps the default data-issue message, as does any
                        // exception, which the catch below handles.
                        if(userData != null){

                            data = new JSONObject();
                            data.put("IS_DATA_AVAILABLE", Boolean.TRUE);
                            data.put("DATA", userData);
                        }
                    }
                }

                else{

                    // optLong yields 0 when TAB_CRITERIA_ID is absent; this id names the stored
                    // criteria row that gets updated.
                    Long tabCriteriaID = criteria.optLong("TAB_CRITERIA_ID");
                    // processTabCriteria ignores the criteria passed in and returns a new object,
                    // which replaces tabCriteria and is echoed in the response.
                    tabCriteria = processTabCriteria(tabID,tabName,tabCriteria,criteria);

                    // An object without OBJECT_GUID is returned when the domain is empty or the
                    // lookup threw, and that case reports the sync issue.
                    if(tabCriteria != null && tabCriteria.has("OBJECT_GUID")){

                        //exception / no datacase 2 -> user data sync related issue for a freshly processed incident
                        data = AnalysisTabDataUtil.getNoDataContent(I18N.getInstance().getBundle(locale).getString("its.incident.workbench.user_analysis.user_details.domain_user_data_issue"));

                        //store the resolved user criteria for later requests
                        AnalysisDBDataHandler.updateAnalysisTabCriteria(tabCriteriaID, tabCriteria);

                        JSONObject request = ELADomainUserUtil.getADUserDetailsRequest(domainName, tabCriteria.getString("OBJECT_GUID"));

                        if(request.length() > 0){

                            JSONObject response = new UserAttributesJNI().getUserAttributes(request);
                            JSONArray userData = ELADomainUserUtil.getUserDetails(response, locale);

                            if(userData != null){

                                data = new JSONObject();
                                data.put("IS_DATA_AVAILABLE", Boolean.TRUE);
                                data.put("DATA", userData);
                            }
                        }
                    }

                    else{

                        //exception / no data case 1 -> user name and user domain sync related issue
                        data = AnalysisTabDataUtil.getNoDataContent(I18N.getInstance().getBundle(locale).getString("its.incident.workbench.user_analysis.user_details.domain_user_sync_issue"));
                    }
                }

            }catch (Exception e){

                // tabCriteria may already hold the resolved GUID here, and it is still returned
                // with the error message.
                LOGGER.log(Level.SEVERE,"Exception occurred in UserDetailsDataHandler.getData method: ",e);
                //exception / no data case 4 -> user data related issue while fetching the details
                data = AnalysisTabDataUtil.getNoDataContent(I18N.getInstance().getBundle(locale).getString("its.incident.workbench.user_analysis.user_details.domain_user_data_issue"));
            }
        }else{

            //exception / no datacase 3 -> not a domain user case
            data = AnalysisTabDataUtil.getNoDataContent(I18N.getInstance().getBundle(locale).getString("its.incident.workbench.user_analysis.user_details.not_a_domain_user"));
        }

        // In org.json, putting a null value removes the key, so a request with no tab criteria
        // returns without ANALYSIS_TAB_CRITERIA.
        data.put("ANALYSIS_TAB_CRITERIA",tabCriteria);
        return data;
    }
    /**
     * Starts from an empty object and returns it unchanged when DOMAIN is empty or the lookup
     * throws; otherwise it returns whatever getADUserGUID produces.
     */
    @Override
    public JSONObject processTabCriteria(Long tabID, String tabName, JSONObject tabCriteria, JSONObject criteria) {

        tabCriteria = new JSONObject();

        try{

            String domainName = criteria.optString("DOMAIN");
            String userName = criteria.optString("USERNAME");

            if(domainName.length() > 0){

                tabCriteria = ELADomainUserUtil.getADUserGUID(domainName,userName);
            }
        }catch (Exception e){

            LOGGER.log(Level.SEVERE,"Exception occurred in UserDetailsDataHandler.processTabCriteria method: ",e);
        }

        return tabCriteria;
    }

    /**
     * Appends one export item per detail group to results and returns the same list, or null when
     * no items were added.
     */
    @Override
    public List<ExportItem> getExportItemData(JSONObject additionData, Long tabID, Long analysisID, List<ExportItem> results) throws Exception {

        int initialListSize = results.size();
        // The bundle must be set before getUserDetailObject runs, because that method reads its
        // column titles from it.
        resourceBundle = I18N.getInstance().getBundle((Locale) additionData.get("LOCALE"));

        JSONObject responseData = AnalysisDataHandler.getAnalysisTabData(analysisID, tabID, (TimeZone) additionData.get("TIME_ZONE"), (Locale) additionData.get("LOCALE"), null);
        JSONObject analysisTabData = responseData.optJSONObject("ANALYSIS_TAB_DATA");

        if(analysisTabData != null && analysisTabData.optBoolean("IS_DATA_AVAILABLE")){

            JSONArray analysisTabDataArray = analysisTabData.optJSONArray("DATA");

            if(analysisTabDataArray != null){

                for(int i = 0; i < analysisTabDataArray.length(); i++){

                    JSONObject individualUserDetail = analysisTabDataArray.optJSONObject(i);

                    if(individualUserDetail != null){

                        // Only the first key of each entry is read; it is used both as the table
                        // title and as the name of its detail array.
                        String key = (String) individualUserDetail.keys().next();
                        JSONArray detailsArray = individualUserDetail.optJSONArray(key);

                        if(detailsArray != null){

                            JSONObject userDetailsObject = getUserDetailObject(detailsArray);

                            // additionData is reused for every group, so the title and table are
                            // overwritten before each getExportItem call.
                            additionData.put("COMPONENT_TITLE", key);
                            additionData.put("TABLE_DATA", userDetailsObject);
                            ExportItem exportItem = getExportItem(additionData, userDetailsObject.optJSONArray("COLUMNS"), null);
                            results.add(exportItem);
                        }
                    }
                }

                // Compares against the starting size because results may already hold items from
                // other tabs.
                if(initialListSize != results.size()){

                    return results;
                }
            }
        }

        return null;
    }

    /**
     * Makes a two-column table with one row per detail; for example [{"name":"Title","value":"
     * "},{"name":"Dept"}] gives the rows Title → "-" and Dept → "-".
     */
    private JSONObject getUserDetailObject(JSONArray detailsArray) {

        JSONObject userDetailsObject = new JSONObject();

        String nameColumn = resourceBundle.getString("its.incident.workbench.user.name");
        String valueColumn = resourceBundle.getString("its.incident.workbench.user.value");

        JSONArray columnData = new JSONArray();
        columnData.put(nameColumn);
        columnData.put(valueColumn);
        userDetailsObject.put("COLUMNS", columnData);

        String emptyValue = "-";
        JSONArray rowData = new JSONArray();
        for (int i = 0; i < detailsArray.length(); i++) {

            JSONObject detailJson = detailsArray.getJSONObject(i);
            JSONObject rowJSon = new JSONObject();
            rowJSon.put(nameColumn,detailJson.getString("name"));
            // The "-" default covers a missing value, and trim with isEmpty also turns a blank
            // value into "-".
            String value =  detailJson.optString("value",emptyValue).trim();
            if(value.isEmpty()){

                value = emptyValue;
            }
            rowJSon.put(valueColumn,value);
            rowData.put(rowJSon);
        }

        userDetailsObject.put("ROWS", rowData);

        return userDetailsObject;
    }

    /**
     * Emits the whole table as one page and marks the fill complete; without TABLE_DATA it returns
     * an empty array and does not mark completion.
     */
    @Override
    public JSONArray getNextList() throws Exception {

        JSONArray listArray = new JSONArray();
        JSONObject tableData = getExportParams().optJSONObject("TABLE_DATA");

        if (tableData != null)
        {
            JSONArray rows = tableData.getJSONArray("ROWS");
            setTotalCount(rows.length());
            listArray.put(IncidentWorkbenchExportDataHandler.formatTableData(getExportParams().getString("COMPONENT_TITLE"), rows, tableData.optJSONArray("COLUMNS"), getExportParams().getString("EXPORT_TYPE"), null));
            setDataFillCompleted();
        }
        return listArray;
    }
}
