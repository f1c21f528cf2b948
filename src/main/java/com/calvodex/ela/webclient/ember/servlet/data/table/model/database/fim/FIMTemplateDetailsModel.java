/*
 * Lists the location entries of one template: FIM_TemplateRequest rows matching the request's
 * TEMPL_ID, ordered by LOC_ID, with five of its columns.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.fim;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class FIMTemplateDetailsModel extends ClientTableDBModel{

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) {
        // TEMPL_ID is read with a null default, so when the parameter is absent the EQUAL
        // criterion is built with null as its value.
        Object templID = requestHandler.getOptObject("TEMPL_ID", null);
        Criteria criteria = new Criteria(Column.getColumn("FIM_TemplateRequest", "TEMPL_ID"), templID, QueryConstants.EQUAL);
        return criteria;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) {
        // The rows are ordered by LOC_ID, which is also the first column selected.
        return new SortColumn(Column.getColumn("FIM_TemplateRequest","LOC_ID"), true);
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // A single-table query with no joins; it is set on the adapter before super runs, so the
        // superclass step sees these five columns, and a non-DB adapter would fail the cast.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FIM_TemplateRequest"));
        selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "LOC_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "INCL_LOC"));
        selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "USERNAME"));
        selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "ISINCLUDE"));
        selectQuery.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "FILETYPE"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }
}
