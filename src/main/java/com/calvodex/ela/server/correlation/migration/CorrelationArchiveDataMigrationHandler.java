/*
 * Copies correlation rule success history rows from archived database tables into time-based
 * Elasticsearch correlation indices, keeping its progress in the DataMigrationStatus row for
 * CORRARCHIVEDATAMIGRATION. preMigrationProcess stores the total archived row count and reads the
 * page size. migrationProcess skips the tables already covered by MIGRATED_COUNT, pages through
 * each remaining table, adds the documents of each history's linked actions, indexes the rows, and
 * waits until the last document can be read before saving progress. postMigrationProcess drops the
 * archive tables once the migrated and total counts match.
 */
package com.calvodex.ela.server.correlation.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.archive.TableArchiverUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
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
import com.calvodex.ela.server.correlation.auditdata.CorrelationArchivedData;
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
 * preMigrationProcess has to run first on the same instance.
 */
public class CorrelationArchiveDataMigrationHandler extends DataMigrationHandler {
      
    private static final Logger LOGGER = Logger.getLogger(CorrelationDataMigrationHandler.class.getName());

    private static final String MIGRATION_PROP_FILE_NAME = "DataMigration.properties";
    private static final String TIMEFIELD = "HISTORY_START_TIME";
    /**
     * Value of MIGRATION_NAME that every status read and update in this class filters
     * DataMigrationStatus on.
     */
    private static final String CORRELATIONARCHIVEMIGRATION = "CORRARCHIVEDATAMIGRATION";
    /**
     * Total archived row count taken in preMigrationProcess; migrationProcess keeps going while
     * the stored migrated count is below it.
     */
    private long count;
    /**
     * Rows fetched per page, read from the properties file with 1500 as the default when the key
     * is absent.
     */
    private int limit;

    @Override
    public void setMigrationProperties() {
        // isMigrationNeeded runs a COUNT over every archive table here, so building these
        // properties touches the database once per archived set.
        MigrationProperties properties = new MigrationProperties();
        properties.setMigrationFieldsMap(getDBToESFieldMapping("CorrRuleSuccessHistory"));
        properties.setIsMigrationNeeded(isMigrationNeeded());
        properties.setDestination("corr_");
        this.setMigrationProperties(properties);
    }

    /**
     * Keys are Column objects of the given table and values are Elasticsearch field names;
     * START_TIME and END_TIME become HISTORY_START_TIME and HISTORY_END_TIME to match the date
     * fields mapped in updateESMapping. Being a HashMap, the column order it yields is not fixed.
     */
    public static HashMap<Object, String> getDBToESFieldMapping(String tableName) {
        HashMap<Object, String> columnMap = new HashMap<>();

        columnMap.put(Column.getColumn(tableName, "HISTORY_ID"), "HISTORY_ID");
        columnMap.put(Column.getColumn(tableName, "RULE_ID"), "RULE_ID");
        columnMap.put(Column.getColumn(tableName, "START_TIME"), "HISTORY_START_TIME");
        columnMap.put(Column.getColumn(tableName, "END_TIME"), "HISTORY_END_TIME");

        return columnMap;
    }

    public boolean isMigrationNeeded() {
        boolean val = false;
        // True only when at least one archived row exists; with no archive tables the sum is 0 and
        // the result is false.
        long count = getTotalArchivedDataCount();
        if (count > 0) {
            val = true;
        }
        return val;
    }
    public long getTotalArchivedDataCount() {

        long totalCount = 0;
        // Each map describes one archived set, and its "CorrRuleSuccessHistory" entry holds the
        // physical archive table name that is counted below.
        List<Map<String, Object>> archivedTablesDetails = CorrelationArchivedData.get().getArchivedTablesInfo(null);

        for (Map<String, Object> archiveTableMap : archivedTablesDetails) {
            String tableName = (String) archiveTableMap.get("CorrRuleSuccessHistory");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            Column countColumn = Column.getColumn(null, "*");
            selectQuery.addSelectColumn(countColumn.count());
            // COUNT(*) results are summed across tables, e.g. tables of 3000 and 1200 rows give
            // 4200.
            totalCount += DBUtil.getTotalLongCountArchiveTable(selectQuery);
        }
        return totalCount;
    }

