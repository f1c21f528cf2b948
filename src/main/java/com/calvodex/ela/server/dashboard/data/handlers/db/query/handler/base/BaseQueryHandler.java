package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * BaseQueryHandler
 * Description: base abstract class for query handlers that extend this class to implement their specific retrieval of results from the database
 */
public abstract class BaseQueryHandler {
    /**
     * Method to retrieve default query for a particular ELA Dashboard Data Source
     * @return Query - default query for a particular ELA Dashboard Data Source
     */
    public abstract Query getDefaultQuery();

    /**
     * Method to append criteria to default query based on request json for a particular ELA Dashboard Data Source
     * @param query - default query for a particular ELA Dashboard Data Source
     * @param requestJSON - request json passed to particular ELA Dashboard Data Source
     * @throws Exception
     */
    public abstract void appendAllCriteria(Query query, JSONObject requestJSON) throws Exception;

    /**
     * Method to retrieve the count of results for a particular query handler based on request json
     * @param requestJson - request json passed to particular ELA Dashboard Data Source
     * @return Long - number of results for particular query handler
     * @throws Exception
     */
    public Long getCount(JSONObject requestJson) throws Exception {
        // For a SelectQuery the count is taken in the database. Any other query shape is loaded in
        // full and its rows are counted.
        Long count;
        Query query = getDefaultQuery();
        // Criteria must be appended before counting, because getDefaultQuery hands back a query
        // without request filters.
        appendAllCriteria(query, requestJson);

        if (query instanceof SelectQuery) {
            count = DBUtil.getTotalCount((SelectQuery) query);
        } else {
            // getResult builds the query again and reapplies the criteria, so the query built
            // above is not reused on this path.
            count = Long.valueOf(getResult(requestJson).size());
        }
        return count;
    }

    /**
     * Method to retrieve the data from a linked list of hash maps
     * @param requestJson - request json passed to particular ELA Dashboard Data Source
     * @param table - table of all query handler results as list of hash map of column objects and data in column
     * @return JSONArray - data from table
     * @throws JSONException
     */
    public JSONArray getData(JSONObject requestJson, LinkedList<HashMap<Object,Object>> table) throws JSONException {
        // When a key is absent, the optString default leaves it null, and no column alias is
        // compared equal to it.
        String xColumn = requestJson.optString("XCOLUMN", null);
        String yColumn = requestJson.optString("YCOLUMN", null);
        JSONArray resultArray = new JSONArray();
        // Every row adds one object, even when none of its columns match. A row with no matching
        // alias gives {}.
        for (HashMap<Object, Object> singleRowHashMap : table) {
            JSONObject temp = new JSONObject();
            for (Object obj : singleRowHashMap.keySet()) {
                Column column = (Column) obj;
                // A key may wrap another column. In that case the alias is read from the wrapped
                // column, otherwise from the key itself.
                if (column.getColumn() != null) {
                    if (column.getColumn().getColumnAlias().equals(xColumn)) {
                        // String cells are passed through ProductBundle as message keys. Other
                        // values are copied unchanged.
                        temp.put(xColumn, singleRowHashMap.get(column) instanceof String ? ProductBundle.getInstance().getString((String) singleRowHashMap.get(column)) : singleRowHashMap.get(column));
                    } else if (column.getColumn().getColumnAlias().equals(yColumn)) {
                        temp.put(yColumn, singleRowHashMap.get(column) instanceof String ? ProductBundle.getInstance().getString((String) singleRowHashMap.get(column)) : singleRowHashMap.get(column));
                    }
                } else {
                    if (column.getColumnAlias().equals(xColumn)) {
                        temp.put(xColumn, singleRowHashMap.get(column) instanceof String ? ProductBundle.getInstance().getString((String) singleRowHashMap.get(column)) : singleRowHashMap.get(column));
                    } else if (column.getColumnAlias().equals(yColumn)) {
                        temp.put(yColumn, singleRowHashMap.get(column) instanceof String ? ProductBundle.getInstance().getString((String) singleRowHashMap.get(column)) : singleRowHashMap.get(column));
                    }
                }
            }
            resultArray.put(temp);
        }
        return resultArray;
    }

    /**
     * Each call builds a fresh query and a fresh table, so results never carry over between calls.
     */
    public LinkedList<HashMap<Object,Object>> getResult(JSONObject requestJson) throws Exception {
        LinkedList<HashMap<Object, Object>> table = new LinkedList<>();
        Query query = getDefaultQuery();
        appendAllCriteria(query, requestJson);
        loadResult(query, table);
        return table;
    }

    /**
     * SelectQuery rows are loaded through DefaultDataSource. A UnionQuery is walked left side
     * first, then right side, into the same table. Any other query type adds nothing.
     */
    public void loadResult(Query query, LinkedList<HashMap<Object,Object>> table) throws Exception {
        if (query instanceof SelectQuery) {
            // The table is copied into a list typed by Column for the loader, then the rows are
            // copied back as Object-keyed maps.
            LinkedList<HashMap<Column, Object>> modifiedTable = new LinkedList(table);
            DefaultDataSource.loadRequestResult((SelectQuery) query, modifiedTable);
            for(int i=0; i<modifiedTable.size(); i++){
                table.add(new HashMap(modifiedTable.get(i)));
            }
        }
        else if(query instanceof UnionQuery){
            loadResult(((UnionQuery) query).getLeftQuery(), table);
            loadResult(((UnionQuery) query).getRightQuery(), table);
        }
    }
}
