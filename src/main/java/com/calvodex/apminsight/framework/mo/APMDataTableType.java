/*
 * Binds each server data table to its insert query name, its single data type, whether it is
 * partitioned per account, and its ordered columns. constructMap turns one row of agent values
 * into a map of column names to values. It then asks DefaultPartitionHandler for the partition
 * table the row belongs in, with the account id or the application id as the owner. The lookup
 * info joins the constant's name, the data type and the id with underscores.
 */
package com.calvodex.apminsight.framework.mo;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.schema.RawTableSchema.Column;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data tables of the APM server, each with its columns in the order agents' values come in.
 */
public enum APMDataTableType implements DataTableType {

    /**
     * The position of each column must match the position of its value in the rows that agents
     * send. constructMap pairs them by index only.
     */
    INS_APDEX_DATA("insert.ins_apdex_data", DataType.RAW, false, Column.instanceid, Column.applicationid, Column.collectiontime,
            Column.responsetime, Column.minresponsetime, Column.maxresponsetime, Column.count, Column.apdex, Column.satisfied,
            Column.tolerating, Column.frustrated, Column.errorcount, Column.warning, Column.fatal, Column.cputime,
            Column.errorresponsetime, Column.bytesout, Column.minbytesout, Column.maxbytesout, Column.bytesoutcount,
            Column.bytesin, Column.minbytesin, Column.maxbytesin, Column.bytesincount),
    WT_APDEX_DATA("insert.wt_apdex_data", DataType.RAW, false, Column.transactionid, Column.instanceid, Column.collectiontime,
            Column.responsetime, Column.minresponsetime, Column.maxresponsetime, Column.count, Column.apdex, Column.satisfied,
            Column.tolerating, Column.frustrated, Column.errorcount, Column.warning, Column.fatal, Column.cputime,
            Column.errorresponsetime, Column.bytesout, Column.minbytesout, Column.maxbytesout, Column.bytesoutcount,
            Column.bytesin, Column.minbytesin, Column.maxbytesin, Column.bytesincount),
    BGT_TIME_DATA("insert.bgt_time_data", DataType.RAW, false, Column.transactionid, Column.instanceid, Column.collectiontime,
            Column.responsetime, Column.minresponsetime, Column.maxresponsetime, Column.count, Column.errorcount, Column.cputime,
            Column.errorresponsetime),
    DBO_TIME_DATA("insert.dbo_time_data", DataType.RAW, false, Column.operationid, Column.instanceid, Column.transactionid,
            Column.collectiontime, Column.responsetime, Column.minresponsetime, Column.maxresponsetime, Column.count, Column.errorcount),
    INS_DB_TIME_DATA("insert.ins_db_time_data", DataType.RAW, false, Column.instanceid, Column.applicationid, Column.operationid,
            Column.collectiontime, Column.responsetime, Column.minresponsetime, Column.maxresponsetime, Column.count, Column.errorcount),
    COMPONENTDETAILS_DATA("insert.componentdetails_data", DataType.RAW, false, Column.transactionid, Column.instanceid,
            Column.collectiontime, Column.componentid, Column.responsetime, Column.count, Column.errorcount),
    ERRORS_RAW("insert.errors_raw", DataType.RAW, false, Column.exceptionid, Column.transactionid, Column.instanceid,
            Column.collectiontime, Column.count, Column.iserror),
    INS_PARAM_DATA("insert.ins_param_data", DataType.RAW, false, Column.instanceid, Column.collectiontime, Column.parameterkey,
            Column.count, Column.min, Column.max, Column.total),
    /** Trace meta data; one table per account holds the traces of all its applications. */
    TRACE_INFO("insert.trace_info", DataType.META, true, Column.transactionid, Column.instanceid, Column.collectiontime,
            Column.responsetime, Column.detail, Column.traceinfo, Column.iserrortrace);

    /** The key under which constructMap puts the current partition table. */
    private static final String TABLE_NAME_KEY = "tablename";

    private final String insertQueryName;
    private final DataType dataType;
    /**
     * Only TRACE_INFO passes true here, so only its META rows are kept in one table per account.
     */
    private final boolean partitionAtUserLevel;
    /**
     * This array holds the columns in value order. The array is not copied, so it must not be
     * changed.
     */
    private final Column[] columns;

    private APMDataTableType(String insertQueryName, DataType dataType, boolean partitionAtUserLevel, Column... columns) {
        this.insertQueryName = insertQueryName;
        this.dataType = dataType;
        this.partitionAtUserLevel = partitionAtUserLevel;
        this.columns = columns;
    }

    @Override
    public String getInsertQueryName() {
        return insertQueryName;
    }

    @Override
    public DataType[] getSupportedDataTypes() {
        // Each constant supports exactly one data type, so the array always has a single element.
        return new DataType[] {dataType};
    }

    @Override
    public boolean isPartitionAtUserLevel(DataType dType) {
        return partitionAtUserLevel && dataType.equals(dType);
    }

    /** For example "WT_APDEX_DATA_RAW_12" for the raw web transaction data of application 12. */
    @Override
    public String getLookupInfo(DataType dType, long id) {
        // This is not the partition table name; it is the key the partition handler looks
        // partitions up by.
        return name() + "_" + dType.name() + "_" + id;
    }

    /**
     * Values beyond the columns are left out and missing ones stay absent. The partition is the
     * account's for tables kept per account and the application's otherwise.
     */
    @Override
    public Map constructMap(DataType dType, long applicationId, Object[] values, Map partial) {
        Map<Object, Object> data = new LinkedHashMap<Object, Object>();
        // The loop stops at the shorter of values and columns. For example, three values for
        // WT_APDEX_DATA give only transactionid, instanceid and collectiontime.
        for (int i = 0; i < values.length && i < columns.length; i++) {
            data.put(columns[i].name(), values[i]);
        }
        if (partial != null) {
            // The partial values go in after the positional ones. A partial entry with the same
            // column name therefore replaces the positional value.
            data.putAll(partial);
        }
        // For per-account tables the account id from InsightUtilApi is the owner, and the
        // applicationId argument is not used.
        long partitionId = isPartitionAtUserLevel(dType) ? InsightUtilApi.getActualUserId() : applicationId;
        // This entry is put last, so it overrides any "tablename" from the partial map.
        data.put(TABLE_NAME_KEY, DefaultPartitionHandler.getCurrentPartitionTable(this, dType, partitionId));
        return data;
    }
}
