/*
 * Manages each user's dashboard profiles, stored as UserResourceView rows whose VIEW_RESOURCE
 * holds a comma-separated list of HostGroup IDs, or "1=1" for no restriction. The listing methods
 * build left and right lists of {displayName, value} group pairs from HostGroup, limited by the
 * user's "All Devices" row and, on an admin server, by a range criteria. The add, edit, delete and
 * set-default methods write UserResourceView and keep ELADynamicResourceHandler in step. They also
 * refresh session attributes such as lastSelectedView, lastSelectedViewName and groupList. An edit
 * writes a fresh row first and then deletes the row with the old VIEW_ID.
 */
package com.calvodex.ela.server.settings.admin.general;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.config.ELADynamicResourceHandler;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.settings.util.DashboardProfilesUtil;
import com.calvodex.itsf.common.delegation.config.DynamicResourceDetails;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardProfilesManager {

	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static DashboardProfilesManager dashboardProfilesManager = null;

	private DashboardProfilesManager() {}

	/**
	 * Double-checked locking means the lock is taken only while the instance is still null, so
	 * later calls return the instance without synchronizing.
	 */
	public static DashboardProfilesManager getInstance() {
		if (dashboardProfilesManager == null) {
			synchronized (DashboardProfilesManager.class) {
				if (dashboardProfilesManager == null) {
					dashboardProfilesManager = new DashboardProfilesManager();
				}
			}
		}
		return dashboardProfilesManager;
	}

	/**
	 * Used for a new profile: every group visible under the user's "All Devices" row goes on the
	 * left and the right starts empty.
	 */
	public JSONObject getDefaultLHSRHSGroups(Long userID, Long cID) throws JSONException, DataAccessException {
		JSONObject resultObject = new JSONObject();
		resultObject.put("lhsArray", new JSONArray(populateLHS(userID, cID, null)));
		resultObject.put("rhsArray", new JSONArray());
		return resultObject;
	}

	/**
	 * Splits the visible groups by the chosen VIEW_ID. For example, with VIEW_RESOURCE "3,7" and
	 * visible groups 3, 5 and 7, the right list gets 3 and 7 and the left list keeps 5.
	 */
	public JSONObject getUserLHSRHSGroups(JSONObject reqJsonObject, Long userID, Long cID) throws JSONException, DataAccessException {
		List<JSONObject> rhsList = new ArrayList<JSONObject>();
		JSONObject resultObject = new JSONObject();

		// A null result means "All Devices" is unrestricted, in which case populateLHS queries it
		// again, still gets null, and applies no ID filter.
		long[] userDeviceArray = getInstance().getDefaultViewDeviceIDArray(userID);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserResourceView"));
		selectQuery.addSelectColumn(Column.getColumn("UserResourceView", "*"));
		Criteria criteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("UserResourceView", "VIEW_ID"), reqJsonObject.getLong("VIEW_ID"), QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		DataObject resultDO = PersistenceDBUtil.getPersistence().get(selectQuery);
		// If this value is "1=1", its only token never equals String.valueOf of an int ID, so
		// every group stays on the left.
		String editViewDevice = (String) resultDO.getFirstRow("UserResourceView").get("VIEW_RESOURCE");

		List<JSONObject> lhsList = getInstance().populateLHS(userID, cID, userDeviceArray);
		List<String> editViewIDList = new ArrayList<String>();

		StringTokenizer st = new StringTokenizer(editViewDevice, ",");
		while(st.hasMoreTokens()) {
			editViewIDList.add(st.nextToken());
		}
		// Removing through the iterator moves matched groups out of the left list during the loop
		// without a ConcurrentModificationException.
		for (Iterator lhsIterator = lhsList.iterator(); lhsIterator.hasNext();) {
			JSONObject lhs = (JSONObject)lhsIterator.next();
			// Matching compares strings, so stored tokens must be plain decimal IDs with no spaces
			// to match.
			if (editViewIDList.contains(String.valueOf(lhs.getInt("value")))) {
				rhsList.add(lhs);
				lhsIterator.remove();
			}
		}
		resultObject.put("lhsArray", new JSONArray(lhsList));
		resultObject.put("rhsArray", new JSONArray(rhsList));

		return resultObject;
	}

	/**
	 * deleteNewModelView must run before deleteUserView because it reads VIEW_NAME from the very
	 * row that deleteUserView removes.
	 */
	public void deleteDashboardProfile(JSONObject reqJsonObject, Long userID, HttpSession session, String lastSelectedViewID) throws JSONException, DataAccessException {
		Long viewID = reqJsonObject.getLong("VIEW_ID");
		deleteNewModelView(userID, viewID);
		deleteUserView(userID, viewID);
		// Only when the deleted view was the session's current one does the session fall back to
		// the user's default view.
		if (lastSelectedViewID != null && (lastSelectedViewID.equals(Long.toString(viewID)))) {
			Long defaultViewId = DashboardProfilesUtil.getDefaultViewId(userID);
			String defaultProfileName = DashboardProfilesUtil.getValueFromDBForColumn(userID, defaultViewId, "VIEW_NAME");
			if (defaultProfileName == null) {
				// Fallback label used when the default view has no name in the database.
				defaultProfileName = "All Group";
			}
			session.setAttribute("lastSelectedView", defaultViewId + "");
			session.setAttribute("lastSelectedViewName", defaultProfileName);
			session.removeAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID");
			// "-1" is the same unrestricted marker that setAsDefaultDashboardProfile stores in
			// place of "1=1".
			session.setAttribute("groupList", "-1");
		}
		//Remove the userAccessResources cache. 
		UserAccessResource.removeCache(userID, viewID);
	}

	/**
	 * Passes the current default VIEW_ID so the new row keeps it unless SET_AS_DEFAULT is true.
	 */
	public void addDashboardProfile(JSONObject reqJsonObject, HttpSession session, Long userID) throws DataAccessException, JSONException {
		addOrUpdateDashBoardProfile(reqJsonObject, session, userID, false, false, DashboardProfilesUtil.getDefaultViewId(userID));
	}

	/**
	 * DEFAULT_VIEWID is kept on every one of the user's rows, so this update matches on USER_ID
	 * alone.
	 */
	public void setAsDefaultDashboardProfile(JSONObject reqJsonObject, Long userID, HttpSession session) throws JSONException, DataAccessException {
		Long viewID = reqJsonObject.getLong("VIEW_ID");
		UpdateQuery updateQuery = new UpdateQueryImpl("UserResourceView");
		updateQuery.setUpdateColumn("DEFAULT_VIEWID", viewID);
		updateQuery.setCriteria(new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userID, QueryConstants.EQUAL));
		PersistenceDBUtil.getPersistence().update(updateQuery);
		String defaultProfileName = DashboardProfilesUtil.getValueFromDBForColumn(userID, viewID, "VIEW_NAME");
		if (defaultProfileName == null) {
			defaultProfileName = "All Group";
		}
		session.setAttribute("lastSelectedView", Long.toString(viewID));
		session.setAttribute("DEFAULT_PROFILE", viewID);
		session.setAttribute("lastSelectedViewName", defaultProfileName);
		session.setAttribute("DEFAULT_PROFILE_NAME", defaultProfileName);
		session.removeAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID");
		String viewResource = DashboardProfilesUtil.getValueFromDBForColumn(userID, viewID, "VIEW_RESOURCE");
		// The "1=1" wildcard is turned into "-1" before it goes into groupList; any other list is
		// copied as it is.
		if (viewResource != null && viewResource.equals("1=1")) {
			viewResource = "-1";
		}
		session.setAttribute("groupList", viewResource);
	}

	/**
	 * isDefaultEdit is worked out before the add because the replacement row gets its own VIEW_ID.
	 * The default must then be moved onto that new row.
	 */
	public void editDashboardProfile(JSONObject reqJsonObject, Long userID, HttpSession session) throws DataAccessException, JSONException {
		long defaultViewId = DashboardProfilesUtil.getDefaultViewId(userID);
		long viewID = reqJsonObject.getLong("VIEW_ID");
		addOrUpdateDashBoardProfile(reqJsonObject, session, userID, true, viewID == defaultViewId, defaultViewId);
		// The old row is deleted only after the new one is written, so an exception during the add
		// leaves the old view in place.
		deleteUserView(userID, viewID);
		//Remove the userAccessResources cache.
		UserAccessResource.removeCache(userID, viewID);
	}

	/**
	 * isEdit picks update or create in ELADynamicResourceHandler. isDefaultEdit moves the default
	 * onto the new row, and defaultViewId is what the row keeps otherwise.
	 */
	private void addOrUpdateDashBoardProfile(JSONObject reqJsonObject, HttpSession session, Long userID, boolean isEdit, boolean isDefaultEdit, long defaultViewId) throws JSONException, DataAccessException {
		String viewName = reqJsonObject.getString("VIEW_NAME");
		StringBuilder devicesList = new StringBuilder();
		JSONArray rhsArray = reqJsonObject.getJSONArray("rhsArray");
		// Joins the right-hand values with commas and no trailing comma. For example, 4, 9 and 12
		// become "4,9,12", and an empty array gives "".
		for (int i = 0; i < rhsArray.length(); i++) {
			if (i == rhsArray.length() - 1) {
				devicesList.append(rhsArray.getJSONObject(i).getInt("value"));
			} else {
				devicesList.append(rhsArray.getJSONObject(i).getInt("value")).append(",");
			}
		}
		// The new row has no VIEW_ID set here; its VIEW_ID is read back from the DataObject
		// returned by the update call.
		DataObject userDO = PersistenceDBUtil.getPersistence().constructDataObject();
		Row userRow = new Row("UserResourceView");
		userRow.set("USER_ID", userID);
		userRow.set("VIEW_NAME", viewName);
		userRow.set("VIEW_RESOURCE", devicesList.toString());
		userDO.addRow(userRow);

		//Update the ELA dynamic resource handler.
		DynamicResourceDetails dynamicResource = new DynamicResourceDetails();
		// Profiles made here are editable, not full-access and not system-generated; the group IDs
		// come from the same joined string stored in VIEW_RESOURCE.
		dynamicResource.setEditable(true);
		dynamicResource.setFullAccess(false);
		dynamicResource.setSystemGenerated(false);
		dynamicResource.setViewName(viewName);
		dynamicResource.setGroupIds(StringUtil.stringArryToLongList(devicesList.toString().split(",")));
		if(isEdit){
			ELADynamicResourceHandler.handleViewUpdate(dynamicResource, userID);
		}else{
			ELADynamicResourceHandler.createNewViewConfiguration(dynamicResource, userID);
		}

		// The row is written first so its VIEW_ID exists. That ID is then set as DEFAULT_VIEWID on
		// all of the user's rows, and the session switches to the new view.
		if (reqJsonObject.getBoolean("SET_AS_DEFAULT")) {
			userRow.set("DEFAULT_VIEWID", userDO.getFirstRow("UserResourceView").get("VIEW_ID"));
			userDO = PersistenceDBUtil.getPersistence().update(userDO);
			UpdateQuery updateQuery = new UpdateQueryImpl("UserResourceView");
			// This ID comes from the DataObject returned by update, since that is the one that
			// carries the stored VIEW_ID.
			Long tempViewId = (Long) userDO.getFirstRow("UserResourceView").get("VIEW_ID");
			updateQuery.setUpdateColumn("DEFAULT_VIEWID", tempViewId);
			Criteria criteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userID, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			PersistenceDBUtil.getPersistence().update(updateQuery);
			session.setAttribute("lastSelectedView", tempViewId + "");
			session.setAttribute("lastSelectedViewName", viewName);
			session.setAttribute("DEFAULT_PROFILE", tempViewId);
			session.setAttribute("DEFAULT_PROFILE_NAME", viewName);
			session.removeAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID");
		} else if (isDefaultEdit) {
			userRow.set("DEFAULT_VIEWID", userDO.getFirstRow("UserResourceView").get("VIEW_ID"));
			userDO = PersistenceDBUtil.getPersistence().update(userDO);
			UpdateQuery query = new UpdateQueryImpl("UserResourceView");
			query.setUpdateColumn("DEFAULT_VIEWID", userDO.getFirstRow("UserResourceView").get("VIEW_ID"));
			Criteria criteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userID, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			PersistenceDBUtil.getPersistence().update(query);
		} else {
			// Neither case applies, so the row simply keeps the existing default VIEW_ID.
			userRow.set("DEFAULT_VIEWID", defaultViewId);
			PersistenceDBUtil.getPersistence().update(userDO);
		}
	}

	/**
	 * Parses the "All Devices" VIEW_RESOURCE into IDs, so "2,5" gives {2, 5}. It returns null when
	 * the value is "1=1", which callers treat as no restriction.
	 */
	public long[] getDefaultViewDeviceIDArray(Long userId) throws DataAccessException {
		long[] deviceArray = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserResourceView"));
		selectQuery.addSelectColumn(Column.getColumn("UserResourceView", "*"));
		Criteria criteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("UserResourceView", "VIEW_NAME"), "All Devices", QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		DataObject resultDO = PersistenceDBUtil.getPersistence().get(selectQuery);
		String defaultDevice = (String) resultDO.getFirstRow("UserResourceView").get("VIEW_RESOURCE");
		if (!"1=1".equals(defaultDevice)) {
			List<String> defaultIDList = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(defaultDevice, ",");
			while(st.hasMoreTokens()) {
				defaultIDList.add(st.nextToken());
			}
			int listSize = defaultIDList.size();
			deviceArray = new long[listSize];
			for (int i = 0; i < listSize; i++) {
				// Each token is parsed as a Long, so a token that is not a number throws
				// NumberFormatException.
				deviceArray[i] = new Long(defaultIDList.get(i));
			}
		}
		return deviceArray;
	}

	/**
	 * A null userDeviceArray triggers a lookup of the "All Devices" IDs.
	 */
	private List<JSONObject> populateLHS(Long userID, Long cID, long[] userDeviceArray) throws DataAccessException, JSONException {
		List<JSONObject> lhsArray = new ArrayList<JSONObject>();
		if (userDeviceArray == null) {
			userDeviceArray = getDefaultViewDeviceIDArray(userID);
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
		selectQuery.addSelectColumn(Column.getColumn("HostGroup", "*"));
		Criteria criteria = null;
		// In Admin mode, limits query to only show groups of the current chosen range.
		if (ServerDetailsBean.getInstance().isAdminServer()) {
			criteria = AdminServerUtil.getRangeCriteria(cID, "HostGroup", "ID");
		}
		// The admin range criteria and the IN list are ANDed when both exist. With neither, every
		// HostGroup row is returned.
		if (userDeviceArray != null) {
			Criteria asCriteria = new Criteria(Column.getColumn("HostGroup", "ID"), userDeviceArray, QueryConstants.IN);
			criteria = criteria != null ? criteria.and(asCriteria) : asCriteria;
		}
		if (criteria != null) {
			selectQuery.setCriteria(criteria);
		}
		DataObject result = PersistenceDBUtil.getPersistence().get(selectQuery);
		Iterator resultRows = result.getRows("HostGroup");
		while (resultRows.hasNext()) {
			Row resultRow = (Row) resultRows.next();
			JSONObject pair = new JSONObject();
			// Each pair carries NAME as displayName and ID as value, which is the shape the
			// right-hand array sent back by clients must also use.
			pair.put("displayName", resultRow.get("NAME"));
			pair.put("value", resultRow.get("ID"));
			lhsArray.add(pair);
		}
		return lhsArray;
	}

	// Deletes the dynamic resource view backing the given user view, except for "All Devices".
	private void deleteNewModelView(Long userId, Long viewId) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("UserResourceView", "VIEW_ID"), viewId, QueryConstants.EQUAL));
		DataObject dataObject = PersistenceDBUtil.getPersistence().get("UserResourceView", criteria);
		String viewName = (String) dataObject.getFirstValue("UserResourceView", "VIEW_NAME");
		// A null name covers the case where the user has no matching row, and then nothing is
		// deleted from the handler.
		if (viewName != null && !"All Devices".equals(viewName)) {
			ELADynamicResourceHandler.deleteView(userId, viewName);
		}
	}

	private void deleteUserView(Long userId, Long viewId) throws DataAccessException {
		DeleteQuery deleteQuery = new DeleteQueryImpl("UserResourceView");
		Criteria deleteCriteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userId, QueryConstants.EQUAL);
		deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("UserResourceView", "VIEW_ID"), viewId, QueryConstants.EQUAL));
		// This guard means delete and edit can never remove a user's "All Devices" row.
		deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("UserResourceView", "VIEW_NAME"), "All Devices", QueryConstants.NOT_EQUAL));
		deleteQuery.setCriteria(deleteCriteria);
		PersistenceDBUtil.getPersistence().delete(deleteQuery);
	}
}
