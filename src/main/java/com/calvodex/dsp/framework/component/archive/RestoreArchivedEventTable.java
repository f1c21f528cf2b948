/*
 * Tracks archived event tables in the DspBackUpMetaTable metadata table, and loads them back into
 * the database or unloads them. A single shared instance holds a queue of [file name, action]
 * pairs. addToQueue marks the metadata rows of each new file as loading or unloading, enqueues the
 * pair and starts an Action worker thread if none is running; that thread drains the queue through
 * process. process recreates tables through RestoreUtil for "load" or drops regenerated tables for
 * "unload", then writes status keys, IS_REGENERATE_DATA and DUMP_TIME back to the metadata rows.
 * Static helpers build filters from an EmberTable's client input to page and count metadata rows,
 * and separately drop restored tables whose DUMP_TIME is more than two days old.
 */
package com.calvodex.dsp.framework.component.archive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreArchivedEventTable{
    /**
     * Holds the action passed to the most recent addToQueue call; each queued entry carries its
     * own action, and that entry is what process reads.
     */
    public String doAction = "";
    /**
     * Starts false and becomes true the first time updateBackupTableAction runs.
     */
    public static boolean isAlive = false;
    public static boolean spaceException = false;
    private Logger logger = Logger.getLogger(RestoreArchivedEventTable.class.getName());
    private static RestoreArchivedEventTable restoreArchivedEventTable = null;
    /**
     * Each entry is a two-element list: index 0 is the archive FILE_NAME and index 1 the action
     * string. The concurrent queue lets addToQueue append while the Action thread removes.
     */
    public ConcurrentLinkedQueue<ArrayList<String>> loadDataTable = null;
    /**
     * Current worker thread. A Thread can be started only once, so addToQueue replaces this with a
     * fresh Action whenever the previous one has exited.
     */
    public Action action = null;
    
    /**
     * Reached only through getInstance; if construction throws, the error is logged and the fields
     * keep whatever was assigned before the failure.
     */
    private RestoreArchivedEventTable() {
        try {
            loadDataTable = new ConcurrentLinkedQueue<ArrayList<String>>();
            action = new Action();
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while load event table");
            ex.printStackTrace();
        }
    }
    
    /**
     * Creates the instance lazily; the second null check inside the class lock stops two callers
     * that both saw null from each building an instance.
     */
    public static RestoreArchivedEventTable getInstance() {
        if (restoreArchivedEventTable == null) {
            synchronized (RestoreArchivedEventTable.class) {               
                if (restoreArchivedEventTable == null) {
                    restoreArchivedEventTable = new RestoreArchivedEventTable(); 
                }
            }
        }
        return restoreArchivedEventTable;
    }
    
    /**
     * Scans every metadata row through a raw RelationalAPI connection, and sets STATUS to the
     * Unloaded key on each row whose STATUS is null. The update goes through a DataObject
     * re-fetched by that row's FILE_NAME, because the raw DataSet cannot be written back.
     */
    public static void setStatusUnload() {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery  selectQuery = new SelectQueryImpl(Table.getTable("DspBackUpMetaTable"));
            selectQuery.addSelectColumn(Column.getColumn("DspBackUpMetaTable", "*"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Criteria crit = new Criteria(Column.getColumn("DspBackUpMetaTable","FILE_NAME"), (String) dataSet.getValue("FILE_NAME"), QueryConstants.EQUAL);
                DataObject dObj = CommonUtil.getPersistence().get("DspBackUpMetaTable", crit);  
                Row row = dObj.getRow("DspBackUpMetaTable");
                if (dataSet.getValue("STATUS") == null) {
                    row.set("STATUS", "fap.RestoreArchivedEventTable.Unloaded");
                    dObj.updateRow(row); 
                    CommonUtil.getPersistence().update(dObj);
                }
            }
        } catch (Exception e) {	
                    e.printStackTrace();
                }
        finally{
            // Closes the DataSet before the connection it was read from; both closes are skipped
            // when the query never opened them.
            try{
                if (dataSet != null) {
                    dataSet.close();
                }
                if(connection!=null){
                    connection.close();
                }
            }catch(SQLException se){
                se.printStackTrace();
            }
        }
    }
    /**
     * Starts from the server filter, then ANDs on the time filter and then the status filter.
     * While the running criteria is still null, the next part replaces it rather than being ANDed.
     * If all three parts are null the method returns null, and the callers then set no filter.
     * Example: SERVER_ID [5] with no REPORT_INPUT and no STATUS_ID gives only TABLE_NAME LIKE
     * "*_5" before the null parts are applied.
     */
    private Criteria getArchiveCriteria(final EmberTable emberTable) throws Exception {
        Criteria criteria = null;
        try {
            criteria = this.getArchiveServerCriteria("DspBackUpMetaTable", "TABLE_NAME", emberTable);
            final Criteria timeCriteria = this.getTimeCriteria("DspBackUpMetaTable", "START_TIME", "END_TIME", emberTable);
            final Criteria statusCriteria = this.getArchiveStatusCriteria("DspBackUpMetaTable", "IS_REGENERATE_DATA", emberTable);
            if (criteria != null) {
                criteria = criteria.and(timeCriteria);
            }
            else {
                criteria = timeCriteria;
            }
            if (criteria != null) {
                criteria = criteria.and(statusCriteria);
            }
            else {
                criteria = statusCriteria;
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "error while getting total archive criteria", e);
        }
        return criteria;
    }
    
    /**
     * Matches TABLE_NAME against the pattern "*_" followed by a server id. It handles two input
     * shapes. When RESTORE_ARCHIVE_COMP is true, SERVER_ID is read as one long. Otherwise
     * SERVER_ID is read as a JSON array. The result is null when SERVER_ID is absent or the array
     * starts with -1.
     */
    private Criteria getArchiveServerCriteria(final String tableName, final String serverCol, final EmberTable emberTable) {
        Criteria totalServerCriteria = null;
        Criteria serverCriteria = null;
        try {
            if (emberTable.getClientInput().has("SERVER_ID")) {
                if (emberTable.getClientInput().has("RESTORE_ARCHIVE_COMP") && emberTable.getClientInput().getBoolean("RESTORE_ARCHIVE_COMP")) {
                    final Long serverID = emberTable.getClientInput().getLong("SERVER_ID");
                    final String serverIDStr = "*_" + serverID;
                    totalServerCriteria = new Criteria(new Column(tableName, serverCol), (Object)serverIDStr, QueryConstants.LIKE);
                    return totalServerCriteria;
                }
                // If SERVER_ID is not a JSONArray here, the cast throws; the catch logs it and
                // returns null, so no server filter is applied.
                final JSONArray serverID = (JSONArray) emberTable.getClientInput().get("SERVER_ID");
                // -1 as the first entry means all servers, so no server filter is applied
                if (serverID.getLong(0) != -1) {
                    // The first id seeds the criteria and each later id is ORed on. Example: [3,
                    // 7] gives TABLE_NAME LIKE "*_3" OR LIKE "*_7".
                    for (int i = 0; i < serverID.length(); ++i) {
                        final String serverIDStr = "*_" + serverID.get(i);
                        serverCriteria = new Criteria(new Column(tableName, serverCol), (Object)serverIDStr, QueryConstants.LIKE);
                        if (totalServerCriteria != null) {
                            totalServerCriteria = totalServerCriteria.or(serverCriteria);
                        }
                        else {
                            totalServerCriteria = serverCriteria;
                        }
                    }
                    return totalServerCriteria;
                }
                return totalServerCriteria;
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "error while getting server criteria", e);
            return totalServerCriteria;
        }
        return totalServerCriteria;
    }
    /**
     * Builds a filter only when the client input has REPORT_INPUT. InputManager.setInputValue
     * fills the map, and its TIME_PERIOD_MAP entry supplies FROM and TO. If either bound is null,
     * no time filter is returned.
     */
    private Criteria getTimeCriteria(final String tableName, final String fromCol, final String toCol, final EmberTable emberTable) throws Exception {
        Criteria timeCriteria = null;
        final HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        try {
            if (emberTable.getClientInput().has("REPORT_INPUT")) {
                InputManager.setInputValue(emberTable.getClientInput(), customQueryHashMap);
                // When the map has no TIME_PERIOD_MAP, setTime is null and the next line throws;
                // the catch logs it and the method returns null.
                final Map<String, Long> setTime = (Map<String, Long>)customQueryHashMap.get("TIME_PERIOD_MAP");
                final Long fromTime = setTime.get("FROM");
                final Long toTime = setTime.get("TO");
                if (fromTime != null && toTime != null) {
                    // archives whose period overlaps the requested period
                    final Criteria starttimeCriteria = new Criteria(Column.getColumn(tableName, fromCol), (Object)toTime, QueryConstants.LESS_EQUAL);
                    final Criteria endtimeCriteria = new Criteria(Column.getColumn(tableName, toCol), (Object)fromTime, QueryConstants.GREATER_EQUAL);
                    timeCriteria = starttimeCriteria.and(endtimeCriteria);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "error while getting time criteria", e);
        }
        return timeCriteria;
    }
    
    /**
     * STATUS_ID 2 filters IS_REGENERATE_DATA to "true" and 3 filters it to "false". Any other
     * value, or no STATUS_ID, gives null and so no status filter.
     */
    private Criteria getArchiveStatusCriteria(final String tableName, final String colname, final EmberTable emberTable) throws Exception {
        Criteria statusCriteria = null;
        try {
            if (emberTable.getClientInput().has("STATUS_ID")) {
                final Long statusID = emberTable.getClientInput().getLong("STATUS_ID");
                if (statusID == 2L) {
                    statusCriteria = new Criteria(new Column(tableName, colname), (Object)"true", QueryConstants.EQUAL);
                }
                else if (statusID == 3L) {
                    statusCriteria = new Criteria(new Column(tableName, colname), (Object)"false", QueryConstants.EQUAL);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "error while getting archive status criteria", e);
        }
        return statusCriteria;
    }
    
    /**
     * By default the page starts at 1 with the table's PAGELENGTH as its length. PAGE_CRITERIA
     * overrides both values. If start_value is larger than the EmberTable's count, it is reset to
     * 1 and written back into the client input so later reads agree. Example: count 40 and
     * start_value 61 give Range(1, length). If start_range_value is missing, the JSONException is
     * logged and PAGELENGTH stays as the length.
     */
    public Range setArchiveRange(final EmberTable emberTable) {
        Range range = null;
        int startValue = 1;
        int rangeValue = (Integer)emberTable.getTableInfoRow().get("PAGELENGTH");
        if (emberTable.getClientInput().has("PAGE_CRITERIA")) {
            try {
                final JSONObject pageData = emberTable.getClientInput().getJSONObject("PAGE_CRITERIA");
                startValue = pageData.getInt("start_value");
                if (startValue > emberTable.getCountVal()) {
                    startValue = 1;
                    emberTable.getClientInput().getJSONObject("PAGE_CRITERIA").put("start_value", 1);
                }
                rangeValue = pageData.getInt("start_range_value");
            }
            catch (JSONException e) {
                logger.log(Level.SEVERE, "error while setting archive range criteria", e);
            }
        }
        range = new Range(startValue, rangeValue);
        return range;
    }
    
    /**
     * Selects metadata rows using the combined archive criteria, the caller's sort column and the
     * page range, then copies each row into a map from column name to value. The list is empty
     * when nothing matches or any step throws.
     */
    public static ArrayList<HashMap<String, Object>> getBackupMetaTableList(SortColumn sortColumn, EmberTable emberTable) {
        ArrayList<HashMap<String, Object>> dumpTableList = new ArrayList<HashMap<String, Object>>();
        SelectQuery selectQuery = null;
        Criteria totalCriteria = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("DspBackUpMetaTable"));
            totalCriteria = RestoreArchivedEventTable.getInstance().getArchiveCriteria(emberTable);
            selectQuery.setCriteria(totalCriteria);
            selectQuery.addSelectColumn(Column.getColumn("DspBackUpMetaTable", "*"));
            selectQuery.addSortColumn(sortColumn);
            selectQuery.setRange(RestoreArchivedEventTable.getInstance().setArchiveRange(emberTable));
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                Iterator backupRowIterator = dObj.getRows("DspBackUpMetaTable");
                while (backupRowIterator.hasNext()) {
                    HashMap<String, Object> backupMetatableMap = new HashMap<String, Object>();
                    Row backUpRow = (Row) backupRowIterator.next();
                    List columnList = backUpRow.getColumns();
                    for (int ctr = 0; ctr < columnList.size(); ctr++) {                      
                        backupMetatableMap.put((String) columnList.get(ctr), backUpRow.get((String) columnList.get(ctr)));
                    }
                    dumpTableList.add(backupMetatableMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dumpTableList;
    }
    
    /**
     * Uses the same criteria as getBackupMetaTableList but with no sort or range, and counts the
     * metadata rows loaded into the DataObject. Returns 0 on no match or on error.
     */
    public static int getBackupMetatableCount(EmberTable emberTable) {
        int count = 0;
        SelectQuery selectQuery = null;
        Criteria totalCriteria = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("DspBackUpMetaTable"));
            totalCriteria = RestoreArchivedEventTable.getInstance().getArchiveCriteria(emberTable);
            selectQuery.setCriteria(totalCriteria);
            selectQuery.addSelectColumn(Column.getColumn("DspBackUpMetaTable", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                count = dataObject.size("DspBackUpMetaTable");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Synchronized so that the duplicate check and the enqueue of one call are not interleaved
     * with another caller's. eventZipFileName is a comma-separated list, and the return value
     * lists the names that were skipped. A name is skipped only when it is still waiting in the
     * queue; an entry the worker has already removed no longer blocks it. Example: "a.zip,b.zip"
     * with a.zip still queued returns [a.zip] and enqueues only b.zip.
     */
    public synchronized ArrayList<String> addToQueue(String eventZipFileName, String doAction) {
        ArrayList<String> cannotBeAddedAgain = new ArrayList<String>();
        try {
            this.doAction = doAction;
            String[] loadFileName = eventZipFileName.split(",");
            // Only "unLoad", compared case-insensitively, gets the Unloading key; every other
            // action string is marked Loading.
            String message = (doAction.equalsIgnoreCase("unLoad")) ? "fap.RestoreArchivedEventTable.Unloading" : "fap.RestoreArchivedEventTable.Loading";
            for (int i = 0; i < loadFileName.length; i++) {
                Boolean alreadyContains = false;
                for (Object object : loadDataTable.toArray()) {
                    ArrayList<String> existingActions = (ArrayList<String>) object;
                    if (existingActions.get(0).equals(loadFileName[i])) {
                        alreadyContains = true;
                        break;
                    }
                }
                if (!alreadyContains) {
                    ArrayList<String> archiveAction = new ArrayList<String>();
                    // Before the pair is queued, every metadata row of this file has its status
                    // set, looked up by LOOKUP_TABLENAME.
                    ArrayList loadTableDetails = getDumpEventTableSettings(loadFileName[i]);                
                    for (Object object : loadTableDetails) {
                        HashMap hashMap = (HashMap) object;
                        String lookupTableName = (String) hashMap.get("LOOKUP_TABLENAME");
                        updateDumpEventTableLogMessage(message, lookupTableName);
                    }                   
                    archiveAction.add(loadFileName[i]);
                    archiveAction.add(doAction);                    
                    loadDataTable.add(archiveAction);                    
                }
                else {
                    cannotBeAddedAgain.add(loadFileName[i]);
                }
            }
            logger.log(Level.INFO, "loadDataTable size: " + loadDataTable.size());
            logger.log(Level.INFO, "action Thread Status: " + action.isAlive());
            // Starts a new worker only when the previous one has finished, so a running worker
            // picks up the entries just added.
            if (!action.isAlive()) {
                logger.log(Level.INFO, "Thread is Alive");
                action = new Action();  
                action.start();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return cannotBeAddedAgain;
    }
    /**
     * Handles one queued pair. "load" clears canUnLoad and "unload" clears canLoad; any other
     * string leaves both true, and the unload branch then runs because it is tested first. Each
     * metadata row of the file is handled in turn. The status is written once, in finally, against
     * the LOOKUP_TABLENAME of the last row handled. If the file has no rows, that name is still
     * null and the message is still the Loading key.
     */
    public  void process(ArrayList<String> archiveAction) {
        String fileName = null;
        String message = null;
        String lookupTableName = null;
        boolean canLoad = true;
        boolean canUnLoad = true;
        
        String zipFileName = archiveAction.get(0);
        String actionToDO = archiveAction.get(1);
        try {
            
            if (actionToDO.equalsIgnoreCase("load")) {
                canUnLoad = false;
            } else if (actionToDO.equalsIgnoreCase("unload")) {
                canLoad = false;
            }            
            if (zipFileName != null) {
                fileName = zipFileName;
                message = "fap.RestoreArchivedEventTable.Loading";
                ArrayList loadTableDetails = getDumpEventTableSettings(fileName);
                for (Object object : loadTableDetails) {
                    HashMap hashMap = (HashMap) object;
                    // Unboxes the flag stored by getDumpEventTableSettings. Only rows whose table
                    // was marked regenerated are dropped on unload.
                    boolean isRegenerate = (boolean) hashMap.get("IS_REGENERATE_DATA");                   
                    lookupTableName = (String) hashMap.get("LOOKUP_TABLENAME");                    
                    if (canUnLoad) {
                        if (isRegenerate) {
                            
                            deleteFromDB(hashMap);                        
                        }
                        message = "fap.RestoreArchivedEventTable.Unloaded";
                    } else if (canLoad) {  
                        
                        // The flag and the load time are recorded only when RestoreUtil reports
                        // that the table was recreated; the status still becomes Loaded either
                        // way.
                        boolean reCreate = RestoreUtil.recreateTable(hashMap);
                        if (reCreate) {                            
                            boolean action = true;
                            // Load time is stored in epoch seconds, the unit getDeleteTableList
                            // compares against when it picks tables to drop after two days.
                            long dumpTime = System.currentTimeMillis() / 1000L;                          
                            updateBackupTableAction(action, lookupTableName, dumpTime);
                        }
                        message = "fap.RestoreArchivedEventTable.Loaded";                    
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The exception text becomes the stored status. If the message is null,
            // updateDumpEventTableLogMessage replaces it with the Loaded key.
            message = ex.getMessage();
        } finally {
           
            updateDumpEventTableLogMessage(message, lookupTableName);
        
        }
    }
    
    /**
     * Drops the table named by LOOKUP_TABLENAME, then clears its flag and sets DUMP_TIME to 0.
     * With DUMP_TIME at 0, getDeleteTableList, which needs DUMP_TIME > 0, no longer selects this
     * table.
     */
    public void deleteFromDB(HashMap hashMap) {
        try {
            if (!hashMap.isEmpty()) {
                String deleteTableName = (String) hashMap.get("LOOKUP_TABLENAME");
                logger.log(Level.INFO, "deleteTableName : " + deleteTableName);
                String dropTableQR = "DROP TABLE  " + deleteTableName;
                QueryUtil.executeSingleQuery("DROP BACKUP TABLE", dropTableQR);
                boolean action = false;
                long dumpTime = 0;
                updateBackupTableAction(action, deleteTableName, dumpTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The fileName argument is matched against LOOKUP_TABLENAME, not FILE_NAME. Only the first
     * matching row gets the message. update is called even when no row matched.
     */
    public static void updateDumpEventTableLogMessage(String message, String fileName) {
        try {
            if (message == null) {
                message = "fap.RestoreArchivedEventTable.Loaded";
            }
            final String backupMetaTableName = "DspBackUpMetaTable";
            Criteria crit = new Criteria(Column.getColumn(backupMetaTableName, "LOOKUP_TABLENAME"), (Object) fileName, QueryConstants.EQUAL);
            DataObject bmDO = CommonUtil.getPersistence().get(backupMetaTableName, crit);
            Iterator ie = bmDO.getRows(backupMetaTableName);
            if (ie.hasNext()) {
                Row row = (Row) ie.next();
                row.set("STATUS", message);
                bmDO.updateRow(row);
            }
            CommonUtil.getPersistence().update(bmDO);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the row by LOOKUP_TABLENAME in the same way as updateDumpEventTableLogMessage, and
     * writes the regenerate flag and dump time to the first matching row.
     */
    public static void updateBackupTableAction(boolean action, String fileName, long dumpTime) {
        try {
            isAlive = true;
            String backupMetaTableName = "DSPBACKUPMETATABLE";
            Criteria crit = new Criteria(Column.getColumn(backupMetaTableName, "LOOKUP_TABLENAME"), (Object) fileName, QueryConstants.EQUAL);
            DataObject bmDO = CommonUtil.getPersistence().get(backupMetaTableName, crit);
            Iterator ie = bmDO.getRows(backupMetaTableName);
            if (ie.hasNext()) {
                Row row = (Row) ie.next();
                row.set("IS_REGENERATE_DATA", action);
                row.set("DUMP_TIME", dumpTime);                
                bmDO.updateRow(row);
            }
            CommonUtil.getPersistence().update(bmDO);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns one map per metadata row whose FILE_NAME equals the argument, holding a fixed set of
     * keys. A null name gives an empty list. If a row has a null IS_REGENERATE_DATA, the boolean
     * cast throws; the catch logs it, and the list keeps only the rows mapped before that point.
     */
    public ArrayList getDumpEventTableSettings(String loadTableName) {
        ArrayList loadTableDtails = new ArrayList();
        try {
            String tableName = "DspBackUpMetaTable";
            if (loadTableName != null) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                Criteria crit = new Criteria(Column.getColumn(tableName, "FILE_NAME"), (Object) loadTableName, QueryConstants.EQUAL);
                selectQuery.setCriteria(crit);
                selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
                DataObject obj = CommonUtil.getPersistence().get(selectQuery);
                Iterator iterator = obj.getRows(tableName);

                while (iterator.hasNext()) {
                    HashMap map = new HashMap();
                    Row row = (Row) iterator.next();
                    String lookupTableName = (String) row.get("LOOKUP_TABLENAME");
                    String orgTableName = (String) row.get("TABLE_NAME");
                    String fileName = (String) row.get("FILE_NAME");
                    String baseDBBackupDirectory = (String) row.get("BASE_DB_BACKUP_DIRECTORY");
                    boolean isRegenerateData = (boolean) row.get("IS_REGENERATE_DATA");                    
                    // Parsing through toString accepts whatever numeric type the column value is
                    // stored as, and yields a Long.
                    Long columnStatus = Long.parseLong(row.get("NEW_COL_ADDN_STATUS").toString());                   
                    map.put("LOOKUP_TABLENAME", lookupTableName);
                    map.put("FILE_NAME", fileName);
                    map.put("TABLE_NAME", orgTableName);
                    map.put("BASE_DB_BACKUP_DIRECTORY", baseDBBackupDirectory);
                    map.put("IS_REGENERATE_DATA", isRegenerateData);
                    map.put("NEW_COL_ADDN_STATUS", columnStatus);                   
                    map.put("PASSWORD", (String) row.get("PASSWORD"));
                    loadTableDtails.add(map);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return loadTableDtails;
    }

    /**
     * Drops every table returned by getDeleteTableList. Each drop goes through deleteTable, which
     * also resets that table's metadata.
     */
    public static void deleteFromDB(){
        try{
            ArrayList tableList = getDeleteTableList();
            if(!tableList.isEmpty()){
                for(Object object : tableList){
                    String tableName = (String)object;
                    deleteTable(tableName);
                }
            }
        } catch (Exception ex) {
                ex.printStackTrace();
            }
    }
    /**
     * Drops the table, sets its status to Unloaded, clears the flag and sets DUMP_TIME to 0. The
     * result is false only when an exception reaches this catch; a null name returns true without
     * doing anything.
     */
    public static boolean deleteTable(String tableName){
        boolean b = true;
        try {            
            if (tableName != null) {
                String dropTableQR = "DROP TABLE  " + tableName;
                QueryUtil.executeSingleQuery("DROP BACKUP TABLE", dropTableQR);
                boolean action = false;
                long dumpTime = 0;              
                String message = "fap.RestoreArchivedEventTable.Unloaded";
                updateDumpEventTableLogMessage(message, tableName);
                updateBackupTableAction(action, tableName, dumpTime);
                b = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            b = false;
        }
        return b;
    }
    // restored tables that were loaded more than two days ago
    public static ArrayList getDeleteTableList(){
        ArrayList tableList = new ArrayList();
        try{
            long day = 2L;
            // Example: 2 × 86400 = 172800 seconds. If the current epoch second is 1,000,000, FROM
            // is 827,200 and only rows loaded before that second qualify.
            Long TIME_PERIOD = (day * 86400);
            Long FROM = (System.currentTimeMillis() / 1000 - TIME_PERIOD);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBackUpMetaTable"));
            Criteria crit = new Criteria(Column.getColumn("DspBackUpMetaTable", "IS_REGENERATE_DATA"), true, QueryConstants.EQUAL);
            // DUMP_TIME > 0 leaves out rows already unloaded, because every unload path writes 0.
            crit = crit.and(new Criteria(Column.getColumn("DspBackUpMetaTable", "DUMP_TIME"), 0, QueryConstants.GREATER_THAN));
            crit = crit.and(new Criteria(Column.getColumn("DspBackUpMetaTable", "DUMP_TIME"), FROM, QueryConstants.LESS_THAN));
            selectQuery.setCriteria(crit);
            selectQuery.addSelectColumn(Column.getColumn("DspBackUpMetaTable", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("DspBackUpMetaTable");
            while(iterator.hasNext()){
                Row row = iterator.next();
                String tableName = (String)row.get("LOOKUP_TABLENAME");
                tableList.add(tableName);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return tableList;
    }
    /**
     * Worker thread that drains loadDataTable through process and exits once the queue is empty;
     * addToQueue starts a replacement when more work arrives.
     */
    class Action extends Thread {

        private boolean shutDown;
        
        public Action() {
            shutDown = false;
        }
        
        @Override
        public void run() {
            try {
                // The outer loop checks the queue size again after each inner pass. The inner
                // bound shrinks as entries are removed, so whatever the inner pass leaves is
                // picked up on the next round.
                while (loadDataTable.size() > 0) {
                    for (int i = 0; i < loadDataTable.size(); i++) {
                        ArrayList<String> archiveAction = loadDataTable.remove();
                        logger.log(Level.INFO, "Removing zip file : " + archiveAction);                    
                        process(archiveAction);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void shutDown() {
            shutDown = true;
        }

        public void checkAndProcess() {
        }

        /**
         * Object.wait needs the monitor held, hence synchronized. The thread waits on its own
         * monitor for up to t milliseconds, and an interruption is only logged.
         */
        public synchronized void waitForUpdate(long t) {
            try {
                super.wait(t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
