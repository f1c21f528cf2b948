/*
 * Builds and post-processes the import-log settings table, with one row per import source
 * configuration plus its protocol, host, file and latest collection details. selectColumnsForTable
 * puts the query from getDefaultSelectQuery on the DB adapter before the base class runs. The base
 * table code then uses the default search, sort and criteria hooks to search by file name and
 * filter by source ids and parser format. After the rows come back as JSON, postAction passes each
 * row through customizeEachSearchResult, prefixes AWS-S3 directories with the bucket and returns
 * the ids of sources still importing under PROGRESS_LIST. The class holds only static state, so
 * one request's calls leave nothing behind for the next.
 */
package com.calvodex.itsf.common.settings.importlog.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable like its base model; it has no instance fields of its own, so nothing beyond the
 * base state is serialized.
 */
public class ImportLogTableModel extends ClientTableDBModel implements Serializable {
    private static final Logger LOGGER = Logger.getLogger(ImportLogTableModel.class.getName());
    /**
     * Keys of fields in each JSON response row that postAction and customizeEachSearchResult read
     * or rewrite; each is the table name and column name joined by an underscore.
     */
    private static final String IMPORT_SOURCE_CONFIGURATION_SOURCE_ID = "ITSImportSourceConfigurations_SOURCE_ID";
    private static final String IMPORT_LOG_CONFIGURATIONS_STATUS = "ITSImportLogConfigurations_IMPORT_STATUS";
    private static final String IMPORT_PROTOCOL = "ITSImportProtocols_PROTOCOL_NAME";
    private static final String IMPORT_SOURCE_CONFIGURATIONS_DIRC = "ITSImportFileConfigurations_FILE_DIRECTORY";
    private static final String IMPORT_AWS_EXTENDED_INFO_BUCKET = "ITSAwsExtendedInfo_BUCKET_NAME";
    private static final String IMPORT_THROW_AWAY = "ITSImportLogConfigurations_IS_THROWAWAY";

