/*
 * Builds query criteria, plus the default sort and search columns, for device tables from the
 * parameters of an Ember table request. getDeviceFilterCriteria reads optional request keys and
 * folds each matching condition into one criteria through CommonUtil.getCombinedCriteria. It hands
 * dashboard status and OS category filtering to two private helpers.
 * getDeviceCriteriaFromUserResource and checkISAllowedDeviceList limit results to the devices
 * DelegationUtil allows the requesting user. All methods are static and keep no state, and several
 * return null when no condition applies.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.LaUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeviceBasedFilters
{
	
	
	/**
	 * Uses the Hosts DISPLAY_NAME column, the same column getDefaultSearchColumn returns, so
	 * sorting and searching work on one field.
	 */
	public static SortColumn getDefaultSortColumn()
	{
		return new SortColumn(Column.getColumn("Hosts", "DISPLAY_NAME"), true);
	}
	
	public static Column getDefaultSearchColumn()
	{
		return Column.getColumn("Hosts", "DISPLAY_NAME");
	}

	/**
	 * Every filter is opt-in: the result starts as null and a condition is added only when its
	 * request key is present, so a request carrying none of these keys yields null.
	 */
	public static Criteria getDeviceFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
	{
		Criteria criteria = null;
		// DEVICE_TYPE carries a dashboard status word (ENABLED, DISABLED, ACTIVE or INACTIVE); any
		// other value makes the helper return null.
		Object dashBoard = requestHandler.getOptObject("DEVICE_TYPE", null);
		if (dashBoard != null)
		{
			criteria = CommonUtil.getCombinedCriteria(criteria, dashBoardFilterBasedonStatus(dashBoard.toString()));
		}

		Object localDeviceFlag = requestHandler.getOptObject("GET_LOCAL_DEVICE", null);
		// Boolean.valueOf on the string form turns the flag on only for the text true in any case;
		// values such as 1 or yes leave it off.
		if ((localDeviceFlag != null) && Boolean.valueOf(localDeviceFlag.toString()))
		{
			criteria = CommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), Integer.valueOf(0), 0));
		}

		Object unknonwDevice = requestHandler.getOptObject("SKIP_UNKNOWN_DEVICE", null);
		if ((unknonwDevice != null) && Boolean.valueOf(unknonwDevice.toString()))
		{
			// Each excluded category gets its own criterion, so a device is dropped if its TYPE
			// matches any one of these four categories.
			criteria = CommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.UNKNOWN.getCategoryName(), 1));
			criteria = CommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.EXTENDED_APPL_WINDOWS.getCategoryName(), 1));
			criteria = CommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.EXTENDED_APPL_SYSLOG.getCategoryName(), 1));
			criteria = CommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.UNKNOWNCATEGORY.getCategoryName(), 1));
		}
		
		// The default "false" makes parseBoolean read false when the key is absent, so cloud
		// sources are kept unless the request asks to skip them.
		if (Boolean.parseBoolean(requestHandler.getOptObject("SKIP_CLOUD_SOURCE", "false").toString())) {
			// The supported platforms arrive as one comma-separated string, and each piece is
			// excluded as a TYPE value exactly as split, without trimming; for example "A,B" adds
			// two exclusions, one for A and one for B.
			String[] cloudSources = PropertyHandler.getInstance().getSupportedCloudPlatforms().split(",");
			for (String cloudType:cloudSources) {
				criteria = CommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "TYPE"), cloudType, 1));
			}
		}
		
		if (Boolean.parseBoolean(requestHandler.getOptObject("SKIP_ATA_SOURCE", "false").toString())) {
			// Excludes only the threat category; every other TYPE passes this step.
			criteria = CommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.THREAT.getCategoryName(), 1));
		}

		Object osType = requestHandler.getOptObject("OS_TYPE", null);
		Object subType = requestHandler.getOptObject("CATEGORY_TYPE", null);
		Object categoryID = requestHandler.getOptObject("CATEGORY_ID", null);

		// CATEGORY_TYPE and CATEGORY_ID take effect only when OS_TYPE is present, because they are
		// passed only to the category helper.
		if (osType != null)
		{
			criteria = CommonUtil.getCombinedCriteria(criteria, deviceManagementFilterBasedOnCategory(categoryID,osType.toString(), subType));
		}
		
		return criteria;
	}
	
	/**
	 * Maps a dashboard status word to a criteria. The match is case-sensitive, and an unmatched
	 * word returns null. ENABLED and DISABLED test the same LOG_COLLECTION_STATUS value with
	 * opposite comparators.
	 */
	private static Criteria dashBoardFilterBasedonStatus(String deviceStatus)
	{
		Criteria criteria = null;
		switch (deviceStatus)
		{
			case "ENABLED":
				criteria = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), Integer.valueOf(LogCollectionStatus.DISABLED.getStatus()), 1);
				break;
			case "DISABLED":
				criteria = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), Integer.valueOf(LogCollectionStatus.DISABLED.getStatus()), 0);
				break;
			case "ACTIVE":
				// Collection enabled, no failed or stopped collector state, and host status OK
				criteria = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), Integer.valueOf(LogCollectionStatus.DISABLED.getStatus()), 1);
				// The collector status conditions are chained with and, so matching any one
				// excluded status removes the host. They reference ELALogCollectors, so they
				// resolve only in a query that joins that table.
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.INSTALLFAILED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.CRASHED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.UPGRADEFAILED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.UPGRADEFAILEDACESSDENIED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.UPGRADEFAILEDNETWORKERROR.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.INSTALLFAILEDACCESSDENIED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.INSTALLFAILEDRPCFAILED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.STOPSCHEDULED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.STOPACTIONSTARTED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.START_MANUAL.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.RESTART_MANUAL.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.STOPPED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.STOP_MANUAL.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.AGENT_ALREADY_INSTALLED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.AUDIT_SERVICE_UNAVAILABLE.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.ACL_PACKAGE_UNAVAILABLE.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.ACCESS_RESTRICTION_SELINUX.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.SSH_CONNECTION_FAILURE.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.MANUAL_INSTALL.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.PLATFORM_NOT_SUPPORTED.getStatus()), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "STATUS"), Long.valueOf(BaseStatusCode.getBaseStatusCode(0).getOrgStatusCode()), 0));
				break;
			case "INACTIVE":
				criteria = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), Integer.valueOf(LogCollectionStatus.DISABLED.getStatus()), 0);
				// INACTIVE uses or: a host qualifies if collection is disabled or its host status
				// differs from the code ACTIVE requires. This case does not look at collector
				// statuses.
				criteria = criteria.or(new Criteria(Column.getColumn("HostDetails", "STATUS"), Long.valueOf(BaseStatusCode.getBaseStatusCode(0).getOrgStatusCode()), 1));
				break;
		}
		return criteria;
	}
	
	/**
	 * osType is compared case-insensitively. WINDOWS starts from a TYPE filter and may narrow it
	 * by domain or workgroup. SYSLOG gets DeviceUtil's syslog criteria, and any other value gets
	 * DeviceUtil's other-devices criteria.
	 */
	private static Criteria deviceManagementFilterBasedOnCategory(Object id,String osType,Object subType)
	{
		Criteria crit = null;

		if ((osType != null) && (osType.toString().equalsIgnoreCase("WINDOWS")))
		{
			crit = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
			if ((subType != null) && (id !=null))
			{
				String subtypeString = subType.toString();
				// id may arrive as a Long or as text; text is parsed from its string form, so a
				// non-numeric value throws NumberFormatException.
				Long categoryID = (id instanceof Long) ? (Long) id : Long.valueOf(id.toString());
				// A non-positive ID, for example 0, skips narrowing and leaves only the Windows
				// TYPE filter.
				if (categoryID > 0L)
				{
					// Only DOMAIN (in any case) selects DOMAIN_ID; every other subtype is treated
					// as a workgroup. For example, subType "domain" with id "12" adds a DOMAIN_ID
					// criterion on 12.
					if (subtypeString.equalsIgnoreCase("DOMAIN"))
					{
						crit = crit.and(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), categoryID, 0);
					}
					else
					{
						crit = crit.and(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), categoryID, 0);
					}
				}
			}
		}
		else
		{
			// osType is non-null here because the only caller passes osType.toString().
			if (osType.equalsIgnoreCase("SYSLOG"))
			{
				crit = DeviceUtil.getSyslogCriteria();
			}
			else
			{
				crit = DeviceUtil.getOtherDevicesCriteria();
			}
		}

		return crit;
	}

	/**
	 * Restricts tableName.columnName to device IDs. When requestkey is present, the requested IDs
	 * are used, cut down to the user's allowed devices unless the user has full data access.
	 * Without that key, only users lacking full access are restricted, and in a distributed setup
	 * a session access map can supply the device set instead. A full-access user with no request
	 * key gets null.
	 */
	public static Criteria getDeviceCriteriaFromUserResource(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, String tableName, String columnName, String requestkey)
	{
		Criteria criteria = null;

		if (requestHandler.containsParameter(requestkey))
		{
			// Copied into a new HashSet so retainAll can drop IDs outside the user's delegation
			// without altering the collection returned by the handler.
			Set<Object> set = new HashSet(requestHandler.getCustomValues(requestkey, tableName, columnName, true));

			if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler))
			{
				Set<Long> allowedDevice = DelegationUtil.getAllAllowedDevices(elarequestHandler);
				// retainAll compares with equals, so a requested value survives only if it equals
				// one of the Long device IDs. If none survive, the criteria is built over an empty
				// array.
				set.retainAll(allowedDevice);
			}

			criteria = new Criteria(Column.getColumn(tableName, columnName), set.toArray(new Object[set.size()]), 8);
		}
		else
		{
			if (ServerDetailsBean.getInstance().isDistributedSetup())
			{
				// Whether this session attribute is present decides if the session's access map is
				// consulted.
				String adminServerID = (String) elarequestHandler.getSessionAttribute("adminServerAccessMap");

				if (adminServerID != null)
				{
					Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(elarequestHandler.getSession());
					// The access map is keyed by column name; a Set entry for this column takes
					// the place of the generic delegation lookup.
					Object checkThis = (accessMap != null) ? (Object) accessMap.get(columnName) : (Object) null;

					if ((checkThis != null) && (checkThis instanceof Set))
					{
						// This branch applies the resolved set without checking for full data
						// access, so even a full-access user is restricted to it.
						Set<Object> allowedDevice = DelegationUtil.getResolvedDeviceList((Set) checkThis, elarequestHandler);
						criteria = new Criteria(Column.getColumn(tableName, columnName), allowedDevice.toArray(new Long[allowedDevice.size()]), 8);
					}
					else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler))
					{
						Set<Long> allowedDevice = DelegationUtil.getAllAllowedDevices(elarequestHandler);
						criteria = new Criteria(Column.getColumn(tableName, columnName), allowedDevice.toArray(new Long[allowedDevice.size()]), 8);
					}
				}
				else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler))
				{
					Set<Long> allowedDevice = DelegationUtil.getAllAllowedDevices(elarequestHandler);
					criteria = new Criteria(Column.getColumn(tableName, columnName), allowedDevice.toArray(new Long[allowedDevice.size()]), 8);
				}
			}
			else if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler))
			{
				Set<Long> allowedDevice = DelegationUtil.getAllAllowedDevices(elarequestHandler);
				criteria = new Criteria(Column.getColumn(tableName, columnName), allowedDevice.toArray(new Long[allowedDevice.size()]), 8);
			}
		}
		return criteria;
	}

	/**
	 * Returns true when requestKey is absent, since the null default skips the check. Otherwise it
	 * returns true only if DelegationUtil reports the single requested device as delegated to the
	 * user.
	 */
	public static boolean checkISAllowedDeviceList(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler,String requestKey)
	{
		boolean verified = true;
		Object deviceID = requestHandler.getOptLong(requestKey, null);
		if (deviceID != null && !DelegationUtil.isDeviceDelegated(elarequestHandler, new Long[]
		{ (Long) deviceID }))
		{
			verified = false;
		}
		return verified;
	}

}
