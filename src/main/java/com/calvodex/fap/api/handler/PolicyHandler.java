/*
 * Serves risk-analysis policies to HTTP callers: it lists them as paged table data, creates or
 * updates them together with their rule mappings, deletes them, and switches their enabled flag.
 * Each request-facing method parses the DATA_OBJECT parameter as JSON and hands off to a static or
 * private worker. The workers read and write the RAPolicies, RAPolicyToRulesMapping, RARules and
 * RAScheduleToPolicyMapping tables through the persistence layer, and the result map goes back as
 * a JSON string. The add, delete and status methods also record a success or failure entry in
 * internal auditing. The listing path takes column layout, default sort and paging settings from
 * framework table configuration, found by fixed lookup keys.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.schedule.automatic.AutomaticScheduleHandler;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyHandler {
    private static Logger logger = Logger.getLogger(PolicyHandler.class.getName());
    /**
     * Held in a volatile field so that a thread reading a non-null value sees a fully constructed
     * object under the double-checked locking in getInstance.
     */
    private static volatile PolicyHandler instance = null;

    /**
     * Creates the single instance lazily on first call. The unsynchronized first check keeps later
     * calls lock-free, and the second check inside the lock stops two racing threads from each
     * building an instance.
     */
    public static PolicyHandler getInstance() {
        if (instance == null) {
            synchronized (PolicyHandler.class) {
                if (instance == null) {
                    instance = new PolicyHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so callers can only get the shared instance through getInstance.
     */
    private PolicyHandler() {
    }

    /**
     * To get policy table details
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void getPolicyTable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The whole request payload arrives as one JSON string. The keys it may carry (POLICY_ID,
        // SEARCH_DATA, SORT_DATA, IS_EMPTY_REQUEST, navigationObject, PAGE_CRITERIA) are read in
        // the private getPolicyTable(Long, JSONObject).
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap returnListMap = getPolicyTable(jsonData);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));

    }

    /**
     * To get policy table
     *
     * @return Hash map
     * @throws Exception
     */
    public HashMap getPolicyTable() throws Exception {
        // An empty JSON object means no policy filter, no search and no sort override, so the
        // table's default sort column and order apply and the whole list is returned with default
        // navigation.
        return getPolicyTable(new JSONObject());
    }

    /**
     * To get policy table
     *
     * @param jsonData
     * @return Hash map
     * @throws Exception
     */
    public HashMap getPolicyTable(JSONObject jsonData) throws Exception {
        // The framework table id is read from a stored value under a fixed key. It selects the
        // column layout, actions and navigation settings used for the main policy list.
        Long tableID = (Long) DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_19");
        return getPolicyTable(tableID, jsonData);
    }

    /**
     * To get policy table data for popup.
     *
     * @param request    HttpServletRequest request
     * @param response   HttpServletResponse response
     * @throws Exception
     */
    public void getPolicyTableForPopup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Same payload keys as getPolicyTable. Only the framework table configuration used to
        // shape the result differs.
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap returnListMap = getPolicyTableForPopup(jsonData);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    /**
     * To get policy table data for popup.
     *
     * @return Returns the Hash map.
     * @throws Exception
     */
    public HashMap getPolicyTableForPopup() throws Exception {
        return getPolicyTableForPopup(new JSONObject());
    }

    /**
     * To get policy table data for popup.
     *
     * @param jsonData   JSONObject jsonData
     * @return Returns the Hash map.
     * @throws Exception
     */
    public HashMap getPolicyTableForPopup(JSONObject jsonData) throws Exception {
        // Uses a different table-details key than getPolicyTable(JSONObject), so the popup runs
        // the same policy query but is shaped by its own column and navigation configuration.
        Long tableID = (Long) DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_8");
        return getPolicyTable(tableID, jsonData);
    }

    /**
     * To get policy table
     *
     * @param tableID
     * @param jsonData
     * @return Hash map
     * @throws Exception
     */
    private HashMap getPolicyTable(Long tableID, JSONObject jsonData) throws Exception {
        // The table row supplies the default SORTCOLUMN and SORTORDER and the SELECTCOLUMN passed
        // to getConfiguredDataList. The column configuration list decides which fields end up in
        // TABLE_DATA.
        Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
        ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
        Long policyID = null;
        // A POLICY_ID both narrows the query to one policy and changes the shape of the reply:
        // further down, a single policy is returned without table configuration or paging.
        if (jsonData.has("POLICY_ID")) {
            policyID = jsonData.getLong("POLICY_ID");
        }
        Criteria searchCriteria = null;
        JSONObject searchData = null;
        if (jsonData.has("SEARCH_DATA")) {
            searchData = jsonData.getJSONObject("SEARCH_DATA");
            // The search JSON becomes a Criteria on RAPolicies, which getConfiguredPolicyList ANDs
            // with any policy-id filter.
            searchCriteria = FrameworkTableUtil.getSearchCriteria(searchData, "RAPolicies");
            FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
        }
        String sortColumn = tableRow.get("SORTCOLUMN").toString();
        String sortOrder = tableRow.get("SORTORDER").toString();
        // SORT_DATA overrides the table defaults. column_value must name an RAPolicies column, and
        // isAscSorted true gives "ASC", false gives "DESC".
        if (jsonData.has("SORT_DATA")) {
            JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
            sortColumn = sortObject.get("column_value").toString();
            sortOrder = sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC";
        }
        // Any order other than ASC, compared without case, sorts descending. For example, "asc" is
        // ascending, while "DESC" or an empty stored value is descending.
        SortColumn sortColumnObject = new SortColumn(Column.getColumn("RAPolicies", sortColumn), sortOrder.equalsIgnoreCase("ASC") ? Boolean.TRUE : Boolean.FALSE);

        HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
        // IS_EMPTY_REQUEST true returns at once with one blank policy entry under POLICY_DETAILS,
        // and no policy query runs.
        if(jsonData.has("IS_EMPTY_REQUEST") && jsonData.getBoolean("IS_EMPTY_REQUEST")) {
            ArrayList<HashMap<String, Object>> policyList = getEmptyPolicyTableDetails();
            returnListMap.put("POLICY_DETAILS", policyList);
            return returnListMap;
        }
        // The query fetches every matching policy at once. Paging is applied in memory below, so
        // count is the total number of matches, not the page size.
        ArrayList<HashMap<String, Object>> policyList = getConfiguredPolicyList(policyID, searchCriteria, sortColumnObject);
        // For a single policy, the raw list goes back under POLICY_DETAILS only, without
        // TABLE_DATA, actions or navigation.
        if (policyID != null) {
            returnListMap.put("POLICY_DETAILS", policyList);
            return returnListMap;
        }
        JSONObject navigationObject = null;
        if (jsonData.has("navigationObject")) {
            navigationObject = jsonData.getJSONObject("navigationObject");
        }
        FrameworkTableUtil.getActionsMethodList(tableID);
        int count = policyList.size();
        // Navigation properties start from the table configuration and the total count. The
        // caller's navigationObject and then PAGE_CRITERIA can override them.
        Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
        if (jsonData.has("PAGE_CRITERIA")) {
            JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
            // rangeValue is the page size and startValue the 1-based position of the first row;
            // the subList call below subtracts one to make it zero-based.
            navigationProp.put("start_range_value", pageData.getLong("rangeValue"));
            navigationProp.put("start_value", pageData.getLong("startValue"));
        }
        if (jsonData.has("SORT_DATA")) {
            JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
            // Copies the sort choice into the navigation block so the client gets back the column
            // and direction it asked for.
            navigationProp.put("sort_column", sortObject.get("column_value").toString());
            navigationProp.put("sort_order", sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
        }
        // Receives the same properties object before start_value and start_range_value are read
        // back, so whatever it sets there is what drives the slice below.
        FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
        // start_value is 1-based. When start plus range runs past count, the exclusive end is
        // clamped to count + 1.
        int startValue = (Integer) navigationProp.get("start_value");
        // Example with count 25 and range 10: start 21 gives 31 > 25, so the end is 26 and
        // subList(20, 25) holds rows 21 to 25. Start 1 gives end 11 and subList(0, 10).
        int endPageRange = (Integer) navigationProp.get("start_range_value") + startValue > count ? count + 1
                : (Integer) navigationProp.get("start_range_value") + startValue;
        // A start_value of 0 or less skips slicing and leaves the full list in place.
        if (startValue > 0) {
            // Copied into a new ArrayList so the page is independent of the full list, not a view
            // backed by it.
            policyList = new ArrayList(policyList.subList(startValue - 1, endPageRange - 1));
        }
        navigationProp.put("TABLE_NAME", "PolicyList");
        // Shapes the page of policy maps according to the column configuration and the table's
        // SELECTCOLUMN value before it is sent as TABLE_DATA.
        returnListMap.put("TABLE_DATA", FrameworkTableUtil.getConfiguredDataList(tableConfigList, policyList, tableRow.get("SELECTCOLUMN").toString()));
        returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
        returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
        returnListMap.put("NavigationObject", navigationProp);
        returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
        return returnListMap;
    }

    /**
     * Builds a list with one placeholder policy whose text fields are empty strings. Its
     * INCLUSION_RULES_TABLE carries the rules table configuration, actions and navigation for an
     * empty rule list. Any exception is printed and swallowed; because the entry is added only at
     * the end of the try block, a failure returns an empty list.
     */
    public static ArrayList<HashMap<String, Object>> getEmptyPolicyTableDetails() {
        ArrayList<HashMap<String, Object>> ret = new ArrayList();
        try {
            HashMap<String, Object> p = new HashMap();
            p.put("POLICY_ID", "");
            p.put("POLICY_DESCRIPTION", "");
            p.put("DETAILS", "");
            p.put("POLICY_NAME", "");
            HashMap<Object, Object> includeRulesListMap = new HashMap<Object, Object>();
            // Uses the same table-details key as getInclusionRulesTable, so both build their rule
            // tables from one configuration.
            Object tableID = (Object) DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_2");
            Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
            ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
            ArrayList rulesList = new ArrayList();
            HashMap<String, Object> p1 = new HashMap();
            p1.put("RULE_NAME", "Rule 1");
            p.put("RULE_DESCRIPTION", "");
            p.put("RULE_TYPE", "");
            p.put("THRESHOLD", "Temporary details value for testing..");

            JSONObject navigationObject = null;
            FrameworkTableUtil.getActionsMethodList(tableID);
            // The navigation block is sized from rulesList, which stays empty here, so it
            // describes zero rows.
            Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, rulesList.size());
            FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
            navigationProp.put("TABLE_NAME", "RulesList");
            includeRulesListMap.put("RULES_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, rulesList, tableRow.get("SELECTCOLUMN").toString()));
            includeRulesListMap.put("TABLE_CONFIG_LIST", tableConfigList);
            includeRulesListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
            includeRulesListMap.put("NavigationObject", navigationProp);
            includeRulesListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
            p.put("INCLUSION_RULES_TABLE", includeRulesListMap);
            ret.add(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * @param policyID
     * @param searchCriteria
     * @param sortColumn
     * @return
     */
    public static ArrayList<HashMap<String, Object>> getConfiguredPolicyList(Long policyID, Criteria searchCriteria, SortColumn sortColumn) {
        // Fetches policies, their mapping rows and their rules in one joined query, then builds
        // one map per policy from that single DataObject. Each map holds localized text, the
        // included rules and a details sentence that depends on the policy's schedule count. A
        // null policyID with null search criteria loads every policy. Exceptions are printed and
        // swallowed, so the caller may get a partial or empty list instead of an error.
        Table baseTable = Table.getTable("RAPolicies");
        Table joinTable = Table.getTable("RAPolicyToRulesMapping");
        Table joinTable2 = Table.getTable("RARules");
        // POLICY_NAME, POLICY_DESCRIPTION and the rule name, description and type columns are
        // looked up in this bundle as keys, not shown as stored.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Criteria crit = null;
        ArrayList<HashMap<String, Object>> ret = new ArrayList();
        try {
            Properties logonUserProps = null;

            // Getting the data object from DB
            SelectQuery sq = null;
            sq = new SelectQueryImpl(baseTable);

            // The two joins link each policy to its mapping rows and each mapping to its rule, so
            // one fetch returns rows of all three tables.
            Join join = new Join(baseTable, joinTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1);
            sq.addJoin(join);

            Join join2 = new Join(joinTable, joinTable2, new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1);
            sq.addJoin(join2);

            // A given policyID restricts by id and is ANDed with any search criteria. When both
            // are absent, crit stays null.
            if (policyID != null) {
                crit = new Criteria(Column.getColumn("RAPolicies", "POLICY_ID"), policyID, 0);
            }
            if (crit == null) {
                crit = searchCriteria;
            } else {
                crit = crit.and(searchCriteria);
            }
            sq.setCriteria(crit);
            sq.addSortColumn(sortColumn);
            // Selects every column of every joined table so the per-table getRows and getRow
            // lookups below find full rows.
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dataObj.getRows("RAPolicies");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String policyName = rb.getString((String) r.get("POLICY_NAME"));
                long policyId = (Long) r.get("POLICY_ID");

                HashMap<String, Object> p = new HashMap();
                p.put("POLICY_ID", policyId);
                // Falls back to an empty string when the bundle gives no text for the description
                // key.
                if (rb.getString((String) r.get("POLICY_DESCRIPTION")) != null) {
                    p.put("POLICY_DESCRIPTION", rb.getString((String) r.get("POLICY_DESCRIPTION")));
                } else {
                    p.put("POLICY_DESCRIPTION", "");
                }
                p.put("POLICY_NAME", policyName);
                p.put("ENABLED_STATUS", (Boolean) r.get("IS_ENABLED"));
                ArrayList<Map<Object, Object>> inclusionList = new ArrayList<Map<Object, Object>>();

                // Mapping rows are filtered out of the already-fetched DataObject by policy id, so
                // no extra database query runs per policy.
                Iterator mappingIter = dataObj.getRows("RAPolicyToRulesMapping", new Criteria(Column.getColumn("RAPolicyToRulesMapping", "POLICY_ID"), policyId, 0));
                while (mappingIter.hasNext()) {
                    Row mappingRow = (Row) mappingIter.next();
                    Long ruleId = (Long) mappingRow.get("RULE_ID");
                    // Each mapping row points to one RARules row, also looked up inside the
                    // fetched DataObject.
                    Row ruleRow = dataObj.getRow("RARules", new Criteria(Column.getColumn("RARules", "RULE_ID"), ruleId, 0));
                    Map<Object, Object> jsonObj = new HashMap<Object, Object>();
                    jsonObj.put("ruleId", ruleRow.get("RULE_ID"));
                    jsonObj.put("ruleName", rb.getString(String.valueOf(ruleRow.get("RULE_NAME"))));
                    jsonObj.put("description", rb.getString(String.valueOf(ruleRow.get("RULE_DESCRIPTION"))));
                    jsonObj.put("ruleType", rb.getString(String.valueOf(ruleRow.get("RULE_TYPE"))));
                    // The threshold text replaces the literal {0} in the bundle string with
                    // OCCURRENCE_FROM. For example, a value of 5 puts "5" where {0} was.
                    jsonObj.put("threshold", rb.getString("dsp.risk_analysis.rule_table.threshold").replace("{0}", ruleRow.get("OCCURRENCE_FROM").toString()));

                    // Only mappings flagged IS_INCLUDE_RULE true are added to inclusionList; the
                    // rule map is still built for the others but left out.
                    if((Boolean) mappingRow.get("IS_INCLUDE_RULE")){
                        inclusionList.add(jsonObj);
                    }
                }

                // Prepare details.
                SelectQuery countSQ = new SelectQueryImpl(Table.getTable("RAScheduleToPolicyMapping"));
                // One extra count query per policy gives the number of schedules that include it.
                countSQ.setCriteria(new Criteria(Column.getColumn("RAScheduleToPolicyMapping", "POLICY_ID"), policyId, 0));
                countSQ.addSelectColumn(Column.getColumn(null, "*").count());

                int scheduleCount = QueryUtil.getCount(countSQ);

                StringBuilder detailsString = new StringBuilder();
                // The "configured in" message is used only when the policy is in at least one
                // schedule and schedule configuration is enabled. For example, 3 included rules in
                // 2 schedules give the arguments "3" and "2".
                if (scheduleCount > 0 && RaParams.isScheduleConfigEnabled()) {
                    detailsString.append(rb.handleGetObject("dsp.risk_analysis.config.policy.configured_in", new String[]{String.valueOf(inclusionList.size()), String.valueOf(scheduleCount)}));
                }

                // Fallback when the first message was not used, such as zero schedules: 3 included
                // rules give the includes message with argument "3".
                if (detailsString.length() == 0) {
                    detailsString.append(rb.handleGetObject("dsp.risk_analysis.config.policy.includes", new String[]{String.valueOf(inclusionList.size())}));
                }
                p.put("INCLUSION_RULE_DETAILS", inclusionList);
                p.put("DETAILS", detailsString.toString());
                ret.add(p);
                // With a policyID, the loop stops after the first policy, so at most one entry is
                // returned.
                if (policyID != null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds a rules table block from the RARules rows of the given DataObject, using the same
     * table configuration and navigation steps as the empty policy template. Exceptions are
     * printed, and whatever has been put into the map so far is returned.
     */
    private static HashMap<Object, Object> getInclusionRulesTable(DataObject dataObj) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Object tableID = (Object) DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_2");
        HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
        try {
            Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
            ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
            Long domainID = null;

            ArrayList rulesList = new ArrayList();
            Iterator it = dataObj.getRows("RARules");
            // One map is reused across all iterations, so after the loop it holds the values of
            // the last RARules row read.
            HashMap<String, Object> p = new HashMap();
            while (it.hasNext()) {
                Row r = (Row) it.next();

                p.put("RULE_NAME", (String) r.get("RULE_NAME"));
                long ruleId = (Long) r.get("RULE_ID");
                p.put("RULE_ID", ruleId);
                if (r.get("RULE_DESCRIPTION") != null) {
                    p.put("RULE_DESCRIPTION", (String) r.get("RULE_DESCRIPTION"));
                } else {
                    p.put("RULE_DESCRIPTION", "");
                }
                if (r.get("RULE_TYPE") != null) {
                    // RULE_TYPE is shown through the resource bundle, while RULE_NAME and
                    // RULE_DESCRIPTION are stored as they are.
                    p.put("RULE_TYPE", rb.getString((String) r.get("RULE_TYPE")));
                } else {
                    p.put("RULE_TYPE", "");
                }
                p.put("THRESHOLD", "Temporary details value for testing..");

            }

            // Each entry is a shallow clone of that last map with only RULE_NAME overridden. The
            // list therefore always has seven entries, and with no RARules rows each clone carries
            // only its RULE_NAME.
            HashMap<String, Object> p1 = (HashMap) p.clone();
            p1.put("RULE_NAME", "Rule 1");
            rulesList.add(p1);

            p1 = (HashMap) p.clone();
            p1.put("RULE_NAME", "Rule 2");
            rulesList.add(p1);

            p1 = (HashMap) p.clone();
            p1.put("RULE_NAME", "Rule 3");
            rulesList.add(p1);

            p1 = (HashMap) p.clone();
            p1.put("RULE_NAME", "Rule 4");
            rulesList.add(p1);

            p1 = (HashMap) p.clone();
            p1.put("RULE_NAME", "Rule 5");
            rulesList.add(p1);

            p1 = (HashMap) p.clone();
            p1.put("RULE_NAME", "Rule 6");
            rulesList.add(p1);

            p1 = (HashMap) p.clone();
            p1.put("RULE_NAME", "Rule 7");
            rulesList.add(p1);

            JSONObject navigationObject = null;
            FrameworkTableUtil.getActionsMethodList(tableID);
            // Navigation is sized from the seven-entry rulesList built above.
            Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, rulesList.size());
            FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
            navigationProp.put("TABLE_NAME", "RulesList");
            returnListMap.put("RULES_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, rulesList, tableRow.get("SELECTCOLUMN").toString()));
            returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
            returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
            returnListMap.put("NavigationObject", navigationProp);
            returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnListMap;
    }

    /**
     * To add new policy to DB.
     *
     * @param request HttpServletRequest request
     * @param response HttpServletResponse response
     * @throws Exception
     */
    public void addPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Turns the outcome of addPolicyToDB into ExecutionStatus and statusMessage. On failure,
        // the thrown message (a message key from checkForErrors or addPolicyToDB) is sent as
        // statusMessage. The audit entry is logged at attention severity on success and critical
        // severity on failure.
        HashMap<Object, Object> statusMap = new HashMap();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
        try {
            // All validation and database writes happen inside addPolicyToDB; any exception it
            // throws lands in the failure branch below.
            String resultStatus = addPolicyToDB(jsonData);
            resultMap.put("ExecutionStatus", "SUCCESS");
            resultMap.put("statusMessage", resultStatus);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.CREATE, "fap.auditing.risk.policy_create", null, null, null, null, "DATASECURITY PLUS", request);
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("ExecutionStatus", "FAILURE");
            resultMap.put("statusMessage", e.getMessage());
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.CREATE_FAIL, "fap.auditing.risk.policy_create_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    /**
     * To add policy to DB.
     *
     * @param policyData JSONObject policyData
     * @return
     * @throws Exception
     */
    public static String addPolicyToDB(JSONObject policyData) throws Exception {
        // isUpdatePolicy true rewrites an existing RAPolicies row, and anything else inserts a new
        // one. checkForErrors runs before any read or write, so a name clash or an empty rule list
        // stops the call with nothing changed.
        boolean isUpdate = false;
        if (policyData.has("isUpdatePolicy") && policyData.getBoolean("isUpdatePolicy")) {
            isUpdate = true;
        }
        checkForErrors(policyData, isUpdate);//if any errors?
        Long policyId = null;
        DataObject dataObj = null;
        DataObject ruleMappingDO = null;
        Row mainRow = null;
        if (isUpdate) {
            // On update, POLICY_ID must arrive as a numeric JSON string, because it is cast to
            // String before parsing.
            policyId = Long.parseLong((String) policyData.get("POLICY_ID"));
            dataObj = CommonUtil.getPersistence().get("RAPolicies", new Criteria(Column.getColumn("RAPolicies", "POLICY_ID"), policyId, 0));
            mainRow = dataObj.getFirstRow("RAPolicies");
        } else {
            dataObj = CommonUtil.getPersistence().constructDataObject();
            mainRow = new Row("RAPolicies");
        }
        // DESCRIPTION from the payload is stored in the POLICY_DESCRIPTION column, and POLICY_NAME
        // is stored as given.
        mainRow.set("POLICY_NAME", policyData.get("POLICY_NAME").toString());
        mainRow.set("POLICY_DESCRIPTION", policyData.get("DESCRIPTION").toString());
//     Remove and create Policy Mappings.
        Criteria criteria = new Criteria(Column.getColumn("RAPolicyToRulesMapping", "POLICY_ID"), policyId, 0);
        // Existing mappings for the policy are deleted and committed before new ones are built, so
        // the request's rule list replaces the old set instead of merging with it.
        ruleMappingDO = CommonUtil.getPersistence().get("RAPolicyToRulesMapping", criteria);
        if (!ruleMappingDO.isEmpty()) {
            ruleMappingDO.deleteRows("RAPolicyToRulesMapping", criteria);
            CommonUtil.getPersistence().update(ruleMappingDO);
        }

        // Each id in INCLUSION_RULES_LIST becomes a mapping row flagged as an included rule. A row
        // that cannot be added is skipped without failing the save.
        JSONArray jsonArr = (JSONArray) policyData.get("INCLUSION_RULES_LIST");
        for (int i = 0; i < jsonArr.length(); i++) {
            Long ruleId = jsonArr.getLong(i);
            Row mappingRow = new Row("RAPolicyToRulesMapping");
            mappingRow.set("POLICY_ID", mainRow.get("POLICY_ID"));
            mappingRow.set("RULE_ID", ruleId);
            mappingRow.set("IS_INCLUDE_RULE", true);
            try {
                ruleMappingDO.addRow(mappingRow);
            } catch (Exception e) {
                // ignored
            }
        }
        // The policy row is saved before the mapping DataObject is committed at the end, so the
        // mappings are written after their policy.
        if (isUpdate) {
            dataObj.updateRow(mainRow);
            CommonUtil.getPersistence().update(dataObj);
        } else {
            dataObj.addRow(mainRow);
            CommonUtil.getPersistence().add(dataObj);
            // When schedule configuration is disabled, a newly created policy is also passed to
            // the automatic schedule handler. Updates never are.
            if (!RaParams.isScheduleConfigEnabled()) {
                // In Auto mode, new policy is added to schedule.
                AutomaticScheduleHandler.addPolicy((Long) mainRow.get("POLICY_ID"));
            }
        }

        CommonUtil.getPersistence().update(ruleMappingDO);
        // Returns a message key, which addPolicy passes on as statusMessage.
        return "fap.risk_assessment.policy.successfully_saved";
    }

    /**
     * Validates a save request and throws an Exception whose message is a message key. On update,
     * a policy whose IS_DEFAULT is true can only be saved under one fixed literal name. Names must
     * be unique: on create, any existing row with that name fails; on update, it fails only when
     * the row belongs to another id. Updating id 7 to a name held by 7 passes, while a name held
     * by 9 fails. INCLUSION_RULES_LIST must be present and non-empty.
     */
    private static boolean checkForErrors(JSONObject jsonData, boolean isUpdate) throws Exception {
        String policyName = (String) jsonData.get("POLICY_NAME");
        if (isUpdate) {
            // Reads the stored row so the default flag is checked against the database, not taken
            // from the request.
            Long policyId = Long.parseLong((String) jsonData.get("POLICY_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get("RAPolicies", new Criteria(Column.getColumn("RAPolicies", "POLICY_ID"), policyId, 0));
            Row mainRow = dataObject.getFirstRow("RAPolicies");
            Boolean isDefault = (Boolean) mainRow.get("IS_DEFAULT");
            if(isDefault && !"GDPR Policy".equals(policyName)) {
                throw new Exception("fap.risk_assessment.policy.name_cant_be_updated_for_default_policy");
            }
        }
        DataObject dataDO = CommonUtil.getPersistence().get("RAPolicies", new Criteria(Column.getColumn("RAPolicies", "POLICY_NAME"), policyName, 0));
        if (!isUpdate) {// already present, error.
            if (!dataDO.isEmpty()) {
                throw new Exception("fap.risk_assessment.policy.duplicate_policy_name");
            }
        } else {// updating, we have to check whether name is present or not, if present belongs to which ID.
            if (!dataDO.isEmpty()) {
                Row row = dataDO.getFirstRow("RAPolicies");
                // Compares the owner of the existing name with the id being updated. getLong reads
                // the request's POLICY_ID, which arrives as a numeric string in this path.
                if (((Long) row.get("POLICY_ID")).longValue() != jsonData.getLong("POLICY_ID")) {
                    throw new Exception("fap.risk_assessment.policy.duplicate_policy_name");
                }
            }
        }

        HashMap<Long, Boolean> selectedRuleMap = null;
        if (jsonData.has("INCLUSION_RULES_LIST")) {
            selectedRuleMap = new HashMap<Long, Boolean>();
            JSONArray selectedList = (JSONArray) jsonData.get("INCLUSION_RULES_LIST");

            // An empty array and a missing key both fail with the same message key.
            if (selectedList.length() == 0) {
                throw new Exception("fap.risk_assessment.policy.policy_should_have_atleast_one_inclusion_rule");
            }

            for (int i = 0; i < selectedList.length(); i++) {
                Long ruleId = selectedList.getLong(i);
                selectedRuleMap.put(ruleId, true);
            }
            return true;
        } else {
            throw new Exception("fap.risk_assessment.policy.policy_should_have_atleast_one_inclusion_rule");
        }
    }

    /**
     * To delete policy from DB.
     *
     * @param request  HttpServletRequest request
     * @param response HttpServletResponse response
     * @throws Exception
     */
    public void deletePolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Reports a success or failure status and writes a matching audit entry, in the same way
        // as addPolicy.
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
        try {
            // POLICY_ID must arrive here as a JSON integer, because it is cast to Integer. The add
            // path expects a numeric string instead.
            Long policyId = new Long((Integer) jsonData.get("POLICY_ID"));
            String resultStatus = deletePolicy(policyId);
            resultMap.put("ExecutionStatus", "SUCCESS");
            resultMap.put("statusMessage", resultStatus);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "fap.auditing.risk.policy_delete", null, null, null, null, "DATASECURITY PLUS", request);
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("ExecutionStatus", "FAILURE");
            resultMap.put("statusMessage", e.getMessage());
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.DELETE_FAIL, "fap.auditing.risk.policy_delete_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    /**
     * To delete policy from database.
     *
     * @param policyId
     * @return
     * @throws Exception
     */
    private static String deletePolicy(Long policyId) throws Exception {
        // Deletes one RAPolicies row by id and refuses when IS_DEFAULT is true. An id with no row
        // still returns the success key without changing anything.
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("RAPolicies", new Criteria(Column.getColumn("RAPolicies", "POLICY_ID"), policyId, 0));
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("RAPolicies");
                Boolean isDefault = (Boolean) row.get("IS_DEFAULT");
                if(isDefault) {
                    throw new Exception("fap.risk_assessment.policy.this_operation_not_allowed_for_default");
                }
                dataObj.deleteRow(row);
                CommonUtil.getPersistence().update(dataObj);
            } else {
                int i = 1;
            }
            return "fap.risk_assessment.policy.policy_deleted_successfully";
        } catch (Exception e) {
            e.printStackTrace();
            // The default-policy refusal keeps its own key, and every other error becomes the
            // generic internal-error key. The caller can therefore only see these two failure
            // messages from this method.
            if("fap.risk_assessment.policy.this_operation_not_allowed_for_default".equals(e.getMessage())) {
                throw new Exception(e.getMessage());
            }
            throw new Exception("fap.risk_assessment.policy.couldn't_delete_internal_error");
        }
    }

    /**
     * To update policy status from enable to disable or disable to enable.
     *
     * @param request HttpServletRequest request
     * @param response HttpServletResponse response
     * @throws Exception
     */
    public void updatePolicyStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
        // As in deletePolicy, POLICY_ID is expected as a JSON integer and ENABLE_STATUS as a JSON
        // boolean.
        Long policyId = new Long((Integer) jsonData.get("POLICY_ID"));
        Boolean enableStatus = (Boolean) jsonData.get("ENABLE_STATUS");
        // The name is only used in the audit entries below; it is read before the status change so
        // both the success and failure entries can carry it.
        String name = getPolicyName(policyId);

        // Check for default.
        if(name.equals("fap.risk_analysis.config.policy.default_policy_name")){
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            name = rb.getString(name);
        }
        try {
            updatePolicyStatus(policyId, enableStatus);
            resultMap.put("ExecutionStatus", "SUCCESS");
            resultMap.put("statusMessage", "dsp.risk_analysis.policy.status_updated");
            // The audit message key is chosen from the requested status: enabled or disabled on
            // success, enable_fail or disable_fail on failure.
            String message = "fap.auditing.risk.policy_enabled";
            if(!enableStatus){
                message = "fap.auditing.risk.policy_disabled";
            }
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, message, null, name, null, null, "DATASECURITY PLUS", request);
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("ExecutionStatus", "FAILURE");
            // On failure, statusMessage carries fixed English text, not a message key like the
            // other handlers use.
            resultMap.put("statusMessage", "Some internal error occurred");
            String message = "fap.auditing.risk.policy_enable_fail";
            if(!enableStatus){
                message = "fap.auditing.risk.policy_disable_fail";
            }
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, message, null, name, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    /**
     * Returns the stored POLICY_NAME for the id, or null when no RAPolicies row matches.
     */
    public static String getPolicyName(long policyId) throws Exception {
        String policyName = null;
        DataObject dataObj = CommonUtil.getPersistence().get("RAPolicies", new Criteria(Column.getColumn("RAPolicies", "POLICY_ID"), Long.valueOf(policyId), 0));
        Row mainRow = null;
        if (!dataObj.isEmpty()) {
            mainRow = dataObj.getFirstRow("RAPolicies");
            policyName = (String) mainRow.get("POLICY_NAME");
        }
        return policyName;
    }

    /**
     * Sets IS_ENABLED on the matching RAPolicies row, which getConfiguredPolicyList reports as
     * ENABLED_STATUS. An unknown id changes nothing and raises no error.
     */
    public static void updatePolicyStatus(long policyId,Boolean enableStatus) throws Exception {
        DataObject dataObj = CommonUtil.getPersistence().get("RAPolicies", new Criteria(Column.getColumn("RAPolicies", "POLICY_ID"), Long.valueOf(policyId), 0));
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getRow("RAPolicies");
            row.set("IS_ENABLED",enableStatus);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        } else {
            int i = 1;
        }
    }

}
