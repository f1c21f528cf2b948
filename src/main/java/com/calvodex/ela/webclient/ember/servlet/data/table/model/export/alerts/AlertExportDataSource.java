/*
 * Exports alert rows from the index. `getDefaultCriteria` restricts the search by time range, the
 * user's alert access, report filter JSON, a severity chosen by a widget and alert state.
 * `customizeSearchResults` then renames each row's keys and replaces the execution id with its
 * workflow status. The base constructor calls both hooks, so all criteria are set before the first
 * page is fetched.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.export.alerts;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.nf.incident.workflow.ELAIncidentWFHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.client.adapters.ADSClientIndexTableDataAdapter;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.export.BaseIndexTableDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertExportDataSource extends BaseIndexTableDataSource {

    private static final Logger LOGGER = Logger.getLogger(AlertExportDataSource.class.getName());

    public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public AlertExportDataSource(ClientTableDBRequestHandler handler) throws BaseStatusCode, JSONException {
        super(handler);
    }

    @Override
    protected void getDefaultCriteria(ADSClientIndexTableDataAdapter emberTableAdapter, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        JSONObject date = requestHandler.getJSONObject("DATE");
        Long start = date.optLong("startTime", -1);
        Long end = date.optLong("endTime", -1);

        Long userId = requestHandler.getLong("USERID");
        JSONObject filterData = new JSONObject();
        if(requestHandler.containsParameter("criteriaFilterData")){
            filterData = requestHandler.getJSONObject("criteriaFilterData");
        }
        JSONArray widgetData = requestHandler.getJSONArray("widgetData");

        // Sets the shared static index type read by the base iterator, alongside the adapter's own
        // index type below.
        setIndexType(3);

        Boolean admin = TechnicianUtil.isAdministrator(userId);

        // Threshold alerts are always excluded, whatever filters follow.
        emberTableAdapter.addCriteria("isThresholdAlert", true, ADSClientIndexTableDataAdapter.SearchCondition.NOTEQUAL);

        emberTableAdapter.setStartTime(start);
        emberTableAdapter.setEndTime(end);

        emberTableAdapter.setIndexType(3);
        emberTableAdapter.setSortOrder(SortOrder.DESC);
        // Any exception in this block is printed and swallowed, so criteria added before the
        // failure stay in place and later ones are skipped.
        try {
            // Users without full alert visibility are limited to their own alert profiles or
            // alerts assigned to them.
            if(!AlertUtil.hasAllAlertsViewAccess(userId)) {
                addAccessMap(userId, emberTableAdapter);
            }
            if(filterData != null && !filterData.isEmpty()){
                String filterCriteria = ReportsQueryBuilder.convertReportJSONToCriteria(filterData, null);
                emberTableAdapter.addQueryString(filterCriteria);
            }
            // Only the first widget entry is read; its `key` becomes an `ALERTSEVERITY` equality
            // criterion, except that "All" (matched case-insensitively) adds no criterion.
            if (widgetData.length() != 0) {
                String key = "ALERTSEVERITY";
                String value = widgetData.getJSONObject(0).optString("key", null);

                if (!value.equalsIgnoreCase("All")) {
                    emberTableAdapter.addCriteria(key, value, ADSClientIndexTableDataAdapter.SearchCondition.EQUAL);
                }
            }

            // When report filters are present and no widget is chosen, rows are also limited to
            // `STATE` 1 or 2, combined with OR.
            if((filterData != null && !filterData.isEmpty()) && widgetData.length() == 0){
                StringBuilder criteria = new StringBuilder();
                criteria = emberTableAdapter.addORQueryString(criteria, "STATE", 1);
                criteria = emberTableAdapter.addORQueryString(criteria, "STATE", 2);

                emberTableAdapter.addQueryString(criteria.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every adapter column is registered as a viewable field under the "customLogtype" log
        // type.
        Map<String, List<String>> fieldMap = new HashMap<>();
        List<String> alertFields = new ArrayList<>();
        emberTableAdapter.getAllColumns().forEach(field -> alertFields.add(field.getFieldKey()));
        fieldMap.put("customLogtype", alertFields);
        emberTableAdapter.setLogTypeVsViewFieldsMap(fieldMap);
    }

    @Override
    protected JSONArray customizeSearchResults(ADSClientIndexTableDataAdapter emberTableAdapter, ClientTableDBRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        JSONArray result = new JSONArray();
        for(int i = 0 ; i < resultJsonArray.length(); i++) {
            try {
                JSONObject temp = resultJsonArray.getJSONObject(i);
                JSONObject temp2 = new JSONObject();
                Iterator<String> it = temp.keys();
                while(it.hasNext()){
                    String key = it.next();
                    String newKey = "AlertTable_" + key;
                    // `EXECUTION_ID` is exported as the workflow's `STATUS`, or "-" when none is
                    // given. If the lookup fails, that column is left out of the row and the
                    // failure is logged.
                    if(key.equals("EXECUTION_ID")){
                        try{
                            Object executionId = temp.get("EXECUTION_ID");

                            JSONObject executionStatus  = new ELAIncidentWFHandler().getWorkFlowStatus(executionId,I18N.getInstance().getBundle().getLocale());
                            String incStatus = executionStatus.optString("STATUS","-");
                            temp2.put(newKey,incStatus);
                        } catch (Exception e){
                            LOGGER.log(Level.INFO,"Error occurred while formatting Execution ID",e);
                        }
                    }
                    else {
                        temp2.put(newKey, temp.get(key));
                    }
                }
                result.put(temp2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds one OR criterion over `NF_ID` for every model id in the user's alert and correlation
     * alert lists, plus `ASSIGNED_TO` for the user. If fetching the profiles fails, the exception
     * is printed and no access criterion is added.
     */
    private void addAccessMap(Long userId, ADSClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {
        try {
            JSONObject alertProfiles = AlertEditAndUpdateHandler.getAlertProfiles(userId);

            JSONArray alertArr = alertProfiles.getJSONArray("alertList");
            JSONArray corrArr = alertProfiles.getJSONArray("correlationAlertList");
            Set<Long> acctModelIdList = new HashSet<>();
            StringBuilder criteria = new StringBuilder();
            for(int i = 0; i < alertArr.length(); i++) {
                Long modelId = alertArr.getJSONObject(i).getLong("modelId");
                criteria = emberTableAdapter.addORQueryString(criteria, "NF_ID", modelId);
            }
            for(int i = 0; i < corrArr.length(); i++) {
                Long modelId = corrArr.getJSONObject(i).getLong("modelId");
                criteria = emberTableAdapter.addORQueryString(criteria, "NF_ID", modelId);
            }
            criteria = emberTableAdapter.addORQueryString(criteria, "ASSIGNED_TO", userId);
            emberTableAdapter.addQueryString(criteria.toString());
        } catch (DataAccessException | BaseStatusCode e) {
            e.printStackTrace();
        }
    }

}
