/*
 * Exports one correlation rule, found from a notification profile ID, as JSON. doExport builds the
 * rule's actions and field links through getActionConfigurationsData, then adds table-view columns
 * through getTableViewConfigDetails, and returns null when either finds a field that is not system
 * generated. Generated IDs become UVH patterns for system rows and random ACTION_UID values for
 * configured actions. The uniqueIdByActionConfigId map carries those UIDs from the action pass to
 * the link and table-view passes, so that order must hold. Custom actions gather in
 * commonDataMap's custom_actions array, shared by every rule exported with that map.
 */
package com.calvodex.ela.server.common.exportimporthandler.exportprofile.correlation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.common.exportimporthandler.exportprofile.ProfileExport;
import com.calvodex.ela.server.correlation.auditdata.CorrCustomDataHandler;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CorrelationRuleExport extends ProfileExport {

	private static CorrelationRuleExport instance = null;
	private Logger logger = Logger.getLogger(CorrelationRuleExport.class.getName());
	/**
	 * Locale from the server bundle, used when loading the configured rule and its table-view
	 * columns.
	 */
	private Locale locale = ProductBundle.getInstance().getServerBundle().getLocale();

	/**
	 * Lazily created and shared, so the dataInstance filled by init is the one every later
	 * doExport call reads.
	 */
	public static CorrelationRuleExport getInstance() {
		if (instance == null)
			instance = new CorrelationRuleExport();
		return instance;
	}

	/**
	 * Must run before doExport: getActionConfigurationsData reads the user ID set here and
	 * handleFinalResult uses the tag name. The type and the four flags are only stored; this class
	 * does not read them.
	 */
	@Override
	public void init(Long userID) throws JSONException {
		dataInstance.setUserId(userID);
		dataInstance.setType(-1002L);
		dataInstance.setTagName("Correlation");
		JSONObject data = new JSONObject();
		data.put("isLogTypeNeeded", false);
		data.put("isHandlingNeeded", true);
		data.put("isEnableHostsStatusNeeded", false);
		data.put("isHostTagNeeded", false);
		dataInstance.setData(data);
	}

	@Override
	public JSONObject doExport(Long profileID, Map<String, Object> commonDataMap) throws Exception {

		// Custom actions collected by earlier rules; a missing entry starts as an empty array,
		// which is put back into the map only if it ends non-empty, so numbering continues across
		// rules.
		JSONArray customActions = (JSONArray) commonDataMap.getOrDefault("custom_actions", new JSONArray());
		Long corrRuleID = CorrelationUtil.getCorrRuleIDFromNotifID(profileID);
		// A profile with no linked correlation rule produces no export entry.
		if (corrRuleID == null) {
			return null;
		}
		JSONObject resultantCorrRule;
		try {
			DataObject fieldsDobj = CorrelationUtil.getNoSqlIndexFieldsDobj();
			// Filled with CONFIG_ID to ACTION_UID pairs by the action pass and read by the
			// table-view pass below.
			Map<Long, String> uniqueIdByActionConfigId = new HashMap<>();
			JSONObject result = getActionConfigurationsData(corrRuleID, customActions, fieldsDobj,
					uniqueIdByActionConfigId);
			// A rule is skipped rather than failed when an action, condition or link uses a field
			// that is not system generated.
			if ("ruleskipped".equals(result.optString("status", null))) {
				return null;
			}
			resultantCorrRule = result.getJSONObject("resultantCorrRule");
			JSONArray tableViewConfigs = new JSONArray();
			// A preconfigured table-view field that is not system generated also skips the whole
			// rule.
			if (!getTableViewConfigDetails(corrRuleID, tableViewConfigs, uniqueIdByActionConfigId, fieldsDobj)) {
				return null;
			}
			resultantCorrRule.put("TABLEVIEWCONFIG", tableViewConfigs);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error occurred while exporting Correlation rule {0}", ex.toString());
			throw ex;
		}
		if (customActions.length() != 0) {
            commonDataMap.put("custom_actions", customActions);
        }
		return resultantCorrRule;

	}

	/**
	 * Returns status success with resultantCorrRule, or status ruleskipped at the first custom
	 * action criterion, condition field or shared link that refers to a field that is not system
	 * generated. Fills uniqueIdByActionConfigId and may append new entries to customActions.
	 */
	public JSONObject getActionConfigurationsData(Long corrRuleID, JSONArray customActions, DataObject fieldsDobj,
			Map<Long, String> uniqueIdByActionConfigId) throws Exception {

		JSONObject result = new JSONObject();
		JSONObject resultantCorrRule = new JSONObject();

		// Collects the UVH pattern of each condition field so modifySharedLinkDetails can rename
		// link keys by pattern instead of by field ID.
		Map<Long, String> uvhPatternByFieldId = new HashMap<>();

		String[] tables = { "CorrActionInfo", "NoSqlIndexFields" };
		String[] columns = { "action_id", "field_id" };
		// UVH rows for CorrActionInfo.action_id and NoSqlIndexFields.field_id, searched per action
		// and per condition to turn generated IDs into patterns.
		DataObject uvhDobj = DBUtil.getUVHDobj(tables, columns);

		// Maps each already collected custom action name to its CUSTOM_ACTION_ID.
		Map<String, Object> customIdByCustomActionName = getCurrentCustomActionsOrFieldsDetail(customActions,
				"ACTION_NAME", "CUSTOM_ACTION_ID");
		DataObject corrRuleDobj = CorrelationUtil.getCorrelationRuleCompleteData(corrRuleID);
		corrRuleDobj.sortRows("CorrConfiguredActions",
				new SortColumn[] { new SortColumn("CorrConfiguredActions", "CONFIG_ORDER", true) });
		corrRuleDobj.sortRows("CorrActionGroups",
				new SortColumn[] { new SortColumn("CorrActionGroups", "GROUP_ORDER", true) });
		corrRuleDobj.sortRows("CorrActionConditions",
				new SortColumn[] { new SortColumn("CorrActionConditions", "CONDITION_ORDER", true) });

		JSONObject corrRuleData = CorrelationUtil.getConfiguredCorrelationRule(corrRuleID, locale,
				dataInstance.getUserId());
		JSONObject ruleINfo = corrRuleData.getJSONObject("RULE_INFO");
		resultantCorrRule.put("RULE_NAME", ruleINfo.optString("RULE_NAME", null));
		resultantCorrRule.put("DESCRIPTION", ruleINfo.optString("DESCRIPTION"));
		JSONArray actions = corrRuleData.getJSONArray("ACTIONS");
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			Long actionInfoId = action.getLong("ACTION_ID");
			Row row = corrRuleDobj.getRow("CorrActionInfo",
					new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionInfoId, QueryConstants.EQUAL));
			// User-created actions are exported by reference to an entry in custom_actions;
			// system-generated ones by UVH pattern.
			if (!(Boolean) row.get("IS_SYSTEMGENERATED")) {
				String actionName = (String) row.get("DISPLAY_NAME");
				if (!customIdByCustomActionName.containsKey(actionName)) {
					JSONObject customActionData = CorrelationUtil.getCustomActionInfo((Long) row.get("ACTION_ID"));
					// New custom actions are numbered after those already known: with two entries
					// collected, this one gets 3.
					customActionData.put("CUSTOM_ACTION_ID", customIdByCustomActionName.size() + 1);
					// Skips the rule if the action criteria mention an indexed field that is not
					// system generated; keys with no matching field row are allowed.
					HashSet keys = CorrelationUtil
							.getKeysFromAlertCriteria(customActionData.optString("ACTION_CRITERIA", null));
					Iterator iter = keys.iterator();
					while (iter.hasNext()) {
						String fieldKey = (String) iter.next();
						Criteria fieldCriteria = new Criteria(
								Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"),
								fieldKey, QueryConstants.EQUAL);
						Row fieldRow = fieldsDobj.getRow("NoSqlIndexFields", fieldCriteria);
						if (fieldRow != null && !(Boolean) fieldRow.get("IS_SYSTEMGENERATED")) {
							result.put("status", "ruleskipped");
							return result;
						}
					}
					customActions.put(customActionData);
					customIdByCustomActionName.put(actionName, customActionData.getLong("CUSTOM_ACTION_ID"));
				}
				action.put("CUSTOM_ACTION_ID", customIdByCustomActionName.get(actionName));
				action.put("IS_CUSTOM_ACTION", true);
			} else {
				// Replaces the generated action ID with the pattern recorded for
				// CorrActionInfo.action_id.
				Criteria actionUVHcriteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "CorrActionInfo",
						QueryConstants.EQUAL);
				actionUVHcriteria = actionUVHcriteria.and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"),
						"action_id", QueryConstants.EQUAL));
				actionUVHcriteria = actionUVHcriteria.and(new Criteria(Column.getColumn("UVHValues", "GENVALUES"),
						Long.valueOf(action.getLong("ACTION_ID")), QueryConstants.EQUAL));
				Row uvhRow = uvhDobj.getRow("UVHValues", actionUVHcriteria);
				String pattern = (String) uvhRow.get("PATTERN");
				action.put("ACTION_UVH_PATTERN", pattern);
				action.put("IS_CUSTOM_ACTION", false);
			}
			// A fresh random UID per exported action stands in for CONFIG_ID; the map keeps the
			// old ID so links and table views can point at the same action.
			String actionUID = UUID.randomUUID().toString();
			action.put("ACTION_UID", actionUID);
			uniqueIdByActionConfigId.put(action.getLong("CONFIG_ID"), actionUID);
			// Database-specific keys and the FIELDS list are dropped from the exported action.
			action.remove("ACTION_ID");
			action.remove("CONFIG_ID");
			action.remove("FIELDS");
			JSONArray groups = action.getJSONArray("GROUPS");
			for (int j = 0; j < groups.length(); j++) {
				JSONObject group = groups.getJSONObject(j);
				JSONArray conditions = group.getJSONArray("CONDITIONS");
				for (int k = 0; k < conditions.length(); k++) {
					JSONObject condition = conditions.getJSONObject(k);
					// Type 2 conditions refer to their own action through its UID; every other
					// condition gets its own random uniqueId.
					if (condition.getInt("TYPE") == 2) {
						condition.put("ACTION_UID", actionUID);
					} else {
						condition.put("uniqueId", UUID.randomUUID().toString());
					}
					Long field_id = (Long) condition.get("FIELD_ID");
					Criteria fieldCriteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), field_id, QueryConstants.EQUAL);
					Row fieldRow = fieldsDobj.getRow("NoSqlIndexFields", fieldCriteria);
					// An unknown field ID aborts the whole export with an exception instead of
					// skipping the rule.
					if (fieldRow == null) {
						logger.log(Level.INFO, "Error while fetching fields");
						throw new Exception();
					}
					if (!(Boolean) fieldRow.get("IS_SYSTEMGENERATED")) {
						result.put("status", "ruleskipped");
						return result;
					}
					Criteria fieldUVHcriteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"),
							"NoSqlIndexFields", QueryConstants.EQUAL);
					fieldUVHcriteria = fieldUVHcriteria.and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"),
							"field_id", QueryConstants.EQUAL));
					fieldUVHcriteria = fieldUVHcriteria.and(new Criteria(Column.getColumn("UVHValues", "GENVALUES"),
							field_id, QueryConstants.EQUAL));
					Row uvhRow = uvhDobj.getRow("UVHValues", fieldUVHcriteria);
					String pattern = (String) uvhRow.get("PATTERN");
					condition.put("FIELD_UVH_PATTERN", pattern);
					// Remembered for shared links, which carry field IDs rather than patterns.
					uvhPatternByFieldId.put(field_id, pattern);
					condition.remove("FIELD_ID");
				}
			}
		}
		resultantCorrRule.put("ACTIONS", actions);
		JSONObject sharedLinks = corrRuleData.getJSONObject("FIELD_LINKS");
		// Links are rewritten only when present; an empty FIELD_LINKS object is exported
		// unchanged.
		if (sharedLinks.length() != 0) {
			if (!modifySharedLinkDetails(sharedLinks, fieldsDobj, uvhPatternByFieldId, uniqueIdByActionConfigId)) {
				result.put("status", "ruleskipped");
				return result;
			}
		}
		resultantCorrRule.put("SHARED_LINKS", sharedLinks);
		result.put("status", "success");
		result.put("resultantCorrRule", resultantCorrRule);
		return result;
	}

	@Override
	public Element handleFinalResult(JSONObject result, Document doc) {
		// Wraps the whole rule JSON as the text of an element named by the tag set in init.
		Element alertProfileElement = doc.createElement(dataInstance.getTagName());
		alertProfileElement.appendChild(doc.createTextNode(result.toString()));
		return alertProfileElement;
	}

	/**
	 * Indexes an array of JSON objects by the string form of one key, mapping to another key's
	 * value; objects missing either key are logged and left out, and a repeated key keeps the last
	 * value.
	 */
	private Map getCurrentCustomActionsOrFieldsDetail(JSONArray customArray, String key,String value) {
		Map<String, Object> customActionsOrFieldsDetail = new HashMap<>();
        for (int i = 0; i < customArray.length(); i++) {
            try {
                JSONObject customActionOrField = customArray.getJSONObject(i);
                customActionsOrFieldsDetail.put(String.valueOf(customActionOrField.get(key)),
                        customActionOrField.get(value));
            } catch (JSONException ex) {
                logger.log(Level.INFO, "Error occurred while fetching custom actions {0}", ex.toString());
            }
        }
        return customActionsOrFieldsDetail;
	}

	/**
	 * Rekeys the three-level FIELD_LINKS object in place: outer action config IDs become action
	 * UIDs, middle field IDs become field UVH patterns, and inner linked action config IDs become
	 * action UIDs, with each inner fieldId replaced by field_uvh_pattern. Returns false if a field
	 * is not system generated and throws if a field ID is unknown.
	 */
	private boolean modifySharedLinkDetails(JSONObject sharedLinks, DataObject fieldsDobj,
			Map<Long, String> uvhPatternByFieldId, Map<Long, String> uniqueIdByActionConfigId) throws Exception {
		// names() returns a separate array of keys, so entries can be put and removed while
		// looping over it.
		JSONArray actionKeys = sharedLinks.names();
		for (int i = 0; i < actionKeys.length(); i++) {
			String actionKey = actionKeys.optString(i, null);
			JSONObject sharedActions = sharedLinks.getJSONObject(actionKey);
			JSONArray fieldKeys = sharedActions.names();
			for (int j = 0; j < fieldKeys.length(); j++) {
				String fieldKey = fieldKeys.optString(j, null);
				JSONObject sharedFields = sharedActions.getJSONObject(fieldKey);
				JSONArray linkedActionKeys = sharedFields.names();
				for (int k = 0; k < linkedActionKeys.length(); k++) {
					String linkedActionKey = linkedActionKeys.optString(k, null);
					JSONObject linkedAction = sharedFields.getJSONObject(linkedActionKey);
					Long fieldId = linkedAction.getLong("fieldId");
					Criteria fieldCriteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"),
					    fieldId, QueryConstants.EQUAL);
					Row fieldRow = fieldsDobj.getRow("NoSqlIndexFields", fieldCriteria);
					if (fieldRow == null) {
						logger.log(Level.INFO, "Error while fetching fields");
						throw new Exception();
					}
					if (!(Boolean) fieldRow.get("IS_SYSTEMGENERATED")) {
						return false;
					}
					// Patterns come only from fields seen in conditions: link field 12 gets the
					// pattern stored when a condition with FIELD_ID 12 was exported.
					String pattern =uvhPatternByFieldId.get(fieldId);
					linkedAction.put("field_uvh_pattern", pattern);
					linkedAction.remove("fieldId"); 
					sharedFields.put((String) uniqueIdByActionConfigId.get(Long.valueOf(linkedActionKey)), linkedAction);
					sharedFields.remove(linkedActionKey);
				}
				// The middle key, a field ID held as a string, is checked and renamed the same way
				// as the inner fieldId.
				String fieldIdOrUVHPattern = null;
				Criteria fieldCriteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"),
				    fieldKey, QueryConstants.EQUAL);
				Row fieldRow = fieldsDobj.getRow("NoSqlIndexFields", fieldCriteria);
				if (fieldRow == null) {
					logger.log(Level.INFO, "Error while fetching fields");
					throw new Exception();
				}
				if (!(Boolean) fieldRow.get("IS_SYSTEMGENERATED")) {
					return false;
				}
				fieldIdOrUVHPattern= uvhPatternByFieldId.get(Long.valueOf(fieldKey));
				sharedActions.put((String) fieldIdOrUVHPattern, sharedFields);
				sharedActions.remove(fieldKey);
			}
			// Outer key last, after all its inner objects have been rekeyed.
			sharedLinks.put((String) uniqueIdByActionConfigId.get(Long.valueOf(actionKey)), sharedActions);
			sharedLinks.remove(actionKey);
		}
		return true;
	}

	/**
	 * Copies each table-view column set of the rule into tableViewConfigs with ACTION_UID in place
	 * of ACTION_CONFIG_ID, keeping only fields marked IS_PRE_CONF true. Returns false, meaning
	 * skip the rule, when a kept field's name matches an indexed field that is not system
	 * generated.
	 */
	private boolean getTableViewConfigDetails(Long corrRuleID, JSONArray tableViewConfigs,
			Map<Long, String> uniqueIdByActionConfigId, DataObject fieldsDobj) throws Exception {
		JSONArray allTableViewConfigs = CorrCustomDataHandler.getAllColumns(corrRuleID, locale);
		for (int i = 0; i < allTableViewConfigs.length(); i++) {
			JSONObject tableViewConfigData = allTableViewConfigs.getJSONObject(i);
			tableViewConfigData.remove("ACTION_DISPLAY_NAME");
			// Needs the action pass to have run; a config ID absent from the map yields null, and
			// org.json's put with null leaves ACTION_UID out.
			tableViewConfigData.put("ACTION_UID", (String) uniqueIdByActionConfigId
					.get(Long.valueOf(tableViewConfigData.getLong("ACTION_CONFIG_ID"))));
			tableViewConfigData.remove("ACTION_CONFIG_ID");
			JSONArray fields = tableViewConfigData.getJSONArray("FIELDS");
			JSONArray preConfigFields = new JSONArray();
			for (int j = 0; j < fields.length(); j++) {
				JSONObject field = fields.getJSONObject(j);
				// Fields without the IS_PRE_CONF flag, and those set to false, are dropped from
				// the export.
				if (!field.has("IS_PRE_CONF"))
					continue;
				if (field.getBoolean("IS_PRE_CONF")) {
					Criteria criteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"),
							field.optString("FIELD_NAME", null), QueryConstants.EQUAL);
					Row fieldRow = fieldsDobj.getRow("NoSqlIndexFields", criteria);
					// A field name with no matching indexed field row is kept.
					if (fieldRow != null && !(Boolean) fieldRow.get("IS_SYSTEMGENERATED")) {
						return false;
					}
					field.remove("FIELD_CONFIG_ID");
					preConfigFields.put(field);
				}
			}
			tableViewConfigData.put("FIELDS", preConfigFields);
			tableViewConfigs.put(tableViewConfigData);
		}
		return true;
	}
}
