/*
 * Builds the compliance report page: it reads the request and the session, fills request
 * attributes with the audit policy tree, the check states and the chart data, then forwards to
 * "/sys_report". doGet checks access first, then picks the forward target and fills the policy
 * tree through one of two setComplianceReports overloads. The saved-report overload rebuilds the
 * selection from stored expressions and hands it to the main overload. The main overload publishes
 * policyMap, COMTYPE and the selected groups, RBBs and events. setComplianceDataFromES reads those
 * attributes and the ones setHostAndGroup sets, so it must run after them.
 */
package com.calvodex.ela.webclient.compliance;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.PreReportModel;
import com.adventnet.la.ReportUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.webclient.util.SaUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.util.ServletRequestForwardHandler;
import com.calvodex.ela.server.compliance.util.ComplianceUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.logsource.logformat.ELALogFormatHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.zoho.za.dae.elastic.retriever.ESDataRetriever;
import com.zoho.za.ela.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles GET and POST the same way through doGet. The only instance state is isAdminServer;
 * everything else lives in locals, the request and the session.
 */
public class ComplianceReportServlet extends HttpServlet {

    public static final Logger LOGGER = Logger.getLogger(ComplianceReportServlet.class.getName());
    /**
     * Read once, when the servlet instance is created, so later changes to the system property are
     * not seen. Only the exact string "true" turns on the collector range filter in
     * setComplianceReports.
     */
    private final boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
    /**
     * Stored as the "type" request attribute before compliance counts are fetched.
     */
    private static final String CHART_CLICK_STRING = "ChartClick";
    /**
     * Request attribute name under which the JSONArray of per-group compliance results is
     * published.
     */
    private static final String COMP_DATA_STRING = "compData";

    /**
     * POST reaches the same code as GET, but doGet's isPost check then lets addCompliance,
     * editCompliance and deleteCompliance through.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        doGet(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        // Collector id used to limit policies by id range on an admin server; it stays null when
        // neither the parameter nor the session gives one.
        Long longCID = null;
        String tab = "";

        String doAction = request.getParameter("doAction");
        // An empty doAction is treated exactly like a missing one, so both take the default report
        // path below.
        doAction = "".equals(doAction) ? null : doAction;
        LOGGER.finer("doAction <->" + doAction);

        boolean hasManageComplianceAccess = false;
        try {
            // If the lookup throws, the flag stays false and every managing action below is
            // answered with 403.
            hasManageComplianceAccess = UserAccessResource.getUserAccessResource(UserHandler.getUserId()).isValidAction("CREATE_COMPLIANCE_REPORT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpSession session = request.getSession();
        String cId = request.getParameter("collectorSelected");
        // The collectorSelected parameter takes priority over the session's CID. A non-numeric
        // value makes new Long throw NumberFormatException, which this method does not catch.
        longCID = cId == null ? (Long) session.getAttribute("CID") : new Long(cId);

        boolean isPost = "post".equalsIgnoreCase(request.getMethod());
        // The three changing actions are accepted only over POST. Over GET the method returns
        // without forwarding or writing anything.
        if (!isPost && ("addCompliance".equals(doAction) || "editCompliance".equals(doAction) || "deleteCompliance".equals(doAction))) {
            return;
        }
        // Users without the CREATE_COMPLIANCE_REPORT action get 403 for new, addCompliance,
        // editCompliance, manage and deleteCompliance. Other actions such as include or
        // loadCriteria pass.
        if (!hasManageComplianceAccess && doAction != null && (doAction.equals("new") || doAction.equals("addCompliance") || doAction.equals("editCompliance") || doAction.equals("manage") || doAction.equals("deleteCompliance"))) {
            response.sendError(response.SC_FORBIDDEN);
            return;
        }
        String toForward = "report";
        // With no action, the selected host groups and hosts are set from the saved report or the
        // request, and the page goes to the "report" view.
        if (doAction == null) {
            setHostAndGroup(request);
            toForward = "report";
        } else {
            // For include the forward target is null; any other action name is itself the target.
            toForward = ("include".equals(doAction)) ? null : doAction;
        }
        tab = request.getParameter("tab");
        // A non-null action other than loadCriteria fills the tree either from the saved report or
        // with every selection argument null. The null arguments check every group, RBB and event
        // of every policy found.
        if (doAction != null && !"loadCriteria".equals(doAction)) {
            // A reportId loads the saved selection unless the action is include. Include still
            // loads it when isEditReport is "true".
            if (request.getParameter("reportId") != null && (!"include".equals(doAction) || "true".equals(request.getParameter("isEditReport")))) {
                setComplianceReports(request, longCID, tab);
            } else {
                setComplianceReports(request, null, null, null, null, null, longCID, tab);
            }
        } else {

            if (request.getParameter("reportId") != null) {
                setComplianceReports(request, longCID, tab);
            } else {
                // The selected events arrive as ids with single quotes. The quotes are removed
                // before ReportUtil converts the ids to events.
                String selectedCompEventsFromIds = request.getParameter("selectedCompEvents");
                if (selectedCompEventsFromIds != null) {
                    selectedCompEventsFromIds = ReportUtil.convertSelectedCompIdsToEvents(selectedCompEventsFromIds.replaceAll("'", ""));
                }
                String requestPolicyId = request.getParameter("COMTYPE");
                try { // Resolve the policy id for SecurityEvents when only its name is given
                    if (requestPolicyId == null && request.getParameter("COMNAME") != null && request.getParameter("COMNAME").equalsIgnoreCase("SecurityEvents")) {
                        requestPolicyId = String.valueOf(SaUtil.getPolicyId(request.getParameter("COMNAME")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Uses the policy id, groups, RBBs and events straight from the request, with no
                // graph RBB. A null argument means "all" for that level.
                setComplianceReports(request, requestPolicyId, null, request.getParameter("selectedCompGroups"), request.getParameter("selectedCompRbbs"), selectedCompEventsFromIds, longCID, tab);

                String complianceNameFromCompType = PreReportModel.getComplianceName(request.getParameter("COMTYPE"));


                String selectedRbbs = request.getParameter("selectedCompRbbs");
                String selectedGroups = request.getParameter("selectedCompGroups");
            }
            // Set on every path where the action is null or loadCriteria, whichever selection
            // source was used.
            request.setAttribute("rbbCheckBox", "checkBoxC");
        }
        String complianceName = request.getParameter("COMNAME");
        // Counts are fetched for the home tab, or for the Compliance and report tabs when the
        // target is "report". This runs after setComplianceReports because it reads policyMap,
        // COMTYPE and the selection attributes that call sets.
        if ("homeTab".equalsIgnoreCase(tab) || (("Compliance".equalsIgnoreCase(tab) || "report".equalsIgnoreCase(tab)) && "report".equalsIgnoreCase(toForward))) {
            setComplianceDataFromES(request);
        }
        LOGGER.finer("toForward <->" + toForward);

        // The forward happens even when the lookups above failed. In that case the page gets
        // whatever attributes were set before the failure.
        ServletRequestForwardHandler.forwardToURLPath(request, response, "/sys_report", toForward);
    }

    /*
     * Gives the report fields for the reportID.
     */
    private void setComplianceReports(HttpServletRequest request, Long longCID, String tab) {

        // Long.parseLong throws on a missing or non-numeric reportId. The catch below only prints
        // it, and no policy attributes are set.
        try {
            DataObject reportDO = DataAccess.get("ReportConfig", new Criteria(new Column("ReportConfig", "REPORTID"), Long.parseLong(request.getParameter("reportId")), 0));
            String reportName = (String) reportDO.getFirstValue("ReportConfig", "PROFILENAME");

            SelectQueryImpl sql = new SelectQueryImpl(new Table("FilterToLAExpression"));
            sql.addSelectColumn(new Column("FilterToLAExpression", "*"));
            sql.addSelectColumn(new Column("LAExpression", "*"));
            sql.addJoin(new Join("FilterToLAExpression", "LAExpression", new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, 1));
            // Selects the expressions whose FILTERNAME is compared against the report's profile
            // name followed by "_*", joined to their LAExpression rows.
            sql.setCriteria(new Criteria(new Column("FilterToLAExpression", "FILTERNAME"), reportName + "_*", 2));
            DataObject expDO = DataAccess.get(sql);

            String policyId = "";
            String graphRBB = "";
            String compGroups = "";
            String compRbbs = "";
            String compEvents = null;
            String columnName = ""; //No I18N
            String columnValue = ""; //No I18N

            // Takes the CompType expression as the policy id. Without such a row, row is null and
            // the NullPointerException ends the method through the catch.
            Row row = expDO.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "CompType", 0));
            policyId = String.valueOf(row.get("VALUE"));

