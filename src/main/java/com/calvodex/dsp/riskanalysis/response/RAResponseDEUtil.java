/*
 * Reads and rewrites risk-analysis incident rows in the data engine's RAIncidents table.
 * getIncidentDataForFileActions searches for one incident and maps the fixed column positions of
 * the first hit to column names. updateIncidents finds the incidents with a given file name and
 * location through getRowsFromDE and writes the response action into each row. It then deletes the
 * old rows by id and adds the edited rows back after replaceNullEntries. Every search is built the
 * same way: a DRQuery, an open range and a page starting at row 1.
 */
package com.calvodex.dsp.riskanalysis.response;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.framework.objects.datatable.curd.DECurdOperation;
import com.calvodex.dsp.riskanalysis.RAConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAResponseDEUtil {

    /**
     * Returns FILE_NAME, LOCATION, SOURCE_ID and SERVER_NAME of the incident, or an empty map when
     * there is no hit array or it has no hits; INCIDENT_ID is selected but not copied into the
     * map.
     */
    public static HashMap<String, String> getIncidentDataForFileActions(String incidentId) throws Exception {
        HashMap<String, String> incidentDetails = new HashMap<>();
        JSONArray columnList = new JSONArray();
        columnList.put("INCIDENT_ID");
        columnList.put("FILE_NAME");
        columnList.put("LOCATION");
        columnList.put("SOURCE_ID");
        columnList.put("SERVER_NAME");

        String searchQuery = "(INCIDENT_ID : "+incidentId+")";

        DRQuery drQuery = DRQuery.build(searchQuery, null, "RAIncidents");
        DEParams deParams = new DEParams();
        deParams.viw.query.obj = drQuery;
        deParams.viw.query.search_text = searchQuery;
        deParams.viw.range_from = Long.MIN_VALUE;
        deParams.viw.range_to = Long.MAX_VALUE;
        deParams.viw.rtable.row_from = 1;
        // At most two rows are requested, and only the first is read below.
        deParams.viw.rtable.page_size = 2;
        deParams.viw.rtable.select_cols = columnList;
        HashMap<String, Object> tempMap = DE.DR().nodeActions().executeSearchQuery(deParams);
        JSONArray hitsArr = (JSONArray) tempMap.get("hitsArr");

        if( hitsArr != null ){
            int resultSize = hitsArr.length();

            if( resultSize > 0 ){
                JSONArray recArr = hitsArr.getJSONArray(0);
                // Positions follow the order of columnList: 0 is INCIDENT_ID, so the file name is
                // at 1 and SERVER_NAME at 4.
                incidentDetails.put("FILE_NAME", recArr.get(1).toString());
                incidentDetails.put("LOCATION", recArr.get(2).toString());
                incidentDetails.put("SOURCE_ID", recArr.get(3).toString());
                incidentDetails.put("SERVER_NAME", recArr.get(4).toString());
            }
        }

        return incidentDetails;
    }

    /**
     * Rewrites matching rows rather than patching them in place: rows are read with the column
     * list of getColumnsListForRAIncidentsRepo, edited in memory, deleted by INCIDENT_ID and added
     * again, so the re-added rows are built only from those selected columns.
     */
    public static void updateIncidents(String filename, String location, JSONObject responseActionJson) throws Exception{
        String searchString = getSearchQueryForIncidentsData(filename,location);
        JSONArray hitsArr = getRowsFromDE(searchString,"RAIncidents");
        if(hitsArr != null){
            int resultSize = hitsArr.length();
            if( resultSize > 0 ){
                ArrayList<Long> incidentIdsToBeUpdated = new ArrayList<>();
                for(int i = 0; i < resultSize; i++){
                    // Column 0 holds INCIDENT_ID because the column list puts it first; the id is
                    // read before the row is edited.
                    incidentIdsToBeUpdated.add(Long.parseLong(hitsArr.getJSONArray(i).get(0).toString()));
                    // Stores the serialized response action at the row position given by
                    // RESPONSE_STATUS; if that index lies past the row's end, org.json pads the
                    // gap with nulls, which replaceNullEntries later turns into "-".
                    hitsArr.getJSONArray(i).put(RAConstants.RaIncidents.RESPONSE_STATUS, responseActionJson.toString());
                }
                // Example: ids 5 and 9 give "( clause for 5 ) OR ( clause for 9 )".
                String deleteQueryForIncident = getDeleteQueryValueForIncident(incidentIdsToBeUpdated);
                DECurdOperation.deleteData("RAIncidents", deleteQueryForIncident);
                // Runs after the delete and before the add, so the rows sent back hold "-"
                // wherever the search returned null.
                replaceNullEntries(hitsArr);
                DECurdOperation.addData("RAIncidents",hitsArr);
            }
        }

    }
    /**
     * Builds "( FILE_NAME clause AND LOCATION clause )", so only incidents matching both values
     * are returned.
     */
    private static String getSearchQueryForIncidentsData(String filename, String location){
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("( ");
        queryBuilder.append(DRQuery.buildSingleQueryClauseStr("FILE_NAME", filename, 1, Boolean.FALSE, Boolean.TRUE));
        queryBuilder.append(" AND ");
        queryBuilder.append(DRQuery.buildSingleQueryClauseStr("LOCATION", location, 1, Boolean.FALSE, Boolean.TRUE));
        queryBuilder.append(" )");
        return queryBuilder.toString();
    }
    private static JSONArray getRowsFromDE(String searchString,String tableName) throws Exception {

        DRQuery drQuery = DRQuery.build(searchString, null, tableName);
        DEParams deParams = new DEParams();
        deParams.viw.query.obj = drQuery;
        deParams.viw.query.search_text = searchString;
        deParams.viw.range_from = Long.MIN_VALUE;
        deParams.viw.range_to = Long.MAX_VALUE;
        deParams.viw.rtable.row_from = 1;
        // Requests one page of up to 1000 rows, starting at row 1.
        deParams.viw.rtable.page_size = 1000;
        deParams.viw.rtable.select_cols = getColumnsListForRAIncidentsRepo();

        HashMap<String, Object> tempMap = DE.DR().nodeActions().executeSearchQuery(deParams);
        JSONArray hitsArr = (JSONArray) tempMap.get("hitsArr");

        // Can be null when the search result has no hitsArr entry; updateIncidents checks for
        // this.
        return hitsArr;
    }
    private static JSONArray getColumnsListForRAIncidentsRepo(){
        JSONArray columnList = new JSONArray();

        columnList.put("INCIDENT_ID");
        columnList.put("FILE_NAME");
        columnList.put("FILE_TYPE");
        columnList.put("LOCATION");
        columnList.put("SERVER_NAME");
        columnList.put("POLICY_ID");
        columnList.put("POLICY_NAME");
        columnList.put("TIME_GENERATED");
        columnList.put("NO_OF_OCCURRENCES");
        columnList.put("FILE_OWNER");
        columnList.put("DATA_SOURCE");
        columnList.put("RAISED_INCIDENT");
        columnList.put("SOURCE_ID");
        columnList.put("RISK_SCORE");
        columnList.put("VIOLATION_SCORE");
        columnList.put("POLICY_SCORE");
        columnList.put("PERMISSION_SCORE");
        columnList.put("AUDIT_SCORE");
        columnList.put("USER_SCORE");
        columnList.put("SCORE_DESCRIPTION");
        columnList.put("ENTITY_ID");
        columnList.put("LAST_ACCESS_TIME");
        columnList.put("LAST_MODIFIED_TIME");
        columnList.put("HAS_EVERYONE_ACCESS");
        columnList.put("RULE_DETAILS_JSON");
        columnList.put("CLASSIFICATION_LABEL");
        columnList.put("CONFIDENCE_DETAILS_JSON");
        columnList.put("FILE_ACTION_STATUS");

        return columnList;
    }
    private static String getDeleteQueryValueForIncident(ArrayList<Long> incidentIds) throws Exception {
        StringBuilder queryBuilder = new StringBuilder();
        // Returns null for a null or empty list; updateIncidents calls it only with at least one
        // id.
        if (incidentIds != null && incidentIds.size() >= 1) {
            Boolean isFirst = Boolean.TRUE;
            for (int index = 0; index < incidentIds.size(); index++) {

                if (!isFirst) {
                    queryBuilder.append(" OR ");
                }
                queryBuilder.append("( ");
                queryBuilder.append(DRQuery.buildSingleQueryClauseStr("INCIDENT_ID", incidentIds.get(index).toString(), 1, Boolean.TRUE, Boolean.TRUE));
                queryBuilder.append(" )");

                isFirst = Boolean.FALSE;
            }
        } else {
            return null;
        }
        return queryBuilder.toString();
    }
    private static void replaceNullEntries(JSONArray events) throws Exception {
        for(int mainIndex = 0; mainIndex < events.length(); mainIndex++) {
            JSONArray event = events.getJSONArray(mainIndex);
            for(int subIndex = 0; subIndex < event.length(); subIndex++) {
                Object value = event.get(subIndex);
                // Checks both Java null and the org.json NULL sentinel, because JSONArray stores
                // JSON nulls as JSONObject.NULL.
                if (value == null || value == JSONObject.NULL) {
                    event.put(subIndex, "-");
                }
            }
        }
    }
}
