/*
 * Serves a table of non-JDK log collectors on one platform that have a FIM log format configured.
 * selectColumnsForTable sets the same five-table inner-join query on the adapter before handing
 * off to the superclass. getDefaultCriteria combines collector ids from AgentUtil with the hosts
 * in the session's access map, the platform chosen by OS_TYPE, the FIM format and the
 * collector-type exclusion. customizeSearchResults flags disabled rows, and postAction lists the
 * collector ids whose FIM_STATUS shows PROGRESS under LIVE_LIST.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.fim;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMListDeviceModel extends ClientTableDBModel {

    @Override
    public void selectColumnsForTable(ClientRequestHandler elarequestHandler, BaseClientTableRequestHandler requestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // The query is set on the adapter before calling super, so the superclass works with these
        // joins and columns; the adapter must be a ClientTableDBDataAdapter, or the cast throws.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        sq.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("HostDetails","ELAConfiguredLogFormats",new String[]{"HOST_ID"},new String[]{"DEVICE_ID"},Join.INNER_JOIN));
        sq.addJoin(new Join("ELAConfiguredLogFormats","ELAConfiguredLogCollection",new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"},Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "SLID"));
        sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID"));
        sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID", "FORMAT_ID"));
        sq.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID", "COLLECTION_CONFIG_ID"));
        sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID", "NODE_INFO_ID"));
        sq.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "HOST_ID"));
        // HostDetails.HOST_ID is selected again as HOST_ID_1 so that it does not share the HOST_ID
        // alias used for Hosts.
        sq.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "HOST_ID_1"));
        sq.addSelectColumn(Column.getColumn("Hosts", "DNS_NAME", "DNS_NAME"));
        sq.addSelectColumn(Column.getColumn("Hosts", "HOST_IPADDRESS", "HOST_IPADDRESS"));

        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(sq);
        super.selectColumnsForTable(elarequestHandler, requestHandler, tableDataAdapter);
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) {
        // The rows are ordered by node NAME, which is not among the selected columns.
        return new SortColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"), true);
    }

 
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) {

        // The collector ids from getSLIdsForFIM are narrowed in place to those also listed in
        // SOURCE_ID, when that parameter is given.
        Set<Long> aliveSetOfSlids = AgentUtil.getSLIdsForFIM();
        if(requestHandler.containsParameter("SOURCE_ID")) {
        // If SOURCE_ID cannot be parsed, the exception is dropped and the full set is kept.
        try {
            JSONArray slidArray = requestHandler.getJSONArray("SOURCE_ID");
            Set<Long> slidSet = new HashSet<>();
            Collections.addAll(slidSet, JSONUtil.toLongArray(slidArray));
            aliveSetOfSlids.retainAll(slidSet);
        } catch (Exception e) {

        }
        }
        
        // The collector ids are mapped to the host ids they run on, and those hosts are then
        // intersected with the accessible hosts.
        Set<Long> setOfHostIds = AgentUtil.getHostIdsFromSlids(aliveSetOfSlids);

        // The access map is read from the session, reached through a second request-handler type
        // built from the same servlet request and response.
        com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler proxyRequestHandler = null;
        try {
            proxyRequestHandler = new com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler(elarequestHandler.getRequest(), elarequestHandler.getResponse());
        } catch (ServletException exc) {
            // If construction throws ServletException, the trace is printed and
            // proxyRequestHandler remains null.
            exc.printStackTrace();
        }
        // Only hosts that are both reachable from the chosen collectors and listed under HOSTID
        // for the session survive; e.g. {5,6} and {6,7} leave {6}.
        Set<Long> teCapableDeviceIDs = new HashSet<Long>((Set) LaUtil.getAccessMap(proxyRequestHandler.getSession()).get("HOSTID"));
        setOfHostIds.retainAll(teCapableDeviceIDs);
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), setOfHostIds.toArray(new Long[setOfHostIds.size()]), QueryConstants.IN);

        // Only an OS_TYPE equal to LINUX in any case selects the Linux platform; an absent or any
        // other value selects WINDOWS.
        if ("LINUX".equalsIgnoreCase((String)requestHandler.getOptObject("OS_TYPE", null)))
            criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.LINUX.getPlatFormName(), QueryConstants.EQUAL));
        else
            criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.WINDOWS.getPlatFormName(), QueryConstants.EQUAL));

        // The format is pinned to FIM, so each host contributes only its FIM configuration rows
        // from the joins.
        criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(), QueryConstants.EQUAL));
        // Collectors whose TYPE_ID equals the JDK collector type id from LCCommonDataProvider are
        // left out.
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getJdkCollectortypeID(), QueryConstants.NOT_EQUAL));
        return criteria;
        
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray resultJsonArray) {
        try {
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject temp = resultJsonArray.getJSONObject(i);
                // Only rows whose LAST_COLLECTION_STATUS equals the DISABLED status get
                // disabledRow=true; an exception prints its trace, skips the remaining rows, and
                // the array is still returned.
                if (temp.get("ELAConfiguredLogCollection_LAST_COLLECTION_STATUS").equals(LogCollectionStatus.DISABLED.getStatus())) {
                    temp.put("disabledRow", true);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return resultJsonArray;
    }

    @Override
    public void postAction(ClientRequestHandler elarequestHandler, BaseClientTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        ArrayList<Long> liveList = new ArrayList();
        try {
            JSONObject responseJson = responseBuilder.getResponseJson();
            // A missing or null response leaves LIVE_LIST off the response; an empty array yields
            // an empty list.
            if (!responseJson.isNull("response")) {
                JSONArray recordList = responseJson.getJSONArray("response");
                for (int i = 0; i < recordList.length(); i++) {
                    JSONObject jObject = recordList.getJSONObject(i);
                    // Each record needs COLLECTOR_ID and a FIM_STATUS object with a boolean
                    // PROGRESS; if any record lacks them, the call fails with status 7427.
                    Long slid = jObject.getLong("ELALogCollectors_COLLECTOR_ID");
                    JSONObject jo = jObject.getJSONObject("ELALogCollectors_FIM_STATUS");
                    if (jo.getBoolean("PROGRESS")) {
                        liveList.add(slid);
                    }
                }
                responseBuilder.addKeyPair("LIVE_LIST", liveList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

}
