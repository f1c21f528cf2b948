/*
 * Answers questions about crunch runs from the database: the latest status row for each server and
 * crunch, whether the data engine is reachable, which views a crunch maps to, and whether the
 * security permission crunch has covered a server's configured drives. The drive check compares
 * the distinct drive letters in SecurityPermissionCrunch with the configured drives. Where drives
 * are missing, it consults the security scan status and the descriptor report. It then reads the
 * newest FileAnalysisCrunchStatus row for that crunch, and an errored run is queued again through
 * CrunchManager. Most failures are logged and turned into empty results or false rather than
 * thrown.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dsp.fileanalysis.component.datacollection.CrunchManager;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObjectUtil;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.service.DataEngineService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrunchUtil {
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");
    /**
     * Resolved once from the enum so the completion check always asks about the security
     * permission crunch.
     */
    private static long securityPermissionCrunchID = CrunchEnum.SECURITY_PERMISSION_CRUNCH.crunchID;

    /**
     * Returns a map from server id to a map from crunch id to the CrunchInfo of the newest run. If
     * the query fails, the map comes back empty or partly filled.
     */
    public static HashMap<Long, HashMap<Long, CrunchInfo>> getPreviousCrunches() {
        HashMap<Long, HashMap<Long, CrunchInfo>> crunchInfoMap = new HashMap<Long, HashMap<Long, CrunchInfo>>();
        // The subquery yields the largest report_generation_id of each server and crunch pair, and
        // the join keeps status rows whose id equals one of those values. DataCruncher takes that
        // id from the clock when a run starts, so these are the most recent runs. The unnamed
        // aggregate column is referenced as max.
        String query = "select * from FileAnalysisCrunchStatus a join (select max(report_generation_id) from FileAnalysisCrunchStatus group by server_id,crunch_id) as b on a.report_generation_id=b.max";
        ResultSet resultSet = null;
        Connection connection = null;
        Statement statement = null;
        try {
            String expMessage = null;
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = QueryUtil.executeQuery("FileAnalysisCrunchStatus", statement, query);
            ResultSetMetaData md = resultSet.getMetaData();
            int columns = md.getColumnCount();
            while (resultSet.next()) {
                HashMap<String, Object> row = new HashMap<String, Object>(columns);
                for (int i = 1; i <= columns; ++i) {
                    // Column names are upper-cased so that the CrunchInfo map constructor finds
                    // keys such as CRUNCH_ID and SERVER_ID.
                    row.put(md.getColumnName(i).toUpperCase(), resultSet.getObject(i));
                }
                try {
                    CrunchInfo crunchInfo = new CrunchInfo(row);
                    if (crunchInfo != null) {
                        HashMap<Long, CrunchInfo> crunchPerServerMap = new HashMap<Long, CrunchInfo>();
                        // Reuses the server's inner map so that several crunches of one server
                        // accumulate. A second row with the same server and crunch replaces the
                        // first.
                        if (crunchInfoMap.containsKey(crunchInfo.serverID)) {
                            crunchPerServerMap = crunchInfoMap.get(crunchInfo.serverID);
                        }
                        crunchPerServerMap.put(crunchInfo.crunchID, crunchInfo);
                        crunchInfoMap.put(crunchInfo.serverID, crunchPerServerMap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return crunchInfoMap;
    }

    /**
     * Asks the data engine console for its health and counts it as available only when the first
     * cell of the first row reads GREEN, ignoring case. An empty result or any exception gives
     * false.
     */
    public static boolean checkDEAvailability2() {
        boolean isAvailable = false;
        JSONObject queryJSON = new JSONObject();
        queryJSON.put("action", "admin:/health");
        queryJSON.put("de_health", true);
        queryJSON.put("dr_name", "DspFANSecurityDescriptorReport");
        try {
            JSONObject response = DE.queryConsoleViewActions().executeQuery(queryJSON.toString());
            JSONArray responseDataArray = response.getJSONArray("dataArray");
            String firstData = responseDataArray.getJSONArray(0).getJSONObject(0).getString("val");
            if (firstData.equalsIgnoreCase("GREEN")) {
                isAvailable = true;
            } else {
                logger.log(Level.SEVERE, "DataEngine health check returned non GREEN value.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during DE availability test", e);
        }
        return isAvailable;
    }

    /**
     * Counts every service state other than RED, ignoring case, as available, so a state such as
     * YELLOW returns true. Any exception, including one from a null state, returns false.
     */
    public static boolean checkDEAvailability() {
        boolean isAvailable = false;
        try {
            isAvailable = !(DataEngineService.getServiceState().equalsIgnoreCase("RED"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during DE availability test", e);
        }
        return isAvailable;
    }

    /**
     * Fetches every CrunchViewMapping row for the crunch id. Persistence errors reach the caller.
     */
    public static DataObject getViewsForCrunch(Long crunchId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("CrunchViewMapping", "CRUNCH_ID"), crunchId, 0);
        return CommonUtil.getPersistence().get("CrunchViewMapping", criteria);
    }

    /**
     * Collects the distinct drive letters that already have SecurityPermissionCrunch rows for the
     * server. A query error is logged and leaves the list empty or partial.
     */
    private static ArrayList drivesInSecurityPermissionCrunch(Long serverId) {
        ArrayList drives = new ArrayList();
        Connection con = null;
        DataSet ds=null;
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("SecurityPermissionCrunch"));
            Column col = Column.getColumn("SecurityPermissionCrunch", "DRIVE_LETTER").distinct();
            col.setColumnAlias("driveLetter");
            sQuery.addSelectColumn(col);
            Criteria criteria = new Criteria(Column.getColumn("SecurityPermissionCrunch", "SERVER_ID"), serverId, 0);
            sQuery.setCriteria(criteria);
            RelationalAPI relapi = RelationalAPI.getInstance();
            con=relapi.getConnection();
            ds = relapi.executeQuery(sQuery,con);
            while (ds.next()) {
                String drive = (String) ds.getValue("driveLetter");
                drives.add(drive);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error:", e);
        }finally {
            if (ds != null) {
                try{ds.close();}catch(Exception e){logger.log(Level.SEVERE,"error:",e);}
            }
            if (con != null) {
                try{con.close();}catch(Exception e){logger.log(Level.SEVERE,"error:",e);}
            }
        }
        return drives;
    }

    /**
     * Returns true only when the permission crunch counts as complete for the server's drives. If
     * a configured drive has no crunch rows, the result is false unless the security scan ended in
     * SUCCESS and none of the missing drives still appears in the descriptor report. Example: with
     * C and D configured and only C crunched, D is missing, and if D still has descriptor report
     * rows the result is false. In every other case the status of the latest crunch run decides.
     */
    public static boolean checkSecurityPermissionCrunchContainsAllScannedConfiguredDrives(final Long serverID) throws Exception {
        ArrayList<String> drivesInCrunch = drivesInSecurityPermissionCrunch(serverID);
        ArrayList<String> configuredDrives = (ArrayList) FileAnalysisServerObjectUtil.getLocalPathofConfiguredDrivesAsStringList(serverID);
        if (!drivesInCrunch.containsAll(configuredDrives)) {
            Long securityScanStatus = ScheduleStatusManager.getCurrentStatus(serverID, "DspFANSecurityDescriptorReport");
            if (!securityScanStatus.equals(CrunchConstants.CrunchStatus.SUCCESS)) {
                return false;
            }
            ArrayList missingDrives = new ArrayList();
            for (String drive : configuredDrives) {
                if (!drivesInCrunch.contains(drive)) {
                    missingDrives.add(drive);
                }
            }
            logger.info("missing drives:" + missingDrives);
            // drives still present in the descriptor report mean the permission crunch is incomplete
            if (SecurityDescriptorReportQueryUtil.checkIfMissingDrivesPresentInSecurityDescriptorReport(serverID, missingDrives) == true) {
                return false;
            }
        }
        return isSecurityPermissionCrunchCompletedForAllScannedDrives(serverID);
    }

    private static boolean isSecurityPermissionCrunchCompletedForAllScannedDrives(Long serverID) {
        boolean completed = checkIfCrunchCompleted(serverID, securityPermissionCrunchID);
        return completed;
    }

    /**
     * Decides completion from the newest run of this crunch for the server, found in two steps:
     * first the largest REPORT_GENERATION_ID, then the status row with that id. SUCCESS and
     * CRUNCH_DEPENDENCY_FAILED count as completed. ERROR_OCCURRED queues a fresh run and returns
     * false. Any other status, no id, or an exception returns false.
     */
    private static boolean checkIfCrunchCompleted(Long serverID, long crunchID) {
        boolean completed = false;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("FileAnalysisCrunchStatus"));
            Criteria serverIdCriteria = new Criteria(Column.getColumn("FileAnalysisCrunchStatus", "SERVER_ID"), serverID, 0);
            Criteria crunchIdCriteria = new Criteria(Column.getColumn("FileAnalysisCrunchStatus", "CRUNCH_ID"), Long.valueOf(crunchID), 0);
            Criteria criteria = serverIdCriteria.and(crunchIdCriteria);
            sq.setCriteria(criteria);
            Column col = Column.getColumn("FileAnalysisCrunchStatus", "REPORT_GENERATION_ID").maximum();
            sq.addSelectColumn(col);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            Long reportGenId = null;
            // The aggregate query has no grouping, so it yields a single row, and the loop keeps
            // its value.
            while (dataSet.next()) {
                reportGenId = dataSet.getAsLong("max");
            }

            if (reportGenId != null) {
                Criteria genIdCriteria = new Criteria(Column.getColumn("FileAnalysisCrunchStatus", "REPORT_GENERATION_ID"), reportGenId, 0);
                // Adds the id to the server and crunch filter so that rows of other crunches
                // sharing the id are excluded; getRow takes the first match.
                DataObject dobj = CommonUtil.getPersistence().get("FileAnalysisCrunchStatus", criteria.and(genIdCriteria));
                if (!dobj.isEmpty()) {
                    Row row = dobj.getRow("FileAnalysisCrunchStatus");
                    // DataCruncher records CRUNCH_DEPENDENCY_FAILED when its prerequisite check
                    // fails, and such a run still counts as completed here.
                    if (row.getLong("STATUS").equals(CrunchConstants.CrunchStatus.SUCCESS) ||
                            row.getLong("STATUS").equals(CrunchConstants.CrunchStatus.CRUNCH_DEPENDENCY_FAILED)) {
                        completed = true;
                    // a failed last run triggers the crunch again
                    } else if (row.getLong("STATUS").equals(CrunchConstants.CrunchStatus.ERROR_OCCURRED)) {
                        logger.info("Error in last security permission crunch. Triggering crunch " +
                                "for server id " + serverID);
                        // The rerun is only queued, so completed stays false for this call.
                        CrunchManager.getInstance().runCrunchForCrunchId(crunchID, serverID);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error:", e);
        }
        finally {
            if (dataSet != null) {
                try{dataSet.close();}catch(Exception e){logger.log(Level.SEVERE,"error:",e);}
            }
            if (connection != null) {
                try{connection.close();}catch(Exception e){logger.log(Level.SEVERE,"error:",e);}
            }
        }
        return completed;
    }
}
