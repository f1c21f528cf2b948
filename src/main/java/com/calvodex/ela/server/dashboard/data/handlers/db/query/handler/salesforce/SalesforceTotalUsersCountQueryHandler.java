/*
 * Counts Salesforce ID mapping rows reached from Hosts through ITSDeviceConfigParams, keeping only
 * config rows whose PARAM_NAME is USER_LAST_SCAN_TIME. The inherited getCount runs this as a
 * SelectQuery total count.
 */
package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.salesforce;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;

import org.json.JSONObject;

/*
 * SalesforceTotalUsersCountQueryHandler
 * Description: Handler class for retrieving the count of salesforce users
 */
public class SalesforceTotalUsersCountQueryHandler extends BaseQueryHandler {

    @Override
    public Query getDefaultQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Hosts"));
        // Both joins are inner joins, so hosts with no config params, or configs with no mapping
        // rows, add nothing to the count.
        query.addJoin(new Join("Hosts","ITSDeviceConfigParams",new String[]{"HOST_ID"},new String[]{"HOST_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("ITSDeviceConfigParams","ITSSalesforceIDMappingTable",new String[]{"DEVICE_CONFIG_ID"},new String[]{"DEVICE_CONFIG_ID"},Join.INNER_JOIN));
        // Only the mapping table's columns are selected, which makes each result row one mapping
        // entry.
        query.addSelectColumn(Column.getColumn("ITSSalesforceIDMappingTable", "*"));
        return query;
    }

    /**
     * The PARAM_NAME filter makes each mapping row match through a single parameter row, instead
     * of through every parameter row that shares its DEVICE_CONFIG_ID.
     */
    @Override
    public void appendAllCriteria(Query query, JSONObject requestJSON) throws Exception {
        // comparator 0: equal
        Criteria criteria = new Criteria(Column.getColumn("ITSDeviceConfigParams", "PARAM_NAME"), "USER_LAST_SCAN_TIME", 0);
        ((SelectQuery) query).setCriteria(criteria);
    }
}
