/*
 * Lists log collectors with their host details for a client table. It builds the select query
 * itself, joining collectors to hosts, and limits rows by default to one collector type, two
 * approval statuses and the Windows platform. The host name is the default search column and the
 * host IP address the default sort column. The base database model does the rest of the table
 * handling.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;

import org.json.JSONException;

public class AgentListTableModel extends ClientTableDBModel {

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // Collector rows are matched to hosts by MACHINE_IDENTITY against NODE_INFO_ID; the
        // selected columns cover the criteria, search and sort columns used below.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        sql.addJoin(new Join("ELALogCollectors", "Hosts", new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, 2));
        sql.addSelectColumn(new Column("ELALogCollectors", "TYPE_ID"));
        sql.addSelectColumn(new Column("ELALogCollectors", "STATUS"));
        sql.addSelectColumn(new Column("ELALogCollectors", "PLATFORM"));
        sql.addSelectColumn(new Column("ELALogCollectors", "ERROR_CODE"));
        sql.addSelectColumn(new Column("Hosts", "HOST_IPADDRESS"));
        sql.addSelectColumn(new Column("Hosts", "HOST_NAME"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(sql);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        // The three conditions are ANDed: type ID against the remote native collector type, status
        // against the waiting-for-approval and rejected statuses, and platform against "WINDOWS".
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getRemoteNativeCollectorTypeID(), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), new int[]{LCStatus.WAITINGFORAPPROVAL.getStatus(), LCStatus.REJECTED.getStatus()}, 9));
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), "WINDOWS", 0));
        return criteria;
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        // Searches without a column of their own run against the host name.
        return Column.getColumn("Hosts", "HOST_NAME");
    }

   @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        // Rows are sorted by host IP address when the request names no sort column.
        return new SortColumn(Column.getColumn("Hosts", "HOST_IPADDRESS"), true);
    }
}
