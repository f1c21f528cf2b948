package com.calvodex.itsf.common.alert.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogType;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.alert.adapter.AlertAdapter;
import com.calvodex.itsf.common.alert.configuration.AlertProfile;
import com.calvodex.itsf.common.alert.constant.AlertConstants;
import com.calvodex.itsf.common.alert.constant.AlertProfileSeverity;
import com.calvodex.itsf.common.alert.constant.AlertType;
import com.calvodex.itsf.common.alert.data.provider.AlertProfileDataRetriever;
import com.calvodex.itsf.common.client.request.validator.RequestValidator;
import com.calvodex.itsf.common.sigma.constants.SigmaConstants;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared checks and lookups of the alert profile module.
 */
public class AlertUtil {

	private static final Logger LOGGER = Logger.getLogger(AlertUtil.class.getName());

	private static final String PROFILES = "ITSAlertProfileConfigurations";
	private static final String CREATED_BY = "ITSAlertProfileCreatedByUserMapping";
	private static final String SOURCE_TABLES = "ITSAvailableSourceTables";
	private static final String ALERT_VS_REPORT = "ITSAlertVsReportMapping";

	/**
	 * Display words of the criteria conditions; the negated forms pair with their positive ones.
	 */
	private static final Map<Integer, String> CONDITION_TEXT = new HashMap<Integer, String>();

	static {
		CONDITION_TEXT.put(1, "equals");
		CONDITION_TEXT.put(2, "not equals");
		CONDITION_TEXT.put(3, "starts with");
		CONDITION_TEXT.put(8, "not starts with");
		CONDITION_TEXT.put(4, "contains");
		CONDITION_TEXT.put(9, "not contains");
		CONDITION_TEXT.put(11, "less than");
		CONDITION_TEXT.put(12, "greater than");
		CONDITION_TEXT.put(13, "matches");
		CONDITION_TEXT.put(14, "not matches");
		CONDITION_TEXT.put(15, "ends with");
		CONDITION_TEXT.put(16, "not ends with");
		CONDITION_TEXT.put(17, "is empty");
		CONDITION_TEXT.put(18, "is not empty");
		CONDITION_TEXT.put(21, "in range");
	}

	private AlertUtil() {
	}

	private static AlertAdapter getAdapter() {
		return AlertProfileDataRetriever.getAlertAdapter();
	}

	/**
	 * Asks the alert request validator configured as ALERT_REQUEST_VALIDATOR_IMPL_CLASS whether
	 * the user may perform the operation. A refused request, or one with no validator
	 * configured, ends with status 7432.
	 */
	public static boolean isValidRequest(Long userId, String operation) throws Exception {
		RequestValidator validator = (RequestValidator) ObjectFactory.getInstance().getImpl(AlertConstants.ImplClasses.REQUEST_VALIDATOR_IMPL);
		if (validator == null || !validator.isValidAction(userId, operation)) {
			LOGGER.log(Level.INFO, "Alert request {0} refused for user {1}", new Object[]{operation, userId}); //No I18N
			throw BaseStatusCode.getBaseStatusCode(7432, "itsf.alert.invalid_action");
		}
		return true;
	}