    @Override
    public void selectColumnsForTable(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, final ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // The query must be on the adapter before the super call, because the base implementation
        // works on the query the adapter already holds; the cast fails with ClassCastException for
        // any adapter that is not a ClientTableDBDataAdapter.
        final SelectQuery selectQuery = this.getDefaultSelectQuery();
        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    public SelectQuery getDefaultSelectQuery() {
        // Every row starts from an import source configuration, and the joins below hang off it or
        // off tables already joined to it, so each join's left table is present before it is
        // added.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));

        Join collectionVsFormatJoin = new Join("ITSImportSourceConfigurations", "ELAConfiguredLogCollection", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 1);
        selectQuery.addJoin(collectionVsFormatJoin);

        Join importSoucesConfigJoin = new Join("ITSImportSourceConfigurations", "ITSImportProtocols", new String[]{"PROTOCOL_ID"}, new String[]{"PROTOCOL_ID"}, 1);
        selectQuery.addJoin(importSoucesConfigJoin);

        Join formatJoin = new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats",new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 1);
        selectQuery.addJoin(formatJoin);

        // Hosts is matched on a differently named key, the format's DEVICE_ID against HOST_ID, and
        // is the only join here built with type code 2 rather than 1.
        Join hostJoin = new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"},new String[]{"HOST_ID"},2);
        selectQuery.addJoin(hostJoin);

        Join awsJoin = new Join("ELAConfiguredLogCollection", "ITSCollectionVsRemoteNodeMapping",new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 1);
        selectQuery.addJoin(awsJoin);

        // The AWS extended info and file configuration tables both join directly on SOURCE_ID, so
        // the bucket name and file directory belong to the same source as the row.
        Join awsExtendedInfoJoin = new Join("ITSImportSourceConfigurations", "ITSAwsExtendedInfo",new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1);
        selectQuery.addJoin(awsExtendedInfoJoin);

        Join remoteCredentialJoin = new Join("ITSCollectionVsRemoteNodeMapping", "ELANetworkNodeInfo",new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 1);
        selectQuery.addJoin(remoteCredentialJoin);

        Join ITSImportFileConfigurationsJoin = new Join("ITSImportSourceConfigurations", "ITSImportFileConfigurations",new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1);
        selectQuery.addJoin(ITSImportFileConfigurationsJoin);

        Join ITSImportLogConfigurationsJoin = new Join("ITSImportFileConfigurations", "ITSImportLogConfigurations",new String[]{"FILE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, 1);
        selectQuery.addJoin(ITSImportLogConfigurationsJoin);

        // Join only the latest collection detail (max UID) per collection config
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ITSLogCollectionDetails"));
        Column col = Column.getColumn("ITSLogCollectionDetails", "UID").maximum();
        subQuery.addSelectColumn(col);
        GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn("ITSLogCollectionDetails", "COLLECTION_CONFIG_ID"), true);
        ArrayList<GroupByColumn> groupByColumns = new ArrayList<>();
        groupByColumns.add(groupByColumn);
        subQuery.setGroupByClause(new GroupByClause(groupByColumns));
        // The derived column yields one maximum UID per collection config across the whole details
        // table, so on its own it can match the newest detail of some other config; the second
        // criteria ties the detail row to this source's own COLLECTION_CONFIG_ID. Example: config
        // 5 has details with UID 10 and 14 and config 6 has UID 12; the subquery gives {14, 12},
        // and for a source on config 5 only the detail with UID 14 passes both criteria.
        DerivedColumn column = new DerivedColumn("DERIVED_MAX_AUDIT_COLUMN", subQuery);
        Criteria auditCriteria = new Criteria(Column.getColumn("ITSLogCollectionDetails", "UID"), column, 8);
        Column sourceColumn = Column.getColumn("ITSImportSourceConfigurations", "COLLECTION_CONFIG_ID");
        Criteria sourceIdCriteria = new Criteria(Column.getColumn("ITSLogCollectionDetails", "COLLECTION_CONFIG_ID"), sourceColumn, 0);

        Join collectionDetailsJoin = new Join("ITSImportSourceConfigurations", "ITSLogCollectionDetails", auditCriteria.and(sourceIdCriteria), 1);
        selectQuery.addJoin(collectionDetailsJoin);

        // Import log details and file marker details are keyed by the collection detail UID, so
        // they come only for the latest detail row chosen above.
        Join importLogDetailsJoin = new Join("ITSLogCollectionDetails", "ITSImportLogDetails", new String[]{"UID"}, new String[]{"UID"}, 1);
        selectQuery.addJoin(importLogDetailsJoin);

        Join fileMarkerDetailsJoin = new Join("ITSLogCollectionDetails", "ITSFileMarkerDetails", new String[]{"UID"}, new String[]{"UID"}, 1);
        selectQuery.addJoin(fileMarkerDetailsJoin);

        // Only these columns are added here; the base selectColumnsForTable call runs after this
        // query is set and works on top of it.
        selectQuery.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportProtocols", "PROTOCOL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportProtocols", "PROTOCOL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations","IMPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations","IMPORT_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogCollectionDetails","UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogDetails","UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFileMarkerDetails","UID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSAwsExtendedInfo", "BUCKET_NAME"));
        return selectQuery;
    }

    /**
     * Free-text search in the table runs against the file name.
     */
    protected Column getDefaultSearchColumn(final ClientRequestHandler clientRequestHandler, final ClientTableDBRequestHandler requestHandler) {
        return Column.getColumn("ITSImportFileConfigurations", "FILE_NAME");
    }

    /**
     * Rows are ordered by file name unless the request asks for a different sort.
     */
    protected SortColumn getDefaultSortColumn(final ClientRequestHandler clientRequestHandler, final ClientTableDBRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("ITSImportFileConfigurations", "FILE_NAME"), true);
    }

    /**
     * Returns null when neither SOURCE_ID nor FORMAT_ID applies, leaving the table unfiltered by
     * this hook.
     */
    protected Criteria getDefaultCriteria(final ClientRequestHandler requestHandler, final ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Criteria criteria = null;

        if (tableRequestHandler.containsParameter("SOURCE_ID")) {
            try {
                // SOURCE_ID arrives as a JSON array of ids; if reading or converting it throws
                // JSONException, the exception is logged and criteria stays null, so the format
                // filter below can still apply by itself.
                final JSONArray sourceIdArray = tableRequestHandler.getJSONArray("SOURCE_ID");
                Long[] sourceIdList = JSONUtil.toLongArray(sourceIdArray);

                criteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceIdList, 8);

                final JSONArray acceptedStatusArray = new JSONArray().put(ImportStatus.SUCCESS.getStatusCode())
                        .put(ImportStatus.FAILED.getStatusCode())
                        .put(ImportStatus.DISABLED.getStatusCode())
                        .put(ImportStatus.FORMAT_MISMATCH.getStatusCode());

                criteria.and(new Criteria(Column.getColumn("ITSImportLogConfigurations", "IMPORT_STATUS"), JSONUtil.toLongArray(acceptedStatusArray), 9));
            }
            catch (final JSONException e) {
                LOGGER.log(Level.INFO, "Except while getting default criteria for table : ", e);
            }
        }
        if (tableRequestHandler.containsParameter("FORMAT_ID")) {
            long formatID = tableRequestHandler.getLong("FORMAT_ID");
            // A FORMAT_ID of -1 means no format filter, so it adds nothing.
            if (formatID != -1L) {
                if (criteria == null) {
                    criteria = new Criteria(Column.getColumn("ITSImportLogConfigurations","PARSER_FORMAT_ID"),Long.valueOf(formatID), 0);
                } else {
                    // The format condition is joined to the source-id condition with and, so a row
                    // must pass both.
                    criteria = criteria.and(new Criteria(Column.getColumn("ITSImportLogConfigurations","PARSER_FORMAT_ID"),Long.valueOf(formatID), 0));
                }
            }
        }
        return criteria;
    }

