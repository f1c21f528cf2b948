/*
 * Copies archived activity-history rows from relational archive tables into Elasticsearch
 * correlation indices, one page at a time, and stores its progress in the DataMigrationStatus row
 * named ACTARCHIVEDATAMIGRATION so that a later run can resume. The framework hooks run in order.
 * setMigrationProperties decides whether any primary rows exist, and preMigrationProcess records
 * the total and reads the page size. migrationProcess walks each archive set page by page, and
 * postMigrationProcess drops the archive tables once the migrated count equals the total. For each
 * page, history rows are joined in memory by HISTORY_ID with initiator, terminator, status and
 * link rows from the sibling archive tables, and each joined row becomes one document.
 */
package com.calvodex.ela.server.correlation.session.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.archive.TableArchiverUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.UniqueIdGenerator;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.ela.server.correlation.session.auditdata.ActivityArchivedData;
import com.calvodex.ela.server.migration.MigrationProperties;
import com.calvodex.ela.server.migration.handler.DataMigrationHandler;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.RelationalAPIUtil;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The count and limit fields are filled by preMigrationProcess and read by migrationProcess, so
 * the pre step must run before the main one on the same instance.
 */
public class ActivityArchiveDataMigrationHandler extends DataMigrationHandler {
    
    private static final Logger LOGGER = Logger.getLogger(ActivityArchiveDataMigrationHandler.class.getName());
    /**
     * Resolved under the product conf folder in preMigrationProcess and read only for the
     * page-size property.
     */
    private static final String MIGRATION_PROP_FILE_NAME = "DataMigration.properties";
    /**
     * Document field that holds the activity start time; it also picks the target index through
     * getCorrIndexName and gets an epoch_millis date mapping in updateESMapping.
     */
    private static final String TIMEFIELD = "HISTORY_START_TIME";
    /**
     * Every status read and update filters DataMigrationStatus on MIGRATION_NAME equal to this
     * key.
     */
    private static final String ACTIIVTYARCHIVEMIGRATION = "ACTARCHIVEDATAMIGRATION";
    
    /**
     * Total number of primary rows across all archive sets, captured in preMigrationProcess;
     * migrationProcess keeps looping while the stored migrated count is below it.
     */
    private long count;
    /**
     * Rows fetched per archive read; it is assigned only when the properties file loads, and
     * defaults to 1500 when the key is absent.
     */
    private int limit;
    
    
    @Override
    public void setMigrationProperties() {
        MigrationProperties properties = new MigrationProperties();
        
        // The mapping is built from the base table name here; the migration itself rebuilds it per
        // archived table name to create its select columns.
        properties.setMigrationFieldsMap(getDBToESFieldMapping("ActivityHistory"));
        // Runs a count query against every archived history table each time the properties are
        // set.
        properties.setIsMigrationNeeded(isMigrationNeeded());
        properties.setDestination("corr_");
        
        setMigrationProperties(properties);
    }
    
    /**
     * Maps each selected column of the given table to its document field name. START_TIME and
     * END_TIME become HISTORY_START_TIME and HISTORY_END_TIME, and the other four keep their
     * names. Keys are Column objects so that getSelectQueryForArchivedDataMigration can add them
     * directly as select columns; as a HashMap, the iteration order of the six entries is not
     * fixed.
     */
    public static HashMap<Object, String> getDBToESFieldMapping(String tableName) {
        HashMap<Object, String> columnMap = new HashMap<>();
        
        columnMap.put(Column.getColumn(tableName, "HISTORY_ID"), "HISTORY_ID");
        
        columnMap.put(Column.getColumn(tableName, "PROVIDER_ID"), "PROVIDER_ID");

        columnMap.put(Column.getColumn(tableName, "START_TIME"), "HISTORY_START_TIME");

        columnMap.put(Column.getColumn(tableName, "END_TIME"), "HISTORY_END_TIME");

        columnMap.put(Column.getColumn(tableName, "STATUS"), "STATUS");

        columnMap.put(Column.getColumn(tableName, "IS_PRIMARY"), "IS_PRIMARY");
        
        return columnMap;
    }
    
    /**
     * Returns true only when at least one primary row exists across all archive sets.
     */
    public boolean isMigrationNeeded() {
        boolean val = false;
        long count = getTotalArchivedDataCount();
        if(count > 0){
            val = true;
        }
        return val;
    }
    
