package com.adventnet.sa.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rows of a table as maps of column to value. The rows are chosen by a map of column to value,
 * all of which a row must have; an empty map chooses every row.
 */
public class SaDBUtil {

    private static final SaDBUtil INSTANCE = new SaDBUtil();

    public static SaDBUtil getInstance() {
        return INSTANCE;
    }

    public ArrayList fetchRowsAsList(String tableName, Map criteriaMap) throws Exception {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        Iterator<?> iterator = get(tableName, criteriaMap).getRows(tableName);
        while (iterator.hasNext()) {
            rows.add(toMap((Row) iterator.next()));
        }
        return rows;
    }

    /**
     * The first chosen row; an empty map when none is chosen.
     */
    public HashMap fetchRowAsMap(String tableName, Map criteriaMap) throws Exception {
        List rows = fetchRowsAsList(tableName, criteriaMap);
        return rows.isEmpty() ? new HashMap() : (HashMap) rows.get(0);
    }

    /**
     * The chosen rows by the value of the key column.
     */
    public HashMap fetchRowsBasedOnOtherColumn(String tableName, Map criteriaMap, String keyColumn) throws Exception {
        HashMap<Object, HashMap<String, Object>> rows = new HashMap<Object, HashMap<String, Object>>();
        for (Object row : fetchRowsAsList(tableName, criteriaMap)) {
            HashMap<String, Object> map = (HashMap<String, Object>) row;
            rows.put(map.get(keyColumn), map);
        }
        return rows;
    }

    /**
     * Writes each row map: the row chosen by the criteria and the row's key column gets the
     * map's values, or the row is added when there is none.
     */
    public void addElseUpdateRowsToTable(String tableName, Map criteriaMap, String keyColumn, List rows) throws Exception {
        for (Object item : rows) {
            Map<?, ?> values = (Map<?, ?>) item;
            Map<Object, Object> chooser = new HashMap<Object, Object>(criteriaMap);
            chooser.put(keyColumn, values.get(keyColumn));
            DataObject dataObject = get(tableName, chooser);
            boolean isNew = dataObject.isEmpty();
            Row row = isNew ? new Row(tableName) : dataObject.getFirstRow(tableName);
            for (Map.Entry<?, ?> value : values.entrySet()) {
                row.set(value.getKey().toString(), value.getValue());
            }
            if (isNew) {
                dataObject.addRow(row);
            } else {
                dataObject.updateRow(row);
            }
            PersistenceDBUtil.getPersistence().update(dataObject);
        }
    }

    private static DataObject get(String tableName, Map criteriaMap) throws Exception {
        Criteria criteria = null;
        for (Object entry : criteriaMap.entrySet()) {
            Map.Entry<?, ?> column = (Map.Entry<?, ?>) entry;
            Criteria part = new Criteria(Column.getColumn(tableName, column.getKey().toString()), column.getValue(), QueryConstants.EQUAL);
            criteria = criteria == null ? part : criteria.and(part);
        }
        return PersistenceDBUtil.getPersistence().get(tableName, criteria);
    }

    private static HashMap<String, Object> toMap(Row row) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Object column : row.getColumns()) {
            map.put((String) column, row.get((String) column));
        }
        return map;
    }
}
