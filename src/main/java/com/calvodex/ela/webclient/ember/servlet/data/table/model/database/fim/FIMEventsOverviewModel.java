/*
 * Serves a table of log collectors that are configured for the FIM format, one row per host,
 * together with per-row report links and live-progress markers. getDefaultSelectQuery joins
 * collectors to node info, hosts, host details, configured formats and configured collections.
 * getDefaultCriteria limits the rows to delegated DEVICE_ID hosts, and getFilterCriteria builds a
 * host, access and format restriction. After the search, postSearchAction resets paging and can
 * report a total count. customizeSearchResults decorates each row, and postAction adds LIVE_LIST,
 * the collector ids whose FIM_STATUS reports PROGRESS.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIMEventsOverviewModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(FIMEventsOverviewModel.class.getName());

    /**
     * Key into the map from LaUtil.getAccessMap; its value is cast to a Set and read as the host
     * ids the user may access.
     */
    private static final String ACCESSMAP_HOSTID_LABEL = "HOSTID";
    /**
     * Request parameter whose presence turns on the device criterion and the post-search offset
     * reset, and turns off the loading placeholders.
     */
    private static final String DEVICE_ID_LABEL = "DEVICE_ID";
    private static final String SOURCE_ID_LABEL = "SOURCE_ID";
    private static final String DEVICE_TYPE_LABEL = "DEVICE_TYPE";
    /**
     * Prefixed to each event count column name to form the placeholder key, e.g. CREATED_COUNT
     * becomes _CREATED_COUNT.
     */
    private static final String EVENT_NAME_PREFIX = "_";
    private static final String FIM_ICON_LOADING_DIV = "<div class='icon-loading-fim'></div>";

    @Override
    public SelectQuery getDefaultSelectQuery() {
        // Every join is inner, so a collector appears only if it has node info, a host, host
        // details, a configured format and a configured collection; a host with several configured
        // formats yields one row per format until FORMAT_ID is restricted.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        sq.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, Join.INNER_JOIN));
        sq.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, Join.INNER_JOIN));
        sq.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, Join.INNER_JOIN));
        sq.addJoin(new Join("HostDetails","ELAConfiguredLogFormats",new String[]{"HOST_ID"},new String[]{"DEVICE_ID"},Join.INNER_JOIN));
        sq.addJoin(new Join("ELAConfiguredLogFormats","ELAConfiguredLogCollection",new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"},Join.INNER_JOIN));

        sq.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "SLID"));
        sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID"));
        sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID", "FORMAT_ID"));
        sq.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID", "COLLECTION_CONFIG_ID"));
        sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID", "NODE_INFO_ID"));
        sq.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "HOST_ID"));
        // HostDetails.HOST_ID is selected a second time under the alias HOST_ID_1 so that it does
        // not share the HOST_ID alias used for Hosts.
        sq.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "HOST_ID_1"));
        sq.addSelectColumn(Column.getColumn("Hosts", "DNS_NAME", "DNS_NAME"));
        sq.addSelectColumn(Column.getColumn("Hosts", "HOST_IPADDRESS", "HOST_IPADDRESS"));

        return sq;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        // The sort key ELANetworkNodeInfo.NAME is not in the select list; it only orders the rows.
        return new SortColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"), true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) {
        if(requestHandler.containsParameter(DEVICE_ID_LABEL)) {
        // DEVICE_ID values are read as Hosts.HOST_ID values and put in a HashSet, which drops
        // duplicates, before delegation resolution.
        HashSet<Object> inputIds = new HashSet<>(requestHandler.getCustomValues(DEVICE_ID_LABEL, "Hosts", "HOST_ID", true));
        // The IN list uses the set returned by DelegationUtil for this request, not the raw input
        // ids.
        Set<Object> resolvedList = DelegationUtil.getResolvedDeviceList(inputIds, elarequestHandler);
        return new Criteria(Column.getColumn("Hosts", "HOST_ID"), resolvedList.toArray(new Object[resolvedList.size()]), QueryConstants.IN);
        }
        // Without DEVICE_ID this hook adds no default criterion.
        return null;
    }
 
    @Override
    protected void postSearchAction(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
        try {
            if(tableRequestHandler.containsParameter(DEVICE_ID_LABEL)){
        // For a device-scoped request the offset is set back to 0 after the search.
        tableRequestHandler.setOffset(0);
        Object customFlag = tableRequestHandler.getOptObject("GET_TOTAL_COUNT", null);
        if(customFlag!=null){
            // Boolean.valueOf returns true only for the text "true" in any case, so any other
            // GET_TOTAL_COUNT value leaves the custom total count off the response.
            boolean flag = Boolean.valueOf(customFlag.toString());
            if(flag){
                responseBuilder.setCustomTotalCount(tableDataAdapter.getTotalCount());
            }
        }
        }
        } catch (Exception e) {
            // Failures here are logged and swallowed, so the search response is still returned.
            LOGGER.log(Level.SEVERE, "Exception occurred while applying post search parameters : ", e);
        }
    }

    @Override
    public void postAction(ClientRequestHandler elarequestHandler, BaseClientTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        ArrayList<Long> liveList = new ArrayList();
        try {
            JSONObject responseJson = responseBuilder.getResponseJson();
            // If the response key is missing or null, LIVE_LIST is not added at all; an empty
            // array adds an empty list.
            if (!responseJson.isNull("response")) {
                JSONArray recordList = responseJson.getJSONArray("response");
                for (int i = 0; i < recordList.length(); i++) {
                    JSONObject jObject = recordList.getJSONObject(i);
                    // Each record must have a numeric COLLECTOR_ID and a FIM_STATUS object with a
                    // boolean PROGRESS; if one record lacks them, the whole call fails with status
                    // 7427.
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


    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) {
        // Starts from the collector ids given by AgentUtil.getSLIdsForFIM and, when SOURCE_ID is
        // present, keeps only the ids also listed there.
        Set<Long> aliveSetOfSlids = AgentUtil.getSLIdsForFIM();
        if(requestHandler.containsParameter(SOURCE_ID_LABEL)) {
        try {
            JSONArray slidArray = requestHandler.getJSONArray(SOURCE_ID_LABEL);
            Set<Long> slidSet = new HashSet<>();
            Collections.addAll(slidSet, JSONUtil.toLongArray(slidArray));
            aliveSetOfSlids.retainAll(slidSet);
        } catch (Exception e) {
            // A SOURCE_ID that cannot be parsed is logged at FINE, and the set is used without
            // narrowing.
            LOGGER.log(Level.FINE, "Exception occurred while getting SLIDs of those devices that needs an agent status update for FIM Events Overveiw table. Ignoring it! : ", e);
        }
        }
        // Collector ids are mapped to host ids, then intersected with the user's accessible hosts;
        // e.g. hosts {1,2,3} and access {2,3,4} leave {2,3}.
        Set<Long> setOfHostIds = AgentUtil.getHostIdsFromSlids(aliveSetOfSlids);

        Set<Long> teCapableDeviceIDs = new HashSet<Long>((Set) LaUtil.getAccessMap(elarequestHandler.getUserID()).get(ACCESSMAP_HOSTID_LABEL));
        setOfHostIds.retainAll(teCapableDeviceIDs);

        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), setOfHostIds.toArray(new Long[setOfHostIds.size()]), QueryConstants.IN);
  
        if (requestHandler.containsParameter(DEVICE_TYPE_LABEL)) {
            try {
                // A null device-type criterion, or a failure while building it, leaves the host
                // criterion as it is.
                Criteria filterCriteria1 = AgentUtil.getDeviceTypeCriteriaForFIM(requestHandler.getString(DEVICE_TYPE_LABEL));
                criteria = filterCriteria1 == null ? criteria : criteria.and(filterCriteria1);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occurred while applying HOST TYPE criteria for FIM Events Overveiw table so we'll apply no HOST TYPE criteria : ", e);
            }
        }

        // Pinning FORMAT_ID to the FIM format reduces the per-format rows from the joins to each
        // host's FIM configuration.
        criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(), QueryConstants.EQUAL));
        return criteria;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) {
        try {
            // Looks up the reports linked to the table named by TABLE_NAME, through
            // ADSUITableDetails, FwReportsVsUITable and FwReports.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
            sq.addJoin(new Join("ADSUITableDetails", "FwReportsVsUITable", new String[]{"TABLEID"}, new String[]{"TABLEID"}, 2));
            sq.addJoin(new Join("FwReportsVsUITable", "FwReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 2));
            sq.setCriteria(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableRequestHandler.getString("TABLE_NAME"), QueryConstants.EQUAL));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject doo = DBHandler.getPersistenceObject().get(sq);
            JSONObject reportDetail = new JSONObject();
            Iterator iterator = doo.getRows("FwReports");
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                // Builds one map from REPORT_NAME to REPORT_ID; if two reports share a name, the
                // later row overwrites the earlier one.
                reportDetail.put((String) r.get("REPORT_NAME"), r.get("REPORT_ID"));
            }
            String[] FIMEventColumnNames = new String[]{"CREATED_COUNT", "MODIFIED_COUNT", "DELETED_COUNT", "RENAMED_COUNT", "PERMISSIONCHANGED_COUNT"};
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject singleRowData = resultJsonArray.getJSONObject(i);
                // Placeholders are written only for non-device requests; otherwise the count
                // columns keep their values.
                if (!tableRequestHandler.containsParameter(DEVICE_ID_LABEL)){
                    for (int j = 0; j < FIMEventColumnNames.length; j++) {
                        singleRowData.put(EVENT_NAME_PREFIX + FIMEventColumnNames[j], FIM_ICON_LOADING_DIV);
                    }
                }
                // Only rows whose LAST_COLLECTION_STATUS equals the DISABLED status get
                // disabledRow=true; other rows get no such key.
                if (singleRowData.get("ELAConfiguredLogCollection_LAST_COLLECTION_STATUS").equals(LogCollectionStatus.DISABLED.getStatus())) {
                    singleRowData.put("disabledRow", true);
                }
                // The same report map is merged with every row.
                JSONUtil.mergeJSONObject(singleRowData, reportDetail);
            }
        } catch (Exception e) {
            // An exception stops the remaining rows but is only logged; rows already handled keep
            // their changes, and the array is still returned.
            LOGGER.log(Level.FINE, "Exception occurred while applying loading GIF and disable row parameter. This shouldn't affect anything much! : ", e);
        }
        return resultJsonArray;
    }
}
