/*
 * Builds DLP report data for servlet requests through a lazily created singleton.
 * getIncidentDetails runs a single query for one main incident's policy incident rows, joined to
 * their rule and violation records. For each incident row it returns the rule name and every
 * violation, split into leading, matched and trailing text. getFileProperties returns share file
 * properties and permissions for data source 1, and an empty map for data source 5. Both replies
 * are maps converted by APIUtil and sent through JsonResponse.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.dlp.MetaDataUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Handles DLP report requests.
 */
public class DLPReportsHandler {

    private static Logger logger = Logger.getLogger(DLPReportsHandler.class.getName());

    private static volatile DLPReportsHandler instance = null;

    public static DLPReportsHandler getInstance() {
        if (instance == null) {
            synchronized (DLPReportsHandler.class) {
                if (instance == null) {
                    instance = new DLPReportsHandler();
                }
            }
        }
        return instance;
    }

    private DLPReportsHandler() {

    }

    public void getIncidentDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        // incidentId stays null when INCIDENT_ID is absent, and that null is what the criteria
        // below compares against.
        Long incidentId = null;
        if (jsonData.has("INCIDENT_ID")) {
            incidentId = jsonData.getLong("INCIDENT_ID");
        }
        HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();

        ArrayList<Map> ruleList = new ArrayList();
        Map<String, Object> eachRuleMap;
        Row ruleRow;
        Row dataRow;
        Table baseTable = Table.getTable("RAFilePolicyIncidents");
        SelectQuery sq = new SelectQueryImpl(baseTable);
        sq.setCriteria(new Criteria(Column.getColumn("RAFilePolicyIncidents", "MAIN_INCIDENT_ID"), incidentId, 0));

        Table joinTable = Table.getTable("RAViolationRecords");
        // Joining RAViolationRecords and RARules into the one query means the later per-row
        // lookups search the in-memory DataObject instead of running new queries.
        sq.addJoin(new Join(baseTable, joinTable, new String[]{"RECORD_ID"}, new String[]{"RULE_RECORD_ID"}, 2));
        Table ruleTable = Table.getTable("RARules");

        sq.addJoin(new Join(baseTable, ruleTable, new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        // Selecting "*" with no table name brings in the columns of every joined table, so RARules
        // and RAViolationRecords rows appear in dataObj.
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObj;

        try {
            dataObj = CommonUtil.getPersistence().get(sq);
            Iterator iter = dataObj.getRows("RAFilePolicyIncidents");
            while (iter.hasNext()) {
                eachRuleMap = new HashMap();
                Long ruleId;
                dataRow = (Row) iter.next();

                ruleId = (Long) dataRow.get("RULE_ID");
                // The rule name comes from the joined RARules row when one matches. Otherwise it
                // falls back to the incident row's own RULE_NAME column.
                ruleRow = dataObj.getRow("RARules", new Criteria(Column.getColumn("RARules", "RULE_ID"), ruleId, 0));
                if (ruleRow != null) {
                    eachRuleMap.put("RULE_NAME", ruleRow.get("RULE_NAME"));
                } else {
                    eachRuleMap.put("RULE_NAME", dataRow.get("RULE_NAME"));
                }

                Long mappingRecordId;

                mappingRecordId = (Long) dataRow.get("RECORD_ID");
                // Violations belong to the incident row whose RECORD_ID equals their
                // RULE_RECORD_ID.
                Iterator violationIter = dataObj.getRows("RAViolationRecords", new Criteria(Column.getColumn("RAViolationRecords", "RULE_RECORD_ID"), mappingRecordId, 0));

                ArrayList<HashMap> ruleDetailsList = new ArrayList<HashMap>();
                while (violationIter.hasNext()) {

                    Row violationRow = (Row) violationIter.next();
                    String violationText = (String) violationRow.get("VIOLATION_TEXT");
                    String displayText = (String) violationRow.get("DISPLAY_TEXT");
                    // indexOf finds the first occurrence of the violation text. For example, with
                    // display "card 4111 used" and violation "4111", the index is 5, which gives
                    // leading "...card " and trailing " used...". When the violation text is not
                    // found, both sides are just "...".
                    int violationStartIndex = displayText.indexOf(violationText);
                    HashMap<String, String> violationMap = new HashMap<String, String>();
                    if (violationStartIndex == -1) {
                        violationMap.put("LEADING_TEXT", "...");
                        violationMap.put("VIOLATION_TEXT", violationText);
                        violationMap.put("TRAILING_TEXT", "...");
                    } else {
                        violationMap.put("LEADING_TEXT", "..." + displayText.substring(0, violationStartIndex));

                        violationMap.put("VIOLATION_TEXT", violationText);
                        violationMap.put("TRAILING_TEXT", displayText.substring(violationStartIndex + violationText.length()) + "...");
                    }
                    ruleDetailsList.add(violationMap);
                }
                eachRuleMap.put("RULE_DETAILS", ruleDetailsList);
                ruleList.add(eachRuleMap);
            }
        } catch (Exception ex) {
            // The exception is printed, and the rules collected before the failure are still sent.
            ex.printStackTrace();
        }
        returnListMap.put("INCIDENT_DETAILS", ruleList);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));

    }

    /**
     * FILE_NAME and ENTITY_ID are optional. DATA_SOURCE and DOMAIN_SOURCE_ID are required, because
     * get, parseInt and parseLong throw when a key is missing or its value is not numeric.
     */
    public void getFileProperties(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        String filename = null;
        String entityId = null;
        if (jsonData.has("FILE_NAME")) {
            filename = jsonData.get("FILE_NAME").toString();
        }
        if (jsonData.has("ENTITY_ID")) {
            entityId = jsonData.get("ENTITY_ID").toString();
        }
        Integer dataSource = Integer.parseInt(jsonData.get("DATA_SOURCE").toString());
        Long domainId = Long.parseLong(jsonData.get("DOMAIN_SOURCE_ID").toString());

        HashMap<Object, Object> returnListMap = null;

        if (dataSource.intValue() == 1) {
            MetaDataUtil dataUtil = new MetaDataUtil();
            // Properties come from a MetaDataUtil instance, and the permission entries from its
            // static method are added to the same map under permissionsList.
            returnListMap = dataUtil.getShareFileProperties(filename, domainId);
            ArrayList aceList = MetaDataUtil.getShareFilePermission(filename, domainId);
            returnListMap.put("permissionsList", aceList);
        } else if (dataSource.intValue() == 5) {
            returnListMap = new HashMap();

        }

        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }
}
