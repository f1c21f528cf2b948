/*
 * Builds the JSON for a global dashboard and for per-server dashboards, and adds, removes and
 * resets the graphs a user has pinned to them. Global graphs are computed live: each stored view
 * row is run through its report view once for each of its two time periods. Server graphs instead
 * read precomputed data from DspServerDashboardGraphData. That table is filled by
 * runServerDashBoardSchedule through updateServerDashBoardGraph, which addServerDashBoard starts
 * on a background thread for a newly added graph. toMap and toList turn the stored JSON text back
 * into nested maps and lists for the report views.
 */
package com.calvodex.dsp.fileaudit.component.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewManager;
import com.calvodex.dsp.fileaudit.objects.reports.DspReportView;
import com.calvodex.dsp.framework.component.reports.DashBoardInputManager;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashBoardManager {
    private static Logger logger = Logger.getLogger(DashBoardManager.class.getName());

    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that reads a
     * non-null instance also sees it fully constructed.
     */
    private static volatile DashBoardManager instance = null;

    /**
     * The outer null check avoids taking the lock once the instance exists. The inner check stops
     * two threads that both saw null from each creating an instance.
     */
    public static DashBoardManager getInstance() {
        if (instance == null) {
            synchronized (DashBoardManager.class) {
                if (instance == null) {
                    instance = new DashBoardManager();
                }
            }
        }
        return instance;
    } 
    /**
     * Private so that getInstance is the only way to obtain the single shared instance, which
     * holds no per-call state.
     */
    private DashBoardManager() {
    }
    /**
     * Returns one JSON object per stored view row, each carrying graph data for two time-period
     * tabs. Each row needs TIME_PERIOD_ID_1 and TIME_PERIOD_ID_2 and the timePeriod1 and
     * timePeriod2 maps, or a NullPointerException ends the whole call. With no rows an empty array
     * is returned and no audit entry is written.
     */
    public JSONArray getGlobalDashBoardData(Long domainID, Long dashboardID, Long user_id, HttpServletRequest request) throws Exception {
        JSONArray dashBoardData = new JSONArray();
        ArrayList<HashMap<String, Object>> globalViewsList = DashBoardUtil.getDomainDashBoardDataFromDb(user_id, dashboardID);
        if(globalViewsList!=null && !globalViewsList.isEmpty()) {
            Iterator iter = globalViewsList.iterator();
            while (iter.hasNext()) {
                JSONObject dashboardDataMap = new JSONObject();
                JSONObject graphData = new JSONObject();
                HashMap<String, Object> globalViewMap = (HashMap<String, Object>) iter.next();
                // The user id from the caller, not one from the row, goes into the report input.
                Long viewID = (Long) globalViewMap.get("VIEW_ID");
                Long userID = user_id;
                JSONObject jsonData=new JSONObject();
                jsonData.put("VIEW_ID", viewID);
                jsonData.put("USER_ID", userID);
                jsonData.put("SOURCE_ID", domainID);
                // The period id becomes the key in dataMap. For example, ids 3 and 5 give dataMap
                // {"3": ..., "5": ...}, and defaultTabs 3 makes the client open the first tab.
                Long timePeriod = (Long) globalViewMap.get("TIME_PERIOD_ID_1");
                JSONObject timePeriodObj = new JSONObject();
                timePeriodObj.put("TIME_PERIOD", convertToTabsObject((HashMap<String, Object>) globalViewMap.get("timePeriod1")));
                jsonData.put("REPORT_INPUT", timePeriodObj);
                
                // jsonData is reused for both periods, and only REPORT_INPUT is replaced between
                // them, so the view is looked up again with the second period's input.
                DspReportView reportView = FileAuditReportViewManager.getInstance().getReportview(jsonData);
                JSONObject data = reportView.getViewData(jsonData);
                graphData.put(timePeriod.toString(), data);
                
                timePeriod = (Long) globalViewMap.get("TIME_PERIOD_ID_2");
                timePeriodObj = new JSONObject();
                timePeriodObj.put("TIME_PERIOD", convertToTabsObject((HashMap<String, Object>) globalViewMap.get("timePeriod2")));
                jsonData.put("REPORT_INPUT", timePeriodObj);
                
                reportView = FileAuditReportViewManager.getInstance().getReportview(jsonData);
                data = reportView.getViewData(jsonData);
                graphData.put(timePeriod.toString(), data);
                JSONArray graphTitle = new JSONArray();
                // The title and the viewSize below both come from the view fetched for the second
                // period.
                graphTitle.put(reportView.getViewNameAsJSONObj());
                JSONArray tabs = new JSONArray();
                tabs.put(convertToTabsObject((HashMap<String, Object>) globalViewMap.get("timePeriod1")));
                tabs.put(convertToTabsObject((HashMap<String, Object>) globalViewMap.get("timePeriod2")));
                dashboardDataMap.put("DASHBOARD_ID", globalViewMap.get("DOMAIN_DASHBOARD_ID"));
                dashboardDataMap.put("defaultTabs", globalViewMap.get("TIME_PERIOD_ID_1"));
                dashboardDataMap.put("dataMap", graphData);
                dashboardDataMap.put("hasMultiGraph", Boolean.TRUE);
                dashboardDataMap.put("tabs", tabs);
                dashboardDataMap.put("graphTitle", graphTitle);
                dashboardDataMap.put("viewSize", reportView.getViewSize());
                dashBoardData.put(dashboardDataMap);
            }
        // Written once per call, after all rows, and only when at least one row was found.
        JSONObject jsonData=new JSONObject();
        jsonData.put("SOURCE_ID", domainID);
        jsonData.put("HTTP_REQUEST", request);
        FileAuditReportViewManager.getInstance().storeInternalAuditing(jsonData, "fap.auditreport.view.name.global_overview");
        }
        return dashBoardData;
    }
    /**
     * Copies the id and display name twice, under OBJECT_ID/OBJECT_NAME and under
     * TIME_PERIOD_ID/DISPLAY_NAME, so one object serves both as a client tab and as a TIME_PERIOD
     * report input. A null map throws NullPointerException.
     */
    private JSONObject convertToTabsObject(HashMap<String,Object> timePeriodObj) throws Exception{
        
        JSONObject tabsObj=new JSONObject();
        tabsObj.put("OBJECT_ID", timePeriodObj.get("TIME_PERIOD_ID"));
        tabsObj.put("OBJECT_NAME", timePeriodObj.get("DISPLAY_NAME"));
        tabsObj.put("TIME_PERIOD_ID", timePeriodObj.get("TIME_PERIOD_ID"));
        tabsObj.put("DISPLAY_NAME", timePeriodObj.get("DISPLAY_NAME"));
        tabsObj.put("ALIAS_NAME", timePeriodObj.get("ALIAS_NAME"));
        tabsObj.put("INPUT_TYPE", "TIME_PERIOD");
        return tabsObj;
    }
    /**
     * Server variant of the global method. It runs no live query: for each row it reads the stored
     * graph for (server, view, period) and converts it with rawListToEmberGraphFormat. If nothing
     * is stored yet, an empty map is converted.
     */
    public JSONArray getServerDashBoardData(Long serverID, Long dashboardID, Long user_id, HttpServletRequest request) throws Exception {
        JSONArray dashBoardData = new JSONArray();
        ArrayList<HashMap<String, Object>> serverViewList = DashBoardUtil.getServerDashBoardDataFromDb(serverID, user_id, dashboardID);
        if(serverViewList!=null && !serverViewList.isEmpty()) {
            Iterator iter = serverViewList.iterator();
            while (iter.hasNext()) {
                JSONObject dashboardDataMap = new JSONObject();
                JSONObject graphData = new JSONObject();
                HashMap<String, Object> serverViewMap = (HashMap<String, Object>) iter.next();
                Long viewID = (Long) serverViewMap.get("VIEW_ID");
                Long userID = user_id;  
                JSONObject additionalInfo = new JSONObject();
                // ADDITION_INFO is parsed only when its text starts with "{"; otherwise the empty
                // object is kept. Text that starts with "{" but is not valid JSON throws, and that
                // aborts the whole call.
                if(serverViewMap.get("ADDITION_INFO")!=null && serverViewMap.get("ADDITION_INFO").toString().startsWith("{")) {
                    additionalInfo = new JSONObject(serverViewMap.get("ADDITION_INFO").toString());
                }
                JSONObject jsonData=new JSONObject();
                jsonData.put("VIEW_ID", viewID);
                jsonData.put("USER_ID", userID);
                Long timePeriod = (Long) serverViewMap.get("TIME_PERIOD_ID_1");
                JSONObject timePeriodObj = new JSONObject();
                timePeriodObj.put("TIME_PERIOD", convertToTabsObject((HashMap<String, Object>) serverViewMap.get("timePeriod1")));
                jsonData.put("REPORT_INPUT", timePeriodObj);
                
                DspReportView reportView = FileAuditReportViewManager.getInstance().getReportview(jsonData);
                // Reads the data saved by updateServerDashBoardGraph rather than recomputing it.
                HashMap<String, Object> storedValue = getServerDashBoardGraphData(viewID, timePeriod, serverID);
                JSONObject data = reportView.rawListToEmberGraphFormat(storedValue, user_id);
                graphData.put(timePeriod.toString(), data);
                
                timePeriod = (Long) serverViewMap.get("TIME_PERIOD_ID_2");
                timePeriodObj = new JSONObject();
                timePeriodObj.put("TIME_PERIOD", convertToTabsObject((HashMap<String, Object>) serverViewMap.get("timePeriod1")));
                jsonData.put("REPORT_INPUT", timePeriodObj);
                
                reportView = FileAuditReportViewManager.getInstance().getReportview(jsonData);
                // Stored data is keyed by the second period id, which also keys this entry in
                // dataMap.
                storedValue = getServerDashBoardGraphData(viewID, timePeriod, serverID);
                data = reportView.rawListToEmberGraphFormat(storedValue, user_id);
                
                graphData.put(timePeriod.toString(), data);
                JSONArray graphTitle = new JSONArray();
                graphTitle.put(reportView.getViewNameAsJSONObj());
                JSONArray tabs = new JSONArray();
                tabs.put(convertToTabsObject((HashMap<String, Object>) serverViewMap.get("timePeriod1")));
                tabs.put(convertToTabsObject((HashMap<String, Object>) serverViewMap.get("timePeriod2")));
                dashboardDataMap.put("DASHBOARD_ID", serverViewMap.get("SERVER_DASHBOARD_ID"));
                dashboardDataMap.put("defaultTabs", serverViewMap.get("TIME_PERIOD_ID_1"));
                dashboardDataMap.put("dataMap", graphData);
                dashboardDataMap.put("hasMultiGraph", Boolean.TRUE);
                dashboardDataMap.put("tabs", tabs);
                dashboardDataMap.put("graphTitle", graphTitle);
                dashboardDataMap.put("viewSize", reportView.getViewSize());
                // Passed back unchanged so the client receives the per-graph settings it saved.
                dashboardDataMap.put("ADDITION_INFO", additionalInfo);
                dashBoardData.put(dashboardDataMap);
            }
            // One audit entry per call, made only when the server had at least one graph row.
            JSONObject jsonData=new JSONObject();
            jsonData.put("HTTP_REQUEST",request);
            jsonData.put("SERVER_ID", serverID);
            FileAuditReportViewManager.getInstance().storeInternalAuditing(jsonData, "fap.config.serverOverview");
        }
        return dashBoardData;
    }

    /**
     * Matches on server, view and period together and uses only the first matching row. Its
     * GRAPH_DATA must be JSON object text. When no row matches, the empty map is returned, and
     * callers convert it as a graph with no data.
     */
    public HashMap<String, Object> getServerDashBoardGraphData(Long viewID, Long timePeriodId, Long serverId) throws Exception {
        HashMap<String, Object> graphData = new HashMap<>();
        
        Criteria criteria = new Criteria(Column.getColumn("DspServerDashboardGraphData", "SERVER_ID"), serverId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("DspServerDashboardGraphData", "VIEW_ID"), viewID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("DspServerDashboardGraphData", "TIME_PERIOD_ID"), timePeriodId, QueryConstants.EQUAL));
        ArrayList<HashMap<String, Object>> graphDataFromDb = CommonDBUtils.getTableValues("DspServerDashboardGraphData", criteria);
        if(!graphDataFromDb.isEmpty()) {
            Iterator iter = graphDataFromDb.iterator();
            if(iter.hasNext()) {
                HashMap<String, Object> valueMap = (HashMap<String, Object>) iter.next();
                JSONObject values = new JSONObject(valueMap.get("GRAPH_DATA").toString());
                graphData = toMap(values);
            }
        }
        return graphData;
    }

    /**
     * Keys missing from jsonData are passed on as null. On success the map from DashBoardUtil is
     * returned as is. statusMap, with STATUS false and DASHBOARD_ID -1, is returned only when an
     * exception is caught.
     */
    public HashMap<String,Object> deleteDomainDashBoard(JSONObject jsonData,Long userID) {
        HashMap<String,Object> statusMap=new HashMap();
        try {
            statusMap.put("STATUS", Boolean.TRUE);
            statusMap.put("DASHBOARD_ID", -1L);
            Long dashBoardID = null;
            Long viewID = null;
            if(jsonData.has("DASHBOARD_ID")) {
                dashBoardID = jsonData.getLong("DASHBOARD_ID");
            }
            if(jsonData.has("VIEW_ID")) {
                viewID = jsonData.getLong("VIEW_ID");
            }
            // Returning here means the STATUS true set above never reaches the caller.
            return DashBoardUtil.deleteDomainDashBoard(dashBoardID, viewID, userID);
        }
        catch(JSONException ex) {
            statusMap.put("STATUS", Boolean.FALSE);
            ex.printStackTrace();
        }
        catch (Exception e) {
            statusMap.put("STATUS", Boolean.FALSE);
            e.printStackTrace();
        }
        return statusMap;
    }

    /**
     * The time period defaults to 1 when REPORT_INPUT or its dashboard_time_period key is absent.
     * A REPORT_INPUT that is not a JSON object raises ClassCastException, which the generic catch
     * turns into STATUS false.
     */
    public HashMap<String,Object> addDomainDashBoard(JSONObject jsonData,Long userID) {
        HashMap<String,Object> statusMap=new HashMap();
        try {
            statusMap.put("STATUS", Boolean.TRUE);
            statusMap.put("DASHBOARD_ID", -1L);
            Long timePeriodID = 1L;
            Long viewID = null;
            String additionalData = null;
            if(jsonData.has("VIEW_ID")) {
                viewID = jsonData.getLong("VIEW_ID");
            }
            if(jsonData.has("REPORT_INPUT")) {
                JSONObject additonalInfo = (JSONObject) jsonData.get("REPORT_INPUT"); 
                // For example, REPORT_INPUT {"dashboard_time_period": 4} stores the graph with
                // period 4.
                if(additonalInfo.has("dashboard_time_period")) {
                    timePeriodID = additonalInfo.getLong("dashboard_time_period");
                }
                additionalData = additonalInfo.toString();
            }
            HashMap<String,Object> resultMap = DashBoardUtil.addDomainDashBoard(viewID, userID, timePeriodID);
            return resultMap;
        }
        catch(JSONException ex) {
            statusMap.put("STATUS", Boolean.FALSE);
            ex.printStackTrace();
        }
        catch (Exception e) {
            statusMap.put("STATUS", Boolean.FALSE);
            e.printStackTrace();
        }
        return statusMap;
    }

    /**
     * Same pattern as deleteDomainDashBoard: absent ids go through as null, and the fallback
     * statusMap is returned only on an exception.
     */
    public HashMap<String,Object> deleteServerDashBoard(JSONObject jsonData,Long userID) {
         HashMap<String,Object> statusMap=new HashMap();
        try {
            statusMap.put("STATUS", Boolean.TRUE);
            statusMap.put("DASHBOARD_ID", -1L);
            Long dashBoardID = null;
            Long serverId = null;
            Long viewId = null;
            if(jsonData.has("DASHBOARD_ID")) {
                dashBoardID = jsonData.getLong("DASHBOARD_ID");
            }
            if(jsonData.has("SERVER_ID")) {
                serverId = jsonData.getLong("SERVER_ID");
            }
            if(jsonData.has("VIEW_ID")) {
                viewId = jsonData.getLong("VIEW_ID");
            }
            return DashBoardUtil.deleteServerDashBoard(serverId, viewId, userID, dashBoardID);
        }
        catch(JSONException ex) {
            statusMap.put("STATUS", Boolean.FALSE);
            ex.printStackTrace();
        }
        catch (Exception e) {
            statusMap.put("STATUS", Boolean.FALSE);
            e.printStackTrace();
        }
        return statusMap;
    }

    /**
     * Adds the graph, then fills its stored data asynchronously. REPORT_INPUT serialised as text
     * is passed along as the additional data, and its dashboard_time_period selects the time
     * period, defaulting to 1.
     */
    public HashMap<String,Object> addServerDashBoard(JSONObject jsonData,Long userID) {
        HashMap<String,Object> statusMap=new HashMap();
        try {
            statusMap.put("STATUS", Boolean.TRUE);
            statusMap.put("DASHBOARD_ID", -1L);
            Long timePeriodID = 1L;
            Long serverId = null;
            Long viewId = null;
            String additionalData = null;
            if(jsonData.has("SERVER_ID")) {
                serverId = jsonData.getLong("SERVER_ID");
            }
            if(jsonData.has("VIEW_ID")) {
                viewId = jsonData.getLong("VIEW_ID");
            }
            if(jsonData.has("REPORT_INPUT")) {
                JSONObject additonalInfo = (JSONObject) jsonData.get("REPORT_INPUT"); 
                if(additonalInfo.has("dashboard_time_period")) {
                    timePeriodID = additonalInfo.getLong("dashboard_time_period");
                }
                additionalData = additonalInfo.toString();
            }
            final HashMap<String,Object> resultMap = DashBoardUtil.addServerDashBoard(serverId, viewId, userID, timePeriodID, additionalData);
           // Populate the new dashboard's graph data in the background
           Thread t = new Thread(new Runnable(){
            
            // The caller gets resultMap back before this thread finishes. Until it does,
            // getServerDashBoardData finds no stored row for the new graph and shows it empty. The
            // thread runs only when DashBoardUtil reported IS_ADDED true, and it is never joined;
            // failures are only logged.
            @Override
            public void run() {
                try {
                    if(resultMap != null && resultMap.containsKey("IS_ADDED") && (Boolean) resultMap.get("IS_ADDED")) {
                        Long dashboardID = (Long) resultMap.get("DASHBOARD_ID");
                        // SERVER_ID is read from the request again. If it is absent, getLong
                        // throws here and the refresh is skipped after logging.
                        Long serverID = jsonData.getLong("SERVER_ID");
                        logger.log(Level.INFO, "Started getting data for server dashboard where serverID- {0} and dashboardID -{1}", new Object[]{serverID, dashboardID});
                        // Passing the new DASHBOARD_ID limits the refresh to this one graph
                        // instead of every graph on the server.
                        DashBoardManager.getInstance().runServerDashBoardSchedule(serverID, dashboardID);
                        logger.log(Level.INFO, "completed getting data for server dashboard where serverID- {0} and dashboardID -{1}", new Object[]{serverID, dashboardID});
                    }
                }
                catch (Exception e) {
                   logger.log(Level.SEVERE, "Error while getting dashboard data for server dashboard", e);
                }
            }
        });
       t.start();
            return resultMap;
        }
        catch(JSONException ex) {
            statusMap.put("STATUS", Boolean.FALSE);
            ex.printStackTrace();
        }
        catch (Exception e) {
            statusMap.put("STATUS", Boolean.FALSE);
            e.printStackTrace();
        }
        return statusMap;
      }

     /**
      * With a null dashBoardID every graph of the server is refreshed; otherwise only the matching
      * graph is. Each graph row is refreshed for both concrete periods of its dashboard period. An
      * exception stops the remaining rows and returns false. A failure inside
      * updateServerDashBoardGraph returns false there but does not stop this loop.
      */
     public Boolean runServerDashBoardSchedule(Long serverID,Long dashBoardID) {
         Criteria criteria= new Criteria(Column.getColumn("DspServerDashboardGraph", "SERVER_ID"), serverID, QueryConstants.EQUAL);
         if(dashBoardID != null) {
             criteria = criteria.and(new Criteria(Column.getColumn("DspServerDashboardGraph", "SERVER_DASHBOARD_ID"), dashBoardID, QueryConstants.EQUAL));
         }
         try {
            ArrayList<HashMap<String, Object>> tableDetails = CommonDBUtils.getTableValues("DspServerDashboardGraph", criteria);
            Iterator iter = tableDetails.iterator();
            while (iter.hasNext()) {
                HashMap<String, Object> domainData = (HashMap<String, Object>) iter.next();
                Long timePeriodId = (Long) domainData.get("DASHBOARD_TIMEPERIOD_ID");
                Long viewID = (Long) domainData.get("VIEW_ID");
                Integer days = null;
                // Unlike the reading side, this parse has no "{" check, so non-JSON text throws
                // and ends the loop. For example, {"days":"30"} yields days 30.
                if(domainData.get("ADDITION_INFO") != null) {
                   JSONObject additionalData = new JSONObject(domainData.get("ADDITION_INFO").toString());
                   if(additionalData != null && additionalData.has("days")) {
                       days = Integer.parseInt(additionalData.get("days").toString());
                   }
                }
                // A dashboard time period resolves to two concrete period ids, TIME_PERIOD_ID_1
                // and TIME_PERIOD_ID_2, which are the same keys the read side uses for its two
                // tabs.
                HashMap<String,Object> timePeriodDetails = DashBoardInputManager.getInstance().getDashBoardTimePeriod(timePeriodId);
                Long timePeriod = (Long) timePeriodDetails.get("TIME_PERIOD_ID_1");
                updateServerDashBoardGraph(serverID, timePeriod, viewID, days);
                timePeriod = (Long) timePeriodDetails.get("TIME_PERIOD_ID_2");
                updateServerDashBoardGraph(serverID, timePeriod, viewID, days);
            }
         }
         catch(Exception e) {
           e.printStackTrace();
           return Boolean.FALSE;
         }
         return Boolean.TRUE;
     }

    /**
     * Builds {"TIME_PERIOD": {ALIAS_NAME, TIME_PERIOD_ID, INPUT_TYPE}} from the first
     * DspTimePeriod row for the id. An empty object is returned when no row matches or the query
     * fails, and the failure is only printed.
     */
    private JSONObject getInputParamsJson(Long timePeriodId) {
        JSONObject inputParams = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("DspTimePeriod", "TIME_PERIOD_ID"), timePeriodId, QueryConstants.EQUAL);
        try {
            ArrayList<HashMap<String, Object>> timePerioddetails = CommonDBUtils.getTableValues("DspTimePeriod", criteria);
            if(!timePerioddetails.isEmpty()) {
              HashMap<String, Object> details = timePerioddetails.get(0);
              String aliasName = (String) details.get("ALIAS_NAME");
              JSONObject timePeriodObject = new JSONObject();
              timePeriodObject.put("ALIAS_NAME", aliasName);
              timePeriodObject.put("TIME_PERIOD_ID", timePeriodId);
              timePeriodObject.put("INPUT_TYPE", "TIME_PERIOD");
              inputParams.put("TIME_PERIOD", timePeriodObject);
            }
        }
        catch(Exception e) {
          e.printStackTrace();
        }
        return inputParams;
    }

    /**
     * Computes a view's raw data with a limit of 20 and saves it as text for the server, view and
     * period. With a null viewID, or a null result from the view, the text of an empty JSON object
     * is saved. Returns false only when an exception is caught.
     */
    public Boolean updateServerDashBoardGraph(Long serverID, Long timePeriodId, Long viewID, Integer days) {
        JSONObject graphDetails = new JSONObject();
        String graphData = graphDetails.toString();
        try {
            JSONObject inputParams = new JSONObject();
            JSONObject reportInput = new JSONObject();
            
            if(timePeriodId != null) {
                reportInput = getInputParamsJson(timePeriodId);
            }
            // For example, days 30 adds {"DAYS": {"VALUE": 30}} to REPORT_INPUT. This is added
            // even without a time period, in which case DAYS is the only input.
            if(days != null) {
                JSONObject daysObject = new JSONObject();
                daysObject.put("VALUE", days.longValue());
                reportInput.put("DAYS", daysObject);
            }
            inputParams.put("REPORT_INPUT", reportInput);
            inputParams.put("VIEW_ID", viewID);
            inputParams.put("SERVER_ID", serverID);
            inputParams.put("LIMIT", 20L);
            if(viewID!=null) {
                DspReportView reportView = FileAuditReportViewManager.getInstance().getReportview(inputParams);
                graphDetails = reportView.getViewDataAsRawFormat(inputParams);
            }
            if(graphDetails != null) {
                graphData = graphDetails.toString();
            }
            // A save is written even when no view was run, so the stored row is always replaced
            // for this key.
            DashBoardUtil.UpdateServerGraphDataInDB(serverID, timePeriodId, viewID, graphData, timePeriodId);
        }
        catch(Exception e) {
          e.printStackTrace();
          return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Converts recursively. String values that look like JSON are parsed first and then converted
     * as well, so nested JSON text in GRAPH_DATA ends up as nested maps and lists. For example,
     * {"a": "[1,2]"} gives a map whose "a" is a list holding 1 and 2.
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = converStringToRespectiveDataType(object.get(key));

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }
    
    // Parses values that look like JSON arrays/objects; anything else is returned unchanged
    private static Object converStringToRespectiveDataType(Object value) throws JSONException{
        // Only the first and last characters are checked. A value that has matching brackets but
        // fails to parse is logged at FINE level and returned as its original object, so callers
        // never see that parse error.
        if(value != null) {
            String data = value.toString();
            try{
                if(data.startsWith("[") && data.endsWith("]")) {
                    return new JSONArray(data);
                }
                else if(data.startsWith("{") && data.endsWith("}")) {
                    return new JSONObject(data);
                }
            }
            catch(Exception ex) {
                logger.fine("Error while converting string Object to invalid object (JSONArray/JSONObject)- "+ex.getMessage());
            }
        }
        return value;
    }

    /**
     * Mirror of toMap for arrays: elements are parsed and converted the same way, and their order
     * is kept.
     */
    public static ArrayList<Object> toList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = converStringToRespectiveDataType(array.get(i));
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
    /**
     * Deletes every global dashboard graph row of the user. A null id is rejected before the
     * criteria are built, so the delete never runs without a user filter.
     */
    public void resetDomainDashBoard(Long user_id) throws Exception{
        if(user_id == null) {
            throw new Exception("user id is empty");
        } else {
            Criteria criteria = new Criteria(Column.getColumn("DspDomainDashboardGraph", "USER_ID"), user_id, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(criteria);
        }
    }
}
