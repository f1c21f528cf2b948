package com.calvodex.ads.fw.db.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

import java.util.List;

/**
 * Table helpers; see {@link com.calvodex.ads.fw.common.db.DBUtil}, with row counts added.
 */
public class DBUtil extends com.calvodex.ads.fw.common.db.DBUtil {

    /**
     * The number of rows the query gives.
     */
    public static Long getCount(SelectQuery query) {
        return getUnmodifiedQueryCount(query).longValue();
    }

    /**
     * The number of the table's rows that match the criteria, all rows for null.
     */
    public static Long getCount(String tableName, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(null, "*").count());
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        Object count;
        try {
            count = getFirstValue(query);
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(DBUtil.class.getName()).log(java.util.logging.Level.SEVERE, "Counting the rows of " + tableName + " failed", e);
            throw new IllegalStateException("Counting the rows of " + tableName + " failed: " + e.getMessage(), e);
        }
        return count == null ? 0L : Long.valueOf(count.toString());
    }

    public static int getQueryResultCount(SelectQuery query) {
        return getUnmodifiedQueryCount(query);
    }

    /**
     * The column's values of the table's rows in the data object that match the criteria.
     */
    public static List<Object> getValuesFromDO(DataObject dataObject, String tableName, String columnName, Criteria criteria) throws com.adventnet.persistence.DataAccessException {
        return getValueList(dataObject, tableName, columnName, criteria);
    }
}
