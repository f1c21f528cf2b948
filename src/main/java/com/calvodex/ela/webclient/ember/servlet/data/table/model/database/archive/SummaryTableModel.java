/*
 * Builds the database query for a table of hosts, showing each host's id and display name. Search
 * targets the display name, while the default ordering uses the host id. On every request, a
 * criterion comparing the display name with "Darkweb" is added to the adapter before the inherited
 * criteria handling runs.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import org.json.JSONException;

public class SummaryTableModel extends ClientTableDBModel {

    /**
     * Search text is matched on DISPLAY_NAME, while the default ordering below uses HOST_ID, so
     * the search column and the sort column differ.
     */
    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("Hosts", "DISPLAY_NAME");
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return new SortColumn(Column.getColumn("Hosts", "HOST_ID"), true);
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // Only HOST_ID and DISPLAY_NAME are selected from Hosts, and no join is made.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        // The query is stored on the adapter before the inherited selection runs. The cast throws
        // ClassCastException for any other adapter type.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
        // This criterion is added on each request, whatever the parameters, and ahead of anything
        // the superclass contributes. It compares DISPLAY_NAME with the literal "Darkweb" using
        // comparator code 1.
        Criteria darkwebExcludeCriteria = new Criteria(Column.getColumn("Hosts", "DISPLAY_NAME"), "Darkweb", 1);
        ((ClientTableDBDataAdapter) tableDataAdapter).addCriteria(darkwebExcludeCriteria);
        super.addCriteriaForTable(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
    }

}
