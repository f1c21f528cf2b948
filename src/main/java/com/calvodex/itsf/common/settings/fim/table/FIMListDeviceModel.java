/*
 * Supplies the FIM device list table. selectColumnsForTable installs a query rooted at Hosts that
 * reaches each host's FIM log collection and collector, and it adds host status, type and last
 * message time columns but leaves out the log format details join used by the events overview
 * model. getDefaultCriteria limits the rows to the devices FIM reports, the caller's access scope,
 * an optional SOURCE_ID list and one collector platform chosen by OS_TYPE. After the search,
 * postAction marks disabled collections and lists in LIVE_LIST the host IDs whose FIM status shows
 * PROGRESS.
 */
package com.calvodex.itsf.common.settings.fim.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.fim.util.FIMDBUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMListDeviceModel extends ClientTableDBModel {

    private static final Logger   LOGGER                  = Logger.getLogger(FIMListDeviceModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode,
        JSONException {
        // The joins run from Hosts through HostDetails and the configured FIM log formats and
        // collections to ELALogCollectors, whose PLATFORM column getDefaultCriteria filters on.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Hosts"));

        // Hosts -> HostDetails.HOST_ID || Hosts.NODE_INFO_ID ->
        // ELANetworkNodeInfo.NODE_INFO_ID
        query.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 2));
        query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 2));

        // HostDetails -> ELAConfiguredLogCollection
        query.addJoin(new Join("HostDetails", "ELAConfiguredLogFormats", new String[] { "HOST_ID" }, new String[] { "DEVICE_ID" }, 2));
        query.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
        query.addJoin(new Join("ELAConfiguredLogCollection", "ELALogCollectors", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 2));

        query.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "SLID"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID", "FORMAT_ID"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID", "COLLECTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID", "NODE_INFO_ID"));

        // Hosts -> HostDetails
        query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "HOST_ID"));
        // HostDetails.HOST_ID is aliased HOST_ID_1 so it does not clash with the HOST_ID alias
        // taken by Hosts.HOST_ID.
        query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "HOST_ID_1"));
        query.addSelectColumn(Column.getColumn("HostDetails", "LAST_MSG_TIME", "LAST_MSG_TIME"));
        query.addSelectColumn(Column.getColumn("HostDetails", "STATUS", "STATUS"));
        query.addSelectColumn(Column.getColumn("HostDetails", "TYPE", "TYPE"));
        query.addSelectColumn(Column.getColumn("Hosts", "DNS_NAME", "DNS_NAME"));
        query.addSelectColumn(Column.getColumn("Hosts", "HOST_IPADDRESS", "HOST_IPADDRESS"));

        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(query);
        // The query is set on the adapter before the base method runs, so the cast requires the
        // adapter to be a ClientTableDBDataAdapter.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return new SortColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"), true);
    }

    /*
     * If 'OS_TYPE' is 'LINUX', We need to get FIM Agent installed license Linux Platform.
     * Or else we need to get FIM Agent installed license Windows Platform.
     */
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // Starts from every FIM device ID; retainAll below narrows this same set in place when
        // SOURCE_ID is given.
        Set<Long> hostIds = FIMDBUtil.getDeviceIdsForFIM();

        if (tableRequestHandler.containsParameter("SOURCE_ID")) {
            try {
                JSONArray jsonArray = tableRequestHandler.getJSONArray("SOURCE_ID");
                Set<Long> devices = new HashSet<Long>();

                Collections.addAll(devices, JSONUtil.toLongArray(jsonArray));
                // FIM devices {4, 7} with SOURCE_ID [7] leave {7}. Errors while reading SOURCE_ID
                // are dropped without logging, and all FIM devices stay in use.
                hostIds.retainAll(devices);
            }
            catch (Exception exception) {
            }
        }

        Criteria criteria = null;
        // When the access implementation returns null, a fresh HOST_ID condition is built;
        // otherwise the condition is added to the access criteria, so criteria is never null
        // afterwards.
        criteria = ImplProvider.getUserAccessImpl().getDeviceCriteria(requestHandler, tableRequestHandler);

        if (criteria == null) {
            criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostIds.toArray(new Long[hostIds.size()]), 8);
        }
        else {
            criteria = criteria.and(Column.getColumn("HostDetails", "HOST_ID"), hostIds.toArray(new Long[hostIds.size()]), 8);
        }

        // OS_TYPE is compared ignoring case, so "linux" selects Linux collectors, while any other
        // value, or no OS_TYPE, selects Windows. When present, the parameter must be a String for
        // the cast to succeed.
        if ("LINUX".equalsIgnoreCase((String) tableRequestHandler.getOptObject("OS_TYPE", null))) {
            criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.LINUX.getPlatFormName(), 0));
        }
        else {
            criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.WINDOWS.getPlatFormName(), 0));
        }

        // Common criteria for all FIM Overview pages.
        criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(), 0));
        // The FIM FORMAT_ID condition is added last, on every path.
        return criteria;
    }

    /**
     * Get the list of sourceids whose FIM Agent status collectionprogress is true
     */
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        ArrayList<Long> liveList = new ArrayList<>();
        try {
            JSONObject responseJson = responseBuilder.getResponseJson();
            // A missing or JSON-null response returns early, and no LIVE_LIST is added.
            if (responseJson.isNull("response")) {
                return;
            }

            JSONArray rows = responseJson.getJSONArray("response");
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);

                // Rows are changed in place inside the builder's response JSON, so disabledRow
                // reaches the client without being put back.
                if (row.get("ELAConfiguredLogCollection_LAST_COLLECTION_STATUS").equals(LogCollectionStatus.DISABLED.getStatus())) {
                    row.put("disabledRow", true);
                }

                // slid holds Hosts_HOST_ID here, so LIVE_LIST carries host IDs, whereas the events
                // overview model sends collector IDs.
                Long slid = row.getLong("Hosts_HOST_ID");
                JSONObject statusObj = row.getJSONObject("ELALogCollectors_FIM_STATUS");
                if (statusObj.getBoolean("PROGRESS")) {
                    liveList.add(slid);
                }
            }
            responseBuilder.addKeyPair("LIVE_LIST", liveList);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in FIMListDeviceModel postAction : " + e);
            // Any error, such as a row with no FIM_STATUS, stops the loop and raises status 7427;
            // rows already flagged keep disabledRow, but LIVE_LIST is not added.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
