/*
 * Resolves delegation data for role checks: some methods query persistence tables directly, others
 * pass straight through to the implementation returned by ImplProvider.getDelegationImpl().
 * getActionTypeID and getCommonActionsDo build queries on the ADSActionTypes and ADSActions
 * tables. isTableAccessible combines a cached map from UI table id to action ids with a
 * UserAccessResource to decide access. hasAccessForAction and isTableAccessible turn every
 * exception into false, so callers see a denial rather than an error.
 */
package com.calvodex.itsf.common.delegation.info;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class RoleInfoUtil {
	private static final Logger LOGGER = Logger.getLogger(RoleInfoUtil.class.getName());
    /**
     * UserAccessResource uses this as the view id when no client view is given, and
     * removeDefaultViewCache uses it as the cache key, so both paths depend on the same value.
     */
    public static final Long DEFAULT_VIEW_ID = (long) -1;
	@Deprecated
	public static final String SYSTEM_GENERATED_VIEWNAME = "All Devices";
	@Deprecated
	public static final String FULL_ACCESS_IDENTITY = "1=1";

	/**
	 * Returns TYPE_ID of the first ADSActionTypes row whose TYPE_NAME matches; when no row matches
	 * it throws a status code instead of returning null.
	 */
	public static Long getActionTypeID(String actionTypeName) throws DataAccessException, BaseStatusCode {
		DataObject dataObject = PersistenceHandler.getPersistence().get("ADSActionTypes", new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), actionTypeName, 0));
		if (!dataObject.isEmpty()) {
			Row actionTypeRow = dataObject.getFirstRow("ADSActionTypes");
			return (Long) actionTypeRow.get("TYPE_ID");
		}
		throw BaseStatusCode.getBaseStatusCode(7427);
	}

	public static JSONArray getAllowedTabs(Long userId) throws DataAccessException, BaseStatusCode {
		return ImplProvider.getDelegationImpl().getAllowedTabs(userId);
	}

	public static JSONArray getAllowedEmberPaths(Long userId) throws DataAccessException {
		return ImplProvider.getDelegationImpl().getAllowedEmberPaths(userId);
	}

	public static Long getAdministratorRoleId() {
		return ImplProvider.getDelegationImpl().getAdministratorRoleId();
	}

	public static Long getOperatorRoleId() {
		return ImplProvider.getDelegationImpl().getOperatorRoleId();
	}

	public static Long getGuestRoleId() {
		return ImplProvider.getDelegationImpl().getGuestRoleId();
	}

	public static boolean isNonDefaultRole(Long roleId) {
		return ImplProvider.getDelegationImpl().isNonDefaultRole(roleId);
	}

	/**
	 * Fetches the action named COMMON_ACTIONS_FOR_ALL together with its rows in the ember-resource
	 * mapping, ember-resource and API mapping tables, selecting all columns so the returned
	 * DataObject holds rows from each joined table.
	 */
	public static DataObject getCommonActionsDo() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));

		selectQuery.addJoin(new Join("ADSActions", "ADSActionVsEmberResource",
				new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2));

		selectQuery.addJoin(new Join("ADSActionVsEmberResource", "ADSEmberResource",
				new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

		selectQuery.addJoin(new Join("ADSActions", "ADSActionVsAPI",
				new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2));

		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		Criteria actionCriteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "COMMON_ACTIONS_FOR_ALL", 0);

		selectQuery.setCriteria(actionCriteria);
		return PersistenceHandler.getPersistence().get(selectQuery);
	}

	public static String getTranslatedText(String key, Locale locale) {
		return ImplProvider.getDelegationImpl().getTranslatedText(key, locale);
	}
	
	/**
	 * Returns true when the user may run at least one action mapped to the given UI table; an
	 * unmapped table id, an empty action set or any exception gives false.
	 */
	public static boolean isTableAccessible(UserAccessResource userAccessResource, Integer tableID) {
		Map<Integer, Set<Long>> tableIdVsActionIds;

		try {
			tableIdVsActionIds = (Map<Integer, Set<Long>>)CacheHandler.get("TABLEID_VS_ACTIONIDS");
			// The map is built lazily from the table named by the delegation implementation and
			// then cached; an empty map counts as missing, so with no mapping rows the table is
			// read again on every call.
			if (tableIdVsActionIds == null || tableIdVsActionIds.isEmpty()) {
				tableIdVsActionIds = new HashMap<>();
				String actionVsUITableName = ImplProvider.getDelegationImpl().getActionVsUITableName();
				DataObject actionTableObj = PersistenceHandler.getPersistence().get(actionVsUITableName, (Criteria)null);
				Iterator iterator = actionTableObj.getRows(actionVsUITableName);
				while(iterator.hasNext()) {
					Row entry = (Row)iterator.next();
					Long tableId = (Long)entry.get("TABLE_ID");
					// TABLE_ID is read as a Long but the key is its int value. A Long key would
					// never equal the Integer tableID passed to containsKey.
					Set<Long> actionList = tableIdVsActionIds.computeIfAbsent(tableId.intValue(), k -> new HashSet<>());
					actionList.add((Long)entry.get("ACTION_ID"));
				}
				CacheHandler.put("TABLEID_VS_ACTIONIDS", tableIdVsActionIds);
			}
			if (tableIdVsActionIds.containsKey(tableID)) {
				Set<Long> actionSet = tableIdVsActionIds.get(tableID);
				Iterator iterator = actionSet.iterator();
				Long action;
				// Walks the table's actions and stops at the first one isValidAction accepts; for
				// example with actions {5, 9} where only 9 is allowed, the loop returns true once
				// it reaches 9.
				do {
					if (!iterator.hasNext()) {
						return false;
					}
					action = (Long)iterator.next();
				} while(!userAccessResource.isValidAction(action));
				return true;
			}
			return false;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred at isTableAccessible: ", e);
			return false;
		}
	}

	/**
	 * Any failure, such as the user's access resource not loading or the action name not
	 * resolving, yields false.
	 */
	public static boolean hasAccessForAction(Long userId,String actionName){
		try {
			return UserAccessResource.getUserAccessResource(userId).isValidAction(actionName);
		}
		catch (Exception e){
			return false;
		}
	}
}
