/*
 * Builds the device table for the Ember client. The query is rooted at Hosts and joined to host
 * details, network node info, log collectors and host groups. Rows are limited to the requested or
 * delegated devices, and FILTER_ID filters are then added. The overridden BaseClientDBTableModel
 * hooks supply the base query and the filter, search and sort defaults, the last three coming from
 * DeviceBasedFilters. After the search, customizeSearchResults reshapes each row and, on request,
 * adds report ids and a clickable flag, while checkISAllowedAccess refuses any DEVICE_ID list that
 * DelegationUtil does not accept.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.logsource.device.config.ExtendedDeviceActions;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.TableFilterUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBasedTableModel extends BaseClientDBTableModel {

    /**
     * Used only when the non-Windows report id cannot be looked up; other failures in this class
     * go to printStackTrace.
     */
    private static final Logger LOGGER = Logger.getLogger(DeviceBasedTableModel.class.getName());

    @Override
    public SelectQuery getDefaultSelectQuery() {
        // Hosts is the root table. ELALogCollectors is reached through HostDetails.SLID, and
        // HostGroup through the HostGroupMapping link table.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, 2));
        // Joining through the mapping table can return one row per group for a host that belongs
        // to several groups.
        selectQuery.addJoin(new Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, 2));
        selectQuery.addJoin(new Join("HostGroupMapping", "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 2));
        // The aliases (HOST_ID as DEVICE_ID, NAME as HOST_NAME, STATUS as COLLECTOR_STATUS) are
        // the names these columns carry. IS_REFRESHENABLED is the one column added without an
        // alias.
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME", "HOST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "TYPE", "TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS", "COLLECTOR_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "IS_REFRESHENABLED"));
        return selectQuery;
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return DeviceBasedFilters.getDeviceFilterCriteria(elarequestHandler, requestHandler);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return DeviceBasedFilters.getDefaultSearchColumn();
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return DeviceBasedFilters.getDefaultSortColumn();
    }

    @Override
    protected void addSortColumnsForEmberTable(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {

        // A request to sort on HostDetails.STATUS is turned into two keys: collector status first,
        // then log collection status, both in the same direction. The parent's sort handling is
        // still called afterwards in every case.
        if ((requestHandler.containsParameter("SORTBY")) && (requestHandler.containsParameter("SORTBY_TABLE")) && (requestHandler.getString("SORTBY_TABLE").equalsIgnoreCase("HostDetails")) && requestHandler.getString("SORTBY").equals("STATUS")) {
            // Sorts ascending unless SORTTYPE is present and is not "1". For example, SORTTYPE "0"
            // sorts descending, and no SORTTYPE at all sorts ascending.
            boolean isAscending = (!requestHandler.containsParameter("SORTTYPE") || requestHandler.getString("SORTTYPE").equals("1"));
            SortColumn collectorStatus = new SortColumn(Column.getColumn("ELALogCollectors", "STATUS"), isAscending);
            emberTableAdapter.addSortColumn(collectorStatus);
            SortColumn collectionStatus = new SortColumn(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), isAscending);
            emberTableAdapter.addSortColumn(collectionStatus);
        }

        super.addSortColumnsForEmberTable(elarequestHandler, requestHandler, emberTableAdapter);
    }

    @Override
    protected void postSearchAction(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {
        try {
            // Only requests for specific DEVICE_ID values reset the offset to 0 and may replace
            // the total count with the adapter's count.
            if (requestHandler.containsParameter("DEVICE_ID")) {
                requestHandler.setOffset(0);
                Object opt = requestHandler.getOptObject("GET_TOTAL_COUNT", null);
                // GET_TOTAL_COUNT may arrive as a Boolean or as a string. Boolean.valueOf on its
                // text treats "true" in any letter case as true and everything else as false.
                if (opt != null && Boolean.valueOf(opt.toString())) {
                    responseBuilder.setCustomTotalCount(emberTableAdapter.getTotalCount());
                }
            }
        } catch (Exception exp) {
            // Any failure is printed and swallowed, so the method simply returns.
            exp.printStackTrace();
        }
    }


    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        // Remains null when no DEVICE_ID is given and the caller has full data access, unless
        // FILTER_ID adds something below.
        Criteria criteria = null;
        if (requestHandler.containsParameter("DEVICE_ID")) {
            // Copying into a set drops duplicate ids. Only the ids that getResolvedDeviceList
            // returns go into the HOST_ID criteria.
            HashSet<Object> set = new HashSet<>(requestHandler.getCustomValues("DEVICE_ID", "HostDetails", "HOST_ID", true));
            Set<Object> resolved = DelegationUtil.getResolvedDeviceList(set, elarequestHandler);
            criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), resolved.toArray(new Object[resolved.size()]), 8);
        } else if (ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer()) {
            String adminServerID = (String) elarequestHandler.getSessionAttribute("adminServerAccessMap");
            if (adminServerID != null) {
                Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(elarequestHandler.getSession());
                Object checkThis = accessMap != null ? accessMap.get("HOSTID") : null;
                // The HOSTID entry is used only when it is a Set. Any other type, or a missing
                // entry, falls back to the full-data-access check.
                if (checkThis != null && checkThis instanceof Set) {
                    Set<Object> allowedDevice = DelegationUtil.getResolvedDeviceList((Set) checkThis, elarequestHandler);
                    criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), allowedDevice.toArray(new Object[allowedDevice.size()]), 8);
                } else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
                    Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
                    criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), allowedDevices.toArray(new Long[allowedDevices.size()]), 8);
                }
            } else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
                Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
                criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), allowedDevices.toArray(new Long[allowedDevices.size()]), 8);
            }
        } else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)) {
            Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
            criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), allowedDevices.toArray(new Long[allowedDevices.size()]), 8);
        }
        // Each helper receives the criteria built so far and returns the new one, so a null
        // criteria from above can come back non-null.
        if (requestHandler.containsParameter("FILTER_ID")) {
            try {
                JSONObject filters = (JSONObject) requestHandler.getOptObject("FILTER_ID", null);
                if (filters != null) {
                    criteria = addFilterCriteria(filters, "DEVICE_GROUPS", "HostGroupMapping", "GROUPID", criteria);
                    // STATUS and STATE are binary filters on LOG_COLLECTION_STATUS and STATUS. The
                    // helper receives the value pairs 1/0 and 0/0.
                    criteria = TableFilterUtil.addBinaryFilterCriteria(filters, "STATUS", "HostDetails", "LOG_COLLECTION_STATUS", 1l, 0l, criteria);
                    criteria = TableFilterUtil.addBinaryFilterCriteria(filters, "STATE", "HostDetails", "STATUS", 0l, 0l, criteria);
                    criteria = addFilterCriteria(filters, "TYPE", "HostDetails", "TYPE", criteria);
                }
            } catch (Exception e) {
                // A failure here is printed, and the criteria from the assignments that finished
                // before it is returned.
                e.printStackTrace();
            }
        }
        return criteria;
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        boolean useGroupElementFormat = requestHandler.getOptBoolean("USE_GROUP_ELEMENT_FORMAT");
        // reportId stays 0 when the REPORT_NON_WINDOWS lookup fails, and that 0 is then written
        // into every row.
        long reportId = 0;
        try {
            reportId = ReportsUtil.getReportID("REPORT_NON_WINDOWS");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting reportId:", e);
        }
        JSONArray formattedResultArray = new JSONArray();
        try {
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject currentObj = resultJsonArray.getJSONObject(i);
                // A "-" placeholder for the last message time is removed rather than sent.
                if (currentObj.has("HostDetails_LAST_MSG_TIME") && "-".equals(currentObj.get("HostDetails_LAST_MSG_TIME"))) {
                    currentObj.remove("HostDetails_LAST_MSG_TIME");
                }
                // In group element format, each row is copied into a new object with ELEMENT_
                // keys. Missing ids become 0 through optLong. Missing strings become null, and
                // org.json's put drops a null value, so those keys are absent.
                if (useGroupElementFormat) {
                    JSONObject formattedObj = new JSONObject();
                    // ELEMENT_ID and ELEMENT_BACKUP_ID both take Hosts_HOST_ID.
                    formattedObj.put("ELEMENT_ID", currentObj.optLong("Hosts_HOST_ID"));
                    formattedObj.put("ELEMENT_BACKUP_ID", currentObj.optLong("Hosts_HOST_ID"));
                    formattedObj.put("ELEMENT_IMAGE", currentObj.optString("HostDetails_IMAGE", null));
                    formattedObj.put("ELEMENT_NAME", currentObj.optString("Hosts_HOST_NAME", null));
                    formattedObj.put("ELEMENT_DISPLAY_NAME", currentObj.optString("Hosts_DISPLAY_NAME", null));
                    formattedObj.put("GROUP_ID", currentObj.optLong("HostGroup_ID"));
                    formattedObj.put("ELEMENT_TYPE", currentObj.optString("HostDetails_TYPE", null));
                    formattedResultArray.put(formattedObj);
                }
                // REPORT_ID is written to the original row after the copy is made, so formatted
                // objects do not carry it.
                currentObj.put("REPORT_ID", reportId);
            }
        } catch (Exception e) {
            // An exception ends the loop, and later rows are left without cleanup, formatting or
            // REPORT_ID.
            e.printStackTrace();
        }
        // Group element format returns here, so the report id and clickable enrichment is skipped.
        if (useGroupElementFormat) {
            return formattedResultArray;
        }
        // containsParameter is checked first so that getBoolean is called only when
        // RESOLVE_REPORT_ID is present.
        if (requestHandler.containsParameter("RESOLVE_REPORT_ID") && requestHandler.getBoolean("RESOLVE_REPORT_ID")) {
            int length = resultJsonArray.length();
            List<Long> allDeviceID = new ArrayList<>(length);
            try {
                // The first pass collects every HostDetails_HOST_ID. getLong throws on a missing
                // id, which skips the second pass, so no row gets Hosts2ReportConfig_REPORTID.
                for (int index = 0; index < length; index++) {
                    JSONObject object = resultJsonArray.getJSONObject(index);
                    allDeviceID.add(object.getLong("HostDetails_HOST_ID"));
                }
                // A single call maps all collected device ids to report ids. A device with no
                // entry gets null, which put leaves out of the row.
                Map<Long, Long> deviceVsReportID = ExtendedDeviceActions.checkAndCreateSummaryReport(allDeviceID);
                for (int index = 0; index < length; index++) {
                    JSONObject object = resultJsonArray.getJSONObject(index);
                    object.put("Hosts2ReportConfig_REPORTID", deviceVsReportID.get(object.getLong("HostDetails_HOST_ID")));
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            try {
                // A device is clickable when its type has a dashboard report group
                DataObject doo = DataAccess.get("DashboardFwReportGroups", (Criteria) null);
                for (int index = 0; index < length; index++) {
                    // The iterator is created again for each result row because the inner loop
                    // consumes it.
                    Iterator<?> itr = doo.getRows("DashboardFwReportGroups");
                    JSONObject object = resultJsonArray.getJSONObject(index);
                    String type = object.optString("HostDetails_TYPE", null);
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String graphType = (String) row.get("GROUP_NAME");
                        // The match is exact and case-sensitive. A row with no type never matches,
                        // and neither does a row whose type only differs in case.
                        if (graphType.equals(type)) {
                            object.put("HostDetails_CLICKABLE", "true");
                            break;
                        }
                    }
                    // Rows with no matching group get the string "false", so every row reached
                    // here ends up with a string flag.
                    if (!object.has("HostDetails_CLICKABLE")) {
                        object.put("HostDetails_CLICKABLE", "false");
                    }
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            return resultJsonArray;
        }
        // Reached when neither group format nor RESOLVE_REPORT_ID applies. Rows then carry only
        // the placeholder cleanup and REPORT_ID.
        return resultJsonArray;
    }

    @Override
    protected boolean checkISAllowedAccess(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        // The parent check must pass first. A DEVICE_ID such as "12,15" is split on commas into
        // longs, and the result is whatever isDeviceDelegated returns for that array. Without a
        // DEVICE_ID, the parent's approval stands.
        if (super.checkISAllowedAccess(elarequestHandler, requestHandler)) {
            Object deviceID = requestHandler.getOptObject("DEVICE_ID", null);
            if (deviceID != null) {
                Long[] deviceIds = StringUtil.stringToLongArray(deviceID.toString(), ",");
                return DelegationUtil.isDeviceDelegated(elarequestHandler, deviceIds);
            }
            return true;
        }
        return false;
    }
}
