/*
 * Supplies the database query, default search and sort column, access filter and row
 * post-processing for a table of IIS web server log configurations, by overriding hooks of
 * BaseClientDBTableModel. The query starts from WebServerConfiguration and joins in application
 * info, configured log formats, host records and the log collector of each host. The filter limits
 * rows to devices the session may see, through DelegationUtil, and each result row gains a
 * hasZeroSites flag.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.application.webserver.iis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServerTableModel extends BaseClientDBTableModel {

	@Override
	public SelectQuery getDefaultSelectQuery()
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WebServerConfiguration"));
		// These joins are inner, so a configuration with no matching application info, log format,
		// host, host details or collector row is left out of the table.
		selectQuery.addJoin(new Join("WebServerConfiguration","IISApplicationInfo", new String []{"WEBSERVER_ID"},new String [] {"WEBSERVER_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("WebServerConfiguration","ELAConfiguredLogFormats", new String []{"APPID"},new String [] {"FORMAT_CONFIG_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats","Hosts", new String []{"DEVICE_ID"},new String [] {"HOST_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats","HostDetails", new String []{"DEVICE_ID"},new String [] {"HOST_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("HostDetails","ELALogCollectors", new String []{"SLID"},new String [] {"COLLECTOR_ID"},Join.INNER_JOIN));
		// This join is a left join, so configurations with no matching Task_Input row are still
		// listed.
		selectQuery.addJoin(new Join("WebServerConfiguration","Task_Input",new String []{"SCHEDULE_ID"}, new String []{"SCHEDULE_ID"},Join.LEFT_JOIN));
		// Two of the three status columns are named STATUS in different tables, so each gets its
		// own alias to keep the three apart in the results.
		Column logCollectionstatusColumn = new Column("WebServerConfiguration", "LAST_COLLECTION_STATUS"); 
		logCollectionstatusColumn.setColumnAlias("WebServerConfiguration_LAST_COLLECTION_STATUS");
		selectQuery.addSelectColumn(logCollectionstatusColumn);
		// The variable is reused, but a new Column object is built each time, so the column
		// already added keeps its own alias.
		logCollectionstatusColumn = new Column("IISApplicationInfo", "STATUS"); 
		logCollectionstatusColumn.setColumnAlias("IIS_APPLICATION_INFO_STATUS");		
		selectQuery.addSelectColumn(logCollectionstatusColumn);
		logCollectionstatusColumn = new Column("ELALogCollectors", "STATUS"); 
		logCollectionstatusColumn.setColumnAlias("ELALOGCOLLECTORS_STATUS");		
		selectQuery.addSelectColumn(logCollectionstatusColumn);
		return selectQuery;
	}

	@Override
	protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler,EmberTableRequestHandler requestHandler) {
		return Column.getColumn("Hosts", "DISPLAY_NAME");
	}

	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		return new SortColumn(Column.getColumn("Hosts", "DISPLAY_NAME"),true);
	}
	
	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
		
		// Stays null when no branch below builds a device filter, such as when the user has full
		// data access.
		Criteria webServerDeviceIdCriteria = null;
		
		// Only a distributed setup that is not the admin server looks at the session's
		// admin-server access map first. Every other setup goes straight to the full-access check.
		if(ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer()){
			
			// Only whether this attribute is present is tested. Its value is not used further.
			String adminServerID = (String) elarequestHandler.getSessionAttribute("adminServerAccessMap");
			if(adminServerID!=null){
				
				Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(elarequestHandler.getSession());
				Object checkThis = accessMap!=null ? accessMap.get("HOSTID") :null;
				
				// A HOSTID entry that is a Set is resolved into device ids and used as the filter.
				// Otherwise the general allowed-device list is used, and only if full access is
				// lacking.
				if(checkThis!=null && checkThis instanceof Set) {

					Set<Object> allowedDevice = DelegationUtil.getResolvedDeviceList((Set)checkThis,elarequestHandler);
					webServerDeviceIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"), (Object[]) allowedDevice.toArray(new Object[allowedDevice.size()]), QueryConstants.IN);
				}
				else if(!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)){
					Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
					webServerDeviceIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"),allowedDevices.toArray(), QueryConstants.IN);
				}
			}
			else if(!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)){
				Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
				webServerDeviceIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"),allowedDevices.toArray(), QueryConstants.IN);
			}
		}
		else if(!DelegationUtil.checkItHasFullDataAccess(elarequestHandler)){
			Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
			webServerDeviceIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"),allowedDevices.toArray(), QueryConstants.IN);
		}
		
		return webServerDeviceIdCriteria;
	}	
	
	@Override
	protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler,
			EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
		
		int length = resultJsonArray.length();
		try
		{
			for(int index=0; index < length; index++){
				
				JSONObject object= resultJsonArray.getJSONObject(index);
				// The flag is true when the site count's text begins with "0". For example, 0
				// gives "0" and true, while 10 gives "10" and false.
				object.put("hasZeroSites",object.get("IISApplicationInfo_NUMBER_OF_SITES").toString().startsWith("0"));
				resultJsonArray.put(index, object);
			}
		}
		catch(Exception e)
		{
			// Any exception, such as a row lacking the sites key, ends the loop. Later rows then
			// get no flag, and the array is still returned.
			e.printStackTrace();
		}
	
		return resultJsonArray;
	}
}
