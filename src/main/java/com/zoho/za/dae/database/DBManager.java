/*
 * Wraps the framework's Persistence service in static helpers that read, update, insert and delete
 * rows using plain maps of column names to values. formCriteriaMap builds an equality filter from
 * such a map, and the query methods take that filter as their Criteria argument. The single-result
 * helpers narrow executeSELECTQuery down to one value, and getSingleRow gathers one column from an
 * already fetched row iterator. Every call looks the service up again, so no connection state is
 * kept here.
 */
package com.zoho.za.dae.database;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Table access of the data layer by column-value maps.
 */
public class DBManager {

    public static Persistence getPersistence() throws Exception {
        return lookupPersistence();
    }

    /**
     * Any lookup failure becomes a DataAccessException that carries only the cause's message.
     */
    private static Persistence lookupPersistence() throws DataAccessException {
        try {
            return (Persistence) BeanUtil.lookup("Persistence");
        } catch (Exception e) {
            throw new DataAccessException("Persistence not available: " + e.getMessage());
        }
    }

    /**
     * Criteria that every column of the map equals its value; null for an empty map. Columns
     * are given without table, so the criteria fits whichever table it is used on.
     */
    public static Criteria formCriteriaMap(Map<String, Object> columnValues) {
        Criteria criteria = null;
        for (Map.Entry<String, Object> entry : columnValues.entrySet()) {
            // The column has no table, so the same criteria can be used on any table that has the
            // column.
            Criteria one = new Criteria(Column.getColumn(null, entry.getKey()), entry.getValue(), QueryConstants.EQUAL);
            // Conditions are joined with AND in map iteration order, e.g. {A=1, B=2} gives A = 1
            // AND B = 2.
            criteria = criteria == null ? one : criteria.and(one);
        }
        // An empty map gives null, and the query methods below then set no criteria at all.
        return criteria;
    }

    /**
     * The rows of the table that match, with the given columns, sorted by sortColumn (ascending)
     * when one is given.
     */
    public static Iterator<?> executeSELECTQuery(String table, String[] columns, Criteria criteria, String sortColumn) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        for (String column : columns) {
            // Only the listed columns are selected, each qualified with the table name.
            query.addSelectColumn(Column.getColumn(table, column));
        }
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        if (sortColumn != null) {
            // The true argument makes the sort ascending.
            query.addSortColumn(new SortColumn(table, sortColumn, true));
        }
        DataObject result = lookupPersistence().get(query);
        // An empty result gives an empty iterator instead of asking it for rows.
        return result.isEmpty() ? Collections.emptyIterator() : result.getRows(table);
    }

    /**
     * The column's value in the first matching row, or null.
     */
    public static Object getSingleResult(String table, String[] columns, Criteria criteria, String sortColumn, String column) throws DataAccessException {
        Iterator<?> rows = executeSELECTQuery(table, columns, criteria, sortColumn);
        // Only the first row is read, so with a sortColumn this is the row with the smallest value
        // in that column.
        return rows.hasNext() ? ((Row) rows.next()).get(column) : null;
    }

    /**
     * The column's value in the first matching row as text, or "" when there is none.
     */
    public static String getSingleStringResult(String table, String[] columns, Criteria criteria, String sortColumn, String column) throws DataAccessException {
        Object value = getSingleResult(table, columns, criteria, sortColumn, column);
        // A missing row and a null value both come back as the empty string.
        return value == null ? "" : value.toString();
    }

    /**
     * The distinct values of the column in the rows, as text.
     */
    public static HashSet<String> getSingleRow(Iterator<?> rows, String column) {
        // Nulls are skipped, and the set drops both duplicates and row order.
        HashSet<String> values = new HashSet<>();
        while (rows.hasNext()) {
            Object value = ((Row) rows.next()).get(column);
            if (value != null) {
                values.add(value.toString());
            }
        }
        return values;
    }

    public static int executeUPDATEQuery(String table, Criteria criteria, String column, Object value) throws DataAccessException {
        // singletonMap accepts a null value, so a column can be set to null this way.
        return executeUPDATEQuery(table, criteria, Collections.<String, Object>singletonMap(column, value));
    }

    public static int executeUPDATEQuery(String table, Criteria criteria, Map<String, Object> values) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl(table);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Each map entry becomes one column the update sets.
            query.setUpdateColumn(entry.getKey(), entry.getValue());
        }
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        // Returns the number of rows the update changed.
        return lookupPersistence().update(query);
    }

    public static void executeINSERTQuery(String table, Map<String, Object> values) throws DataAccessException {
        // The row is filled by column name and then saved through a new DataObject, one insert per
        // call.
        Row row = new Row(table);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            row.set(entry.getKey(), entry.getValue());
        }
        Persistence persistence = lookupPersistence();
        DataObject dataObject = persistence.constructDataObject();
        dataObject.addRow(row);
        persistence.add(dataObject);
    }

    public static int executeDELETEQuery(String table, Criteria criteria) throws DataAccessException {
        DeleteQueryImpl query = new DeleteQueryImpl(table);
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        // Returns the number of rows deleted.
        return lookupPersistence().delete(query);
    }
}
