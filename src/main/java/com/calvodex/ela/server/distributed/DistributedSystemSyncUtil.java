/*
 * Streams table rows between nodes as a line-based text format and applies received rows, updates
 * and deletes to the local database. On the sending side, copyDataToOutputStream pages through a
 * table sorted by primary key and writes a "StartedProcessingFor=<table>" marker, one JSON object
 * per row and a "CompletedProcessingFor=<table>" marker. On the receiving side, processInserts and
 * processInsertsMatchSync read the same markers from a BufferedReader until an end line. Device
 * tables, domain and workgroup tables get dedicated handling, and the DB_SYNC lists choose which
 * persistence handle writes each change.
 */
package com.calvodex.ela.server.distributed;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.util.DBUtil;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.distributed.device.DeviceAllocationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributedSystemSyncUtil {
    /**
     * Used both as the page size when reading tables for export and as the number of parsed rows
     * buffered before a write on import.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Tables treated as one device unit: their inserts are read together and persisted in a single
     * DataObject, and in match sync they are handled as a pair.
     */
    private static final List<String> DEVICE_TABLES_LIST = Arrays.asList("Hosts", "HostDetails");
    static final List<String> DB_SYNC_TABLES_LIST = Arrays.asList("Hosts", "HostDetails", "DeletedDevices", "HostGroup");   //tables whose inserts and deletes are persisted without DB sync
    /**
     * Unlike DB_SYNC_TABLES_LIST this leaves out HostDetails, so whether a HostDetails update
     * takes the sync path depends only on canPublishChangeToLog360.
     */
    static final List<String> DB_SYNC_UPDATE_TABLES_LIST = Arrays.asList("Hosts", "DeletedDevices", "HostGroup");
    /**
     * Maps a table name to the column whose value addStartId rewrites on export; read once when
     * the instance is built.
     */
    private HashMap<String, String> tablesToAddStartID = DistributedSystemProperties.getInstance().getTablesToAddStartID();
    
    DistributedSystemSyncUtil() {
    }
    
    /**
     * Exports the rows whose criteriaColumnName lies within the bounds range[0] and range[1], so
     * range must hold at least two elements.
     */
    void copyDataToOutputStream(String tableName, String criteriaColumnName, long[] range, OutputStream outputStream) throws DataAccessException, IOException, MetaDataException {
        Criteria criteria = new Criteria(Column.getColumn(tableName, criteriaColumnName), range[0], 5);
        criteria = criteria.and(Column.getColumn(tableName, criteriaColumnName), range[1], 6);
        copyDataToOutputStream(outputStream, tableName, null, criteria);
    }

    /**
     * Exports the rows of tableName selected by comparing joinCriteriaColumnName of joinTableName
     * with joinCriteriaValue.
     */
    void copyDataToOutputStream(String tableName, String criteriaColumnName, String joinTableName, String joinColumnName,
                                String joinCriteriaColumnName, String joinCriteriaValue,
                                OutputStream outputStream) throws DataAccessException, IOException, MetaDataException {
        Join join = null;
        // When both names are the same table (compared case-insensitively), no join is built and
        // the criterion applies to tableName itself.
        if (!tableName.equalsIgnoreCase(joinTableName)) {
            join = new Join(tableName, joinTableName, new String[]{criteriaColumnName}, new String[]{joinColumnName}, 2);
        }
        Criteria criteria = new Criteria(Column.getColumn(joinTableName, joinCriteriaColumnName), joinCriteriaValue, 0);
        copyDataToOutputStream(outputStream, tableName, join, criteria);
    }
    
    /**
     * Writes one table section. Each query fetches one page: start is 1, 501, 1001 and so on. The
     * query sorts by every primary key column so consecutive pages neither repeat nor skip rows.
     */
    private void copyDataToOutputStream(OutputStream outputStream, String tableName, Join join, Criteria criteria) throws DataAccessException, IOException, MetaDataException {
        // Markers and rows are encoded with the platform default charset by getBytes().
        outputStream.write(("StartedProcessingFor=" + tableName + "\n").getBytes());
        int start = 1;
        DataObject dataObject;
        do {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
            if (join != null) {
                selectQuery.addJoin(join);
            }
            selectQuery.setCriteria(criteria);
            ArrayList<SortColumn> sortColumnList = new ArrayList<>();
            for (String columnName : DBUtil.getPrimaryKeyColumns(tableName)) {
                sortColumnList.add(new SortColumn(Column.getColumn(tableName, columnName), true));
            }
            selectQuery.addSortColumns(sortColumnList);
            selectQuery.setRange(new Range(start, BATCH_SIZE));
            dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            copyDataObjectToOutputStream(outputStream, dataObject, tableName);
            start += BATCH_SIZE;
        } while (dataObject.size(tableName) >= BATCH_SIZE);
        // Written even when no row matched, so the reader always sees a Started/Completed pair per
        // exported table.
        outputStream.write(("CompletedProcessingFor=" + tableName + "\n").getBytes());
        outputStream.flush();
    }
    
    /**
     * For a table listed in tablesToAddStartID, rows matching the first criterion on the mapped
     * column are written as they are. Rows matching the second criterion are written with that
     * column rewritten using this node's start ID; all other rows go out unchanged.
     */
    private void copyDataObjectToOutputStream(OutputStream outputStream, DataObject dataObject, String tableName) throws IOException, DataAccessException {
        if (tablesToAddStartID.containsKey(tableName)) {
            Long collectorStartID = DistributedSystemProperties.getInstance().getStartID();
            Criteria criteria = new Criteria(Column.getColumn(tableName, tablesToAddStartID.get(tableName)), collectorStartID, 5);
            copyDataObjectToOutputStream(outputStream, tableName, dataObject, criteria);
            criteria = new Criteria(Column.getColumn(tableName, tablesToAddStartID.get(tableName)), 1000000000L, 7);
            copyDataObjectToOutputStream(outputStream, tableName, dataObject, criteria, collectorStartID);
        } else {
            copyDataObjectToOutputStream(outputStream, tableName, dataObject, null);
        }
    }
    
    /**
     * Writes every row of tableName in the DataObject that matches criteria; a null criteria
     * passes all rows.
     */
    private void copyDataObjectToOutputStream(OutputStream outputStream, String tableName, DataObject dataObject, Criteria criteria) throws DataAccessException, IOException {
        Iterator iterator = dataObject.getRows(tableName, criteria);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            copyRowToOutputStream(outputStream, row);
        }
    }
    
    /**
     * Like the overload above, but each matching row has its start-ID column rewritten before it
     * is serialised.
     */
    private void copyDataObjectToOutputStream(OutputStream outputStream, String tableName, DataObject dataObject, Criteria criteria, Long startID) throws DataAccessException, IOException {
        Iterator iterator = dataObject.getRows(tableName, criteria);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            addStartId(row, tablesToAddStartID.get(tableName), startID);
            copyRowToOutputStream(outputStream, row);
        }
    }
    
    /**
     * One JSON object per line is the format the readers below depend on, so a row's JSON must not
     * contain a raw newline.
     */
    private void copyRowToOutputStream(OutputStream outputStream, Row row) throws IOException {
        outputStream.write(row.getAsJSON().toString().getBytes());
        outputStream.write('\n');
    }
    
    private void addStartId(Row row, String columnName, Long collectorStartID) {
        // Keeps the value's remainder modulo 1000000000 and adds the start ID. Example: 3000000042
        // with a start ID of 5000000000 becomes 42 + 5000000000 = 5000000042. The cast throws if
        // the column holds no Long, and a null value fails at unboxing.
        row.set(columnName,((Long)row.get(columnName))%1000000000 + collectorStartID);
    }
    
    /**
     * Rebuilds a Row for tableName from a JSON line by setting each key in upper case as the
     * column name. A key that is not a column of the table fails in getColumnType.
     */
    private static Row getRowFromJSONString(String tableName, String json) throws JSONException {
        Row row = new Row(tableName);
        JSONObject obj = new JSONObject(json);
        Iterator keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            // A column sent as null stays unset.
            if (obj.isNull(key)) {
                continue;
            }
            // JSON parsing may yield an Integer for a small number. getLong forces a Long so
            // BIGINT columns get the type they are declared with.
            if(row.getColumnType(key.toUpperCase()).equalsIgnoreCase("BIGINT")){
                row.set(key.toUpperCase(), obj.getLong(key));
            }
            else{
                row.set(key.toUpperCase(), obj.get(key));
            }            
        }
        return row;
    }
    
    /**
     * Each string is a JSON object with tableName, a criteriaArray of columnName/columnValue pairs
     * and an updateActions array of the same shape. Each object is run as one update.
     */
    void processUpdateQueries(List<String> updates) throws JSONException, DataAccessException {
        // Declared outside the loop, but every update object recomputes it before use.
        boolean dbSyncFlag = true;
        for(String strQuery: updates) {
            JSONObject obj = new JSONObject(strQuery);
            UpdateQuery updateQuery = new UpdateQueryImpl(obj.optString("tableName", null));
            JSONArray criteriaArray=obj.getJSONArray("criteriaArray");
            Criteria finalCriteria=null;
            for(int i=0;i<criteriaArray.length();i++){
                JSONObject criteriaObject=criteriaArray.getJSONObject(i);
                Criteria criteria=new Criteria(Column.getColumn(obj.optString("tableName", null), criteriaObject.optString("columnName", null)), criteriaObject.get("columnValue"), 0);
                // All criteria are joined with AND. An empty criteriaArray leaves finalCriteria
                // null.
                finalCriteria=finalCriteria==null?criteria : finalCriteria.and(criteria);
            }
            updateQuery.setCriteria(finalCriteria);
            JSONArray updateActions=obj.getJSONArray("updateActions");
            for(int i=0;i<updateActions.length();i++) {
                JSONObject upd = updateActions.getJSONObject(i);
                updateQuery.setUpdateColumn(upd.optString("columnName", null), upd.get("columnValue"));
                // Assigned on every action, so the flag reflects only the last update action of
                // this object.
                dbSyncFlag = !canPublishChangeToLog360(obj.optString("tableName", null), upd.optString("columnName", null), upd.get("columnValue"));
            }
            DistributedSystemProperties.LOGGER.log(Level.FINE, "DistributedSystemSyncUtil.processUpdateQueries :: updateQuery = {0}", updateQuery.toString());
            // Result: getPersistence(true) only when the last action is not a publishable
            // HostDetails SUBTYPE change and the table is not in DB_SYNC_UPDATE_TABLES_LIST.
            // Example: a Hosts update always takes getPersistence(false).
            dbSyncFlag = dbSyncFlag && !DB_SYNC_UPDATE_TABLES_LIST.contains(obj.optString("tableName", null));
            PersistenceDBUtil.getPersistence(dbSyncFlag).update(updateQuery);
        }
    }

    /**
     * True only for a HostDetails SUBTYPE value that contains "server" ignoring case, such as
     * "Windows Server". A null colName or colValue throws.
     */
    private boolean canPublishChangeToLog360(String tableName, String colName, Object colValue) {
        boolean retVal = false;
        if(tableName.equalsIgnoreCase("HostDetails") && colName.equalsIgnoreCase("SUBTYPE") && colValue.toString().toLowerCase().contains("server")) {
            retVal = true;
        }
        return retVal;
    }
    
    /**
     * Device-related deletes are run first and removed from the list, so the loop below sees only
     * the remaining entries. deletes must therefore be modifiable.
     */
    void processDeleteQueries(List<String> deletes, long cid) throws JSONException, DataAccessException {
        processDeviceDeletes(deletes);
        for(String strQuery: deletes) {
            JSONObject obj = new JSONObject(strQuery);
            // For ADSDomainConfiguration the mapping removal for collector cid runs before the
            // generic delete of the same rows.
            if(obj.optString("tableName").equalsIgnoreCase("ADSDomainConfiguration")) {
                DeviceAllocationUtil.deleteMStoDomainMapping(obj, cid);
            }
            DeleteQuery deleteQuery = new DeleteQueryImpl(obj.optString("tableName", null));
            JSONArray actions=obj.getJSONArray("deleteActions");
            // Each delete action replaces the query's criteria and is executed on its own, so an
            // object with three actions issues three deletes.
            for(int i=0;i<actions.length();i++){
                JSONObject action=actions.getJSONObject(i);
                JSONArray criteriaArray=action.getJSONArray("criteriaArray");
                Criteria finalCriteria= null;
                for(int j=0;j<criteriaArray.length();j++) {
                    JSONObject crit=criteriaArray.getJSONObject(j);
                    Criteria criteria=new Criteria(Column.getColumn(obj.optString("tableName", null), crit.optString("columnName", null)), crit.get("columnValue"), 0);
                    finalCriteria=finalCriteria == null? criteria : finalCriteria.and(criteria);                    
                }
                deleteQuery.setCriteria(finalCriteria);
                DistributedSystemProperties.LOGGER.log(Level.FINE, "DistributedSystemSyncUtil.processDeleteQueries :: deleteQuery = {0}", deleteQuery.toString());
                // Tables in DB_SYNC_TABLES_LIST are deleted through getPersistence(false).
                boolean dbSyncFlag = !DB_SYNC_TABLES_LIST.contains(obj.optString("tableName", null));
                PersistenceDBUtil.getPersistence(dbSyncFlag).delete(deleteQuery);
            }
        }
    }
    
    /**
     * Full match sync of a collector's data. Each ordinary table section is loaded into a temp
     * table owned by an AdminServerSyncStateReset. After the end line, deletes run in reverse
     * order of arrival, then inserts and updates run in forward order. Temp tables are dropped in
     * the finally block even when a step throws.
     */
    void processInsertsMatchSync(BufferedReader bufferedReader, String end, Long startID, Long collectorID) throws IOException, MetaDataException, DataAccessException, SQLException, DistributedSystemException.DistributedException, JSONException {
        // Read once up front; with it enabled, SysArchivedFiles is left out of the delete phases.
        boolean centralArchiveEnabled = DistributedSystemUtil.AdminServerUtil.isCentralArchiveEnabled();
        ArrayList<AdminServerSyncStateReset> syncList = new ArrayList<>(DistributedSystemProperties.getInstance().getTablesToSyncList().size());
        ArrayList<String> deleteList = new ArrayList<>(DistributedSystemProperties.getInstance().getTablesToSyncList().size());
        
        AdminServerSyncStateReset matchSync = null;
        String tableName = null;
        boolean dbSyncFlag = true;
        DataObject dataObject = new WritableDataObject();
        int counter = 0;
        try{
            for (String line; (line = bufferedReader.readLine()) != null; ) {
                if(line.startsWith("StartedProcessingFor")){
                    DistributedSystemProperties.LOGGER.log(Level.FINE, "processInsertsMatchSync :: {0}", line);
                    // Takes the text after the first '='; a marker without '=' throws
                    // ArrayIndexOutOfBoundsException.
                    tableName = line.split("=")[1];
                    dbSyncFlag = !DB_SYNC_TABLES_LIST.contains(tableName);
                    // These three tables are handed to DeviceAllocationUtil with the reader,
                    // passing true for match sync. They create no temp table and do not change
                    // matchSync.
                    if(tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
                        DeviceAllocationUtil.processDomainMappingBuffer(bufferedReader, collectorID, true);
                    } else if(tableName.equalsIgnoreCase("ELAWorkgroupConfiguration")) {
                        DeviceAllocationUtil.processWorkgroupConfiguration(bufferedReader, collectorID, true);
                    } else if(tableName.equalsIgnoreCase("ELAWorkgroupComputerDetails")) {
                        DeviceAllocationUtil.processWorkgroupComputerDetails(bufferedReader, collectorID, true);
                    } else {
                        // Rows of this section are written to a temp table of the sync object, not
                        // to the real table.
                        matchSync = new AdminServerSyncStateReset(startID, collectorID, tableName);
                        matchSync.createTempTable();
                        dataObject = new WritableDataObject();
                        counter = 0;
                    }
                }
                else if(line.startsWith("CompletedProcessingFor")){
                    DistributedSystemProperties.LOGGER.log(Level.FINE, "processInsertsMatchSync :: {0}", line);
                    // Flushes the rows still buffered after the last full batch of 500.
                    CommonUtil.getPersistence(dbSyncFlag).add(dataObject);
                    if(matchSync != null) {
                        syncList.add(matchSync);
                    } else {
                        // A completed marker with no table section started yet aborts the sync.
                        throw new DistributedSystemException.DistributedException("Match sync object null for tableName : " + tableName + ", startID : " + startID);
                    }
                }
                else if(line.startsWith("NoDataFor")){
                    DistributedSystemProperties.LOGGER.log(Level.FINE, "processInsertsMatchSync :: {0}", line);
                    tableName = line.split("=")[1];
                    // Tables reported without data are queued so their stored rows for this
                    // startID are deleted after the stream ends.
                    deleteList.add(tableName);
                }
                else if(line.equals(end)){
                    DistributedSystemProperties.LOGGER.log(Level.FINE, "processInsertsMatchSync :: {0}", line);
                    break;
                }
                else{
                    DistributedSystemProperties.LOGGER.log(Level.FINER, "processInsertsMatchSync :: {0}", line);
                    if(matchSync != null) {
                        // The row is built against the temp table name, so the JSON keys must
                        // match the temp table's columns.
                        dataObject.addRow(getRowFromJSONString(matchSync.getTempTableName(), line));
                        counter++;
                        if(counter >= BATCH_SIZE ){
                            CommonUtil.getPersistence(dbSyncFlag).add(dataObject);
                            dataObject = new WritableDataObject();
                            counter = 0;
                        }
                    } else {
                        throw new DistributedSystemException.DistributedException("Match sync object null for tableName : " + tableName + ", startID : " + startID);
                    }
                }
            }
            // Runs before any per-table delete, insert or update.
            AdminServerSyncStateReset.clearDataWithoutStartID();
            // Processes queued tables from last to first, reversing the order in which they
            // arrived.
            for (int i = deleteList.size() - 1; i >= 0; i--) {
                if (checkIfNotCentralArchiveTable(centralArchiveEnabled, deleteList.get(i))) {
                    AdminServerSyncStateReset.deleteData(startID, deleteList.get(i));
                }
            }
            // Deletes also run from the last received table to the first.
            for (int i = syncList.size() - 1; i >= 0; i--) {
                if (checkIfNotCentralArchiveTable(centralArchiveEnabled, syncList.get(i).getTableName())) {
                    syncList.get(i).handleDeletes();
                }
            }
            // Inserts and updates run in arrival order.
            for (int i = 0; i < syncList.size(); i++) {
                AdminServerSyncStateReset sync_obj = syncList.get(i);
                if(DEVICE_TABLES_LIST.contains(sync_obj.getTableName())) {
                    List<AdminServerSyncStateReset> deviceList = new ArrayList<>();
                    deviceList.add(sync_obj);
                    // A device table is paired with the entry right after it, which the loop then
                    // skips. The stream must therefore send both device tables next to each other.
                    // The first entry still gets handleInserts and handleUpdates below.
                    i++;
                    deviceList.add(syncList.get(i));
                    handleMatchSyncForDevices(collectorID, startID, deviceList);
                }
                sync_obj.handleInserts();
                sync_obj.handleUpdates();
            }
        } finally {
            for (AdminServerSyncStateReset sync_obj : syncList) {
                try {
                    sync_obj.dropTempTable();
                } catch(Exception e) {
                    DistributedSystemUtil.log(e);
                    DistributedSystemProperties.LOGGER.log(Level.SEVERE, "processInsertsMatchSync : dropTempTable tableName = {0}", sync_obj.getTempTableName());
                }
            }
            // Also drops the temp table of the most recently started section.
            if(matchSync != null) {
                matchSync.dropTempTable();
            }
        }
    }
    
    /**
     * Plain incremental import. Each table section is parsed into rows and added in batches of 500
     * through the persistence handle that the DB_SYNC_TABLES_LIST check picked for that table.
     */
    void processInserts(BufferedReader bufferedReader, String end, long collectorID) throws IOException, DataAccessException, JSONException {
        String tableName = null;
        DataObject dataObject = new WritableDataObject();
        boolean dbSyncFlag = true;
        int counter = 0;
        for (String line; (line = bufferedReader.readLine()) != null; ) {
            if(line.startsWith("StartedProcessingFor")){
                DistributedSystemProperties.LOGGER.log(Level.FINE, "processInserts :: {0}", line);
                tableName = line.split("=")[1];
                dbSyncFlag = !DB_SYNC_TABLES_LIST.contains(tableName);
                // The special handlers read the section from the reader themselves; false marks
                // this as an incremental import.
                if(tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
                    DeviceAllocationUtil.processDomainMappingBuffer(bufferedReader, collectorID, false);
                } else if(tableName.equalsIgnoreCase("ELAWorkgroupConfiguration")) {
                    DeviceAllocationUtil.processWorkgroupConfiguration(bufferedReader, collectorID, false);
                } else if(tableName.equalsIgnoreCase("ELAWorkgroupComputerDetails")) {
                    DeviceAllocationUtil.processWorkgroupComputerDetails(bufferedReader, collectorID, false);
                } else if(DEVICE_TABLES_LIST.contains(tableName)) {
                    tableName = processDeviceInserts(bufferedReader, collectorID, tableName);
                }
                // Starting a section throws away any rows buffered but not yet written; normally a
                // Completed marker has flushed them already.
                dataObject = new WritableDataObject();
                counter = 0;
                continue;
            }
            else if(line.startsWith("CompletedProcessingFor")){
                DistributedSystemProperties.LOGGER.log(Level.FINE, "processInserts :: {0}", line);
                // Writes the rows left over since the last full batch of 500.
                CommonUtil.getPersistence(dbSyncFlag).add(dataObject);
            }
            else if(line.startsWith("NoDataFor")){
                DistributedSystemProperties.LOGGER.log(Level.FINE, "processInserts :: {0}", line);
                DistributedSystemProperties.LOGGER.log(Level.FINE, "No Data Message Received. MSG is {0}", line);
            }
            else if(line.equals(end)){
                DistributedSystemProperties.LOGGER.log(Level.FINE, "processInserts :: {0}", line);
                break;
            }
            else{
                DistributedSystemProperties.LOGGER.log(Level.FINER, "processInserts :: {0}", line);
                // Rows arriving before any Started marker have a null tableName.
                dataObject.addRow(getRowFromJSONString(tableName, line));
                counter++;
                if(counter >= BATCH_SIZE ){
                    CommonUtil.getPersistence(dbSyncFlag).add(dataObject);
                    dataObject = new WritableDataObject();
                    counter = 0;
                }
            }
        }
    }

    /**
     * False only when central archiving is enabled and the table is SysArchivedFiles, ignoring
     * case.
     */
    private static boolean checkIfNotCentralArchiveTable(boolean centralArchiveEnabled, String tableName) {
        return !centralArchiveEnabled || !tableName.equalsIgnoreCase("SysArchivedFiles");
    }

    /**
     * Collects every row of consecutive device-table sections into one DataObject. It stops at the
     * first Started marker of a non-device table or at the end of the stream. It then updates the
     * hosts cache, persists the rows through getPersistence(false) and updates device status for
     * the collector.
     */
    private String processDeviceInserts(BufferedReader reader, long collectorID, String firstTableName) throws IOException, JSONException, DataAccessException {
        DistributedSystemProperties.LOGGER.log(Level.FINE, "processDeviceInserts: starts for collectorID:"+collectorID);
        DataObject dao = new WritableDataObject();
        String tableName = firstTableName;
        for (String line; (line = reader.readLine()) != null; ) {
            if(line.startsWith("StartedProcessingFor")){
                tableName = line.split("=")[1];
                if(!DEVICE_TABLES_LIST.contains(tableName)){
                    break;
                }
            } else if(!(line.startsWith("CompletedProcessingFor") || line.startsWith("NoDataFor"))) {
                dao.addRow(getRowFromJSONString(tableName, line));
            }
        }
        HostDBHandler.addOrUpdateHostsCache(dao);
        CommonUtil.getPersistence(false).add(dao);
        DeviceAllocationUtil.updateDeviceStatusInAdmin(dao, collectorID);
        DistributedSystemProperties.LOGGER.log(Level.FINE, "processDeviceInserts: ends for collectorID:"+collectorID);
        return tableName;
    }

    /**
     * Handles deletes for ELANetworkNodeInfo, Hosts and HostDetails, walking the list from its end
     * to its start. Each handled entry is removed from deletes through the iterator.
     */
    private void processDeviceDeletes(List<String> deletes) throws JSONException, DataAccessException {
        DistributedSystemProperties.LOGGER.log(Level.FINE, "processDeviceDeletes starts");
        List<String> tables = Arrays.asList("ELANetworkNodeInfo", "Hosts", "HostDetails");
        ListIterator<String> iter = deletes.listIterator(deletes.size());
        while(iter.hasPrevious()) {
            JSONObject obj = new JSONObject(iter.previous());
            String tableName = obj.optString("tableName", null);
            if(!tables.contains(tableName)) {
                continue;
            }
            // For Hosts, matching DeviceStatus rows are deleted before the Hosts rows themselves.
            if (tableName.equalsIgnoreCase("Hosts")) {
                processDeviceStatusDeletes(obj);
            }
            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
            JSONArray actions = obj.getJSONArray("deleteActions");
            for(int i=0;i<actions.length();i++) {
                JSONObject action = actions.getJSONObject(i);
                JSONArray criteriaArray = action.getJSONArray("criteriaArray");
                Criteria finalCriteria = null;
                for (int j=0; j<criteriaArray.length(); j++) {
                    JSONObject cri = criteriaArray.getJSONObject(j);
                    Criteria criteria = new Criteria(Column.getColumn(tableName, cri.optString("columnName", null)), cri.get("columnValue"), 0);
                    finalCriteria = finalCriteria==null? criteria : finalCriteria.and(criteria);
                }
                deleteQuery.setCriteria(finalCriteria);
                DistributedSystemProperties.LOGGER.log(Level.FINE, "DistributedSystemSyncUtil.processDeviceDeletes :: deleteQuery = {0}", deleteQuery.toString());
                PersistenceDBUtil.getPersistence(false).delete(deleteQuery);
            }
            // Removing here keeps processDeleteQueries from running this delete a second time; a
            // fixed-size or read-only list throws here.
            iter.remove();
        }
        DistributedSystemProperties.LOGGER.log(Level.FINE, "processDeviceDeletes ends");
    }

    /**
     * Builds DeviceStatus deletes from a Hosts delete request. One query runs per delete action.
     */
    private void processDeviceStatusDeletes(JSONObject json) throws JSONException, DataAccessException {
        DistributedSystemProperties.LOGGER.log(Level.FINE, "processDeviceStatusDeletes starts");
        DeleteQuery deleteQuery = new DeleteQueryImpl("DeviceStatus");
        JSONArray actions = json.getJSONArray("deleteActions");
        for(int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            JSONArray criteriaArray = action.getJSONArray("criteriaArray");
            Criteria finalCriteria = null;
            for(int j = 0; j < criteriaArray.length(); j++) {
                JSONObject cri = criteriaArray.getJSONObject(j);
                // The criterion's column name is ignored: every value is matched against
                // DEVICE_ID, and several values in one action are joined with AND.
                Criteria criteria = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), cri.get("columnValue"), 0);
                finalCriteria = finalCriteria == null ? criteria : finalCriteria.and(criteria);
            }
            deleteQuery.setCriteria(finalCriteria);
            DistributedSystemProperties.LOGGER.log(Level.FINE, "DistributedSystemSyncUtil.processDeviceStatusDeletes :: deleteQuery = {0}", deleteQuery.toString());
            PersistenceDBUtil.getPersistence(false).delete(deleteQuery);
        }
        DistributedSystemProperties.LOGGER.log(Level.FINE, "processDeviceStatusDeletes ends");
    }

    /**
     * Match sync for the Hosts/HostDetails pair. The pair's inserts are merged into one DataObject
     * so the hosts cache, the database and device status see them together. deviceList must hold
     * at least two entries, because index 1 is read below.
     */
    private void handleMatchSyncForDevices(Long collectorID, Long startID, List<AdminServerSyncStateReset> deviceList) throws DataAccessException {
        DistributedSystemProperties.LOGGER.log(Level.INFO, "handleMatchSyncForDevices starts");
        if(!deviceList.isEmpty()) {
            // DeviceStatus deletes use the temp table of the first entry of the pair.
            handleMatchSyncDeletesForDevices(startID, deviceList.get(0).getTempTableName());
            DistributedSystemProperties.LOGGER.log(Level.INFO, "handleMatchSyncForDevices::insert starts");
            // Each handleInsertsAndGetDO result is merged here before any of it is persisted.
            DataObject mergedInsertDO = new WritableDataObject();   //merging hosts & hostdetails inserts into one dataobject
            for (AdminServerSyncStateReset syncObj : deviceList) {
                DataObject insertDO = syncObj.handleInsertsAndGetDO();
                mergedInsertDO.merge(insertDO);
            }
            HostDBHandler.addOrUpdateHostsCache(mergedInsertDO);
            CommonUtil.getPersistence(false).add(mergedInsertDO);
            DeviceAllocationUtil.updateDeviceStatusInAdmin(mergedInsertDO, collectorID);
            DistributedSystemProperties.LOGGER.log(Level.INFO, "handleMatchSyncForDevices::insert ends");
            for(AdminServerSyncStateReset syncObj : deviceList) {
                syncObj.handleUpdates();
            }
            // DeviceStatus updates read the temp table of the second entry, which must have
            // HOST_ID, STATUS and LOG_COLLECTION_STATUS columns.
            handleMatchSyncUpdatesForDevices(deviceList.get(1).getTempTableName());
        }
        DistributedSystemProperties.LOGGER.log(Level.INFO, "handleMatchSyncForDevices ends");
    }

    /**
     * Copies LOG_COLLECTION_STATUS from the given temp table into DEVICE_STATUS of the
     * DeviceStatus row whose DEVICE_ID equals the temp row's HOST_ID.
     */
    private void handleMatchSyncUpdatesForDevices(String tableName) throws DataAccessException {
        DistributedSystemProperties.LOGGER.log(Level.INFO, "handleMatchSyncUpdatesForDevices starts");
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "HOST_ID"));
        sql.addSelectColumn(Column.getColumn(tableName, "STATUS"));
        sql.addSelectColumn(Column.getColumn(tableName, "LOG_COLLECTION_STATUS"));
        sql.addSelectColumn(Column.getColumn("DeviceStatus", "STATUS_ID"));
        sql.addSelectColumn(Column.getColumn("DeviceStatus", "DEVICE_ID"));
        sql.addSelectColumn(Column.getColumn("DeviceStatus", "DEVICE_STATUS"));
        Join join = new Join(tableName, "DeviceStatus", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2);
        sql.addJoin(join);
        // The select keeps only pairs where the two status columns compare under this operator, so
        // rows that need no change are filtered out.
        Criteria cri = new Criteria(Column.getColumn(tableName, "LOG_COLLECTION_STATUS"), Column.getColumn("DeviceStatus", "DEVICE_STATUS"), 1);
        sql.setCriteria(cri);
        DataObject dao = CommonUtil.getPersistence().get(sql);
        Iterator<Row> iter = dao.getRows(tableName);
        while(iter.hasNext()) {
            Row row = iter.next();
            // Finds, within the fetched result, the DeviceStatus row joined to this temp row. Rows
            // without a match are skipped.
            cri = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), row.get("HOST_ID"), 0);
            Row statusRow = dao.getRow("DeviceStatus", cri);
            if(statusRow != null) {
                statusRow.set("DEVICE_STATUS", row.get("LOG_COLLECTION_STATUS"));
                dao.updateRow(statusRow);
            }
        }
        // All changed DeviceStatus rows are written back in one update of the fetched DataObject.
        CommonUtil.getPersistenceLite().update(dao);
        DistributedSystemProperties.LOGGER.log(Level.INFO, "handleMatchSyncUpdatesForDevices ends");
    }

    /**
     * Deletes DeviceStatus rows for which the joined temp table's HOST_ID is null. The delete is
     * limited to DEVICE_IDs inside the range that getStartEndCriteria builds for startID.
     */
    private void handleMatchSyncDeletesForDevices(Long startID, String tableName) throws DataAccessException {
        DistributedSystemProperties.LOGGER.log(Level.INFO, "handleMatchSyncDeletesForDevices starts");
        DeleteQuery deleteQuery = new DeleteQueryImpl("DeviceStatus");
        Join join=new Join("DeviceStatus", tableName, new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 1);
        deleteQuery.addJoin(join);
        Criteria cri = new Criteria(Column.getColumn(tableName, "HOST_ID"), null, 0);
        cri = cri.and(AdminServerSyncStateReset.getStartEndCriteria(startID, "DeviceStatus", "DEVICE_ID"));
        deleteQuery.setCriteria(cri);
        CommonUtil.getPersistence(false).delete(deleteQuery);
        DistributedSystemProperties.LOGGER.log(Level.INFO, "handleMatchSyncDeletesForDevices ends");
    }
    
}
