/*
 * Lists discovered MySQL servers and marks those that match an instance already known to
 * MySQLUtil. The default query reads MySQLDiscoveredServers, with the server name as both search
 * and sort column. customizeSearchResults sets an isCheckedDisabled flag on each row by looking up
 * the row's port and name in the instance map.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.mysql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySQLDiscoveredServersTableModel extends BaseClientDBTableModel {

    @Override
    public SelectQuery getDefaultSelectQuery() {
        return new SelectQueryImpl(Table.getTable("MySQLDiscoveredServers"));
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return Column.getColumn("MySQLDiscoveredServers", "SERVER_NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return new SortColumn(Column.getColumn("MySQLDiscoveredServers", "SERVER_NAME"), true);
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try {
            // The instance map is fetched once for the whole page; it is keyed by port number, and
            // its lists are matched against server names.
            Map<Integer, List<String>> instanceList = MySQLUtil.getAllMySQLInstances();

            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject curr = resultJsonArray.getJSONObject(i);

                // The port arrives as a string in the row and is parsed so it can serve as the
                // Integer key.
                List<String> currentPortList = instanceList.get(Integer.parseInt(curr.optString("MySQLDiscoveredServers_PORT", null)));

                if (currentPortList == null) {
                    // A port with no known instances leaves the row selectable.
                    curr.put("isCheckedDisabled", false);
                } else {
                    // Only the row name is lower-cased before contains, so for example row DB1 on
                    // port 3306 is disabled only if the list for 3306 holds db1.
                    curr.put("isCheckedDisabled", currentPortList.contains(curr.optString("MySQLDiscoveredServers_SERVER_NAME", null).toLowerCase()));
                }
            }
        }
        catch(Exception e){
            // A failure stops the loop: rows already visited keep their flag, later rows get none,
            // and the same array is still returned.
            e.printStackTrace();
        }

        return resultJsonArray;
    }
}
