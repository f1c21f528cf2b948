/*
 * Lists the databases of one SQL Server instance for a web table, searched and sorted by database
 * name in ascending order. The request's GROUP_ID picks the server, and FILTER_TYPE can narrow the
 * rows to enabled or disabled databases. After the search, each row gains a disabledRow flag
 * derived from its IS_ENABLED value.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.sqlserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLServerDatabasesTableModel extends BaseClientDBTableModel {

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("SQLServerDatabases","DATABASE_NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("SQLServerDatabases","DATABASE_NAME"),true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        // GROUP_ID carries the server id here; it is matched against SERVER_ID, not against a
        // group column.
        long serverid = requestHandler.getLong("GROUP_ID");
        Criteria crit = new Criteria(Column.getColumn("SQLServerDatabases","SERVER_ID"),serverid,QueryConstants.EQUAL);

        // The match ignores case, so "enabled" and "Enabled" both add IS_ENABLED = true. Any other
        // value, such as "ALL", leaves only the server filter.
        if (requestHandler.getString("FILTER_TYPE").equalsIgnoreCase("ENABLED")) {
            return crit.and(getEnabledCriteria());
        } else if (requestHandler.getString("FILTER_TYPE").equalsIgnoreCase("DISABLED")) {
            return crit.and(getDisabledCriteria());
        }
        return crit;
    }
    private Criteria getEnabledCriteria() {
        return new Criteria(Column.getColumn("SQLServerDatabases","IS_ENABLED"),true,QueryConstants.EQUAL);
    }

    private Criteria getDisabledCriteria() {
        return new Criteria(Column.getColumn("SQLServerDatabases","IS_ENABLED"),false,QueryConstants.EQUAL);
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try{

            // Rows are changed in place. A row with IS_ENABLED true gets disabledRow false, and a
            // row with false gets true. A row whose IS_ENABLED is null or absent gets no
            // disabledRow key at all.
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject curr = resultJsonArray.getJSONObject(i);
                if(!curr.isNull("SQLServerDatabases_IS_ENABLED")) {
                    curr.put("disabledRow",!curr.getBoolean("SQLServerDatabases_IS_ENABLED"));
                }

            }
        }
        catch(Exception e){
            // An exception ends the loop but is only printed, so the array is still returned with
            // only the earlier rows flagged.
            e.printStackTrace();
        }
        return resultJsonArray;
    }
}
