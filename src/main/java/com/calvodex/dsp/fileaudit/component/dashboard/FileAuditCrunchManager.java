/*
 * Aggregates file audit report data into per-server crunched count tables and tracks the crunching
 * status of each audit meta table. crunchTables is the entry point: it first processes every meta
 * table listed in DspFileAuditCrunchedTables, then rebuilds the main crunched data for each audit
 * server. runCruncher runs a grouped custom query, then either replaces a server's main-table
 * totals or adds to the meta-table totals. Meta-table rows move through ADDED, PROCESSING and
 * COMPLETED (or ERROR), and that status decides whether crunchMetaTables picks a table up again.
 */
package com.calvodex.dsp.fileaudit.component.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.datatable.query.DataTableQueryManager;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.dsp.framework.objects.datatable.query.DataTableQuery;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FileAuditCrunchManager {
    /**
     * Shared singleton, created lazily by getInstance under the class lock so that concurrent
     * first callers get one object.
     */
    private static FileAuditCrunchManager instance = null;
    /**
     * Identifier of the custom data table query used for every crunch.
     */
    private static final Long CV_ID = 100030L;
    Logger logger = Logger.getLogger(FileAuditCrunchManager.class.getName());

    public static FileAuditCrunchManager getInstance() {
        if (instance == null) {
            synchronized (FileAuditCrunchManager.class) {
                if (instance == null) {
                    instance = new FileAuditCrunchManager();
                }
            }
        }

        return instance;
    }

    private FileAuditCrunchManager() {
    }

    /**
     * Returns TRUE without crunching for physical node servers and FALSE for unknown servers; a
     * null serverID throws before any lookup.
     */
    public Boolean runCruncher(Long serverID, String tableName, Boolean isMetaTable) throws Exception {
        Boolean result = Boolean.FALSE;
        if (serverID == null) {
            throw new Exception("Server ID is Empty");
        }

        AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(serverID);

        if(serverObj == null) {
            logger.log(Level.INFO, "Server Id is not for this meta table " + tableName);
            return result;
        }
        else if ((serverObj != null) && ServerConfigConstants.isPhysicalNodeServer(serverObj.getMachineType())){
            logger.log(Level.INFO, "Meta table crunching Not applicable for node server -" + serverID);
            return Boolean.TRUE;
        }



        JSONObject jsonData = new JSONObject();
        jsonData.put("TABLE_NAME", tableName);
        // Runs the grouped count query before any table is changed, so a failed query never leaves
        // rows deleted or a meta table stuck in PROCESSING by this method.
        ArrayList<HashMap<String, Object>> resultData = crunchAuditData(jsonData, serverID);
        String crunchTableName = "DspFileAuditMetaTableCrunchedData";

        // Main-table totals are deleted first because insertCrunchRow adds to counts already
        // stored; without the delete a second run would double every count. Meta-table results are
        // never deleted, so they rely on the COMPLETED status to be counted only once.
        if (!isMetaTable) {
            deleteCruchRow(serverID);
            crunchTableName = "DspFileAuditMainTableCrunchedData";
        } else {
            updateCrunchedMetaTable(tableName, "PROCESSING");
        }
        // crunchAuditData returns an empty list rather than null when the query fails, so this
        // branch still runs, inserts nothing and marks the meta table COMPLETED.
        if (resultData != null) {
            insertCrunchRow(serverID, resultData, crunchTableName);
            if (isMetaTable) {
                updateCrunchedMetaTable(tableName, "COMPLETED");
            }
        }

        return result;
    }

    /*
* Insert data in to DB table server wise .
*/
    private void insertCrunchRow(Long serverID, ArrayList<HashMap<String, Object>> resultData, String crunchTableName) throws DataAccessException {
        Long sourceID = null;
        AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
        if (resultData != null && auditServerObj != null) {
            sourceID = auditServerObj.getSourceID();
            for (HashMap<String, Object> resultMap : resultData) {
                // TIME_GENERATED is parsed from its string form so any numeric type from the query
                // works, while ACTION_ID and COUNT must already be Long or the cast throws.
                Long timeGenerated = Long.parseLong(resultMap.get("TIME_GENERATED").toString());
                Long actionId = (Long) resultMap.get("ACTION_ID");
                Long count = (Long) resultMap.get("COUNT");
                Criteria criteria = new Criteria(Column.getColumn(crunchTableName, "SERVER_ID"), serverID, 0);
                criteria = criteria.and(Column.getColumn(crunchTableName, "TIME_GENERATED"), timeGenerated, 0);
                criteria = criteria.and(Column.getColumn(crunchTableName, "ACTION_ID"), actionId, 0);
                // Each result row is looked up and saved in its own persistence call, so a failure
                // partway leaves the earlier rows written.
                DataObject dObj = CommonUtil.getPersistence().get(crunchTableName, criteria);
                Row row = null;
                if (!dObj.isEmpty()) {
                    row = dObj.getRow(crunchTableName);
                }
                if (row == null) {
                    row = new Row(crunchTableName);
                    row.set("SERVER_ID", serverID);
                    row.set("SOURCE_ID", sourceID);
                    row.set("TIME_GENERATED", timeGenerated);
                    row.set("ACTION_ID", actionId);
                    row.set("COUNT", count);
                    dObj.addRow(row);
                } else {
                    // For example, a stored COUNT of 5 and a new result of 3 leave 8 in the row.
                    count = count + (Long) row.get("COUNT");//Added count with the already available in DB
                  row.set("COUNT", count);
                    dObj.updateRow(row);
                }

                CommonUtil.getPersistence().update(dObj);
            }
        }
    }


    /*
 * Delete crunched data based on server id --
 */
    private void deleteCruchRow(Long serverID) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("DspFileAuditMainTableCrunchedData");
        Criteria criteria = new Criteria(Column.getColumn("DspFileAuditMainTableCrunchedData", "SERVER_ID"), serverID, 0);
        deleteQuery.setCriteria(criteria);
        CommonUtil.getPersistence().delete(deleteQuery);
    }


    /*
 *Sending group by column names to construct the query
 *Table name if we want data for particular table
 * */

    private HashMap<String, Object> constructCriteria(JSONObject jsonData, Long serverID) throws Exception

    {

        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        String columnName = "ACTION_ID,TIME_GENERATED,COUNT";

        if (jsonData.has("TABLE_NAME")) {
            ArrayList<String> tableList = new ArrayList<String>();
            tableList.add(jsonData.get("TABLE_NAME").toString());
            customQueryHashMap.put("TABLE_LIST", tableList);
        }
        customQueryHashMap.put("${COLUMNS}", columnName);
        customQueryHashMap.put("${GROUP_BY}", "ACTION_ID,TIME_GENERATED");

        return customQueryHashMap;
    }

    /**
     * Fetches grouped rows through the custom query; on failure the table is marked ERROR, the
     * trace printed, and the empty list returned instead of throwing.
     */
    private ArrayList<HashMap<String, Object>> crunchAuditData(JSONObject jsonData, Long serverID) throws Exception {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> customQueryHashMap = constructCriteria(jsonData, serverID);
        DataTableQuery dataTableQuery = DataTableQueryManager.getInstance().getCustomQuery(CV_ID);
        try {
            result = dataTableQuery.getTableData(customQueryHashMap, null);
        } catch (Exception ex) {
            updateCrunchedMetaTable((String) jsonData.get("TABLE_NAME"), "ERROR");
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Registers a meta table with status ADDED and the current time in epoch seconds; it does not
     * check whether the table is already registered.
     */
    public void addMetaTableForProcessing(String tableName) throws Exception{

        DataObject dObj = new WritableDataObject();
        Row row = new Row("DspFileAuditCrunchedTables");
        row.set("TABLE_NAME", tableName);
        row.set("STATUS", "ADDED");
        row.set("CRUNCHED_TIME", System.currentTimeMillis() / 1000L);
        dObj.addRow(row);
        CommonUtil.getPersistence().add(dObj);
    }

    /**
     * Stamps the current epoch-second time and the given status on the table's tracking row, and
     * does nothing when no row exists for that name.
     */
    public void updateCrunchedMetaTable(String tableName, String status) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspFileAuditCrunchedTables", "TABLE_NAME"), tableName, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DspFileAuditCrunchedTables", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspFileAuditCrunchedTables");
            row.set("CRUNCHED_TIME", System.currentTimeMillis() / 1000L);
            row.set("STATUS", status);
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
        }
    }

    /**
     * Crunches each tracked meta table selected by comparing STATUS with COMPLETED, the status
     * runCruncher writes after a successful insert.
     */
    public void crunchMetaTables() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspFileAuditCrunchedTables", "STATUS"), "COMPLETED", 1);
        DataObject dObj = CommonUtil.getPersistence().get("DspFileAuditCrunchedTables", criteria);
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspFileAuditCrunchedTables");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String tableName = (String) row.get("TABLE_NAME");
                Long serverId = null;
                // The server ID is the second underscore-separated part of the table name, so
                // "FapAuditReport_42" gives 42. A name with no underscore is only logged, and a
                // non-numeric part throws, ending the loop for the remaining tables.
                String[] parts = tableName.split("_");
                if (parts.length > 1) {
                    serverId = Long.parseLong(parts[1]);
                }
                if (serverId != null) {
                    runCruncher(serverId, tableName, Boolean.TRUE);
                } else {
                    logger.log(Level.INFO, "Server Id is empty For meta table crunching");
                }
            }
        }
    }

    /**
     * Meta tables are crunched before the main tables, and the main tables use names of the form
     * FapAuditReport_ followed by the server ID.
     */
    public void crunchTables() throws Exception {
        crunchMetaTables();
        Long[] serverIDs = FileServerManager.getInstance().getAuditServerIds();
        if (serverIDs != null) {
            for (int index = 0; index < serverIDs.length; index++) {
                Long serverID = serverIDs[index];
                runCruncher(serverID, "FapAuditReport_" + serverID, Boolean.FALSE);
            }
        }
    }

    /*
    * If the meta crunching happens when system not running then some meta tables will not be added to audit crunched table
    * Add those meta tables which is not in audit table .

    * */
    public void addUnCrunchedMetaTables() {
        // Registers meta tables from DspMetaTable whose LOOKUP_TABLENAME matches the
        // FapAuditReport_ pattern but which have no tracking row yet, so crunchMetaTables can find
        // them.
        Criteria criteria = new Criteria(Column.getColumn("DspMetaTable", "LOOKUP_TABLENAME"), "FapAuditReport_", 10);
        try {
            DataObject dObj = CommonUtil.getPersistence().get("DspMetaTable", criteria);
            Iterator iter = dObj.getRows("DspMetaTable");
            // All tracking rows are read once and each name is matched in memory, which avoids one
            // query per meta table.
            DataObject newDobj = CommonUtil.getPersistence().get("DspFileAuditCrunchedTables", (Criteria) null);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String tableName = (String) row.get("LOOKUP_TABLENAME");
                criteria = new Criteria(Column.getColumn("DspFileAuditCrunchedTables", "TABLE_NAME"), tableName, 0);
                Row newRow = newDobj.getRow("DspFileAuditCrunchedTables", criteria);
                if (newRow == null) {
                    // A failure for one table is printed and the loop moves on to the next.
                    try {
                        addMetaTableForProcessing(tableName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
    /**
     * To check the crunch table having data for previous day
     *
     @return map with the dashboard and domain flags
     */
    public HashMap<Object, Object> hasCrunchDataForPreviousDay() throws Exception {
        HashMap<Object, Object> resHashMap = new HashMap<Object, Object>();
        Map<String, Long> timePeriodMap = TimeUtil.getTimePeriod("Yesterday");
        Criteria criteria = new Criteria(Column.getColumn("DspFileAuditMainTableCrunchedData", "TIME_GENERATED"), new Long[]{timePeriodMap.get("FROM"), timePeriodMap.get("TO")}, 14);
        Column column = Column.getColumn(null, "*");
        // The sort uses TIME_GENERATED with the ascending flag false, so the first row comes from
        // the end of the range the sort puts first.
        SortColumn sortColumn = new SortColumn("DspFileAuditMainTableCrunchedData", "TIME_GENERATED", false);
        SelectQuery sq = new SelectQueryImpl(new Table("DspFileAuditMainTableCrunchedData"));
        sq.addSelectColumn(column);
        sq.addSortColumn(sortColumn);
        sq.setCriteria(criteria);
        try {
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            if (!dObj.isEmpty()) {
                Long SourceId = (Long) dObj.getFirstRow("DspFileAuditMainTableCrunchedData").get("SOURCE_ID");
                resHashMap.put("isGlobalDasboard", true);
                DspSource source = DspSourceManager.getInstance().getSource(SourceId);
                // Only a source of the DOMAIN type sets isDomainServers to true and adds the
                // domain object for that source ID; a missing source counts as not a domain.
                if (source != null && source.getSourceTypeId().equals(DspSourceConstants.SourceType.DOMAIN)) {
                    resHashMap.put("isDomainServers",true);
                    resHashMap.put("selectedDomain", DomainDetailsAPI.getDomainObject(SourceId));

                } else {
                    resHashMap.put("isDomainServers", false);
                }
            }else{
                resHashMap.put("isGlobalDasboard", false);
            }

        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return resHashMap;


    }
}
