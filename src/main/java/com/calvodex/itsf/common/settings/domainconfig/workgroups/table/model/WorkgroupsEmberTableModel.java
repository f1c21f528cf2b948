/*
 * Lists workgroup configurations from ELAWorkgroupConfiguration, searched and sorted on
 * WORKGROUP_NAME. Unlike the discovery model, selectColumnsForTable always replaces the adapter's
 * query before the parent runs. Post-processing and search-result handling are passed to the
 * discovery implementation. Both hooks return the very array they received, so any change must be
 * made to that array or to the response builder.
 */
package com.calvodex.itsf.common.settings.domainconfig.workgroups.table.model;

import com.adventnet.ds.query.Column;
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
import com.calvodex.itsf.common.provider.ImplProvider;

import java.io.Serializable;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class WorkgroupsEmberTableModel extends ClientTableDBModel implements Serializable
{
    private static final Logger LOGGER = Logger.getLogger(WorkgroupsEmberTableModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery              = new SelectQueryImpl(Table.getTable("ELAWorkgroupConfiguration"));
        // Only the workgroup id is selected here, aliased as WORKGROUP_ID; the parent call adds
        // the rest.
        selectQuery.addSelectColumn(Column.getColumn("ELAWorkgroupConfiguration", "WORKGROUP_ID", "WORKGROUP_ID"));

        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler,tableRequestHandler,tableDataAdapter);

    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler)
    {
        return Column.getColumn("ELAWorkgroupConfiguration", "WORKGROUP_NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler)
    {
        return new SortColumn(Column.getColumn("ELAWorkgroupConfiguration", "WORKGROUP_NAME"),true);
    }

    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJsonArray) throws BaseStatusCode, JSONException {
        // Only the request and the response builder are passed on, so this hook can change the
        // response but not the rows.
        ImplProvider.getDiscoveryImpl().wgPostProcessResult(tableRequestHandler, responseBuilder);
        return resultJsonArray;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        // The same array is returned, so only changes that wgCustomizeSearchResults makes to that
        // array reach the caller.
        ImplProvider.getDiscoveryImpl().wgCustomizeSearchResults(resultJsonArray);
        return resultJsonArray;
    }
    
    
}