            // Each expression column fills one selection string. If a column name repeats, the
            // last row iterated wins.
            Iterator expItr = expDO.getRows("LAExpression");
            while (expItr.hasNext()) {
                Row expRow = (Row) expItr.next();
                columnName = (String) expRow.get("COLUMN_NAME");
                columnValue = (String) expRow.get("VALUE");

                if ("GraphRBB".equals(columnName)) { //No I18N
                    graphRBB = columnValue;
                } else if ("GROUP_NAME".equals(columnName)) { //No I18N
                    compGroups = columnValue;
                } else if ("RBB_NAME".equals(columnName)) { //No I18N
                    // The stored RBB value goes through PreReportModel with the AuditPolicyRBBs id
                    // and name columns before it is used as the RBB selection.
                    columnValue = PreReportModel.convertBetweenComplianceIDAndNames("AuditPolicyRBBs", "RBB_ID", "RBB_NAME", columnValue); //No I18N
                    compRbbs = columnValue;
                } else if ("CATEGORY_NAME".equals(columnName)) { //No I18N
                    columnValue = PreReportModel.convertBetweenComplianceIDAndNames("AuditPolicyCategory", "CATEGORY_ID", "CATEGORY_NAME", columnValue); //No I18N 
                    // compEvents stays null when no CATEGORY_NAME expression exists. The main
                    // overload then checks every event of each checked RBB.
                    compEvents = columnValue;
                }
            }
            // Empty strings are passed for groups and RBBs that have no expression. Unlike null,
            // an empty string matches no names in the main overload, except that an empty string
            // reaching it as "''" still fails every "'name'" search.
            setComplianceReports(request, policyId, graphRBB, compGroups, compRbbs, compEvents, longCID, tab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Gives the compliance report fields with the request inputs.
    private void setComplianceReports(HttpServletRequest request, String requestPolicyId, String requestGraphRBB, String requestCompGroups, String requestCompRbbs, String requestCompEvents, Long longCID, String tab) {
        try {
            LOGGER.info("device type list check : " + ELALogFormatHandler.deviceTypeSet.isEmpty());
            // Must run before the loop below, which reads ELALogFormatHandler.deviceTypeSet to
            // decide which predefined groups are shown.
            ELALogFormatHandler.initDeviceTypeSet();
            LOGGER.finer("requestPolicyId ::::: " + requestPolicyId + " requestGraphRBB ::::: " + requestGraphRBB + " requestCompGroups :::: " + requestCompGroups + " requestCompRbbs :::::: " + requestCompRbbs + " requestCompEvents :::: " + requestCompEvents);
            // Per-call cache of product id to "show integrated reports". It keeps PreReportModel
            // from being asked again for the same product within this request.
            HashMap<Long, Boolean> showIntegratedProductReportsMap = new HashMap<>();

            // uncheckAll clears every group, RBB and event check value, but the trees themselves
            // are still built.
            boolean uncheckAll = "true".equals(request.getParameter("uncheckAll"));

            String doAction = request.getParameter("doAction");
            // Only listing actions (no action, include, rules or empty) are limited to enabled
            // policies. Other actions, for example editing, also see disabled ones.
            boolean addStatusCrit = doAction == null || "include".equals(doAction)
                    || "rules".equals(doAction) || "".equals(doAction);

            Long policyId = null;
            SortedMap policyMap = new TreeMap();
            SortedMap externalGroupToCategory = new TreeMap();
            SortedMap policyListMap = new TreeMap();

            String groupCheckValue = "";
            String rbbCheckValue = "";
            String eventCheckValue = "";
            String selectedCompGroups = "";
            String selectedCompRbbs = "";
            String selectedCompEvents = "";

            // Wrapping each list in quotes lets indexOf("'" + name + "'") match whole names only.
            // For example, "A','BC" becomes "'A','BC'", which contains "'BC'" but not "'B'".
            requestCompGroups = (requestCompGroups != null) ? "'" + requestCompGroups + "'" : null;
            requestCompRbbs = (requestCompRbbs != null) ? "'" + requestCompRbbs + "'" : null;
            requestCompEvents = (requestCompEvents != null) ? "'" + requestCompEvents + "'" : null;

            SelectQueryImpl sql = new SelectQueryImpl(new Table("AuditPolicyNames"));

            sql.addSelectColumn(Column.getColumn("AuditPolicyNames", "*"));
            sql.addSelectColumn(Column.getColumn("AuditPolicyNamesToGroup", "*"));
            sql.addSelectColumn(Column.getColumn("AuditPolicyGroups", "*"));
            sql.addSelectColumn(Column.getColumn("AuditPolicyGroupsToRBB", "*"));
            sql.addSelectColumn(Column.getColumn("AuditPolicyRBBs", "*"));
            sql.addSelectColumn(Column.getColumn("AuditPolicyRBBsToCategory", "*"));
            sql.addSelectColumn(Column.getColumn("AuditPolicyCategory", "*"));
            sql.addSelectColumn(Column.getColumn("AuditPolicyGroupToDeviceType", "*"));

            sql.addSortColumn(new SortColumn("AuditPolicyRBBs", "RBB_ID", true)); //keeps the RBB categories in a stable order
            String groupid[] = {"GROUPID"};
            String rbbid[] = {"RBBID"};
            // j2, j4 and j6 are passed again to getRows below to walk from a parent row to its
            // child rows, so their table pairs must stay as defined here.
            Join j1 = new Join("AuditPolicyNames", "AuditPolicyNamesToGroup", new String[]{"POLICY_ID"}, new String[]{"POLICYID"}, 2);
            Join j2 = new Join("AuditPolicyNamesToGroup", "AuditPolicyGroups", groupid, new String[]{"GROUP_ID"}, 2);
            Join j3 = new Join("AuditPolicyNamesToGroup", "AuditPolicyGroupsToRBB", groupid, groupid, 2);
            Join j4 = new Join("AuditPolicyGroupsToRBB", "AuditPolicyRBBs", rbbid, new String[]{"RBB_ID"}, 2);
            Join j5 = new Join("AuditPolicyGroupsToRBB", "AuditPolicyRBBsToCategory", rbbid, rbbid, 1);
            Join j6 = new Join("AuditPolicyRBBsToCategory", "AuditPolicyCategory", new String[]{"CATEGORYID"}, new String[]{"CATEGORY_ID"}, 1);
            Join j7 = new Join("AuditPolicyGroups", "AuditPolicyGroupToDeviceType", new String[]{"GROUP_ID"}, groupid, 1);

            sql.addJoin(j1);
            sql.addJoin(j2);
            sql.addJoin(j3);
            sql.addJoin(j4);
            sql.addJoin(j5);
            sql.addJoin(j6);
            sql.addJoin(j7);

            Criteria crit = (addStatusCrit) ? new Criteria(Column.getColumn("AuditPolicyNames", "POLICY_STATUS"), new Long("1"), 0) : null;

            // On an admin server with a known collector, only policy ids in that collector's range
            // are kept. This is ANDed with the status filter when both apply.
            if (isAdminServer && longCID != null) {
                Criteria rangeCrit = AdminServerUtil.getRangeCriteria(longCID, "AuditPolicyNames", "POLICY_ID");
                crit = crit == null ? rangeCrit : crit.and(rangeCrit);
            }

            sql.setCriteria(crit);
            DataObject policyDO = DataAccess.get(sql);
            LOGGER.fine("query : " + RelationalAPI.getInstance().getSelectSQL(sql));
            // Loads the integrated product reports linked to audit categories, with their view,
            // aggregate and available fields. Categories found here are shown only as product
            // reports.
            SelectQueryImpl sql2 = new SelectQueryImpl(new Table("InternalProductReportDetails"));

            sql2.addSelectColumn(Column.getColumn("InternalProductReportDetails", "*"));
            sql2.addSelectColumn(Column.getColumn("ADSProductDetails", "*"));
            sql2.addSelectColumn(Column.getColumn("AuditPolicyCategoryToProduct", "*"));
            sql2.addSelectColumn(Column.getColumn("InternalProductFields", "*"));
            sql2.addSelectColumn(Column.getColumn("InternalReportsToAggregateFields", "*"));
            sql2.addSelectColumn(Column.getColumn("InternalReportsToViewFields", "*"));
            sql2.addSelectColumn(Column.getColumn("InternalReportsToAvailableFields", "*"));
            sql2.addSortColumn(new SortColumn(Column.getColumn("InternalReportsToViewFields", "VIEW_ORDER"), false));

            String productId[] = {"PRODUCT_ID"};
            String reportId[] = {"REPORT_ID"};
            String fieldId[] = {"FIELD_ID"};
            Join join1 = new Join("InternalProductReportDetails", "ADSProductDetails", productId, productId, 1);
            Join join2 = new Join("InternalProductReportDetails", "AuditPolicyCategoryToProduct", reportId, new String[]{"PRODUCT_REPORT_ID"}, 2);
            Join join3 = new Join("InternalProductReportDetails", "InternalReportsToViewFields", reportId, reportId, 1);
            Join join4 = new Join("InternalProductReportDetails", "InternalReportsToAggregateFields", reportId, reportId, 1);
            Join join5 = new Join("InternalProductReportDetails", "InternalReportsToAvailableFields", reportId, reportId, 1);
            Join join6 = new Join("InternalReportsToAvailableFields", "InternalProductFields", fieldId, fieldId, 1);

            sql2.addJoin(join1);
            sql2.addJoin(join2);
            sql2.addJoin(join3);
            sql2.addJoin(join4);
            sql2.addJoin(join5);
            sql2.addJoin(join6);

            LOGGER.fine("select query created for internalProductReportsDO is :" + RelationalAPI.getInstance().getSelectSQL(sql2));
            DataObject internalProductReportsDO = DataAccess.get(sql2);

            // policyListMap lists every policy the query returned, sorted by id, even when a
            // single policy is requested below.
            Iterator policyItr = policyDO.getRows("AuditPolicyNames");
            while (policyItr.hasNext()) {
                Row policyRow = (Row) policyItr.next();
                policyListMap.put((Long) policyRow.get("POLICY_ID"), (String) policyRow.get("POLICY_NAME"));
            }
            // A non-empty requestPolicyId narrows the loop to that policy. A non-numeric id throws
            // into the catch at the end, so none of the attributes are set.
            Criteria policyCrit = requestPolicyId != null && !"".equals(requestPolicyId) ? new Criteria(Column.getColumn("AuditPolicyNames", "POLICY_ID"), new Long(requestPolicyId), 0) : null;
            policyItr = policyDO.getRows("AuditPolicyNames", policyCrit);
            while (policyItr.hasNext()) {
                Row policyRow = (Row) policyItr.next();
                // policyId keeps the last policy processed. It becomes the COMTYPE attribute and
                // stays null if no row matched.
                policyId = (Long) policyRow.get("POLICY_ID");
                String policyName = (String) policyRow.get("POLICY_NAME");
                // POLICY_STATUS 1 counts as enabled. For disabled policies every check attribute
                // below is set to "" whatever the selection.
                String policyStatus = ((Long) policyRow.get("POLICY_STATUS")) == 1 ? "checked" : "";
                boolean isEnabled = "checked".equals(policyStatus);
                request.setAttribute(policyId + "_checkValue", policyStatus);

                SortedMap policyDetails = new TreeMap();
                policyDetails.put("POLICY_NAME", policyName);
                policyDetails.put("POLICY_DESC", (String) policyRow.get("POLICY_DESC"));

                SortedMap policyGroups = new TreeMap();
                SortedMap policyGroupsCrit = new TreeMap();
                // Walks this policy's groups through the NamesToGroup link using j2.
                Iterator groupItr = policyDO.getRows("AuditPolicyGroups", new Criteria(Column.getColumn("AuditPolicyNamesToGroup", "POLICYID"), (Long) policyRow.get("POLICY_ID"), 0), j2);
                while (groupItr.hasNext()) {
                    Row groupRow = (Row) groupItr.next();

                    SortedMap policyGroupDetails = new TreeMap();
                    SortedMap policyGroupReportDetails = new TreeMap();
                    SortedMap externalCategoryToProduct = new TreeMap();
                    Long groupId = (Long) groupRow.get("GROUP_ID");
                    LOGGER.fine("groupId is : " + groupId);

                    Row auditPolicyGroupToDeviceTypeRow = policyDO.getRow("AuditPolicyGroupToDeviceType", new Criteria(Column.getColumn("AuditPolicyGroupToDeviceType", "GROUPID"), groupId, 0));
                    LOGGER.fine("auditPolicyGroupToDeviceTypeRow : " + auditPolicyGroupToDeviceTypeRow + " && deviceType : " + (auditPolicyGroupToDeviceTypeRow != null ? (String) auditPolicyGroupToDeviceTypeRow.get("DEVICETYPE") : "null"));

                    // A group is shown when it has no device type mapping, when its lowercased
                    // device type is in deviceTypeSet, or when the policy is not predefined.
                    // Custom policies therefore show all their groups.
                    if (auditPolicyGroupToDeviceTypeRow == null || (auditPolicyGroupToDeviceTypeRow != null && ELALogFormatHandler.deviceTypeSet.contains((((String) auditPolicyGroupToDeviceTypeRow.get("DEVICETYPE")).toLowerCase()))) || !ComplianceUtil.isPredefinedCompliance(policyName)) {
                        LOGGER.fine("deviceTypeSet contains devicetype so adding group : " + ELALogFormatHandler.deviceTypeSet);
                        String groupName = (String) groupRow.get("GROUP_NAME");
                        // The underscored name keys the request attributes and
                        // externalGroupToCategory. setComplianceDataFromES converts spaces the
                        // same way to find the group again.
                        String group_name = groupName.replaceAll(" ", "_");

                        policyGroupDetails.put("GROUP_NAME", groupName);
                        // Action and description texts can hold one entry per policy;
                        // processGroupDetails extracts this policy's part.
                        policyGroupDetails.put("GROUP_ACT", processGroupDetails(policyName, (String) groupRow.get("GROUP_ACT"), null, "parse"));
                        policyGroupDetails.put("GROUP_DESC", processGroupDetails(policyName, (String) groupRow.get("GROUP_DESC"), null, "parse"));
                        policyGroupDetails.put("I18N_NAME", (String) groupRow.get("I18N_NAME"));

                        // Groups default to checked only when no RBB list was requested. An
                        // explicit group list then decides per name. A group left unchecked can
                        // still become checked at the RBB step when one of its RBBs is requested.
                        groupCheckValue = (requestCompRbbs == null) ? "checked" : "";
                        if (requestCompGroups != null) {
                            groupCheckValue = (requestCompGroups.indexOf("'" + groupName + "'") != -1) ? "checked" : "";
                        }
                        groupCheckValue = (uncheckAll) ? "" : groupCheckValue;

                        ArrayList rbbList = new ArrayList();
                        ArrayList rbbListCrit = new ArrayList();
                        Iterator rbbItr = policyDO.getRows("AuditPolicyRBBs", new Criteria(Column.getColumn("AuditPolicyGroupsToRBB", "GROUPID"), (Long) groupRow.get("GROUP_ID"), 0), j4);

                        while (rbbItr.hasNext()) {
                            Row rbbRow = (Row) rbbItr.next();
                            String rbbName = (String) rbbRow.get("RBB_NAME");
                            rbbCheckValue = "";
                            String category_name = "";
                            String category_id = "";
                            // Fresh per RBB, so product details of one RBB never leak into
                            // another.
                            policyGroupReportDetails = new TreeMap();
                            // Stays true when the RBB has no categories, or when all its
                            // categories are linked to product reports that do not qualify. The
                            // RBB is then skipped entirely: no check attribute, no list entry, no
                            // categories.
                            boolean needsContinue = true;
                            Iterator categoryItr = policyDO.getRows("AuditPolicyCategory", new Criteria(Column.getColumn("AuditPolicyRBBsToCategory", "RBBID"), (Long) rbbRow.get("RBB_ID"), 0), j6);
                            while (categoryItr.hasNext()) {
                                Row categoryRow = (Row) categoryItr.next();
                                // A category with a product link is offered only as an integrated
                                // product report. A category without one goes to the else branch
                                // as a plain category.
                                Iterator test1 = internalProductReportsDO.getRows("AuditPolicyCategoryToProduct", new Criteria(Column.getColumn("AuditPolicyCategoryToProduct", "CATEGORY_ID"), (Long) categoryRow.get("CATEGORY_ID"), 0));
                                if (test1.hasNext()) {
                                    Row row1 = (Row) test1.next();
                                    Iterator test2 = internalProductReportsDO.getRows("InternalProductReportDetails", new Criteria(Column.getColumn("InternalProductReportDetails", "REPORT_ID"), (Long) row1.get("PRODUCT_REPORT_ID"), 0));
                                    // Product reports are considered only on the Compliance and
                                    // report tabs; elsewhere linked categories are dropped.
                                    if (test2.hasNext() && ("Compliance".equalsIgnoreCase(tab) || "report".equalsIgnoreCase(tab)) ) {
                                        Row row2 = (Row) test2.next();
                                        // Reuses the cached answer for this product if present.
                                        // Otherwise it asks
                                        // PreReportModel.showIntegratedProductReports, passing the
                                        // cache map.
                                        boolean showIntegratedReportCheck = showIntegratedProductReportsMap.get((Long) row2.get("PRODUCT_ID")) == null ? PreReportModel.showIntegratedProductReports((Long) row2.get("PRODUCT_ID"), showIntegratedProductReportsMap) : showIntegratedProductReportsMap.get((Long) row2.get("PRODUCT_ID"));
                                        // The report row must be enabled, and the product must
                                        // also appear in ADSProductDetails below, before the
                                        // category counts.
                                        if ((Boolean) row2.get("ISENABLED") && showIntegratedReportCheck) {
                                            Iterator test3 = internalProductReportsDO.getRows("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), (Long) row2.get("PRODUCT_ID"), 0));
                                            if (test3.hasNext()) {
                                                needsContinue = false;
                                                // Entries are keyed by RBB name in
                                                // externalCategoryToProduct. A second qualifying
                                                // category of the same RBB replaces the first one's
                                                // details.
                                                policyGroupReportDetails.put("PRODUCT_ID", (Long) row2.get("PRODUCT_ID"));
                                                Iterator viewFieldIterator = internalProductReportsDO.getRows("InternalReportsToViewFields", new Criteria(Column.getColumn("InternalReportsToViewFields", "REPORT_ID"), (Long) row2.get("REPORT_ID"), 0));

                                                LinkedList<Long> viewFieldsIdList = new LinkedList<Long>();
                                                while (viewFieldIterator.hasNext()) {
                                                    Row viewFieldsRow = (Row) viewFieldIterator.next();
                                                    LOGGER.fine("InternalReportsToViewFields has rows : " + (Long) viewFieldsRow.get("FIELD_ID"));
                                                    // addFirst puts each later row ahead of earlier
                                                    // ones, so the list holds the fetched rows in
                                                    // reverse. That order decides the order of the view
                                                    // field names.
                                                    viewFieldsIdList.addFirst((Long) viewFieldsRow.get("FIELD_ID"));
                                                }

                                                Long viewFieldIds[] = viewFieldsIdList.toArray(new Long[viewFieldsIdList.size()]);
                                                LOGGER.fine("viewFieldsIdList : " + viewFieldsIdList);
                                                // Fetches the field rows for all collected view
                                                // field ids with one criteria over the whole array.
                                                Iterator viewFieldNameIterator = internalProductReportsDO.getRows("InternalProductFields", new Criteria(Column.getColumn("InternalProductFields", "FIELD_ID"), viewFieldIds, 8));

                                                String viewFieldsName = "";
                                                HashMap<Long, String> viewFieldsIdvsNameMap = new HashMap();
                                                while (viewFieldNameIterator.hasNext()) {
                                                    Row fieldsRow = (Row) viewFieldNameIterator.next();
                                                    viewFieldsIdvsNameMap.put((Long) fieldsRow.get("FIELD_ID"), (String) fieldsRow.get("FIELD_NAME"));
                                                }
                                                // Names follow the order of viewFieldsIdList, and
                                                // ids with no field row are skipped. For example,
                                                // ids [7, 3] with names {3: "User", 7: "Time"} give
                                                // "Time,User".
                                                for (int i = 0; i < viewFieldsIdList.size(); i++) {
                                                    if (viewFieldsIdvsNameMap.containsKey(viewFieldsIdList.get(i))) {
                                                        viewFieldsName += viewFieldsIdvsNameMap.get(viewFieldsIdList.get(i)) + ",";
                                                    }
                                                }
                                                viewFieldsName = viewFieldsName.endsWith(",") ? viewFieldsName.substring(0, viewFieldsName.length() - 1) : viewFieldsName;

                                                // Only the first aggregate field row of the report
                                                // is used. Its name becomes GROUPBYCOLUMN, which
                                                // setComplianceDataFromES uppercases into
                                                // aggregateColumnName.
                                                Iterator aggregateFieldIterator = internalProductReportsDO.getRows("InternalReportsToAggregateFields", new Criteria(Column.getColumn("InternalReportsToAggregateFields", "REPORT_ID"), (Long) row2.get("REPORT_ID"), 0));
                                                if (aggregateFieldIterator.hasNext()) {
                                                    Row aggregateFieldRow = (Row) aggregateFieldIterator.next();
                                                    Row aggregateFieldNameRow = internalProductReportsDO.getRow("InternalProductFields", new Criteria(Column.getColumn("InternalProductFields", "FIELD_ID"), (Long) aggregateFieldRow.get("FIELD_ID"), 0));
                                                    if (aggregateFieldNameRow != null) {
                                                        policyGroupReportDetails.put("GROUPBYCOLUMN", (aggregateFieldNameRow != null ? (String) aggregateFieldNameRow.get("FIELD_NAME") : ""));
                                                    }
                                                }
                                                policyGroupReportDetails.put("VIEW_FIELD", viewFieldsName);
                                                policyGroupReportDetails.put("REPORTNAME", (String) row2.get("REPORT_NAME"));
                                                policyGroupReportDetails.put("CATEGORYNAME", (String) categoryRow.get("CATEGORY_NAME"));
                                                externalCategoryToProduct.put(rbbName, policyGroupReportDetails);
                                                // A new map is created so the next qualifying
                                                // category does not change the details just stored.
                                                policyGroupReportDetails = new TreeMap();
                                                // Product categories also join the RBB's
                                                // comma-joined name and id lists, the same as plain
                                                // categories.
                                                category_name += (String) categoryRow.get("CATEGORY_NAME") + ",";
                                                category_id += String.valueOf((Long) categoryRow.get("CATEGORY_ID")) + ",";
                                            }
                                        }
                                    }
                                } else {
                                    needsContinue = false;
                                    category_name += (String) categoryRow.get("CATEGORY_NAME") + ",";
                                    category_id += String.valueOf((Long) categoryRow.get("CATEGORY_ID")) + ",";
                                }
                            }

                            // Skipped RBBs leave the check values of the group and of earlier RBBs
                            // untouched.
                            if (needsContinue) {
                                continue;
                            }

                            // An RBB is checked when no RBB list was requested and its group is
                            // checked, or when its quoted name is in the requested list. For
                            // example, with requestCompRbbs "'X'", only RBB X is checked, and its
                            // group becomes checked too.
                            if ((requestCompRbbs == null && "checked".equals(groupCheckValue)) || (requestCompRbbs != null && requestCompRbbs.indexOf("'" + rbbName + "'") != -1)) {
                                rbbCheckValue = "checked";
                                rbbList.add(rbbName);
                                // Names are joined with "','" so the result can be quoted again on
                                // a later request. The trailing three characters are cut after all
                                // policies are processed.
                                selectedCompRbbs += rbbName + "','";

                                if ((requestCompRbbs != null && requestCompRbbs.indexOf("'" + rbbName + "'") != -1)) {
                                    groupCheckValue = "checked";
                                }
                            }

                            rbbCheckValue = (uncheckAll) ? "" : rbbCheckValue;
                            // rbbListCrit holds every shown RBB; rbbList holds only the checked
                            // ones.
                            rbbListCrit.add(rbbName);
                            request.setAttribute(policyId + "_" + group_name + "_" + rbbName + "_checkValue", (isEnabled) ? rbbCheckValue : "");

                            // Strips the trailing comma. needsContinue being false guarantees at
                            // least one name was added here.
                            category_name = (!"".equals(category_name)) ? category_name.substring(0, category_name.length() - 1) : category_name;
                            category_id = (!"".equals(category_id)) ? category_id.substring(0, category_id.length() - 1) : category_id;

                            policyGroupDetails.put(rbbName, category_name);
                            policyGroupDetails.put(rbbName + "_category_id", category_id);
                            if (category_name != null) {
                                // Names and ids were appended in the same order, so index i of
                                // each array refers to the same category.
                                String[] category = category_name.split(",");
                                String[] categoryId = category_id.split(",");
                                for (int i = 0; i < category.length; i++) {
                                    eventCheckValue = "";
                                    // A category is checked only under a checked RBB. It then
                                    // needs either no event list, or its name found anywhere
                                    // inside that list; unlike groups and RBBs, this search adds
                                    // no quote delimiters.
                                    if ("checked".equals(rbbCheckValue) && (requestCompEvents == null || (requestCompEvents != null && requestCompEvents.indexOf(category[i]) != -1))) {
                                        eventCheckValue = "checked";
                                        // The selected events are collected as category ids, not
                                        // names. setComplianceDataFromES converts them back with
                                        // ReportUtil.
                                        selectedCompEvents += categoryId[i] + "','";
                                    }
                                    request.setAttribute(policyId + "_" + group_name + "_" + rbbName + "_" + category[i] + "_checkValue", (isEnabled) ? eventCheckValue : "");
                                }
                            }
                        }
                        // Only groups with at least one qualifying product report are recorded for
                        // the count step.
                        if (!externalCategoryToProduct.isEmpty()) {
                            externalGroupToCategory.put(group_name, externalCategoryToProduct);
                        }
                        externalCategoryToProduct = new TreeMap();

                        request.setAttribute(policyId + "_" + group_name + "_checkValue", (isEnabled) ? groupCheckValue : "");
                        policyGroupDetails.put("RBB_LIST", rbbList);
                        policyGroupDetails.put("RBB_LIST_CRIT", rbbListCrit);

                        // POLICY_DETAILS keeps only checked groups; POLICY_DETAILS_CRIT keeps
                        // every shown group.
                        if ("checked".equals(groupCheckValue)) {
                            policyGroups.put(groupId, policyGroupDetails);

                            // The append is skipped only when the list so far is exactly this one
                            // group.
                            if (!selectedCompGroups.equals(groupName + "','")) {
                                selectedCompGroups += groupName + "','";
                            }
                        }
                        policyGroupsCrit.put(groupId, policyGroupDetails);
                    }
                }
                policyDetails.put("POLICY_DETAILS", policyGroups);
                policyDetails.put("POLICY_DETAILS_CRIT", policyGroupsCrit);
                policyMap.put(policyId, policyDetails);
                // Set once per policy, so after the loop the attribute holds the groups of the
                // last policy processed.
                request.setAttribute("policyGroupsCrit", policyGroupsCrit);
            }
            // Removes the trailing "','" separator, for example "A','B','" becomes "A','B".
            selectedCompGroups = (!"".equals(selectedCompGroups)) ? selectedCompGroups.substring(0, selectedCompGroups.length() - 3) : selectedCompGroups;
            selectedCompRbbs = (!"".equals(selectedCompRbbs)) ? selectedCompRbbs.substring(0, selectedCompRbbs.length() - 3) : selectedCompRbbs;
            selectedCompEvents = (!"".equals(selectedCompEvents)) ? selectedCompEvents.substring(0, selectedCompEvents.length() - 3) : selectedCompEvents;

            String graphRBB = "";
            // A saved graph RBB chooses the view. An underscore with a single selected group
            // compares the part after the first underscore with the group name without spaces. A
            // different name with a single RBB gives the report view; a match gives the group
            // view. No underscore, or several groups, gives the overview.
            if (requestGraphRBB != null) {
                if (requestGraphRBB.indexOf("_") != -1 && (selectedCompGroups.indexOf(",") == -1)) {
                    String[] tempArr = requestGraphRBB.split("_");
                    if (!tempArr[1].equals(selectedCompGroups.replaceAll(" ", "")) && selectedCompRbbs.indexOf(",") == -1) {
                        request.setAttribute("isReportview", "true");
                        graphRBB = "ComplianceOverview_Report";
                    } else {
                        request.setAttribute("isGroupview", "true");
                        graphRBB = "ComplianceOverview_Group";
                    }
                } else {
                    request.setAttribute("isOverview", "true");
                    graphRBB = "ComplianceOverview";
                }
            }
            // Request flags and multiple selections override the choice above: several groups
            // force the overview, and several RBBs force the group view. Flags set above are not
            // cleared, so two view flags can be present at once.
            if ("true".equals(request.getParameter("isOverview")) || (selectedCompGroups.indexOf(",") != -1)) {
                request.setAttribute("isOverview", "true");
                graphRBB = "ComplianceOverview";
            } else if ("true".equals(request.getParameter("isGroupview")) || (selectedCompRbbs.indexOf(",") != -1)) {
                request.setAttribute("isGroupview", "true");
                graphRBB = "ComplianceOverview_Group";
            } else if ("true".equals(request.getParameter("isReportview"))) {
                request.setAttribute("isReportview", "true");
                graphRBB = "ComplianceOverview_Report";
            }
            // These attributes are what setComplianceDataFromES and getComplianceData read later
            // in the same request.
            request.setAttribute("policyListMap", policyListMap);
            request.setAttribute("policyMap", policyMap);
            if (!externalGroupToCategory.isEmpty()) {
                request.setAttribute("externalGroupToCategory", externalGroupToCategory);
            }
            request.setAttribute("COMTYPE", policyId);
            request.setAttribute("graphRBB", graphRBB);
            request.setAttribute("selectedCompGroups", selectedCompGroups);
            request.setAttribute("selectedCompRbbs", selectedCompRbbs);
            request.setAttribute("selectedCompEvents", selectedCompEvents);

        } catch (Exception e) {
            // Attributes set before the failure stay on the request; the later ones are missing.
            LOGGER.log(Level.SEVERE, " Exception while getting Compliance Report Details : {0}", e);
            e.printStackTrace();
        }
    }

    /**
     * Group texts hold one entry per policy, such as "A={x}|B={y}". With "parse", policy "B"
     * returns "y". A text without "|" is used whole, so "A={x}" returns "x" for any policy.
     * Callers here pass only "parse".
     */
    private String processGroupDetails(String policyName, String details, String requestDetails, String processType) {
        try {
            if (details == null) {
                return null;
            }
            StringTokenizer tokens;
            String token;
            String toReturn = "";
            if (details.indexOf("|") != -1) {
                tokens = new StringTokenizer(details, "|");
                while (tokens.hasMoreTokens()) {
                    token = tokens.nextToken();
                    // A prefix match, so policy "A" also takes an entry written for a policy named
                    // "AB" if that entry comes first.
                    if (token.startsWith(policyName)) {
                        if ("parse".equals(processType)) {
                            toReturn = token;
                            break;
                        } else if ("update".equals(processType)) {
                            toReturn += policyName + "={" + requestDetails + "}";
                            if (tokens.hasMoreTokens()) {
                                toReturn += "|";
                            }
                        }
                    } else {
                        if ("remove".equals(processType)) {
                            toReturn += token;
                        } else if ("update".equals(processType)) {
                            toReturn += policyName + "={" + requestDetails + "}";
                        }
                        if (tokens.hasMoreTokens()) {
                            toReturn += "|";
                        }
                    }
                }
            } else {
                if ("parse".equals(processType)) {
                    // Single-entry texts are returned for every policy name, without checking the
                    // name.
                    toReturn = details;
                } else if ("remove".equals(processType)) {
                    toReturn = null;
                } else if ("update".equals(processType)) {
                    toReturn = policyName + "={" + requestDetails + "}";
                }
            }
            if ("parse".equals(processType)) {
                // No matching entry yields "". Otherwise the text between the first "{" and the
                // last character is kept.
                toReturn = "".equals(toReturn) ? "" : toReturn.substring(toReturn.indexOf("{") + 1, toReturn.length() - 1);
            }
            return toReturn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * Sets the selected host groups and hosts from the saved report or from the request.
     */
    private void setHostAndGroup(HttpServletRequest request) {
        try {
            String selectedGroups = "";
            String selectedHosts = "";
            String reportId = request.getParameter("reportId");
            // A saved report supplies its stored host group ids and host ids, joined by commas,
            // for example rows 4 and 9 give "4,9".
            if (reportId != null) {
                String report_id[] = {"REPORTID"};
                SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportConfig"));

                sql.addSelectColumn(new Column("ReportConfig", "*"));
                sql.addSelectColumn(new Column("Hosts2ReportConfig", "*"));
                sql.addSelectColumn(new Column("HostGroups2ReportConfig", "*"));

                sql.addJoin(new Join("ReportConfig", "HostGroups2ReportConfig", report_id, report_id, 1));
                sql.addJoin(new Join("ReportConfig", "Hosts2ReportConfig", report_id, report_id, 1));
                sql.setCriteria(new Criteria(new Column("ReportConfig", "REPORTID"), new Long(reportId), 0));

                DataObject reportDO = DataAccess.get(sql);

                Iterator groupItr = reportDO.getRows("HostGroups2ReportConfig");
                while (groupItr.hasNext()) {
                    Row groupRow = (Row) groupItr.next();
                    selectedGroups += (Long) groupRow.get("GROUP_ID") + ",";
                }
                selectedGroups = !"".equals(selectedGroups) ? selectedGroups.substring(0, selectedGroups.length() - 1) : "";

                Iterator hostItr = reportDO.getRows("Hosts2ReportConfig");
                while (hostItr.hasNext()) {
                    Row hostRow = (Row) hostItr.next();
                    selectedHosts += (Long) hostRow.get("HOST_ID") + ",";
                }
                selectedHosts = !"".equals(selectedHosts) ? selectedHosts.substring(0, selectedHosts.length() - 1) : "";
            } else {
                selectedGroups = request.getParameter("selectedGroups");
                if (selectedGroups == null) {
                    // No selectedGroups parameter means all groups from SaUtil, while an empty one
                    // stays empty. Quotes are removed from a non-empty list.
                    selectedGroups = SaUtil.getAllGroups();
                } else if (!"".equals(selectedGroups)) {
                    selectedGroups = selectedGroups.replaceAll("'", "");
                }

                selectedHosts = request.getParameter("selectedHosts");
                // A missing or empty host list becomes "", with quotes removed otherwise.
                selectedHosts = (selectedHosts != null && !"".equals(selectedHosts)) ? selectedHosts.replaceAll("'", "") : "";
            }
            // These attributes are read by setComplianceDataFromES as the device and device-group
            // scope.
            request.setAttribute("selectedGroups", selectedGroups);
            request.setAttribute("selectedHosts", selectedHosts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Fetches the compliance counts from ES and adds the counts of the integrated product reports.
     */
    private void setComplianceDataFromES(HttpServletRequest request) {
        HashMap<Long, Boolean> showIntegratedProductReportsMap = new HashMap<>(); //caches per product whether its integrated reports are shown
        request.setAttribute("type", CHART_CLICK_STRING);
        String events = "";
        String selectedGroups = (request.getAttribute("selectedCompGroups") == null) ? null : String.valueOf(request.getAttribute("selectedCompGroups"));
        SortedMap externalGroupToCategory = (SortedMap) request.getAttribute("externalGroupToCategory");
        String selectedRBBs = (request.getAttribute("selectedCompRbbs") == null) ? null : String.valueOf(request.getAttribute("selectedCompRbbs"));

        // With no selected groups, events stays "". The loop below then runs once, with an empty
        // event name.
        if (selectedGroups != null && !selectedGroups.equalsIgnoreCase("")) {
            events = selectedGroups;
            if (selectedRBBs != null && !selectedRBBs.equalsIgnoreCase("")) {
                String parts = "";
                // Converts the stored category ids back to events and joins them with commas.
                // selectedSubEvents is set only when both groups and RBBs are selected.
                String selectedEvents = (request.getAttribute("selectedCompEvents") == null) ? null : ReportUtil.convertSelectedCompIdsToEvents(String.valueOf(request.getAttribute("selectedCompEvents")).replaceAll("'", ""));
                if (selectedEvents != null && !selectedEvents.equalsIgnoreCase("")) {
                    parts = selectedEvents.replaceAll("','", ",");
                }
                request.setAttribute("selectedSubEvents", parts);
            }
        }
        try {
            DataObject dobj = null;
            // The session's start and end dates are parsed in the client's time zone, or the
            // server's default when none is stored. A missing date parses the text "null", which
            // throws, and compData is not set.
            SimpleDateFormat formatter = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());

            String clientTimeZoneID = (request.getSession().getAttribute("clientTimeZoneID") == null) ? null : String.valueOf(request.getSession().getAttribute("clientTimeZoneID"));
            TimeZone tz = (clientTimeZoneID != null) ? TimeZone.getTimeZone(clientTimeZoneID) : TimeZone.getDefault();
            formatter.setTimeZone(tz);

            Date startDate = formatter.parse(String.valueOf(request.getSession().getAttribute("startDate")));
            long fromTime = startDate.getTime();
            Date endDate = formatter.parse(String.valueOf(request.getSession().getAttribute("endDate")));
            long toTime = endDate.getTime();
            String slectedDevices = (request.getAttribute("selectedHosts") == null) ? null : String.valueOf(request.getAttribute("selectedHosts"));
            String slectedDeviceGroups = (request.getAttribute("selectedGroups") == null) ? null : String.valueOf(request.getAttribute("selectedGroups"));
            // Access is scoped by the selected hosts and host groups that setHostAndGroup put on
            // the request. On paths where it did not run, both are null.
            Map<String, Collection<?>> accessMap = PreReportModel.getAccessMapForCompliance(slectedDevices, slectedDeviceGroups, request);
            // The "','"-joined group list becomes a plain comma list, for example "A','B" gives
            // the names A and B.
            events = events.replaceAll("','", ",");
            String[] eventName = events.split(",");

            JSONArray complianceData = new JSONArray();
            for (int i = 0; i < eventName.length; i++) {
                // eventName is set on the request before each getESData call, which is passed the
                // request.
                request.setAttribute("eventName", eventName[i]);
                JSONObject json = ESDataRetriever.getESData(request, accessMap, Utils.getAllFormatNameVsId());
                JSONObject result = getComplianceData(json, request);
                // Group names are converted with spaces as underscores, the same way the keys were
                // built in setComplianceReports.
                if (externalGroupToCategory != null && externalGroupToCategory.containsKey(eventName[i].replaceAll(" ", "_"))) {
                    SortedMap categoryMap = (SortedMap) externalGroupToCategory.get(eventName[i].replaceAll(" ", "_"));
                    Set keys = categoryMap.keySet();
                    Iterator j = keys.iterator();
                    while (j.hasNext()) {
                        String key = (String) j.next();
                        String isReportView = (String) request.getAttribute("isReportview");
                        // Only product RBBs whose names appear in the selected RBB list get
                        // counts. This is a substring search.
                        if (selectedRBBs != null && selectedRBBs.indexOf(key) != -1) {
                            SortedMap value = (SortedMap) categoryMap.get(key);
                            try {
                                boolean showIntegratedReportCheck = showIntegratedProductReportsMap.get(Long.valueOf((String.valueOf(value.get("PRODUCT_ID"))))) == null ? PreReportModel.showIntegratedProductReports(Long.valueOf((String.valueOf(value.get("PRODUCT_ID")))), showIntegratedProductReportsMap) : showIntegratedProductReportsMap.get(Long.valueOf(String.valueOf(value.get("PRODUCT_ID"))));
                                if (showIntegratedReportCheck) {
                                    RestAPI restAPI = new RestAPI();
                                    Properties properties = new Properties();

                                    Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), Long.valueOf(String.valueOf(value.get("PRODUCT_ID"))), 0);
                                    Criteria crit2 = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(), 0);
                                    // One read fetches both the linked product's row and this
                                    // product's row. If either is missing, getRow returns null and
                                    // the inner catch skips this RBB.
                                    dobj = CommonUtil.getPersistence().get("ADSProductDetails", crit.or(crit2));

                                    String dest_seq_id = (String) dobj.getRow("ADSProductDetails", crit).get("SEQUENCE_ID");
                                    String seq_id = (String) dobj.getRow("ADSProductDetails", crit2).get("SEQUENCE_ID");
                                    LOGGER.fine("destination sequence number is : " + dest_seq_id);
                                    LOGGER.fine("sequence number is : " + seq_id);
                                    properties.put("DESTINATION_SEQUENCE_NUMBER", dest_seq_id);
                                    properties.put("SEQUENCE_ID", seq_id);
                                    properties.put("PUBLISH_TOALL", "FALSE");
                                    properties.put("reportName", value.get("REPORTNAME"));
                                    // The REST call takes seconds, so the milliseconds are divided
                                    // by 1000; for example 5000 ms becomes 5.
                                    properties.put("startDate", fromTime / 1000);
                                    properties.put("endDate", toTime / 1000);
                                    properties.put("isAggregate", "true");
                                    String groupBy = null;
                                    if (value.get("GROUPBYCOLUMN") != null) {
                                        groupBy = (String) value.get("GROUPBYCOLUMN");
                                        properties.put("aggregateColumnName", groupBy.toUpperCase());
                                    }
                                    LOGGER.log(Level.FINE, "in setComplianceDataFromES() : restAPIRequestParams : " + properties);
                                    restAPI.execute(CommonUtil.getProductId(CommonUtil.getParentAppName()), "GET_INTEGRATED_REPORT_DATA", properties);
                                    String responseText = restAPI.getResponseText();

                                    LOGGER.log(Level.FINE, "in setComplianceDataFromES() : responseText : " + responseText);
                                    // The response is read as an object mapping device names to
                                    // counts.
                                    JSONObject jObject = new JSONObject(responseText.trim());
                                    Iterator<?> responseKey = jObject.keys();
                                    Long total = 0L;
                                    // getJSONArray hands back the result's own subevent array, so
                                    // the product entry is added straight into it.
                                    JSONArray test = (result != null) ? result.getJSONArray("subevent") : new JSONArray();
                                    JSONObject temp = new JSONObject();
                                    temp.put("name", key);
                                    JSONArray tempArr = new JSONArray();
                                    // Names are lowercased here and the device names are
                                    // lowercased at the check, so the comparison ignores case.
                                    Set<String> selectedHostNameInLowerCase = PreReportModel.getHostNameFromIDs((Set) accessMap.get("HOSTID"), true);
                                    int selectedHostSize = selectedHostNameInLowerCase.size();

                                    LOGGER.fine("selectedHostNameSet : " + selectedHostNameInLowerCase);
                                    while (responseKey.hasNext()) {
                                        String device = (String) responseKey.next();
                                        // When no hosts are selected, every device in the response
                                        // is counted.
                                        if (selectedHostSize > 0 && (selectedHostSize <= 0 || !selectedHostNameInLowerCase.contains(device.toLowerCase()))) { //skip devices that are not among the selected hosts
                                            continue;
                                        }

                                        Long count = Long.valueOf(String.valueOf(jObject.get(device)));
                                        total += count;
                                        // Each device entry carries its count, the product id,
                                        // view fields and report name. initialCriteriaCol is added
                                        // only when the report has an aggregate column.
                                        if (groupBy != null) {
                                            tempArr.put(new JSONObject("{\"total\":" + count + ",\"name\":\"" + device + "\",\"osType\":\"Windows\",\"product_id\":" + value.get("PRODUCT_ID") + ",\"view_fields\":\"" + value.get("VIEW_FIELD") + "\",\"report_name\":\"" + value.get("REPORTNAME") + "\",\"initialCriteriaCol\":\"" + groupBy + "\"}"));
                                        } else {
                                            tempArr.put(new JSONObject("{\"total\":" + count + ",\"name\":\"" + device + "\",\"osType\":\"Windows\",\"product_id\":" + value.get("PRODUCT_ID") + ",\"view_fields\":\"" + value.get("VIEW_FIELD") + "\",\"report_name\":\"" + value.get("REPORTNAME") + "\"}"));
                                        }
                                    }
                                    temp.put("aggregations", tempArr);
                                    temp.put("total", total);
                                    test.put(temp);
                                    // The product total is added to the group's ES total. For
                                    // example, an ES total of 40 and device counts of 10 and 5
                                    // give 55.
                                    Long totalCount = result != null ? Long.valueOf(String.valueOf(result.get("total"))) : 0L;

                                    // When ES returned nothing usable, a result is built with this
                                    // RBB as its only RBB and the group as its name.
                                    if (result == null) {
                                        ArrayList<String> rbbList = new ArrayList();
                                        rbbList.add(key);
                                        result = (result == null) ? new JSONObject("{\"allRBBs\":\"[" + key + "]\",\"RBBs\":\"[" + key + "]\",}") : result;
                                        result.put("allRBBs", rbbList);
                                        result.put("RBBs", rbbList);
                                        result.put("name", eventName[i]);
                                    }

                                    // Each product RBB's own total is also stored under its name
                                    // on the result.
                                    result.put(key, total);
                                    totalCount += total;
                                    result.put("total", totalCount);
                                    result.put("subevent", test);
                                }
                            } catch (Exception ex) {
                                // A failure for one product RBB is only logged; other RBBs and
                                // groups still get their counts.
                                LOGGER.info("Exception while getting value from RestAPI : " + ex.toString());
                            }
                        }
                    }
                }
                // Groups with neither ES data nor any product counts are left out of compData.
                if (result != null) {
                    complianceData.put(result);
                }
            }
            request.setAttribute(COMP_DATA_STRING, complianceData);
            LOGGER.log(Level.FINE, "Compliance data retrieved from ES : " + complianceData);
        } catch (Exception exception) {
            // On failure compData is not set, and the forward in doGet still happens.
            LOGGER.log(Level.SEVERE, " Exception while getting Compliance count from ES : ", exception);
        }
    }

    /**
     * Gives the compliance counts for each compliance
     *
     * @param returnedJSON the data retrieved from ES
     * @param request the request holding the policy id and policy map
     * @return the formatted compliance result, or null if the data is incomplete
     * @throws Exception
     */
    private JSONObject getComplianceData(JSONObject returnedJSON, HttpServletRequest request) throws Exception {
        // COMTYPE must have been set by setComplianceReports. A null value becomes the text
        // "null", Long.valueOf throws, and the exception reaches setComplianceDataFromES, which
        // stops processing the remaining groups.
        try {
            // ES data lacking any of event, total or subevent yields null, which the caller treats
            // as "no ES result".
            if (returnedJSON != null && returnedJSON.has("event") && returnedJSON.has("total") && returnedJSON.has("subevent")) {
                Long policy_id = Long.valueOf(String.valueOf(request.getAttribute("COMTYPE")));
                SortedMap policyMap = (SortedMap) request.getAttribute("policyMap");
                return PreReportModel.formatComplianceResult(returnedJSON, policyMap, policy_id);
            }
        } catch (Exception exception) {
            throw exception;
        }
        return null;
    }

}