    @Override
    public void preMigrationProcess() {

        try {
            // Kept both in the field and in TOTAL_COUNT, so postMigrationProcess can later compare
            // the stored total with the stored progress.
            count = getTotalArchivedDataCount();

            this.updateMigrationTotalCount(count);

            String propFilePath = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "EventLogAnalyzer" + File.separator + MIGRATION_PROP_FILE_NAME;
            Properties properties = PropertiesHandler.getProperties(propFilePath);

            if (null != properties) {
                // A non-numeric value makes parseInt throw, and the catch below only logs it,
                // leaving limit at its previous value.
                limit = Integer.parseInt(properties.getProperty("dae.correlation.archive.migration.limit", "1500"));
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the migration still runs with whatever count
            // and limit were set before the error.
            LOGGER.severe("exception in pre migration process" + e.getMessage());
        }
    }

    public void updateMigrationTotalCount(long total) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("TOTAL_COUNT", total);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), CORRELATIONARCHIVEMIGRATION, 0));
        DataAccess.update(query);
    }

    @Override
    public void migrationProcess() {

        long start = System.currentTimeMillis();
        long beforeUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        LOGGER.log(Level.INFO, "starting correlation archived data migration. mem: " + beforeUsedMem);
        // The list is fetched once. MIGRATED_COUNT is a running total across tables in this order,
        // so resuming depends on the same order being returned on every run.
        List<Map<String, Object>> archivedTablesDetails = CorrelationArchivedData.get().getArchivedTablesInfo(null);
        int currentIndexOfArchivedTables;

        String lastIndex = "";
        String lastDocId = "";
        Connection connection = null;
        DataSet successHistoryDataSet = null;

        try {
            // Blocks until the Elasticsearch node has recovered, before any index is read or
            // written.
            ElasticUtils.waitForESRecovery();
            long countTillPreviousIndex = 0;
            long countInCurrentIndex = 0;
            long migratedCount = this.getMigratedCount();
            // Skip the archive tables that were already migrated completely
            for (currentIndexOfArchivedTables = 0; currentIndexOfArchivedTables < archivedTablesDetails.size(); currentIndexOfArchivedTables++) {
                Map<String, Object> archiveTableMap = archivedTablesDetails.get(currentIndexOfArchivedTables);
                String tableName = (String) archiveTableMap.get("CorrRuleSuccessHistory");
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                Column countColumn = Column.getColumn(null, "*");
                selectQuery.addSelectColumn(countColumn.count());
                countInCurrentIndex = DBUtil.getTotalLongCountArchiveTable(selectQuery);
                // Finds the table holding the resume point. With tables of 3000 and 1200 rows and
                // migratedCount 3500, the first check (3000 > 3500) fails and
                // countTillPreviousIndex becomes 3000. The second check (4200 > 3500) breaks at
                // index 1, with countInCurrentIndex 1200.
                if (countTillPreviousIndex + countInCurrentIndex > migratedCount) {
                    break;
                } else {
                    countTillPreviousIndex = countTillPreviousIndex + countInCurrentIndex;
                }

            }
            // Each pass handles one archive table on its own connection, which is closed at the
            // end of the pass.
            while (migratedCount < count) {
                RelationalAPI api = RelationalAPI.getInstance();
                connection = api.getConnection();
                // Offset inside the current table; in the example above, 3500 - 3000 gives 500.
                int startFrom = new Long(migratedCount - countTillPreviousIndex).intValue();

                // Page loop: from offset 500 with limit 1500, one page is read, then startFrom
                // becomes 2000, which is not below 1200, and the loop ends.
                while (startFrom < countInCurrentIndex) {
                    String historytableName = (String) archivedTablesDetails.get(currentIndexOfArchivedTables).get("CorrRuleSuccessHistory");
                    // Identifies the archived doc-ID table that links this table's histories to
                    // action documents.
                    Long docIDTableID = (Long) archivedTablesDetails.get(currentIndexOfArchivedTables).get("DOCID_ARCHIVED_TABLE_ID");
                    SelectQuery selectQuery = this.getSelectQueryForArchivedDataMigration(historytableName);
                    // Offset paging relies on the fixed START_TIME sort from
                    // getSelectQueryForArchivedDataMigration, which gives the same row order on
                    // every page.
                    selectQuery.setRange(new Range(startFrom, limit));

                    successHistoryDataSet = new TableArchiverUtil().getArchiveData(selectQuery, connection);
                    ArrayList<Long> historyIDList = new ArrayList<>();
                    ArrayList<JSONObject> correlationSuccessObjectList = new ArrayList<>();
                    while (successHistoryDataSet.next()) {
                        historyIDList.add(successHistoryDataSet.getAsLong("HISTORY_ID"));
                        JSONObject correlationSuccessObject = new JSONObject();
                        correlationSuccessObject.put("HISTORY_ID", successHistoryDataSet.getAsString("HISTORY_ID"));
                        correlationSuccessObject.put("RULE_ID", successHistoryDataSet.getAsLong("RULE_ID"));
                        correlationSuccessObject.put("HISTORY_START_TIME", successHistoryDataSet.getAsLong("START_TIME"));
                        correlationSuccessObject.put("HISTORY_END_TIME", successHistoryDataSet.getAsLong("END_TIME"));
                        correlationSuccessObjectList.add(correlationSuccessObject);

                    }
                    // Loads history, action, index ID and doc IDs for this page and turns index
                    // IDs into names. updateESMapping then restores those indices and applies the
                    // mapping before setManualData reads documents from them.
                    Map<Long, Map<Long, Map<String, List<String>>>> docIdInfo = resolveIndexNameFromIndexID(CorrelationArchivedData.get().getArchivedDocInfoLimited(docIDTableID, historyIDList));
                    updateESMapping(docIdInfo);

                    startFrom = startFrom + limit;
                    for (JSONObject correlationSuccessObject : correlationSuccessObjectList) {
                        // Fills CORRELATION_SUCCESS_RULES from the action documents that were
                        // found for this history.
                        setManualData(correlationSuccessObject, docIdInfo.get(Long.valueOf((String) correlationSuccessObject.get("HISTORY_ID"))));

                        // Document IDs come from the generator rather than from HISTORY_ID, so
                        // indexing a row again produces a separate document.
                        String docID = UniqueIdGenerator.getInstance().getNextId();
                        // The target index follows each row's HISTORY_START_TIME, so one page can
                        // spread over several indices; only the last record indexed is tracked for
                        // the check below.
                        String indexName = LogIndexingAPI.getInstance().getCorrIndexName((Long) correlationSuccessObject.get("HISTORY_START_TIME"));
                        LogIndexer.indexRecord(indexName, correlationSuccessObject.toString(), docID);
                        lastIndex = indexName;
                        lastDocId = docID;
                    }
                    // Wait until the last indexed document is searchable before updating the progress
                    Client client = Node.getClient();
                    // Polls every 5 seconds with no upper bound. isLogAvailable returns false on
                    // any exception, so Elasticsearch errors also keep this loop waiting.
                    boolean isLogExist = this.isLogAvailable(lastIndex, lastDocId, client);
                    while (isLogExist == false) {
                        Thread.sleep(5000);
                        isLogExist = this.isLogAvailable(lastIndex, lastDocId, client);
                    }
                    // Progress is saved per page and only after the wait, so a restart resumes
                    // from the last page whose final document was readable.
                    this.updateMigratedCount(countTillPreviousIndex + startFrom);
                }
                currentIndexOfArchivedTables++;
                countTillPreviousIndex += countInCurrentIndex;
                // Sets the counter to the exact cumulative total, replacing the overshoot left by
                // the last page's step.
                migratedCount = countTillPreviousIndex;
                this.updateMigratedCount(migratedCount);
                // Counts the next table so the page loop has its bound; after the last table, the
                // outer loop ends once migratedCount reaches count.
                if (currentIndexOfArchivedTables < archivedTablesDetails.size()) {
                    Map<String, Object> archiveTableMap = archivedTablesDetails.get(currentIndexOfArchivedTables);
                    String tableName = (String) archiveTableMap.get("CorrRuleSuccessHistory");
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                    Column countColumn = Column.getColumn(null, "*");
                    selectQuery.addSelectColumn(countColumn.count());
                    countInCurrentIndex = DBUtil.getTotalLongCountArchiveTable(selectQuery);
                }
                // Releases this table's data set and connection before the next pass; the finally
                // block closes them again on any exit.
                RelationalAPIUtil.closeResultSetOrDataSet(null, successHistoryDataSet);
                RelationalAPIUtil.closeStmtAndConnection(null, connection);
            }

        } catch (Exception e) {
            // Any exception ends the whole run after the stack trace is printed, while the
            // progress already saved in DataMigrationStatus is kept.
            e.printStackTrace();
        } finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, successHistoryDataSet);
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }

        long afterUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // Difference in used heap between start and end; garbage collection during the run can
        // make it negative.
        long actualMemUsed = afterUsedMem - beforeUsedMem;
        LOGGER.log(Level.INFO, "Correlation migration ended in " + (System.currentTimeMillis() - start) + "ms.  mem: " + actualMemUsed);
    }
    public long getMigratedCount() throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Filters on this migration's name and takes the first row in ascending MIGRATION_ID
        // order.
        query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus", "MIGRATION_NAME"), CORRELATIONARCHIVEMIGRATION, 0));
        query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        Row row = doo.getFirstRow("DataMigrationStatus");
        // MIGRATED_COUNT is cast directly to Long.
        return (Long) row.get("MIGRATED_COUNT");
    }

    public SelectQuery getSelectQueryForArchivedDataMigration(String historytableName) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(historytableName));
        // Selects only the mapped columns, so the data set in migrationProcess can read
        // HISTORY_ID, RULE_ID, START_TIME and END_TIME.
        for (Map.Entry<Object, String> entry : CorrelationArchiveDataMigrationHandler.getDBToESFieldMapping(historytableName).entrySet()) {
            selectQuery.addSelectColumn((Column) entry.getKey());
        }
        // The sort gives offset paging a stable order across pages.
        selectQuery.addSortColumn(new SortColumn(historytableName, "START_TIME", false));
        return selectQuery;
    }

    public void updateESMapping(Map<Long, Map<Long, Map<String, List<String>>>> historyDocInfo) throws Exception {

        // The inner keys are index names already resolved by resolveIndexNameFromIndexID; the set
        // removes duplicates across histories and actions.
        Set<String> indexIDTobeResolved = new HashSet<>();
        historyDocInfo.forEach((history, actionContainer) -> {
            actionContainer.forEach((actionConfigID, indexContainer) -> {
                indexIDTobeResolved.addAll(indexContainer.keySet());
            });
        });

        String[] indicesArray = indexIDTobeResolved.toArray(new String[indexIDTobeResolved.size()]);

        // Checks free space before the indices are restored; when there is not enough, status code
        // 6666 is thrown and ends migrationProcess.
        if (!ArchiveManager.isFreeSpaceAvailable(indicesArray)) {
            throw BaseStatusCode.getBaseStatusCode(6666);
        }

        ArchiveManager.unArchiveIndices(indicesArray);
        // Mapping body: both history time fields are epoch-millisecond dates, and
        // CORRELATION_SUCCESS_RULES is text analysed with custom_analyzer, to match the string
        // written by setManualData.
        XContentBuilder mappingsBuilder = XContentFactory.jsonBuilder().startObject().startObject("properties");

        // For correlation_success
        mappingsBuilder.startObject("HISTORY_START_TIME").field("type", "date").field("format", "epoch_millis").endObject();
        mappingsBuilder.startObject("HISTORY_END_TIME").field("type", "date").field("format", "epoch_millis").endObject();
        mappingsBuilder.startObject("CORRELATION_SUCCESS_RULES").field("type", "text").field("analyzer", "custom_analyzer").endObject();
        mappingsBuilder.endObject().endObject();

        PutMappingRequest putMappingRequest = new PutMappingRequest(indicesArray);
        putMappingRequest.source(mappingsBuilder);
        putMappingRequest.type("logs");
        // ignoreUnavailable and allowNoIndices are true, so missing indices or an empty array do
        // not fail the request, and wildcards expand to no open or closed indices.
        putMappingRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        // Blocks until Elasticsearch answers; the response is not inspected.
        PutMappingResponse templateResponse = Node.getClient().admin().indices().putMapping(putMappingRequest).get();
    }

    /**
     * Builds a JSON array holding one entry per stored source document across all actions and
     * indices of the history. Each entry is tagged with the ACTION_ID it came from.
     */
    public void setManualData(JSONObject correlationSuccessObject, Map<Long, Map<String, List<String>>> actionContainer) throws JSONException {
        correlationSuccessObject.put("DOC_TYPE", "CorrRuleSuccessHistory");
        JSONArray rules = new JSONArray();
        for (Map.Entry<Long, Map<String, List<String>>> actionContainerEntry : actionContainer.entrySet()) {
            Long actionID = actionContainerEntry.getKey();
            Map<String, List<String>> indexContainer = actionContainerEntry.getValue();
            for (Map.Entry<String, List<String>> indexContainerEntry : indexContainer.entrySet()) {
                String indexName = indexContainerEntry.getKey();
                List<String> docIDContainer = indexContainerEntry.getValue();
                // Restores each index again right before its documents are read, one index per
                // call.
                ArchiveManager.unArchiveIndices(new String[]{indexName});
                for (String docID : docIDContainer) {
                    Map<String, Object> source = CorrNosqlIndexHandler.getIndexedDocInfo(indexName, docID);
                    // Documents that getIndexedDocInfo cannot return are skipped, so the array can
                    // be shorter than the listed doc IDs.
                    if (source != null) {
                        source.put("ACTION_ID", actionID);
                        JSONObject sourceObject = new JSONObject();
                        JSONUtil.putMap(sourceObject, source);
                        rules.put(sourceObject);
                    }
                }

            }
        }
        // Stored as a JSON string, not a nested array, which matches the text mapping set in
        // updateESMapping.
        correlationSuccessObject.put("CORRELATION_SUCCESS_RULES", rules.toString());
    }

    public boolean isLogAvailable(String lastIndex, String lastDocId, Client client) {

        try {
            // Reads by ID with type "logs" and blocks for the answer; any failure counts as not
            // found.
            GetResponse response = client.prepareGet(lastIndex, "logs", lastDocId).execute().actionGet();
            return response.isExists();
        } catch (Exception e) {
            return false;
        }

    }

    public void updateMigratedCount(long count) throws DataAccessException {

        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        // Overwrites MIGRATED_COUNT with the absolute cumulative value rather than adding to it.
        query.setUpdateColumn("MIGRATED_COUNT", count);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), CORRELATIONARCHIVEMIGRATION, 0));
        DataAccess.update(query);

    }

    @Override
    public void postMigrationProcess() {
        try {
            List<Map<String, Object>> archivedData = CorrelationArchivedData.get().getArchivedTablesInfo(null);
            // Deletion happens only when archived sets exist and the stored migrated count equals
            // the stored total, i.e. the last table has been finished.
            if (archivedData.size() > 0 && this.getMigratedCount() == this.getTotalCount()) {
                List<String> tablesToBeDeleted = new ArrayList<>(archivedData.size()*2);
                for(int index=0;index<archivedData.size();index++){
                    Map<String, Object> dataMap = archivedData.get(index);
                    tablesToBeDeleted.add((String) dataMap.get("CorrRuleSuccessHistory"));
                    // Both tables of each archived set are dropped: the history table and the
                    // CorrDocIDDetails table that links it to documents.
                    tablesToBeDeleted.add((String) dataMap.get("CorrDocIDDetails"));
                }
                // Any failure here is logged as a warning and swallowed, leaving the tables in
                // place.
                RelationalAPI.getInstance().getArchiveAdapter().deleteArchiveTable(tablesToBeDeleted);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Error occurred while deleting correlation archived tables {0}", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public int getTotalCount() throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus", "MIGRATION_NAME"), CORRELATIONARCHIVEMIGRATION, 0));
        query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        Row row = doo.getFirstRow("DataMigrationStatus");
        Long count = (Long) row.get("TOTAL_COUNT");
        // TOTAL_COUNT is read as Long and narrowed to int for the comparison in
        // postMigrationProcess.
        return count.intValue();

    }

    @Override
    public void setIsMigrationRunning(boolean status) {
        try {
            UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
            // Failures to write the running flag are only logged, so callers are not told about
            // them.
            query.setUpdateColumn("IS_MIGRATION_RUNNING", status);
            query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), CORRELATIONARCHIVEMIGRATION, 0));
            DataAccess.update(query);
        } catch (Exception e) {
            LOGGER.severe("exception in migration status update. " + e.getMessage());
        }
    }

    /**
     * Works in two passes: it first gathers every index ID so names are fetched in one
     * getIndexName call, then rebuilds the nested map with names as keys. For example
     * {h1:{a7:{12:[d1,d2]}}} with 12 named "idx_x" gives {h1:{a7:{"idx_x":[d1,d2]}}}. If 12 has no
     * name, the result is {h1:{a7:{}}}, so history and action keys are always kept.
     */
    public static Map<Long, Map<Long, Map<String, List<String>>>> resolveIndexNameFromIndexID(Map<Long, Map<Long, Map<Long, List<String>>>> unresolvedIndexAndDocIDMap) throws DataAccessException {
        Map<Long, Map<Long, Map<String, List<String>>>> historyDocInfo = new HashMap<>();
        Set<Long> indexIDTobeResolved = new HashSet<>();
        unresolvedIndexAndDocIDMap.forEach((history, actionContainer) -> {
            actionContainer.forEach((actionConfigID, indexContainer) -> {
                indexIDTobeResolved.addAll(indexContainer.keySet());
            });
        });

        Map<Long, String> indexInfo = CorrNosqlIndexHandler.getIndexName(indexIDTobeResolved.toArray(new Long[indexIDTobeResolved.size()]));

        unresolvedIndexAndDocIDMap.forEach((historyID, actionContainer) -> {

            Map<Long, Map<String, List<String>>> actionContainercopy = new HashMap<>();
            actionContainer.forEach((actionConfigID, indexContainer) -> {
                Map<String, List<String>> indexContainercopy = new HashMap<>();
                indexContainer.forEach((indexID, docIDContainer) -> {
                    String indexName = indexInfo.get(indexID);
                    if (indexName != null) {
                        // If two index IDs resolve to the same name, the later doc ID list
                        // replaces the earlier one under that key.
                        indexContainercopy.put(indexName, docIDContainer);
                    }
                });
                actionContainercopy.put(actionConfigID, indexContainercopy);
            });
            historyDocInfo.put(historyID, actionContainercopy);
        });

        return historyDocInfo;
    }

}
