/*
 * Serves the list of configured application log sources with their host, group, collector and
 * latest collection details. getDefaultCriteria and getFilterCriteria build criteria from the
 * request JSON and FILTER_ID, while selectColumnsForTable builds the joined query and hands it to
 * the data adapter before the superclass step. After the search, customizeSearchResults either
 * collapses autocomplete rows by display name or enriches each row with action flags, a fallback
 * last-message time and a collector node name. postProcessResult then tags rows by log collection
 * status and adds a LIVE_LIST of host IDs to the response.
 */
package com.calvodex.itsf.common.settings.application.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.client.component.handler.ComponentSpecificationHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.table.util.DeviceTableFilterUtil;
import com.calvodex.itsf.common.table.util.TableFilterUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationsListTableModel extends ClientTableDBModel {
    private static final Logger LOGGER = Logger.getLogger(ApplicationsListTableModel.class.getName());

    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Criteria criteria = null;
        try {
            // The whole "request" parameter is parsed as JSON; if parsing fails the request ends
            // with status code 7427 rather than running without the type filter.
            JSONObject jsonObject = new JSONObject(requestHandler.getRequestParameter("request"));
            // The application-type criteria taken from the request is passed to the adapter, which
            // returns the final combined criteria.
            criteria = DeviceTableFilterUtil.getApplicationTypeFilterCriteria(jsonObject);
            criteria = ImplProvider.getApplicationUtilAdapter().getAppCriteria(requestHandler, tableRequestHandler, criteria);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception occurred in profile configurations : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return criteria;
    }

    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        // Stays null when FILTER_ID is absent or maps to null, so no extra filtering is applied.
        Criteria criteria = null;
        if (tableRequestHandler.containsParameter("FILTER_ID")) {
            JSONObject filters = (JSONObject) tableRequestHandler.getOptObject("FILTER_ID", null);
            if (filters != null) {
                criteria = addFilterCriteria(filters, "TYPE", "ELALogFormatDetails", "FORMAT_ID", criteria);
                criteria = addFilterCriteria(filters, "DEVICE_GROUPS", "HostGroupMapping", "GROUPID", criteria);
                // DEVICESTATE is matched against HostDetails.STATUS and combined with the type and
                // group filters already folded in.
                criteria = TableFilterUtil.addBinaryFilterCriteria(filters, "DEVICESTATE", "HostDetails", "STATUS", 0L, 0L, criteria);
            }
        }
        return criteria;
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
        selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));

        // SUB QUERY JOIN
        {
            // Derived table of the highest COLLECTION_CONFIG_ID per FORMAT_CONFIG_ID. The join
            // keeps only collection rows whose ID is among those maxima and whose format ID equals
            // the configured format's, so a format with collection rows 10 and 12 is joined to row
            // 12, not both.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
            Column col = Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID").maximum();
            subQuery.addSelectColumn(col);
            GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), true);
            ArrayList<GroupByColumn> groupByColumns = new ArrayList<>();
            groupByColumns.add(groupByColumn);
            subQuery.setGroupByClause(new GroupByClause(groupByColumns));
            DerivedColumn column = new DerivedColumn("DERIVED_MAX_AUDIT_COLUMN", subQuery);
            Criteria auditCriteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), column, 8);
            Column sourceColumn = Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID");
            Criteria sourceIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), sourceColumn, 0);

            selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", auditCriteria.and(sourceIdCriteria), 1));
        }

        // Both store tables hang off the chosen collection row; customizeSearchResults marks a row
        // editable when either store ID is present.
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELASysLogStoreConfig", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"STORE_ID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAEventLogStoreConfig", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"STORE_ID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 1));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 1));
        // The collector is reached through HostDetails.SLID, and customizeSearchResults uses the
        // collector ID to look up the collector's node name.
        selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, 1));
        selectQuery.addJoin(new Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, 1));
        selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 1));
        selectQuery.addJoin(new Join("HostGroupMapping", "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_ID", "ELALogFormatDetails_FORMAT_ID"));

        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_DISPLAYNAME", "FORMAT_DISPLAYNAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_MSG_TIME", "LAST_MSG_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS", "LAST_COLLECTION_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ELASysLogStoreConfig", "STORE_ID", "ELASysLogStoreConfig_STORE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAEventLogStoreConfig", "STORE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME", "HOST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "HOSTID", "HOSTID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroup", "NAME", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "HostDetails_HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "NEXT_SCAN_TIME", "NEXT_SCAN_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "LAST_SCAN_TIME", "LAST_SCAN_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "MON_INTERVAL", "MON_INTERVAL"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME", "ELANetworkNodeInfo_HOST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS", "ELALogCollectors_STATUS"));


        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        // The query is set on the adapter just above, before this call, so the superclass step
        // works with it. The adapter must be a ClientTableDBDataAdapter, or that cast throws.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }


    public JSONArray customizeSearchResults(ClientRequestHandler clientrequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode{
        try {
            // The COLLECTOR_HANDLING flag of the "ALL" page specification sets AGENT_CONFIGURED on
            // every non-autocomplete row, defaulting to false when the key is absent.
            Long pageId = ComponentSpecificationHandler.pageIdFromPageName("ALL");
            JSONObject result = ComponentSpecificationHandler.getSpecificationValueByPageId(pageId);
            boolean collectorHandling = result.optBoolean("COLLECTOR_HANDLING", false);
            boolean agentConfigured = false;
            if(collectorHandling){
                agentConfigured = Boolean.TRUE;
            }
            Boolean search = requestHandler.getOptBoolean("IS_AUTOCOMPLETE");
            // Autocomplete rows are reduced to the first row per Hosts_DISPLAY_NAME, so names A,
            // A, B give two rows. The reduced array is used only when it is non-empty.
            if (search) {
                int length = resultJsonArray.length();
                Set<Object> sets = new HashSet<Object>();

                JSONArray jsonArray = new JSONArray();
                for (int index = 0; index < length; index++) {
                    JSONObject object = resultJsonArray.getJSONObject(index);
                    Object displayName = object.get("Hosts_DISPLAY_NAME");
                    if (sets.add(displayName)) {
                        jsonArray.put(object);
                    }
                }
                if (jsonArray.length() > 0) {
                    resultJsonArray = jsonArray;
                }
            }else{
                for (int i = 0; i < resultJsonArray.length(); i++) {
                    JSONObject currentObj = resultJsonArray.getJSONObject(i);
                    // An empty HostDetails_ACTIONS object is created when missing, so
                    // AGENT_CONFIGURED can be set on it below.
                    if (!currentObj.has("HostDetails_ACTIONS")) {
                        currentObj.put("HostDetails_ACTIONS", new JSONObject());
                    }
                    // Rows with neither a syslog nor an event log store ID get no IS_EDITABLE key
                    // at all.
                    if (currentObj.has("ELASysLogStoreConfig_STORE_ID") || currentObj.has("ELAEventLogStoreConfig_STORE_ID"))
                        currentObj.put("IS_EDITABLE", true);
                    currentObj.getJSONObject("HostDetails_ACTIONS").put("AGENT_CONFIGURED", agentConfigured);
                    // When the join gave no last-message time, the adapter is asked for one by
                    // this row's format configuration ID; a null answer leaves the key absent.
                    if (!currentObj.has("ELAConfiguredLogCollection_LAST_MSG_TIME")) {
                        String lastMsgTime = ImplProvider.getApplicationUtilAdapter().getLastMsgTime(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), currentObj.get("ELAConfiguredLogFormats_FORMAT_CONFIG_ID"), 0));
                        if (lastMsgTime != null) {
                            currentObj.put("ELAConfiguredLogCollection_LAST_MSG_TIME", lastMsgTime);
                        }
                    }

                    if (currentObj.has("ELALogCollectors_COLLECTOR_ID")) {
                        // machineId stays -1 when no collector row is found, and the node lookup
                        // below still runs with -1.
                        Long machineId = -1L;
                        String Name = "";
                        // The collector ID is read as a Long; any other type throws
                        // ClassCastException, which the catch below handles.
                        Criteria criteria1 = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), (Long) currentObj.get("ELALogCollectors_COLLECTOR_ID"), 0);
                        DataObject dataObject1 = PersistenceHandler.getPersistence().get("ELALogCollectors", criteria1);
                        if (!dataObject1.isEmpty()) {
                            Row row = dataObject1.getFirstRow("ELALogCollectors");
                            machineId = (Long) row.get("MACHINE_IDENTITY");
                        }
                        Criteria criteria2 = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), machineId, 0);
                        DataObject dataObject2 = PersistenceHandler.getPersistence().get("ELANetworkNodeInfo", criteria2);
                        if (!dataObject2.isEmpty()) {
                            Row row = dataObject2.getFirstRow("ELANetworkNodeInfo");
                            Name = (String) row.get("DISPLAYNAME");
                            // This one fixed display name is shown as "-". When no node row
                            // matches, the empty string is stored.
                            if (Name.equals("l3c:default:collector:calvodex:com")) {
                                Name = "-";
                            }
                        }
                        currentObj.put("ELANetworkNodeInfo_NAME", Name);
                    }
                }
            }
        } catch (Exception exp) {
            // A failure stops processing at that row; earlier rows keep their changes and the
            // array is returned as it stands.
            LOGGER.log(Level.INFO, "Exception occurred in customizeSearchResults : ", exp);
        }
        return resultJsonArray;
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("Hosts", "HOST_NAME"), true);
    }

    @Override
    public JSONArray postProcessResult(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, final ClientTableDataAdapter tableDataAdapter, final ResponseBuilder responseBuilder, final JSONArray resultJsonArray) throws BaseStatusCode, JSONException {
        try {
            // Null or empty results skip this step, so LIVE_LIST is added only when there is at
            // least one row, though the list itself may be empty.
            if(!(resultJsonArray == null || resultJsonArray.length() <= 0)){
                ArrayList<Long> liveList = new ArrayList<>();
                for (int i = 0; i < resultJsonArray.length(); i++){
                    final JSONObject currentObj = resultJsonArray.getJSONObject(i);
                    if(currentObj.has("HostDetails_LOG_COLLECTION_STATUS")){
                        // The status is read as an Integer. Values 2 and 4 add the row's host ID
                        // to the live list, values 0 and 1017970 tag the row with the disabledRow
                        // class, and any other value leaves the row untouched.
                        int logCollectionStatus = (Integer) currentObj.get("HostDetails_LOG_COLLECTION_STATUS");
                        switch(logCollectionStatus){
                            case 2:
                            case 4:{
                                // A host appearing on several rows is added once per row, since
                                // the list keeps duplicates.
                                liveList.add((Long) currentObj.get("HostDetails_HOST_ID"));
                                break;
                            }
                            case 0:
                            case 1017970:{
                                currentObj.put("CUSTOM_CLASSES","disabledRow");
                                break;
                            }
                        }
                    }
                }
                responseBuilder.addKeyPair("LIVE_LIST",liveList);
            }
        } catch (final Exception e) {
            // A failure, such as a status that is not an Integer, skips adding LIVE_LIST, though
            // rows already tagged keep disabledRow.
            ApplicationsListTableModel.LOGGER.log(Level.SEVERE, "Exception occurred at postProcessResult: ", e);
        }
        return resultJsonArray;
    }

}