    public void postAction(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, final ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            final ArrayList<Long> importingList = new ArrayList<Long>();
            final JSONObject responseJson = responseBuilder.getResponseJson();
            // With no response rows there is nothing to mark and PROGRESS_LIST is not added.
            if (responseJson.isNull("response")) {
                return;
            }
            final JSONArray rows = responseJson.getJSONArray("response");

            for (int index = 0; index < rows.length(); ++index) {
                JSONObject row = rows.getJSONObject(index);
                Long sourceId = row.getLong(IMPORT_SOURCE_CONFIGURATION_SOURCE_ID);
                // These arguments are built for each row but are not passed to any later call in
                // this method.
                final Map<Object, Object> additionalArgs = new HashMap<Object, Object>();
                additionalArgs.put("clienttimezone", requestHandler.getTimeZone());
                additionalArgs.put("conversionLocale", requestHandler.getLocale());
                additionalArgs.put("dateFormat", requestHandler.getDateFormat());
                JSONObject fileNameJson = row.optJSONObject("ITSImportFileConfigurations_FILE_NAME").optJSONObject("response");
                if (fileNameJson != null) {
                    row.put("ITSImportFileConfigurations_FILE_NAME", row.getJSONObject("ITSImportFileConfigurations_FILE_NAME").put("response", fileNameJson));
                }

                // Runs before the status check below, so row flags such as isRowDisabled are
                // already set and the file name is already stripped by the time the row is written
                // back.
                customizeEachSearchResult(row);

                // A row counts as still importing when its status type is one of the four
                // in-progress codes and is nonzero, or when it has no status object at all; a
                // status object whose STATUS_TYPE is null is not counted.
                JSONObject statusObject = row.isNull(IMPORT_LOG_CONFIGURATIONS_STATUS) ? null : row.getJSONObject(IMPORT_LOG_CONFIGURATIONS_STATUS);
                if (statusObject != null && !statusObject.isNull("STATUS_TYPE")) {
                    final Long statusType = statusObject.getLong("STATUS_TYPE");
                    if ((statusType.equals(ImportStatus.IN_PROGRESS.getStatusCode()) || statusType.equals(ImportStatus.NOT_STARTED.getStatusCode()) || statusType.equals(ImportStatus.INITIAL_PROCESSING.getStatusCode()) || statusType.equals(ImportStatus.CONTINUOUS_SCANNING.getStatusCode())) && statusType != 0L) {
                        importingList.add(sourceId);
                    }
                } else if (statusObject == null) {
                    importingList.add(sourceId);
                }

                String protocolName = row.optString(IMPORT_PROTOCOL, "");
                // For AWS-S3 sources the shown directory is joined to its bucket with a backslash.
                // Example: bucket "logs" and directory "app" become "logs\app"; a missing bucket
                // gives "\app".
                if (protocolName.equals("AWS-S3")) {
                    try {
                        String directory = row.optString(IMPORT_SOURCE_CONFIGURATIONS_DIRC, "");
                        String bucketName = row.optString(IMPORT_AWS_EXTENDED_INFO_BUCKET, "");
                        directory = bucketName + "\\" + directory;
                        row.put(IMPORT_SOURCE_CONFIGURATIONS_DIRC, directory);
                    } catch (JSONException e) {
                        LOGGER.log(Level.INFO, "JSONException while fetching directory value : ", e);
                    }
                }

                // Puts the row back at its own index; it is the same object that was changed
                // above, so the array keeps its length and order.
                rows.put(index, row);
            }

            responseBuilder.addKeyPair("PROGRESS_LIST", importingList);
        }
        catch (final Exception e) {
            LOGGER.log(Level.INFO, "Exception in post action : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }

    public void customizeEachSearchResult(JSONObject object) throws Exception {

        // isRowDisabled is set only when a status type is present: true for DISABLED and false for
        // any other code.
        JSONObject statusObject = object.isNull(IMPORT_LOG_CONFIGURATIONS_STATUS) ? null : object.getJSONObject(IMPORT_LOG_CONFIGURATIONS_STATUS);
        if (statusObject != null && !statusObject.isNull("STATUS_TYPE")) {
            Long status = statusObject.getLong("STATUS_TYPE");
            if (status.equals(ImportStatus.DISABLED.getStatusCode())) {
                object.put("isRowDisabled", Boolean.TRUE);
            } else {
                object.put("isRowDisabled", Boolean.FALSE);
            }
        }

        String importType = object.optString("ITSImportLogConfigurations_IMPORT_TYPE");
        boolean isThrowAway = object.optBoolean(IMPORT_THROW_AWAY, false);

        // LOCAL imports never allow scheduling; any other import type allows it unless the row is
        // flagged as throwaway, and a missing flag counts as false.
        if (importType.equals("LOCAL")) {
            object.put("isScheduleAllowed", Boolean.FALSE);
        }
        else {
            object.put("isScheduleAllowed", !isThrowAway);
        }

        // The row must carry this object with a FILE_NAME in it; getJSONObject throws when the
        // object is missing and replaceAll throws on a null name, and either exception ends up in
        // postAction's catch.
        JSONObject nameObject = object.getJSONObject("ITSImportFileConfigurations_FILE_NAME");
        String fileName = nameObject.optString("FILE_NAME", null);
        // Removes every "IMPORT_" in the name, not only a leading one.
        fileName = fileName.replaceAll("(IMPORT_)", "");
        // The pattern matches a lowercase hex UUID in 8-4-4-4-12 form followed by an underscore:
        // the fourth group takes the hyphen and the first four characters of the last segment, and
        // the eight-character run takes the rest. Example:
        // "IMPORT_0f1e2d3c-aaaa-bbbb-cccc-1234567890ab_access.log" becomes "access.log" after both
        // replacements.
        fileName = fileName.replaceAll("([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8}_)", "");
        nameObject.put("FILE_NAME", fileName);
        // The import log adapter gets the final say on the row after the shared flags and file
        // name are set.
        ImportLogAdapterHandler.getImportLogAdapter().customizeImportTableResults(object);
    }
}
