/*
 * Lists hosts with their group names in a device table, leaving out hosts in the two cloud groups
 * and hosts that ApplicationDataAPI returns for the requested category. Rows come from Hosts
 * left-joined through HostGroupMapping to HostGroup. A default criterion drops the cloud groups. A
 * filter criterion narrows the rows to an optional DEVICES_ARRAY of host IDs and removes the
 * category's application hosts, and rows are ordered by host name. After the response is built,
 * postAction counts eligible hosts again when the response array is empty and adds a status code
 * if any exist.
 */
package com.calvodex.itsf.common.settings.application.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.application.api.ApplicationDataAPI;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfiguredDevicesTable extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(ConfiguredDevicesTable.class.getName());

    /**
     * Both group names must differ, so a host is left out when its group name is either cloud
     * group; if building a criterion throws, the trace is printed and whatever criteria was built
     * so far, possibly null, is returned.
     */
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Criteria criteria = null;
        try {
            criteria = new Criteria(Column.getColumn("HostGroup", "NAME"), "Cloud Account Group", QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("HostGroup", "NAME"), "Cloud Protection Servers", QueryConstants.NOT_EQUAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * Builds Hosts LEFT JOIN HostGroupMapping (HOST_ID = HOSTID) LEFT JOIN HostGroup (GROUPID =
     * ID) and installs it on the adapter before delegating to the base implementation; the cast
     * throws ClassCastException for any adapter that is not a ClientTableDBDataAdapter. A host
     * mapped to two groups yields two rows, one per group name.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("HostGroupMapping", "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME", "HOST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "HOSTID", "HOSTID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroup", "NAME", "NAME"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Criteria criteria = null;
        // The category is read every time and passed to ApplicationDataAPI to find the host IDs
        // already bound to applications of that category.
        String category = tableRequestHandler.getString("category");
        if (tableRequestHandler.containsParameter("DEVICES_ARRAY")) {
            // DEVICES_ARRAY narrows rows only when present and non-null; its values become an IN
            // list, e.g. [101, 102] keeps just those two host IDs.
            final JSONArray hostIDs = (JSONArray) tableRequestHandler.getOptObject("DEVICES_ARRAY", null);
            if (hostIDs != null) {
                criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), JSONUtil.toList(hostIDs).toArray(), QueryConstants.IN);
            }
        }
        try {
            // The optional IN list is combined with a NOT_IN of the category's application host
            // IDs; if that lookup throws DataAccessException it is logged and null is returned as
            // the filter.
            return ITSFCommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("Hosts", "HOST_ID"), ApplicationDataAPI.getHostIdsForApplications(category).toArray(), QueryConstants.NOT_IN));
        } catch (DataAccessException e) {
            LOGGER.info("Exception in getHostIdsForApplications : " + e);
            return null;
        }
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        // Default ordering is by host name.
        return new SortColumn(Column.getColumn("Hosts", "HOST_NAME"), true);
    }

    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        int responseLen = 0;
        try {
            // The response is parsed twice, once to test for the response key and once to read it
            // as a JSONArray; without the key responseLen stays 0 and the count query still runs.
            if (new JSONObject(responseBuilder.getResponse()).has("response")) {
                responseLen = new JSONArray(new JSONObject(responseBuilder.getResponse()).get("response").toString()).length();
            }
            // Empty result: flag it when matching non-cloud hosts still exist
            if (responseLen == 0) {
                // This single NOT_IN matches the two NOT_EQUAL checks of getDefaultCriteria, while
                // the application NOT_IN from getFilterCriteria is left out, so a positive count
                // means hosts outside the cloud groups exist even though the table came back
                // empty.
                Criteria criteria = new Criteria(Column.getColumn("HostGroup", "NAME"), new String[]{"Cloud Account Group", "Cloud Protection Servers"}, QueryConstants.NOT_IN);
                if (tableRequestHandler.containsParameter("DEVICES_ARRAY")) {
                    final JSONArray hostIDs = (JSONArray) tableRequestHandler.getOptObject("DEVICES_ARRAY", null);
                    if (hostIDs != null) {
                        // Here host IDs are passed as a long array rather than the list form used
                        // in getFilterCriteria.
                        criteria = criteria.and(new Criteria(Column.getColumn("Hosts", "HOST_ID"), JSONUtil.toLongArray(hostIDs), QueryConstants.IN));
                    }
                }
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
                selectQuery.addJoin(new Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("HostGroupMapping", "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, Join.LEFT_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "HOST_ID"));
                selectQuery.setCriteria(criteria);
                // An exception from parsing or counting ends the method without changing the
                // response; a count of zero also leaves it unchanged.
                Long count = ImplProvider.getDBUtilImpl().getTotalCount(selectQuery);
                if (count > 0) {
                    responseBuilder.addKeyPair("STATUS_CODE", "10010");
                }
            }
        } catch (Exception e) {

        }
    }
}
