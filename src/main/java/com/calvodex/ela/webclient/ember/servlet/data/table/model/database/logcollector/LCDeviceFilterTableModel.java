/*
 * Serves two log-collector tables, and which one depends on whether the request carries GROUP_ID.
 * With GROUP_ID, the superclass's group-based query is narrowed to Windows devices that a remote
 * collector could take, and each row is marked with whether an agent is installed. Without it,
 * rows are device groups, kept only when getCount finds matching hosts and annotated with that
 * count. getDefaultCriteria and getFilterCriteria build the WHERE parts and customizeSearchResults
 * post-processes the fetched JSON rows. getCount runs its own grouped query through RelationalAPI
 * on a fresh connection.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.logcollector;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.group.GroupBasedTableModel;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCDeviceFilterTableModel extends GroupBasedTableModel
{
    /**
     * JSON key added to each device row, holding the result of LogCollectorUtil.isAgentInstalled
     * for that row's node.
     */
    private final String CHECKED_AND_DISABLED = "isCheckedDisabled";
       
    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
    {
        // Returns the group name column in both views, because this override does not check
        // GROUP_ID.
        return Column.getColumn("HostGroup", "NAME");
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
    {
        // Starts from the superclass's group-based criteria and adds conditions only for the
        // device view; the group view gets them unchanged.
        Criteria criteria = super.getDefaultCriteria(elarequestHandler, requestHandler);
        
        if(requestHandler.containsParameter("GROUP_ID")) // For device table
        {
            // The OR is built inside the argument, so a single parenthesised condition is ANDed
            // on: the host type is either the Windows category or the extended-application Windows
            // category.
            criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), QueryConstants.EQUAL).or(new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.EXTENDED_APPL_WINDOWS.getCategoryName(), QueryConstants.EQUAL)));
             
            // Also requires the configured log format to be the Windows format, matched by format
            // name.
            criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), LogFormats.WINDOWS.getFormatName(), QueryConstants.EQUAL));
        
            // Leaves out devices whose node is the local native collector's node.
            criteria = criteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), LCCommonDataProvider.getLocalNativeCollectorNodeId(), QueryConstants.NOT_EQUAL));        

        }
        
        return criteria;
    }
    
    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode
    {
        // super only for group customizeSearchResults(group based changes)
        resultJsonArray = super.customizeSearchResults(elarequestHandler, requestHandler, resultJsonArray);
              
        // Device view: rows are changed in place and the same array is returned, with no rows
        // dropped.
        if(requestHandler.containsParameter("GROUP_ID"))
        {
            try
            { 
                for (int i = 0; i < resultJsonArray.length(); i++)
                {
                    JSONObject obj = resultJsonArray.getJSONObject(i);
                    // The node id is read as a raw object, and get throws JSONException when the
                    // key is absent; because the catch sits outside the loop, the remaining rows
                    // are then left unmarked.
                    Object nodeId = obj.get("Hosts_NODE_INFO_ID");
                    obj.put(CHECKED_AND_DISABLED, LogCollectorUtil.isAgentInstalled(nodeId));
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        
            return resultJsonArray;
        }

        // Group view: a new array is built so that groups without a count are dropped rather than
        // shown empty.
        JSONArray resultArray = new JSONArray();

        try
        {
            // One grouped query gives the counts for every group at once, keyed by group id as a
            // string, e.g. {"12": 3}.
            JSONObject countObject = getCount(requestHandler);
        
            for (int i = 0; i < resultJsonArray.length(); i++)
            {
                JSONObject tempObject = resultJsonArray.getJSONObject(i);

                // optString yields the id as text to match the String.valueOf keys written by
                // getCount, so a row with group id 12 looks up "12".
                String groupID = tempObject.optString("HostGroup_ID", null);

                if (countObject.has(groupID))
                {
                    Long count = countObject.getLong(groupID);
                    // Only positive counts are kept: a count of 3 sets HostGroup_COUNT to 3 and
                    // adds the row, while a group absent from countObject is skipped.
                    if (count > 0)
                    {
                        tempObject.put("HostGroup_COUNT", count);
                        resultArray.put(tempObject);
                    }
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return resultArray;
    }
    
    @Override
    protected void finalizeSelectQuery(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder)
    {
        super.finalizeSelectQuery(elarequestHandler, requestHandler, emberTableAdapter, responseBuilder);      
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
    {
        Criteria criteria = null;
        
        // Without GROUP_ID this returns null, so the group view is filtered only by getCount's own
        // criteria.
        if (requestHandler.containsParameter("GROUP_ID")) // For devices tab table 
        {
                       
            try
            {
                // If EXCLUDE_ASSOCIATED is true, devices are limited to those whose configured
                // collection uses the default native collector; otherwise devices already
                // collected by the requested COLLECTOR_ID are excluded.
                if(requestHandler.containsParameter("EXCLUDE_ASSOCIATED") && requestHandler.getBoolean("EXCLUDE_ASSOCIATED"))
                {
                    criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), LCCommonDataProvider.getDefaultnativeCollectorID(), QueryConstants.EQUAL);
                }
                else
                {
                    criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), requestHandler.getLong("COLLECTOR_ID"), QueryConstants.NOT_EQUAL );
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            
        }
        
        return criteria;
    }
  
    /**
     * Counts joined rows per HostGroupMapping group id for hosts that have a Windows-format
     * collection configured for a collector other than the requested COLLECTOR_ID, skipping the
     * local native collector's node. Because the inner joins run through configured formats and
     * collections, a host adds one row per matching collection entry; for example, two hosts with
     * one entry each give a count of 2. On SQL, query or JSON errors it returns whatever was
     * filled in so far.
     */
    private JSONObject getCount(EmberTableRequestHandler requestHandler) throws BaseStatusCode
    {
        JSONObject groupIDCount = new JSONObject();
        
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostGroupMapping"));
        
        // Because these are inner joins, a mapping row counts only when its host, network node,
        // configured format and configured collection all exist.
        selectQuery.addJoin(new Join("HostGroupMapping", "Hosts", new String[] { "HOSTID" }, new String[] { "HOST_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] { "NODE_INFO_ID" }, new String[] {"NODE_INFO_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("HostGroupMapping", "ELAConfiguredLogFormats", new String[] { "HOSTID" }, new String[] { "DEVICE_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
        
        // The count is selected first and the group id second; the reads below rely on this order,
        // taking position 1 as the count and position 2 as the id.
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID").count());
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID"));

        ArrayList<Column> colList = new ArrayList<>();
        colList.add(Column.getColumn("HostGroupMapping", "GROUPID"));
        selectQuery.setGroupByClause(new GroupByClause(colList));
        
        // Mirrors the device-view conditions: a collector other than COLLECTOR_ID, the Windows
        // format (matched by id rather than name), and not the local native collector's node.
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), requestHandler.getLong("COLLECTOR_ID"), QueryConstants.NOT_EQUAL );
        criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.WINDOWS.getFormatID(), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), LCCommonDataProvider.getLocalNativeCollectorNodeId(), QueryConstants.NOT_EQUAL));

        selectQuery.setCriteria(criteria);
        RelationalAPI relapi = RelationalAPI.getInstance();

        // try-with-resources closes the data set and the connection whether reading ends normally
        // or fails.
        try(Connection conn = relapi.getConnection(); DataSet ds = relapi.executeQuery(selectQuery, conn);)
        {
            Integer count = null;

            Object value = null;

            while (ds.next())
            {
                count = (Integer) ds.getValue(1);
                value = ds.getValue(2);

                // The key is String.valueOf of the group id, so lookups by the row's string id in
                // customizeSearchResults match it.
                groupIDCount.put(String.valueOf(value), count);
            }

        } catch (SQLException | QueryConstructionException | JSONException e)
        {
            e.printStackTrace();
        }

        return groupIDCount;
}
}
