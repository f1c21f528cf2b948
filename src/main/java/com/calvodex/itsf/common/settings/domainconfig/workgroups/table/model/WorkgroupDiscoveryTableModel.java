/*
 * Lists the computers of one workgroup from ELAWorkgroupComputerDetails, filtered to the request's
 * WORKGROUP_ID and searched and sorted on NAME. selectColumnsForTable installs its query only when
 * the adapter holds none, so a subclass can preset its own. preAction sets the response status
 * from the discovery implementation for the workgroup. customizeSearchResults compares result rows
 * with Windows nodes in that workgroup or in none.
 */
package com.calvodex.itsf.common.settings.domainconfig.workgroups.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class WorkgroupDiscoveryTableModel  extends ClientTableDBModel implements Serializable
{
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // This default query selects only the workgroup id, aliased as WORKGROUP_ID.
        SelectQuery selectQuery              = new SelectQueryImpl(Table.getTable("ELAWorkgroupComputerDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELAWorkgroupComputerDetails", "WORKGROUP_ID", "WORKGROUP_ID"));

        // Leaving an existing query in place lets a subclass such as the log-collector model
        // supply its own device query first.
        if (((ClientTableDBDataAdapter)tableDataAdapter).getSelectQuery() == null) {
            ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        }
        super.selectColumnsForTable(requestHandler,tableRequestHandler,tableDataAdapter);
    }

    /**
     * The status is fetched for this workgroup in the caller's locale, and is set before the table
     * data is produced.
     */
    public void preAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        Long workgroupId    = tableRequestHandler.getLong("WORKGROUP_ID");

        responseBuilder.setStatus(ImplProvider.getDiscoveryImpl().getObjectsDiscoveryStatus(2, 8, workgroupId,requestHandler.getLocale()));
    }




    /**
     * Rows are compared against known network nodes. The result of the conflict check is returned
     * directly, unlike in the subclass.
     */
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        SelectQueryImpl query  = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","*"));
        query.addSelectColumn(Column.getColumn("Hosts","*"));
        query.addSelectColumn(Column.getColumn("HostDetails","*"));
        query.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Hosts","HostDetails",new String[]{"HOST_ID"},new String[]{"HOST_ID"},Join.INNER_JOIN));
        Long workgroupId    = tableRequestHandler.getLong("WORKGROUP_ID");
        Criteria defaultCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo","WORKGROUP_ID"),workgroupId, QueryConstants.EQUAL);
        // Nodes with a null workgroup are matched too.
        defaultCriteria=defaultCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo","WORKGROUP_ID"),null, QueryConstants.EQUAL));
        // The Windows type condition is added after the two workgroup alternatives are combined.
        defaultCriteria=defaultCriteria.and( new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(),QueryConstants.EQUAL));
        query.setCriteria(defaultCriteria);
        Column condnColum = Column.getColumn("ELANetworkNodeInfo", "NAME");
        // Each row's "ELAWorkgroupComputerDetails_NAME" is compared with ELANetworkNodeInfo.NAME,
        // using the query above as the candidate set.
        return ITSFCommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELAWorkgroupComputerDetails_NAME", "NAME", condnColum, query);
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        // Table rows are restricted to the workgroup id carried in the request.
        Column workgroupID = Column.getColumn("ELAWorkgroupComputerDetails", "WORKGROUP_ID");
        Long workgroupId = requestHandler.getLong("WORKGROUP_ID");
        Criteria filterCriteria = new Criteria(workgroupID,workgroupId, QueryConstants.EQUAL);
        return filterCriteria;
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        return Column.getColumn("ELAWorkgroupComputerDetails", "NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode{
        // The default sort is on computer name, the same column used for search, with the flag set
        // to true.
        return new SortColumn(Column.getColumn("ELAWorkgroupComputerDetails", "NAME"),true);
    }

}
