/*
 * Builds the database query, default search and sort columns, row criteria and access check behind
 * the group list and the group device lists. selectColumnsForTable picks a table by TABLE_NAME or
 * a numeric TABLE_ID from the JSON request parameter. It builds a HostGroup query for that table
 * and hands it to the data adapter only when the adapter has none, then lets the parent class
 * continue. getDefaultCriteria narrows rows by group scope, device type, adapter rules and request
 * filters. checkISAllowedAccess adds a delegation check on any requested groups after the parent's
 * own check passes.
 */
package com.calvodex.itsf.common.settings.devicegroup.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.devicegroup.adapter.GroupBasedTableDataAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.table.util.DeviceTableFilterUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupBasedTableModel extends ClientTableDBModel implements Serializable
{

	private static final Logger LOGGER = Logger.getLogger(GroupBasedTableModel.class.getName());

	/**
	 * The name is resolved before the switch because the switch keys only on names, and the query
	 * must be on the adapter before the parent implementation runs.
	 */
	@Override
	public void selectColumnsForTable (ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
	{
		// The request parameter must be JSON object text, otherwise the JSONException propagates
		// to the caller.
		JSONObject reqJO = new JSONObject(clientRequestHandler.getRequestParameter("request"));
		String tableName = reqJO.optString("TABLE_NAME","");
		// TABLE_ID is read only when no TABLE_NAME was sent, e.g. {"TABLE_ID":7} gives
		// GROUP_ALL_DEVICES_LIST_V1; ids other than 6, 7 or 8 leave the name empty and reach the
		// default case.
		if(reqJO.has("TABLE_ID")&&tableName.equals("")){

			int tableID=reqJO.getInt("TABLE_ID");

			if(tableID==6) tableName="DEVICE_GROUPS_LIST";
			else if(tableID==7) tableName="GROUP_ALL_DEVICES_LIST_V1";
			else if(tableID==8) tableName="GROUP_ADDED_DEVICES_LIST_V1";
		}

		// Base query for the group list and for unknown names: HostGroup rows with only their ID,
		// aliased GROUP_ID.
		SelectQuery query = new SelectQueryImpl (Table.getTable("HostGroup"));
		query.addSelectColumn(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
		switch (tableName) {
			case "DEVICE_GROUPS_LIST": {
				break;
			}
			case "GROUP_ALL_DEVICES_LIST_V1": {
				// Starts a fresh query, so the GROUP_ID column added above is not selected here;
				// the group appears as GROUPMAPPING_GROUP_ID instead.
				query = new SelectQueryImpl(Table.getTable("HostGroup"));
				// Joins run group to mapping to host, then host to node info and to details, and
				// details to log collectors through SLID = COLLECTOR_ID.
				query.addJoin(new Join("HostGroup", "HostGroupMapping", new String[]{"ID"}, new String[]{"GROUPID"}, 1));
				query.addJoin(new Join("HostGroupMapping", "Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 1));
				query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
				query.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
				query.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, 1));
				query.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
				query.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID", "GROUPMAPPING_GROUP_ID"));
				query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
				query.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME", "HOST_NAME"));
				query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
				query.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS", "COLLECTOR_STATUS"));
				// This condition on Hosts.HOST_NAME is set on the query object itself, apart from
				// the criteria getDefaultCriteria builds.
				Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), "darkweb", 1);
				query.setCriteria(criteria);
				break;
			}
			case "GROUP_ADDED_DEVICES_LIST_V1": {
				// Same joins, columns and condition as GROUP_ALL_DEVICES_LIST_V1, so a change to
				// one list's query has to be made in both cases to keep them alike.
				query = new SelectQueryImpl(Table.getTable("HostGroup"));
				query.addJoin(new Join("HostGroup", "HostGroupMapping", new String[]{"ID"}, new String[]{"GROUPID"}, 1));
				query.addJoin(new Join("HostGroupMapping", "Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 1));
				query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
				query.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
				query.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, 1));
				query.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
				query.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID", "GROUPMAPPING_GROUP_ID"));
				query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
				query.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME", "HOST_NAME"));
				query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
				query.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS", "COLLECTOR_STATUS"));
				Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), "darkweb", 1);
				query.setCriteria(criteria);
				break;
			}
			default:
				break;
		}

		// A query already on the adapter wins and the one built here is dropped; the cast fails
		// with ClassCastException if the adapter is not a ClientTableDBDataAdapter.
		if(((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery() == null){
			((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(query);
		}
		super.selectColumnsForTable(clientRequestHandler, baseRequestHandler, tableDataAdapter);
	}

    protected Column getDefaultSearchColumn (ClientRequestHandler clientRequestHandler,
            ClientTableDBRequestHandler requestHandler)
    {
        // Free-text search matches Hosts.NAME.
        return Column.getColumn ("Hosts", "NAME");
    }

    protected SortColumn getDefaultSortColumn (ClientRequestHandler clientRequestHandler,
            ClientTableDBRequestHandler requestHandler)
    {
        // Rows sort by the group name by default.
        return new SortColumn (Column.getColumn ("HostGroup", "NAME"), true);
    }

    /**
     * Builds criteria in a fixed order: group scope, optional device type limit, adapter custom
     * criteria, optional MySQL exclusion, then FILTER_ID filters, each step building on the
     * previous result.
     */
    protected Criteria getDefaultCriteria (ClientRequestHandler clientRequestHandler,
            ClientTableDBRequestHandler requestHandler) throws BaseStatusCode
    {
        Criteria cri = null;

        // An explicit GROUP_ID restricts rows to those HostGroup.ID values; without it the scope
        // comes from the user-access implementation.
        if (requestHandler.containsParameter ("GROUP_ID"))
        {
            cri = requestHandler.getSQLCustomCriteria ("GROUP_ID", "HostGroup", "ID", true);
        }
        else
        {
            cri = ImplProvider.getUserAccessImpl ().getGroupCriteria (clientRequestHandler, requestHandler);
        }

        if(requestHandler.getOptBoolean("WINDOWS_AND_UNIX_ONLY"))
        {
            // Any of WINDOWS, UNIX and EXTENDED_APPL_WINDOWS matches; this OR group is then anded
            // with the scope, or used alone when cri is null.
            Criteria deviceTypeCrit = new Criteria(Column.getColumn("HostDetails", "TYPE"),
                    DeviceCategory.WINDOWS.getCategoryName(), 0);
            deviceTypeCrit = deviceTypeCrit.or(new Criteria(Column.getColumn("HostDetails", "TYPE"),
                    DeviceCategory.UNIX.getCategoryName(), 0));
            deviceTypeCrit = deviceTypeCrit.or(new Criteria(Column.getColumn("HostDetails", "TYPE"),
                    DeviceCategory.EXTENDED_APPL_WINDOWS.getCategoryName(), 0));
            if(cri == null)
            {
                cri = deviceTypeCrit;
            }
            else
            {
                cri = cri.and(deviceTypeCrit);
            }
        }
        GroupBasedTableDataAdapter tableDataAdapter = ImplProvider.getGroupTableDataImpl();
        // The adapter's return value replaces cri, so every later step builds on whatever it
        // returns.
        cri = tableDataAdapter.addCustomCriteria (cri);

        if(requestHandler.getOptBoolean("IGNORE_DISCOVERED_MYSQL_SERVERS"))
        {
            cri =  cri.and (tableDataAdapter.ignoreMySQLServersCriteria (clientRequestHandler, requestHandler));
        }


        if (requestHandler.containsParameter ("FILTER_ID"))
        {
            JSONObject jsonObject;
            try
            {
                // FILTER_ID must hold a JSONObject; filters apply in order subtype, DEVICE_GROUPS
                // on HostGroupMapping.GROUPID, then TYPE on HostDetails.TYPE, each taking the
                // previous result.
                jsonObject = (JSONObject)requestHandler.getOptObject ("FILTER_ID", null);

                cri = DeviceTableFilterUtil.addSubTypeFilterCriteria (jsonObject,cri);
                cri = addFilterCriteria (jsonObject, "DEVICE_GROUPS", "HostGroupMapping", "GROUPID", cri);
                cri = addFilterCriteria (jsonObject, "TYPE", "HostDetails", "TYPE", cri);
            }
            catch (Exception e)
            {
                // Errors are logged, not thrown, and the method still returns cri, which keeps any
                // filters applied before the failing step.
                LOGGER.log (Level.SEVERE, e.getMessage (), e);
            }
        }
        return cri;
    }

    /**
     * Access needs the parent's check to pass and, when GROUP_ID is given,
     * DelegationUtil.isGroupDelegated to accept the listed ids.
     */
    @Override
    protected boolean checkISAllowedAccess (ClientRequestHandler clientRequestHandler,
            BaseClientTableRequestHandler baseRequestHandler) throws BaseStatusCode
    {
        if(super.checkISAllowedAccess(clientRequestHandler, baseRequestHandler))
        {
            try
            {
                Object groupIdObj = baseRequestHandler.getOptObject("GROUP_ID", null);
                // Without GROUP_ID the parent check alone decides.
                if(groupIdObj == null)
                {
                    return true;
                }
                // The GROUP_ID value is read as comma-separated text and converted to Long ids for
                // the delegation check.
                Long[] deviceIds = StringUtil.stringToLongArray(groupIdObj.toString(), ",");
                return DelegationUtil.isGroupDelegated(clientRequestHandler, deviceIds);
            }
            catch(Exception e)
            {
                // Any exception here denies access instead of propagating.
                LOGGER.log(Level.SEVERE, "Exception occurred at checkISAllowedAccess: ", e);
                return false;
            }
        }
        return false;
    }
}