	/**
	 * A profile with all its related rows: additional configurations, criteria expressions,
	 * sources, source groups, creator and notifications. The caller adds the criteria.
	 */
	public static SelectQuery getAlertTablesSelectQuery() {
		String[] profileId = {"ALERT_PROFILE_ID"};
		SelectQuery query = new SelectQueryImpl(Table.getTable(PROFILES));
		query.addJoin(new Join(PROFILES, "ITSAlertProfileAdditionalConfigurations", profileId, profileId, Join.LEFT_JOIN));
		query.addJoin(new Join(PROFILES, "ITSAlertVsCriteriaExpressionsMapping", profileId, profileId, Join.LEFT_JOIN));
		query.addJoin(new Join("ITSAlertVsCriteriaExpressionsMapping", "ITSAlertCriteriaExpressions", new String[]{"CRITERIA_EXP_ID"}, new String[]{"CRITERIA_EXP_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join(PROFILES, "ITSSourceToAlertProfileMapping", profileId, profileId, Join.LEFT_JOIN));
		query.addJoin(new Join(PROFILES, "ITSSourceGroupToAlertProfileMapping", profileId, profileId, Join.LEFT_JOIN));
		query.addJoin(new Join(PROFILES, CREATED_BY, profileId, profileId, Join.LEFT_JOIN));
		query.addJoin(new Join(PROFILES, "ITSAlertToAvailableNotificationMapping", profileId, profileId, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		return query;
	}

	/**
	 * The profile in the data object may be edited by an alert admin or by the user who created
	 * it. False when the data object holds no profile.
	 */
	public static boolean isValidEditAction(Long userId, DataObject profileDataObject, Boolean isAdmin) throws DataAccessException {
		Row profileRow = profileDataObject.getRow(PROFILES);
		if (profileRow == null) {
			return false;
		}
		if (Boolean.TRUE.equals(isAdmin)) {
			return true;
		}
		Row createdBy = profileDataObject.getRow(CREATED_BY, new Criteria(Column.getColumn(CREATED_BY, "ALERT_PROFILE_ID"), profileRow.get("ALERT_PROFILE_ID"), QueryConstants.EQUAL));
		return createdBy != null && userId != null && userId.equals(createdBy.get("USER_ID"));
	}

	/**
	 * As for editing, by the user of the request (the user ID the profile was built with).
	 */
	public static boolean isValidUpdateAction(AlertProfile profile, DataObject profileDataObject, Boolean isAdmin) throws DataAccessException {
		return isValidEditAction(profile.getProfileCreatedUserId(), profileDataObject, isAdmin);
	}

	/**
	 * The user may act on every listed profile: an alert admin always, another user only on
	 * profiles they created.
	 */
	public static boolean isUserAuthorisedAlertProfile(JSONArray alertProfileIds, boolean isAdmin, Long userId) throws Exception {
		if (isAdmin) {
			return true;
		}
		List<Long> ids = new ArrayList<Long>();
		for (int index = 0; index < alertProfileIds.length(); index++) {
			ids.add(Long.parseLong(alertProfileIds.get(index).toString()));
		}
		if (ids.isEmpty()) {
			return true;
		}
		Criteria criteria = new Criteria(Column.getColumn(CREATED_BY, "ALERT_PROFILE_ID"), ids.toArray(new Long[0]), QueryConstants.IN)
				.and(new Criteria(Column.getColumn(CREATED_BY, "USER_ID"), userId, QueryConstants.EQUAL));
		Set<Object> owned = new LinkedHashSet<Object>();
		Iterator<?> rows = DBHandler.getPersistenceObject().get(CREATED_BY, criteria).getRows(CREATED_BY);
		while (rows.hasNext()) {
			owned.add(((Row) rows.next()).get("ALERT_PROFILE_ID"));
		}
		return owned.containsAll(ids);
	}

	/**
	 * A new profile needs a name no other profile has; an updated one a name no other profile
	 * has besides itself. A threshold profile must pass the product's threshold check. On
	 * failure the status goes into the response and false is returned.
	 */
	public static boolean isValidProfile(AlertProfile profile, ResponseBuilder responseBuilder, boolean isNewProfile) throws Exception {
		Criteria nameCriteria = new Criteria(Column.getColumn(PROFILES, "ALERT_PROFILE_NAME"), profile.getAlertProfileName(), QueryConstants.EQUAL);
		if (!isNewProfile && profile.getAlertProfileId() != null) {
			nameCriteria = nameCriteria.and(new Criteria(Column.getColumn(PROFILES, "ALERT_PROFILE_ID"), profile.getAlertProfileId(), QueryConstants.NOT_EQUAL));
		}
		if (DBUtilHandler.getTotalCount(PROFILES, nameCriteria) > 0) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431, "itsf.alert.profile_name_already_exists"));
			return false;
		}
		if (profile.isThresholdProfile() && !getAdapter().isValidThresholdProfile(profile)) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427, "itsf.alert.invalid_threshold"));
			return false;
		}
		return true;
	}

	/**
	 * An imported profile is kept when the product accepts it (by default its name is new) and,
	 * for a threshold profile, its threshold.
	 */
	public static boolean isValidAlertProfile(AlertProfile profile) throws BaseStatusCode {
		return getAdapter().isValidProfile(profile) && (!profile.isThresholdProfile() || getAdapter().isValidThresholdProfile(profile));
	}

	/**
	 * ID of the profile with this name, null when there is none.
	 */
	public static Long getAlertProfileId(String alertProfileName) throws DataAccessException {
		Row row = DBHandler.getPersistenceObject().get(PROFILES, new Criteria(Column.getColumn(PROFILES, "ALERT_PROFILE_NAME"), alertProfileName, QueryConstants.EQUAL)).getRow(PROFILES);
		return row == null ? null : (Long) row.get("ALERT_PROFILE_ID");
	}

	public static boolean isCorrelationProfile(Long alertProfileId) throws DataAccessException {
		return hasType(alertProfileId, AlertType.CORRELATION);
	}

	public static boolean isCorrelationActionProfile(Long alertProfileId) throws DataAccessException {
		return hasType(alertProfileId, AlertType.CORRELATIONACTION);
	}

	public static boolean isDefaultAlertProfile(Long alertProfileId) throws DataAccessException {
		return hasType(alertProfileId, AlertType.DEFAULT_ALERT);
	}

	public static boolean isDefaultThreat(Long alertProfileId) throws DataAccessException {
		return hasType(alertProfileId, AlertType.DEFAULT_THREAT);
	}

	private static boolean hasType(Long alertProfileId, AlertType type) throws DataAccessException {
		if (alertProfileId == null) {
			return false;
		}
		Row row = DBHandler.getPersistenceObject().get(PROFILES, new Criteria(Column.getColumn(PROFILES, "ALERT_PROFILE_ID"), alertProfileId, QueryConstants.EQUAL)).getRow(PROFILES);
		return row != null && type.getValue().equalsIgnoreCase((String) row.get("ALERT_TYPE"));
	}

	/**
	 * Profile severity of a Sigma rule level: critical and high are CRITICAL, medium is TROUBLE,
	 * and low, informational or no level are ATTENTION.
	 */
	public static String getSeverityForSigma(String level) {
		if (SigmaConstants.Severity.CRITICAL.equalsIgnoreCase(level) || SigmaConstants.Severity.HIGH.equalsIgnoreCase(level)) {
			return AlertProfileSeverity.CRITICAL.getValue();
		}
		if (SigmaConstants.Severity.MEDIUM.equalsIgnoreCase(level)) {
			return AlertProfileSeverity.TROUBLE.getValue();
		}
		return AlertProfileSeverity.ATTENTION.getValue();
	}

	/**
	 * The features the predefined alerts of the criteria text (ALERT_REPORT_IDS) leave out, as
	 * listed in their ALERT_FEATURE_EXCLUSION_LIST (a JSON array or comma separated).
	 */
	public static JSONArray getAlertDisabledFeatures(JSONObject alertCriteriaText) throws DataAccessException {
		Set<String> features = new LinkedHashSet<String>();
		JSONArray reportIds = alertCriteriaText.optJSONArray("ALERT_REPORT_IDS");
		if (reportIds != null && reportIds.length() > 0) {
			List<Long> ids = new ArrayList<Long>();
			for (int index = 0; index < reportIds.length(); index++) {
				ids.add(Long.parseLong(reportIds.get(index).toString()));
			}
			Iterator<?> rows = DBHandler.getPersistenceObject().get(ALERT_VS_REPORT, new Criteria(Column.getColumn(ALERT_VS_REPORT, "REPORT_ID"), ids.toArray(new Long[0]), QueryConstants.IN)).getRows(ALERT_VS_REPORT);
			while (rows.hasNext()) {
				Object exclusions = ((Row) rows.next()).get("ALERT_FEATURE_EXCLUSION_LIST");
				if (exclusions == null || exclusions.toString().trim().isEmpty()) {
					continue;
				}
				String text = exclusions.toString().trim();
				if (text.startsWith("[")) {
					JSONArray list = new JSONArray(text);
					for (int index = 0; index < list.length(); index++) {
						features.add(list.get(index).toString());
					}
				} else {
					for (String feature : text.split(",")) {
						if (!feature.trim().isEmpty()) {
							features.add(feature.trim());
						}
					}
				}
			}
		}
		return new JSONArray(features);
	}

	/**
	 * The reports (FwReports) with their alert mapping rows.
	 */
	public static DataObject getAlertVsReportDO(Long[] reportIds) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addJoin(new Join("FwReports", ALERT_VS_REPORT, new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIds, QueryConstants.IN));
		return DBHandler.getPersistenceObject().get(query);
	}

	public static String getDefaultSourceTableName() {
		return getAdapter().getDefaultSourceTableName();
	}

	public static String getDefaultSourceGroupTableName() {
		return getAdapter().getDefaultSourceGroupTableName();
	}

	/**
	 * ID of the ITSAvailableSourceTables row of the product's source table.
	 */
	public static Long getDefaultAvailableSourceTableId() throws DataAccessException {
		Row row = getSourceTableRow(getDefaultSourceTableName(), false);
		return row == null ? null : (Long) row.get("AVAILABLE_SOURCE_TABLE_ID");
	}

	/**
	 * The name and ID columns of the product's source table (keys SOURCE_TABLE_NAME_COLUMN and
	 * SOURCE_TABLE_ID_COLUMN), or of its source group table (keys
	 * SOURCE_GROUP_TABLE_NAME_COLUMN and SOURCE_GROUP_TABLE_ID_COLUMN).
	 */
	public static HashMap<String, Column> getDefaultSourceTableColumn(boolean isSourceGroup) throws DataAccessException {
		HashMap<String, Column> columns = new HashMap<String, Column>();
		Row row = getSourceTableRow(getDefaultSourceTableName(), false);
		if (row == null) {
			return columns;
		}
		String prefix = isSourceGroup ? "SOURCE_GROUP_TABLE" : "SOURCE_TABLE";
		String table = (String) row.get(prefix + "_NAME");
		columns.put(prefix + "_NAME_COLUMN", Column.getColumn(table, (String) row.get(prefix + "_NAME_COLUMN")));
		columns.put(prefix + "_ID_COLUMN", Column.getColumn(table, (String) row.get(prefix + "_ID_COLUMN")));
		return columns;
	}

	private static Row getSourceTableRow(String tableName, boolean isSourceGroup) throws DataAccessException {
		String column = isSourceGroup ? "SOURCE_GROUP_TABLE_NAME" : "SOURCE_TABLE_NAME";
		return DBHandler.getPersistenceObject().get(SOURCE_TABLES, new Criteria(Column.getColumn(SOURCE_TABLES, column), tableName, QueryConstants.EQUAL)).getRow(SOURCE_TABLES);
	}

	/**
	 * Removes the profile mappings of the given sources (or source groups) of the named source
	 * (or source group) table, for instance when they are deleted. Failures are logged.
	 */
	public static void deleteAlertProfileSourceOrSourceGroup(Long[] ids, String tableName, Boolean isSourceGroup) {
		boolean group = Boolean.TRUE.equals(isSourceGroup);
		String mappingTable = group ? "ITSSourceGroupToAlertProfileMapping" : "ITSSourceToAlertProfileMapping";
		String idColumn = group ? "SOURCE_GROUP_ID" : "SOURCE_ID";
		try {
			Row sourceTable = getSourceTableRow(tableName, group);
			Criteria criteria = new Criteria(Column.getColumn(mappingTable, idColumn), ids, QueryConstants.IN);
			if (sourceTable != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(mappingTable, "AVAILABLE_SOURCE_TABLE_ID"), sourceTable.get("AVAILABLE_SOURCE_TABLE_ID"), QueryConstants.EQUAL));
			}
			DeleteQuery deleteQuery = new DeleteQueryImpl(mappingTable);
			deleteQuery.setCriteria(criteria);
			DBHandler.getPersistenceObject().delete(deleteQuery);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Unable to remove alert profile mappings of " + tableName, exp); //No I18N
		}
	}

	/**
	 * The host name of a configured ticketing server URL ("https://desk.example.com:8080/x"
	 * gives "desk.example.com"); other text is returned as it is.
	 */
	public static String getIncidentServerName(String serverName) {
		if (serverName == null) {
			return null;
		}
		try {
			String host = new URI(serverName.trim()).getHost();
			return host != null ? host : serverName;
		} catch (Exception exp) {
			return serverName;
		}
	}

	/**
	 * Readable form of alert criteria, for example
	 * {@code (USERNAME equals "admin" AND EVENTID not equals "4624")}.
	 */
	public static String constructAlertDisplayCriteria(JSONObject criteria) {
		if (criteria == null) {
			return "";
		}
		JSONArray children = criteria.optJSONArray("crit");
		if (children == null) {
			int condition = criteria.optInt("condi", 1);
			String text = CONDITION_TEXT.containsKey(condition) ? CONDITION_TEXT.get(condition) : "condition " + condition; //No I18N
			if (condition == 17 || condition == 18) {
				return criteria.optString("key") + " " + text;
			}
			return criteria.optString("key") + " " + text + " \"" + criteria.optString("value") + "\"";
		}
		String operator = criteria.optInt("logic") == 111 ? " AND " : " OR ";
		StringBuilder display = new StringBuilder("(");
		for (int index = 0; index < children.length(); index++) {
			if (index > 0) {
				display.append(operator);
			}
			Object child = children.opt(index);
			display.append(child instanceof JSONObject ? constructAlertDisplayCriteria((JSONObject) child) : String.valueOf(child));
		}
		return display.append(')').toString();
	}

	/**
	 * Adds to the rule's criteria an equals match for each part of its logsource (product,
	 * service, category) that the field map maps to a field; all are joined with AND. The
	 * criteria is returned unchanged when nothing is mapped.
	 */
	public static JSONObject addLogSourceBasedCriteriaToSigma(JSONObject sigmaJson, JSONObject sigmaCriteria, JSONObject sigmaToAdsFieldMap) {
		JSONObject logSource = sigmaJson == null ? null : sigmaJson.optJSONObject(SigmaConstants.LOG_SOURCE);
		if (logSource == null || sigmaToAdsFieldMap == null) {
			return sigmaCriteria;
		}
		JSONArray parts = new JSONArray();
		for (String key : new String[]{SigmaConstants.PRODUCT, SigmaConstants.SERVICE, SigmaConstants.CATEGORY}) {
			String value = logSource.optString(key, null);
			String field = sigmaToAdsFieldMap.optString(key, null);
			if (value != null && field != null && !field.isEmpty()) {
				JSONObject match = new JSONObject();
				match.put("condi", 1);
				match.put("logic", 100);
				match.put("key", field);
				match.put("value", value);
				match.put("isArr", false);
				parts.put(match);
			}
		}
		if (parts.length() == 0) {
			return sigmaCriteria;
		}
		if (sigmaCriteria != null) {
			parts.put(sigmaCriteria);
		}
		JSONObject combined = new JSONObject();
		combined.put("isArr", true);
		combined.put("logic", 111);
		combined.put("crit", parts);
		return combined;
	}

	/**
	 * Comma separated IDs of the comma separated log type names; unknown names are left out.
	 */
	public static String getADSLogTypeIds(String logTypeNames) throws Exception {
		if (logTypeNames == null) {
			return null;
		}
		List<String> ids = new ArrayList<String>();
		for (String name : logTypeNames.split(",")) {
			if (name.trim().isEmpty()) {
				continue;
			}
			LogType logType = LogtypeFieldUtil.getLogType(name.trim());
			if (logType != null) {
				ids.add(String.valueOf(logType.getLogTypeId()));
			}
		}
		return String.join(",", ids);
	}

	/**
	 * Every field of every log type, once each, described under the caller's key names: the
	 * field name under each server value key, its display name under each client value key
	 * (translated with additionalParams' RESOURCE_BUNDLE when given), its data type, run time
	 * type and value options under their keys when those are given, and the entries of
	 * additionalFieldData. Fields the exclusion accepts are left out, and with skipTextFields
	 * true so are the fields named in textFields.
	 */
	public static JSONArray getAllAlertFields(JSONObject additionalParams, List<String> serverValueKeys, List<String> clientValueKeys, String typeKey, String runTimeTypeKey,
			JSONObject additionalFieldData, Predicate<String> exclusion, List<String> textFields, Boolean skipTextFields, String valueOptionsKey) throws Exception {
		ADSResourceBundle bundle = additionalParams == null ? null : (ADSResourceBundle) additionalParams.opt("RESOURCE_BUNDLE");
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		for (List<Field> logTypeFields : LogtypeFieldUtil.getLogTypeToFields(null).values()) {
			for (Field field : logTypeFields) {
				if (!fields.containsKey(field.getName())) {
					fields.put(field.getName(), field);
				}
			}
		}
		JSONArray result = new JSONArray();
		for (Field field : fields.values()) {
			String name = field.getName();
			if ((exclusion != null && exclusion.test(name)) || (Boolean.TRUE.equals(skipTextFields) && textFields != null && textFields.contains(name))) {
				continue;
			}
			JSONObject fieldObject = new JSONObject();
			for (String key : serverValueKeys) {
				fieldObject.put(key, name);
			}
			String displayName = field.getDisplayName() != null ? field.getDisplayName() : name;
			if (bundle != null && field.getDisplayName() != null) {
				displayName = bundle.getString(field.getDisplayName());
			}
			for (String key : clientValueKeys) {
				fieldObject.put(key, displayName);
			}
			if (typeKey != null) {
				fieldObject.put(typeKey, field.getDataType());
			}
			if (runTimeTypeKey != null) {
				fieldObject.put(runTimeTypeKey, field.getRunTimeType());
			}
			if (valueOptionsKey != null && field.getOptions() != null) {
				fieldObject.put(valueOptionsKey, field.getOptions());
			}
			if (additionalFieldData != null) {
				for (String key : additionalFieldData.keySet()) {
					fieldObject.put(key, additionalFieldData.get(key));
				}
			}
			result.put(fieldObject);
		}
		return result;
	}
}
