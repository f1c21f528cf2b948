package com.calvodex.idmf.fw.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMAuditHandler {

    private static Logger logger = Logger.getLogger(IDMAuditHandler.class.getName());

    /**
     * Constructs a search criteria based on the provided array of search parameters.
     *
     * This method is an overloaded version that does not take a base table name, meaning
     * that each search parameter must specify its own table name via the "TABLE_NAME" key.
     *
     * @param searchArr A JSONArray containing search parameters. Each JSONObject in the array
     *                  should contain keys for "TABLE_NAME", "COLUMN_NAME", and "SEARCH_VALUE".
     * @return A Criteria object representing the constructed search criteria, combining all search parameters.
     * @throws Exception If any error occurs during criteria creation, such as missing keys or invalid values.
     */
    public static Criteria constructSearchCriteria(JSONArray searchArr) throws Exception{
        return constructSearchCriteria(null, searchArr);
    }

    /**
     * Constructs a search criteria object based on provided search parameters.
     *
     * This method processes an array of search parameters, each defined as a JSONObject,
     * and constructs a compound Criteria object that can be used for database queries.
     * The method allows for a base table name to be specified, which will be used if
     * the search parameter does not include a specific table name.
     *
     * @param baseTableName The default table name to use if not specified in the search parameters. Can be null.
     * @param searchArr A JSONArray containing search parameters in the form of JSONObjects.
     *                  Each JSONObject should have the keys "COLUMN_NAME" and "SEARCH_VALUE", and may optionally include "TABLE_NAME".
     * @return A Criteria object representing the constructed search criteria combining all provided search parameters.
     * @throws Exception If any search parameter is malformed or lacks required keys.
     */
    public static Criteria constructSearchCriteria(String baseTableName, JSONArray searchArr) throws Exception{
        Criteria searchCri = null;

        for (int index = 0; index < searchArr.length(); index++) {
            Criteria subCri = null;
            JSONObject searchObj = searchArr.getJSONObject(index);
            String tableName = searchObj.optString("TABLE_NAME", baseTableName);
            String columnName = searchObj.getString("COLUMN_NAME");
            String searchVal = searchObj.getString("SEARCH_VALUE").toLowerCase().trim();
            // 12: "contains" comparison, case-insensitive
            subCri = new Criteria(Column.getColumn(tableName, columnName), searchVal, 12, false);
            searchCri = (searchCri==null)?subCri:searchCri.and(subCri);
        }

        return searchCri;
    }
}
