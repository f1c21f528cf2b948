package com.calvodex.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;

/**
 * Util class for basic database operations
 */
public class CommonDBUtils {

    private static Logger logger = Logger.getLogger("com.adventnet");

    /**
     * This method is used to delete table rows by using proper criteria
     * @param tableName
     * @param criteria
     * @return 
     */
    public static Boolean deleteTableRows(String tableName, Criteria criteria) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
            deleteQuery.setCriteria(criteria);
            CommonUtil.getPersistenceLite().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} table rows not deleted for the applied criteria {1}", new Object[]{tableName, criteria.toString()});
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * This method is used to get rows from a table based on provided criteria
     * @param tableName
     * @param criteria
     *
     * @return
     * @throws DataAccessException
     */
    public static ArrayList<HashMap<String, Object>> getTableValues(String tableName, Criteria criteria) throws DataAccessException {
        ArrayList<HashMap<String, Object>> allTableRowsData = new ArrayList<>();
        HashMap<String, Object> tableRowData = null;
        DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
        if (!dataObject.isEmpty()) {
            Iterator rows = dataObject.getRows(tableName);
            if (!rows.hasNext()) {
                logger.log(Level.INFO, "{0} table is empty for the applied criteria {1}", new Object[]{tableName, criteria.toString()});
            }
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                tableRowData = new HashMap<>();
                List tableColumns = row.getColumns();
                for (Iterator tableColumnNames = tableColumns.iterator(); tableColumnNames.hasNext();) {
                    String columnName = tableColumnNames.next().toString();
                    tableRowData.put(columnName, row.get(columnName));
                }

                allTableRowsData.add(tableRowData);
            }
        } else {
            logger.log(Level.INFO, "{0} table is empty", tableName);
        }
        return allTableRowsData;
    }

    /**
     * This method is used to update a column value in a table 
     * @param tableName
     * @param criteria
     * @param columnName
     * @param value
     * 
     * @return
     * @throws DataAccessException 
     */
    public static Boolean updateTableColumn(String tableName, Criteria criteria, String columnName, Object value) throws DataAccessException {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setUpdateColumn(columnName, value);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} table is not updated for the column {1} and the updated value is {2} and the criteria is {3}", new Object[]{tableName, columnName, value, criteria.toString()});
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * This method is used to get table rows for the selected columns from a table based on provided SelectQuery
     * It is useful while quering for the selected columns from multiple table joins
     * @param tableName
     * @param selectQuer
     * @return
     * @throws DataAccessException 
     */
    public static ArrayList<HashMap<String, Object>> getTableValuesWithSelectQuery(String tableName, SelectQuery selectQuer) throws DataAccessException {
        ArrayList<HashMap<String, Object>> allTableRowsData = new ArrayList<>();
        try {
            HashMap<String, Object> tableRowData = null;
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuer);
            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows(tableName);
                if (!rows.hasNext()) {
                    logger.log(Level.INFO, "{0} table is empty for the applied select query {1}", new Object[]{tableName, selectQuer.toString()});
                }
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    tableRowData = new HashMap<>();
                    List tableColumns = row.getColumns();
                    for (Iterator tableColumnNames = tableColumns.iterator(); tableColumnNames.hasNext();) {
                        String columnName = tableColumnNames.next().toString();
                        tableRowData.put(columnName, row.get(columnName));
                    }
                    allTableRowsData.add(tableRowData);
                }
            } else {
                logger.log(Level.INFO, "{0} table is empty", tableName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getTableValuesWithSelectQuery");
            ex.printStackTrace();
        }
        return allTableRowsData;
    }

    /**
     * Returns first row of Dataobject if DataObject is not empty,
     * otherwise null
     *
     * @param dObj
     * @param tableName
     * @return
     * @throws DataAccessException
     */
    public static Row optDataFirstRow(DataObject dObj, String tableName) throws DataAccessException {
        return dObj.isEmpty() ? null : dObj.getFirstRow(tableName);
    }

    /**
     * Gets the persistence object of given tablename and criteria then returns
     * its first row, or null if it is empty
     *
     * @param tableName
     * @param criteria
     * @return
     * @throws com.adventnet.persistence.DataAccessException
     */
    public static Row optDataFirstRow(String tableName, Criteria criteria)
            throws DataAccessException {
        DataObject dObj = CommonUtil.getPersistence().get(tableName, criteria);
        return dObj.isEmpty() ? null : dObj.getFirstRow(tableName);
    }

    /**
     * This method is used to add a new row to a specified table
     * @param row
     * @return Row
     * @throws DataAccessException 
     */
    public static Row addNewRow(Row row) throws DataAccessException {
        DataObject saveDo = new WritableDataObject();
        saveDo.addRow(row);
        return CommonUtil.getPersistence().add(saveDo).getFirstRow(row.getTableName());
    }

    /**
     * This method is used to update multiple columns' values in a table using its criteria. Note that column names
     * should be the map keys and their corresponding values the map values in columnValueMap.
     * @param tableName
     * @param criteria
     * @param columnValueMap
     * @return
     * @throws DataAccessException 
     */
    public static Boolean updateTableColumns(String tableName, Criteria criteria, HashMap<String, Object> columnValueMap) throws DataAccessException {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            columnValueMap.forEach((columnName, value) -> {
                updateQuery.setUpdateColumn(columnName, value);
            });
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception ex) {
            columnValueMap.forEach((columnName, columnValue) -> {
                logger.log(Level.SEVERE, "{0} table is not updated for the column {1} and the updated value is {2} and the criteria is {3}", new Object[]{tableName, columnName, columnValue, criteria.toString()});
            });

            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * This method is used to check a value is present in a table by checking its corresponding column
     * i.e if the value is not in a table for specified column method returns false otherwise returns true
     * @param tableName
     * @param columnName
     * @param columnValue
     * @return
     * @throws DataAccessException 
     */
    public static Boolean isValueinTable(String tableName, String columnName, Object columnValue) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL);
        if (CommonUtil.getPersistence().get(tableName, criteria).isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * This method is used to get rows for the ids contained in the JSONArray. An sql "IN" query
     * is executed in the DB on the 'uniqueColumn' column. The obtained result is
     * parsed to java stream of rows.
     * @param idJsonArray           JSONArray containing the ids for executing the query in the DB
     * @param tableName             tablename where operations need to be performed
     * @param uniqueColumn          Unique column of the table to identify the rows
     * @return                      Java stream of rows based on the JSON array ids
     * @throws DataAccessException 
     */
    public static Stream<Row> getRowsFromDBAsStream(JSONArray idJsonArray, String tableName, String uniqueColumn) throws DataAccessException {
        ArrayList<Long> idArrayList = new ArrayList<>();
        idJsonArray.forEach((id) -> {
            idArrayList.add(Long.parseLong(id.toString()));
        });
        Criteria crit = new Criteria(Column.getColumn(tableName, uniqueColumn), idArrayList.toArray(new Long[0]), QueryConstants.IN);
        return CommonUtil.getPersistence().get(tableName, crit).getRowsAsStream(tableName);
    }

}
