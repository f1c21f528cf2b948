/*
 * Serves a table of hosts for assignment to log collectors. The query walks from host groups
 * through group mapping to hosts, their details, their node info and the log collector named by
 * each host's SLID. It is filtered by a chain of criteria built from request options. The
 * framework calls selectColumnsForTable to install the query, getDefaultCriteria to narrow it,
 * customizeSearchResults to annotate each result row and postAction to echo the chosen host IDs
 * back. The SKIP_ALREADY_ASSOCIATED option affects both the criteria and postAction.
 */
package com.calvodex.itsf.common.settings.agentadministration.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.devicegroup.table.model.GroupBasedTableModel;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMDeviceFilterModel extends GroupBasedTableModel implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(FIMDeviceFilterModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // The query is set on the adapter before delegating to super. The cast throws
        // ClassCastException if the adapter is not a ClientTableDBDataAdapter.
        final SelectQuery selectQuery = getDefaultSelectQuery();
        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    /**
     * Aliases such as GROUPMAPPING_GROUP_ID, DEVICEDETAILS_ID and SLID_1 keep same-named columns
     * from different joined tables apart in the result rows.
     */
    public SelectQuery getDefaultSelectQuery() {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
        selectQuery.addJoin(new Join("HostGroup", "HostGroupMapping", new String[]{"ID"}, new String[]{"GROUPID"}, 1));
        selectQuery.addJoin(new Join("HostGroupMapping", "Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 1));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        // The collector is joined from HostDetails rather than Hosts, so each row carries the
        // collector recorded in that host's SLID.
        selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID", "GROUPMAPPING_GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME", "HOST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "SLID", "SLID_1"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS", "COLLECTOR_STATUS"));
        return selectQuery;

    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {

        // Criteria can stay null through the chain. Each later step either starts it or ANDs onto
        // what is already there, so no step may assume earlier steps added anything.
        Criteria criteria = null;
        //getting criteria from user access impl
        criteria = ImplProvider.getUserAccessImpl().getDeviceCriteria(requestHandler, tableRequestHandler);
        //getting criteria on the basis of OS
        if(tableRequestHandler.getOptBoolean("IS_FIM_REQUEST")) {
            criteria = ImplProvider.getFIMImpl().getOSCriteria(requestHandler, tableRequestHandler, criteria);
        } else {
            criteria = ImplProvider.getAgentTableDataImpl().getOSCriteria(requestHandler, tableRequestHandler, criteria);
        }
        boolean skipAlreadyAssociated = tableRequestHandler.getOptBoolean("SKIP_ALREADY_ASSOCIATED");

        if (skipAlreadyAssociated) {
            // This compares HostDetails.SLID with the default native collector ID, using the same
            // comparator that filterSelectedRows uses, so the table and the checked selection
            // agree on which hosts are kept.
            criteria = criteria == null ? new Criteria(Column.getColumn("HostDetails", "SLID"), LCCommonDataProvider.getDefaultnativeCollectorID(), 0) :
                    criteria.and(new Criteria(Column.getColumn("HostDetails", "SLID"), LCCommonDataProvider.getDefaultnativeCollectorID(), 0));
        }

        // When COLLECTOR_ID is supplied, a second SLID comparison against that collector is added,
        // using a different comparator from the native-collector check above.
        Long collectorId = tableRequestHandler.getOptLong("COLLECTOR_ID", null);

        if(collectorId != null) {
            criteria = criteria == null ? new Criteria(Column.getColumn("HostDetails", "SLID"), collectorId, 1) :
                    criteria.and(new Criteria(Column.getColumn("HostDetails", "SLID"), collectorId, 1));
        }

        if (tableRequestHandler.getOptBoolean("SHOW_AGENTS")) {
            try {
                // SHOW_AGENTS restricts rows to the host IDs from
                // getConfiguredWinCollectorHostIds. If that lookup fails, the error is logged and
                // the table continues without this filter rather than failing the request.
                criteria = (criteria == null) ? new Criteria(Column.getColumn("HostDetails", "HOST_ID"), ITSFLogCollectorUtil.getConfiguredWinCollectorHostIds(), 8) :
                        criteria.and(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), ITSFLogCollectorUtil.getConfiguredWinCollectorHostIds(), 8));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        // This runs after every request-driven filter, so it works on the fully combined criteria.
        criteria = ImplProvider.getAgentTableDataImpl().removeDisallowedDevices(criteria);

        // The parent's default criteria are always applied last, ANDed onto the chain or used
        // alone when nothing else was added.
        criteria = criteria == null ? super.getDefaultCriteria(requestHandler, tableRequestHandler) : criteria.and(super.getDefaultCriteria(requestHandler, tableRequestHandler));

        return criteria;
    }

    /**
     * With IS_COLLECTOR_REQ set, rows are changed in place: rows whose node ID belongs to a
     * configured collector get isCheckedDisabled, and ELANetworkNodeInfo_NAME is filled from the
     * host's associated agent or from the matching collector's device. Otherwise the array goes to
     * customizeFIMSearchResult. Any exception is logged and the array is returned as it stands,
     * possibly with only some rows changed.
     */
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try {
            boolean isCollectorReq = tableRequestHandler.getOptBoolean("IS_COLLECTOR_REQ");
            if (isCollectorReq) {
                List<LCDetails> logCollectorDetailsList = ITSFLogCollectorUtil.getAllConfiguredCollectors();
                Set<Long> nodeIds = new HashSet<>();
                // Collector node IDs are gathered into a set once, so the check for each row is a
                // hash lookup instead of a scan of the collector list.
                logCollectorDetailsList.forEach(details -> nodeIds.add(details.getDeviceInfo().getSerialID()));
                for (int i = 0; i < resultJsonArray.length(); i++) {
                    final JSONObject temp = resultJsonArray.getJSONObject(i);
                    // getLong throws if a row lacks this key. That leaves the loop through the
                    // outer catch, and the later rows stay unannotated.
                    Long nodeId = temp.getLong("ELANetworkNodeInfo_NODE_INFO_ID");
                    if (nodeIds.contains(nodeId)) {
                        temp.put("isCheckedDisabled", true);
                    }
                    // optBoolean is read on the SLID key. When it yields true, the name comes from
                    // getAssociatedAgentName for the row's host ID. When it yields false but the
                    // key exists, the SLID is matched against each configured collector's ID.
                    if (temp.optBoolean("HostDetails_SLID")) {
                        temp.put("ELANetworkNodeInfo_NAME", ITSFLogCollectorUtil.getAssociatedAgentName(Long.valueOf(temp.getLong("HostDetails_HOST_ID"))));
                    } else if(temp.has("HostDetails_SLID")) {
                        // Every collector whose ID equals the row's SLID writes the name, so with
                        // duplicate IDs the last match wins. With no match, the row's name is left
                        // unchanged.
                        logCollectorDetailsList.forEach(details -> {
                            if(details.getCollector_id().equals(temp.optLong("HostDetails_SLID"))) {
                                try {
                                    temp.put("ELANetworkNodeInfo_NAME", details.getDeviceInfo().getName());
                                } catch (JSONException e) {
                                    // The lambda cannot throw the checked JSONException, so a
                                    // failed put is logged at FINE and the loop goes on to the
                                    // next collector.
                                    LOGGER.log(Level.FINE, e.getMessage(), e);
                                }
                            }
                        });
                    }

                }
                return resultJsonArray;
            }
            resultJsonArray = ImplProvider.getAgentTableDataImpl().customizeFIMSearchResult(tableRequestHandler, resultJsonArray);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        }
        return resultJsonArray;
    }

    /**
     * Keeps only those selected host IDs whose SLID equals the default native collector ID or is
     * null. For example, selecting ["5","7"], where host 7's SLID names some other collector,
     * returns [5]. Empty input is returned as is, and a failed query gives an empty array.
     */
    private JSONArray filterSelectedRows(JSONArray selectedRows) {
        if(selectedRows.length() < 1) {
            return selectedRows;
        }
        final JSONArray filteredRows = new JSONArray();
        try {
            final String[] selectedRowsStr =  new String[selectedRows.length()];
            for (int i = 0; i < selectedRows.length(); i++) {
                selectedRowsStr[i] = selectedRows.optString(i,null);
            }
            final SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Hosts"));
            query.addSelectColumn(Column.getColumn("HostDetails", "*"));
            query.addSelectColumn(Column.getColumn("Hosts", "*"));
            query.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));

            Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), selectedRowsStr, 8);
            criteria = criteria.and(
                    new Criteria(Column.getColumn("HostDetails", "SLID"), LCCommonDataProvider.getDefaultnativeCollectorID(), 0)
                            .or(new Criteria(Column.getColumn("HostDetails", "SLID"), null, 0)));
            query.setCriteria(criteria);

            final DataObject doo = PersistenceHandler.getPersistence().get(query);
            final Iterator it = doo.getRows("Hosts");
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                // The output holds HOST_ID values read back from the database rather than the
                // input strings, so IDs for hosts that do not exist drop out as well.
                filteredRows.put(r.get("HOST_ID"));
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return filteredRows;
    }

    /**
     * The SELECTED JSON text, defaulting to "[]", is echoed under CHECKED, passing first through
     * filterSelectedRows when SKIP_ALREADY_ASSOCIATED is set. Nothing is appended for an empty
     * selection. Malformed SELECTED text becomes a status-code error.
     */
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        final boolean skipAlreadyAssociated = tableRequestHandler.getOptBoolean("SKIP_ALREADY_ASSOCIATED");
        try {
            JSONArray selectedRows = new JSONArray(tableRequestHandler.getOptString("SELECTED", "[]"));
            if(selectedRows.length() > 0) {
                if(skipAlreadyAssociated) {
                    responseBuilder.appendValue("CHECKED", filterSelectedRows(selectedRows));
                } else {
                    responseBuilder.appendValue("CHECKED", selectedRows);
                }
            }
        } catch(JSONException exception) {
            LOGGER.log(Level.FINE, exception.getMessage(), exception);
            throw BaseStatusCode.getBaseStatusCode(0xFFFF);
        }
    }
}
