/*
 * Serves risk-analysis report views from a process-wide singleton. On first use it queries the
 * view tables for thirteen fixed reports, builds one RAReportView object per view by reflection,
 * and caches them in a static map keyed by view id. A lookup that misses the cache rebuilds the
 * whole map from the database. Request methods read VIEW_ID and usually USER_ID from a JSON
 * payload, fetch the cached view, set the user on it and hand the real data, graph, export or
 * attachment work to that view. Report-level calls instead query the views of one report, group
 * their ids by return type and describe each group.
 */
package com.calvodex.dsp.riskanalysis.component.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewUtil;
import com.calvodex.dsp.framework.component.reports.DashBoardInputManager;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.riskanalysis.datasource.PersistenceUtil;
import com.calvodex.dsp.riskanalysis.objects.reports.RAReportView;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RAReportViewManager {

    /**
     * Published through double-checked locking in getInstance; volatile makes the constructed
     * object, whose constructor has already filled the map, visible to threads that skip the lock.
     */
    private static volatile RAReportViewManager instance = null;

    /**
     * Cache from REPORT_VIEW_ID to its view object. loadAllViews replaces it wholesale, and it may
     * hold a null value for a view whose class could not be instantiated.
     */
    private static HashMap<Long, RAReportView> allViewsClassMap = null;
    private static Logger logger = Logger.getLogger("com.adventnet");

    /**
     * Looked up once during class initialisation, so any exception thrown by this lookup surfaces
     * when the class is first loaded rather than at call time.
     */
    public static final Long TAB_ID = (Long) DBObjectUtil.getUVHValues("DspTotalTabs", "DspTotalTabs:tab_id:6");

    public static RAReportViewManager getInstance() {
        if (instance == null) {
            synchronized (RAReportViewManager.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building the instance and loading the cache.
                if (instance == null) {
                    instance = new RAReportViewManager();
                }
            }
        }
        return instance;
    }

    private RAReportViewManager()
    {
        // The cache is filled eagerly, so lookups right after getInstance normally hit without
        // another query.
        loadAllViews();
    }

    private void loadAllViews()
    {
        try
        {
            // A fresh map is assigned before the query runs. If the query throws, the cache is
            // left empty rather than stale, and the next miss in getReportView tries a full load
            // again.
            allViewsClassMap = new HashMap<Long, RAReportView>();
            JSONArray viewList = RAReportViewManager.getAllViewDetails();
            if(viewList != null)
            {
                int len = viewList.length();
                for (int index = 0 ; index < len ; index++)
                {
                    JSONObject viewObject =  viewList.getJSONObject(index);
                    // CLASS_NAME must be present; get throws for a missing key, and the catch
                    // below then abandons the remaining views of the list.
                    String className = viewObject.get("CLASS_NAME").toString();
                    Long viewId = viewObject.getLong("REPORT_VIEW_ID");
                    // A view whose class fails to load is still stored with a null value, so
                    // containsKey is true for it and getReportView will not reload for that id.
                    allViewsClassMap.put(viewId, RAReportViewManager.loadReportViewClass(className, viewObject));
                }
            }
        }
        catch(Exception e)
        {
            // Failures are only logged; callers then see whichever views were put into the map
            // before the error.
            logger.log(Level.SEVERE, "Error while initializing the view ->", e);
        }
    }

    /**
     * Returns one JSON object per view of the thirteen RA reports, merging the view row with its
     * graph, table, popup, rule-set, input and parent report rows, all taken from a single query.
     */
    public static JSONArray getAllViewDetails() throws Exception
    {
        JSONArray allViewList = new JSONArray();
        // Each view is joined to its report and to five child tables; the lookups further down
        // check each child row for null, so a view is handled whether or not those tables hold a
        // row for it.
        Join join = new Join("DspReportViews", "DspReports",
                new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, 2);
        Join viewjoin = new Join("DspReportViews", "DspReportViewsGraph",
                new String[] { "REPORT_VIEW_ID" }, new String[] { "REPORT_VIEW_ID" }, 1);
        Join tableJoin = new Join("DspReportViews", "DspReportViewsTable",
                new String[] { "REPORT_VIEW_ID" }, new String[] { "REPORT_VIEW_ID" }, 1);
        Join ruleSetJoin = new Join("DspReportViews","DspReportViewRuleSetMapping",
                new String[] { "REPORT_VIEW_ID" }, new String[] { "REPORT_VIEW_ID" }, 1);
        Join popupViewjoin = new Join("DspReportViews", "DspReportViewsPopupView",
                new String[] { "REPORT_VIEW_ID" }, new String[] { "REPORT_VIEW_ID" }, 1);
        Join reportInputMapjoin = new Join("DspReportViews", "DspReportViewInputMapping",
                new String[] { "REPORT_VIEW_ID" }, new String[] { "REPORT_VIEW_ID" }, 1);
        Join reportInputjoin = new Join("DspReportViewInputMapping", "DspReportViewInputs",
                new String[] { "REPORT_INPUT_ID" }, new String[] { "REPORT_INPUT_ID" }, 1);
        // Selecting every column of every joined table puts all child rows into the returned
        // DataObject, where the loop below finds them again by key instead of issuing more
        // queries.
        Column column = Column.getColumn(null, "*");

        SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
        sq.addJoin(join);

        // The thirteen report ids are resolved from their UVH keys RA_1 to RA_13, and the criteria
        // below OR them together so only views of these reports are returned.
        Long reportID = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_1");
        Long reportID2 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_2");
        Long reportID3 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_3");
        Long reportID4 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_4");
        Long reportID5 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_5");
        Long reportID6 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_6");
        Long reportID7 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_7");
        Long reportID8 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_8");
        Long reportID9 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_9");
        Long reportID10 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_10");
        Long reportID11 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_11");
        Long reportID12 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_12");
        Long reportID13 = (Long) DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:RA_13");

        Criteria crit = new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID,0);
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID2,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID3,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID4,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID5,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID6,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID7,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID8,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID9,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID10,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID11,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID12,0));
        crit = crit.or(new Criteria(Column.getColumn("DspReports", "REPORT_ID"),reportID13,0));

        sq.setCriteria(crit);
        sq.addJoin(viewjoin);
        sq.addJoin(tableJoin);
        sq.addJoin(ruleSetJoin);
        sq.addJoin(popupViewjoin);
        sq.addJoin(reportInputMapjoin);
        sq.addJoin(reportInputjoin);

        sq.addSelectColumn(column);

        DataObject dObj = CommonUtil.getPersistence().get(sq);
        // An empty result yields an empty array, which loadAllViews treats as having no views.
        if (!dObj.isEmpty())
        {
            Iterator iter = dObj.getRows("DspReportViews");
            while (iter.hasNext())
            {
                // org.json drops a key when put is given null, so columns that are null in a row
                // are simply absent from this map.
                JSONObject viewDetailMap = new JSONObject();
                Row row = (Row) iter.next();
                viewDetailMap.put("REPORT_VIEW_ID", row.get("REPORT_VIEW_ID"));
                viewDetailMap.put("REPORT_VIEW_NAME", row.get("REPORT_VIEW_NAME"));
                viewDetailMap.put("REPORT_VIEW_DISPLAY_NAME", row.get("REPORT_VIEW_DISPLAY_NAME"));
                viewDetailMap.put("CLASS_NAME", row.get("CLASS_NAME"));
                viewDetailMap.put("CV_ID", row.get("CV_ID"));
                viewDetailMap.put("IS_CUSTOM_VIEW", row.get("IS_CUSTOM_VIEW"));
                viewDetailMap.put("DESCRIPTION", row.get("DESCRIPTION"));
                viewDetailMap.put("GROUP_BY", row.get("GROUP_BY"));
                viewDetailMap.put("PRIORITY", row.get("PRIORITY"));
                viewDetailMap.put("REPORT_ID", row.get("REPORT_ID"));
                viewDetailMap.put("RETURN_TYPE", row.get("RETURN_TYPE"));

                Criteria criteria = new Criteria(Column.getColumn("DspReportViewsGraph", "REPORT_VIEW_ID"),
                        row.get("REPORT_VIEW_ID"), 0);
                // Child rows are found in the already-fetched DataObject by REPORT_VIEW_ID; getRow
                // takes only one graph row per view.
                Row graphRow = dObj.getRow("DspReportViewsGraph", criteria);
                if(graphRow != null)
                {
                    viewDetailMap.put("GRAPH_ID", graphRow.get("GRAPH_ID"));
                    viewDetailMap.put("IS_DEFAULT_VIEW", graphRow.get("IS_DEFAULT_VIEW"));
                }

                criteria = new Criteria(Column.getColumn("DspReportViewsTable", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"),
                        0);
                Row tableRow = dObj.getRow("DspReportViewsTable", criteria);
                if(tableRow != null)
                {
                    viewDetailMap.put("TABLE_ID", tableRow.get("TABLE_ID"));
                    // When a view has both a graph row and a table row, the table row's
                    // IS_DEFAULT_VIEW overwrites the one from the graph row.
                    viewDetailMap.put("IS_DEFAULT_VIEW", tableRow.get("IS_DEFAULT_VIEW"));
                }

                criteria = new Criteria(Column.getColumn("DspReportViewsPopupView", "REPORT_VIEW_ID"),
                        row.get("REPORT_VIEW_ID"), 0);
                Row popupViewRow = dObj.getRow("DspReportViewsPopupView", criteria);
                if(popupViewRow != null)
                {
                    viewDetailMap.put("POPUP_VIEW_ID", popupViewRow.get("POPUP_VIEW_ID"));
                }

                criteria = new Criteria(Column.getColumn("DspReportViewInputMapping", "REPORT_VIEW_ID"),
                        row.get("REPORT_VIEW_ID"), 0);
                // A view can map to several inputs, so every mapping row is walked and resolved to
                // its INPUT_TYPE. Mappings whose input row is absent are skipped.
                Iterator reportInputIter = dObj.getRows("DspReportViewInputMapping", criteria);
                JSONArray reportInput = new JSONArray();
                while(reportInputIter.hasNext())
                {
                    Row reportInputMapRow = (Row) reportInputIter.next();
                    criteria = new Criteria(Column.getColumn("DspReportViewInputs", "REPORT_INPUT_ID"),
                            reportInputMapRow.get("REPORT_INPUT_ID"), 0);
                    Row reportInputRow = dObj.getRow("DspReportViewInputs", criteria);
                    if(reportInputRow != null)
                    {
                        reportInput.put(reportInputRow.get("INPUT_TYPE"));
                    }
                }
                // reportInput is always a constructed array here, so REPORT_INPUT_LIST is always
                // set, as an empty array when the view has no inputs.
                if(reportInput != null)
                {
                    viewDetailMap.put("REPORT_INPUT_LIST", reportInput);
                }
                criteria = new Criteria(Column.getColumn("DspReportViewRuleSetMapping", "REPORT_VIEW_ID"),
                         row.get("REPORT_VIEW_ID"), 0);
                Row ruleSetRow = dObj.getRow("DspReportViewRuleSetMapping",criteria);
                if(ruleSetRow != null)
                {
                    viewDetailMap.put("RULE_SET_ID", ruleSetRow.get("RULE_SET_ID"));
                }

                criteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"),
                        row.get("REPORT_ID"), 0);
                Row reportRow = dObj.getRow("DspReports",criteria);
                if(reportRow != null)
                {
                    viewDetailMap.put("REPORT_DISPLAY_NAME", reportRow.get("REPORT_DISPLAY_NAME"));
                    viewDetailMap.put("REPORT_NAME", reportRow.get("REPORT_NAME"));
                    // When the report row is found, its DESCRIPTION replaces the view's own
                    // DESCRIPTION stored above.
                    viewDetailMap.put("DESCRIPTION", reportRow.get("DESCRIPTION"));
                }


                // Every view gets the same one-element TABLE_LIST naming DLPIncidents.
                JSONArray tablenames = new JSONArray();
                tablenames.put("DLPIncidents");
                viewDetailMap.put("TABLE_LIST",tablenames);

                allViewList.put(viewDetailMap);
            }
        }
        return allViewList;
    }

    // Instantiates the view class through its first public constructor, passing the view details.
    private static RAReportView loadReportViewClass(String className, JSONObject dataMap)
    {
        try
        {
            // className comes from the CLASS_NAME column, so it must name a fully qualified class
            // on the classpath whose constructor accepts the view's JSONObject.
            Class viewClass = Class.forName(className);
            // getConstructors returns public constructors in no specified order, so the view class
            // is expected to declare a single public one. Any failure, including a failed cast, is
            // printed and yields null.
            Constructor constructor = viewClass.getConstructors()[0];
            return ((RAReportView) constructor.newInstance(dataMap));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    private RAReportView getReportView(Long viewID)
    {
        // A miss reloads every view from the database, not just the requested one. A null id skips
        // the reload, and HashMap.get then returns null because no null key is ever stored.
        if(viewID != null && !allViewsClassMap.containsKey(viewID))
        {
            loadAllViews();
        }
        // This is still null when the id is not among the views of the thirteen reports or when
        // its class could not be built.
        return allViewsClassMap.get(viewID);
    }

    private RAReportView getReportView(Long viewID, Long userID)
    {
        RAReportView reportView = getReportView(viewID);
        // The cached view is shared by every caller, so this sets the user on that shared
        // instance. viewID must resolve to a loaded view, because the result is dereferenced here.
        reportView.setUserID(userID);
        return reportView;
    }

    public JSONObject getReportDetails(JSONObject jsonData) throws Exception
    {
        JSONObject reportInfo = new JSONObject();
        // UVH_REPORT_ID is the suffix of the UVH key; for example, RA_3 resolves through
        // DspReports:REPORT_ID:RA_3.
        String uvhReportID = (String) jsonData.get("UVH_REPORT_ID");
        Long reportID = (Long)DBObjectUtil.getUVHValues("DspReports","DspReports:REPORT_ID:"+uvhReportID);

        // getViewIdForReports never returns null; for a report with views it holds the four id
        // arrays read below.
        JSONObject viewIDsDetail =  getViewIdForReports(reportID);
        if(viewIDsDetail != null)
        {
            JSONArray viewArray = viewIDsDetail.getJSONArray("graphViewIDs");
            reportInfo.put("GRAPH_VIEW", getViewDetails(viewArray));

            viewArray  = viewIDsDetail.getJSONArray("tableViewIDs");
            reportInfo.put("TABLE_VIEW", getViewDetails(viewArray));

            viewArray = viewIDsDetail.getJSONArray("plainViewIDs");
            reportInfo.put("PLAIN_VIEW", getViewDetails(viewArray));

            viewArray = viewIDsDetail.getJSONArray("allViewIDs");
            // Inputs are keyed by view id across all views of the report, whatever their return
            // type.
            reportInfo.put("REPORT_INPUT_MAP", getViewInputs(viewArray));
        }

        return reportInfo;
    }

    /**
     * Queries the views of one report sorted on PRIORITY and splits their ids by RETURN_TYPE into
     * graph ids, table ids, and plain ids for every other type. allViewIDs keeps every id in the
     * same order. For views typed graph, table and a third type, each array gets one id and
     * allViewIDs gets all three.
     */
    private JSONObject getViewIdForReports(Long reportID) throws Exception {
        JSONObject reportViewDetails = new JSONObject();
        JSONArray viewIdsForGraph = new JSONArray();
        JSONArray viewIdsForTable = new JSONArray();
        JSONArray viewIdsForPlain = new JSONArray();
        JSONArray allViewIds = new JSONArray();

        Criteria criteria = new Criteria(Column.getColumn("DspReportViews", "REPORT_ID"),
                reportID, 0);
        Column column  = Column.getColumn(null, "*");
        SortColumn sortColumn = new SortColumn(Column.getColumn("DspReportViews", "PRIORITY"), Boolean.TRUE);

        SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
        sq.addSelectColumn(column);
        sq.addSortColumn(sortColumn);
        sq.setCriteria(criteria);
        DataObject dObj =  CommonUtil.getPersistence().get(sq);

        if(!dObj.isEmpty())
        {
            Iterator rows = dObj.getRows("DspReportViews");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // RETURN_TYPE must be non-null on every view row, because equals is called on it
                // directly.
                if (row.get("RETURN_TYPE").equals(ReportViewConstants.ReturnType.GRAPH_VIEW))
                {
                    viewIdsForGraph.put(row.get("REPORT_VIEW_ID"));
                }
                else if(row.get("RETURN_TYPE").equals(ReportViewConstants.ReturnType.TABLE_VIEW))
                {
                    viewIdsForTable.put(row.get("REPORT_VIEW_ID"));
                }
                else
                {
                    viewIdsForPlain.put(row.get("REPORT_VIEW_ID"));
                }
                allViewIds.put(row.get("REPORT_VIEW_ID"));
            }
                // The arrays are stored only when the report has at least one view; otherwise the
                // returned object is empty.
                reportViewDetails.put("graphViewIDs", viewIdsForGraph);
                reportViewDetails.put("tableViewIDs", viewIdsForTable);
                reportViewDetails.put("plainViewIDs", viewIdsForPlain);
                reportViewDetails.put("allViewIDs", allViewIds);
        }

        return reportViewDetails;
    }

    /**
     * Maps each view id, as a string key, to the input list InputManager builds for it, passing
     * null as the second argument.
     */
    private JSONObject getViewInputs(JSONArray viewArray) throws JSONException, Exception
    {
        JSONObject viewInputdetails = new JSONObject();
        if(viewArray != null)
         {
             for(int index = 0; index < viewArray.length(); index++)
             {
                  viewInputdetails.put(viewArray.get(index).toString(), InputManager.getReportInputListMap(Long.valueOf(viewArray.getLong(index)), null));
             }
         }
        return viewInputdetails;
    }

    /**
     * Describes each id from the cached view objects, keeping the priority order of the input
     * array. An id missing from the cache triggers a full reload, and each id must resolve to a
     * view because the result is dereferenced directly.
     */
    private JSONArray getViewDetails(JSONArray viewIDs) throws JSONException
    {
        JSONArray viewDetailsArray = new JSONArray();
        if(viewIDs != null)
        {
            for (int index = 0 ; index < viewIDs.length() ; index++)
            {
                RAReportView reportView = getReportView(Long.valueOf(viewIDs.getLong(index)));
                JSONObject viewDetail = new JSONObject();
                viewDetail.put("OBJECT_ID", reportView.getViewID());
                viewDetail.put("OBJECT_NAME", reportView.getViewName());
                viewDetail.put("RETURN_TYPE", reportView.getViewReturnType());
                viewDetail.put("IS_DEFAULT_VIEW", reportView.getIsCustomView());
                viewDetailsArray.put(viewDetail);
            }
        }
        return viewDetailsArray;
    }

    /**
     * Collects the report-independent choices the client needs: time periods, dashboard time
     * periods, the rule sets of type RA_REPORT_FILTER converted to JSON, and the default file
     * server.
     */
    public JSONObject getViewInputData() throws Exception
    {
        JSONObject inputDetails = new JSONObject();

        inputDetails.put("TIME_PERIOD_MAP", InputManager.getTimePeriodMap());
        inputDetails.put("DASHBOARD_TIME_PERIOD_MAP", DashBoardInputManager.getInstance().getAllDashBoardTimePeriod());
        inputDetails.put("FILTER", ServerUtil.getInstance().mapToJSONObject(RulesManager.getInstance().getRuleSets(null, "RA_REPORT_FILTER")));
        inputDetails.put("DEFAULT_FILE_SERVER", PersistenceUtil.getDefaultFileServer());

        return inputDetails;
    }

    /**
     * VIEW_ID, RETURN_TYPE and USER_ID are all required, since getLong throws on a missing key. A
     * return type other than table or graph returns an empty object without asking the view.
     */
    public JSONObject getViewResult(JSONObject jsonData) throws Exception
    {
        JSONObject viewResult  = new JSONObject();
        Long viewID = jsonData.getLong("VIEW_ID");
        Long returnType = jsonData.getLong("RETURN_TYPE");
        Long userId = jsonData.getLong("USER_ID");
        RAReportView reportView = getReportView(viewID,userId);
        if(returnType != null && returnType.equals(ReportViewConstants.ReturnType.TABLE_VIEW))
        {
            viewResult = reportView.getViewData(jsonData,ReportViewConstants.ReturnType.TABLE_VIEW);
        }
        else if(returnType != null && returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW))
        {
            viewResult = reportView.getViewData(jsonData,ReportViewConstants.ReturnType.GRAPH_VIEW);
        }
        return viewResult;
    }

    /**
     * This and the following entry points share one pattern: read VIEW_ID and USER_ID, set the
     * user on the cached view, and pass the whole payload to the view's matching operation.
     */
    public JSONObject getRuleGraphResult(JSONObject jsonData) throws Exception
    {
        Long viewID = jsonData.getLong("VIEW_ID");
        Long userId = jsonData.getLong("USER_ID");
        RAReportView reportView = getReportView(viewID,userId);
        JSONObject viewResult = reportView.getRuleGraphData(jsonData);
        return viewResult;
    }

    public JSONObject getDataSourceGraphResult(JSONObject jsonData) throws Exception
    {
        Long viewID = jsonData.getLong("VIEW_ID");
        Long userId = jsonData.getLong("USER_ID");
        RAReportView reportView = getReportView(viewID,userId);
        JSONObject viewResult = reportView.getDataSourceGraphData(jsonData);
        return viewResult;
    }

    public JSONObject getTopServerTableResult(JSONObject jsonData) throws Exception
    {
        Long viewID = jsonData.getLong("VIEW_ID");
        Long userId = jsonData.getLong("USER_ID");
        RAReportView reportView = getReportView(viewID,userId);
        JSONObject viewResult = reportView.getTopServerTableData(jsonData);
        return viewResult;
    }

    public HashMap getIncidentDetails(JSONObject jsonData) throws Exception
    {
        Long viewID = jsonData.getLong("VIEW_ID");
        Long userId = jsonData.getLong("USER_ID");
        // INCIDENT_ID must be present and numeric for getLong to succeed; the view reads what it
        // needs from jsonData itself.
        Long incidentId = jsonData.getLong("INCIDENT_ID");
        RAReportView reportView = getReportView(viewID,userId);
        return reportView.getIncidentDetails(jsonData);
    }

    public void exportView(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception
    {
        Long viewID = jsonData.getLong("VIEW_ID");
        Long userId = jsonData.getLong("USER_ID");
        RAReportView reportView = getReportView(viewID,userId);
        // The view writes the export through the servlet response itself, so nothing is returned
        // here.
        reportView.exportViewData(request,response,jsonData);
    }

    /**
     * Unlike the other entry points, USER_ID is optional here; when it is absent, the shared
     * view's user is set to null.
     */
    public RAReportView getReportview(JSONObject jsonData) throws Exception
    {
        Long viewID = jsonData.getLong("VIEW_ID");
        Long userId = null;
        if(jsonData.has("USER_ID"))
        {
            userId = jsonData.getLong("USER_ID");
        }
        RAReportView reportView = getReportView(viewID,userId);
        return reportView;
    }

    public JSONObject setAttachment( HttpServletRequest request,  HttpServletResponse response, JSONObject jsonData) throws Exception
    {
        Long viewID = jsonData.getLong("VIEW_ID");
        Long userId = jsonData.getLong("USER_ID");
        RAReportView reportView = getReportView(viewID,userId);
        return reportView.setAttachment(jsonData);
    }

    /**
     * Builds the copied report data through FileAuditReportViewUtil and persists it with add. The
     * view cache is not refreshed here, so any new views reach it only through a later cache miss.
     */
    public void cloneReport(Long reportID) throws Exception
    {
       DataObject dObj = FileAuditReportViewUtil.cloneDspReports(reportID);
       CommonUtil.getPersistence().add(dObj);
    }
}
