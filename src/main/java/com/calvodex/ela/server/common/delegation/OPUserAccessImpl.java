/*
 * Builds a query criteria that limits a table column to the device or group IDs the current user
 * may see. getDeviceCriteria and getGroupCriteria each pass a table, a column and a request key of
 * HOSTID or GROUPID to getDeviceOrGroupCriteria. In a distributed setup where the session holds
 * adminServerAccessMap, the IDs come from the session's access map entry for that key when it is a
 * Set. Otherwise they come from DelegationUtil's allowed devices or groups, unless the user has
 * full data access. A null result means no restriction is added.
 */
package com.calvodex.ela.server.common.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.LaUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.UserAccessAdapter;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class OPUserAccessImpl implements UserAccessAdapter {

	@Override
	public Long getDefaultAdminUserID() {
		return TechnicianUtil.getDefaultAdminUserID();
	}

	@Override
	public Criteria getDeviceOrGroupCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler tableDBRequestHandler, String tableName, String columnName,String requestkey) throws BaseStatusCode {
		// Stays null when the user has full data access and the access map gives no Set for the
		// key, so callers must treat null as unrestricted.
		Criteria criteria = null;
		if(ServerDetailsBean.getInstance().isDistributedSetup()) {
			// The attribute's value is only tested against null; when it is present, the request's
			// access map is consulted first.
			String adminServerID= (String) clientRequestHandler.getRequest().getSession().getAttribute("adminServerAccessMap");
			if(adminServerID!=null){
				Map<String,Collection<?>> accessMap= LaUtil.getAccessMap(clientRequestHandler.getRequest().getSession());
				// A missing access map, or one with no entry for the key, leaves checkThis null
				// and falls through to the full-access check.
				Object checkThis=accessMap!=null ?accessMap.get(requestkey):null;
				if(checkThis!=null && checkThis instanceof Set){
					Set<Object> resolvedDeviceOrGroup= getResolvedDevicesOrGroupsList((Set)checkThis,clientRequestHandler,requestkey);
					// The requested set is first passed through DelegationUtil's resolve step for
					// the key, so the IN list holds the resolved IDs; for example, key HOSTID with
					// resolved IDs 5 and 7 gives HOST_ID IN (5, 7).
					criteria = new Criteria(Column.getColumn(tableName, columnName), resolvedDeviceOrGroup.toArray(new Long[resolvedDeviceOrGroup.size()]), QueryConstants.IN);
				}else if(!DelegationUtil.checkItHasFullDataAccess(clientRequestHandler)) {
					// Reached when the access map entry is not a Set, so the user's allowed IDs
					// are used instead.
					Set<Long> allowedDeviceOrGroup= getAllowedDevicesOrGroups(clientRequestHandler, requestkey);
					criteria = new Criteria(Column.getColumn(tableName, columnName),  allowedDeviceOrGroup.toArray(new Long[allowedDeviceOrGroup.size()]), QueryConstants.IN);
				}
			}else if(!DelegationUtil.checkItHasFullDataAccess(clientRequestHandler)) {
				Set<Long> allowedDeviceOrGroup= getAllowedDevicesOrGroups(clientRequestHandler, requestkey);
				criteria = new Criteria(Column.getColumn(tableName, columnName),  allowedDeviceOrGroup.toArray(new Long[allowedDeviceOrGroup.size()]), QueryConstants.IN);
			}
		}else if(!DelegationUtil.checkItHasFullDataAccess(clientRequestHandler)) {
			Set<Long> allowedDeviceOrGroup= getAllowedDevicesOrGroups(clientRequestHandler, requestkey);
			criteria = new Criteria(Column.getColumn(tableName, columnName),  allowedDeviceOrGroup.toArray(new Long[allowedDeviceOrGroup.size()]), QueryConstants.IN);
		}
		return criteria;
	}
	
	@Override
	public Criteria getDeviceCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
		// Devices are filtered on HostDetails.HOST_ID using the HOSTID key.
		return getDeviceOrGroupCriteria(clientRequestHandler, clientTableDBRequestHandler, "HostDetails", "HOST_ID", "HOSTID");
	}

	@Override
	public Criteria getGroupCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
		// Groups are filtered on HostGroup.ID using the GROUPID key.
		return getDeviceOrGroupCriteria(clientRequestHandler, clientTableDBRequestHandler, "HostGroup", "ID", "GROUPID");
	}
	
	/**
	 * The method used to obtain the allowed devices or groups for the user, 
	 * using the appropriate utility methods. 
	 * @param clientRequestHandler
	 * @param requestkey
	 * @return
	 */
	private Set<Long> getAllowedDevicesOrGroups(ClientRequestHandler clientRequestHandler, String requestkey) {
		// The key is compared case-insensitively, and any key other than HOSTID or GROUPID leaves
		// the result null.
		Set<Long> allowedDeviceOrGroup=null;
		if(requestkey.equalsIgnoreCase("HOSTID")) {
			allowedDeviceOrGroup = DelegationUtil.getAllAllowedDevices(clientRequestHandler);
		}else if(requestkey.equalsIgnoreCase("GROUPID")){
			allowedDeviceOrGroup= DelegationUtil.getAllAllowedGroups(clientRequestHandler);
		}
		return allowedDeviceOrGroup;
	}
	
	/**
	 * The method invoked to obtain the devices or groups present in the current accessMap.
	 * @param requested
	 * @param clientRequestHandler
	 * @param requestkey
	 * @return
	 */
	private Set<Object> getResolvedDevicesOrGroupsList(Set<Object> requested, ClientRequestHandler clientRequestHandler, String requestkey){
		// Uses the same key matching as getAllowedDevicesOrGroups, returning null for any other
		// key.
		Set<Object> resolvedDeviceOrGroup=null;
		if(requestkey.equalsIgnoreCase("HOSTID")) {
			resolvedDeviceOrGroup = DelegationUtil.getResolvedDeviceList(requested,clientRequestHandler);
		}else if(requestkey.equalsIgnoreCase("GROUPID")){
			resolvedDeviceOrGroup= DelegationUtil.getResolvedGroupsList(requested,clientRequestHandler); 
		}
		return resolvedDeviceOrGroup;
	}
}
