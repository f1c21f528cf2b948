/*
 * Answers whether the current request's user may act on given devices, groups or actions by
 * loading that user's UserAccessResource for the request's view. Full data access short-circuits
 * every device and group check; otherwise IDs are checked against group-derived device rights and
 * direct device rights. getViewID fills in a default view on the request handler before each
 * lookup. Lookup failures are logged and turned into false or null rather than thrown, except in
 * the UserAccessResource overloads and the ID lookups.
 */
package com.calvodex.itsf.common.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.delegation.info.BaseRoleValidatorImpl;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DelegationUtil {

private static final Logger LOGGER = Logger.getLogger(DelegationUtil.class.getName());

	public static boolean isDeviceDelegated(ClientRequestHandler requestHandler,JSONArray deviceID){
		try {
			UserAccessResource access  = UserAccessResource.getUserAccessResource(requestHandler.getUserID(),getViewID(requestHandler));
			// A device passes if the user has full data access, or if either the group-based
			// device info or the direct device role info accepts the array.
			if(access.checkItHasFullDataAccess() || access.getGroupRoleInfo().getDeviceInfo().isValid(deviceID) || access.getDeviceRoleInfo().isValid(deviceID)){
				return true;
			}
			return false;
		} catch (Exception e) {
			LOGGER.severe("Exception thrown on trying to get userAccessResource: " + e.getMessage());
			return false;
		}
	}
	
	public static boolean isDeviceDelegated(ClientRequestHandler requestHandler,Iterator<Long> deviceID){
		try {
			UserAccessResource access  = UserAccessResource.getUserAccessResource(requestHandler.getUserID(),getViewID(requestHandler));
			// The casts reach the BaseRoleValidatorImpl overload that takes an Iterator; an
			// implementation of another type makes the cast throw, which is caught below and gives
			// false.
			if(access.checkItHasFullDataAccess() || ((BaseRoleValidatorImpl) access.getGroupRoleInfo().getDeviceInfo()).isValid(deviceID) || ((BaseRoleValidatorImpl) access.getDeviceRoleInfo()).isValid(deviceID)){
				return true;
			}
			return false;
		} catch (Exception e) {
			LOGGER.severe("Exception thrown on trying to get userAccessResource: " + e.getMessage());
			return false;
		}
	}
	
	public static boolean isGroupDelegated(ClientRequestHandler requestHandler,JSONArray groupID){
		try {
			UserAccessResource access  = UserAccessResource.getUserAccessResource(requestHandler.getUserID(),getViewID(requestHandler));
			// Groups are checked only against the group role info; no device rights are consulted.
			if(access.checkItHasFullDataAccess() || access.getGroupRoleInfo().isValid(groupID)){
				return true;
			}
			return false;
		} catch (Exception e) {
			LOGGER.severe("Exception thrown on trying to get userAccessResource: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Filters the caller's set in place and returns that same set, so the caller's set loses
	 * disallowed IDs; with full access it is returned untouched, and null is returned if any step
	 * throws.
	 */
	public static Set<Object> getResolvedDeviceList(Set<Object> requested, ClientRequestHandler clientRequestHandler) {

		try {
			UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(clientRequestHandler.getUserID(),getViewID(clientRequestHandler));
			if(userAccessResource.checkItHasFullDataAccess()) {
				return requested;
			}
			Set<Long> allowed = userAccessResource.getAllAllowedDevices();
			Iterator<Object> itr = requested.iterator();
			while(itr.hasNext()){
				// Elements are compared through toString, so a String "42" and a Long 42 both
				// match allowed ID 42; a non-numeric element throws NumberFormatException, caught
				// below, and entries already removed stay removed.
				Long id = Long.valueOf(itr.next().toString());
				if(!allowed.contains(id)){
					itr.remove();
				}
			}
			return requested;
		} catch (Exception e) {
			LOGGER.severe("Exception thrown on trying to get userAccessResource: " + e.getMessage());
			return null;
		}
		
	}

	public static Set<Object> getResolvedGroupsList(Set<Object> requested, ClientRequestHandler clientRequestHandler) {
		try {
			UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(clientRequestHandler.getUserID(),getViewID(clientRequestHandler));
			if(userAccessResource.checkItHasFullDataAccess()){
				return requested;
			}
			// Here the allowed set comes from the resource's getAllAllowedGroups, whereas
			// getAllAllowedGroups below reads the group role info directly.
			Set<Long> allowed = userAccessResource.getAllAllowedGroups();
			Iterator<Object> itr = requested.iterator();
			while(itr.hasNext()){
				Long id = Long.valueOf(itr.next().toString());
				if(!allowed.contains(id)){
					itr.remove();
				}
			}
			return requested;
		} catch (Exception e) {
			LOGGER.severe("Exception thrown on trying to get userAccessResource: " + e.getMessage());
			return null;
		}
	}
	
	public static boolean isDeviceDelegated(ClientRequestHandler requestHandler,Long... deviceID){
		try {
			UserAccessResource access  = UserAccessResource.getUserAccessResource(requestHandler.getUserID(),getViewID(requestHandler));
			// Same rule as the JSONArray overload, applied to the varargs IDs.
			if(access.checkItHasFullDataAccess() || access.getGroupRoleInfo().getDeviceInfo().isValid(deviceID) || access.getDeviceRoleInfo().isValid(deviceID)){
				return true;
			}
			return false;
		} catch (Exception e) {
			LOGGER.severe("Exception thrown on trying to get userAccessResource: " + e.getMessage());
			return false;
		}
	}
	/**
	 * Returns null, not an empty set, when the access lookup fails.
	 */
	public static Set<Long> getAllAllowedDevices(ClientRequestHandler requestHandler){
		try {
			return UserAccessResource.getUserAccessResource(requestHandler.getUserID(),getViewID(requestHandler)).getAllAllowedDevices();
		} catch (Exception e) {
			LOGGER.severe("Exception thrown on trying to get userAccessResource: " + e.getMessage());
			return null;
		}
	}
	public static boolean isGroupDelegated(ClientRequestHandler requestHandler,Long... groupID){
		try {
			UserAccessResource access  = UserAccessResource.getUserAccessResource(requestHandler.getUserID(),getViewID(requestHandler));
			if(access.checkItHasFullDataAccess() || access.getGroupRoleInfo().isValid(groupID)){
				return true;
			}
			return false;
		} catch (Exception e) {
			LOGGER.severe("Exception thrown on trying to get userAccessResource: " + e.getMessage());
			return false;
		}
	}
	public static Set<Long> getAllAllowedGroups(ClientRequestHandler clientRequestHandler){
		try {

			// Returns the IDs held by the group role info; unlike the other lookups, this does not
			// test for full data access first.
			return UserAccessResource.getUserAccessResource(clientRequestHandler.getUserID(),getViewID(clientRequestHandler)).getGroupRoleInfo().getGroupID();
		} catch (Exception e) {
			LOGGER.severe("Exception thrown on trying to get userAccessResource: " + e.getMessage());
			return null;
		}
	}
	public static boolean checkItHasFullDataAccess(ClientRequestHandler requestHandler){
		try {
			// A failed lookup reports false, the same as a user without full access.
			return UserAccessResource.getUserAccessResource(requestHandler.getUserID(),getViewID(requestHandler)).checkItHasFullDataAccess();
		} catch (Exception e) {
			LOGGER.severe("Exception thrown on trying to get userAccessResource: " + e.getMessage());
			return false;
		}
	}

	/**
	 * These overloads take an already loaded resource and do no exception handling, so failures
	 * propagate to the caller.
	 */
	public static Set<Long> getAllAllowedDevices(UserAccessResource userAccessResource) {
		return userAccessResource.getAllAllowedDevices();
	}

	public static Set<Long> getAllAllowedGroups(UserAccessResource userAccessResource){
		return userAccessResource.getGroupRoleInfo().getGroupID();
	}

	public static boolean checkItHasFullDataAccess(UserAccessResource userAccessResource){
		return userAccessResource.checkItHasFullDataAccess();
	}

	public static Long getActionID(String actionName) throws DataAccessException {
		// Fetches ADSActions rows under a criterion on ACTION_NAME with actionName and returns the
		// first row's ACTION_ID, or -1 when nothing is found.
		DataObject dataObject = PersistenceHandler.getPersistence().get("ADSActions", new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"),actionName,0));
		if(!dataObject.isEmpty()) {
			return (Long) dataObject.getFirstRow("ADSActions").get("ACTION_ID");
		}
		return -1L;
	}

	public static Criteria getInstallationCriteria() {

		// The criteria come from the delegation implementation supplied by ImplProvider.
		return ImplProvider.getDelegationImpl().getInstallationCriteria();
	}

	public static Long getAPIId(String apiName) throws DataAccessException {
		// Combines criteria on the current product ID and the API name; -1 is returned when no
		// ADSProductAPIs row satisfies them.
		Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), CommonUtil.getProductId(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0));
		DataObject dataObject = PersistenceHandler.getPersistence().get("ADSProductAPIs", criteria);
		if(!dataObject.isEmpty()) {
			return (Long) dataObject.getFirstRow("ADSProductAPIs").get("API_ID");
		}
		return -1L;
	}
	public static Long getViewID(ClientRequestHandler requestHandler){
		// A null or default view ID on the handler is replaced by the delegation implementation's
		// default, so the handler itself is changed and later calls reuse that value.
		if (requestHandler.getViewID() == null || requestHandler.getViewID() == RoleInfoUtil.DEFAULT_VIEW_ID) {
			requestHandler.setViewID(ImplProvider.getDelegationImpl().getDefaultViewID(requestHandler));
		}
		return requestHandler.getViewID();
	}

	public static Boolean isActionAllowed(Long userId,String actionName) {
		// Defaults isAllowedOnDemo to false, so actions are denied in demo mode.
		return  isActionAllowed(userId,actionName,false);
	}

	public static Boolean isActionAllowed(Long userId,String actionName,Boolean isAllowedOnDemo) {
		Boolean result  = false;
		try {
			// In demo mode the check runs only when isAllowedOnDemo is true; otherwise the result
			// stays false. A null isAllowedOnDemo throws during unboxing, is caught, and also
			// yields false.
			if(isAllowedOnDemo || !CommonUtil.isDemo()) {
				result = UserAccessResource.getUserAccessResource(userId).isValidAction(actionName);
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in DelegationUtil.isActionAllowed ",e );
		}
		return result;
	}
}
