/*
 * Reads and writes the framework's application catalogue and application configurations through
 * the persistence layer, and turns rows into JSON:API-style resources with type, id and attributes
 * through resource(). A save goes from saveApplicationConfiguration to addOrUpdateConfigDetails,
 * which writes the APFAppConfig row, replaces its APFAppConfigVsModule links, calls each module
 * implementation, and then replaces the params; getConfigProps reads them back and lets each
 * module add its own. Module implementations are created by reflection from the IMPL_CLASS of each
 * APFModules row, and the entity assignment methods use them too. UI field queries join the
 * mapping, field, module-link and prop tables into one DataObject, which the field helpers filter
 * in memory. The class keeps no per-call state; the only shared values are its static constants.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.interfaces.APFAppFieldInterface;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applications of the framework (APFApplications), their modules, capabilities and UI fields,
 * and their configurations (APFAppConfig with its APFAppConfigParams). A configuration enables a
 * list of module ids (MODULES); each module's IMPL_CLASS takes part in saving, showing and
 * assigning the configuration.
 */
public class APFAppHandler {

	private static final Logger LOGGER = Logger.getLogger(APFAppHandler.class.getName());

	/**
	 * Resource type strings that resource() puts into the "type" member; clients tell resources
	 * apart by them.
	 */
	private static final String APP_TYPE = "apf-app";
	private static final String APP_CATEGORY_TYPE = "apf-app-category";
	private static final String APP_MODULE_TYPE = "apf-app-module";
	private static final String APP_CAPABILITY_TYPE = "apf-app-capability";
	private static final String APP_UI_FIELD_TYPE = "apf-app-ui-field";
	private static final String APP_CONFIG_TYPE = "application-configuration";

	/**
	 * Config params that belong to no module and are stored for every configuration.
	 */
	private static final String[] APP_CONFIG_PARAMS = { "MODULES", "DOMAIN_NAME", "IS_CUSTOM_APP" };

	/**
	 * Maps each listed key to a boolean. As a static JSONObject it is shared by every caller, so
	 * any put on it is seen across the whole process.
	 */
	public static final JSONObject ALLOW_HOST_LIST = new JSONObject().put("SAML_SSO", false).put("PASSWORD_SYNC", true).put("SCIM", false).put("OAUTH_SSO", false);

	/**
	 * Passed to the integration's preActionCheck to say which change is about to be made to a
	 * configuration.
	 */
	public enum APFAppAction {
		CREATION, UPDATION, DELETION
	}

	/**
	 * Entity types that can be assigned to a configuration, with the flag the client reads for
	 * each.
	 */
	public enum EntityMapping {
		USER("HAS_USER"),
		/**
		 * GROUP carries an empty attribute name, unlike USER and POLICY.
		 */
		GROUP(""),
		POLICY("HAS_POLICY");

		private final String modelBooleanAttribute;

		EntityMapping(String modelBooleanAttribute) {
			this.modelBooleanAttribute = modelBooleanAttribute;
		}

		public String getDefaultBooleanAttribute() {
			return modelBooleanAttribute;
		}
	}

