package com.calvodex.dsp.framework.utils.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data object helpers: the keys generated for the named rows of the product's data files, and the
 * batched writing of directory objects into their report tables.
 */
public final class DBObjectUtil {

    private static final Logger LOGGER = Logger.getLogger(DBObjectUtil.class.getName());
    private static final Map<String, Long> UVH_CACHE = new ConcurrentHashMap<String, Long>();

    private DBObjectUtil() {
    }

    /**
     * The key generated for the named row of a data file, e.g. for
     * "DspEmberTableDetails:EmberTableID:1" in table DspEmberTableDetails. Names are matched
     * ignoring case. Null when no row was populated under the name.
     */
    public static Long getUVHValues(String tableName, String pattern) {
        String cacheKey = (tableName + "|" + pattern).toLowerCase();
        Long value = UVH_CACHE.get(cacheKey);
        if (value != null) {
            return value;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), pattern, QueryConstants.EQUAL, false));
            DataObject dataObject = CommonUtil.getPersistence().get("UVHValues", criteria);
            if (!dataObject.isEmpty()) {
                Object generated = dataObject.getFirstValue("UVHValues", "GENVALUES");
                if (generated != null) {
                    value = ((Number) generated).longValue();
                    UVH_CACHE.put(cacheKey, value);
                }
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the value of " + pattern, ex);
        }
        if (value == null) {
            LOGGER.log(Level.WARNING, "No value generated for {0}", pattern);
        }
        return value;
    }

    /**
     * Writes the rows gathered for the objects of guidList. tableRowMap holds, per table, at most
     * one row per object: an object's existing row is updated with the columns set in it, else it
     * is added. The base table is written first, as the other tables refer to it.
     * relationalTableRowMap holds the rows of multi-valued attributes: the objects' old rows in
     * those tables are replaced by the new ones. Rows are matched on the tableKey column.
     */
    public static void addOrUpdate(String baseTableName, String tableKey, ArrayList guidList, Hashtable tableRowMap, Hashtable relationalTableRowMap) throws DataAccessException {
        if (guidList == null || guidList.isEmpty()) {
            return;
        }
        Persistence persistence = CommonUtil.getPersistence();
        Object[] guids = guidList.toArray();
        List<String> tableNames = new ArrayList<String>(tableRowMap.keySet());
        if (baseTableName != null && tableNames.remove(baseTableName)) {
            tableNames.add(0, baseTableName);
        }
        for (String tableName : tableNames) {
            List rows = (List) tableRowMap.get(tableName);
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            DataObject existing = persistence.get(tableName, new Criteria(Column.getColumn(tableName, tableKey), guids, QueryConstants.IN));
            for (Object object : rows) {
                Row row = (Row) object;
                Row stored = existing.getRow(tableName, new Criteria(Column.getColumn(tableName, tableKey), row.get(tableKey), QueryConstants.EQUAL));
                if (stored == null) {
                    existing.addRow(row);
                } else {
                    for (Object column : row.getColumns()) {
                        String columnName = (String) column;
                        if (row.get(columnName) != null) {
                            stored.set(columnName, row.get(columnName));
                        }
                    }
                    existing.updateRow(stored);
                }
            }
            persistence.update(existing);
        }
        for (Object key : relationalTableRowMap.keySet()) {
            String tableName = (String) key;
            persistence.delete(new Criteria(Column.getColumn(tableName, tableKey), guids, QueryConstants.IN));
            List rows = (List) relationalTableRowMap.get(tableName);
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            DataObject added = persistence.constructDataObject();
            Iterator iterator = rows.iterator();
            while (iterator.hasNext()) {
                added.addRow((Row) iterator.next());
            }
            persistence.add(added);
        }
    }
}
