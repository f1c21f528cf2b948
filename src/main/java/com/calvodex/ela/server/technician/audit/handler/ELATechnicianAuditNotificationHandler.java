/*
 * Manages which technician-audit actions send notifications for each technician role, and sends
 * notifications for audit events. getConfigurations reads actions, roles, API links, audit modules
 * and enabled notifications in one joined query. The private helpers then build a module-to-action
 * tree with selection flags from that single DataObject. saveConfigurations replaces every
 * NotificationEnabledAuditActions row with one row per chosen role and action, then clears the
 * cached notifier list. notifyAudit rebuilds that shared static list on demand from the stored
 * email settings and passes each audit record to every notifier in it.
 */
package com.calvodex.ela.server.technician.audit.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.technician.audit.notification.ELATechnicianAuditEmailNotifier;
import com.calvodex.ela.server.technician.audit.notification.TechnicianAuditNotifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELATechnicianAuditNotificationHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ELATechnicianAuditNotificationHandler.class.getName());
	
	/**
	 * Cached notifiers shared by all callers. Null means not loaded yet, so notifyAudit loads it
	 * on its next call; saveConfigurations sets it back to null after writing new settings.
	 */
	private static List<TechnicianAuditNotifier> notifierInstance = null;

	/**
	 * To get the Technician audit modules along with their actions differentiated on whether notification is
	 * enabled for them or not.
	 *
	 * @param request should contain technician roles
	 * @return configurations details
	 * @throws BaseStatusCode if exception occurs
	 */
	public static JSONObject getConfigurations(JSONObject request) throws BaseStatusCode
	{
		JSONObject resultData = new JSONObject();

		// A missing TECHNICIAN_ROLE leaves selectedRoleDetails null, and optBoolean yields false
		// when IS_INIT is absent.
		JSONArray selectedRoleDetails = request.optJSONArray("TECHNICIAN_ROLE");
		Boolean isInit = request.optBoolean("IS_INIT");
		boolean isRoleSelected = selectedRoleDetails != null && !selectedRoleDetails.isEmpty();

		ADSResourceBundle resourceBundle;
		try
		{
			resourceBundle = I18N.getInstance().getBundle();
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while getting resource bundle", ex);
			// A bundle failure aborts before any query runs, since every display name built below
			// comes from this bundle.
			throw BaseStatusCode.getBaseStatusCode(1003);
		}

		// One query pulls actions with their roles, APIs, audit modules and stored notification
		// rows, so the helpers below answer every lookup from the returned DataObject without
		// further database calls.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));

		selectQuery.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
		selectQuery.addJoin(new Join("ADSRoleVsActions", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));

		selectQuery.addJoin(new Join("ADSActions", "ADSActionVsAPI", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
		selectQuery.addJoin(new Join("ADSActionVsAPI", "ADSProductAPIs", new String[]{"API_ID"}, new String[]{"API_ID"}, 1));

		selectQuery.addJoin(new Join("ADSActions", "ADSTechnicianAuditModuleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
		selectQuery.addJoin(new Join("ADSTechnicianAuditModuleVsActions", "ADSTechnicianAuditModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1));

		selectQuery.addJoin(new Join("ADSActions", "NotificationEnabledAuditActions", new String[]{"ACTION_ID"}, new String[]{"MAPPING_ID"}, 1));
		selectQuery.addSortColumn(new SortColumn("ADSTechnicianAuditModules","MODULE_NAME", true));

		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// The role list has an extra leading ALL entry, and each real role is flagged selected
			// when it already has stored notification rows.
			JSONArray savedRoleDetails = getRoleDetails(dataObject, selectedRoleDetails,resourceBundle,isRoleSelected);
			// On initial load, the roles that already have notifications become the selection, so
			// the module tree below reflects the saved state. Example: if two roles have stored
			// rows, both names are appended to selectedRoleDetails and isRoleSelected becomes true
			// even when the request named none.
			if(isInit) {
				resultData.put("TECHNICIAN_ROLE", savedRoleDetails);
				for (int i=0;i<savedRoleDetails.length();i++ ) {
					JSONObject roles_obj = savedRoleDetails.getJSONObject(i);
					if(roles_obj.optBoolean("IS_SELECTED")) {
						selectedRoleDetails.put(roles_obj.getString("ROLE_NAME"));
						isRoleSelected = true;
					}
				}
			}
			List<Long> roleIds = new ArrayList<>();
			if(isRoleSelected){
				for (int i=0;i<selectedRoleDetails.length(); i++){
					String role = selectedRoleDetails.getString(i);
					// ALL is a synthetic entry added by getRoleDetails, so it is not looked up,
					// and only real role names contribute ids.
					if(!role.equals("ALL"))
					{
						Row row = dataObject.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), role, 0));
						roleIds.add((Long) row.get("ROLE_ID"));
					}
				}
			}
			resultData.put("AUDIT_MODULES",getAuditModuleActionData(dataObject, resourceBundle,isRoleSelected,roleIds.toArray(new Long[0])));

			// Load to UI
			Row row = dataObject.getRow("NotificationEnabledAuditActions");
			if (row != null)
			{
				resultData.put("EMAIL_ID", (Object) row.get("EMAIL_ID"));
				resultData.put("SUBJECT", (Object) row.get("SUBJECT"));
			}
		} catch (Exception ex){
			LOGGER.log(Level.SEVERE, "Error occurred while fetching Technician audit notification details", ex);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}

		return resultData;
	}

	/**
	 * Builds one JSON entry per audit module in the query's MODULE_NAME sort order, listing only
	 * the actions that isActionAccessible allows for the chosen roles; modules left with no such
	 * actions are dropped.
	 */
	private static JSONArray getAuditModuleActionData(DataObject dataObject,ADSResourceBundle resourceBundle, boolean isRoleSelected, Long[] roleIds) throws DataAccessException
	{
		JSONArray auditModuleActions = new JSONArray();
		Iterator auditModuleRows = dataObject.getRows("ADSTechnicianAuditModules");
		while(auditModuleRows.hasNext())
		{
			Row auditModuleRow = (Row) auditModuleRows.next();
			String auditModule = (String) auditModuleRow.get("MODULE_NAME");

			JSONObject singleModuleAction;
			singleModuleAction = new JSONObject();
			singleModuleAction.put("MODULE_NAME", auditModule);
			// The display name comes from the bundle, under a key built from the lower-cased
			// module name.
			singleModuleAction.put("MODULE_DISPLAY_NAME", resourceBundle.getString("ads.technician_audit.module.".concat(auditModule.toLowerCase())));
			// A module starts selected and is cleared as soon as one of its listed actions lacks a
			// stored notification, so it reads as selected only when all its shown actions are.
			// Example: action 11 enabled and action 12 not gives module IS_SELECTED false.
			singleModuleAction.put("IS_SELECTED", true);

			JSONArray auditActions = new JSONArray();
			Iterator actionMappingRows = dataObject.getRows("ADSTechnicianAuditModuleVsActions", auditModuleRow);
			while(actionMappingRows.hasNext())
			{
				Row actionMappingRow = (Row) actionMappingRows.next();
				Row actionRow = dataObject.getRow("ADSActions", actionMappingRow);

				if(isActionAccessible(actionRow,dataObject,isRoleSelected,roleIds)) {

					JSONObject singleAction = new JSONObject();
					// ACTION_NAME carries the numeric action id, which saveConfigurations reads
					// back with getLong.
					singleAction.put("ACTION_NAME", (Object) actionRow.get("ACTION_ID"));
					singleAction.put("ACTION_DISPLAY_NAME", resourceBundle.getString((String) actionRow.get("DISPLAY_NAME")));

					Criteria actionCriteria = new Criteria(Column.getColumn("NotificationEnabledAuditActions", "MAPPING_ID"), actionRow.get("ACTION_ID"), 0);
					// With role ids, an action counts as selected only when a stored row exists
					// for it under one of those roles; without ids, any stored row for the action
					// counts.
					if(roleIds!=null && roleIds.length>0){
						actionCriteria = actionCriteria.and(new Criteria(Column.getColumn("NotificationEnabledAuditActions", "ROLE_ID"), roleIds, 8));
					}
					boolean isActionSelected = dataObject.getRow("NotificationEnabledAuditActions", actionCriteria) != null;
					singleAction.put("IS_SELECTED", isActionSelected);
					if(!isActionSelected)
					{
						singleModuleAction.put("IS_SELECTED", false);
					}
					auditActions.put(singleAction);
				}
			}
			if(!auditActions.isEmpty())
			{
				singleModuleAction.put("AUDIT_ACTIONS", auditActions);
				auditModuleActions.put(singleModuleAction);
			}
		}
		return auditModuleActions;
	}

	/**
	 * With no role chosen, every action is accessible. Otherwise the action's API_ID is found,
	 * other ADSActionVsAPI rows on that API are checked, and the action is accessible when any of
	 * their actions is mapped in ADSRoleVsActions to one of roleIds. The flag only ever goes from
	 * false to true, so scanning continues after a match without changing the result.
	 */
	private static boolean isActionAccessible(Row actionRow,DataObject dataObject, boolean isRoleSelected, Long[] roleIds) throws DataAccessException {
		boolean isActionAccessible = Boolean.FALSE;
		if(isRoleSelected){
			Long actionId = (Long) actionRow.get("ACTION_ID");
			Long apiId = (Long) dataObject.getRow("ADSActionVsAPI", actionRow).get("API_ID");
			Criteria otherActionsCriteria = new Criteria(Column.getColumn("ADSActionVsAPI","API_ID"), apiId, 0);
			otherActionsCriteria = otherActionsCriteria.and(Column.getColumn("ADSActionVsAPI","ACTION_ID"), actionId, 1);
			Iterator otherActionsRows = dataObject.getRows("ADSActionVsAPI", otherActionsCriteria);
			while(otherActionsRows!=null && otherActionsRows.hasNext()){
				Row otherActionsRow = (Row) otherActionsRows.next();
				Long otherActionId = (Long) otherActionsRow.get("ACTION_ID");
				Row row = dataObject.getRow("ADSRoleVsActions", new Criteria(Column.getColumn("ADSRoleVsActions","ACTION_ID"), otherActionId, 0).and(new Criteria(Column.getColumn("ADSRoleVsActions","ROLE_ID"), roleIds, 8)));
				if(row!=null)
				{
					isActionAccessible = Boolean.TRUE;
				}
			}
		} else {
			isActionAccessible = Boolean.TRUE;
		}
		return isActionAccessible;
	}

	/**
	 * Returns a synthetic ALL entry, never marked selected, followed by one entry per ADSRoles row
	 * in the DataObject. A role is marked selected when its ROLE_ID appears in any stored
	 * NotificationEnabledAuditActions row.
	 */
	private static JSONArray getRoleDetails(DataObject dataObject, JSONArray roleDetails,ADSResourceBundle resourceBundle, boolean isRoleSelected) throws DataAccessException {
		JSONArray resultArr = new JSONArray();

		JSONObject roleObj = new JSONObject();
		roleObj.put("ROLE_NAME", "ALL");
		roleObj.put("ROLE_DISPLAY_NAME", resourceBundle.getString("All"));
		roleObj.put("IS_SELECTED", Boolean.FALSE);
		resultArr.put(roleObj);
		// Role ids that have at least one notification row; repeats from several actions per role
		// collapse in the set.
		Set<Long> notifEnabledTechRoles = new HashSet<>();
		Iterator notifEnabledRows = dataObject.getRows("NotificationEnabledAuditActions");
		while (notifEnabledRows.hasNext())
		{
			Row row = (Row) notifEnabledRows.next() ;
			notifEnabledTechRoles.add((Long)row.get("ROLE_ID"));
		}
		Iterator roleRows = dataObject.getRows("ADSRoles");
		while(roleRows!=null && roleRows.hasNext())
		{
			roleObj = new JSONObject();
			Row roleRow = (Row) roleRows.next();
			String roleName = (String) roleRow.get("ROLE_NAME");
			roleObj.put("ROLE_NAME", roleName);
			roleObj.put("ROLE_DISPLAY_NAME", resourceBundle.getString(roleName));
			roleObj.put("IS_SELECTED", notifEnabledTechRoles.contains((Long)roleRow.get("ROLE_ID")));
			resultArr.put(roleObj);
		}
		return resultArr;
	}

		/**
		 * To Save or Update the various notifiers for particular audit actions.
		 *
		 * @param request   should contain notification params
		 * @param isSaveReq whether new configurations are saved after the existing ones are cleared
		 * @throws BaseStatusCode  if exception occurs
		 * @throws DataAccessException  if exception occurs
		 */
	public static void saveConfigurations(JSONObject request, boolean isSaveReq) throws BaseStatusCode, DataAccessException
	{
		// Every stored notification row is removed first, whether or not isSaveReq is set, so with
		// isSaveReq false the call only clears the configuration.
		deleteConfigurations();
		if(isSaveReq) {
			JSONArray selectTechnicianRole = request.getJSONArray("TECHNICIAN_ROLE");
			JSONArray selectActionData = request.getJSONArray("AUDIT_MODULES");
			String emailId = request.getString("EMAIL_ID");
			String subject = request.getString("SUBJECT");
			Object params = request.opt("PARAMS");

			// Id of the EMAIL notifier type; when no AuditNotifiers row matches, this is null and
			// null is set on each new row.
			Long auditNotifierId = getAuditNotifierId("EMAIL");

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
			// Role names from the request are matched against ADSRoles to get their ids, and names
			// with no matching row add nothing.
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"),selectTechnicianRole.toList().toArray(),8));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			DataObject updateDO= CommonUtil.getPersistence().constructDataObject();

			if(dataObject!=null && !dataObject.isEmpty()){
				Iterator roleRows = dataObject.getRows("ADSRoles");
				JSONArray roleDetails = new JSONArray();
				while (roleRows.hasNext()) {
					Row roleRow = (Row) roleRows.next();
					roleDetails.put((Object)roleRow.get("ROLE_ID"));
				}

				// Writes the cross product of roles and requested actions: one row per pair, each
				// with the same notifier, email, subject and optional params. Example: 2 roles and
				// modules with 3 and 2 actions give 2 × 5 = 10 rows.
				for(int i=0;i<roleDetails.length();i++){
					long roleId = roleDetails.getLong(i);
					for(int j=0;j<selectActionData.length();j++)
					{
						JSONArray singleModuleActions = selectActionData.getJSONObject(j).getJSONArray("AUDIT_ACTIONS");
						for(int k=0;k<singleModuleActions.length();k++)
						{
							Long actionId = singleModuleActions.getJSONObject(k).getLong("ACTION_NAME");
							Row notificationRow = new Row("NotificationEnabledAuditActions");
							notificationRow.set("NOTIFIER_ID", auditNotifierId);
							if(params != null) {
								notificationRow.set("NOTIFICATION_PARAMS", params);
							}
							notificationRow.set("EMAIL_ID", emailId);
							notificationRow.set("SUBJECT", subject);
							notificationRow.set("SUBJECT", subject);
							notificationRow.set("MAPPING_ID", actionId);
							notificationRow.set("ROLE_ID", roleId);
							updateDO.addRow(notificationRow);
						}
					}
				}
			}
			// All new rows are written in one update, and when no role matched, updateDO is empty.
			CommonUtil.getPersistence().update(updateDO);
			// Dropping the cache makes the next notifyAudit reload the notifier from the rows just
			// written.
			notifierInstance = null;
		}
	}

	/**
	 * Returns the NOTIFIER_ID whose NOTIFIER_TYPE equals notifierName, or null when none matches.
	 */
	private static Long getAuditNotifierId(String notifierName) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AuditNotifiers"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AuditNotifiers", "NOTIFIER_TYPE"), notifierName, 0));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Row row = dataObject.getRow("AuditNotifiers");
		if (row != null)
		{
			return (Long) row.get("NOTIFIER_ID");
		}
		return null;
	}

	private static void deleteConfigurations() throws BaseStatusCode
	{
		// No criteria is set, so the delete covers the whole NotificationEnabledAuditActions
		// table.
		DeleteQuery deleteQuery = new DeleteQueryImpl("NotificationEnabledAuditActions");
		try
		{
			CommonUtil.getPersistence().delete(deleteQuery);
		}
		catch (DataAccessException ex)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while deleting configurations", ex);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	/**
	 * Loads the notifiers on first use and passes auditData to each one. Loading errors are
	 * logged, not thrown, so auditing carries on without notifications.
	 */
	public static void notifyAudit(JSONObject auditData)
	{
		if (notifierInstance == null)
		{
			try
			{
				initAuditNotifiers();
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Error occurred while initializing Technician Audit Notifiers", ex);
			}
		}

		if (notifierInstance != null)
		{
			notifierInstance.forEach((notifier) -> notifier.sendNotification(auditData));
		}
	}

	private static void initAuditNotifiers() throws Exception
	{
		// The list is assigned before the query runs, so a failed load leaves it empty rather than
		// null, and later calls skip reloading until saveConfigurations clears it.
		notifierInstance = new ArrayList<>();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NotificationEnabledAuditActions"));
		selectQuery.addJoin(new Join("NotificationEnabledAuditActions", "AuditNotifiers", new String[]{"NOTIFIER_ID"}, new String[]{"NOTIFIER_ID"}, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AuditNotifiers", "NOTIFIER_TYPE"), "EMAIL", 0));
		// Only one row is read, since every stored row holds the same email and subject.
		selectQuery.setRange(new Range(0, 1));
		selectQuery.addSelectColumn(Column.getColumn("NotificationEnabledAuditActions", "*"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("AuditNotifiers", "NOTIFIER_TYPE"), true));

		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if (dataObject != null && !dataObject.isEmpty())
		{
			Row row = dataObject.getRow("NotificationEnabledAuditActions");
			if (row != null)
			{
				// Builds at most one email notifier from the stored address and subject, with a
				// message body taken from the resource bundle.
				ELATechnicianAuditEmailNotifier auditEmailNotifier = new ELATechnicianAuditEmailNotifier((String) row.get("EMAIL_ID"), (String) row.get("SUBJECT"), I18N.getInstance().getBundle().getString("audit_notification_email_body"));
				notifierInstance.add(auditEmailNotifier);
			}
		}
	}
}
