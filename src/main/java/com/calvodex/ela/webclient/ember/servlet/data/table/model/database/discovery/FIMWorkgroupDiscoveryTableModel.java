/*
 * Backs the discovery table for computers of one workgroup, keyed by WORKGROUP_ID throughout.
 * selectColumnsForTable installs a base query on ELAWorkgroupComputerDetails holding WORKGROUP_ID,
 * and getFilterCriteria limits rows to the requested workgroup. preAction puts that workgroup's
 * discovery status on the response. customizeSearchResults builds a query over log collectors in
 * the workgroup or in none and passes it with the rows to
 * CommonUtil.findConflictOverDiscoveryObject, whose returned array is the result.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles discovery table related operations like
 * 1. Customizing search results in table
 * 2. Providing default column
 * 3. Providing default criteria
 * 4. pre-action
 */
public class FIMWorkgroupDiscoveryTableModel extends ClientTableDBModel {

    public void preAction(ClientRequestHandler elarequestHandler, BaseClientTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        Long workgroupId = requestHandler.getLong("WORKGROUP_ID");
        // Passes the arguments 2 and 8 with the workgroup id, where the domain models pass 1 and 3
        // with a domain id.
        JSONObject discoveryStatus = DomainHandler.getObjectsDiscoveryStatus(2, 8, workgroupId, elarequestHandler.getLocale());
        responseBuilder.setStatus(discoveryStatus);
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // Only WORKGROUP_ID is selected here, aliased as WORKGROUP_ID. Setting the query on the
        // adapter must come before super.selectColumnsForTable, which receives the same adapter.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAWorkgroupComputerDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELAWorkgroupComputerDetails", "WORKGROUP_ID", "WORKGROUP_ID"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    public JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        Long workgroupId = requestHandler.getLong("WORKGROUP_ID");
        // Has the same four-table shape as the FIM domain model: log collectors reach Hosts by
        // comparing MACHINE_IDENTITY with NODE_INFO_ID, then ELANetworkNodeInfo and HostDetails
        // are joined.
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        query.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.addSelectColumn(Column.getColumn("Hosts", "*"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));

        query.addJoin(new Join("ELALogCollectors", "Hosts", new String[] {"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, 2));
        query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] {"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        query.addJoin(new Join("Hosts", "HostDetails", new String[] {"HOST_ID"}, new String[]{"HOST_ID"}, 2));

        // Nodes qualify when WORKGROUP_ID equals the requested workgroup or is null, and their
        // SLID is in the value from AgentUtil.getSLIdsForFIM(), passed with comparator code 8. The
        // or is applied before the and, so the two workgroup alternatives are grouped first.
        Criteria defaultCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo","WORKGROUP_ID"), workgroupId, 0);
        defaultCriteria = defaultCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), null, 0));
        defaultCriteria = defaultCriteria.and(new Criteria(Column.getColumn("HostDetails","SLID"), AgentUtil.getSLIdsForFIM(), 8));

        query.setCriteria(defaultCriteria);

        Column condnColum = Column.getColumn("Hosts","DNS_NAME");
        // Rows are read through ELAWorkgroupComputerDetails_NAME and compared through
        // Hosts.DNS_NAME.
        return CommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELAWorkgroupComputerDetails_NAME", "DNS_NAME", condnColum , query);
    }

    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        // No OS, OU or OBJECTROOT_DN terms apply to workgroups, so the only filter is the
        // workgroup id.
        Long workgroupId = requestHandler.getLong("WORKGROUP_ID");
        return new Criteria(Column.getColumn("ELAWorkgroupComputerDetails","WORKGROUP_ID"), workgroupId, 0);
    }

    /**
     * Search and default sort both use the workgroup computer NAME column. Unlike the domain
     * models, these two methods declare BaseStatusCode.
     */
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        return Column.getColumn("ELAWorkgroupComputerDetails", "NAME");
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        return new SortColumn(Column.getColumn("ELAWorkgroupComputerDetails", "NAME"), true);
    }
}
