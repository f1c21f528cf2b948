/*
 * Lists the monitored SQL Server instances for a web table, searched and sorted by instance name
 * in ascending order. The default query links each instance through its configured log format to
 * the host tables. The default criteria then limit rows to devices the session user may see,
 * filtering on ELAConfiguredLogFormats.DEVICE_ID, which is why that join is required. After the
 * search, customizeSearchResults adds a disabledRow flag and a per-server count of
 * SQLServerColumns rows, which getColumnCount loads in one grouped query per call.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.sqlserver;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.calvodex.itsf.common.util.RelationalAPIUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLServerDetailsTableModel extends BaseClientDBTableModel {
    @Override
    public SelectQuery getDefaultSelectQuery() {
        // A detail row links to a log format when its APPID equals FORMAT_CONFIG_ID. HostDetails
        // and Hosts both join on the log format's DEVICE_ID, and ELANetworkNodeInfo joins to Hosts
        // by NODE_INFO_ID.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SQLServerDetails"));
        selectQuery.addJoin(new Join("SQLServerDetails", "ELAConfiguredLogFormats", new String[]{"APPID"}, new String[]{"FORMAT_CONFIG_ID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 1));
        selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 1));
        // SERVER_ID is selected because customizeSearchResults reads SQLServerDetails_SERVER_ID
        // from each row to look up its column count.
        selectQuery.addSelectColumn(Column.getColumn("SQLServerDetails", "SERVER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "STATUS"));
        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        // Null means no device restriction. The criteria stay null whenever the applicable branch
        // finds that the user has full data access.
        Criteria criteria = null;
        // On a non-admin server of a distributed setup, the String session attribute
        // adminServerAccessMap decides whether the session's access map is consulted first.
        if (ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer()) {
            String adminServerID = (String) elarequestHandler.getSessionAttribute("adminServerAccessMap");
            if (adminServerID != null) {
                Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(elarequestHandler.getSession());
                Object checkThis = accessMap != null ? accessMap.get("HOSTID") : null;
                // A HOSTID entry that is a Set is resolved by DelegationUtil into device ids, and
                // that list is used as the IN list even when the user also has full data access.
                // Otherwise the fallback is every allowed device, unless the user has full access.
                if((checkThis != null) && (checkThis instanceof Set)) {
                    Set<Object> allowedDevice = DelegationUtil.getResolvedDeviceList((Set) checkThis, elarequestHandler);
                    criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"),allowedDevice.toArray(new Object[allowedDevice.size()]), QueryConstants.IN);
                } else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
                    Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
                    criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"),allowedDevices.toArray(),QueryConstants.IN);
                }
            } else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
                // With no admin-server attribute, the same full-access check applies as on a
                // standalone or admin server.
                Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
                criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(), QueryConstants.IN);
            }
        } else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
            // Standalone setups and the admin server filter only when the user lacks full data
            // access.
            Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
            criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"),allowedDevices.toArray(),QueryConstants.IN);
        }
        return criteria;
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("SQLServerDetails","INSTANCE_NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("SQLServerDetails","INSTANCE_NAME"),true);
    }
    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try{
            // A null input returns null before any database work is done.
            if(resultJsonArray==null){
                return null;
            }
            // The counts are loaded once per call, before the loop, rather than once per row.
            Map<Long,Long> colCount = getColumnCount();
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject curr = resultJsonArray.getJSONObject(i);
                if(!curr.isNull("SQLServerDetails_IS_ENABLED")) {
                    curr.put("disabledRow",!curr.getBoolean("SQLServerDetails_IS_ENABLED"));
                }
                // getLong throws if the row has no usable SERVER_ID. The catch below then ends
                // processing, so later rows get neither key.
                Long serverid = curr.getLong("SQLServerDetails_SERVER_ID");
                Long columns = colCount.get(serverid);
                // A server with no rows in SQLServerColumns has no map entry, so it shows 0. For
                // example, counts {5=3} give the server-5 row the value 3 and a server-7 row the
                // value 0.
                curr.put("SQLServerDetails_COLUMN_COUNT",columns==null ?0:columns);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return resultJsonArray;
    }

    /**
     * Builds a map from server id to the number of non-null COLUMN_NAME values in
     * SQLServerColumns, like SELECT SERVER_ID, COUNT(COLUMN_NAME) ... GROUP BY SERVER_ID. Three
     * named column rows for server 5 give {5=3}.
     */
    private Map<Long,Long> getColumnCount() {
        Map<Long,Long> colCount = new HashMap<>();
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            SelectQuery sq=new SelectQueryImpl(Table.getTable("SQLServerColumns"));
            sq.addSelectColumn(Column.getColumn("SQLServerColumns", "SERVER_ID"));
            sq.addSelectColumn(Column.getColumn("SQLServerColumns","COLUMN_NAME").count());
            List<Column> groupBy = new ArrayList<>();
            groupBy.add(Column.getColumn("SQLServerColumns","SERVER_ID"));
            GroupByClause gClause = new GroupByClause(groupBy);
            sq.setGroupByClause(gClause);

            ds = relApi.executeQuery(sq, conn);
            while (ds.next()) {
                // Columns are read by position in the order they were added to the query: 1 is
                // SERVER_ID and 2 is the count.
                colCount.put(ds.getAsLong(1),ds.getAsLong(2));
            }
        } catch (Exception e) {
            // On failure the map holds whatever rows were read before the error, and the finally
            // block still runs.
            e.printStackTrace();
            return colCount;
        } finally {
            // The data set is closed before the connection it was read from.
            RelationalAPIUtil.closeResultSetOrDataSet(null, ds);
            RelationalAPIUtil.closeStmtAndConnection(null, conn);
        }
        return colCount;
    }

}
