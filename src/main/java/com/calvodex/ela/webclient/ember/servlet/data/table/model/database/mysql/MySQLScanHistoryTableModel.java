/*
 * Backs the scan history table for one MySQL server, reading MySQLLogAuditDetails rows filtered to
 * the SERVER_ID in the request and ordered on START_TIME. Access is checked before the filter is
 * built. getDefaultCriteria resolves the host behind the server id and refuses the request unless
 * that device is delegated to the user.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.mysql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class MySQLScanHistoryTableModel extends BaseClientDBTableModel {

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MySQLLogAuditDetails"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLLogAuditDetails", "AUDIT_ID"));

        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        // The same SERVER_ID value drives both the delegation check and the row filter.
        Long serverId = requestHandler.getLong("SERVER_ID");

        if(!DelegationUtil.isDeviceDelegated(elarequestHandler, MySQLUtil.getHostIdFromServerId(serverId))){
            // Status 7426 is thrown before any criteria exists, so the query never runs for a
            // server on an undelegated device.
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

        return new Criteria(Column.getColumn("MySQLLogAuditDetails", "SERVER_ID"), serverId, 0);
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return new SortColumn(Column.getColumn("MySQLLogAuditDetails", "START_TIME"), false);
    }
}
