/*
 * Lists discovered SQL Server instances for a web table, searched and sorted by host name in
 * ascending order. After the search, each row gets an isCheckedDisabled flag. The flag is true
 * when the row's host name appears in the list that SQLServerUtils.getAllInstances returns for the
 * row's port.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.sqlserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLServerDiscoveredInstancesTableModel extends BaseClientDBTableModel {

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("SQLServerDiscoveredInstances", "HOST_NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("SQLServerDiscoveredInstances", "HOST_NAME"), true);
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try {

            // The instance map is fetched once per call. Its keys are integers, matched against
            // each row's parsed PORT value.
            Map<Integer, List<String>> instanceList = SQLServerUtils.getAllInstances();

            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject resultRow = resultJsonArray.getJSONObject(i);
                // PORT is read as a string and then parsed. A missing or non-numeric value makes
                // Integer.valueOf throw; the catch prints it, and later rows are left without the
                // flag.
                List<String> currentPortList = instanceList.get(Integer.valueOf(resultRow.optString("SQLServerDiscoveredInstances_PORT", null)));
                if(currentPortList==null){
                    // No list for the port means no match, so the flag is false.
                    resultRow.put("isCheckedDisabled", false);
                }
                else {
                    // The host name is lowercased before contains, so only lowercase list entries
                    // can match. For example, host "DB01" on a port whose list holds "db01" gives
                    // true.
                    resultRow.put("isCheckedDisabled", currentPortList.contains(resultRow.optString("SQLServerDiscoveredInstances_HOST_NAME", null).toLowerCase()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultJsonArray;
    }
}
