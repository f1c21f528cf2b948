/*
 * Manages per-role notification settings for audited technician actions and sends those
 * notifications. viewConfigurations builds the role list and calls getSelectedList, which walks
 * each role from its granted actions to audit module/action mappings. It groups the actions by
 * module and marks those with a stored notification row for that role. saveConfigurations first
 * wipes every stored row through deleteConfigurations, then inserts one row per selected role and
 * mapping, so each save replaces the whole configuration. auditNotify finds the stored setting for
 * a technician's audited action and runs the configured notifier class on the shared thread pool.
 */
package com.calvodex.ela.server.technician.audit.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAuditNotificationHandler {

	/**
	 * Shared by every auditNotify call: notifier instances are submitted here so they run off the
	 * caller's thread, with the pool size fixed at the processor count when the class loads.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	
	/**
	 * Return if the notification is notified for any of the technician/audit actions.
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject isNotificationEnabled() throws JSONException{
		
		// NOTIFIED starts false and becomes true only when NotificationEnabledAuditActions,
		// counted with null criteria, has more than zero rows, whatever role or action those rows
		// belong to.
		JSONObject response = new JSONObject();
	    response.put("NOTIFIED", false);
		if(DBUtil.getCountInt("NotificationEnabledAuditActions", null) > 0){
			response.put("NOTIFIED", true);
		}
	    return response;
	}

	/**
	 * View all configurations of user audit notification settings.
	 * 
	 * @param jsonData
	 * @return
	 * @throws DataAccessException
	 * @throws JSONException
	 */
	public static JSONObject viewConfigurations(JSONObject jsonData) throws DataAccessException, JSONException {
		SelectQuery query;
		Criteria cr = null;
		// Passed on to getSelectedList; when true it also marks roles that have enabled rows and
		// copies EMAIL_ID and SUBJECT into the response.
		Boolean getTechnicianData = jsonData.getBoolean("getTechnicianData");
		JSONObject response = new JSONObject();
		JSONArray technicianRole = new JSONArray();
		JSONArray selectTechnicianRole = new JSONArray();
		JSONArray selectActionData = new JSONArray();
		// Every role is loaded here with no filter; the caller's selection is applied afterwards
		// against this full list.
		query = new SelectQueryImpl(Table.getTable("ADSRoles"));
		query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
		DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
		if(dobj !=null && !dobj.isEmpty()){
			ProductBundle rb=ProductBundle.getInstance();
			JSONObject technicianRoleObject = new JSONObject();
	        // A synthetic ALL entry is placed first; it is never added to selectTechnicianRole, so
	        // it only turns SELECTED when a caller-supplied name matches "ALL".
	        technicianRoleObject.put("NAME", "ALL");
	        technicianRoleObject.put("DISPLAY_NAME", rb.getString("All"));
	        technicianRoleObject.put("SELECTED", false);
	        technicianRole.put(technicianRoleObject);
			Iterator<?> itr = dobj.getRows("ADSRoles");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				technicianRoleObject = new JSONObject();
				String role = (String) row.get("ROLE_NAME");
				Boolean isdefault = (Boolean) row.get("IS_DEFAULT");
				technicianRoleObject.put("NAME", role);
				// Default roles take their display name from the bundle, keyed by the role name;
				// custom roles show the stored name as it is.
				if (isdefault) {
					technicianRoleObject.put("DISPLAY_NAME", rb.getString(role));
				} else {
					technicianRoleObject.put("DISPLAY_NAME", role);
				}
				technicianRoleObject.put("SELECTED", false);
				technicianRole.put(technicianRoleObject);
				// Collects every role name, so when the caller sends no roles, getSelectedList
				// queries all of them.
				selectTechnicianRole.put(role);
			}
			
			// A caller-supplied role list replaces the full list, and matching entries in
			// technicianRole are marked SELECTED by a case-insensitive name compare.
			if (jsonData.getJSONArray("technicianRole") != null && jsonData.getJSONArray("technicianRole").length() > 0) {
				selectTechnicianRole = jsonData.getJSONArray("technicianRole");
				for (int i = 0; i < selectTechnicianRole.length(); i++) {
					for (int j = 0; j < technicianRole.length(); j++) {
						if (technicianRole.getJSONObject(j).optString("NAME", null)
								.equalsIgnoreCase(selectTechnicianRole.optString(i, null))) {
							technicianRole.getJSONObject(j).put("SELECTED", true);
						}
					}
				}
				response = getSelectedList(response,technicianRole, selectTechnicianRole, selectActionData, getTechnicianData);
			} else {
				// With no caller selection, the first pass covers all roles and, when
				// getTechnicianData is set, marks each role that has at least one enabled row.
				response = getSelectedList(response,technicianRole, selectTechnicianRole, selectActionData, getTechnicianData);
				if (getTechnicianData) {
					technicianRole = response.getJSONArray("technicianRole");
					// The selection is rebuilt from the roles marked in the first pass, and the
					// query reruns with a fresh selectActionData, so selectList then shows only
					// those roles' actions. For example, with roles A, B and C where only B has a
					// stored row, the second pass queries B alone. If no role is marked, the
					// all-roles result from the first pass stands.
					selectTechnicianRole = new JSONArray();
					for (int i = 0; i < technicianRole.length(); i++) {
						if (technicianRole.getJSONObject(i).getBoolean("SELECTED")) {
							selectTechnicianRole.put(technicianRole.getJSONObject(i).optString("NAME", null));
						}
					}
					if (selectTechnicianRole.length() > 0) {
						selectActionData = new JSONArray();
						response = getSelectedList(response,technicianRole, selectTechnicianRole, selectActionData, getTechnicianData);
					}
				}
			}
		}
		return response;
	}
	
	/**
	 * Return the notification enabled supported actions of the modules
	 * 
	 * @param response
	 * @param technicianRole
	 * @param selectTechnicianRole
	 * @param selectActionData
	 * @param getTechnicianData
	 * @return
	 * @throws DataAccessException
	 * @throws JSONException
	 */
	public static JSONObject getSelectedList(JSONObject response,JSONArray technicianRole, JSONArray selectTechnicianRole,
			JSONArray selectActionData, Boolean getTechnicianData) throws DataAccessException, JSONException {
		SelectQuery query;
		Criteria cr = null;
		// Resolves the module and action display keys for the current locale.
		ResourceBundle rb = ProductBundle.getInstance().getBundle(ResourceBundleMgr.getInstance().getLocale());
		query = new SelectQueryImpl(Table.getTable("ADSRoles"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		// The joins go from role to granted ADS actions, then to the audit module/action mapping
		// and its module and action names. The last join adds notification rows sharing
		// MAPPING_ID, which can belong to any role, so the per-role lookup below also filters on
		// ROLE_ID.
		query.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
		query.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2));
		query.addJoin(new Join("ADSActions", "ADSActionVsAuditModuleAction", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
		query.addJoin(new Join("ADSActionVsAuditModuleAction", "AuditModulesVsActions", new String[] { "MODULE_ACTION_ID" }, new String[] { "AUDIT_MODULE_VS_ACTION_ID" }, 2));
		query.addJoin(new Join("AuditModulesVsActions", "AuditModules", new String[] { "AUDIT_MODULE_ID" }, new String[] { "AUDIT_MODULE_ID" }, 2));
		query.addJoin(new Join("AuditModulesVsActions", "AuditActions", new String[] { "AUDIT_ACTION_ID" }, new String[] { "AUDIT_ACTION_ID" }, 2));
		query.addJoin(new Join("ADSActionVsAuditModuleAction", "NotificationEnabledAuditActions", new String[] { "MAPPING_ID" }, new String[] { "MAPPING_ID" }, 1));
	    // The query is ordered by module name and then action name, which sets the order in which
	    // module and action entries are first appended.
	    query.addSortColumn(new SortColumn(Column.getColumn("AuditModules","AUDIT_MODULE_NAME"),true));
	    query.addSortColumn(new SortColumn(Column.getColumn("AuditActions","AUDIT_ACTION_NAME"),true));
		// Builds an OR of name-equality criteria, one for each selected role.
		for (int i = 0; i < selectTechnicianRole.length(); i++) {
			if (i == 0) {
				cr = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), selectTechnicianRole.get(i), 0);
			} else {
				cr = cr.or(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), selectTechnicianRole.get(i), 0));
			}
		}

		query.setCriteria(cr);
		DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
		if(dobj !=null && !dobj.isEmpty()){
			// Every selected role merges its actions into the same selectActionData, so a module
			// or action shared by several roles appears only once.
			Iterator<?> itrRole = dobj.getRows("ADSRoles");
			while (itrRole.hasNext()) {
				Row roleRow = (Row) itrRole.next();
				boolean addModule;
				boolean addAction;
				boolean technicianSelect;
				// Collects the action ids granted to this role alone, using the ADSRoleVsActions
				// rows related to roleRow.
				Iterator itr2 = dobj.getRows("ADSRoleVsActions", roleRow);
				Set<Long> actionIds = new HashSet<>();
				itr2.forEachRemaining(r1 -> {
					actionIds.add((Long) ((Row) r1).get("ACTION_ID"));
				});
				// The DataObject holds mappings for all selected roles, so mappings are narrowed
				// to this role's action ids before walking them.
				Iterator<?> itr = dobj.getRows("ADSActionVsAuditModuleAction",
						new Criteria(Column.getColumn("ADSActionVsAuditModuleAction", "ACTION_ID"), actionIds.toArray(), 8));
				while (itr.hasNext()) {
					// The flags reset for each mapping. addModule stays true unless a module entry
					// with the same name already exists, and addAction stays true unless the
					// action already exists inside it. technicianSelect records that this role has
					// an enabled row.
					addModule = true;
					addAction = true;
					technicianSelect = false;
					Row r = (Row) itr.next();
					Row moduleVsAction = dobj.getRow("AuditModulesVsActions", new Criteria(
							new Column("AuditModulesVsActions", "AUDIT_MODULE_VS_ACTION_ID"), r.get("MODULE_ACTION_ID"), 0));
					Row moduleRow = dobj.getRow("AuditModules",
							new Criteria(new Column("AuditModules", "AUDIT_MODULE_ID"), moduleVsAction.get("AUDIT_MODULE_ID"), 0));
					Row actionRow = dobj.getRow("AuditActions", new Criteria(new Column("AuditActions", "AUDIT_ACTION_ID"),
							moduleVsAction.get("AUDIT_ACTION_ID"), 0));
					// The row must match both the mapping and this role, because a mapping may be
					// enabled for some roles and not others.
					Criteria cr1 = new Criteria(new Column("NotificationEnabledAuditActions", "MAPPING_ID"), r.get("MAPPING_ID"),0);
					cr1 = cr1.and(new Criteria(new Column("NotificationEnabledAuditActions", "ROLE_ID"), roleRow.get("ROLE_ID"), 0));
					Row notificationRow = dobj.getRow("NotificationEnabledAuditActions", cr1);
					JSONObject moduleObject = new JSONObject();
					JSONArray actionData = new JSONArray();
					// An existing module entry is matched by name, ignoring case. Its matching
					// action is only ever switched to SELECTED true, never back to false. For
					// example, if roles A and B share module User and action Create and only B has
					// a row, A's pass adds the action as false and B's pass turns it true.
					for (int j = 0; j < selectActionData.length(); j++) {
						if (selectActionData.getJSONObject(j).optString("NAME", null).equalsIgnoreCase(moduleRow.get("AUDIT_MODULE_NAME").toString())) {
							addModule = false;
							actionData = selectActionData.getJSONObject(j).getJSONArray("VALUE");
							for (int k = 0; k < actionData.length(); k++) {
								if (actionData.getJSONObject(k).optString("NAME", null).equalsIgnoreCase(actionRow.get("AUDIT_ACTION_NAME").toString())) {
									addAction = false;
									if (notificationRow != null && notificationRow.get("MAPPING_ID") != null) {
										selectActionData.getJSONObject(j).getJSONArray("VALUE").getJSONObject(k).put("SELECTED", true);
										technicianSelect = true;
									}
								}
							}
							// When the module exists but this action does not, the action is
							// appended to that module's VALUE array with its own enabled state.
							if (addAction) {
								moduleObject.put("NAME", actionRow.get("AUDIT_ACTION_NAME"));
								moduleObject.put("KEY", rb.getString(actionRow.get("AUDIT_ACTION_DISPLAY_KEY").toString()));
								moduleObject.put("SELECTED", false);
								if (notificationRow != null && notificationRow.get("MAPPING_ID") != null) {
									moduleObject.put("SELECTED", true);
									technicianSelect = true;
								}
								actionData.put(moduleObject);
							}
							selectActionData.getJSONObject(j).put("VALUE", actionData);
						}
					}
					// When the module is new, the action object goes into a fresh array, and
					// moduleObject is then reused as the module wrapper holding that array. The
					// module's own SELECTED is always false here.
					if (addModule) {
						moduleObject.put("NAME", actionRow.get("AUDIT_ACTION_NAME"));
						moduleObject.put("KEY", rb.getString(actionRow.get("AUDIT_ACTION_DISPLAY_KEY").toString()));
						moduleObject.put("SELECTED", false);
						if (notificationRow != null && notificationRow.get("MAPPING_ID") != null) {
							moduleObject.put("SELECTED", true);
							technicianSelect = true;
						}
						actionData.put(moduleObject);
						moduleObject = new JSONObject();
						moduleObject.put("NAME", moduleRow.get("AUDIT_MODULE_NAME"));
						moduleObject.put("KEY", rb.getString(moduleRow.get("AUDIT_MODULE_DISPLAY_KEY").toString()));
						moduleObject.put("VALUE", actionData);
						moduleObject.put("SELECTED", false);
						selectActionData.put(moduleObject);
					}

					// notificationRow is non-null here, because technicianSelect is only set where
					// that row was checked. EMAIL_ID and SUBJECT are overwritten on each enabled
					// mapping, so the response keeps the values from the last one visited.
					if (technicianSelect && getTechnicianData) {
						for (int i = 0; i < technicianRole.length(); i++) {
							if (technicianRole.getJSONObject(i).optString("NAME", null).equalsIgnoreCase(roleRow.get("ROLE_NAME").toString())) {
								technicianRole.getJSONObject(i).put("SELECTED", true);
							}
						}
						response.put("EMAIL_ID",notificationRow.get("EMAIL_ID"));
						response.put("SUBJECT",notificationRow.get("SUBJECT"));
					}
				}
			}
		}
		// selectList is always returned, while technicianRole is only added when getTechnicianData
		// is set.
		response.put("selectList", selectActionData);
		if(getTechnicianData){
			response.put("technicianRole", technicianRole);
		}
		return response;
	}
	
	/**
	 * Saving the user audit notification settings configuration
	 * @param jsonData
	 * @throws DataAccessException
	 * @throws JSONException
	 */
	public static JSONObject saveConfigurations(JSONObject jsonData) throws DataAccessException, JSONException {
		Long notifierID = null;
		// When false, the call only disables notifications: existing rows are deleted and nothing
		// is inserted.
		boolean isSaveOperation = jsonData.getBoolean("ACTION_SAVE");
		Criteria cr = null;
		SelectQuery query;
		DataObject saveDataObject = PersistenceDBUtil.getPersistence().constructDataObject();
		JSONObject response = new JSONObject();
		// The status stays FAILED unless at least one notification row is built below.
		response.put("STATUS_MESSAGE","ember.useraudit.notification.save.failed");
	    response.put("STATUS","FAILED");
	    // Deletion happens before anything else, so every save replaces the full configuration,
	    // and roles left out of TECHNICIAN_ROLES lose their settings. If the delete fails, nothing
	    // further changes.
	    if(!deleteConfigurations()){
	    	return response;
	    }
	    if(!isSaveOperation){
	    	response.put("STATUS_MESSAGE","ember.useraudit.notification.disable.success");
		    response.put("STATUS","SUCCESS");
		    return response;
	    }
		JSONArray selectTechnicianRole = jsonData.getJSONArray("TECHNICIAN_ROLES");
		JSONArray selectActionData = jsonData.getJSONArray("SELECTED_ACTION");
		query = new SelectQueryImpl(Table.getTable("AuditNotifiers"));
		query.addSelectColumn(Column.getColumn("AuditNotifiers", "*"));
		// The notifier is chosen by NOTIFIER_TYPE and the first matching row's id is used. With no
		// match, notifierID stays null and no rows are built.
		query.setCriteria(new Criteria(Column.getColumn("AuditNotifiers", "NOTIFIER_TYPE"), jsonData.get("NOTIFIER_TYPE"), 0));
		DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
		if(dataObject!=null && !dataObject.isEmpty()){
			if(dataObject.containsTable("AuditNotifiers")){
				Row row = dataObject.getFirstRow("AuditNotifiers");
				notifierID = (Long) row.get("NOTIFIER_ID");
			}
		}
		// This is the same role-to-audit-action join as getSelectedList, minus the notification
		// tables, since their rows were just removed.
		query = new SelectQueryImpl(Table.getTable("ADSRoles"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
		query.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2));
		query.addJoin(new Join("ADSActions", "ADSActionVsAuditModuleAction", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
		query.addJoin(new Join("ADSActionVsAuditModuleAction", "AuditModulesVsActions", new String[] { "MODULE_ACTION_ID" }, new String[] { "AUDIT_MODULE_VS_ACTION_ID" }, 2));
		query.addJoin(new Join("AuditModulesVsActions", "AuditModules", new String[] { "AUDIT_MODULE_ID" }, new String[] { "AUDIT_MODULE_ID" }, 2));
		query.addJoin(new Join("AuditModulesVsActions", "AuditActions", new String[] { "AUDIT_ACTION_ID" }, new String[] { "AUDIT_ACTION_ID" }, 2));
		// Builds an OR of name-equality criteria, one for each role in TECHNICIAN_ROLES.
		for (int i = 0; i < selectTechnicianRole.length(); i++) {
			if (i == 0) {
				cr = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), selectTechnicianRole.get(i), 0);
			} else {
				cr = cr.or(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), selectTechnicianRole.get(i), 0));
			}
		}
		query.setCriteria(cr);
		dataObject = PersistenceDBUtil.getPersistence().get(query);
		// Rows are built only when the role query returned data and a notifier id was found.
		if(dataObject !=null && !dataObject.isEmpty() && notifierID!=null){
			Iterator<?> itrRole = dataObject.getRows("ADSRoles");
			while (itrRole.hasNext()) {
				Row roleRow = (Row) itrRole.next();
				Iterator itr2 = dataObject.getRows("ADSRoleVsActions", roleRow);
				Set<Long> actionIds = new HashSet<>();
				itr2.forEachRemaining(r1 -> {
					actionIds.add((Long) ((Row) r1).get("ACTION_ID"));
				});
				// Narrows the mappings to this role's granted action ids, as in getSelectedList.
				Iterator<?> itr = dataObject.getRows("ADSActionVsAuditModuleAction",
						new Criteria(Column.getColumn("ADSActionVsAuditModuleAction", "ACTION_ID"), actionIds.toArray(), 8));
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					Row moduleVsAction = dataObject.getRow("AuditModulesVsActions", new Criteria(
							new Column("AuditModulesVsActions", "AUDIT_MODULE_VS_ACTION_ID"), r.get("MODULE_ACTION_ID"), 0));
					Row moduleRow = dataObject.getRow("AuditModules", new Criteria(new Column("AuditModules", "AUDIT_MODULE_ID"), moduleVsAction.get("AUDIT_MODULE_ID"), 0));
					Row actionRow = dataObject.getRow("AuditActions", new Criteria(new Column("AuditActions", "AUDIT_ACTION_ID"),moduleVsAction.get("AUDIT_ACTION_ID"), 0));
					JSONArray actionData = new JSONArray();
					// Each module entry is matched by name and each action by name plus SELECTED
					// true, and each match adds one row. For example, if roles A and B both reach
					// module X action Y and it is selected, two rows are written with the same
					// MAPPING_ID and different ROLE_IDs.
					for (int j = 0; j < selectActionData.length(); j++) {
						if (selectActionData.getJSONObject(j).optString("NAME", null).equalsIgnoreCase(moduleRow.get("AUDIT_MODULE_NAME").toString())) {
							actionData = selectActionData.getJSONObject(j).getJSONArray("VALUE");
							for (int k = 0; k < actionData.length(); k++) {
								if (actionData.getJSONObject(k).optString("NAME", null).equalsIgnoreCase(actionRow.get("AUDIT_ACTION_NAME").toString())
										&& actionData.getJSONObject(k).getBoolean("SELECTED")) {
									Row row = new Row("NotificationEnabledAuditActions");
									row.set("ROLE_ID", roleRow.get("ROLE_ID"));
									row.set("MAPPING_ID", r.get("MAPPING_ID"));
									row.set("NOTIFIER_ID", notifierID);
									// The same EMAILID, SUBJECT and optional PARAMS values are
									// copied onto every row.
									row.set("EMAIL_ID", jsonData.get("EMAILID"));
									row.set("SUBJECT", jsonData.get("SUBJECT"));
									if(jsonData.has("PARAMS")){
										row.set("NOTIFICATION_PARAMS",jsonData.get("PARAMS"));
									}
									saveDataObject.addRow(row);
									response.put("STATUS_MESSAGE","ember.useraudit.notification.save.success");
								    response.put("STATUS","SUCCESS");
								}
							}
						}
					}
				}
			}
		}
		// All collected rows are written in one update, which still runs when none were added. The
		// Success key is set whatever STATUS holds.
		PersistenceDBUtil.getPersistence().update(saveDataObject);
		response.put("Success", "Notification Updated");
		return response;
	}
	
	/**
	 * Delete all the rows which have the user audit notification enabled configurations
	 * @return boolean
	 */
	public static boolean deleteConfigurations() {
		try{
			// All rows are loaded, deleted in memory and written back by update. A
			// DataAccessException prints its trace and returns false, which stops
			// saveConfigurations early.
			SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationEnabledAuditActions"));
			query.addSelectColumn(Column.getColumn("NotificationEnabledAuditActions", "*"));
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
			dataObject.deleteRows("NotificationEnabledAuditActions", (Criteria) null);
			PersistenceDBUtil.getPersistence().update(dataObject);
		}catch(DataAccessException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Runs the notifier class configured for the technician's audited action, if notification is enabled for it
	 * @param auditData 
	 * @throws DataAccessException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 */
	public static void auditNotify(UserAuditNotificationProperties auditData) throws DataAccessException, NoSuchMethodException, SecurityException, ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
		Constructor<?> constructor = null;
		Class<?> dynamicClass = null;
    	ResourceBundle rb = ProductBundle.getInstance().getBundle(ResourceBundleMgr.getInstance().getLocale());
    	// Starts from the login row with the technician's name and follows the delegated roles to
    	// the role's actions and audit mappings. Notification rows and their notifier are attached
    	// by MAPPING_ID and NOTIFIER_ID.
    	SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
    	query.addSelectColumn(Column.getColumn("ADSRoles","*"));
    	query.addSelectColumn(Column.getColumn("NotificationEnabledAuditActions","*"));
    	query.addSelectColumn(Column.getColumn("AuditNotifiers","*"));
    	query.addSelectColumn(Column.getColumn("AuditModules","*"));
    	query.addSelectColumn(Column.getColumn("AuditActions","*"));
    	query.addJoin(new Join("AaaLogin","ADSTechnicianDelegatedRoles",new String[]{"USER_ID"},new String[]{"USER_ID"},2));
    	query.addJoin(new Join("ADSTechnicianDelegatedRoles","ADSRoles",new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},2));
    	query.addJoin(new Join("ADSRoles","ADSRoleVsActions",new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},2));
    	query.addJoin(new Join("ADSRoleVsActions","ADSActions",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},2));
    	query.addJoin(new Join("ADSActions","ADSActionVsAuditModuleAction",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},1));
    	query.addJoin(new Join("ADSActionVsAuditModuleAction","AuditModulesVsActions",new String[]{"MODULE_ACTION_ID"},new String[]{"AUDIT_MODULE_VS_ACTION_ID"},2));
    	query.addJoin(new Join("AuditModulesVsActions","AuditModules",new String[]{"AUDIT_MODULE_ID"},new String[]{"AUDIT_MODULE_ID"},2));
    	query.addJoin(new Join("AuditModulesVsActions","AuditActions",new String[]{"AUDIT_ACTION_ID"},new String[]{"AUDIT_ACTION_ID"},2));
    	query.addJoin(new Join("ADSActionVsAuditModuleAction","NotificationEnabledAuditActions",new String[]{"MAPPING_ID"},new String[]{"MAPPING_ID"},1));
    	query.addJoin(new Join("NotificationEnabledAuditActions","AuditNotifiers",new String[]{"NOTIFIER_ID"},new String[]{"NOTIFIER_ID"},1));
    	// Filters to this technician's login name and the audited module-vs-action id.
    	Criteria cr = new Criteria(Column.getColumn("AaaLogin", "NAME"),auditData.getTechnicianName(), 0);
    	cr = cr.and(new Criteria(Column.getColumn("AuditModulesVsActions", "AUDIT_MODULE_VS_ACTION_ID"),Long.valueOf(auditData.getModuleVsActionId()), 0));
    	query.setCriteria(cr);
    	DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
    	// Nothing happens unless the result contains notification rows.
    	if(dataObject!=null && !dataObject.isEmpty() && dataObject.containsTable("NotificationEnabledAuditActions")){
    		// getFirstRow takes a single row from each table, so when several roles or
    		// notification rows match, only the first of each is used.
    		Row notificationRow = dataObject.getFirstRow("NotificationEnabledAuditActions");
    		Row notifierRow = dataObject.getFirstRow("AuditNotifiers");
    		Row role = dataObject.getFirstRow("ADSRoles");
    		Row module = dataObject.getFirstRow("AuditModules");
    		Row action = dataObject.getFirstRow("AuditActions");
    		// Requires both a notification mapping and a notifier id before filling in the role,
    		// module and action names.
    		if(notificationRow !=null && notificationRow.get("MAPPING_ID") !=null && notifierRow !=null && notifierRow.get("NOTIFIER_ID") !=null){
    			auditData.setRoleName(role.get("ROLE_NAME").toString());
    			auditData.setModuleName(rb.getString(module.get("AUDIT_MODULE_DISPLAY_KEY").toString()));
    			auditData.setActionName(rb.getString(action.get("AUDIT_ACTION_DISPLAY_KEY").toString()));
    	    	// Contact details are copied and the class is resolved only when NOTIFIER_CLASS
    	    	// holds non-blank text. Otherwise constructor stays null and nothing is submitted.
    	    	if(notifierRow.get("NOTIFIER_CLASS") !=null && !notifierRow.get("NOTIFIER_CLASS").toString().trim().isEmpty()){
    	    		auditData.setEmailId(notificationRow.get("EMAIL_ID")==null ? null : notificationRow.get("EMAIL_ID").toString());
    	    		
    	    		//when subject is null or there is no subject specified, it should be set to null
    	    		auditData.setSubject(notificationRow.get("SUBJECT")==null ? null : notificationRow.get("SUBJECT").toString());
    	    		auditData.setSms(notificationRow.get("SMS")==null ? null : notificationRow.get("SMS").toString());
    	    		auditData.setParams(notificationRow.get("NOTIFICATION_PARAMS")==null ? null : notificationRow.get("NOTIFICATION_PARAMS").toString());
    	    		// The class is loaded by the name stored in the database. It needs a public
    	    		// constructor taking UserAuditNotificationProperties, or getConstructor throws
    	    		// NoSuchMethodException.
    	    		dynamicClass = Class.forName(notifierRow.get("NOTIFIER_CLASS").toString());
    	    		constructor = dynamicClass.getConstructor(UserAuditNotificationProperties.class);
    	    	}
    	    	if(constructor!=null){
    	    		// The new instance is cast to Runnable, which throws ClassCastException if the
    	    		// class does not implement it. It then runs asynchronously, so exceptions
    	    		// thrown inside run do not reach the caller.
    	    		executor.execute((Runnable)constructor.newInstance(auditData));
    	    	}
    		}
    	}
    }
}