    /**
     * Adds up COUNT(*) of the rows with IS_PRIMARY true in each archived ActivityHistory table;
     * for example, tables holding 1200 and 800 primary rows give 2000. With no archive sets the
     * loop does not run and the result is 0.
     */
    public long getTotalArchivedDataCount() {
        long totalCount = 0;
        List<Map<String,Object>> archivedTablesDetails = ActivityArchivedData.get().getArchivedTablesInfo(null);
        for(Map<String,Object> archiveTableMap : archivedTablesDetails){
            // Each entry maps a base table name to the archived table name of one archive set.
            String tableName = (String) archiveTableMap.get("ActivityHistory");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "IS_PRIMARY"), true, QueryConstants.EQUAL));
            // A column with a null table and "*" produces COUNT(*) when count() is applied.
            Column countColumn = Column.getColumn(null,"*");
            selectQuery.addSelectColumn(countColumn.count());
            totalCount += DBUtil.getTotalLongCountArchiveTable(selectQuery);
        }
        return totalCount;
    }

    
    @Override
    public void preMigrationProcess()  {
        try {
            // The total is recomputed on every run and written to TOTAL_COUNT before any paging
            // starts.
            count = getTotalArchivedDataCount();
            updateMigrationTotalCount(count);
            String propFilePath = DAEUtils.PRODUCT_FOLDER_PATH+File.separator+"conf"+File.separator+"EventLogAnalyzer"+File.separator+MIGRATION_PROP_FILE_NAME;
            Properties properties = PropertiesHandler.getProperties(propFilePath);
            if(properties!=null){
                // A missing key gives 1500; a non-numeric value throws NumberFormatException,
                // which the catch below logs, leaving limit at its previous value.
                limit = Integer.parseInt(properties.getProperty("dae.correlation.archive.migration.limit", "1500"));
            }
        }catch (Exception e){
            // Errors are logged and not rethrown, so the caller goes on to migrationProcess with
            // whatever count and limit were set.
            LOGGER.severe("exception in pre migration process"+e.getMessage());
        }
    }
    
    /**
     * TOTAL_COUNT is what postMigrationProcess compares with MIGRATED_COUNT before it deletes the
     * archive tables.
     */
    public void updateMigrationTotalCount(long total) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("TOTAL_COUNT", total);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), ACTIIVTYARCHIVEMIGRATION, QueryConstants.EQUAL));
        DataAccess.update(query);
    }
    
    /**
     * Resumes from the stored MIGRATED_COUNT. It first finds the archive set that holds that
     * position, then reads pages of history rows in START_TIME order, joins them with related
     * rows, and indexes one document per row. After each page it waits until the page's last
     * document can be fetched, and only then stores the new offset. Any exception is printed and
     * ends the run; progress saved up to that point remains for the next run.
     */
    @Override
    public void migrationProcess() {
        long start = System.currentTimeMillis();
        // Heap in use before the run, subtracted from the heap in use at the end to give the
        // logged figure.
        long beforeUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        LOGGER.log(Level.INFO, "starting correlation archived data migration. mem: " + beforeUsedMem);

        List<Map<String,Object>> archivedTablesDetails = ActivityArchivedData.get().getArchivedTablesInfo(null);
        
        Map<String,Object> currentArchivedTableDetails;
        String tableName;
        Connection connection = null;
        DataSet successHistoryDataSet=null;
        // lastIndex and lastDocId hold the final document written in a page, which is the one
        // polled for visibility.
        String lastIndex="";
        String lastDocId="";
        try {
            // Blocks until the cluster has recovered, before any mapping change or index write.
            ElasticUtils.waitForESRecovery();
            long migratedCount;
            long countTillPreviousIndex=0;
            long countInCurrentIndex=0;
            // Global offset across all archive sets, as saved by earlier pages or runs.
            migratedCount = getMigratedCount();
            int currentIndexOfArchivedTables;
            // Adds each set's primary count until the running total passes migratedCount. Example:
            // counts 1000 and 500 with migratedCount 1200. The first set gives 1000, which is not
            // above 1200, so countTillPreviousIndex becomes 1000. The second gives 1500, above
            // 1200, so the loop breaks at index 1 with countInCurrentIndex 500, and the run
            // resumes at offset 200 inside that set.
            for(currentIndexOfArchivedTables=0; currentIndexOfArchivedTables<archivedTablesDetails.size(); currentIndexOfArchivedTables++){
                Map<String,Object> archiveTableMap = archivedTablesDetails.get(currentIndexOfArchivedTables);
                tableName = (String) archiveTableMap.get("ActivityHistory");
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "IS_PRIMARY"), true, QueryConstants.EQUAL));
                Column countColumn = Column.getColumn(null,"*");
                selectQuery.addSelectColumn(countColumn.count());
                countInCurrentIndex = DBUtil.getTotalLongCountArchiveTable(selectQuery);
                if(countTillPreviousIndex + countInCurrentIndex > migratedCount){
                    break;
                }
                countTillPreviousIndex = countTillPreviousIndex + countInCurrentIndex;
            }
            // Outer loop: one archive set per iteration, repeated until the stored progress
            // reaches the total.
            while (migratedCount < count){
                RelationalAPI api = RelationalAPI.getInstance();
                // A fresh connection is opened for each set; it is closed at the end of the
                // iteration, and again in finally if the loop exits early.
                connection = api.getConnection();
                // Offset inside the current set, for example 1200 - 1000 = 200 from the trace
                // above.
                int startFrom = new Long(migratedCount - countTillPreviousIndex).intValue();
                // Inner loop: one page of limit rows per iteration, until the offset passes the
                // set's row count.
                while(startFrom < countInCurrentIndex) {
                    currentArchivedTableDetails = archivedTablesDetails.get(currentIndexOfArchivedTables);
                    String historytableName = (String) currentArchivedTableDetails.get("ActivityHistory");
                    String initDocIDTableName = (String) currentArchivedTableDetails.get("ActivityInitiatorDocID");
                    String endDocIDTableName = (String) currentArchivedTableDetails.get("ActivityEndDocID");

                     SelectQuery selectQuery = getSelectQueryForArchivedDataMigration(historytableName);
                     // Paging by offset depends on the fixed START_TIME sort from
                     // getSelectQueryForArchivedDataMigration, which keeps a saved offset pointing
                     // at the same position on resume.
                     selectQuery.setRange(new Range(startFrom, limit));
                    TableArchiverUtil ut = new TableArchiverUtil();
                    // Reads the page of archived rows through the table archiver on this set's
                    // connection.
                    successHistoryDataSet = ut.getArchiveData(selectQuery,connection);

                    ArrayList<Long> historyIDList = new ArrayList<>();
                    ArrayList<HashMap<String, Object>> activitySuccessDataList = new ArrayList<>();
                    ArrayList<Long> startTimeList = new ArrayList<>();


                    // add all history ids to a list
                    while (successHistoryDataSet.next()) {
                        historyIDList.add(successHistoryDataSet.getAsLong("HISTORY_ID"));
                        HashMap<String, Object> activitySuccessData = new HashMap<>();
                        // HISTORY_ID is stored as a string in the document map and parsed back to
                        // Long in the indexing loop to look up the joined data.
                        activitySuccessData.put("HISTORY_ID", successHistoryDataSet.getAsString("HISTORY_ID"));
                        activitySuccessData.put("PROVIDER_ID", successHistoryDataSet.getAsLong("PROVIDER_ID"));
                        activitySuccessData.put(TIMEFIELD, successHistoryDataSet.getAsLong("START_TIME"));
                        // Start times are collected so that updateESMapping can prepare every
                        // index this page will write to.
                        startTimeList.add(successHistoryDataSet.getAsLong("START_TIME"));
                        // END_TIME is copied as the raw column value, while the other numeric
                        // fields are converted with getAsLong.
                        activitySuccessData.put("HISTORY_END_TIME", successHistoryDataSet.getValue("END_TIME"));
                        activitySuccessData.put("STATUS", successHistoryDataSet.getAsLong("STATUS"));
                        activitySuccessData.put("IS_PRIMARY", successHistoryDataSet.getAsBoolean("IS_PRIMARY"));
                        activitySuccessDataList.add(activitySuccessData); // HistoryData
                    }

                    // Initiator rows are grouped as history id, then action id, then index id,
                    // then doc id to primary flag; the index ids are then replaced by index names.
                    Map<Long, Map<Long, Map<String, Map<String, Boolean>>>> initiatorDocIDInfo = resolveIndexNameFromIndexID(getInitiatorData(initDocIDTableName, historyIDList));

                    // Status rows keyed by HISTORY_ID; when several rows share an id, the one read
                    // last is kept.
                    Map<Long, JSONObject> activityStatusInfo = getActivityStatusInfo((String) currentArchivedTableDetails.get("WindowsActivityStatus"), historyIDList);

                    Set<Long> secondaryHistoryIDSet = new HashSet<>();

                    // Link rows are matched when this page's ids appear on either the primary or
                    // the secondary side.
                    HashMap<Long,HashMap<Long, JSONObject>> activityLinkInfo = getActivityLinkInfo((String) currentArchivedTableDetails.get("WinActivityLinkInfo"), historyIDList);

                    // Gathers every secondary id from the link map so that each history row can be
                    // classed as primary, secondary or unlinked.
                    if (activityLinkInfo != null) activityLinkInfo.forEach((primaryHistoryID, secondaryHistoryLogonIDMap) -> {
                        secondaryHistoryIDSet.addAll(secondaryHistoryLogonIDMap.keySet());
                    });

                    // Terminator rows are grouped per history id as a list, with index ids already
                    // resolved to names.
                    Map<Long, List<JSONObject>> endDocIDInfo = getTerminatorData(endDocIDTableName, historyIDList);

                    // Must run before indexing. It unarchives the target indices, applies nested
                    // and date mappings, and throws when free space is short, which ends the run
                    // before this page's offset is saved.
                    updateESMapping(startTimeList);

                    // The offset is advanced here, but it is persisted only after the visibility
                    // wait below.
                    startFrom=startFrom + limit;



                    // migrate the data to ES
                    for (Map<String, Object> activitySuccessData : activitySuccessDataList) {
                        Long historyID = Long.valueOf((String) activitySuccessData.get("HISTORY_ID"));
                        // A primary row gets only its own link entry, and a secondary row gets
                        // every primary map that contains it. Example: a link row with primary 7
                        // and secondary 9 gives both history 7 and history 9 the map
                        // {7:{9:logons}}. A row in neither set gets an empty map, so no link
                        // fields are added.
                        Boolean isPrimaryHistoryID = activityLinkInfo.containsKey(historyID);
                        Boolean isSecondayHistoryID = secondaryHistoryIDSet.contains(historyID);
                        HashMap<Long, HashMap<Long, JSONObject>> linkedInfo = new HashMap<>();
                        if (isPrimaryHistoryID) {
                            linkedInfo.put(historyID, activityLinkInfo.get(historyID));
                        } else if (isSecondayHistoryID) {
                            activityLinkInfo.forEach((primaryHistoryID, secondaryHistoryLogonIDMap) -> {
                                if (secondaryHistoryLogonIDMap.containsKey(historyID)) {
                                    linkedInfo.put(primaryHistoryID, secondaryHistoryLogonIDMap);
                                }
                            });
                        }
                        // Every migrated document is tagged ActivityHistory, and setInitiators and
                        // setTerminators add their own DOC_TYPE inside the nested entries.
                        activitySuccessData.put("DOC_TYPE", "ActivityHistory");
                        setInitiators(activitySuccessData, initiatorDocIDInfo.get(historyID));
                        setTerminators(activitySuccessData, endDocIDInfo.get(historyID));
                        setStatusInfo(activitySuccessData, activityStatusInfo.get(historyID));
                        setLinkedInfo(activitySuccessData, linkedInfo);

                        String docID = UniqueIdGenerator.getInstance().getNextId();
                        // The target index comes from HISTORY_START_TIME, matching the index names
                        // prepared by updateESMapping for this page.
                        String indexName = LogIndexingAPI.getInstance().getCorrIndexName((Long) activitySuccessData.get(TIMEFIELD));
                        // Indexing errors are printed inside indexActivitySuccess and do not stop
                        // the loop; only the last document's id is tracked.
                        indexActivitySuccess(indexName, docID, activitySuccessData);
                        lastIndex = indexName;
                        lastDocId = docID;
                    }

                     Client client = Node.getClient();

                    // Polls every 5 seconds, with no upper bound, until a get on the page's last
                    // document finds it, so the saved offset never runs ahead of documents that
                    // can be fetched.
                    boolean isLogExist = isLogAvailable(lastIndex, lastDocId, client);
                     while (!isLogExist){
                         Thread.sleep(5000);
                         isLogExist = isLogAvailable(lastIndex, lastDocId, client);
                     }
                    
                    // Saved progress is global: the total of earlier sets plus the offset within
                    // this set, for example 1000 + 700 = 1700. On the last page the offset can
                    // pass the set's end; the set-level update that follows resets it to the exact
                    // boundary.
                    updateMigratedCount(countTillPreviousIndex+startFrom);
                    }
                // Moves to the next set and stores the exact cumulative count, so a restart begins
                // at that set's first row.
                currentIndexOfArchivedTables++;
                countTillPreviousIndex = countTillPreviousIndex+countInCurrentIndex;
                migratedCount =  countTillPreviousIndex;
                updateMigratedCount(migratedCount);
                // Loads the next set's row count into countInCurrentIndex for the next outer
                // iteration.
                currentArchivedTableDetails = archivedTablesDetails.get(currentIndexOfArchivedTables);
                tableName = (String) currentArchivedTableDetails.get("ActivityHistory");
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                Column countColumn = Column.getColumn(null,"*");
                selectQuery.addSelectColumn(countColumn.count());
                countInCurrentIndex = DBUtil.getTotalLongCountArchiveTable(selectQuery);
                // Closes this set's data set and connection before the next iteration opens a new
                // connection.
                RelationalAPIUtil.closeResultSetOrDataSet(null, successHistoryDataSet);
                RelationalAPIUtil.closeStmtAndConnection(null, connection);
            }
        } catch (Exception e) {
            // Exceptions are only printed, so the run ends quietly with the last saved
            // MIGRATED_COUNT in place.
            e.printStackTrace();
        }finally {
            // Repeats the closes for an exit in the middle of a set; the same objects may already
            // have been closed at the end of an iteration.
            RelationalAPIUtil.closeResultSetOrDataSet(null, successHistoryDataSet);
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
        long afterUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long actualMemUsed = afterUsedMem - beforeUsedMem;
        LOGGER.log(Level.INFO, "Correlation migration ended in " + (System.currentTimeMillis() - start) + "ms.  mem: " + actualMemUsed);
    }
    
    /**
     * Reads MIGRATED_COUNT from the first DataMigrationStatus row for this migration, ordered by
     * MIGRATION_ID ascending.
     */
    public long getMigratedCount() throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus","MIGRATION_NAME"), ACTIIVTYARCHIVEMIGRATION, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        Row row = doo.getFirstRow("DataMigrationStatus");
        return (Long) row.get("MIGRATED_COUNT");
    }
    
    /**
     * Selects the six mapped columns of the archived history table and sorts on START_TIME, giving
     * the fixed order that offset paging relies on.
     */
    public SelectQuery getSelectQueryForArchivedDataMigration(String historytableName) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(historytableName));
        for(Map.Entry<Object, String> entry : getDBToESFieldMapping(historytableName).entrySet()){
            selectQuery.addSelectColumn((Column) entry.getKey());
        }
        selectQuery.addSortColumn(new SortColumn(historytableName,"START_TIME",false));
        return selectQuery;
    }

    /**
     * Gets the document by index, type "logs" and id. Any exception, such as an index that does
     * not yet exist, is reported as not found, so the caller keeps polling.
     */
    public boolean isLogAvailable(String lastIndex, String lastDocId, Client client){
        try {
            GetResponse response = client.prepareGet(lastIndex, "logs", lastDocId).execute().actionGet();
            return response.isExists();
        }catch (Exception e){
            return false;
        }
    }
    
    /**
     * Writes MIGRATED_COUNT. It is called after each page and at each set boundary, which lets a
     * restart resume at page granularity.
     */
    public void updateMigratedCount(long count) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("MIGRATED_COUNT", count);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), ACTIIVTYARCHIVEMIGRATION, QueryConstants.EQUAL));
        DataAccess.update(query);
    }
    
    /**
     * Deletes the five archived tables of every set, but only when at least one set exists and
     * MIGRATED_COUNT equals TOTAL_COUNT; for example, both at 2000. The int total is widened to
     * long for the comparison. Errors are logged and the tables are kept.
     */
    @Override
    public void postMigrationProcess() {
        try {
            List<Map<String,Object>> archivedData = ActivityArchivedData.get().getArchivedTablesInfo(null);
            if(archivedData.size() > 0 && getMigratedCount()==getTotalCount()){
                List<String> tablesToBeDeleted = new ArrayList<>();
                for(Map<String,Object> dataMap : archivedData){
                    tablesToBeDeleted.add((String) dataMap.get("ActivityHistory"));
                    tablesToBeDeleted.add((String) dataMap.get("ActivityInitiatorDocID"));
                    tablesToBeDeleted.add((String) dataMap.get("ActivityEndDocID"));
                    tablesToBeDeleted.add((String) dataMap.get("WinActivityLinkInfo"));
                    tablesToBeDeleted.add((String) dataMap.get("WindowsActivityStatus"));
                }
                RelationalAPI.getInstance().getArchiveAdapter().deleteArchiveTable(tablesToBeDeleted);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred while deleting activity archived tables {0}", exp.getMessage());
            exp.printStackTrace();
        }
    }
    
    /**
     * Reads TOTAL_COUNT from the same first status row as getMigratedCount and narrows it to int
     * with intValue.
     */
    public int getTotalCount() throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus", "MIGRATION_NAME"),ACTIIVTYARCHIVEMIGRATION , QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        Row row = doo.getFirstRow("DataMigrationStatus");
        Long count = (Long) row.get("TOTAL_COUNT");
        return count.intValue();
    }
    
    /**
     * Sets the IS_MIGRATION_RUNNING flag on this migration's status row; failures are only logged,
     * so the caller is not interrupted.
     */
    @Override
    public void setIsMigrationRunning(boolean status) {
         try {
             UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
            query.setUpdateColumn("IS_MIGRATION_RUNNING", status);
            query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), ACTIIVTYARCHIVEMIGRATION, QueryConstants.EQUAL));
            DataAccess.update(query);
        }catch (Exception e){
            LOGGER.severe("exception in migration status update. "+e.getMessage());
        }
    }
    
    /**
     * Builds an IN query over the page's history ids; the order of the select columns matters
     * because getInitiatorIDDocInfo reads them by position from 1 to 5.
     */
    public Map<Long, Map<Long, Map<Long, Map<String, Boolean>>>> getInitiatorData(String docIDTableName, List<Long> historyIDList) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(docIDTableName));
        query.addSelectColumn(Column.getColumn(docIDTableName, "HISTORY_ID"));
        query.addSelectColumn(Column.getColumn(docIDTableName, "ACTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(docIDTableName, "INDEX_ID"));
        query.addSelectColumn(Column.getColumn(docIDTableName, "DOC_ID"));
        query.addSelectColumn(Column.getColumn(docIDTableName, "IS_PRIMARY"));
        query.setCriteria(new Criteria(Column.getColumn(docIDTableName, "HISTORY_ID"), historyIDList.toArray(new Long[historyIDList.size()]), QueryConstants.IN));
        return getInitiatorIDDocInfo(query);
    }

    /**
     * Builds the nested grouping with computeIfAbsent at each level. Example: rows
     * (5,10,3,"a",true) and (5,10,3,"b",false) yield {5:{10:{3:{a:true,b:false}}}}. On an error it
     * returns what was gathered so far, and the connection is closed in finally.
     */
    protected Map<Long, Map<Long, Map<Long, Map<String, Boolean>>>> getInitiatorIDDocInfo(SelectQuery query) {
        Map<Long, Map<Long, Map<Long, Map<String, Boolean>>>> indInfo = new HashMap<>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI api = RelationalAPI.getInstance();
            connection = api.getConnection();
            dataSet = api.getArchiveAdapter().getArchiveData(query, connection);
            while (dataSet.next()) {
                Long docHistoryId = dataSet.getAsLong(1);//HISTORY_ID
                Long actionID = dataSet.getAsLong(2);//ACTION_CONFIG_ID
                Long indexID = dataSet.getAsLong(3);//INDEX_ID
                String docID = dataSet.getAsString(4);//DOC_ID
                Boolean isPrimary = dataSet.getAsBoolean(5);//IS_PRIMARY
                Map<Long, Map<Long, Map<String, Boolean>>> historyIDContainer = indInfo.computeIfAbsent(docHistoryId, k->new HashMap<>());

                Map<Long, Map<String, Boolean>> actionContainer = historyIDContainer.computeIfAbsent(actionID, k->new HashMap<>());

                Map<String, Boolean> docIDContainer = actionContainer.computeIfAbsent(indexID, k->new HashMap<>());

                docIDContainer.put(docID, isPrimary);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            return indInfo;
        } finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, dataSet);
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
        return indInfo;
    }
    
    /**
     * Gathers the distinct index ids from all levels, resolves them in one CorrNosqlIndexHandler
     * lookup, then rebuilds the same shape keyed by index name. Example: {5:{10:{3:{a:true}}}}
     * with 3 mapped to "idx" becomes {5:{10:{"idx":{a:true}}}}. Ids with no name are dropped, but
     * their action entry is still added, possibly empty. The inner doc-id maps are reused, not
     * copied.
     */
    public static Map<Long, Map<Long, Map<String, Map<String, Boolean>>>> resolveIndexNameFromIndexID(Map<Long, Map<Long, Map<Long, Map<String, Boolean>>>> unresolvedIndexAndDocIDMap) throws DataAccessException {
        Map<Long, Map<Long, Map<String, Map<String, Boolean>>>> historyDocInfo= new HashMap<>();
        Set<Long> indexIDTobeResolved = new HashSet<>();
        unresolvedIndexAndDocIDMap.forEach((history, actionContainer) -> {
            actionContainer.forEach((actionConfigID, indexContainer) -> {
                indexIDTobeResolved.addAll(indexContainer.keySet());
                });
            });

        Map<Long, String> indexInfo = CorrNosqlIndexHandler.getIndexName(indexIDTobeResolved.toArray(new Long[indexIDTobeResolved.size()]));

        unresolvedIndexAndDocIDMap.forEach((historyID, actionContainer) -> {

            Map<Long, Map<String, Map<String, Boolean>>> actionContainercopy = new HashMap<>();

            actionContainer.forEach((actionConfigID, indexContainer) -> {

                Map<String, Map<String, Boolean>> indexContainercopy = new HashMap<>();

                indexContainer.forEach((indexID, docIDContainer) -> {

                    String indexName = indexInfo.get(indexID);
                    if(indexName != null){
                        indexContainercopy.put(indexName, docIDContainer);
                    }
                });
                actionContainercopy.put(actionConfigID, indexContainercopy);
            });
            historyDocInfo.put(historyID, actionContainercopy);
        });
        return historyDocInfo;
    }
    
     /**
      * Reads HISTORY_ID, LAST_SCAN_TIME and STATUS by position into one JSON object per history
      * id; on an error it returns the partial map.
      */
     public HashMap<Long, JSONObject> getActivityStatusInfo(String tableName, List<Long> historyIDList) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName,"HISTORY_ID"));
        query.addSelectColumn(Column.getColumn(tableName,"LAST_SCAN_TIME"));
        query.addSelectColumn(Column.getColumn(tableName,"STATUS"));
        
        query.setCriteria(new Criteria(Column.getColumn(tableName,"HISTORY_ID"),historyIDList.toArray(new Long[historyIDList.size()]),QueryConstants.IN));
        
        Connection connection = null;
        DataSet dataSet = null;
        
        HashMap<Long, JSONObject> activityStatusInfo = new HashMap<>();
        
        try {
            RelationalAPI api = RelationalAPI.getInstance();
            connection = api.getConnection();
            dataSet = api.getArchiveAdapter().getArchiveData(query, connection);
            while(dataSet.next()) {
                Long historyID = dataSet.getAsLong(1);
                Long lastScanTime = dataSet.getAsLong(2);
                Long status = dataSet.getAsLong(3);
                JSONObject statusObject = new JSONObject();
                statusObject.put("LAST_SCAN_TIME", lastScanTime);
                statusObject.put("STATUS", status);
                activityStatusInfo.put(historyID, statusObject);
            }
            
        } catch (Exception exp){
            exp.printStackTrace();
            return activityStatusInfo;
        } finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, dataSet);
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
        return activityStatusInfo;
    }

    /**
     * Matches link rows where the page's ids are on either side. For each row it places a fresh
     * one-entry map, keyed by secondary id, under the primary id; the entry's JSON holds both
     * logon ids. On an error it returns the partial map.
     */
    public HashMap<Long,HashMap<Long, JSONObject>> getActivityLinkInfo(String tableName, List<Long> historyIDList) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "PRIMARY_HISTORY_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "SECONDARY_HISTORY_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "SEC_LOGON_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "PRI_LOGON_ID"));

        // The same id array is used for both sides of the OR criteria.
        Criteria historyIDCriteria = new Criteria(Column.getColumn(tableName, "PRIMARY_HISTORY_ID"), historyIDList.toArray(new Long[historyIDList.size()]), QueryConstants.IN);

        historyIDCriteria.or(new Criteria(Column.getColumn(tableName,"SECONDARY_HISTORY_ID"), historyIDList.toArray(new Long[historyIDList.size()]), QueryConstants.IN));

        query.setCriteria(historyIDCriteria);

        Connection connection = null;
        DataSet dataSet = null;

        HashMap<Long, HashMap<Long, JSONObject>> activityLinkInfo = new HashMap<>();
        try{
            RelationalAPI api = RelationalAPI.getInstance();
            connection = api.getConnection();
            dataSet = api.getArchiveAdapter().getArchiveData(query, connection);

            while(dataSet.next()){
                Long primaryHistoryID = dataSet.getAsLong(1);
                Long secondaryHistoryID = dataSet.getAsLong(2);
                String secondaryLogonID = dataSet.getAsString(3);
                String primaryLogonID = dataSet.getAsString(4);
                JSONObject linkedLoginID = new JSONObject();
                linkedLoginID.put("PRIMARY_LOGON_ID",primaryLogonID);
                linkedLoginID.put("SECONDARY_LOGON_ID",secondaryLogonID);

                HashMap linkedLogonMap = new HashMap<Long, JSONObject>();
                linkedLogonMap.put(secondaryHistoryID, linkedLoginID);
                activityLinkInfo.put(primaryHistoryID,linkedLogonMap);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            return activityLinkInfo;
        } finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, dataSet);
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }

        return activityLinkInfo;
    }
    
    /**
     * Like getInitiatorData, but adds END_TYPE as a sixth column, which getTerminatorIDDocInfo
     * reads by position.
     */
    public Map<Long, List<JSONObject>> getTerminatorData(String docIDTableName, List<Long> historyIDList) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(docIDTableName));
        query.addSelectColumn(Column.getColumn(docIDTableName, "HISTORY_ID"));
        query.addSelectColumn(Column.getColumn(docIDTableName, "ACTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(docIDTableName, "INDEX_ID"));
        query.addSelectColumn(Column.getColumn(docIDTableName, "DOC_ID"));
        query.addSelectColumn(Column.getColumn(docIDTableName, "IS_PRIMARY"));
        query.addSelectColumn(Column.getColumn(docIDTableName, "END_TYPE"));
        query.setCriteria(new Criteria(Column.getColumn(docIDTableName, "HISTORY_ID"), historyIDList.toArray(new Long[historyIDList.size()]), QueryConstants.IN));
        return getTerminatorIDDocInfo(query);
    }

    /**
     * Loads the NoSqlIndexDetails table once through DataAccess, then resolves each row's INDEX_ID
     * against it in memory instead of querying per row. Each history id maps to a list of
     * terminator objects in read order.
     */
    protected Map<Long, List<JSONObject>> getTerminatorIDDocInfo(SelectQuery query) {
        Map<Long, List<JSONObject>> indInfo = new HashMap<>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI api = RelationalAPI.getInstance();
            connection = api.getConnection();
            dataSet = api.getArchiveAdapter().getArchiveData(query, connection);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NoSqlIndexDetails"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexDetails", "INDEX_ID"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexDetails", "INDEX_NAME"));
            DataObject indexObject = DataAccess.get(selectQuery);
            while (dataSet.next()) {
                Long docHistoryId = dataSet.getAsLong(1);//HISTORY_ID
                List<JSONObject> historyIDContainer = indInfo.computeIfAbsent(docHistoryId, k->new ArrayList<>()); 
                JSONObject terminatorObject = new JSONObject();
                terminatorObject.put("ACTION_ID", dataSet.getAsLong(2));//ACTION_ID
                String indexName = (String) indexObject.getRow("NoSqlIndexDetails", new Criteria(Column.getColumn("NoSqlIndexDetails", "INDEX_ID"), dataSet.getAsLong(3), QueryConstants.EQUAL)).get("INDEX_NAME");
                terminatorObject.put("INDEX_NAME", indexName);
                terminatorObject.put("DOC_ID", dataSet.getAsString(4));//DOC_ID
                terminatorObject.put("IS_PRIMARY", dataSet.getAsBoolean(5));//IS_PRIMARY
                // END_TYPE is read as a boolean and passed through unchanged to the document.
                terminatorObject.put("END_TYPE", dataSet.getAsBoolean(6));//END_TYPE
                historyIDContainer.add(terminatorObject);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            return indInfo;
        } finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, dataSet);
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
        return indInfo;
    }
    
    /**
     * Flattens the nested map into one array entry per doc id, carrying the action id, doc id,
     * index name and primary flag. INITIATORS_INFO is always set, as an empty array when there are
     * no entries.
     */
    public void setInitiators( Map<String, Object> activitySuccessData, Map<Long, Map<String, Map<String, Boolean>>> actionContainer){
        JSONArray initiators = new JSONArray();
        actionContainer.forEach((actionID, indexContainer) -> {
                    indexContainer.forEach((indexName,docIDContainer)->{
                        docIDContainer.forEach((docID,isPrimary)->{
                            Map activityInitiator = new HashMap<String, Object>();
                            activityInitiator.put("ACTION_CONFIG_ID",actionID);
                            activityInitiator.put("DOC_ID",docID);
                            activityInitiator.put("INDEX",indexName);
                            activityInitiator.put("IS_PRIMARY",isPrimary);
                            activityInitiator.put("DOC_TYPE","ActivityInitiatorDocID");
                            initiators.put(activityInitiator);
                        });
                    });
                }
                );
        activitySuccessData.put("INITIATORS_INFO", initiators);
        }
    
    /**
     * Collects the distinct index names for the page's start times, checks free space, then
     * unarchives them. It then puts a mapping with INITIATORS_INFO and TERMINATORS_INFO as nested,
     * STATUS_INFO as object, and both time fields as epoch_millis dates.
     * IndicesOptions.fromOptions(true,true,false,false) ignores unavailable indices and allows an
     * empty match. get() blocks until the request completes.
     */
    private void updateESMapping(List<Long> startTimeList) throws Exception {
        Set<String> indices = new HashSet<>();
        ListIterator startTimeIterator = startTimeList.listIterator();
        while(startTimeIterator.hasNext()){
            Long startTime = (Long) startTimeIterator.next();
            String indexName = LogIndexingAPI.getInstance().getCorrIndexName(startTime);
            indices.add(indexName);
        }
        String[] indicesArray = indices.toArray(new String[indices.size()]);
        if (!ArchiveManager.isFreeSpaceAvailable(indicesArray)) {
            // Throws before any unarchive or mapping change when the indices lack free space.
            throw BaseStatusCode.getBaseStatusCode(6666);
        }
        ArchiveManager.unArchiveIndices(indicesArray);
        XContentBuilder mappingsBuilder = XContentFactory.jsonBuilder().startObject().startObject("properties");
        mappingsBuilder.startObject("INITIATORS_INFO").field("type", "nested").endObject();
        mappingsBuilder.startObject("TERMINATORS_INFO").field("type", "nested").endObject();
        mappingsBuilder.startObject("STATUS_INFO").field("type", "object").endObject();
        mappingsBuilder.startObject(TIMEFIELD).field("type", "date").field("format", "epoch_millis").endObject();
        mappingsBuilder.startObject("HISTORY_END_TIME").field("type", "date").field("format", "epoch_millis").endObject();
        mappingsBuilder.endObject().endObject();
        PutMappingRequest putMappingRequest = new PutMappingRequest(indicesArray);
        putMappingRequest.source(mappingsBuilder);
        putMappingRequest.type("logs");
        putMappingRequest.indicesOptions(IndicesOptions.fromOptions(true,true,false,false));
        PutMappingResponse templateResponse = (PutMappingResponse)Node.getClient().admin().indices().putMapping(putMappingRequest).get();
    }
    
    /**
     * Copies each terminator into a plain map with the same field names used for initiators plus
     * END_TYPE. TERMINATORS_INFO is added only when the list is non-null and produced at least one
     * entry.
     */
    public void setTerminators( Map<String, Object> activitySuccessData, List<JSONObject> terminatorInfoList) throws JSONException{
        JSONArray terminators = new JSONArray();
        if(terminatorInfoList!=null) {
            for (JSONObject terminatorInfo : terminatorInfoList) {
                Map<String, Object> activityterminator = new HashMap<>();
                activityterminator.put("ACTION_CONFIG_ID", terminatorInfo.get("ACTION_ID"));
                activityterminator.put("DOC_ID", terminatorInfo.get("DOC_ID"));
                activityterminator.put("INDEX", terminatorInfo.get("INDEX_NAME"));
                activityterminator.put("IS_PRIMARY", terminatorInfo.get("IS_PRIMARY"));
                activityterminator.put("END_TYPE", terminatorInfo.get("END_TYPE"));
                activityterminator.put("DOC_TYPE", "ActivityInitiatorDocID");
                terminators.put(activityterminator);
            }
            if(terminators.length()>0){
                activitySuccessData.put("TERMINATORS_INFO", terminators);
            }
        }
    }
    
    /**
     * STATUS_INFO is added only when a status row exists for this history id, holding STATUS and
     * LAST_SCAN_TIME.
     */
    public void setStatusInfo(Map<String, Object> activitySuccessData, JSONObject statusData) throws JSONException{
        Map<String,Object> statusInfo=  new HashMap<>();
        if(statusData!=null) {
            statusInfo.put("STATUS", statusData.get("STATUS"));
            statusInfo.put("LAST_SCAN_TIME", statusData.get("LAST_SCAN_TIME"));
            activitySuccessData.put("STATUS_INFO", statusInfo);
        }
    }
    
    /**
     * Writes the link data as four flat fields. When the map holds several primaries or
     * secondaries, each pass replaces the same keys, so the document keeps the pair visited last
     * in HashMap order.
     */
    public void setLinkedInfo(Map<String, Object> activitySuccessData, HashMap<Long, HashMap<Long, JSONObject>> linkedInfo) throws JSONException{
        if(linkedInfo!=null && linkedInfo.size()>0) {
            Set<Long> primaryHistoryIDSet = linkedInfo.keySet();
            for(Long primaryHistoryID : primaryHistoryIDSet) {
                activitySuccessData.put("PRIMARY_HISTORY_ID", primaryHistoryID);
                Set<Long> secondaryHistoryIDSet = linkedInfo.get(primaryHistoryID).keySet();
                for(Long secondaryHistoryID : secondaryHistoryIDSet){
                    activitySuccessData.put("SECONDARY_HISTORY_ID", secondaryHistoryID);
                    JSONObject linkedLoginID = linkedInfo.get(primaryHistoryID).get(secondaryHistoryID);
                    activitySuccessData.put("PRIMARY_LOGON_ID", linkedLoginID.get("PRIMARY_LOGON_ID"));
                    activitySuccessData.put("SECONDARY_LOGON_ID", linkedLoginID.get("SECONDARY_LOGON_ID"));
                }
            }
        }
    }
    
    /**
     * Removes the two arrays from the map so that they are not written as plain fields, then
     * writes the remaining fields. INITIATORS_INFO is always written, possibly empty, and
     * TERMINATORS_INFO only when it has entries; the result goes to LogIndexer under the given id.
     * Errors are printed, and that document is skipped.
     */
    private void indexActivitySuccess(String indexName, String docID, Map<String, Object> activitySuccessObject) {
        try {
            XContentBuilder contentBuilder = XContentFactory.jsonBuilder().startObject();
            JSONArray initiators = new JSONArray();
            JSONArray terminators = new JSONArray();
            if (activitySuccessObject.containsKey("INITIATORS_INFO")) {
                initiators = (JSONArray) activitySuccessObject.get("INITIATORS_INFO");
                activitySuccessObject.remove("INITIATORS_INFO");
            }
            if (activitySuccessObject.containsKey("TERMINATORS_INFO")) {
                terminators = (JSONArray) activitySuccessObject.get("TERMINATORS_INFO");
                activitySuccessObject.remove("TERMINATORS_INFO");
            }
            for (String field : activitySuccessObject.keySet()) {
                contentBuilder.field(field, activitySuccessObject.get(field));
            }
            contentBuilder.startArray("INITIATORS_INFO");
            for (int i = 0; i < initiators.length(); i++) {
                contentBuilder.startObject();
                // Entries were added to the JSONArray as Maps, which org.json wraps as JSONObject,
                // so getJSONObject reads them back before converting each to a map.
                Map<String, Object> initiator = JSONUtil.jsonToMap(initiators.getJSONObject(i));
                for (String field : initiator.keySet()) {
                    contentBuilder.field(field, initiator.get(field));
                }
                contentBuilder.endObject();
            }
            contentBuilder.endArray();
            if (terminators.length() > 0) {
                contentBuilder.startArray("TERMINATORS_INFO");
                for (int i = 0; i < terminators.length(); i++) {
                    contentBuilder.startObject();
                    Map<String, Object> terminator = JSONUtil.jsonToMap(terminators.getJSONObject(i));
                    for (String field : terminator.keySet()) {
                        contentBuilder.field(field, terminator.get(field));
                    }
                    contentBuilder.endObject();
                }
                contentBuilder.endArray();
            }

            contentBuilder.endObject();
            LogIndexer.indexRecord(indexName, contentBuilder, docID);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
