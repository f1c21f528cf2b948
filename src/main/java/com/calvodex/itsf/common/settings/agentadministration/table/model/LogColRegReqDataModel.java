/*
 * Feeds the table of pending log collector registration requests from ITSPendingCollectors. The
 * table shows each request's id, IP address, name and requested time. Only rows whose STATUS
 * equals the waiting-for-approval status are listed. Searching and default sorting both use the
 * NAME column, with the sort flag set to true.
 */
package com.calvodex.itsf.common.settings.agentadministration.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;

public class LogColRegReqDataModel extends ClientTableDBModel {
    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSPendingCollectors"));
        selectQuery.addSelectColumn(Column.getColumn("ITSPendingCollectors", "PENDING_COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSPendingCollectors", "IPADDRESS"));
        selectQuery.addSelectColumn(Column.getColumn("ITSPendingCollectors", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSPendingCollectors", "REQUESTED_TIME"));
        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        // Requests that have left the waiting-for-approval status drop out of this table.
        Criteria criteria = new Criteria(Column.getColumn("ITSPendingCollectors", "STATUS"), LCStatus.WAITINGFORAPPROVAL.getStatus(), 0);
        return criteria;
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        return Column.getColumn("ITSPendingCollectors","NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        return new SortColumn(Column.getColumn("ITSPendingCollectors", "NAME"),true);
    }
}
