/*
 * Supplies the FIM events overview table through ClientTableDBModel hooks. getDefaultSelectQuery
 * builds a query rooted at Hosts that reaches each host's FIM log format, log collection and
 * collector. getDefaultCriteria and getFilterCriteria narrow the rows to the devices FIM reports,
 * the caller's access scope and the request filters, and the default sort is on node name. After
 * the search, postSearchAction may set a custom total count, customizeSearchResults fills in
 * placeholders and disabled-row flags, and postAction lists the collectors whose FIM status shows
 * PROGRESS. The DEVICE_ID parameter changes behaviour across these methods: it adds a default host
 * restriction, enables the total-count path and suppresses the placeholders.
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
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.fim.util.FIMDBUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.table.util.TableFilterUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIMEventsOverviewModel extends ClientTableDBModel {

    private static final Logger   LOGGER                  = Logger.getLogger(FIMEventsOverviewModel.class.getName());

    /**
     * Request parameter for device IDs; its presence also turns on the total-count path in
     * postSearchAction and turns off the loading placeholders in customizeSearchResults.
     */
    private static final String DEVICE_ID_LABEL = "DEVICE_ID";

    /**
     * Request parameter whose JSON array of IDs is intersected with the FIM device set in
     * getFilterCriteria.
     */
    private static final String SOURCE_ID_LABEL = "SOURCE_ID";

    private static final String DEVICE_TYPE_LABEL = "DEVICE_TYPE";

    private static final String FILTER_ID = "FILTER_ID";

    /**
     * Prepended to each event column name, so CREATED_COUNT is written to the row key
     * _CREATED_COUNT.
     */
    private static final String EVENT_NAME_PREFIX = "_";

	/**
	 * HTML written into every event count cell of each row when the request has no DEVICE_ID.
	 */
	private static final String FIM_ICON_LOADING_DIV = "<div class='icon-loading-fim'></div>";

    @Override
    public SelectQuery getDefaultSelectQuery() {
        // Hosts is the root, and every other table is reached from it through the joins below; a
        // host with several configured formats or collections can therefore appear in more than
        // one row.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Hosts"));

        // Hosts -> HostDetails.HOST_ID || Hosts.NODE_INFO_ID ->
        // ELANetworkNodeInfo.NODE_INFO_ID
        query.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 2));
        query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 2));

        // HostDetails -> ELAConfiguredLogCollection
        query.addJoin(new Join("HostDetails", "ELAConfiguredLogFormats", new String[] { "HOST_ID" }, new String[] { "DEVICE_ID" }, 2));
        // ELALogFormatDetails is joined only in this model, because the FILTER_ID branch of
        // getFilterCriteria tests its FORMAT_IDENTITY column.
        query.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 2));
        query.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
        query.addJoin(new Join("ELAConfiguredLogCollection", "ELALogCollectors", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 2));

        // COLLECTOR_ID is selected under the alias SLID.
        query.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "SLID"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY", "FORMAT_IDENTITY"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID", "FORMAT_ID"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID", "COLLECTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID", "NODE_INFO_ID"));

        // Hosts -> HostDetails
        query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "HOST_ID"));
        // HostDetails.HOST_ID gets the alias HOST_ID_1 so it does not clash with the HOST_ID alias
        // already used for Hosts.HOST_ID.
        query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "HOST_ID_1"));
        query.addSelectColumn(Column.getColumn("Hosts", "DNS_NAME", "DNS_NAME"));
        query.addSelectColumn(Column.getColumn("Hosts", "HOST_IPADDRESS", "HOST_IPADDRESS"));

        return query;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        // Sorting is on ELANetworkNodeInfo.NAME, which is reachable through the NODE_INFO_ID join
        // even though it is not among the selected columns.
        return new SortColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"), true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        if (tableRequestHandler.containsParameter(DEVICE_ID_LABEL)) {
            // The DEVICE_ID values are read against Hosts.HOST_ID, and copying them into a HashSet
            // removes duplicates before delegation resolves them for the requesting user.
            HashSet<Object> set = new HashSet<Object>(
                tableRequestHandler.getCustomValues("DEVICE_ID", "Hosts", "HOST_ID", true));
            Set<Object> resolved = DelegationUtil.getResolvedDeviceList(set, requestHandler);
            // Only the resolved set is used, so a requested device that delegation drops never
            // reaches the criteria.
            return new Criteria(Column.getColumn("Hosts", "HOST_ID"), resolved.toArray(new Object[resolved.size()]), 8);
        }
        // Without DEVICE_ID no default restriction applies, and rows are limited only by
        // getFilterCriteria.
        return null;
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // Starts from every device ID that FIMDBUtil reports for FIM; retainAll below narrows this
        // same set in place.
        Set<Long> hostIds = FIMDBUtil.getDeviceIdsForFIM();

        if (tableRequestHandler.containsParameter(SOURCE_ID_LABEL)) {
            try {
                JSONArray jsonArray = tableRequestHandler.getJSONArray(SOURCE_ID_LABEL);
                Set<Long> devices = new HashSet<Long>();

                Collections.addAll(devices, JSONUtil.toLongArray(jsonArray));
                // Only IDs found in both sets are kept: FIM devices {1, 2, 3} with SOURCE_ID [2,
                // 5] leave {2}. If the array can't be read or converted, the error is logged and
                // the full FIM set stays in use.
                hostIds.retainAll(devices);
            }
            catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception occurred while getting SLIDs of those devices that needs an agent status update for FIM Events Overveiw table. Ignoring it! : " + exception);
            }
        }

        Criteria criteria = null;
        // The access implementation may return null, meaning it adds no device restriction of its
        // own; both branches below leave criteria non-null, which the later and() calls rely on.
        criteria = ImplProvider.getUserAccessImpl().getDeviceCriteria(requestHandler, tableRequestHandler);

        if (criteria == null) {
            // The HOST_ID condition takes the narrowed FIM set as an array, so SOURCE_ID filtering
            // and access control apply together.
            criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostIds.toArray(new Long[hostIds.size()]), 8);
        }
        else {
            criteria = criteria.and(Column.getColumn("HostDetails", "HOST_ID"), hostIds.toArray(new Long[hostIds.size()]), 8);
        }

        if (tableRequestHandler.containsParameter(DEVICE_TYPE_LABEL)) {
            try {
                // A null result from FIMDBUtil leaves criteria unchanged, and a thrown exception
                // is logged so the request continues with no device type condition.
                Criteria deviceFilterCriteria = FIMDBUtil.getDeviceTypeCriteriaForFIM(tableRequestHandler.getString(DEVICE_TYPE_LABEL));

                criteria = deviceFilterCriteria == null ? criteria : criteria.and(deviceFilterCriteria);
            }
            catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception occurred while applying HOST TYPE criteria for FIM Events Overveiw table so we'll apply no HOST TYPE criteria : " + exception);
            }
        }

        if (tableRequestHandler.containsParameter(FILTER_ID)) {
            // With a null default, a FILTER_ID that yields no object adds no conditions.
            JSONObject filters = (JSONObject) tableRequestHandler.getOptObject("FILTER_ID", null);

            if (filters != null) {
                // When a filter object is present, rows are also limited to formats whose
                // FORMAT_IDENTITY is "FIM".
                criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), "FIM", 0));

                // The DEVICESTATUS key of the filter object is passed to TableFilterUtil with the
                // LAST_COLLECTION_STATUS column and the values 1 and 0, and the criteria it
                // returns replaces the current one.
                criteria = TableFilterUtil.addBinaryFilterCriteria(filters, "DEVICESTATUS", "ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS", 1L, 0L, criteria); // Device
                                                                                                                                                                              // Status
            }
        }

        // Common criteria for all FIM Overview pages.
        criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(), 0));
        // Every path reaches this point with the FIM FORMAT_ID condition added, so even a request
        // with no filters sees only FIM log format rows.
        return criteria;
    }

    @Override
    protected void postSearchAction(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {
        try {
            if (tableRequestHandler.containsParameter(DEVICE_ID_LABEL)) {
                // For DEVICE_ID requests the offset on the request handler is reset to 0 once the
                // search has run.
                tableRequestHandler.setOffset(0);

                Object opt = tableRequestHandler.getOptObject("GET_TOTAL_COUNT", null);

                // Boolean.valueOf on the string form is true only for "true" in any letter case;
                // any other value, or no GET_TOTAL_COUNT, sets no custom total count.
                if (opt != null && Boolean.valueOf(opt.toString())) {
                    responseBuilder.setCustomTotalCount(emberTableAdapter.getTotalCount());
                }
            }
        }
        catch (Exception exception) {
            // Errors are logged and not rethrown, so this step never fails the request.
            LOGGER.log(Level.SEVERE, "Exception occurred while applying post search parameters : " + exception);
        }
    }

    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) {
        try {
            // The five event count columns that receive the loading placeholder; each name is
            // stored with EVENT_NAME_PREFIX in front.
            String[] FIMEventColumnNames = new String[] { "CREATED_COUNT", "MODIFIED_COUNT", "DELETED_COUNT", "RENAMED_COUNT", "PERMISSIONCHANGED_COUNT" };

            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject singleRowData = resultJsonArray.getJSONObject(i);

                // Requests without DEVICE_ID get the loading HTML in all five cells, from
                // _CREATED_COUNT through _PERMISSIONCHANGED_COUNT, and any values already under
                // those keys are overwritten.
                if (!tableRequestHandler.containsParameter(DEVICE_ID_LABEL)) {
                    for (int eventIndex = 0; eventIndex < FIMEventColumnNames.length; eventIndex++) {
                        singleRowData.put(EVENT_NAME_PREFIX + FIMEventColumnNames[eventIndex], FIM_ICON_LOADING_DIV);
                    }
                }

                // get() throws if LAST_COLLECTION_STATUS is missing; the catch then ends the loop,
                // so later rows get neither placeholders nor flags, while rows already handled
                // keep theirs.
                if (singleRowData.get("ELAConfiguredLogCollection_LAST_COLLECTION_STATUS").equals(LogCollectionStatus.DISABLED.getStatus())) {
                    singleRowData.put("disabledRow", true);
                }
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while applying loading GIF and disable row parameter. This shouldn't affect anything much! : " + exception);
        }

        // The same array is returned, changed in place, even after an exception.
        return resultJsonArray;
    }
    
    /**
     * Get the list of sourceids whose FIM Agent status collectionprogress is true
     */
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
    	ArrayList<Long> liveList = new ArrayList<>();
		try {
    		JSONObject responseJson = responseBuilder.getResponseJson();
    		// isNull is true for both a missing key and a JSON null, and in either case no
    		// LIVE_LIST is added.
    		if(responseJson.isNull("response")) {
    			return;
    		}
    		
    		JSONArray rows = responseJson.getJSONArray("response");
    		for(int index = 0; index < rows.length(); index++) {
    			JSONObject row = rows.getJSONObject(index); 
    			// Collector IDs, not host IDs, go into LIVE_LIST in this model.
    			Long slid = row.getLong("ELALogCollectors_COLLECTOR_ID");
    			JSONObject statusObj = row.getJSONObject("ELALogCollectors_FIM_STATUS");
    			// getBoolean throws when FIM_STATUS has no PROGRESS value, which, like a missing
    			// COLLECTOR_ID, ends up in the catch below.
    			if(statusObj.getBoolean("PROGRESS")) {
    				liveList.add(slid);
    			}
    		}
    		// LIVE_LIST is added only after every row has been read, so it is sent complete or not
    		// at all.
    		responseBuilder.addKeyPair("LIVE_LIST", liveList);
    	} catch (Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception in FIMEventsOverviewModel: "+e);
    		// Any failure is logged and turned into status code 7427 for the caller.
    		throw BaseStatusCode.getBaseStatusCode(7427);    		
    	}
    }
}
