/*
 * Lists remote native log collectors for one platform, with optional filters by collector id,
 * status, domain, workgroup and device group. After the query it reports which of the listed
 * collectors are in the middle of an action. getDefaultSelectQuery builds the joined query, and
 * getDefaultCriteria fixes the type, the platform and the excluded approval states.
 * getFilterCriteria ANDs the request's filters onto that, and postAction scans the finished
 * response rows to add a LIVE_LIST key. Search and default sort on node display name come from
 * NodeListDataModel.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.logcollector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogCollectorDataModel extends NodeListDataModel
{
    /**
     * Response rows use table and column joined by an underscore as keys; the status cell is read
     * as a JSON object holding STATUS_CODE.
     */
    private static final String ELA_LOGCOLLECTOR_STATUS = "ELALogCollectors_STATUS";
    private static final String ELA_LOGCOLLECTOR_ID = "ELALogCollectors_COLLECTOR_ID";
    
    /**
     * Status filter codes sent in FILTER_ID.STATUS: INSTALLFAILED and OTHERFAILURE each expand to
     * a group of statuses, while any other code, STOPPED included, is mapped to a single status by
     * LCStatus.getLogCollectorStatus.
     */
    public static final int STOPPED = 1;
    public static final int INSTALLFAILED = 3;
    public static final int OTHERFAILURE = 5;
    
    @Override
    public SelectQuery getDefaultSelectQuery()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        // The collector's MACHINE_IDENTITY is matched to the node id, so a collector is listed
        // only if it has both a network node and an extended-info row.
        selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELALogCollectors", "ELALogCollectorExtndInfo", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, Join.INNER_JOIN));
        // Hosts and HostGroupMapping are left joins, so collectors whose node has no host or group
        // still appear; HostGroupMapping is joined so that the DEVICE_GROUPS filter can test its
        // group id.
        selectQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[] { "NODE_INFO_ID" }, new String[] {"NODE_INFO_ID" }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Hosts", "HostGroupMapping", new String[] { "HOST_ID" }, new String[] {"HOSTID" }, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "ERROR_CODE"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS"));
        
        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
    {
        // Only remote native collectors are listed, and collectors waiting for approval or
        // rejected are always left out.
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getRemoteNativeCollectorTypeID(), QueryConstants.EQUAL);
        
       criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), new int[] {LCStatus.WAITINGFORAPPROVAL.getStatus(), LCStatus.REJECTED.getStatus()}, QueryConstants.NOT_IN));
       
        	// The PLATFORM request value is mapped to an LCPlatforms entry, whose platform name
        	// must equal the collector's PLATFORM column.
        	LCPlatforms platform = LCPlatforms.getPlatform(requestHandler.getString("PLATFORM"));
        	 criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), platform.getPlatFormName(), QueryConstants.EQUAL));
        return criteria;
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
    {
        Criteria criteria = null;
        try {
            // COLLECTOR_ID arrives as the text of a JSON array, e.g. "[4,7]", which becomes
            // COLLECTOR_ID IN (4, 7); when it is absent the criteria starts as null.
            String colIDObj = requestHandler.getOptString("COLLECTOR_ID", null);           
            if(colIDObj != null) {
                JSONArray colID = new JSONArray(colIDObj);
                if(colID != null) {
                     criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), JSONUtil.toLongArray(colID), QueryConstants.IN);
                }
            }
           
            // Each filter helper receives the criteria built so far and returns it with its own
            // condition ANDed on.
            if (requestHandler.containsParameter("FILTER_ID"))
            {
                try
                {
                    // FILTER_ID is cast to a JSON object; an exception in any step here is caught,
                    // so later filters are skipped while the criteria built before the failing
                    // step is kept.
                    JSONObject filters = (JSONObject) requestHandler.getObject("FILTER_ID");
                    criteria = addStatusFilterCriteria(filters, criteria);
                    criteria = addFilterCriteria(filters, "DOMAINS", "ELANetworkNodeInfo", "DOMAIN_ID", criteria);
                    criteria = addFilterCriteria(filters, "WORKGROUPS", "ELANetworkNodeInfo", "WORKGROUP_ID", criteria);
                    criteria = addFilterCriteria(filters, "DEVICE_GROUPS", "HostGroupMapping", "GROUPID", criteria);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }catch (JSONException jExp){
              jExp.printStackTrace();
        }
        
        return criteria;
    }
    
    /**
     * Turns the STATUS array of filter codes into one OR of status conditions, then ANDs it onto
     * the given criteria, or uses it alone when that is null. For [3, 1] the result is STATUS IN
     * (install-failed statuses) OR STATUS = (status for code 1). A missing key or an empty array
     * leaves the criteria unchanged, and an exception while building drops the status filter but
     * returns the input criteria.
     */
    private Criteria addStatusFilterCriteria(JSONObject filters, Criteria criteria)
    {
        if (filters.has("STATUS"))
        {
            try
            {
                JSONArray groupFilter = filters.getJSONArray("STATUS");
                if (groupFilter.length() > 0)
                {
                    Criteria filterCriteria = null;
                    for (int i = 0; i < groupFilter.length(); i++)
                    {
                        Criteria temp; 
                        switch(groupFilter.getInt(i))
                        {
                            case INSTALLFAILED:
                                temp = new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.getStatusArray(LCStatus.StatusGroup.INSTALL_FAILED), QueryConstants.IN);
                                break;
                            case OTHERFAILURE:
                                temp = new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.getStatusArray(LCStatus.StatusGroup.OTHER_FAILURE), QueryConstants.IN);
                                break;
                            default:
                                 temp = new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.getLogCollectorStatus(groupFilter.getInt(i)).getStatus(), QueryConstants.EQUAL);
                                 break;
                        }
                        
                        // The first condition starts the OR chain, and each later one is ORed onto
                        // it.
                        if(filterCriteria != null)
                        {
                            filterCriteria = filterCriteria.or(temp);
                        }
                        else
                        {
                            filterCriteria = temp;
                        }
                    }

                    if (criteria != null)
                    {
                        criteria = criteria.and(filterCriteria);
                    } else
                    {
                        criteria = filterCriteria;
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return criteria;
    }
    
    /**
     * Runs after the table response is built. For each row whose status is one of the listed
     * in-progress states (scheduled or started install, upgrade, restart, start, stop or
     * uninstall, plus STARTING and the raised upgrade request), it collects the collector id, and
     * it adds the list under LIVE_LIST. A JSON error while reading rows is turned into
     * BaseStatusCode 7427.
     */
    @Override
    protected void postAction(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode
    {    
         try
         {
             ArrayList<Long> liveCollectors = new ArrayList<>();
             JSONObject responseJson = responseBuilder.getResponseJson();
             
             // With no response array the method returns before adding LIVE_LIST, so the key is
             // absent rather than empty; an empty array still adds an empty list.
             if(responseJson.isNull("response")) {
                 return;
             }
             JSONArray rows         =  responseJson.getJSONArray("response");
            
              for(int index=0 ; index<rows.length();index++){
                  JSONObject row = rows.getJSONObject(index);
                 
                  JSONObject colStatus = row.optJSONObject(ELA_LOGCOLLECTOR_STATUS);
                  // Rows whose status cell is missing, is not an object, or lacks STATUS_CODE are
                  // skipped.
                  if(colStatus != null && colStatus.has("STATUS_CODE")) {
                     LCStatus status =  LCStatus.getLogCollectorStatus(colStatus.optInt("STATUS_CODE"));
                     if((status == LCStatus.FORCEUPGRADESCHEDULED)||(status == LCStatus.INSTALLACTIONSTARTED)|| (status == LCStatus.INSTALLSCHEDULED)||
                      (status == LCStatus.RESTARTACTIONSCHEDULED)|| (status == LCStatus.RESTARTACTIONSTARTED)|| (status == LCStatus.UPGRADEACTIONSTARTED)|| (status == LCStatus.UPGRADEREQUESTRAISED)||
                      (status == LCStatus.UPGRADESCHEDULED)|| (status == LCStatus.STARTACTIONSCHEDULED)|| (status == LCStatus.STOPSCHEDULED)|| (status == LCStatus.STARTING) ||
                        (status == LCStatus.STOPACTIONSTARTED) || (status == LCStatus.UNINSTALLACTIONSTARTED) || (status == LCStatus.UNINSTALLSCHEDULED)  ) {
                         // getLong throws JSONException if the row has no collector id, and that
                         // exception is rethrown as the status code below.
                         liveCollectors.add(row.getLong(ELA_LOGCOLLECTOR_ID));
                     }
                  }
              }
              responseBuilder.addKeyPair("LIVE_LIST", liveCollectors);
         }catch (JSONException e) {
             e.printStackTrace();
             throw BaseStatusCode.getBaseStatusCode(7427);
         }
         
    }
}
