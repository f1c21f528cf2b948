package com.calvodex.apminsight.framework.datamgmt;

import java.util.Map;

/**
 * A kind of data table. Its rows live in partition tables, found by the lookup info of the table
 * type, data type and owning id (an application, or the account for tables partitioned per
 * account).
 */
public interface DataTableType {

    /** The name of the insert query; the same name with ".valuesonly" gives one more row of values. */
    String getInsertQueryName();

    DataType[] getSupportedDataTypes();

    boolean isPartitionAtUserLevel(DataType dataType);

    String getLookupInfo(DataType dataType, long id);

    /**
     * Maps the values, in column order, to column names, adds the partial values by name and the
     * current partition table under "tablename".
     */
    Map constructMap(DataType dataType, long applicationId, Object[] values, Map partial);
}
