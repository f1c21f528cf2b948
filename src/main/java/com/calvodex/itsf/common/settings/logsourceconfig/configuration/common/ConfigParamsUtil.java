package com.calvodex.itsf.common.settings.logsourceconfig.configuration.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class to get and update config parameters stored as name/value rows of a table
 */
public class ConfigParamsUtil {

    /**
     * Get the value of the specified column of the specified param row from the specified table
     *
     * @param table DB Table
     * @param configIdColumn  Column name that holds the config id value
     * @param dobj  DataObject corresponding to the data
     * @param configId  DB ID
     * @param paramName name of the param
     * @param columnName    Column name whose value has to be retrieved
     * @return  configParam value
     */
    public static Object getConfigColumnValue(String table, String configIdColumn, DataObject dobj, String configId, String paramName, String columnName) throws DataAccessException {
        Criteria configIdCriteria = new Criteria(Column.getColumn(table, configIdColumn), configId, QueryConstants.EQUAL);
        Criteria coloumnCriteria = new Criteria(Column.getColumn(table, "PARAM_NAME"), paramName, QueryConstants.EQUAL);
        // Returns null for an empty DataObject, for no matching row, or for a null column value,
        // so callers cannot tell these cases apart.
        if (!dobj.isEmpty()) {
            // Only one row is read, even if several rows share this config id and param name.
            Row configRow = dobj.getRow(table, configIdCriteria.and(coloumnCriteria));
            if (configRow != null) {
                return configRow.get(columnName);
            }
        }
        return null;
    }

    /**
     * Get the value of the specified param from the specified table
     *
     * @param table DB Table
     * @param configIdColumn  Column name that holds the config id value
     * @param dobj  DataObject corresponding to the data
     * @param configId  DB ID
     * @param paramName name of the param
     * @return  configParam value
     */
    public static Object getConfigParam(String table, String configIdColumn, DataObject dobj, String configId, String paramName) throws DataAccessException {
        return getConfigColumnValue(table, configIdColumn, dobj, configId, paramName, "PARAM_VALUE");
    }

    /**
     * Get the value of the specified param from the specified table
     *
     * @param table DB Table
     * @param configIdColumn    Column name that holds the config id value
     * @param configId  DB ID
     * @param paramName name of the param
     * @return  configParam value
     */
    public static Object getConfigParam(String table, String configIdColumn, String configId, String paramName) throws DataAccessException {
        // Loads all param rows of this config in one query, then picks the param from them in
        // memory.
        DataObject dobj = DBHandler.getPersistenceObject().get(table, new Criteria(Column.getColumn(table, configIdColumn), configId, QueryConstants.EQUAL));
        return getConfigParam(table, configIdColumn, dobj, configId, paramName);
    }

    /**
     * Update the value of the specified param(s) from the specified table
     *
     * @param table DB Table
     * @param configIdColumn    Column name that holds the config id value
     * @param configId  DB ID
     * @param paramNames    list of names of the params
     * @param paramValues   list of values of the params
     * @param addParamIfAbsent  add specified params if absent
     */
    public static void updateConfigParam(String table, String configIdColumn, String configId, String[] paramNames, Object[] paramValues, boolean addParamIfAbsent) throws Exception {
        Criteria c1 = new Criteria(Column.getColumn(table, configIdColumn), configId, QueryConstants.EQUAL);
        // Fetches only the named params of this config in one query, so the lookup below can match
        // on name alone.
        Criteria c2 = new Criteria(Column.getColumn(table, "PARAM_NAME"), paramNames, QueryConstants.IN);
        DataObject dobj = DBHandler.getPersistenceObject().get(table, c1.and(c2));
        for (int i = 0; i < paramNames.length; i++) {
            // paramValues must be at least as long as paramNames, because values are paired with
            // names by index.
            Row row = dobj.getRow(table, new Criteria(Column.getColumn(table, "PARAM_NAME"), paramNames[i], QueryConstants.EQUAL));
            if (addParamIfAbsent && row == null) {
                row = new Row(table);
                row.set("COLLECTION_CONFIG_ID", configId);
                row.set("PARAM_NAME", paramNames[i]);
                row.set("PARAM_VALUE", paramValues[i]);
                dobj.addRow(row);
            } else {
                row.set("PARAM_VALUE", paramValues[i]);
                dobj.updateRow(row);
            }
        }

        // Added and changed rows are written in this single update after the loop, not one by one.
        DBHandler.getPersistenceObject().update(dobj);
    }

