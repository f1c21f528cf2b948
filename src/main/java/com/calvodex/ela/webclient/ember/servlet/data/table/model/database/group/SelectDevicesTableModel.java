/*
 * Device-selection table that reuses GroupBasedTableModel's criteria, sorting and access checks.
 * It supplies a query that runs from HostGroup through HostGroupMapping to Hosts and HostDetails.
 * It then marks each result row with isCheckedDisabled, according to whether an agent is installed
 * for that host's node. The inherited criteria refer to HostGroup, HostGroupMapping, Hosts and
 * HostDetails columns, and this query joins all four tables.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.group;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDevicesTableModel extends GroupBasedTableModel{

    private final String checkedDisabled = "isCheckedDisabled";

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
        selectQuery.addJoin(new Join("HostGroup", "HostGroupMapping", new String[]{"ID"},new String[]{"GROUPID"},1));
        selectQuery.addJoin(new Join("HostGroupMapping", "Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 1));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));

        // Each id column gets its own alias, so HostGroup.ID, HostGroupMapping.GROUPID and the two
        // HOST_ID columns appear as separately named fields.
        selectQuery.addSelectColumn(Column.getColumn("HostGroup","ID","GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping","GROUPID","GROUPMAPPING_GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts","HOST_ID","DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails","HOST_ID","DEVICEDETAILS_ID"));
        // NODE_INFO_ID has no alias and is read back below under the key Hosts_NODE_INFO_ID.
        selectQuery.addSelectColumn(Column.getColumn("Hosts","NODE_INFO_ID"));

        return selectQuery;
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try {
            for(int i=0;i<resultJsonArray.length();i++) {
                JSONObject obj = resultJsonArray.getJSONObject(i);
                // get throws JSONException if the key is missing. That exception is caught below,
                // which stops the loop and leaves later rows without the flag.
                Object nodeId = obj.get("Hosts_NODE_INFO_ID");
                obj.put(checkedDisabled, LogCollectorUtil.isAgentInstalled(nodeId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJsonArray;
    }
}
