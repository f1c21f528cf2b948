package com.calvodex.dsp.framework.utils.query;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and changes the rows of one table by criteria, as {@link CommonDBUtils} does.
 */
public final class TableUtil {

    private TableUtil() {
    }

    /** Each row of the table that matches the criteria, as a map of column name to value. */
    public static ArrayList<HashMap<String, Object>> getTableValues(String tableName, Criteria criteria) throws DataAccessException {
        return CommonDBUtils.getTableValues(tableName, criteria);
    }

    /** Sets the column to the value in every row of the table that matches the criteria; false when the update failed. */
    public static Boolean updateTableColumn(String tableName, Criteria criteria, String columnName, Object value) throws DataAccessException {
        return CommonDBUtils.updateTableColumn(tableName, criteria, columnName, value);
    }
}
