/* Stand-in for the platform's data object: the rows of one or more tables, with the changes made to them. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Rows are kept per table, tables found ignoring case. Rows of different tables are related by
 * the tables' foreign keys, or else by the primary key columns one table shares with the other.
 */
public interface DataObject extends Serializable, Cloneable {

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRowIgnoreFK(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    boolean isEmpty();

    boolean containsTable(String tableName);

    List getTableNames() throws DataAccessException;

    int size(String tableName);

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    /** The first row of the table related to the given row (the row itself when of the same table); with no row, the table's first row. */
    Row getRow(String tableName, Row row) throws DataAccessException;

    Row getRow(String tableName, Row row, Join join) throws DataAccessException;

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Iterator getRows(String tableName, Row row) throws DataAccessException;

    Iterator getRows(String tableName, Row row, Join join) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Row getFirstRow(String tableName, Row row) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    /** The value of the 1-based column of the first row. */
    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

    /** The column's values, one for each row of the table, in row order. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Object getValue(String tableName, String columnName, Row row) throws DataAccessException;

    /** Sets the column of the first row of the table. */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    /** The row of the same table whose values equal every value set in the given row; null when none. */
    Row findRow(Row row) throws DataAccessException;

    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    /** The row and the rows of the listed tables related to it. */
    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    void sortRows(String tableName, SortColumn... sortColumns) throws DataAccessException;

    void merge(DataObject dataObject) throws DataAccessException;

    void append(DataObject dataObject) throws DataAccessException;

    /** The changes that turn this data object into the given one. */
    DataObject diff(DataObject dataObject) throws DataAccessException;

    /** The pending changes, in the order they were made. */
    List getOperations();

    Object clone();
}
