/*
 * Copies correlation rule success history from the relational database into correlation search
 * indices in batches, then deletes the database rows once every batch is confirmed.
 * preMigrationProcess must run first: it builds the shared join query, stores the row count in the
 * status table and reads the batch size, and migrationProcess pages through that query. For each
 * success row, setManualData adds the rule's stored source documents as a JSON array. The migrated
 * count in the DataMigrationStatus row lets a later run resume, and postMigrationProcess compares
 * it with the total before deleting anything.
 */
package com.calvodex.ela.server.correlation.migration;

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
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.UniqueIdGenerator;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.ela.server.migration.MigrationProperties;
import com.calvodex.ela.server.migration.handler.DataMigrationHandler;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
 * Every status read and write targets the DataMigrationStatus row whose MIGRATION_NAME is
 * CORRELATIONMIGRATION, so that row must already exist.
 */
public class CorrelationDataMigrationHandler extends DataMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(CorrelationDataMigrationHandler.class.getName());
    private static final String MIGRATION_PROP_FILE_NAME = "DataMigration.properties";
    private static final String TIMEFIELD = "START_TIME";
    private static final String CORRELATIONMIGRATION = "CORRELATIONDATAMIGRATION";

    /**
     * count and limit stay zero, and selectQuery stays null, until preMigrationProcess sets them;
     * migrationProcess reads all three without rebuilding them.
     */
    private int count, limit;
    private SelectQuery selectQuery;

    /**
     * Registers the column-to-field map, the "corr_" destination prefix and whether migration is
     * needed; building that flag runs a full count query on every call.
     */
    @Override
    public void setMigrationProperties() {
        MigrationProperties properties = new MigrationProperties();
        properties.setMigrationFieldsMap(getDBToESFieldMapping());
        properties.setIsMigrationNeeded(isMigrationNeeded());
        properties.setDestination("corr_");
        setMigrationProperties(properties);
    }

    /**
     * Keys are Column objects, but migrationProcess reads rows by column name only, so START_TIME
     * in the row is written out as the field HISTORY_START_TIME.
     */
    public static HashMap<Object, String> getDBToESFieldMapping() {
        HashMap<Object, String> columnMap = new HashMap<>();
        columnMap.put(Column.getColumn("CorrRuleSuccessHistory", "HISTORY_ID"), "HISTORY_ID");
        columnMap.put(Column.getColumn("CorrRuleSuccessHistory", "RULE_ID"), "RULE_ID");
        columnMap.put(Column.getColumn("CorrRuleSuccessHistory", "START_TIME"), "HISTORY_START_TIME");
        columnMap.put(Column.getColumn("CorrRuleSuccessHistory", "END_TIME"), "HISTORY_END_TIME");
        return columnMap;
    }

    /**
     * Returns true only when the joined migration query matches at least one row.
     */
    public boolean isMigrationNeeded() {
        boolean val = false;
        long count = DBUtil.getTotalCount(getMigrationSelectQuery());
        if (count > 0) {
            val = true;
        }
        return val;
    }

    /**
     * Builds the query that migrationProcess pages through, so its sort order must stay stable
     * between batches or pages would overlap or skip rows.
     */
    public SelectQuery getMigrationSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleSuccessHistory"));

        for (Map.Entry<Object, String> entry : getDBToESFieldMapping().entrySet()) {
            selectQuery.addSelectColumn((Column) entry.getKey());
        }

        // Sorts on START_TIME, descending, as the false flag of SortColumn means.
        selectQuery.addSortColumn(new SortColumn("CorrRuleSuccessHistory", TIMEFIELD, false));

        // QueryConstructor derives the joins from the three table names; if it throws, only the
        // stack trace is printed and the query is returned without the joins or the extra columns
        // added below.
        try {
            List<String> tableList = Arrays.asList("CorrRuleSuccessHistory", "CorrDocIDDetails", "NoSqlIndexDetails");
            List<?> joinList = QueryConstructor.getJoins(tableList);
            for (Object join : joinList) {
                selectQuery.addJoin(((Join) join));
            }
            selectQuery.addSelectColumn(Column.getColumn("CorrDocIDDetails", "ACTION_CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrDocIDDetails", "DOC_HISTORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrDocIDDetails", "RULE_HISTORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrDocIDDetails", "DOC_ID"));
            // Given the alias SUCCESS_INDEX_ID so it does not collide with
            // NoSqlIndexDetails.INDEX_ID selected next.
            selectQuery.addSelectColumn(Column.getColumn("CorrDocIDDetails", "INDEX_ID", "SUCCESS_INDEX_ID"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexDetails", "INDEX_ID"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexDetails", "INDEX_NAME"));
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        return selectQuery;
    }


    /**
     * Any exception, including a non-numeric limit property, is logged only, so the fields keep
     * their previous values.
     */
    @Override
    public void preMigrationProcess() {
        try {
            selectQuery = getMigrationSelectQuery();
            count = DBUtil.getTotalIntCount(selectQuery);
            updateMigrationTotalCount(count);
            // Resolves to conf/EventLogAnalyzer/DataMigration.properties under the product folder.
            String propFilePath = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "EventLogAnalyzer" + File.separator + MIGRATION_PROP_FILE_NAME;
            Properties properties = PropertiesHandler.getProperties(propFilePath);
            // Batch size defaults to 1500 rows when the property is absent.
            limit = Integer.parseInt(properties.getProperty("dae.correlation.migration.limit", "1500"));
        } catch (Exception e) {
            LOGGER.severe("exception in pre migration process" + e.getMessage());
        }
    }


    /**
     * Stores the total that postMigrationProcess later compares with the migrated count.
     */
    public void updateMigrationTotalCount(int total) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("TOTAL_COUNT", total);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), CORRELATIONMIGRATION, 0));
        DataAccess.update(query);
    }


    /**
     * Resumes from the stored migrated count. For each batch it indexes one document per success
     * row, then blocks until the batch's last document can be read back before recording progress.
     * With count 4000 and limit 1500, batches start at 0, 1500 and 3000; the counts recorded after
     * them are 1500, 3000 and 4500, and the final call stores 4000.
     */
    @Override
    public void migrationProcess() {
        long start = System.currentTimeMillis();
        // Used heap is total minus free memory; the difference logged at the end can be negative
        // if garbage collection ran meanwhile.
        long beforeUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        LOGGER.log(Level.INFO, "starting correlation migration. mem: " + beforeUsedMem);

        Client client = Node.getClient();
        String lastIndex = "", lastDocId = "";
        try {
            // Blocks until ElasticUtils reports the search cluster recovered, before any indexing.
            ElasticUtils.waitForESRecovery();
            DataObject successHistoryDataObject;
            int startFrom = getMigratedCount();
            while (startFrom < count) {
                // Fetches a window of up to limit rows starting at startFrom from the shared
                // query.
                selectQuery.setRange(new Range(startFrom, limit));
                successHistoryDataObject = DataAccess.get(selectQuery);
                // Runs before the rows are read, so a lack of free space aborts the whole run,
                // through the catch below, before this batch is indexed.
                updateESMapping(successHistoryDataObject);
                // Advanced before indexing, so the value recorded after the batch is the start of
                // the next window.
                startFrom += limit;
                Iterator successHistoryIterator = successHistoryDataObject.getRows("CorrRuleSuccessHistory");
                while (successHistoryIterator.hasNext()) {
                    Row successHistoryRow = (Row) successHistoryIterator.next();
                    JSONObject correlationSuccessObject = new JSONObject();

                    // Null columns are left out of the document instead of being written as nulls.
                    for (Map.Entry<Object, String> entry : migrationProperties.getMigrationFieldsMap().entrySet()) {
                        Column column = (Column) entry.getKey();
                        Object value = successHistoryRow.get(column.getColumnName());
                        if (value != null) {
                            String field = entry.getValue();
                            correlationSuccessObject.put(field, value);
                        }
                    }
                    setManualData(correlationSuccessObject, successHistoryDataObject);
                    // Each document gets a newly generated id, so rerunning a batch indexes new
                    // copies instead of overwriting earlier ones.
                    String docID = UniqueIdGenerator.getInstance().getNextId();
                    // The target index is chosen from the row's START_TIME, so rows in one batch
                    // may go to different indices; START_TIME must be a Long.
                    String indexName = LogIndexingAPI.getInstance().getCorrIndexName((Long)successHistoryRow.get(TIMEFIELD));
                    LogIndexer.indexRecord(indexName, correlationSuccessObject.toString(), docID);
                    // Only the last document indexed is remembered; it serves as the marker that
                    // the batch is visible.
                    lastIndex = indexName;
                    lastDocId = docID;
                }
                // Wait until the last indexed document of this batch is searchable
                boolean isLogExist = isLogAvailable(lastIndex, lastDocId, client);
                // Polls every five seconds with no upper bound on attempts.
                while (!isLogExist) {
                    Thread.sleep(1000 * 5);
                    isLogExist = isLogAvailable(lastIndex, lastDocId, client);

                }
                // Written only after the marker document is readable, so a restart redoes at most
                // the unconfirmed batch.
                updateMigratedCount(startFrom);
            }
            // Overwrites the last per-batch value with the exact total, which is what
            // postMigrationProcess checks.
            updateMigratedCount(count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long afterUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long actualMemUsed = afterUsedMem - beforeUsedMem;
        LOGGER.log(Level.INFO, "Correlation migration ended in " + (System.currentTimeMillis() - start) + "ms.  mem: " + actualMemUsed);
    }


    /**
     * Uses the status row with the lowest MIGRATION_ID for this migration name; a missing row or a
     * null MIGRATED_COUNT throws.
     */
    public int getMigratedCount() throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus", "MIGRATION_NAME"), CORRELATIONMIGRATION, 0));
        query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        Row row = doo.getFirstRow("DataMigrationStatus");
        Long count = (Long) row.get("MIGRATED_COUNT");
        return count.intValue();
    }

    /**
     * Collects the distinct NoSqlIndexDetails index names in the batch, which are also the indices
     * setManualData reads source documents from. It checks free space, passes them to
     * ArchiveManager to unarchive, then puts a mapping on them that types both history times as
     * epoch-millisecond dates and analyzes CORRELATION_SUCCESS_RULES as text.
     */
    private void updateESMapping(DataObject successHistoryDataObject) throws Exception {
        Iterator indexIterator = successHistoryDataObject.getRows("NoSqlIndexDetails");
        Set<String> indices = new HashSet<>();
        while (indexIterator.hasNext()) {
            String indexName = (String) ((Row) indexIterator.next()).get("INDEX_NAME");
            indices.add(indexName);
        }
        String[] indicesArray = indices.toArray(new String[indices.size()]);
        if (!ArchiveManager.isFreeSpaceAvailable(indicesArray)) {
            // Thrown status code propagates out of migrationProcess and stops the run.
            throw BaseStatusCode.getBaseStatusCode(6666);
        }
        ArchiveManager.unArchiveIndices(indicesArray);
        XContentBuilder mappingsBuilder = XContentFactory.jsonBuilder();
        mappingsBuilder.startObject();
        {
            mappingsBuilder.startObject("properties");
            {
                mappingsBuilder.startObject("HISTORY_START_TIME");
                mappingsBuilder.field("type", "date");
                mappingsBuilder.field("format", "epoch_millis");
            }
            // Closes HISTORY_START_TIME; the braces above are only visual, and the properties
            // object is closed after CORRELATION_SUCCESS_RULES.
            mappingsBuilder.endObject();

            mappingsBuilder.startObject("HISTORY_END_TIME");
            mappingsBuilder.field("type", "date");
            mappingsBuilder.field("format", "epoch_millis");
            mappingsBuilder.endObject();

            mappingsBuilder.startObject("CORRELATION_SUCCESS_RULES");
            mappingsBuilder.field("type", "text");
            mappingsBuilder.field("analyzer", "custom_analyzer");
            mappingsBuilder.endObject();
            mappingsBuilder.endObject();
        }
        mappingsBuilder.endObject();

        PutMappingRequest putMappingRequest = new PutMappingRequest(indicesArray);
        putMappingRequest.source(mappingsBuilder);
        putMappingRequest.type("logs");
        // Ignores unavailable indices, allows an empty index set and expands no wildcards.
        putMappingRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        // Waits for the mapping call to finish; the response itself is not inspected.
        PutMappingResponse templateResponse = Node.getClient().admin().indices().putMapping(putMappingRequest).get();
    }

    /**
     * Requires HISTORY_ID in the document, since JSONObject.get throws JSONException when the key
     * is absent. From the already fetched batch it picks the CorrDocIDDetails rows whose
     * RULE_HISTORY_ID equals that id, follows each to its NoSqlIndexDetails row for the index
     * name, and loads the stored document.
     */
    public void setManualData(JSONObject correlationSuccessObject, DataObject successDataObject) throws DataAccessException, JSONException {
        correlationSuccessObject.put("DOC_TYPE", "CorrRuleSuccessHistory");

        Long historyID = (Long) correlationSuccessObject.get("HISTORY_ID");
        Criteria historyIDCriteria = new Criteria(new Column("CorrDocIDDetails", "RULE_HISTORY_ID"), historyID, 0);
        Iterator docIDRows = successDataObject.getRows("CorrDocIDDetails", historyIDCriteria);
        JSONArray rules = new JSONArray();

        while (docIDRows.hasNext()) {

            Row docIDRow = (Row) docIDRows.next();
            String indexName = (String) successDataObject.getRow("NoSqlIndexDetails", docIDRow).get("INDEX_NAME");
            String docID = (String) docIDRow.get("DOC_ID");
            Map<String, Object> source = CorrNosqlIndexHandler.getIndexedDocInfo(indexName, docID);
            Long actionConfigID = (Long) docIDRow.get("ACTION_CONFIG_ID");

            // Documents that CorrNosqlIndexHandler cannot find are skipped, so the array can be
            // shorter than the number of linked rows, or empty.
            if (source != null) {
                // Tags each source document with the action configuration that produced it.
                source.put("ACTION_ID", actionConfigID);
                JSONObject sourceObject = new JSONObject();
                JSONUtil.putMap(sourceObject, source);
                rules.put(sourceObject);
            }
        }
        // Stored as one serialized string rather than a nested array, matching the text mapping
        // set in updateESMapping.
        correlationSuccessObject.put("CORRELATION_SUCCESS_RULES", rules.toString());
    }


    /**
     * Reads the document by index, type "logs" and id; any exception, including an index not yet
     * created, counts as not available, so the caller keeps polling.
     */
    public boolean isLogAvailable(String lastIndex, String lastDocId, Client client) {
        try {
            GetResponse response = client.prepareGet(lastIndex, "logs", lastDocId).execute().actionGet();
            return response.isExists();
        } catch (Exception e) {
            return false;
        }
    }

    public void updateMigratedCount(int count) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("MIGRATED_COUNT", count);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), CORRELATIONMIGRATION, 0));
        DataAccess.update(query);
    }


    /**
     * Deletes the source rows only when the stored migrated count equals the stored total, so an
     * interrupted or failed run leaves the database untouched.
     */
    @Override
    public void postMigrationProcess() {
        try {
            LOGGER.log(Level.INFO, "deleting correlation data from db");
            if (getMigratedCount() == getTotalCount()) {
                DataAccess.delete(getMigrationDeleteQuery());
                LOGGER.log(Level.INFO, "correlation data deleted successfully");

            }
        } catch (Exception e) {
            LOGGER.severe("exception in post migration process. " + e.getMessage());
        }
    }


    /**
     * Reads TOTAL_COUNT from the same lowest-id status row as getMigratedCount, so both sides of
     * the completion check come from one row.
     */
    public int getTotalCount() throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus", "MIGRATION_NAME"), CORRELATIONMIGRATION, 0));
        query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        Row row = doo.getFirstRow("DataMigrationStatus");
        Long count = (Long) row.get("TOTAL_COUNT");
        return count.intValue();
    }

    /**
     * Deletes CorrRuleSuccessHistory rows through their join to CorrDocIDDetails on HISTORY_ID and
     * RULE_HISTORY_ID, with no extra criteria.
     */
    public DeleteQuery getMigrationDeleteQuery() {
        DeleteQuery deleteQuery = new DeleteQueryImpl("CorrRuleSuccessHistory");
        deleteQuery.addJoin(new Join("CorrRuleSuccessHistory", "CorrDocIDDetails", new String[]{"HISTORY_ID"}, new String[]{"RULE_HISTORY_ID"}, 1));
        return deleteQuery;
    }

    /**
     * Failures are only logged, so the stored running flag may not match the status passed in.
     */
    @Override
    public void setIsMigrationRunning(boolean status){
        try {
            UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
            query.setUpdateColumn("IS_MIGRATION_RUNNING", status);
            query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), CORRELATIONMIGRATION, 0));
            DataAccess.update(query);
        } catch (Exception e) {
            LOGGER.severe("exception in migration status update. " + e.getMessage());
        }
    }

}
