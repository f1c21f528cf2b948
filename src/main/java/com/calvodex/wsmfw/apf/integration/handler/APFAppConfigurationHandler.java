/*
 * Reads and changes application configurations stored in APFAppConfig, each joined to its
 * APFApplications row. Lists and single reads share getConfigResource, which adds the app's names,
 * its logo class and the configuration's props to the row's columns. Listing filters by name and
 * status in the query, then by SSO module and by page in memory. Deleting first lets each enabled
 * module disable itself with the configuration's props, then removes the rows. Listing logs
 * failures and keeps what it filled so far; status changes answer false on failure and deletion an
 * errors body.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listing, reading, enabling and deleting application configurations (APFAppConfig).
 */
public class APFAppConfigurationHandler {

	private static final Logger LOGGER = Logger.getLogger(APFAppConfigurationHandler.class.getName());
	/**
	 * The same string as the type of ResourceType.APPLICATION_CONFIGURATION.
	 */
	private static final String APP_CONFIG_TYPE = "application-configuration";

	/**
	 * Fills data with one page of configurations and meta with TOTAL_COUNT, PAGE_SIZE and
	 * PAGE_NUMBER. SEARCH may hold APP_CONFIG_NAME (a substring, any case); STATUS is ENABLED or
	 * DISABLED; isSSO keeps configurations with an SSO module. SORT_DETAILS names a column and
	 * IS_ASCENDING.
	 */
	public static void getAllAppConfigDetails(JSONArray data, JSONObject meta, int pageSize, int pageNumber, JSONObject search, JSONObject sortDetails, String status, boolean isSSO) {
		try {
			Criteria criteria = null;
			if (search != null && search.has("APP_CONFIG_NAME")) {
				criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), "*" + search.getString("APP_CONFIG_NAME") + "*", QueryConstants.LIKE, false);
			}
			// Any other status, null included, adds no status filter. ENABLED and DISABLED become
			// IS_ENABLED true and false, joined to the name filter by AND.
			if ("ENABLED".equalsIgnoreCase(status) || "DISABLED".equalsIgnoreCase(status)) {
				Criteria statusCriteria = new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), "ENABLED".equalsIgnoreCase(status), QueryConstants.EQUAL);
				criteria = criteria == null ? statusCriteria : criteria.and(statusCriteria);
			}
			SelectQuery query = DBUtil.getJoinQuery("APFAppConfig", "APFApplications", "APP_ID", "APP_ID", Join.INNER_JOIN, criteria);
			query.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
			query.addSelectColumn(Column.getColumn("APFApplications", "*"));
			// The sort column name is used as sent, on APFAppConfig. Without SORT_DETAILS the list
			// is sorted by APP_CONFIG_NAME ascending, and a missing IS_ASCENDING also means
			// ascending.
			String sortColumn = sortDetails != null ? sortDetails.optString("COLUMN", "APP_CONFIG_NAME") : "APP_CONFIG_NAME";
			boolean ascending = sortDetails == null || sortDetails.optBoolean("IS_ASCENDING", true);
			query.addSortColumn(new SortColumn(Column.getColumn("APFAppConfig", sortColumn), ascending));
			DataObject configDO = CommonUtil.getPersistence().get(query);

			// The SSO filter needs a module lookup for each configuration, so it runs here rather
			// than in the query. Rows are collected first and paged afterwards, which makes
			// TOTAL_COUNT the count after every filter.
			List<Row> configRows = new ArrayList<>();
			Iterator<Row> rows = configDO.getRows("APFAppConfig");
			while (rows.hasNext()) {
				Row configRow = rows.next();
				if (!isSSO || isSSOConfigured((Long) configRow.get("APP_CONFIG_ID"))) {
					configRows.add(configRow);
				}
			}
			// Pages start at 1: pageSize 10, pageNumber 3 and 25 rows give rows 20 to 24.
			// pageNumber 0 or less starts at row 0, and a page past the end leaves start above
			// end, so nothing is added.
			int start = Math.max(0, (pageNumber - 1) * pageSize);
			int end = Math.min(configRows.size(), start + pageSize);
			for (int i = start; i < end; i++) {
				Row configRow = configRows.get(i);
				// The app row comes from the joined DataObject rather than from a new query.
				Row appRow = configDO.getRow("APFApplications", new Criteria(Column.getColumn("APFApplications", "APP_ID"), configRow.get("APP_ID"), QueryConstants.EQUAL));
				data.put(getConfigResource(configRow, appRow));
			}
			meta.put("TOTAL_COUNT", configRows.size());
			meta.put("PAGE_SIZE", pageSize);
			meta.put("PAGE_NUMBER", pageNumber);
		} catch (Exception e) {
			// The failure is only logged: data and meta keep whatever was added before it, and the
			// caller is not told.
			LOGGER.log(Level.SEVERE, "Error occurred while listing application configurations :: " + e.getMessage(), e);
		}
	}

	private static boolean isSSOConfigured(Long appConfigId) throws Exception {
		Iterator<Row> modules = APFAppHandler.getAppConfigEnabledModulesDO(appConfigId).getRows("APFModules");
		while (modules.hasNext()) {
			String moduleName = (String) modules.next().get("MODULE_NAME");
			// Either SSO module counts, and the first one found ends the search.
			if ("SAML_SSO".equals(moduleName) || "OAUTH_SSO".equals(moduleName)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject getConfigResource(Row configRow, Row appRow) throws Exception {
		JSONObject attributes = JSONUtil.rowToJSON(configRow);
		if (appRow != null) {
			attributes.put("APP_NAME", appRow.get("APP_NAME"));
			attributes.put("DISPLAY_NAME", appRow.get("DISPLAY_NAME"));
			// putOpt skips a null value, so LOGO_CLASS appears only when the app has one.
			attributes.putOpt("LOGO_CLASS", appRow.get("LOGO_CLASS"));
		}
		attributes.put("CONFIG_PROPS", APFAppHandler.getConfigProps((Long) configRow.get("APP_CONFIG_ID")));
		JSONObject resource = new JSONObject();
		resource.put("type", APP_CONFIG_TYPE);
		resource.put("id", configRow.get("APP_CONFIG_ID").toString());
		resource.put("attributes", attributes);
		return resource;
	}

	/**
	 * The configuration as a resource; an unknown id gives an empty resource of the type.
	 */
	public static JSONObject getAppConfigDataAsJSONObject(Long appConfigId) throws Exception {
		Row configRow = (Row) DBUtil.getRowFromTable("APFAppConfig", "APP_CONFIG_ID", appConfigId);
		if (configRow == null) {
			// An unknown id still gets its type and id, so callers can tell it apart by its empty
			// attributes.
			return new JSONObject().put("type", APP_CONFIG_TYPE).put("id", String.valueOf(appConfigId)).put("attributes", new JSONObject());
		}
		Row appRow = (Row) DBUtil.getRowFromTable("APFApplications", "APP_ID", configRow.get("APP_ID"));
		return getConfigResource(configRow, appRow);
	}

	public static Object getAppConfigParam(Long appConfigId, String paramName) {
		return APFAppHandler.getAppConfigParam(appConfigId, paramName);
	}

	/**
	 * Returns false when the configuration does not exist or the update fails.
	 */
	public static boolean setConfigStatus(Long appConfigId, boolean isEnabled) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			// The row is read through a DataObject so the change can be written back with update;
			// a missing configuration is answered with false, not an exception.
			DataObject configDO = persistence.get("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			Row configRow = configDO.getFirstRow("APFAppConfig");
			if (configRow == null) {
				return false;
			}
			configRow.set("IS_ENABLED", isEnabled);
			// MODIFIED_TIME records the change in epoch milliseconds.
			configRow.set("MODIFIED_TIME", System.currentTimeMillis());
			configDO.updateRow(configRow);
			persistence.update(configDO);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while updating application configuration status :: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Each enabled module is disabled for the configuration first; then its params, module links
	 * and row are removed, and a custom app's application row with it. Failures are answered as
	 * errors.
	 */
	public static JSONObject deleteAppConfigData(Long appConfigId) {
		JSONObject response = new JSONObject();
		try {
			Long appId = APFAppHandler.getAppIdFromAppConfigId(appConfigId);
			if (appId == null) {
				// A configuration whose app id cannot be found is refused before any module is
				// touched.
				return response.put("errors", new JSONArray().put(JSONAPIUtil.getBaseErrorObject("idmf.iamapps.delete_app.error.unable_to_delete")));
			}
			// The configuration's props, with APP_CONFIG_ID and APP_ID added, are the params that
			// each module's disable receives.
			JSONObject configParams = APFAppHandler.getConfigProps(appConfigId);
			configParams.put("APP_CONFIG_ID", appConfigId);
			configParams.put("APP_ID", appId);
			Iterator<Row> moduleRows = APFAppHandler.getAppConfigEnabledModulesDO(appConfigId).getRows("APFModules");
			while (moduleRows.hasNext()) {
				// Each module class is loaded by its IMPL_CLASS name and built with its
				// no-argument constructor. disable runs while the configuration's rows still
				// exist, and an exception from any module stops the delete before rows are
				// removed.
				APFModuleInterface moduleImpl = (APFModuleInterface) Class.forName((String) moduleRows.next().get("IMPL_CLASS")).newInstance();
				moduleImpl.disable(configParams, true);
			}
			Persistence persistence = CommonUtil.getPersistence();
			// Params and module links go before the configuration row itself. If a step fails
			// partway, the earlier deletes stay done, since nothing here undoes them.
			persistence.delete(new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			persistence.delete(new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			persistence.delete(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			// The application row is deleted only when IS_CUSTOM_APP is Boolean true; a null or
			// any other value keeps it.
			if (Boolean.TRUE.equals(APFAppHandler.getAppDetails(appId, "IS_CUSTOM_APP"))) {
				persistence.delete(new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting application configuration data :: " + e.getMessage(), e);
			// Any failure is logged and answered with the same unable_to_delete error as an
			// unknown configuration.
			response.put("errors", new JSONArray().put(JSONAPIUtil.getBaseErrorObject("idmf.iamapps.delete_app.error.unable_to_delete")));
		}
		return response;
	}
}
