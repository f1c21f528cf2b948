/*
 * Backs a device table. selectColumnsForTable builds a query over Hosts, inner-joined with host
 * details, node info, log collector and host-group mapping tables. It hands that query to the DB
 * data adapter before the framework's own column selection runs. getDefaultCriteria narrows rows
 * to either the requested, delegation-resolved DEVICE_ID list or the user's accessible devices,
 * then applies the optional FILTER_ID filters and a display-name condition. After the search,
 * postProcessResult and customizeSearchResults rewrite each result JSON object with host type,
 * live or disabled markers, report details, collector display names and a clickable flag, while
 * checkISAllowedAccess gates requests on superclass access plus device delegation.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.table.model;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.table.DeviceBasedFilters;
import com.calvodex.itsf.common.table.util.TableFilterUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields, so every method works only on the handlers, adapter and response
 * builder passed in.
 */
public class DeviceBasedTableModel extends ClientTableDBModel implements Serializable {
    private static final Logger LOGGER = Logger.getLogger(DeviceBasedTableModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler,
            BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
            throws BaseStatusCode, JSONException {

        String hosttable = "Hosts";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(hosttable));
        // Every join here is an inner join, so a host that lacks a HostDetails row, a node-info
        // row, a matching log collector or any group mapping drops out of the table entirely.
        selectQuery.addJoin(new Join(hosttable, "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join(hosttable, "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.INNER_JOIN));

        // to get Log Collector status
        selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, Join.INNER_JOIN));
        // The FILTER_ID group filter in getDefaultCriteria tests HostGroupMapping.GROUPID, so this
        // join has to stay in the query. A host mapped to several groups can then appear once per
        // mapping.
        selectQuery.addJoin(new Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("HostGroupMapping", "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, Join.INNER_JOIN));

        // DEVICE_ID, HOST_NAME, DEVICEDETAILS_ID, COLLECTOR_ID and COLLECTOR_STATUS are aliases
        // for the selected columns, while IS_REFRESHENABLED keeps its own column name.
        selectQuery.addSelectColumn(Column.getColumn(hosttable, "HOST_ID", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME", "HOST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS", "COLLECTOR_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "IS_REFRESHENABLED"));

        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        // The query is set on the adapter first, so the superclass selection step receives an
        // adapter that already carries this joined query.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    /**
     * Builds the base criteria from the shared device filters, then lets the pluggable
     * device-table implementation return its customised version of it.
     */
    protected Criteria getFilterCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        Criteria criteria = DeviceBasedFilters.getDeviceFilterCriteria(clientRequestHandler, requestHandler);
        return ImplProvider.getDeviceTableDataImpl().getCustomDeviceFilterCriteria(criteria);
    }

    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        return DeviceBasedFilters.getDefaultSearchColumn();
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        return DeviceBasedFilters.getDefaultSortColumn();
    }

    @Override
    public void addSortColumnsForTable(ClientRequestHandler requestHandler,
            BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
            throws BaseStatusCode, JSONException {
        ClientTableDBDataAdapter tableadapter = (ClientTableDBDataAdapter) tableDataAdapter;
        // Only a sort on HostDetails.STATUS is intercepted, and it adds two sort keys in the same
        // direction: collector status first, then log collection status. For example,
        // SORTBY=STATUS, SORTBY_TABLE=hostdetails (the table match ignores case) and SORTTYPE=0
        // give both keys descending, while a missing SORTTYPE means ascending.
        if (tableRequestHandler.containsParameter("SORTBY")
                && tableRequestHandler.containsParameter("SORTBY_TABLE")
                && tableRequestHandler.getString("SORTBY_TABLE").equalsIgnoreCase("HostDetails")
                && tableRequestHandler.getString("SORTBY").equals("STATUS")) {
            boolean isAscending = !tableRequestHandler.containsParameter("SORTTYPE")
                    || tableRequestHandler.getString("SORTTYPE").equals("1");
            SortColumn collectorStatus = new SortColumn(Column.getColumn("ELALogCollectors", "STATUS"), isAscending);
            tableadapter.addSortColumn(collectorStatus);
            SortColumn collectionStatus = new SortColumn(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), isAscending);
            tableadapter.addSortColumn(collectionStatus);
        }
        // The superclass sort handling runs after this, whether or not the branch above matched.
        super.addSortColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    /**
     * Acts only when DEVICE_ID is present: it resets the offset to 0, and only when
     * GET_TOTAL_COUNT reads as true does it put the adapter's total count into the response. Any
     * failure is logged and not rethrown.
     */
    protected void postSearchAction(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler,
            ClientTableDBDataAdapter tableDataAdapter,ResponseBuilder responseBuilder) {
        try {
            if (tableRequestHandler.containsParameter("DEVICE_ID")) {
                tableRequestHandler.setOffset(0);
                Object opt = tableRequestHandler.getOptObject("GET_TOTAL_COUNT", null);
                if (opt != null && Boolean.valueOf(opt.toString())) {
                    responseBuilder.setCustomTotalCount(tableDataAdapter.getTotalCount());
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred at postSearchAction: ", exp);
        }
    }

    /**
     * Joins three layers with AND: the device scope, the optional FILTER_ID filters and the
     * display-name condition. An exception in the outer block is logged and whatever criteria was
     * built so far is returned, which is null if the failure came before the first assignment.
     */
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,ClientTableDBRequestHandler tableRequestHandler)
            throws BaseStatusCode {
        Criteria criteria =null;
        try {
            if (tableRequestHandler.containsParameter("DEVICE_ID")) {
                // Copying the DEVICE_ID values into a HashSet drops duplicates before delegation
                // resolution, so 5,5,7 becomes {5, 7}.
                HashSet<Object> set = new HashSet<>(tableRequestHandler
                        .getCustomValues("DEVICE_ID", "HostDetails", "HOST_ID", true));
                // The IN condition is built from the resolved set, not from the raw request
                // values, so only devices returned by the delegation layer are matched.
                Set<Object> resolved = DelegationUtil.getResolvedDeviceList(set, requestHandler);
                criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), resolved.toArray(new Object[resolved.size()]), QueryConstants.IN);
            }
            else {
                criteria = ImplProvider.getUserAccessImpl().getDeviceCriteria(requestHandler, tableRequestHandler);
            }
            if (tableRequestHandler.containsParameter("FILTER_ID")) {
                try{
                    // FILTER_ID must be a JSONObject here. Any other type makes the cast throw,
                    // which the inner catch logs while keeping the scope criteria already built.
                    JSONObject filters = (JSONObject) tableRequestHandler.getOptObject("FILTER_ID", null);
                    if (filters != null) {
                        // Each helper takes the current criteria and returns the combined one, so
                        // the four filters stack in this order. DEVICESTATUS becomes a binary
                        // filter on LOG_COLLECTION_STATUS with the values 1 and 0.
                        criteria = addFilterCriteria(filters, "DEVICE_GROUPS", "HostGroupMapping", "GROUPID", criteria);
                        criteria = TableFilterUtil.addBinaryFilterCriteria(filters, "DEVICESTATUS", "HostDetails", "LOG_COLLECTION_STATUS",1L,0L,criteria);
                        criteria = DeviceBasedFilters.addDeviceStateCriteria(filters,"DEVICESTATE", criteria);
                        criteria = addFilterCriteria(filters,"TYPE","HostDetails","TYPE",criteria);
                    }
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred at getDefaultCriteria: ", e);
                }
            }
            // If no scope or filter criteria was built, this DISPLAY_NAME condition alone becomes
            // the default criteria.
            Criteria checkTASOnly = new Criteria(Column.getColumn("Hosts", "DISPLAY_NAME"), "Darkweb", QueryConstants.NOT_EQUAL);

            if (criteria == null)
                criteria = checkTASOnly;
            else
                criteria.and(checkTASOnly);

        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return criteria;
    }

    /**
     * For each row, keeps the raw HostDetails_TYPE under HostDetails_HOSTTYPE and replaces
     * HostDetails_TYPE with DeviceUtil's converted value, then sorts rows by log collection status
     * into LIVE_LIST or the disabledRow class. LIVE_LIST is added only for a non-empty array. An
     * exception is logged, skips LIVE_LIST and returns the array with the rows already changed.
     */
    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler,
        BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter,
        ResponseBuilder responseBuilder, JSONArray resultJsonArray) throws BaseStatusCode, JSONException {
        try{
            if(resultJsonArray!=null && resultJsonArray.length()>0) {
                ArrayList<Long> liveList = new ArrayList<>();
                for(int i=0;i<resultJsonArray.length();i++) {
                    JSONObject currentObj = resultJsonArray.getJSONObject(i);
                    String categoryName = currentObj.optString("HostDetails_TYPE");
                    // This copy must come before the put below, which overwrites the raw type.
                    currentObj.put("HostDetails_HOSTTYPE", categoryName);
                    currentObj.put("HostDetails_TYPE", DeviceUtil.convertDeviceType(categoryName));

                    if(currentObj.has("HostDetails_LOG_COLLECTION_STATUS")) {
                        // The cast expects an Integer. A value of any other type throws, and the
                        // outer catch then ends processing of all later rows.
                        int logCollectionStatus = (int) currentObj.get("HostDetails_LOG_COLLECTION_STATUS");
                        // statuses 2 and 4 are reported as live; 0 and 1017970 grey out the row
                        if(logCollectionStatus == 2 || logCollectionStatus == 4) {
                            // LIVE_LIST holds host IDs. For example, rows with statuses 2, 0 and 4
                            // and IDs 11, 12 and 13 give LIVE_LIST [11, 13] and mark row 12 as
                            // disabledRow.
                            liveList.add((Long) currentObj.get("HostDetails_HOST_ID"));
                        }
                        else if(logCollectionStatus == 0 || logCollectionStatus == 1017970) {
                            currentObj.put("CUSTOM_CLASSES", "disabledRow");
                        }
                    }
                }
                responseBuilder.addKeyPair("LIVE_LIST", liveList);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred at postProcessResult: ", e);
        }
        return resultJsonArray;
    }

    /**
     * Looks up the reports linked to the request's TABLE_NAME through ADSUITableDetails,
     * FwReportsVsUITable and FwReports, and merges a name-to-ID map of them into every row. It
     * also reads report group names, resolves each row's collector display name with two lookups
     * per row, sets a loading placeholder under _TOTAL_COUNT and sets a string clickable flag.
     * Report ID resolution runs after the try block, so it happens even when customisation failed
     * partway.
     */
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
		try {

		    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
		    selectQuery.addJoin(new Join("ADSUITableDetails", "FwReportsVsUITable", new String[]{"TABLEID"},
					new String[]{"TABLEID"}, Join.INNER_JOIN));
		    selectQuery.addJoin(new Join("FwReportsVsUITable", "FwReports", new String[]{"REPORT_ID"},
					new String[]{"REPORT_ID"}, Join.INNER_JOIN));
		    selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"),
		    		(String) tableRequestHandler.getString("TABLE_NAME"), QueryConstants.EQUAL));
		    // A null table with "*" selects all columns of the joined tables, so the FwReports
		    // rows carry REPORT_NAME and REPORT_ID.
		    selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		    DataObject doo = DBHandler.getPersistenceObject().get(selectQuery);
		    
		    String REPORT_NAME = "REPORT_NAME";
		    String REPORT_ID = "REPORT_ID";
		    String GROUP_NAME = "GROUP_NAME";
		    
		    Iterator<?> itr = null;
		    JSONObject reportDetail = new JSONObject();
		    
		    
		    Iterator iterator = doo.getRows("FwReports");
		    while (iterator.hasNext()) {
		    	Row row = (Row) iterator.next();
		    	// Report names become the keys, so when two reports share a name the later row's
		    	// ID overwrites the earlier one.
		    	reportDetail.put((String) row.get(REPORT_NAME), row.get(REPORT_ID));
		    }
		    
		    // The group table is read only when its definition exists. Otherwise itr stays null,
		    // reportGroups stays empty and every row gets the clickable value "false".
		    if(MetaDataUtil.getTableDefinitionByName("DashboardFwReportGroups") != null ){
		        doo = DBHandler.getPersistenceObject().get("DashboardFwReportGroups",(Criteria) null);
		        itr = doo.getRows("DashboardFwReportGroups");
		    }
		    
		    Set<String> reportGroups = new HashSet<String>();
		    while(itr != null && itr.hasNext()){
		    	Row row = (Row) itr.next();
	            reportGroups.add((String)row.get(GROUP_NAME));
	        }
		    
		    String hostDetailsClickable = "HostDetails_CLICKABLE";
		    String hostDetailsType = "HostDetails_TYPE";
		    String totalCount = "_TOTAL_COUNT";
		    String loader = "<div class='icon-loading-fim'></div>";
		    for (int i = 0; i < resultJsonArray.length(); i++) {
		        JSONObject currentObj = resultJsonArray.getJSONObject(i);
		        // Every row receives the same report name-to-ID details built above.
		        JSONUtil.mergeJSONObject(currentObj, reportDetail);
		        
		        // Show the display name of the device's log collector as the host name
		         if(currentObj.has("ELALogCollectors_COLLECTOR_ID")) {
		                // machineId starts at -1, so when no collector row is found the node-info
		                // lookup below searches for ID -1. If that also finds nothing, Name stays
		                // empty and the host name is set to an empty string.
		                Long machineId = -1L;
		                String Name = "";
		                Criteria criteria1 = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), (Long) currentObj.get("ELALogCollectors_COLLECTOR_ID"), QueryConstants.EQUAL);
		                DataObject dataObject1 = PersistenceHandler.getPersistence().get("ELALogCollectors", criteria1);
		                if (!dataObject1.isEmpty()) {
		                	Row row = dataObject1.getFirstRow("ELALogCollectors");
		                	machineId = (Long) row.get("MACHINE_IDENTITY");
		                }
		                Criteria criteria2 = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), machineId, QueryConstants.EQUAL);
		                DataObject dataObject2 = PersistenceHandler.getPersistence().get("ELANetworkNodeInfo", criteria2);
		                if (!dataObject2.isEmpty()) {
		                	Row row = dataObject2.getFirstRow("ELANetworkNodeInfo");
		                	Name = (String) row.get("DISPLAYNAME");
		                	// This one specific collector display name is shown as "-" instead.
		                	if (Name.equals("l3c:default:collector:calvodex:com")) {
		                		Name = "-";
		                	}
		                }
		                currentObj.put("Hosts_HOST_NAME", Name);
		         }
		        
		        currentObj.put(totalCount, loader);
		        // A row is clickable when its HostDetails_TYPE string matches a report group name,
		        // and a missing type is compared as an empty string.
		        if(reportGroups.contains(currentObj.optString(hostDetailsType, "")) ) {
		            currentObj.put(hostDetailsClickable,"true");
		        } else{
		            currentObj.put(hostDetailsClickable,"false");
		        }
		    }


		 }catch (Exception e) {
		 LOGGER.log(Level.SEVERE, "Exception occurred at customizeSearchResults: ", e);
		}
		// getBoolean is reached only when the parameter exists.
		if (tableRequestHandler.containsParameter("RESOLVE_REPORT_ID") && tableRequestHandler.getBoolean("RESOLVE_REPORT_ID")) {
			resultJsonArray = ImplProvider.getDeviceTableDataImpl().resolveReportID(resultJsonArray);
        }
		return resultJsonArray;
	}

    /**
     * Requires the superclass check to pass first. With no DEVICE_ID the request is allowed.
     * Otherwise the value is split on commas into Long IDs, so "3,8" gives [3, 8], and the result
     * is whatever isDeviceDelegated returns for them. Any exception during parsing or the
     * delegation check denies access.
     */
    @Override
    protected boolean checkISAllowedAccess(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
        if (super.checkISAllowedAccess(requestHandler, tableRequestHandler)) {
            try {
                Object deviceID = tableRequestHandler.getOptObject("DEVICE_ID", null);
                if (deviceID == null) {
                    return true;
                } else {
                    Long[] deviceIds= StringUtil.stringToLongArray(deviceID.toString(), ",");
                    return DelegationUtil.isDeviceDelegated(requestHandler, deviceIds);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred at checkISAllowedAccess: ", e);
                return false;
            }
        }
        return false;
    }

}
