/*
 * Copies activity-history records from relational tables into Elasticsearch correlation indices,
 * then removes the source rows once every counted row has been migrated. preMigrationProcess
 * builds one joined query, stores its row count as TOTAL_COUNT in the DataMigrationStatus row
 * named ACTIVITYDATAMIGRATION, and reads a batch size. migrationProcess then pages through that
 * query from the stored MIGRATED_COUNT, builds one document per history row from its initiator,
 * terminator, status, link and session rows, and indexes it into an index chosen by START_TIME.
 * After each page it waits until the page's last document is readable before saving progress, so a
 * restart resumes at the first unfinished page. The fields count, limit and selectQuery are set
 * only by preMigrationProcess, so it must run before migrationProcess.
 */
package com.calvodex.ela.server.correlation.session.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.json.JSONArray;

/**
 * Migration handler whose progress lives in the DataMigrationStatus row keyed by
 * ACTIVITYMIGRATION.
 */
public class ActivityDataMigrationHandler extends DataMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(ActivityDataMigrationHandler.class.getName());
    /**
     * Resolved under the product folder's conf/EventLogAnalyzer directory in preMigrationProcess.
     */
    private static final String MIGRATION_PROP_FILE_NAME = "DataMigration.properties";
    private static final String TIMEFIELD = "START_TIME";
    /**
     * Value of MIGRATION_NAME that selects this handler's row in DataMigrationStatus for every
     * status read and update.
     */
    private static final String ACTIVITYMIGRATION = "ACTIVITYDATAMIGRATION";
    /**
     * Total rows of the migration query, captured once in preMigrationProcess and used as the
     * paging bound in migrationProcess.
     */
    private int count;
    /**
     * Page size for each batch; comes from dae.activity.migration.limit, or 1500 when that
     * property is absent.
     */
    private int limit;
    /**
     * Query reused for every page; migrationProcess only changes its Range between batches.
     */
    private SelectQuery selectQuery;

    /**
     * The migration-needed flag is computed here by running a count over the full joined query,
     * and documents go to indices with the corr_ prefix.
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
     * Keys are Column objects and values are Elasticsearch field names; START_TIME and END_TIME
     * become HISTORY_START_TIME and HISTORY_END_TIME, the names given date mappings in
     * updateESMapping. The map drives both the selected columns and the fields copied into each
     * document.
     */
    public static HashMap<Object, String> getDBToESFieldMapping() {
        HashMap<Object, String> columnMap = new HashMap<>();
        columnMap.put(Column.getColumn("ActivityHistory", "HISTORY_ID"), "HISTORY_ID");
        columnMap.put(Column.getColumn("ActivityHistory", "PROVIDER_ID"), "PROVIDER_ID");
        columnMap.put(Column.getColumn("ActivityHistory", "START_TIME"), "HISTORY_START_TIME");
        columnMap.put(Column.getColumn("ActivityHistory", "END_TIME"), "HISTORY_END_TIME");
        columnMap.put(Column.getColumn("ActivityHistory", "STATUS"), "STATUS");
        columnMap.put(Column.getColumn("ActivityHistory", "IS_PRIMARY"), "IS_PRIMARY");
        return columnMap;
    }

    /**
     * The count is taken over the joined query, so only history rows that match the inner join
     * below make migration needed.
     */
    public boolean isMigrationNeeded() {
        boolean val = false;
        long count = DBUtil.getTotalCount(getMigrationSelectQuery());
        if (count > 0) {
            val = true;
        }
        return val;
    }

    public SelectQuery getMigrationSelectQuery() {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityHistory"));
        for (Map.Entry<Object, String> entry : getDBToESFieldMapping().entrySet()) {
            selectQuery.addSelectColumn((Column) entry.getKey());
        }

        // A fixed sort order keeps successive Range pages consistent, so each row falls in exactly
        // one page while the data is unchanged.
        selectQuery.addSortColumn(new SortColumn("ActivityHistory", "START_TIME", false));

        // Inner join: a history row with no ActivityInitiatorDocID row is neither counted nor
        // migrated. Every other join is a left join, so missing child rows just leave those tables
        // empty for that history.
        Join initiatorJoin = new Join("ActivityHistory", "ActivityInitiatorDocID", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(initiatorJoin);

        Join terminatorJoin = new Join("ActivityHistory", "ActivityEndDocID", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(terminatorJoin);

        Join pmpSessionJoin = new Join("ActivityHistory", "PMPSessionToActivityHistoryMapping", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(pmpSessionJoin);

        Join winActivityJoin = new Join("ActivityHistory", "WindowsActivityStatus", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(winActivityJoin);

        // Link rows are joined where this history is the primary side.
        Join linkJoin = new Join("ActivityHistory", "WinActivityLinkInfo", new String[]{"HISTORY_ID"}, new String[]{"PRIMARY_HISTORY_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(linkJoin);

        // Supplies INDEX_NAME, which setInitiators reads for each initiator row.
        Join iDetJoin = new Join("ActivityInitiatorDocID", "NoSqlIndexDetails", new String[]{"INDEX_ID"}, new String[]{"INDEX_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(iDetJoin);

        Join tDetJoin = new Join("ActivityEndDocID", "ActivityTerminatorInfo", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(tDetJoin);

        // Aliases keep same-named columns from different tables, such as HISTORY_ID and RULE_ID,
        // distinct in the select list.
        selectQuery.addSelectColumn(Column.getColumn("ActivityInitiatorDocID", "UNIQUE_ID", "INIT_UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityInitiatorDocID", "HISTORY_ID", "INIT_HISTORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityInitiatorDocID", "INITIATOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityInitiatorDocID", "RULE_ID", "INIT_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityInitiatorDocID", "ACTION_CONFIG_ID", "INIT_ACTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityInitiatorDocID", "DOC_ID", "INIT_DOC_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityInitiatorDocID", "INDEX_ID", "INIT_INDEX_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityInitiatorDocID", "IS_PRIMARY","INIT_IS_PRIMARY"));

        selectQuery.addSelectColumn(Column.getColumn("ActivityEndDocID", "UNIQUE_ID", "END_UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityEndDocID", "HISTORY_ID", "END_HISTORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityEndDocID", "END_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityEndDocID", "RULE_ID", "END_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityEndDocID", "ACTION_CONFIG_ID", "END_ACTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityEndDocID", "DOC_ID", "END_DOC_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityEndDocID", "INDEX_ID", "END_INDEX_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityEndDocID", "IS_PRIMARY","END_IS_PRIMARY"));

        selectQuery.addSelectColumn(Column.getColumn("PMPSessionToActivityHistoryMapping", "HISTORY_ID", "PMP_HISTORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("PMPSessionToActivityHistoryMapping", "SESSION_ID"));

        selectQuery.addSelectColumn(Column.getColumn("WindowsActivityStatus", "HISTORY_ID", "STATUS_HISTORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("WindowsActivityStatus", "LAST_SCAN_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("WindowsActivityStatus", "STATUS", "WIN_STATUS"));

        // Every column of the link and index-details tables is selected, since later lookups read
        // several of them by name.
        selectQuery.addSelectColumn(Column.getColumn("WinActivityLinkInfo", "*"));
        selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexDetails", "*"));

        selectQuery.addSelectColumn(Column.getColumn("ActivityTerminatorInfo", "TERMINATOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityTerminatorInfo", "PROVIDER_ID", "TERM_PROVIDER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityTerminatorInfo", "RULE_ID", "TERM_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityTerminatorInfo", "PRIMARY_ACTIONID"));

        return selectQuery;
    }

    /**
     * If any step throws, the error is only logged and the fields keep their previous values; with
     * count still 0 the paging loop in migrationProcess does not run.
     */
    @Override
    public void preMigrationProcess() {
        try {

            selectQuery = getMigrationSelectQuery();
            count = DBUtil.getTotalIntCount(selectQuery);
            // Recorded before any indexing so postMigrationProcess can later compare it with
            // MIGRATED_COUNT.
            updateMigrationTotalCount(count);
            String propFilePath = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "EventLogAnalyzer" + File.separator + MIGRATION_PROP_FILE_NAME;
            Properties properties = PropertiesHandler.getProperties(propFilePath);
            limit = Integer.parseInt(properties.getProperty("dae.activity.migration.limit", "1500"));
        } catch (Exception e) {
            LOGGER.severe("exception in pre migration process" + e.getMessage());
        }
    }

    /**
     * Overwrites TOTAL_COUNT on the ACTIVITYMIGRATION status row; DataAccessException is passed to
     * the caller.
     */
    public void updateMigrationTotalCount(int total) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("TOTAL_COUNT", total);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), ACTIVITYMIGRATION, QueryConstants.EQUAL));
        DataAccess.update(query);
    }

    /**
     * Works page by page, saving progress after each page. Worked example with count 4000 and
     * limit 1500, starting from 0: pages begin at 0, 1500 and 3000; MIGRATED_COUNT is saved as
     * 1500, 3000 and then 4500 after the last page. After the loop it is set back to 4000, which
     * matches TOTAL_COUNT.
     */
    @Override
    public void migrationProcess() {

        long start = System.currentTimeMillis();
        long beforeUsedMem = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        LOGGER.log(Level.INFO, "starting activity migration. mem: " + beforeUsedMem);

        Client client = Node.getClient();
        String lastIndex = "";
        String lastDocId = "";

        try {

            // Blocks until the cluster has recovered, so the first writes do not hit indices that
            // are still unavailable.
            ElasticUtils.waitForESRecovery();
            // Resume point: a previous run that stopped part-way continues from the last offset it
            // saved.
            int startFrom = getMigratedCount();

            while (startFrom < count) {

                // Offset startFrom with limit rows per page over the sorted joined query.
                selectQuery.setRange(new Range(startFrom, limit));
                DataObject successHistoryDataObject = DataAccess.get(selectQuery);
                // Mappings and free-space checks are done for every index this page will write to,
                // before any of its documents are indexed; a failure here ends the whole run
                // through the outer catch.
                updateESMapping(successHistoryDataObject);

                // Offset is advanced now but saved only after the page is confirmed visible.
                startFrom += limit;

                // One document per ActivityHistory row; the child rows for all histories of the
                // page are in other tables of the same DataObject and are filtered per history by
                // the set* helpers.
                Iterator successHistoryIterator = successHistoryDataObject.getRows("ActivityHistory");

                while (successHistoryIterator.hasNext()) {

                    Row successHistoryRow = (Row) successHistoryIterator.next();

                    Map activitySuccessObject = new HashMap<String, Object>();

                    // Columns that are null are left out, so those fields are absent from the
                    // document rather than stored as null.
                    for (Map.Entry<Object, String> entry : migrationProperties.getMigrationFieldsMap().entrySet()) {
                        Column column = (Column) entry.getKey();
                        Object value = successHistoryRow.get(column.getColumnName());
                        if (value != null) {
                            String field = entry.getValue();
                            activitySuccessObject.put(field, value);
                        }
                    }

                    setManualData(activitySuccessObject, successHistoryDataObject);

                    // A fresh id for each document, so a page that is re-run after a restart
                    // indexes its rows under new ids.
                    String docID = UniqueIdGenerator.getInstance().getNextId();

                    // Same START_TIME-to-index computation used in updateESMapping, so the
                    // document lands in an index whose mapping was just set.
                    String indexName = LogIndexingAPI.getInstance().getCorrIndexName((Long) successHistoryRow.get("START_TIME"));

                    indexActivitySuccess(indexName, docID, activitySuccessObject);
                    // Only the last document of the page is kept for the visibility check that
                    // follows.
                    lastIndex = indexName;
                    lastDocId = docID;
                }

                // Wait until the last indexed document of this batch is visible in ES
                boolean isLogExist = isLogAvailable(lastIndex, lastDocId, client);

                // Polls every 5 seconds; isLogAvailable returns false on any error, so the loop
                // keeps waiting until the get succeeds and finds the document.
                while (!isLogExist) {
                    Thread.sleep(5000);
                    isLogExist = isLogAvailable(lastIndex, lastDocId, client);
                }

                // Saved only after the visibility check, so a stop part-way through a page resumes
                // at that page's start.
                updateMigratedCount(startFrom);
            }
            // Sets the final value to exactly count, because on the last page startFrom overshoots
            // it, as in 4500 versus 4000.
            updateMigratedCount(count);
        } catch (Exception e) {
            // Any failure stops the whole migration; MIGRATED_COUNT keeps the offset of the last
            // confirmed page.
            e.printStackTrace();
        }

        long afterUsedMem = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        // Heap difference between start and end, logged with the elapsed time; garbage collection
        // can make it negative.
        long actualMemUsed = afterUsedMem - beforeUsedMem;
        LOGGER.log(Level.INFO, "Activity migration ended in " + (System.currentTimeMillis() - start) + "ms.  mem: " + actualMemUsed);
    }

    /**
     * Reads the ACTIVITYMIGRATION status row (first by ascending MIGRATION_ID when several match)
     * and narrows the stored Long to int.
     */
    public int getMigratedCount() throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus", "MIGRATION_NAME"), ACTIVITYMIGRATION, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        Row row = doo.getFirstRow("DataMigrationStatus");
        Long count = (Long) row.get("MIGRATED_COUNT");
        return count.intValue();
    }

    /**
     * Collects the distinct target index names for the page's rows, checks disk space for them,
     * restores archived ones, and then puts the field mappings on all of them.
     */
    private void updateESMapping(DataObject successHistoryDataObject) throws Exception {
        Iterator historyIterator = successHistoryDataObject.getRows("ActivityHistory");
        Set<String> indices = new HashSet<String>();

        while (historyIterator.hasNext()) {
            Long startTime = (Long) ((Row) historyIterator.next()).get("START_TIME");
            String indexName = LogIndexingAPI.getInstance().getCorrIndexName(startTime);
            indices.add(indexName);
        }

        String[] indicesArray = indices.toArray(new String[indices.size()]);

        if (!ArchiveManager.isFreeSpaceAvailable(indicesArray)) {
            // The thrown status code ends migrationProcess through its outer catch before any
            // document of this page is indexed.
            throw BaseStatusCode.getBaseStatusCode(6666);
        }

        // Archived indices must be restored before the mapping update and before documents are
        // written into them.
        ArchiveManager.unArchiveIndices(indicesArray);

        XContentBuilder mappingsBuilder = XContentFactory.jsonBuilder().startObject().startObject("properties");

        // Nested mappings let each initiator or terminator entry be queried as its own object
        // rather than having its fields merged across entries.
        mappingsBuilder.startObject("INITIATORS_INFO").field("type", "nested").endObject();
        mappingsBuilder.startObject("TERMINATORS_INFO").field("type", "nested").endObject();
        mappingsBuilder.startObject("STATUS_INFO").field("type", "object").endObject();
        // The epoch_millis format matches the millisecond Long values copied from START_TIME and
        // END_TIME.
        mappingsBuilder.startObject("HISTORY_START_TIME").field("type", "date").field("format", "epoch_millis").endObject();
        mappingsBuilder.startObject("HISTORY_END_TIME").field("type", "date").field("format", "epoch_millis").endObject();

        mappingsBuilder.endObject().endObject();

        final PutMappingRequest putMappingRequest = new PutMappingRequest(indicesArray);
        putMappingRequest.source(mappingsBuilder);
        putMappingRequest.type("logs");

        // ignoreUnavailable and allowNoIndices are true, so a listed index that does not exist
        // does not fail the request; wildcard expansion is off for open and closed indices.
        putMappingRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
        // get() blocks until the mapping update completes, so the page's documents are indexed
        // only afterwards.
        PutMappingResponse templateResponse = Node.getClient().admin().indices().putMapping(putMappingRequest).get();
    }

    /**
     * Depends on HISTORY_ID having been copied from the field map earlier, because each helper
     * filters the page's DataObject by that id.
     */
    private void setManualData(Map activitySuccessData, DataObject successDataObject) throws DataAccessException {
        activitySuccessData.put("DOC_TYPE", "ActivityHistory");
        setInitiators(activitySuccessData, successDataObject);
        setTerminators(activitySuccessData, successDataObject);
        setStatusInfo(activitySuccessData, successDataObject);
        setLinkedInfo(activitySuccessData, successDataObject);
        Long historyID = (Long) activitySuccessData.get("HISTORY_ID");

        Criteria historyIDCriteria = new Criteria(new Column("PMPSessionToActivityHistoryMapping", "HISTORY_ID"), historyID, QueryConstants.EQUAL);
        // Only the first mapping row for this history is used; SESSION_ID is left out when there
        // is none.
        Row sessionRow = successDataObject.getRow("PMPSessionToActivityHistoryMapping", historyIDCriteria);
        if (sessionRow != null) {
            activitySuccessData.put("SESSION_ID", sessionRow.get("SESSION_ID"));
        }

    }

    /**
     * Builds one map per initiator row of this history. INITIATOR_ID ends up holding the value
     * from the last row iterated. INITIATORS_INFO is always set, even when empty.
     */
    private void setInitiators(Map activitySuccessData, DataObject successDataObject) throws DataAccessException {

        Long historyID = (Long) activitySuccessData.get("HISTORY_ID");
        Criteria historyIDCriteria = new Criteria(new Column("ActivityInitiatorDocID", "HISTORY_ID"), historyID, QueryConstants.EQUAL);

        Iterator initiatorRows = successDataObject.getRows("ActivityInitiatorDocID", historyIDCriteria);

        JSONArray initiators = new JSONArray();
        Long initiatorID = null;

        while (initiatorRows.hasNext()) {

            Row initiatorRow = (Row) initiatorRows.next();
            Long actionConfigID = (Long) initiatorRow.get("ACTION_CONFIG_ID");
            // Reads the NoSqlIndexDetails row linked to this initiator row and takes its
            // INDEX_NAME.
            String indexName = (String) successDataObject.getRow("NoSqlIndexDetails", initiatorRow).get("INDEX_NAME");
            Map activityInitiator = new HashMap();
            initiatorID = (Long) initiatorRow.get("INITIATOR_ID");
            activityInitiator.put("ACTION_CONFIG_ID", actionConfigID);
            activityInitiator.put("DOC_ID", initiatorRow.get("DOC_ID"));
            activityInitiator.put("INDEX", indexName);
            activityInitiator.put("IS_PRIMARY", initiatorRow.get("IS_PRIMARY"));
            activityInitiator.put("DOC_TYPE", "ActivityInitiatorDocID");
            initiators.put(activityInitiator);

        }
        activitySuccessData.put("INITIATORS_INFO", initiators);
        activitySuccessData.put("INITIATOR_ID", initiatorID);

    }

    /**
     * Like setInitiators, but TERMINATOR_ID comes from the linked ActivityTerminatorInfo row and
     * ends as the last row's value.
     */
    private void setTerminators(Map activitySuccessData, DataObject successDataObject) throws DataAccessException {

        Long historyID = (Long) activitySuccessData.get("HISTORY_ID");
        Criteria historyIDCriteria = new Criteria(new Column("ActivityEndDocID", "HISTORY_ID"), historyID, QueryConstants.EQUAL);

        Iterator terminatorRows = successDataObject.getRows("ActivityEndDocID", historyIDCriteria);

        JSONArray terminators = new JSONArray();
        Long terminatorID = null;

        while (terminatorRows.hasNext()) {

            Row terminatorRow = (Row) terminatorRows.next();
            Long actionConfigID = (Long) terminatorRow.get("ACTION_CONFIG_ID");
            String indexName = (String) successDataObject.getRow("NoSqlIndexDetails", terminatorRow).get("INDEX_NAME");
            Map activityterminator = new HashMap();
            terminatorID =  (Long) successDataObject.getRow("ActivityTerminatorInfo", terminatorRow).get("TERMINATOR_ID");
            activityterminator.put("ACTION_CONFIG_ID", actionConfigID);
            activityterminator.put("DOC_ID", terminatorRow.get("DOC_ID"));
            activityterminator.put("INDEX", indexName);
            activityterminator.put("IS_PRIMARY", terminatorRow.get("IS_PRIMARY"));
            activityterminator.put("END_TYPE", terminatorRow.get("END_TYPE"));
            activityterminator.put("DOC_TYPE", "ActivityInitiatorDocID");
            terminators.put(activityterminator);

        }
        // Both keys are added only when at least one terminator exists, so histories without
        // terminators have no TERMINATORS_INFO and no TERMINATOR_ID; indexActivitySuccess then
        // omits that array.
        if (terminators.length() > 0) {
            activitySuccessData.put("TERMINATORS_INFO", terminators);
            activitySuccessData.put("TERMINATOR_ID",terminatorID);
        }

    }

    /**
     * Uses only the first status row for this history. STATUS_INFO is added only when such a row
     * exists.
     */
    private void setStatusInfo(Map activitySuccessData, DataObject successDataObject) throws DataAccessException {

        Long historyID = (Long) activitySuccessData.get("HISTORY_ID");
        Criteria historyIDCriteria = new Criteria(new Column("WindowsActivityStatus", "HISTORY_ID"), historyID, QueryConstants.EQUAL);

        Iterator statusRows = successDataObject.getRows("WindowsActivityStatus", historyIDCriteria);

        Map statusInfo = new HashMap();
        if (statusRows.hasNext()) {
            Row statusRow = (Row) statusRows.next();
            statusInfo.put("STATUS", statusRow.get("STATUS"));
            statusInfo.put("LAST_SCAN_TIME", statusRow.get("LAST_SCAN_TIME"));
            activitySuccessData.put("STATUS_INFO", statusInfo);
        }

    }

    /**
     * Matches link rows where this history is either the primary or the secondary side, and copies
     * only the first match. PRI_LOGON_ID and SEC_LOGON_ID are renamed to PRIMARY_LOGON_ID and
     * SECONDARY_LOGON_ID.
     */
    private void setLinkedInfo(Map activitySuccessData, DataObject successDataObject) throws DataAccessException {

        Long historyID = (Long) activitySuccessData.get("HISTORY_ID");

        Criteria historyIDCriteria = new Criteria(new Column("WinActivityLinkInfo", "PRIMARY_HISTORY_ID"), historyID, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("WinActivityLinkInfo", "SECONDARY_HISTORY_ID"), historyID, QueryConstants.EQUAL));

        Iterator linkedInfoRows = successDataObject.getRows("WinActivityLinkInfo", historyIDCriteria);
        if (linkedInfoRows.hasNext()) {
            Row winLinkRow = (Row) linkedInfoRows.next();
            activitySuccessData.put("PRIMARY_HISTORY_ID", winLinkRow.get("PRIMARY_HISTORY_ID"));
            activitySuccessData.put("SECONDARY_HISTORY_ID", winLinkRow.get("SECONDARY_HISTORY_ID"));
            activitySuccessData.put("PRIMARY_LOGON_ID", winLinkRow.get("PRI_LOGON_ID"));
            activitySuccessData.put("SECONDARY_LOGON_ID", winLinkRow.get("SEC_LOGON_ID"));
        }

    }

    /**
     * Writes the map as one JSON document. The two arrays are taken out of the caller's map first,
     * so the remaining entries become top-level fields and each array element becomes its own
     * object. INITIATORS_INFO is always written, possibly empty; TERMINATORS_INFO only when it has
     * entries.
     */
    private void indexActivitySuccess(String indexName, String docID, Map activitySuccessObject) {
        try {

            //Source Content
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

            for (String field : (Set<String>) activitySuccessObject.keySet()) {
                contentBuilder.field(field, activitySuccessObject.get(field));
            }
            contentBuilder.startArray("INITIATORS_INFO");

            for (int i = 0; i < initiators.length(); i++) {
                contentBuilder.startObject();

                // Each JSONArray element is turned back into a map so its entries can be written
                // one field at a time.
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

    /**
     * Fetches the document by index, type logs and id. Any exception, for example a missing index,
     * is reported as false rather than thrown.
     */
    public boolean isLogAvailable(String lastIndex, String lastDocId, Client client) {

        try {

            GetRequestBuilder request = client.prepareGet(lastIndex, "logs", lastDocId);
            ActionFuture<GetResponse> actionFuture = request.execute();
            GetResponse response = actionFuture.actionGet();

            return response.isExists();

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Overwrites MIGRATED_COUNT on the ACTIVITYMIGRATION row; getMigratedCount reads it on the
     * next run to resume.
     */
    public void updateMigratedCount(int count) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("MIGRATED_COUNT", count);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), ACTIVITYMIGRATION, QueryConstants.EQUAL));
        DataAccess.update(query);
    }

    @Override
    public void postMigrationProcess() {
        try {
           LOGGER.log(Level.INFO, "deleting Activity data from db");

            // Deletes only when every counted row was migrated; migrationProcess makes the two
            // values equal only when its loop finishes without an exception.
            if (getMigratedCount() == getTotalCount()) {
                DataAccess.delete(getMigrationDeleteQuery());
            	LOGGER.log(Level.INFO, "Activity data deleted successfully");
            }
        } catch (Exception e) {
            LOGGER.severe("exception in post migration process. " + e.getMessage());
        }
    }

    public int getTotalCount() throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus", "MIGRATION_NAME"), ACTIVITYMIGRATION, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        Row row = doo.getFirstRow("DataMigrationStatus");
        Long count = (Long) row.get("TOTAL_COUNT");
        return count.intValue();
    }

    /**
     * No criteria is set, so the query targets every row of ActivityHistory.
     */
    public DeleteQuery getMigrationDeleteQuery() {
        DeleteQuery deleteQuery = new DeleteQueryImpl("ActivityHistory");
        return deleteQuery;
    }

    /**
     * Errors while updating IS_MIGRATION_RUNNING are only logged, so the stored flag can stay at
     * its old value.
     */
    @Override
    public void setIsMigrationRunning(boolean status) {
        try {
            UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
            query.setUpdateColumn("IS_MIGRATION_RUNNING", status);
            query.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), ACTIVITYMIGRATION, QueryConstants.EQUAL));
            DataAccess.update(query);

        } catch (Exception e) {
            LOGGER.severe("exception in migration status update. " + e.getMessage());
        }
    }
}