	private static APFIntegrationInterface getIntegrationImpl() throws Exception {
		// The implementation registered under APF_APPLICATIONS is looked up again on every call.
		// The cast throws ClassCastException if the registered object does not implement
		// APFIntegrationInterface.
		return (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
	}

	private static APFModuleInterface getModuleImpl(Row moduleRow) throws Exception {
		// Each call makes a new instance through the no-argument constructor, so module
		// implementations share no state between calls here. A missing or unknown IMPL_CLASS makes
		// Class.forName throw; callers either propagate that or catch and log it.
		return (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
	}

	/**
	 * String.valueOf always turns the id into text, so a Long id of 42 becomes "42" and a null id
	 * becomes "null".
	 */
	private static JSONObject resource(String type, Object id, JSONObject attributes) {
		JSONObject resource = new JSONObject();
		resource.put("type", type);
		resource.put("id", String.valueOf(id));
		resource.put("attributes", attributes);
		return resource;
	}

	// ---------------------------------------------------------------- application details

	public static Long getAppId(String appName) {
		// The fourth argument, false, makes the APP_NAME match ignore case.
		// getModuleDetailFromName and isApplicationNameExists match names the same way.
		Object appId = DBUtil.getColumnValue("APFApplications", "APP_ID", new Criteria(Column.getColumn("APFApplications", "APP_NAME"), appName, QueryConstants.EQUAL, false));
		return (Long) appId;
	}

	public static String getAppName(Long appId) {
		// Gives null for an unknown app, because getAppDetails returns null then.
		return (String) getAppDetails(appId, "APP_NAME");
	}

	/**
	 * A column of the APFApplications row, or null when the app or the column is unknown.
	 */
	public static Object getAppDetails(Long appId, String columnName) {
		try {
			// Read errors are logged at SEVERE and turned into null, so callers cannot tell a
			// failed read from an unknown app.
			Row appRow = (Row) DBUtil.getRowFromTable("APFApplications", "APP_ID", appId);
			return appRow != null ? appRow.get(columnName) : null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read application " + appId + " :: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The APFApplications row of the application; empty when it is unknown or cannot be read.
	 */
	public static JSONObject getAppDetailsAsJSON(Long appId) {
		try {
			Row appRow = DBUtil.getRowFromTable("APFApplications", "APP_ID", appId);
			// A failed read gives an empty object, as an unknown app does, so callers must check
			// for keys rather than for null.
			return appRow != null ? JSONUtil.rowToJSON(appRow) : new JSONObject();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read application " + appId + " :: " + e.getMessage(), e);
			return new JSONObject();
		}
	}

	/**
	 * A column of the APFAppConfig row, or null when the configuration or the column is unknown.
	 */
	public static Object getAppConfigProperty(Long appConfigId, String columnName) {
		try {
			// As in getAppDetails, a failed read and a missing row both give null.
			Row configRow = (Row) DBUtil.getRowFromTable("APFAppConfig", "APP_CONFIG_ID", appConfigId);
			return configRow != null ? configRow.get(columnName) : null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read application configuration " + appConfigId + " :: " + e.getMessage(), e);
			return null;
		}
	}

	public static Long getAppIdFromAppConfigId(Long appConfigId) {
		return (Long) getAppConfigProperty(appConfigId, "APP_ID");
	}

	/**
	 * A column of the application that the configuration belongs to.
	 */
	public static Object getAppPropertyFromAppConfig(Long appConfigId, String columnName) {
		Long appId = getAppIdFromAppConfigId(appConfigId);
		// The null check skips the app lookup when the configuration is unknown.
		return appId == null ? null : getAppDetails(appId, columnName);
	}

	public static JSONObject getModuleDetailFromName(String moduleName) throws Exception {
		// Case-insensitive match. An unknown name gives an empty object, which validateUIFields
		// reads as no module filter.
		Row moduleRow = DBUtil.getFirstRow("APFModules", new Criteria(Column.getColumn("APFModules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL, false));
		return moduleRow != null ? JSONUtil.rowToJSON(moduleRow) : new JSONObject();
	}

	// ---------------------------------------------------------------- catalogue

	/**
	 * Categories with the apps in each, as resources with a category-apps relationship.
	 */
	public static JSONArray getAppCategories() throws Exception {
		JSONArray categories = new JSONArray();
		// Both tables are read whole, once each. Apps are then picked per category in memory from
		// appDO, so there is no query per category.
		DataObject categoryDO = CommonUtil.getPersistence().get("APFApplicationsCategory", (Criteria) null);
		DataObject appDO = CommonUtil.getPersistence().get("APFApplications", (Criteria) null);
		Iterator<Row> categoryRows = categoryDO.getRows("APFApplicationsCategory");
		while (categoryRows.hasNext()) {
			Row categoryRow = categoryRows.next();
			JSONObject category = resource(APP_CATEGORY_TYPE, categoryRow.get("CATEGORY_ID"), JSONUtil.rowToJSON(categoryRow));
			JSONArray apps = new JSONArray();
			Iterator<Row> appRows = appDO.getRows("APFApplications", new Criteria(Column.getColumn("APFApplications", "CATEGORY_ID"), categoryRow.get("CATEGORY_ID"), QueryConstants.EQUAL));
			while (appRows.hasNext()) {
				// Only type and id go into the relationship; the app's attributes are not
				// included.
				apps.put(new JSONObject().put("type", APP_TYPE).put("id", appRows.next().get("APP_ID").toString()));
			}
			// A category with no apps gets no relationships member at all, which getApplicationLHS
			// counts as 0.
			if (apps.length() > 0) {
				category.put("relationships", new JSONObject().put("category-apps", new JSONObject().put("data", apps)));
			}
			categories.put(category);
		}
		return categories;
	}

	public static JSONArray getApplicationModules() throws Exception {
		return tableAsResources("APFModules", "MODULE_ID", APP_MODULE_TYPE);
	}

	public static JSONArray getApplicationCapabilities() throws Exception {
		return tableAsResources("APFCapabilities", "CAPABILITY_ID", APP_CAPABILITY_TYPE);
	}

	/**
	 * The left-hand menu: every category, each with the number of apps in it.
	 */
	public static JSONArray getApplicationLHS() throws Exception {
		JSONArray lhs = getAppCategories();
		for (int i = 0; i < lhs.length(); i++) {
			JSONObject category = lhs.getJSONObject(i);
			JSONObject relationships = category.optJSONObject("relationships");
			// The count comes from the relationship data built by getAppCategories. For example, a
			// category linked to apps 3 and 7 gets APP_COUNT 2.
			int count = relationships == null ? 0 : relationships.getJSONObject("category-apps").getJSONArray("data").length();
			category.getJSONObject("attributes").put("APP_COUNT", count);
		}
		return lhs;
	}

	private static JSONArray tableAsResources(String tableName, String idColumn, String type) throws Exception {
		// Wraps every row of the table, unfiltered and in the order the persistence layer returns
		// them, with idColumn as the resource id.
		JSONArray resources = new JSONArray();
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
		Iterator<Row> rows = dataObject.getRows(tableName);
		while (rows.hasNext()) {
			Row row = rows.next();
			resources.put(resource(type, row.get(idColumn), JSONUtil.rowToJSON(row)));
		}
		return resources;
	}

	/**
	 * Applications, filtered by CATEGORY_ID or APP_ID when the request has them. A request with
	 * APP_ID answers with a single resource; otherwise data is an array and meta holds the count.
	 */
	public static JSONObject getApplications(JSONObject request) throws Exception {
		Criteria criteria = null;
		// APP_ID wins when both filters are sent. With neither, criteria stays null and every app
		// is read.
		if (request.has("APP_ID")) {
			criteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), request.getLong("APP_ID"), QueryConstants.EQUAL);
		} else if (request.has("CATEGORY_ID")) {
			criteria = new Criteria(Column.getColumn("APFApplications", "CATEGORY_ID"), request.getLong("CATEGORY_ID"), QueryConstants.EQUAL);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFApplications"));
		query.addSelectColumn(Column.getColumn("APFApplications", "*"));
		query.setCriteria(criteria);
		// Ascending APP_ID order, so the array is stable across calls.
		query.addSortColumn(new SortColumn(Column.getColumn("APFApplications", "APP_ID"), true));
		DataObject appDO = CommonUtil.getPersistence().get(query);
		JSONArray apps = new JSONArray();
		Iterator<Row> rows = appDO.getRows("APFApplications");
		while (rows.hasNext()) {
			Row row = rows.next();
			apps.put(resource(APP_TYPE, row.get("APP_ID"), JSONUtil.rowToJSON(row)));
		}
		JSONObject response = new JSONObject();
		// Data is a single object only when APP_ID was asked for and exactly one row came back. An
		// unknown APP_ID falls to the array branch and answers with an empty array and TOTAL_COUNT
		// 0.
		if (request.has("APP_ID") && apps.length() == 1) {
			response.put("data", apps.getJSONObject(0));
		} else {
			response.put("data", apps);
			response.put("meta", new JSONObject().put("TOTAL_COUNT", apps.length()));
		}
		return response;
	}

	// ---------------------------------------------------------------- modules

	/**
	 * The APFModules rows of the app whose ids are in enabledModules; an empty or null list gives
	 * every module of the app.
	 */
	public static DataObject getAppModulesDO(Long appId, JSONArray enabledModules) throws Exception {
		// The criteria on the join table keeps only modules linked to this app.
		Criteria criteria = new Criteria(Column.getColumn("APFAppVsModule", "APP_ID"), appId, QueryConstants.EQUAL);
		if (enabledModules != null && enabledModules.length() > 0) {
			List<Long> moduleIds = new ArrayList<>();
			for (int i = 0; i < enabledModules.length(); i++) {
				// Ids may arrive as numbers or as strings; toString then parseLong accepts both,
				// so 5 and "5" both become 5L. A non-numeric entry throws NumberFormatException.
				moduleIds.add(Long.parseLong(enabledModules.get(i).toString()));
			}
			criteria = criteria.and(new Criteria(Column.getColumn("APFModules", "MODULE_ID"), moduleIds.toArray(), QueryConstants.IN));
		}
		// The inner join drops any id in enabledModules that has no APFAppVsModule row for this
		// app, so such a module is not returned.
		SelectQuery query = DBUtil.getJoinQuery("APFModules", "APFAppVsModule", "MODULE_ID", "MODULE_ID", Join.INNER_JOIN, criteria);
		// Only APFModules columns are selected, so callers read rows of that table alone.
		query.addSelectColumn(Column.getColumn("APFModules", "*"));
		return CommonUtil.getPersistence().get(query);
	}

	/**
	 * Modules a custom app may use.
	 */
	public static DataObject getCustomAppModules() throws Exception {
		return CommonUtil.getPersistence().get("APFModules", new Criteria(Column.getColumn("APFModules", "IS_CUSTOM_APP_SUPPORTED"), true, QueryConstants.EQUAL));
	}

	public static DataObject getAppConfigEnabledModulesDO(Long appConfigId) throws Exception {
		// The inner join through APFAppConfigVsModule returns only modules linked to this
		// configuration, which are the links that addOrUpdateConfigDetails writes.
		SelectQuery query = DBUtil.getJoinQuery("APFModules", "APFAppConfigVsModule", "MODULE_ID", "MODULE_ID", Join.INNER_JOIN,
				new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("APFModules", "*"));
		return CommonUtil.getPersistence().get(query);
	}

	// ---------------------------------------------------------------- configurations

	/**
	 * The stored params of a configuration, with MODULES as the array of enabled module ids; each
	 * enabled module adds its own props.
	 */
	public static JSONObject getConfigProps(Long appConfigId) {
		JSONObject configProps = new JSONObject();
		try {
			// Stored params are copied first, so each module's getModuleAppConfigProps can read or
			// overwrite them in the shared configProps object.
			Iterator<Row> paramRows = DBUtil.getRows("APFAppConfigParams", new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			while (paramRows.hasNext()) {
				Row paramRow = paramRows.next();
				configProps.put((String) paramRow.get("PARAM_NAME"), paramRow.get("PARAM_VALUE"));
			}
			JSONArray modules = new JSONArray();
			DataObject modulesDO = getAppConfigEnabledModulesDO(appConfigId);
			// The app name is looked up once and passed to every module.
			String appName = (String) getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
			Iterator<Row> moduleRows = modulesDO.getRows("APFModules");
			while (moduleRows.hasNext()) {
				Row moduleRow = moduleRows.next();
				modules.put(moduleRow.get("MODULE_ID").toString());
				// Each enabled module writes its own props into the same configProps object.
				getModuleImpl(moduleRow).getModuleAppConfigProps(appConfigId, appName, configProps, true, false);
			}
			// MODULES is put last, so it replaces any MODULES value put earlier. The ids are
			// strings, for example ["2","5"].
			configProps.put("MODULES", modules);
		} catch (Exception e) {
			// On any failure the error is logged and the props collected so far are returned, so
			// the result can be partial.
			LOGGER.log(Level.SEVERE, "Error occurred while getting app configuration properties :: " + e.getMessage(), e);
		}
		return configProps;
	}

	public static String getAppConfigParam(Long appConfigId, String paramName) {
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
		// Values come back as the text stored by addOrUpdateConfigDetails through String.valueOf,
		// so a boolean param reads as "true" or "false".
		return (String) DBUtil.getColumnValue("APFAppConfigParams", "PARAM_VALUE", criteria);
	}

	/**
	 * True when another configuration (not currentConfigId) already has this name, ignoring case.
	 */
	public static boolean isApplicationNameExists(String applicationName, Long currentConfigId) throws Exception {
		// The name match ignores case, so "Mail" and "mail" count as the same name.
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), applicationName, QueryConstants.EQUAL, false);
		// A null currentConfigId, as on create, compares the name against every configuration.
		if (currentConfigId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), currentConfigId, QueryConstants.NOT_EQUAL));
		}
		return !CommonUtil.getPersistence().get("APFAppConfig", criteria).isEmpty();
	}

	/**
	 * Adds a custom application on create, under a new unique name, and puts its APP_ID into the
	 * details. An update keeps the app that the details name.
	 */
	public static Boolean addOrUpdateCustomAppData(JSONObject customAppDetails, boolean updateCustomApp) {
		try {
			// On update nothing is written. The result only says whether the details carry APP_ID
			// or APP_CONFIG_ID.
			if (updateCustomApp) {
				return customAppDetails.has("APP_ID") || customAppDetails.has("APP_CONFIG_ID");
			}
			Persistence persistence = CommonUtil.getPersistence();
			DataObject appDO = persistence.constructDataObject();
			Row appRow = new Row("APFApplications");
			// The random UUID, with its hyphens removed, gives each create its own APP_NAME, while
			// DISPLAY_NAME may repeat.
			appRow.set("APP_NAME", "custom_app_" + UUID.randomUUID().toString().replace("-", ""));
			// Without APP_CONFIG_NAME, the display name falls back to the key
			// appfw.applications.custom_app.
			appRow.set("DISPLAY_NAME", customAppDetails.optString("APP_CONFIG_NAME", "appfw.applications.custom_app"));
			appRow.set("IS_CUSTOM_APP", true);
			appDO.addRow(appRow);
			// add returns the stored DataObject, from which the generated APP_ID is read back.
			appDO = persistence.add(appDO);
			// customAppDetails is changed in place, so the caller can pass it on with APP_ID
			// already set.
			customAppDetails.put("APP_ID", appDO.getFirstRow("APFApplications").get("APP_ID"));
			return true;
		} catch (Exception e) {
			// Failures are logged and reported as false rather than thrown.
			LOGGER.log(Level.SEVERE, "Error occurred while adding/updating custom application data :: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Saves the APFAppConfig row, its enabled modules and its params; each enabled module's
	 * postAdd runs before the params are written and handleAdvConfiguration after. Returns the
	 * configuration id.
	 */
	public static Long addOrUpdateConfigDetails(JSONObject appData, JSONObject configParams, boolean updateConfig) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		// APP_ID is required; getLong throws JSONException when it is missing or not numeric.
		Long appId = appData.getLong("APP_ID");
		Long configId = null;
		DataObject configDO;
		Row configRow;
		if (updateConfig) {
			// An update needs an existing row with this APP_CONFIG_ID, because the first row found
			// is used without a check.
			configId = appData.getLong("APP_CONFIG_ID");
			configDO = persistence.get("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
			configRow = configDO.getFirstRow("APFAppConfig");
		} else {
			configDO = persistence.constructDataObject();
			configRow = new Row("APFAppConfig");
			// Creation time and the enabled flag are set only on create, so an update keeps the
			// stored values.
			configRow.set("CREATION_TIME", System.currentTimeMillis());
			configRow.set("IS_ENABLED", true);
		}
		configRow.set("APP_ID", appId);
		for (String column : new String[] { "APP_CONFIG_NAME", "DESCRIPTION", "APP_SMALL_ICON", "APP_BIG_ICON" }) {
			String value = appData.optString(column, null);
			// Missing or empty strings are skipped, so an update cannot clear these columns. For
			// example, a DESCRIPTION of "" leaves the old description in place.
			if (value != null && !value.isEmpty()) {
				configRow.set(column, value);
			}
		}
		configRow.set("MODIFIED_TIME", System.currentTimeMillis());
		if (updateConfig) {
			configDO.updateRow(configRow);
			persistence.update(configDO);
		} else {
			configDO.addRow(configRow);
			configDO = persistence.add(configDO);
			// The generated id is read from the DataObject that add returns and written into
			// configParams. The modules called below therefore see APP_CONFIG_ID on create as
			// well.
			configId = (Long) configDO.getFirstRow("APFAppConfig").get("APP_CONFIG_ID");
			configParams.put("APP_CONFIG_ID", configId);
		}

		JSONArray enabledModules = configParams.optJSONArray("MODULES");
		// A missing MODULES is treated as an empty list.
		if (enabledModules == null) {
			enabledModules = new JSONArray();
		}
		// Links are replaced, not merged: all of the configuration's links are deleted first. For
		// example, MODULES [1,4] after [1,2] leaves links 1 and 4.
		persistence.delete(new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
		DataObject moduleMapDO = persistence.constructDataObject();
		for (int i = 0; i < enabledModules.length(); i++) {
			Row mapRow = new Row("APFAppConfigVsModule");
			mapRow.set("APP_CONFIG_ID", configId);
			// Ids get the same toString and parseLong handling as in getAppModulesDO, so numbers
			// and numeric strings both work.
			mapRow.set("MODULE_ID", Long.parseLong(enabledModules.get(i).toString()));
			moduleMapDO.addRow(mapRow);
		}
		persistence.add(moduleMapDO);

		// With an empty list, getAppModulesDO returns every module of the app, so all of the app's
		// modules take part in the steps below while no link rows are stored.
		DataObject modulesDO = getAppModulesDO(appId, enabledModules);
		List<APFModuleInterface> moduleImpls = new ArrayList<>();
		// A set, so a param named by two modules, or by a module and APP_CONFIG_PARAMS, is deleted
		// and written once.
		Set<String> paramNames = new HashSet<>();
		for (String param : APP_CONFIG_PARAMS) {
			paramNames.add(param);
		}
		Iterator<Row> moduleRows = modulesDO.getRows("APFModules");
		while (moduleRows.hasNext()) {
			APFModuleInterface moduleImpl = getModuleImpl(moduleRows.next());
			// postAdd runs before the params are written, so anything it puts into configParams
			// for a listed param is what gets stored.
			moduleImpl.postAdd(configParams, updateConfig, configId);
			String[] moduleParams = moduleImpl.getModuleConfigParams();
			// A module that returns null adds no params.
			if (moduleParams != null) {
				for (String param : moduleParams) {
					paramNames.add(param);
				}
			}
			moduleImpls.add(moduleImpl);
		}

		Criteria paramCriteria = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
		// Only the collected names are deleted; other stored params of the configuration remain.
		// For example, a param of a module that is no longer enabled keeps its row.
		persistence.delete(paramCriteria.and(new Criteria(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), paramNames.toArray(), QueryConstants.IN)));
		DataObject paramsDO = persistence.constructDataObject();
		for (String param : paramNames) {
			// A listed param missing from configParams is deleted and not written again, so
			// leaving it out of an update removes it. MODULES is kept only as link rows.
			if (configParams.has(param) && !"MODULES".equals(param)) {
				Row paramRow = new Row("APFAppConfigParams");
				paramRow.set("APP_CONFIG_ID", configId);
				paramRow.set("PARAM_NAME", param);
				// Every value is stored as its string form: true becomes "true", and a JSONArray
				// becomes its JSON text.
				paramRow.set("PARAM_VALUE", String.valueOf(configParams.get(param)));
				paramsDO.addRow(paramRow);
			}
		}
		persistence.add(paramsDO);

		for (APFModuleInterface moduleImpl : moduleImpls) {
			// handleAdvConfiguration runs after the links and params are stored, in the order the
			// module rows came back.
			moduleImpl.handleAdvConfiguration(appId, configId);
		}
		return configId;
	}

	/**
	 * Saves the configuration described by the attributes (APP_ID, APP_CONFIG_NAME, MODULES and
	 * module params; APP_CONFIG_ID for an update) and answers with its resources.
	 */
	public static JSONArray saveApplicationConfiguration(JSONObject attributes) throws Exception {
		// The presence of APP_CONFIG_ID alone chooses update over create.
		boolean isUpdate = attributes.has("APP_CONFIG_ID");
		JSONObject appData = new JSONObject();
		// On update, the app is taken from the stored configuration, so any APP_ID in the
		// attributes is not used.
		appData.put("APP_ID", isUpdate ? getAppIdFromAppConfigId(attributes.getLong("APP_CONFIG_ID")) : attributes.getLong("APP_ID"));
		appData.putOpt("APP_CONFIG_ID", attributes.opt("APP_CONFIG_ID"));
		// putOpt skips null values, so an absent name stays out of appData and
		// addOrUpdateConfigDetails leaves that column unchanged.
		appData.putOpt("APP_CONFIG_NAME", attributes.optString("APP_CONFIG_NAME", null));
		appData.putOpt("DESCRIPTION", attributes.optString("DESCRIPTION", null));
		// The whole attributes object serves as configParams, so every listed param present in it
		// is stored; on create, APP_CONFIG_ID is also added to it.
		Long configId = addOrUpdateConfigDetails(appData, attributes, isUpdate);
		// Props are read back from the database, so the answer shows what was stored plus whatever
		// the modules add.
		return new JSONArray().put(resource(APP_CONFIG_TYPE, configId, getConfigProps(configId)));
	}

	/**
	 * Configurations of one app (APP_ID) or of all apps, each with its params.
	 */
	public static JSONObject getApplicationConfigurations(JSONObject request) throws Exception {
		// Without APP_ID the criteria is null and every configuration is read.
		Criteria criteria = request.has("APP_ID") ? new Criteria(Column.getColumn("APFAppConfig", "APP_ID"), request.getLong("APP_ID"), QueryConstants.EQUAL) : null;
		DataObject configDO = CommonUtil.getPersistence().get("APFAppConfig", criteria);
		JSONArray configs = new JSONArray();
		Iterator<Row> rows = configDO.getRows("APFAppConfig");
		while (rows.hasNext()) {
			Row row = rows.next();
			JSONObject attributes = JSONUtil.rowToJSON(row);
			// getConfigProps runs its own queries and module calls once for each configuration
			// row.
			attributes.put("CONFIG_PROPS", getConfigProps((Long) row.get("APP_CONFIG_ID")));
			configs.put(resource(APP_CONFIG_TYPE, row.get("APP_CONFIG_ID"), attributes));
		}
		return new JSONObject().put("data", configs).put("meta", new JSONObject().put("TOTAL_COUNT", configs.length()));
	}

	/**
	 * Records that new configurations of the target take their account links from the source
	 * app. An existing mapping of the target is replaced.
	 */
	public static void setDefaultAccLinkingMapping(JSONObject mapping) throws Exception {
		// TARGET_APP_CONFIG_ID is required; getLong throws when it is missing.
		Long targetConfigId = mapping.getLong("TARGET_APP_CONFIG_ID");
		Persistence persistence = CommonUtil.getPersistence();
		// Deleting first and then adding leaves one mapping row for the target after the call.
		persistence.delete(new Criteria(Column.getColumn("APFAccountLinkingMapping", "TARGET_APP_CONFIG_ID"), targetConfigId, QueryConstants.EQUAL));
		DataObject mappingDO = persistence.constructDataObject();
		Row mappingRow = new Row("APFAccountLinkingMapping");
		mappingRow.set("TARGET_APP_CONFIG_ID", targetConfigId);
		// A missing SOURCE_APP_ID is stored as null. A present one must be numeric for getLong to
		// succeed.
		mappingRow.set("SOURCE_APP_ID", mapping.opt("SOURCE_APP_ID") == null ? null : mapping.getLong("SOURCE_APP_ID"));
		mappingDO.addRow(mappingRow);
		persistence.add(mappingDO);
	}

	/**
	 * Runs the integration's check for the action on the configuration; it throws to refuse.
	 */
	public static void preActionCheck(Long appConfigId, APFAppAction action) throws Exception {
		// The registered integration is looked up again for each check; any exception it throws
		// reaches the caller.
		getIntegrationImpl().preActionCheck(appConfigId, action);
	}

	/**
	 * True for apps whose connections are made in the directory, not per configuration.
	 */
	public static boolean isUnsupportedConnectionForApp(long appId) {
		Object connectionFromDirectory = getAppDetails(appId, "IS_DIRECTORY_CONNECTION");
		// Only a stored Boolean TRUE counts. The null that getAppDetails gives for an unknown app
		// or a failed read becomes false.
		return Boolean.TRUE.equals(connectionFromDirectory);
	}

	// ---------------------------------------------------------------- entity assignment

	/**
	 * Each enabled module handles the assignment; problems are added to errorsArray. A disabled
	 * configuration or an unknown entity type only adds an error.
	 */
	public static void assignEntitiesToApp(Long appConfigId, String entitySelected, JSONArray selectedEntityIds, JSONObject additionalAttributes, JSONArray errorsArray) {
		handleAssignment(appConfigId, entitySelected, selectedEntityIds, additionalAttributes, errorsArray, true);
	}

	public static void unassignEntitiesToApp(Long appConfigId, String entitySelected, JSONArray selectedEntityIds, JSONArray errorsArray) {
		// Unassignment passes no additional attributes.
		handleAssignment(appConfigId, entitySelected, selectedEntityIds, null, errorsArray, false);
	}

	private static void handleAssignment(Long appConfigId, String entitySelected, JSONArray selectedEntityIds, JSONObject additionalAttributes, JSONArray errorsArray, boolean assign) {
		try {
			// Upper-casing lets values such as "user" or "Policy" match the enum constants.
			String entityName = entitySelected == null ? null : entitySelected.toUpperCase();
			if (entityName == null || !EnumUtils.isValidEnum(EntityMapping.class, entityName)) {
				errorsArray.put(JSONAPIUtil.getBaseErrorObject("Unknown entity type :: " + entitySelected));
				return;
			}
			// Only a stored TRUE passes. An unknown configuration gives null and is refused with
			// the same error key as a disabled one.
			if (!Boolean.TRUE.equals(getAppConfigProperty(appConfigId, "IS_ENABLED"))) {
				errorsArray.put(JSONAPIUtil.getBaseErrorObject("idmf.common.user.unauthorized"));
				return;
			}
			// A configuration with no enabled modules does nothing and adds no error.
			Iterator<Row> moduleRows = getAppConfigEnabledModulesDO(appConfigId).getRows("APFModules");
			while (moduleRows.hasNext()) {
				APFModuleInterface moduleImpl = getModuleImpl(moduleRows.next());
				if (assign) {
					moduleImpl.handleEntityAssignment(appConfigId, entityName, selectedEntityIds, additionalAttributes, errorsArray);
				} else {
					moduleImpl.handleEntityUnAssignment(appConfigId, entityName, selectedEntityIds, errorsArray);
				}
			}
		} catch (Exception e) {
			// An exception, including one thrown by a module, ends the loop, so modules after the
			// failing one are not called; its message goes into errorsArray.
			LOGGER.log(Level.SEVERE, "Error occurred while " + (assign ? "assigning" : "unassigning") + " entities of application :: " + e.getMessage(), e);
			errorsArray.put(JSONAPIUtil.getBaseErrorObject(e.getMessage()));
		}
	}

	// ---------------------------------------------------------------- UI fields

	private static DataObject getUIFieldsDO(Long appId, Long moduleId, Long appAuthCredentialTypeId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL);
		// A null, zero or negative id means no filter, which is how callers pass -1 for "all".
		if (appAuthCredentialTypeId != null && appAuthCredentialTypeId > 0) {
			criteria = criteria.and(new Criteria(Column.getColumn("APFAppVsUIFields", "APP_AUTH_CREDENTIAL_TYPE_ID"), appAuthCredentialTypeId, QueryConstants.EQUAL));
		}
		if (moduleId != null && moduleId > 0) {
			// This filter is on the left-joined link table, so with a moduleId set, only mappings
			// linked to that module are kept.
			criteria = criteria.and(new Criteria(Column.getColumn("APFAppUIFieldVsModule", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
		}
		SelectQuery query = DBUtil.getJoinQuery("APFAppVsUIFields", "APFUIFields", "FIELD_ID", "FIELD_ID", Join.INNER_JOIN, criteria);
		// Left joins keep fields that have no module links or no props.
		query.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsModule", new String[] { "FIELD_MAPPING_ID" }, new String[] { "FIELD_MAPPING_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldProps", new String[] { "FIELD_MAPPING_ID" }, new String[] { "FIELD_MAPPING_ID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("APFAppVsUIFields", "*"));
		query.addSelectColumn(Column.getColumn("APFUIFields", "*"));
		query.addSelectColumn(Column.getColumn("APFAppUIFieldVsModule", "*"));
		query.addSelectColumn(Column.getColumn("APFAppUIFieldProps", "*"));
		// Sorted by FIELD_MAPPING_ID, so fields come back in mapping order.
		query.addSortColumn(new SortColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"), true));
		// The result holds rows of all four tables; the helpers below pick related rows out of it
		// by criteria.
		return CommonUtil.getPersistence().get(query);
	}

	/**
	 * Field props of one app field mapping, as PARAM_NAME to PARAM_VALUE.
	 */
	private static JSONObject getFieldProps(DataObject fieldsDO, Object fieldMappingId) throws Exception {
		JSONObject props = new JSONObject();
		// Props are filtered in memory from the DataObject already fetched. If a param name
		// repeats, the last value put wins.
		Iterator<Row> propRows = fieldsDO.getRows("APFAppUIFieldProps", new Criteria(Column.getColumn("APFAppUIFieldProps", "FIELD_MAPPING_ID"), fieldMappingId, QueryConstants.EQUAL));
		while (propRows.hasNext()) {
			Row propRow = propRows.next();
			props.put((String) propRow.get("FIELD_PARAM_NAME"), propRow.get("FIELD_PARAM_VALUE"));
		}
		return props;
	}

	private static JSONArray getFieldResources(DataObject fieldsDO, String type) throws Exception {
		JSONArray fields = new JSONArray();
		Iterator<Row> mappingRows = fieldsDO.getRows("APFAppVsUIFields");
		while (mappingRows.hasNext()) {
			Row mappingRow = mappingRows.next();
			// A mapping whose field row is not in the DataObject is skipped.
			Row fieldRow = fieldsDO.getRow("APFUIFields", new Criteria(Column.getColumn("APFUIFields", "FIELD_ID"), mappingRow.get("FIELD_ID"), QueryConstants.EQUAL));
			if (fieldRow == null) {
				continue;
			}
			JSONObject attributes = JSONUtil.rowToJSON(fieldRow);
			attributes.put("FIELD_PROPS", getFieldProps(fieldsDO, mappingRow.get("FIELD_MAPPING_ID")));
			// TYPE is set only when a type is given.
			if (type != null) {
				attributes.put("TYPE", type);
			}
			fields.put(resource(APP_UI_FIELD_TYPE, fieldRow.get("FIELD_ID"), attributes));
		}
		return fields;
	}

	/**
	 * The fields of the app's form for a module (-1 for all) and a credential type (-1 for all).
	 */
	public static JSONObject getApplicationUIFields(long appId, String type, long moduleId, Long credentialId, long appAuthCredentialTypeId, JSONArray nextPageDetails) throws Exception {
		DataObject fieldsDO = getUIFieldsDO(appId, moduleId, appAuthCredentialTypeId);
		JSONObject response = new JSONObject();
		// The answer has a single data member holding the field resources in mapping order.
		response.put("data", getFieldResources(fieldsDO, type));
		return response;
	}

	public static JSONArray getApplicationSectionUIFields(Long appId, String type, Long moduleId) throws Exception {
		// A null credential type means no credential filter, and a null or non-positive moduleId
		// means all modules.
		return getFieldResources(getUIFieldsDO(appId, moduleId, null), type);
	}

	/**
	 * The values of one field whose choices come from the application: the field's VALUE_CLASS
	 * prop names the APFAppFieldInterface that fetches them page by page.
	 */
	public static JSONObject getApplicationUIFieldData(long appId, Long credentialId, Long fieldId, Long fieldType, JSONObject fields, JSONArray nextPageDetails) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
		// The left join lets a field mapped with no props still return its mapping row.
		SelectQuery query = DBUtil.getJoinQuery("APFAppVsUIFields", "APFAppUIFieldProps", "FIELD_MAPPING_ID", "FIELD_MAPPING_ID", Join.LEFT_JOIN, criteria);
		query.addSelectColumn(Column.getColumn("APFAppVsUIFields", "*"));
		query.addSelectColumn(Column.getColumn("APFAppUIFieldProps", "*"));
		DataObject fieldDO = CommonUtil.getPersistence().get(query);
		// If the app maps the field more than once, only the first mapping's props are used.
		Row mappingRow = fieldDO.getFirstRow("APFAppVsUIFields");
		JSONObject response = new JSONObject();
		if (mappingRow == null) {
			// A field not mapped to the app answers with an errors array instead of data.
			return response.put("errors", new JSONArray().put(JSONAPIUtil.getBaseErrorObject("appfw.applications.field.not_found")));
		}
		JSONObject props = getFieldProps(fieldDO, mappingRow.get("FIELD_MAPPING_ID"));
		String valueClass = props.optString("VALUE_CLASS", null);
		JSONArray values = new JSONArray();
		JSONArray pageDetails = nextPageDetails;
		if (valueClass != null) {
			APFAppFieldInterface fieldImpl = (APFAppFieldInterface) Class.forName(valueClass).newInstance();
			ApplicationConstants.APFEntityType entityType = null;
			String entityName = props.optString("ENTITY_TYPE", null);
			if (entityName != null) {
				// The constant name is matched ignoring case. An ENTITY_TYPE that matches no
				// constant leaves entityType null.
				for (ApplicationConstants.APFEntityType candidate : ApplicationConstants.APFEntityType.values()) {
					if (candidate.name().equalsIgnoreCase(entityName)) {
						entityType = candidate;
					}
				}
			}
			values = fieldImpl.getValues(appId, credentialId, fieldId, fields, entityType, nextPageDetails);
			// getNextPageDetails receives the values just fetched and the incoming page details.
			// Its result replaces the page details in the answer.
			pageDetails = fieldImpl.getNextPageDetails(appId, fieldId, values, nextPageDetails);
		} else if (props.has("VALUES")) {
			values = new JSONArray(props.getString("VALUES"));
		}
		JSONObject attributes = new JSONObject();
		attributes.put("FIELD_ID", fieldId);
		attributes.put("FIELD_TYPE", fieldType);
		// Null results from the field implementation become empty arrays.
		attributes.put("VALUES", values == null ? new JSONArray() : values);
		attributes.put("NEXT_PAGE_DETAILS", pageDetails == null ? new JSONArray() : pageDetails);
		return response.put("data", new JSONArray().put(resource(APP_UI_FIELD_TYPE, fieldId, attributes)));
	}

	/**
	 * Names of the fields whose DEPENDS_ON prop names the given field.
	 */
	public static ArrayList<String> getDependentFieldNames(Long appId, Long fieldId) throws Exception {
		ArrayList<String> dependentFields = new ArrayList<>();
		// Reads all fields of the app, with no module or credential filter.
		DataObject fieldsDO = getUIFieldsDO(appId, null, null);
		Row fieldRow = fieldsDO.getRow("APFUIFields", new Criteria(Column.getColumn("APFUIFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
		// A field not mapped to the app has no dependents.
		if (fieldRow == null) {
			return dependentFields;
		}
		String fieldName = (String) fieldRow.get("FIELD_NAME");
		Iterator<Row> mappingRows = fieldsDO.getRows("APFAppVsUIFields");
		while (mappingRows.hasNext()) {
			Row mappingRow = mappingRows.next();
			String dependsOn = getFieldProps(fieldsDO, mappingRow.get("FIELD_MAPPING_ID")).optString("DEPENDS_ON", null);
			// DEPENDS_ON may hold either the field's name or its id as text, so both "country" and
			// "12" would match a field named country with id 12.
			if (dependsOn != null && (dependsOn.equals(fieldName) || dependsOn.equals(String.valueOf(fieldId)))) {
				Row dependentRow = fieldsDO.getRow("APFUIFields", new Criteria(Column.getColumn("APFUIFields", "FIELD_ID"), mappingRow.get("FIELD_ID"), QueryConstants.EQUAL));
				if (dependentRow != null) {
					dependentFields.add((String) dependentRow.get("FIELD_NAME"));
				}
			}
		}
		return dependentFields;
	}

	/**
	 * Checks the values against the fields of the module named by MODULE_NAME for APP_ID: a
	 * mandatory field must have a non-empty value (on update, only the fields sent are checked).
	 */
	public static void validateUIFields(JSONObject values, boolean isUpdate) throws Exception {
		// APP_ID and MODULE_NAME are required; getLong and getString throw when either is missing.
		Long appId = values.getLong("APP_ID");
		JSONObject module = getModuleDetailFromName(values.getString("MODULE_NAME"));
		// An unknown module name leaves moduleId null, so the fields of every module of the app
		// are checked.
		Long moduleId = module.has("MODULE_ID") ? module.getLong("MODULE_ID") : null;
		DataObject fieldsDO = getUIFieldsDO(appId, moduleId, null);
		Iterator<Row> fieldRows = fieldsDO.getRows("APFUIFields");
		while (fieldRows.hasNext()) {
			Row fieldRow = fieldRows.next();
			String fieldName = (String) fieldRow.get("FIELD_NAME");
			// Fields that are not mandatory are skipped. On update, fields absent from values are
			// skipped as well, so a partial update passes.
			if (!Boolean.TRUE.equals(fieldRow.get("IS_MANDATORY")) || (isUpdate && !values.has(fieldName))) {
				continue;
			}
			Object value = values.opt(fieldName);
			// Null, JSON null and text that is blank after trimming all count as empty. For
			// example, "  " fails, while 0 or false pass.
			if (value == null || JSONObject.NULL.equals(value) || value.toString().trim().isEmpty()) {
				// The message is a message key. The first empty mandatory field stops the check.
				throw new Exception("appfw.applications.form_fill.mandatory_fields");
			}
		}
	}
}
