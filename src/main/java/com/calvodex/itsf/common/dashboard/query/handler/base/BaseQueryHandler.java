package com.calvodex.itsf.common.dashboard.query.handler.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the base query and its criteria. This class runs the query and shapes the
 * rows.
 */
public abstract class BaseQueryHandler {

    /**
     * This method returns default query with selected column value
     *
     * @return Query
     */
    public abstract Query getDefaultQuery();


    /**
     * This method append all the criteria need to execute query
     *
     * @param query
     * @param jsonObject
     * @throws Exception
     */
    public abstract void appendAllCriteria(Query query, JSONObject jsonObject) throws Exception;

    /**
     * This method execute the input query and load the data to the provided table
     *
     * @param query
     * @param table
     * @throws Exception
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadResult(Query query, LinkedList<HashMap<Object, Object>> table) throws Exception {
        // Query types other than SelectQuery and UnionQuery are skipped, so the table is left
        // unchanged.
        if (query instanceof SelectQuery) {
            LinkedList<HashMap<Column, Object>> modifiedTable = new LinkedList<HashMap<Column, Object>>((LinkedList) table);
            DBDataSource.loadRequestResult((SelectQuery) query, modifiedTable);
            for (int i = 0; i < modifiedTable.size(); i++) {
                table.add(new HashMap<Object, Object>(modifiedTable.get(i)));
            }
        } else if (query instanceof UnionQuery) {
            // Left runs before right, so left rows come first in the table.
            loadResult(((UnionQuery) query).getLeftQuery(), table);
            loadResult(((UnionQuery) query).getRightQuery(), table);
        }
    }


    /**
     * This method fetches data from table
     *
     * @param jsonObject
     * @param table
     * @return JSONArray
     * @throws Exception
     */
    public JSONArray getData(JSONObject jsonObject, LinkedList<HashMap<Object, Object>> table) throws Exception {
        // A missing XCOLUMN or YCOLUMN never matches any alias, so that field is absent from every
        // row.
        String xColumn = jsonObject.optString("XCOLUMN", null);
        String yColumn = jsonObject.optString("YCOLUMN", null);
        JSONArray resultArray = new JSONArray();
        // One JSON object is emitted per row, even when no column matches. Such rows come out
        // empty.
        for (HashMap<Object, Object> singleRowHashMap : table) {
            JSONObject temp = new JSONObject();
            for (Object obj : singleRowHashMap.keySet()) {
                Column column = (Column) obj;
                // When the column wraps another column, the alias of the inner column is matched
                // instead of its own.
                if (column.getColumn() != null) {
                    if (column.getColumn().getColumnAlias().equals(xColumn)) {
                        // String values are treated as resource bundle keys. A key missing from
                        // the bundle makes ResourceBundle throw MissingResourceException.
                        temp.put(xColumn, singleRowHashMap.get(column) instanceof String ? I18N.getInstance().getBundle().getString((String) singleRowHashMap.get(column)) : singleRowHashMap.get(column));
                    } else if (column.getColumn().getColumnAlias().equals(yColumn)) {
                        temp.put(yColumn, singleRowHashMap.get(column) instanceof String ? I18N.getInstance().getBundle().getString((String) singleRowHashMap.get(column)) : singleRowHashMap.get(column));
                    }
                } else {
                    if (column.getColumnAlias().equals(xColumn)) {
                        temp.put(xColumn, singleRowHashMap.get(column) instanceof String ? I18N.getInstance().getBundle().getString((String) singleRowHashMap.get(column)) : singleRowHashMap.get(column));
                    } else if (column.getColumnAlias().equals(yColumn)) {
                        temp.put(yColumn, singleRowHashMap.get(column) instanceof String ? I18N.getInstance().getBundle().getString((String) singleRowHashMap.get(column)) : singleRowHashMap.get(column));
                    }
                }
            }
            resultArray.put(temp);
        }
        return resultArray;
    }


    /**
     * This method execute the query and return the data
     *
     * @param jsonObject
     * @return LinkedList<HashMap<Object, Object>>
     * @throws Exception
     */
    public LinkedList<HashMap<Object, Object>> getResult(JSONObject jsonObject) throws Exception {

        LinkedList<HashMap<Object, Object>> table = new LinkedList<>();
        Query query = getDefaultQuery();
        // Criteria must be appended before loading, or the query runs unfiltered.
        appendAllCriteria(query, jsonObject);
        loadResult(query, table);
        return table;
    }


    /**
     * This method return count of a query
     *
     * @param jsonObject
     * @return Long
     * @throws Exception
     */
    public Long getCount(JSONObject jsonObject) throws Exception {

        Query query = getDefaultQuery();
        appendAllCriteria(query, jsonObject);
        // A SelectQuery is counted in the database. Other queries are rebuilt and fully loaded
        // inside getResult, then their rows are counted.
        if (query instanceof SelectQuery) {
            return ImplProvider.getDBUtilImpl().getTotalCount((SelectQuery) query);
        } else {
            return (long) getResult(jsonObject).size();
        }
    }
}
