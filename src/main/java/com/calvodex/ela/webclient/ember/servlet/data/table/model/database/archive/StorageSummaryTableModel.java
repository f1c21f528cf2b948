/*
 * Supplies the database query behind a table of archive storage locations. Rows come from
 * ArchiveConfiguredServers joined to ITSCloudAccounts where the account name equals the server
 * name, and both search and default ordering use the server name. A request carrying FILTER_ID
 * narrows rows by LOCATION_TYPE using the filter's TYPE entry; otherwise no default criterion is
 * built.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.archive;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for the archive storage summary table.
 */
public class StorageSummaryTableModel extends ClientTableDBModel {
    /**
     * Free-text search on this table is matched against the server name column.
     */
    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("ArchiveConfiguredServers", "SERVER_NAME");
    }

    /**
     * The default ordering uses the same server name column that search uses.
     */
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return new SortColumn(Column.getColumn("ArchiveConfiguredServers", "SERVER_NAME"), true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Criteria criteria = null;
        // Without a FILTER_ID parameter the result stays null. With one, the filter object's TYPE
        // entry becomes a criterion on LOCATION_TYPE, combined with the current criteria, which is
        // still null at this point.
        if (tableRequestHandler.containsParameter("FILTER_ID")) {
            JSONObject filters = (JSONObject) tableRequestHandler.getOptObject("FILTER_ID", null);
            criteria = addFilterCriteria(filters, "TYPE", "ArchiveConfiguredServers", "LOCATION_TYPE", criteria);
        }
        return criteria;
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ArchiveConfiguredServers"));
        // Each configured server is linked to the cloud account whose ACCOUNT_NAME equals its
        // SERVER_NAME, so the account name and UID can be selected alongside the server columns in
        // the same row.
        selectQuery.addJoin(new Join("ArchiveConfiguredServers", "ITSCloudAccounts", new String[]{"SERVER_NAME"}, new String[]{"ACCOUNT_NAME"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ArchiveConfiguredServers", "SERVER_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ArchiveConfiguredServers", "SERVER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ArchiveConfiguredServers", "LAST_MODIFIED_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ArchiveConfiguredServers", "LOCATION_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudAccounts", "ACCOUNT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudAccounts", "UID"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        // The query is stored on the adapter first, and only then does the inherited selection
        // run. The cast throws ClassCastException for any adapter that is not a
        // ClientTableDBDataAdapter.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }
}