    /**
     * Build a criteria matching all the specified param name/value pairs of the specified table
     *
     * @param table DB Table
     * @param paramName list of names of the params
     * @param paramValue    list of values of the params
     * @param queryConstant QueryConstants//"LIKE", "NOT EQUALS", etc
     * @return  combined criteria
     */
    public static Criteria getConfigParamCriteria(String table, String paramName[], Object paramValue[], int queryConstant) {
        // Both arrays need at least one entry. The loop is bounded by paramValue, so paramName
        // must be at least as long. Example: the pairs (A,1) and (B,2) give (NAME=A AND VALUE=1)
        // AND (NAME=B AND VALUE=2).
        Criteria nameCriteria = new Criteria(Column.getColumn(table, "PARAM_NAME"), paramName[0], QueryConstants.EQUAL);
        // The operator in queryConstant applies only to the value; names are always compared with
        // EQUAL.
        Criteria valueCriteria = new Criteria(Column.getColumn(table, "PARAM_VALUE"), paramValue[0], queryConstant);
        Criteria nameValueCriteria = nameCriteria.and(valueCriteria);
        for (int i = 1; i < paramValue.length; i++) {
            nameCriteria = new Criteria(Column.getColumn(table, "PARAM_NAME"), paramName[i], QueryConstants.EQUAL);
            valueCriteria = new Criteria(Column.getColumn(table, "PARAM_VALUE"), paramValue[i], queryConstant);
            nameValueCriteria = nameValueCriteria.and(nameCriteria.and(valueCriteria));
        }
        return nameValueCriteria;
    }

    /**
     * Get the DataObject of the specified table for the specified parameter names and values
     *
     * @param table DB Table
     * @param configIdColumn Column name that holds the config id value
     * @param configId  DB ID
     * @param paramName list of names of the params
     * @param paramValue    list of values of the params
     * @return  DataObject
     */
    public static DataObject getConfigDataObject(String table, String configIdColumn, java.lang.Object configId, String[] paramName, java.lang.Object[] paramValue) throws DataAccessException {
        // Starts from a fresh WritableDataObject, so the result holds only the new rows. Nothing
        // here reads from or writes to the database.
        return getConfigDataObject(table, configIdColumn, new WritableDataObject(), configId, paramName, paramValue);
    }

    /**
     * Update the DataObject of the specified table for the specified parameter names and values
     *
     * @param table DB Table
     * @param configIdColumn    Column name that holds the config id value
     * @param dobj  DataObject corresponding to the data
     * @param configId  DB ID
     * @param paramName list of names of the params
     * @param paramValue    list of values of the params
     * @return  DataObject
     */
    public static DataObject getConfigDataObject(String table, String configIdColumn, DataObject dobj, java.lang.Object configId, String[] paramName, java.lang.Object[] paramValue) throws DataAccessException {
        Row row = null;
        // Adds one new row per name without checking for existing rows, so repeated calls or
        // duplicate names add duplicate rows. paramValue must be at least as long as paramName.
        for (int i = 0; i < paramName.length; i++) {
            row = new Row(table);
            row.set(configIdColumn, configId);
            row.set("PARAM_NAME", paramName[i]);
            row.set("PARAM_VALUE", paramValue[i]);
            dobj.addRow(row);
        }
        return dobj;
    }

    /**
     * Get the values of column @returnParam of the rows whose @paramName param value contains @paramValue (case-insensitive)
     *
     * @param table DB Table
     * @param dobj  DataObject corresponding to the data
     * @param paramName name of the param
     * @param paramValue    value to search for
     * @param returnParam   column name whose values are returned
     * @return  list of the matching column values
     */
    public static List<Object> searchConfig(String table, DataObject dobj, String paramName, String paramValue, String returnParam) throws DataAccessException {
        List<Object> searchedList = new ArrayList<>();
        // Searches only the rows already in dobj; no query is made.
        Iterator iterator = dobj.getRows(table, new Criteria(Column.getColumn(table, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String value = row.get("PARAM_VALUE").toString().toLowerCase();
            // Case-insensitive substring match, so an empty paramValue matches every row. Example:
            // a stored value "Prod-East" matches the search "east".
            if (value.contains(paramValue.toLowerCase())) {
                searchedList.add(row.get(returnParam));
            }
        }
        return searchedList;
    }

}
