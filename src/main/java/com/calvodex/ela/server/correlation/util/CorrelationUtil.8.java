package com.calvodex.ela.server.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ela.server.common.export.generators.MultiColumnJRXMLGenerator;
import com.calvodex.ela.server.correlation.config.CorrelationRuleHandler;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.session.config.ActivityConfigHandler;
import com.zoho.za.dae.utils.ElasticUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Correlation utility helpers that update custom field metadata, rewrite alert
 * criteria JSON, clear table view caches, validate regex patterns and convert
 * Elasticsearch search results.
 */
public class CorrelationUtil {

	private static final Logger LOGGER = Logger.getLogger(CorrelationUtil.class.getName());

	public static void addCustomPatternToNoSqlFields(Collection<Field> newFields) {
		try {
			DataObject dobj = PersistenceDBUtil.getPersistence().constructDataObject();
			DataObject nosqlCriteria = PersistenceDBUtil.getPersistence().get("NoSqlIndexCriteria", (Criteria) null);
			// Each new field gets one NoSqlIndexCriteriaFields row per operation here. Every
			// operation must have a row in NoSqlIndexCriteria for the CRITERIA_ID lookup to work.
			int[] defaultOperations = {0, 1, 2, 3, 51, 52, 53, 54, 101, 102, 103};
			for (Field field : newFields) {
				String displayName = field.getDisplayName();
				Row row = new Row("NoSqlIndexFields");
				row.set("FIELD_INDEX_NAME", field.getName());
				row.set("FIELD_DISPLAY_NAME", displayName);
				row.set("ACTUAL_DISPLAY_NAME", displayName);
				row.set("CUSTOM_COMPARISON_ALLOWED", true);
				row.set("IS_SYSTEMGENERATED", false);
				dobj.addRow(row);
				for (int i = 0; i < defaultOperations.length; i++) {
					int operation = defaultOperations[i];
					Row criteriaRow = new Row("NoSqlIndexCriteriaFields");
					criteriaRow.set("CRITERIA_ID", nosqlCriteria.getRow("NoSqlIndexCriteria", new Criteria(Column.getColumn("NoSqlIndexCriteria", "OPERATION"), operation, 0)).get("CRITERIA_ID"));
					criteriaRow.set("FIELD_ID", row.get("FIELD_ID"));
					// TYPE is 2 for operation 101, 3 for 102 and 103, and 1 for all the others.
					if (operation == 101) {
						criteriaRow.set("TYPE", 2);
					}
					else if (operation == 102 || operation == 103) {
						criteriaRow.set("TYPE", 3);
					}
					else {
						criteriaRow.set("TYPE", 1);
					}
					dobj.addRow(criteriaRow);
				}
			}
			// All field and criteria rows are added in one call. Any failure is only printed, and
			// nothing is rethrown to the caller.
			PersistenceDBUtil.getPersistence().add(dobj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when any matching field is still referenced by an action condition or a field
	 * map. Otherwise returns the fields with their table-view rows, so callers can clear those
	 * caches.
	 */
	public static DataObject getNoSqlDataUsingCustomField(Object[] fieldName) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("NoSqlIndexFields"));
		selectQuery.addJoin(new Join("NoSqlIndexFields", "CorrActionToFieldsMap", new String[] { "FIELD_INDEX_NAME" }, new String[] { "FIELD_INDEX_NAME" }, 1));
		selectQuery.addJoin(new Join("NoSqlIndexFields", "CorrActionConditions", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		selectQuery.addJoin(new Join("NoSqlIndexFields", "CorrActionCondnFields", new String[] { "FIELD_ID" }, new String[] { "CONDN_FIELD_ID" }, 1));
		selectQuery.addJoin(new Join("CorrActionCondnFields", "CorrTableViewConfig", new String[] { "FIELD_CONFIG_ID" }, new String[] { "FIELD_CONFIG_ID" }, 1));
		selectQuery.addJoin(new Join("CorrActionCondnFields", "ActivityTableViewConfig", new String[] { "FIELD_CONFIG_ID" }, new String[] { "FIELD_CONFIG_ID" }, 1));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		// Only user-created fields are considered.
		Criteria criteria = new Criteria(Column.getColumn("NoSqlIndexFields", "IS_SYSTEMGENERATED"), false, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldName, 8));
		selectQuery.setCriteria(criteria);

		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		if (dataObject.containsTable("CorrActionConditions") || dataObject.containsTable("CorrActionToFieldsMap")) {
			return null;
		}
		else {
			return dataObject;
		}
	}

	public static HashSet getKeysFromAlertCriteria(String actionCriteria) throws JSONException {
		JSONObject alertJson = new JSONObject(actionCriteria);
		HashSet hashSet = new HashSet();
		getKeysFromAlertCriteria(hashSet, alertJson);
		return hashSet;
	}

	private static void getKeysFromAlertCriteria(HashSet hashSet, JSONObject alertJson) throws JSONException {
		if (alertJson.has("crit")) {
			JSONArray jArr = alertJson.getJSONArray("crit");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				getKeysFromAlertCriteria(hashSet, jObj);
			}
			return;
		}
		// Only leaf nodes contribute a key. A node with "crit" adds nothing of its own, and a leaf
		// without "key" adds null to the set.
		hashSet.add(alertJson.optString("key", null));
	}

	public static void checkAndChangeTheCorrelationFields(String oldFieldName, String newFieldName) {
		try {
			//Get All corr action detail in DataObject
			DataObject dataObject = getCustomActionDataUsingField(oldFieldName, true);
			Iterator iterator = dataObject.getRows("CorrActionInfo");

			//Change nosql field name
			UpdateQuery query = new UpdateQueryImpl("NoSqlIndexFields");
			query.setUpdateColumn("FIELD_INDEX_NAME", newFieldName);
			query.setUpdateColumn("FIELD_DISPLAY_NAME", newFieldName);
			query.setUpdateColumn("ACTUAL_DISPLAY_NAME", newFieldName);
			// Every row with the old index name is renamed, with no filter on IS_SYSTEMGENERATED.
			// The display names are set to the new index name as well.
			query.setCriteria(new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), oldFieldName, 0));
			PersistenceDBUtil.getPersistence().update(query);

			//Rename the display name in the table view configurations and condition fields
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrTableViewConfig"));
			selectQuery.addJoin(new Join("CorrTableViewConfig", "ActivityTableViewConfig", new String[] { "FIELD_CONFIG_ID" }, new String[] { "FIELD_CONFIG_ID" }, 1));
			selectQuery.addJoin(new Join("CorrTableViewConfig", "CorrActionCondnFields", new String[] { "FIELD_CONFIG_ID" }, new String[] { "FIELD_CONFIG_ID" }, 1));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("CorrActionCondnFields", "DISPLAY_NAME"), oldFieldName, 0));
			DataObject tableViewDobj = PersistenceDBUtil.getPersistence().get(selectQuery);

			//Correlation table view
			Iterator iter = tableViewDobj.getRows("CorrTableViewConfig");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				row.set("DISPLAY_NAME", newFieldName);
				tableViewDobj.updateRow(row);
				removeCacheFromTableAndJRXML((Long) row.get("RULE_ID"), false);
			}

			//Activity table view
			iter = tableViewDobj.getRows("ActivityTableViewConfig");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				row.set("DISPLAY_NAME", newFieldName);
				tableViewDobj.updateRow(row);
				removeCacheFromTableAndJRXML((Long) row.get("PROVIDER_ID"), true);
			}

			//Condition fields
			iter = tableViewDobj.getRows("CorrActionCondnFields");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				row.set("DISPLAY_NAME", newFieldName);
				tableViewDobj.updateRow(row);
			}
			// All three view tables are written in a single update, after every cache entry for
			// them has been cleared.
			PersistenceDBUtil.getPersistence().update(tableViewDobj);

			while (iterator.hasNext()) {
				Row actionInfoRow = (Row) iterator.next();
				Row expressionRow = dataObject.getRow("LAExpression", actionInfoRow);
				changeFieldAndReloadTheRule(dataObject, actionInfoRow, expressionRow, oldFieldName, newFieldName);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static DataObject getCustomActionDataUsingField(String fieldName, boolean isActivityNeeded) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrActionInfo"));
		selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionProfileMapping"), new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrConfiguredActions"), new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrConfiguredActions"), new Table("CorrActionGroups"), new String[] { "CONFIG_ID" }, new String[] { "ACTION_CONFIG_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrActionGroups"), new Table("CorrActionConditions"), new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrActionConditions"), new Table("NoSqlIndexFields"), new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionToFieldsMap"), new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("CorrActionProfileMapping"), new Table("NotificationType"), new String[] { "NOTIFID" }, new String[] { "NOTIFID" }, 1));
		selectQuery.addJoin(new Join(new Table("NotificationType"), new Table("LACriteria"), new String[] { "NOTIFID" }, new String[] { "CRIT_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("LACriteria"), new Table("LACriteria2Expressions"), new String[] { "CRIT_ID" }, new String[] { "CRIT_ID" }, 1));
		selectQuery.addJoin(new Join(new Table("LACriteria2Expressions"), new Table("LAExpression"), new String[] { "EXP_ID" }, new String[] { "EXP_ID" }, 1));

		selectQuery.addJoin(new Join(new Table("CorrConfiguredActions"), new Table("CorrRuleInfo"), new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
		if (isActivityNeeded) {
			selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("ActivityInitiatorInfo"), new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
			selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("ActivityTerminatorInfo"), new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
			// The provider tables are aliased so initiator and terminator rows can be read apart.
			// changeFieldAndReloadTheRule looks them up by these alias names.
			selectQuery.addJoin(new Join(new Table("ActivityInitiatorInfo"), new Table("ActivityRuleProviders", "ACTIVITY_INITIATOR_PROVIDER"), new String[] { "PROVIDER_ID" }, new String[] { "PROVIDER_ID" }, 1));
			selectQuery.addJoin(new Join(new Table("ActivityTerminatorInfo"), new Table("ActivityRuleProviders", "ACTIVITY_TERMINATOR_PROVIDER"), new String[] { "PROVIDER_ID" }, new String[] { "PROVIDER_ID" }, 1));
		}
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		// An action matches if it references the field through its field map or through one of its
		// conditions.
		Criteria criteria = new Criteria(new Column("CorrActionToFieldsMap", "FIELD_INDEX_NAME"), fieldName, 0);
		criteria = criteria.or(new Criteria(new Column("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldName, 0));
		selectQuery.setCriteria(criteria);
		return PersistenceDBUtil.getPersistence().get(selectQuery);
	}

	private static void changeFieldAndReloadTheRule(DataObject dataObject, Row actionInfoRow, Row expressionRow, String oldFieldName, String newFieldName) throws Exception {
		Long actionID = (Long) actionInfoRow.get("ACTION_ID");

		//1.Change the alert table
		boolean isNeedAlertRefresh = false;
		// Without an expression row there is no alert criteria to rewrite, so the profile reload
		// in step 5 is skipped.
		if (expressionRow != null) {
			String actionCriteria = (String) expressionRow.get("VALUE");
			String newActionCriteria = replaceKeysFromAlertCriteria(actionCriteria, oldFieldName, newFieldName);
			expressionRow.set("VALUE", newActionCriteria);
			dataObject.updateRow(expressionRow);
			isNeedAlertRefresh = true;
		}

		//2.Change map table
		if (dataObject.containsTable("CorrActionToFieldsMap")) {
			Row actionToFieldRow = dataObject.getRow("CorrActionToFieldsMap", actionInfoRow);
			actionToFieldRow.set("FIELD_INDEX_NAME", newFieldName);
			dataObject.updateRow(actionToFieldRow);
		}

		//3.Update the table
		dataObject = PersistenceDBUtil.getPersistence().update(dataObject);

		//4.Reconfigure the rule
		Iterator itr = dataObject.getRows("CorrConfiguredActions", new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionID, 0));
		Set processedRules = new HashSet();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			Criteria providerCriteria = new Criteria(new Column("ActivityInitiatorInfo", "RULE_ID"), row.get("RULE_ID"), 0);
			Row providerRow = dataObject.getRow("ACTIVITY_INITIATOR_PROVIDER", providerCriteria);
			Criteria ruleInfoCriteria = new Criteria(new Column("CorrRuleInfo", "RULE_ID"), row.get("RULE_ID"), 0);
			Row ruleInfoRow = dataObject.getRow("CorrRuleInfo", ruleInfoCriteria);
			// The initiator provider is tried first, then the terminator. A rule with neither is
			// reloaded as a plain correlation rule with its stored status.
			if (providerRow == null) {
				providerCriteria = new Criteria(new Column("ActivityTerminatorInfo", "RULE_ID"), row.get("RULE_ID"), 0);
				providerRow = dataObject.getRow("ACTIVITY_TERMINATOR_PROVIDER", providerCriteria);
			}
			if (providerRow == null) {
				CorrelationRuleHandler.postRuleModificationCall((Long) row.get("RULE_ID"), new Long[] { actionID }, CorrelationStatus.getStatus((Long) ruleInfoRow.get("STATUS")));
				continue;
			}
			if (!processedRules.contains(providerRow.get("RULE_ID"))) {
				ActivityConfigHandler.handleActionChangesRuleReconfiguration((Long) providerRow.get("PROVIDER_ID"), (Long) row.get("CONFIG_ID"));
				processedRules.add(providerRow.get("PROVIDER_ID"));
			}
		}

		//5.Reload the alert profile
		if (isNeedAlertRefresh) {
			Row expRow = dataObject.getRow("LAExpression");
			String modifiedCriteria = AlertCriteriaAdapterUtil.convertToAlertCriteria((String) expRow.get("VALUE"));
			expRow.set("VALUE", modifiedCriteria);
			dataObject.updateRow(expRow);
			NotificationManager.getInstance().addCustomActionProfile(dataObject, dataObject.getRow("NotificationType", actionInfoRow));
		}
	}

	public static String replaceKeysFromAlertCriteria(String actionCriteria, String oldValue, String newValue) throws JSONException {
		JSONObject alertJson = new JSONObject(actionCriteria);
		replaceKeysFromAlertCriteria(alertJson, oldValue, newValue);
		return alertJson.toString();
	}

	private static void replaceKeysFromAlertCriteria(JSONObject alertJson, String oldValue, String newValue) throws JSONException {
		if (alertJson.has("crit")) {
			JSONArray jArr = alertJson.getJSONArray("crit");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				replaceKeysFromAlertCriteria(jObj, oldValue, newValue);
			}
		}
		// Unlike the key collector, a node that has "crit" is also checked for its own "key". Only
		// an exact, case-sensitive match is replaced.
		if (alertJson.has("key") && alertJson.optString("key", null).equals(oldValue)) {
			alertJson.put("key", newValue);
		}
	}

	/**
	 * Clears caches only. The rows themselves are neither changed nor deleted, and errors are
	 * logged at FINER and then ignored.
	 */
	public static void removeTableViewCache(DataObject dataObject) {
		try {
			if (dataObject.containsTable("CorrTableViewConfig")) {
				Iterator iterator = dataObject.getRows("CorrTableViewConfig");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					removeCacheFromTableAndJRXML((Long) row.get("RULE_ID"), false);
				}
			}
			if (dataObject.containsTable("ActivityTableViewConfig")) {
				Iterator iterator = dataObject.getRows("ActivityTableViewConfig");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					removeCacheFromTableAndJRXML((Long) row.get("PROVIDER_ID"), true);
				}
			}
		}
		catch (Exception exp) {
			LOGGER.log(Level.FINER, "Problem in clear the table cache");
			exp.printStackTrace();
		}
	}

	/**
	 * Example: rule 42 gives the key "Table:201_Rule:42". For an activity the id is a provider id,
	 * giving "Table:204_Rule:42". The same key clears both the table-structure cache and the JRXML
	 * cache.
	 */
	private static void removeCacheFromTableAndJRXML(Long ruleID, boolean isActivity) throws BaseStatusCode {
		String tableUniqueID = "Table:201_Rule:";
		if (isActivity) {
			tableUniqueID = "Table:204_Rule:";
		}
		tableUniqueID = tableUniqueID + ruleID;
		ClientTableStructureHandler.removeTableStructureFromCache(tableUniqueID);
		MultiColumnJRXMLGenerator.removeJRXMLCache(tableUniqueID);
	}

	public static void isValidPatternToCompile(JSONObject actionCriteria, JSONObject patternField) throws JSONException {
		if (actionCriteria.has("crit")) {
			JSONArray jArr = actionCriteria.getJSONArray("crit");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				isValidPatternToCompile(jObj, patternField);
			}
		}
		// Only conditions 13 and 14 carry a regex. Nested "crit" children are checked before the
		// node's own condition.
		if (actionCriteria.has("condi") && (actionCriteria.getInt("condi") == 13 || actionCriteria.getInt("condi") == 14)) {
			String patternString = actionCriteria.optString("value", null);
			try {
				// A missing "value" makes the pattern null. Compiling null throws, the catch below
				// handles it, and the title is reported as invalid.
				Pattern.compile(patternString);
			}
			catch (Exception e) {
				// An empty patternField marks the first invalid pattern. Callers must pass an
				// empty object, or the first title is appended to whatever "key" already holds.
				if (patternField.length() == 0) {
					patternField.put("key", actionCriteria.optString("title", null));
					patternField.put("isValid", false);
				}
				else {
					String fields = patternField.optString("key", null);
					// This is a substring check, so a title such as "Host" is skipped if
					// "HostName" is already listed. Example: invalid titles "User" then "Host"
					// give key "User, Host".
					if (!fields.contains(actionCriteria.optString("title", null))) {
						patternField.put("key", fields + ", " + actionCriteria.optString("title", null));
					}
				}
				LOGGER.log(Level.INFO, "Invalid pattern " + patternString + " found");
			}
		}
	}

	public static List<Map<String, Object>> getListFromSearchResponse(SearchResponse response) {
		List<Map<String, Object>> searchList = new ArrayList<>();
		// A null response gives an empty list. Each hit's source is copied into a new map, and the
		// values themselves are not copied.
		if (response != null) {
			Iterator hitIteratoritsIterator = response.getHits().iterator();
			while (hitIteratoritsIterator.hasNext()) {
				SearchHit searchHit = (SearchHit) hitIteratoritsIterator.next();
				Map<String, Object> doc = searchHit.getSource();
				Map<String, Object> resultDoc = new HashMap<>();
				Iterator entryIterator = doc.entrySet().iterator();
				while (entryIterator.hasNext()) {
					Map.Entry<String, Object> entry = (Map.Entry<String, Object>) entryIterator.next();
					String key = entry.getKey();
					Object val = entry.getValue();
					resultDoc.put(key, val);
				}
				searchList.add(resultDoc);
			}
		}
		return searchList;
	}

	/**
	 * Only indices with the "corr_" prefix are considered. Times are in milliseconds and are
	 * truncated to seconds, for example 5000999 ms becomes 5000.
	 */
	public static String[] getCorrIndicesInTimeRange(Client client, TimePack timePack) {
		HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
		HashSet<String> corrIndicesInTimeRange = LogSearchUtils.getIndicesInRange(corrIndicesSet, timePack.getStartTimeInLong() / 1000L, timePack.getEndTimeInLong() / 1000L);
		return corrIndicesInTimeRange.toArray(new String[corrIndicesInTimeRange.size()]);
	}

	/**
	 * Both times are unboxed, so a null startTime or endTime throws a NullPointerException.
	 */
	public static String[] getCorrIndicesInTimeRange(Client client, Long startTime, Long endTime) {
		HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
		HashSet<String> corrIndicesInTimeRange = LogSearchUtils.getIndicesInRange(corrIndicesSet, startTime / 1000L, endTime / 1000L);
		return corrIndicesInTimeRange.toArray(new String[corrIndicesInTimeRange.size()]);
	}
}
