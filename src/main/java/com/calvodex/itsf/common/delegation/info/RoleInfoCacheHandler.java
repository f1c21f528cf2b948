/*
 * Caches DynamicResourceInfo under the cache key DYNAMIC_RESOURCE_CACHE as a two-level map from
 * user ID to view ID to info. getDynamicResource reads through: on a miss it loads via
 * DynamicResourceActions, stores the result and writes the whole map back. The remove methods drop
 * one view, one user or the whole cache so the next read rebuilds it.
 */
package com.calvodex.itsf.common.delegation.info;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class RoleInfoCacheHandler {

    private static final Logger LOGGER = Logger.getLogger(RoleInfoCacheHandler.class.getName());
    
    @SuppressWarnings("unchecked")
    static DynamicResourceInfo getDynamicResource(Long userID, Long viewID) throws DataAccessException {
        try {
        	//userRolesMap = userID vs view info map.
        	//userRoles = view ID vs role info map.
            Map<Long, Map<Long, DynamicResourceInfo>> userRolesMap = null;
            Map<Long, DynamicResourceInfo> userRoles = null;
            DynamicResourceInfo roleInfo = null;
            // The cast requires the cached value to be a HashMap; any other type throws
            // ClassCastException, which is logged and rethrown below.
            userRolesMap = (HashMap<Long, Map<Long, DynamicResourceInfo>>)CacheHandler.get("DYNAMIC_RESOURCE_CACHE");
            if(userRolesMap != null) {			//Get the role info for the given user id , view id
            	userRoles = userRolesMap.get(userID);
                if(userRoles != null) {
                	roleInfo = userRoles.get(viewID);
                }
            }
            // A null result from getRole is also stored, but because null is treated as a miss
            // here, that user and view is reloaded on every call.
            if (roleInfo == null) {
            	LOGGER.info("roleInfo is still null");
            	if(userRoles == null){
            		userRoles = new HashMap<>();
                }
                if (userRolesMap == null) {
                	userRolesMap = new HashMap<>();
                }
                roleInfo = checkAndGetDynamicResource(userID, viewID);
                // The nested maps are changed in place, then the outer map is put back so the
                // cache holds the updated structure.
                userRoles.put(viewID, roleInfo);
                userRolesMap.put(userID, userRoles);
                CacheHandler.put("DYNAMIC_RESOURCE_CACHE", userRolesMap);	//UserRole Map is updated to cache.
            }
            return roleInfo;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    private static DynamicResourceInfo checkAndGetDynamicResource(Long userID, Long viewID) throws DataAccessException {
        DataObject dobj = DynamicResourceActions.getTechnicianDynamicResource(userID, viewID);
        LOGGER.fine("Dynamic resource reinitialize called for user : " + userID + "  viewid : " + viewID);

        return DynamicResourceInfo.getRole(dobj);
    }

    @SuppressWarnings("unchecked")
    static void removeDynamicResource(Long userId, Long clientViewid){
        Map<Long, Map<Long, DynamicResourceInfo>> userRolesMap = (HashMap<Long, Map<Long, DynamicResourceInfo>>)CacheHandler.get("DYNAMIC_RESOURCE_CACHE");
        if(userRolesMap != null) {
        	Map<Long, DynamicResourceInfo> userRoles = userRolesMap.get(userId);
            if(userRoles != null){
            	// Only the view entry goes; the user's inner map stays, even when it becomes
            	// empty.
            	userRoles.remove(clientViewid);
                CacheHandler.put("DYNAMIC_RESOURCE_CACHE", userRolesMap);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void removeDynamicResource(Long userId) {
        Map<Long, Map<Long, DynamicResourceInfo>> userRolesMap = (HashMap<Long, Map<Long, DynamicResourceInfo>>)CacheHandler.get("DYNAMIC_RESOURCE_CACHE");
        if(userRolesMap != null) {
        	userRolesMap.remove(userId);
            CacheHandler.put("DYNAMIC_RESOURCE_CACHE", userRolesMap);
        }
    }

    /**
     * Drops every user and view, so each later getDynamicResource call reloads from the
     * DataObject.
     */
    public static void removeAllDynamicResource() {
        CacheHandler.removeCache("DYNAMIC_RESOURCE_CACHE");
    }

}
