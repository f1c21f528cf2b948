/*
 * Represents one user's access for one view by pairing a static delegation object, which answers
 * action, role and API checks, with a dynamic resource from RoleInfoCacheHandler, which answers
 * group, device and full-access questions. Instances come only from the getUserAccessResource
 * factories, and the static remove methods clear the cached data these instances are built from.
 */
package com.calvodex.itsf.common.delegation.info;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.delegation.role.UserDelegationObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.delegation.DelegationUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAccessResource {

	private long userID = -1;
	private long viewID = -1;

	private UserDelegationObject staticRoleINfo = null;
	private DynamicResourceInfo dynamicRoleINfo = null;

	private static final Logger LOGGER = Logger.getLogger(UserAccessResource.class.getName());

	/**
	 * Every failure while loading, and a null dynamic resource, surfaces as the same status code,
	 * so a constructed instance always holds a non-null dynamic resource.
	 */
	private UserAccessResource(long userid, long viewid) throws DataAccessException, BaseStatusCode {
		userID = userid;
		viewID = viewid;
		try {
			staticRoleINfo = UserDelegationObject.getUserDelegationObject(userID);
			dynamicRoleINfo = RoleInfoCacheHandler.getDynamicResource(userID, viewID);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE,"Exception at UserAccessResource(long userid, long viewid): ", exp);
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
		if(dynamicRoleINfo == null){
			LOGGER.log(Level.SEVERE,"dynamicRoleInfo null");
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
	}

	/**
	 * Uses DEFAULT_VIEW_ID as the view and maps any exception to one status code, so the distinct
	 * status code the two-argument form raises for a DataAccessException is replaced here.
	 */
	public static UserAccessResource getUserAccessResource(Long userId) throws BaseStatusCode {
		try{
			return UserAccessResource.getUserAccessResource(userId, RoleInfoUtil.DEFAULT_VIEW_ID);
		}catch (Exception exp){
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
	}

	/**
	 * A null clientViewid falls back to DEFAULT_VIEW_ID, so passing null and passing
	 * DEFAULT_VIEW_ID give the same view.
	 */
	public static UserAccessResource getUserAccessResource(Long userId, Long clientViewid) throws BaseStatusCode {
		try {
			if (clientViewid != null) {
				return new UserAccessResource(userId, clientViewid);
			}
			return new UserAccessResource(userId, RoleInfoUtil.DEFAULT_VIEW_ID);
		} catch (DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	public static void removeCache(Long userId, Long clientViewid){
		RoleInfoCacheHandler.removeDynamicResource(userId,clientViewid);
	}

	public static void removeUserCache(Long userId){
		RoleInfoCacheHandler.removeDynamicResource(userId);
	}

	/**
	 * Same as removeCache with DEFAULT_VIEW_ID; these cache methods touch only the dynamic
	 * resource, while the static delegation object is cleared by removeUserStaticCache.
	 */
	public static void removeDefaultViewCache(Long userId){
		RoleInfoCacheHandler.removeDynamicResource(userId, RoleInfoUtil.DEFAULT_VIEW_ID);
	}

	public static void removeAllCache(){
		RoleInfoCacheHandler.removeAllDynamicResource();
	}

	public static void removeUserStaticCache(Long userId) {
		UserDelegationObject.removeDelegationObject(userId);
	}

	public long getUserID() {
		return userID;
	}

	public long getViewID() {
		return viewID;
	}

	public GroupRoleInfo getGroupRoleInfo() {
		return dynamicRoleINfo.getGroupInfo();
	}

	public DeviceRoleInfo getDeviceRoleInfo() {
		return dynamicRoleINfo.getDeviceRoleInfo();
	}

	public boolean checkItHasFullDataAccess() {
		return dynamicRoleINfo.isFullAccess();
	}

	/**
	 * Builds a fresh set as the union of devices reached through the user's groups and devices
	 * assigned directly, skipping either source when it is null; for example group devices {1, 2}
	 * and direct devices {2, 3} give {1, 2, 3}.
	 */
	public Set<Long> getAllAllowedDevices() {
		Set<Long> requested = new HashSet<>();
		DeviceRoleInfo info = getGroupRoleInfo().getDeviceInfo();
		if (info != null) {
			requested.addAll(info.getDeviceID());
		}
		info = getDeviceRoleInfo();
		if (info != null) {
			requested.addAll(info.getDeviceID());
		}
		return requested;
	}

	public Set<Long> getAllAllowedGroups() {
		return getGroupRoleInfo().getGroupID();
	}

	/**
	 * Resolves the name to an action id through DelegationUtil, then applies the same check as the
	 * id overload.
	 */
	public boolean isValidAction(String actionName) throws DataAccessException {
		return isValidAction(DelegationUtil.getActionID(actionName));
	}

	public boolean isValidAction(Long actionId) {
		return staticRoleINfo.isActionAllowed(actionId);
	}

	public boolean isUserInRole(Long roleId) {
		return staticRoleINfo.isUserInRole(roleId);
	}

	public Set<Long> getAllowedActions() {
		return staticRoleINfo.getAllowedActions();
	}

	public boolean isAPIAccessible(Long apiId){
		return staticRoleINfo.isAPIAccessible(apiId);
	}

	public boolean isAPIAccessible(String apiName) throws DataAccessException {
		return isAPIAccessible(DelegationUtil.getAPIId(apiName));
	}
}
