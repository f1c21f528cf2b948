/*
 * Adds helpers to the shared delegation utility that narrow requested device and group IDs to
 * those a user's UserAccessResource allows, and that choose a group ID for a device category. A
 * user with full data access bypasses every filter. The filters change the passed set in place and
 * return that same set.
 */
package com.calvodex.ela.server.common.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class DelegationUtil extends com.calvodex.itsf.common.delegation.DelegationUtil {

	private static final Logger LOGGER = Logger.getLogger(DelegationUtil.class.getName());

	/**
	 * ELARoleAdapter compares ADSActions PRIORITY against these two values in its action query.
	 */
	public static final Long[] VIEW_EXCLUDED_ACTION_PRIORITIES = new Long[]{-1L,99L};


	/**
	 * Full access returns the category default. Otherwise, if the allowed groups include that
	 * default it is returned, else the first group in set iteration order. Example: allowed {4, 9}
	 * with category default 9 returns 9. A null or empty allowed set falls through to the global
	 * default.
	 */
	public static long getGroupID(DeviceCategory deviceCategory , UserAccessResource resource){

		if(resource.checkItHasFullDataAccess()){
			return deviceCategory.getDefaultGroupID();
		}else{
			Set<Long> groupIDCollection = resource.getAllAllowedGroups();
			if(groupIDCollection != null && groupIDCollection.size()>0){
				if(groupIDCollection.contains(deviceCategory.getDefaultGroupID())){
					return deviceCategory.getDefaultGroupID();
				}else{
					// Which element comes first depends on the Set implementation's iteration
					// order.
					return groupIDCollection.iterator().next();
				}
			}

		}
		// Reached only for a user without full access whose allowed groups are null or empty.
		LOGGER.info("Returning Default groupID for user : "+resource.getUserID() + "  view : "+resource.getViewID() + "  Category : "+deviceCategory +"");
		return DeviceGroupUtil.getDefaultGroupID();
	}



	/**
	 * Reads every HOST_ID in HostDetails with no per-user filter; an empty table gives an empty
	 * array.
	 */
	private static Long[] getAllAdminUserDevices() throws DataAccessException {
		ArrayList<Long> resList = new ArrayList<Long>();
		SelectQueryImpl getAllDeviceID = new SelectQueryImpl(Table.getTable("HostDetails"));
		getAllDeviceID.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
		DataObject devicesDO = PersistenceDBUtil.getPersistence().get(getAllDeviceID);
		if(!devicesDO.isEmpty()){
			Iterator<?> deviceItr = devicesDO.getRows("HostDetails");
			while(deviceItr.hasNext()){
				Row rRow = (Row)deviceItr.next();
				resList.add((Long)rRow.get("HOST_ID"));
			}
		}
		return resList.toArray(new Long[resList.size()]);
	}


	/**
	 * Removes disallowed IDs through the iterator, so requested must be mutable. Example:
	 * requested {"5", 7L} with allowed {5} leaves {"5"}.
	 */
	public static Set<Object> getResolvedDeviceList(Set<Object> requested , UserAccessResource userAccessResource){
		if(userAccessResource.checkItHasFullDataAccess()){
			return requested;
		}
		Set<Long> allowed = userAccessResource.getAllAllowedDevices();

		Iterator<Object> itr = requested.iterator();
		while(itr.hasNext()){
			// Going through toString lets String and numeric elements be compared with the Long
			// set; a non-numeric element throws NumberFormatException.
			Long id = Long.valueOf(itr.next().toString());
			if(!allowed.contains(id)){
				itr.remove();
			}
		}
		return requested;
	}

	/**
	 * Same in-place filtering as getResolvedDeviceList, checked against the allowed groups instead
	 * of devices.
	 */
	public static Set<Object> getResolvedGroupsList(Set<Object> requested , UserAccessResource userAccessResource){
		if(userAccessResource.checkItHasFullDataAccess()){
			return requested;
		}
		Set<Long> allowed = userAccessResource.getAllAllowedGroups();

		Iterator<Object> itr = requested.iterator();
		while(itr.hasNext()){
			Long id = Long.valueOf(itr.next().toString());
			if(!allowed.contains(id)){
				itr.remove();
			}
		}
		return requested;
	}

}
