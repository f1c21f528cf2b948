/*
 * Bundles what a partition is wanted for: the table type, the data type and the owning id. It also
 * derives the lookup info the partition is filed under.
 */
package com.calvodex.apminsight.framework.partition;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;

/**
 * What a partition is wanted for: the table type, data type and owning id.
 */
public class PartitionParams {

    private final DataTableType tableType;
    private final DataType dataType;
    private final long id;

    public PartitionParams(DataTableType tableType, DataType dataType, long id) {
        this.tableType = tableType;
        this.dataType = dataType;
        this.id = id;
    }

    public DataTableType getTableType() {
        return tableType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getId() {
        return id;
    }

    /**
     * The lookup info comes from the table type. For example, WT_APDEX_DATA, RAW and 12 give
     * "WT_APDEX_DATA_RAW_12".
     */
    public String getLookupInfo() {
        return tableType.getLookupInfo(dataType, id);
    }
}
