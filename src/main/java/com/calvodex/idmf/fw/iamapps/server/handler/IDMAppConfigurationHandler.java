/*
 * Reads, toggles and deletes per-application configurations stored in the IDMFAppConfig table,
 * with key/value settings in IDMFAppConfigParams and owning applications in IDMFApplications. The
 * list and single-record readers build JSON:API style objects: type and id, plus an attributes
 * object merged from the config row, its application row and its params. Secured param values are
 * blanked, and the MODULES bitmask is decoded into selected module lists. Per-entity mapping
 * counts are added, and each module implementation then adds its own properties to the same
 * attributes object. Every method catches its own exceptions and logs them rather than throwing.
 */
package com.calvodex.idmf.fw.iamapps.server.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppModuleInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IDMAppConfigurationHandler {

	private static final Logger LOGGER = Logger.getLogger(IDMAppConfigurationHandler.class.getName());
	/**
	 * Prefix for the per-configuration SAP destination file that deleteAppConfigData removes from
	 * the working directory; the config id and ".jcoDestination" are appended directly, with no
	 * separator.
	 */
	static String SAP_DESTINATION_NAME= "ABAP_AS_WITHOUT_POOL";
	/**
	 * Subfolder of the working directory holding per-configuration "<configId>.p12" files, which
	 * deleteAppConfigData removes.
	 */
	static String GOOGLE_P12_FILE_FOLDER_NAME = "GoogleApps";
	/**
	 * JSON:API resource type written as "type" on every object built by the list and single-record
	 * readers.
	 */
	static final String TYPE = IDMResources.ResourceType.IDM_APP_CONFIGURATION.getResType();
	
	/**
	 * Appends one resource object per matching configuration to data and writes pagination and
	 * search flags into meta; nothing is returned and any exception is logged, leaving data with
	 * only the rows added before the failure.
	 */
	public static void getAllAppConfigDetails(JSONArray data, JSONObject meta, int pageSize, int pageNumber, JSONObject searchCrit, JSONObject sortDetails) {
		try {
			SelectQuery appConfigQuery = new SelectQueryImpl(Table.getTable("IDMFAppConfig"));
			appConfigQuery.addSelectColumn(Column.getColumn("IDMFAppConfig", "*"));
			if (sortDetails != null && sortDetails.length() != 0) {
				String tableName = "IDMFAppConfig";
				// COLUMN_NAME defaults to APPLICATION_NAME; DISPLAY_NAME lives only on the joined
				// IDMFApplications table, so the sort is pointed there.
				String columnName = sortDetails.optString("COLUMN_NAME", "APPLICATION_NAME");
				if (columnName.equalsIgnoreCase("DISPLAY_NAME")) {
					tableName = "IDMFApplications";
				}
				appConfigQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName), sortDetails.optBoolean("IS_ASCENDING", true)));
			} else {
				appConfigQuery.addSortColumn(new SortColumn(Column.getColumn("IDMFAppConfig", "APPLICATION_NAME"), true));
			}
			Join confAppJoin = new Join("IDMFAppConfig", "IDMFApplications", new String[] { "APP_ID" }, new String[] { "APP_ID" }, 2);
			appConfigQuery.addJoin(confAppJoin);
			
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			// Base criteria from the applications implementation; it may be null, in which case
			// only the search criteria, if any, filter the query.
			Criteria appConfigCriteria = idmApplicationsImpl.getAppConfigListCritForEntityMapping();
			if (searchCrit != null && searchCrit.length() != 0) {
				Criteria criteria = null;
				String[] searchColumns = { "APPLICATION_NAME", "DISPLAY_NAME", "MODULE" };
				for (String column : searchColumns) {
					// A column counts only when present with non-empty text, and each accepted
					// column is ANDed into the running criteria.
					String searchData = searchCrit.optString(column, "");
					if (searchCrit.has(column) && !searchData.equalsIgnoreCase("")) {
						Criteria searchCriteria = null;
						String tableName = "IDMFAppConfig";
						if (column.equalsIgnoreCase("DISPLAY_NAME")) {
							tableName = "IDMFApplications";
						}
						if (column.equalsIgnoreCase("MODULE")) {
							column = "MODULES";
							// MODULE must be numeric text; a missing or non-numeric value makes
							// parseLong throw, and the outer catch ends the whole listing.
							Long selectedModule = Long.parseLong(searchCrit.optString("MODULE", null));
							// A module value of 0 means no module filter, so this column adds
							// nothing to the criteria.
							if (selectedModule == 0) {
								continue;
							}
							JSONObject modules = IDMAppHandler.getModulesBit();
							Iterator<String> moduleKeys = modules.keys();
							while (moduleKeys.hasNext()) {
								String key = moduleKeys.next();
								// A module key matches when its bit mask contains every bit of the
								// selected value, for example key mask 6 and selection 2 gives 6 &
								// 2 = 2; the criteria then uses that module's supported bits on
								// the MODULES column.
								if ((modules.getLong(key) & selectedModule) == selectedModule) {
									IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(key);
									Long[] moduleSupportedBit = idmAppModuleInterface.getModuleSupportedBit();
									searchCriteria = new Criteria(Column.getColumn(tableName, column), moduleSupportedBit, 8);
								}
							}
						} else {
							// Each backslash in the search text is doubled before matching, so
							// input a\b is passed on as a\\b.
							searchCriteria = new Criteria(Column.getColumn(tableName, column), searchData.replaceAll("\\\\", "\\\\\\\\"), 12, false);
						}
						criteria = criteria == null ? searchCriteria : criteria.and(searchCriteria);
					}
				}
				// True only when at least one search column produced a criteria; a search holding
				// only MODULE 0 or empty strings reports false.
				meta.put("IS_SEARCH_ENABLED", criteria != null);
				appConfigCriteria = appConfigCriteria == null ? criteria : appConfigCriteria.and(criteria);
			}
			if (appConfigCriteria != null) {
				appConfigQuery.setCriteria(appConfigCriteria);
			}
			// The total is counted before setRange so it covers every match, not just the current
			// page; a pageSize of 0 or less skips paging and returns all rows.
			if (pageSize > 0) {
				Integer totalCount = (int) DBUtilHandler.getTotalCount(appConfigQuery);
				JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
				Range range = DBUtil.constructRange(pageNumber, pageSize);
				appConfigQuery.setRange(range);
			}
			DataObject appConfigDO = CommonUtil.getPersistenceLite().get(appConfigQuery);

			// Fetched once and reused for every row to build the MAPPED_FOR_<ENTITY>_COUNT
			// attributes.
			JSONArray assignmentModuleList = idmApplicationsImpl.getAvailableAssignmentModules();
			if (appConfigDO.containsTable("IDMFAppConfig")) {
				Persistence persistence = CommonUtil.getPersistence();
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				JSONArray moduleList = IDMAppHandler.getModulesList();
				Iterator appConfigItr = appConfigDO.getRows("IDMFAppConfig");
				while (appConfigItr.hasNext()) {
					Row appConfigRow = (Row) appConfigItr.next();
					// Each config row triggers further queries: its application row, its params,
					// one count per assignment module and module property lookups, so cost grows
					// with the number of rows per page.
					Long configId = Long.parseLong(appConfigRow.get("APP_CONFIG_ID").toString());
					JSONObject idmAppConfigModelData = new JSONObject();
					idmAppConfigModelData.put("type", TYPE);
					idmAppConfigModelData.put("id", configId);
					JSONObject attributes = new JSONObject();
					attributes.put("APP_CONFIG_ID", configId);
					Long appId = Long.parseLong(appConfigRow.get("APP_ID").toString());
					attributes.put("APP_ID", appId);
					Criteria crit = new Criteria(Column.getColumn("IDMFApplications", "APP_ID"), appId, 0);
					Row row = persistence.get("IDMFApplications", crit).getFirstRow("IDMFApplications");
					String appName = row.get("APP_NAME").toString();
					attributes.put("APP_NAME", row.get("APP_NAME").toString());
					attributes.put("SERVICE_NAME", row.get("DISPLAY_NAME").toString());
					attributes.put("APPLICATION_NAME", appConfigRow.get("APPLICATION_NAME"));

					attributes.put("DESCRIPTION", appConfigRow.get("DESCRIPTION"));
					attributes.put("IS_ENABLED", (boolean) appConfigRow.get("IS_ENABLED"));
					String formFields = (String) IDMAppHandler.getAppProperty(appId, "FORM_FIELDS");
					// Field names marked secured in the application's FORM_FIELDS JSON; without
					// FORM_FIELDS the list is empty and no param is blanked.
					ArrayList securedFieldNames = formFields != null ? IDMAppHandler.getSecuredFieldNames(new JSONObject(formFields)) : new ArrayList();
					Criteria appConfigParamsCriteria = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), configId, 0);
					// Params named in APP_CONFIG_BLACK_LISTED_CLIENT_PARAMS are filtered out here
					// by the comparator code, so only the remaining params reach the attributes.
					appConfigParamsCriteria = appConfigParamsCriteria.and(new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), IDMConstants.APP_CONFIG_BLACK_LISTED_CLIENT_PARAMS, 9, false));
					DataObject appConfigParamsDO = persistence.get("IDMFAppConfigParams", appConfigParamsCriteria);
					Iterator appConfigParamsItr = appConfigParamsDO.getRows("IDMFAppConfigParams");
					while (appConfigParamsItr.hasNext()) {
						appConfigRow = (Row) appConfigParamsItr.next();
						String paramName = (String) appConfigRow.get("PARAM_NAME");
						// Secured params keep their key but get an empty string, so the client
						// knows the field exists without seeing its stored value.
						attributes.put(paramName, securedFieldNames.contains(paramName) ? "" : appConfigRow.get("PARAM_VALUE"));
					}
					StringBuilder selectedModules = new StringBuilder();
					StringBuilder selectedModulesDisplayName = new StringBuilder();
					JSONArray selectedModulesArray = new JSONArray();
					for (int i = 0; i < moduleList.length(); i++) {
						JSONObject moduleProps = moduleList.getJSONObject(i);
						// MODULES must have arrived through the params loop; getLong throws if it
						// is absent. A module is selected when all its bits are set, for example
						// MODULES 5 with bit 4 gives 5 & 4 = 4 (selected) and with bit 2 gives 0
						// (not selected).
						if ((attributes.getLong("MODULES") & moduleProps.getLong("MODULE_BIT")) == moduleProps.getLong("MODULE_BIT")) {
							if (selectedModules.length() > 0) {	
								selectedModules.append(",");
								selectedModulesDisplayName.append(",");
							}
							selectedModules.append(moduleProps.optString("MODULE_DISPLAY_NAME", null));
							// The raw key goes into SELECTED_MODULES_NAME while the resource
							// bundle text goes into SELECTED_MODULES_DISPLAY_NAME, both
							// comma-joined in module list order.
							selectedModulesDisplayName.append(rb.getString(moduleProps.optString("MODULE_DISPLAY_NAME", null)));
							selectedModulesArray.put(moduleProps.getInt("MODULE_BIT"));
						}
					}
					attributes.put("SELECTED_MODULES", selectedModulesArray);
					attributes.put("SELECTED_MODULES_NAME", selectedModules.toString());
					attributes.put("SELECTED_MODULES_DISPLAY_NAME", selectedModulesDisplayName.toString());
					// One count attribute per assignment entity, for example an entity "user"
					// yields MAPPED_FOR_USER_COUNT.
					for (int i = 0; i < assignmentModuleList.length(); i++) {
						String entityName = assignmentModuleList.getString(i);
						attributes.put("MAPPED_FOR_" + entityName.toUpperCase() + "_COUNT", idmApplicationsImpl.getInstanceForEntity(entityName).getAssignedEntityCount(configId));
					}
					Long enabledModules = attributes.getLong("MODULES");
					JSONObject modules = IDMAppHandler.getModulesBit();
					Iterator<String> moduleKeys = modules.keys();
					while (moduleKeys.hasNext()) {
						String key = moduleKeys.next();
						// In the list view every module implementation is called, with a flag
						// telling whether its bits are all set in MODULES, so disabled modules can
						// still add their properties.
						Boolean isModuleEnabled = (modules.getLong(key) & enabledModules) == modules.getLong(key);
						IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(key);
						idmAppModuleInterface.getModuleAppConfigProps(configId, appName, attributes, isModuleEnabled, true);
					}
					idmAppConfigModelData.put("attributes", attributes);
					data.put(idmAppConfigModelData);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting all application configurations :: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Builds the same resource object as the list method for one configuration; it returns an
	 * empty object when the id matches no row or an exception occurs, never null.
	 */
	public static JSONObject getconfigDataAsJSONObj(Long configId) {
		JSONObject configData = new JSONObject();
		ArrayList<String> tableList = new ArrayList<String>();
		tableList.add("IDMFAppConfig");
		tableList.add("IDMFAppConfigParams");
		tableList.add("IDMFApplications");
		boolean[] isLeftJoins = new boolean[tableList.size()];
		Arrays.fill(isLeftJoins, true);
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Criteria configCrit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), configId, 0);
			SelectQuery query = QueryConstructor.get(tableList, isLeftJoins, configCrit);
			DataObject configDO = persistence.get(query);
			if (configDO.containsTable("IDMFAppConfig")) {
				configData.put("type", TYPE);
				configData.put("id", configId);
				Row configRow = configDO.getFirstRow("IDMFAppConfig");
				JSONObject attributes = new JSONObject();
				attributes.put("APP_CONFIG_ID", configId);
				Long appId = Long.parseLong(configRow.get("APP_ID").toString());
				attributes.put("APP_ID", appId);
				Criteria appCrit = new Criteria(Column.getColumn("IDMFApplications", "APP_ID"), appId, 0);
				Row appRow = persistence.get("IDMFApplications", appCrit).getFirstRow("IDMFApplications");
				String appName = appRow.get("APP_NAME").toString();
				attributes.put("APP_NAME", appRow.get("APP_NAME").toString());
				attributes.put("SERVICE_NAME", appRow.get("DISPLAY_NAME").toString());
				attributes.put("APPLICATION_NAME", configRow.get("APPLICATION_NAME"));
				attributes.put("DESCRIPTION", configRow.get("DESCRIPTION"));
				attributes.put("IS_ENABLED", (boolean) configRow.get("IS_ENABLED"));
				String formFields = (String) IDMAppHandler.getAppProperty(appId, "FORM_FIELDS");
				ArrayList securedFieldNames = formFields != null ? IDMAppHandler.getSecuredFieldNames(new JSONObject(formFields)) : new ArrayList();
				Criteria configParamsCrit = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), configId, 0);
				configParamsCrit = configParamsCrit.and(new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), IDMConstants.APP_CONFIG_BLACK_LISTED_CLIENT_PARAMS, 9, false));
				DataObject configParamsDO = persistence.get("IDMFAppConfigParams", configParamsCrit);
				// Unlike the list method, absence of any allowed params is checked, though MODULES
				// is still read below with getLong and throws if missing.
				if (configParamsDO.containsTable("IDMFAppConfigParams")) {
					Iterator config = configParamsDO.getRows("IDMFAppConfigParams");
					while (config.hasNext()) {
						Row configParamsRow = (Row) config.next();
						String paramName = (String) configParamsRow.get("PARAM_NAME");
						attributes.put(paramName, securedFieldNames.contains(paramName) ? "" : configParamsRow.get("PARAM_VALUE"));
					}
				}
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				JSONArray moduleList = IDMAppHandler.getModulesList();
				StringBuilder selectedModules = new StringBuilder();
				StringBuilder selectedModulesDisplayName = new StringBuilder();
				JSONArray selectedModulesArray = new JSONArray();
				for (int i = 0; i < moduleList.length(); i++) {
					JSONObject moduleProps = moduleList.getJSONObject(i);
					if ((attributes.getLong("MODULES") & moduleProps.getLong("MODULE_BIT")) == moduleProps.getLong("MODULE_BIT")) {
						if (selectedModules.length() > 0) {
							selectedModules.append(",");
							selectedModulesDisplayName.append(",");
						}
						selectedModules.append(moduleProps.optString("MODULE_DISPLAY_NAME", null));
						selectedModulesDisplayName.append(rb.getString(moduleProps.optString("MODULE_DISPLAY_NAME", null)));
						selectedModulesArray.put(moduleProps.getInt("MODULE_BIT"));
					}
				}
				attributes.put("SELECTED_MODULES", selectedModulesArray);
				attributes.put("SELECTED_MODULES_NAME", selectedModules.toString());
				attributes.put("SELECTED_MODULES_DISPLAY_NAME", selectedModulesDisplayName.toString());
				IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
				JSONArray assignmentModuleList = idmApplicationsImpl.getAvailableAssignmentModules();
				for (int i = 0; i < assignmentModuleList.length(); i++) {
					String entityName = assignmentModuleList.getString(i);
					attributes.put("MAPPED_FOR_" + entityName.toUpperCase() + "_COUNT", idmApplicationsImpl.getInstanceForEntity(entityName).getAssignedEntityCount(configId));
				}
				Long enabledModules = attributes.getLong("MODULES");
				JSONObject modules = IDMAppHandler.getModulesBit();
				Iterator<String> moduleKeys = modules.keys();
				while (moduleKeys.hasNext()) {
					String key = moduleKeys.next();
					// Only modules whose bits are all set in MODULES are asked for their
					// properties here, so isModuleEnabled is always true inside this branch.
					if (((modules.getLong(key) & enabledModules) == modules.getLong(key))) {
						Boolean isModuleEnabled = (modules.getLong(key) & enabledModules) == modules.getLong(key);
						IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(key);
						idmAppModuleInterface.getModuleAppConfigProps(configId, appName, attributes, isModuleEnabled, true);
					}
				}
				// Called after the module implementations have filled attributes, so it receives
				// their output together with the app id and the MODULES mask.
				IDMAppHandler.resetConfiguredAppsAttr(appId, attributes.getLong("MODULES"), attributes);
				configData.put("attributes", attributes);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting application configurations :: " + e.getMessage(), e);
		}
		return configData;
	}
	
	/**
	 * Writes status into IS_ENABLED of every row matching cId and persists them in one update; it
	 * returns false only when an exception is caught, so an id matching no row still returns true.
	 */
	public static boolean setConfigStatus(Long cId,boolean status)
	{
		boolean returnStatus = true;
		try 
		{	
			Persistence persistence = CommonUtil.getPersistence();
			Criteria appConfigCriteria = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), cId, 0, false);
			DataObject appConfigDO = persistence.get("IDMFAppConfig", appConfigCriteria);
			Iterator appConfigItr = appConfigDO.getRows("IDMFAppConfig");
			while (appConfigItr.hasNext()) {
				Row appConfigRow = (Row) appConfigItr.next();
				appConfigRow.set("IS_ENABLED", status);
				appConfigDO.updateRow(appConfigRow);
			}
			persistence.update(appConfigDO);			   		
		} 
		catch (Exception e) 
		{
			returnStatus = false;
			LOGGER.log(Level.SEVERE, "Error occurred while setting configuration status :: " + e.getMessage(), e);
		}
		return returnStatus;
	}
	
	/**
	 * Removes a configuration in order: entity mappings first, then, only if every mapping delete
	 * succeeded, the database rows and any credential file. A failed mapping delete leaves the
	 * configuration row in place and only logs.
	 */
	public static void deleteAppConfigData(Long appConfigId) {
		try {
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			JSONArray availableModules = idmApplicationsImpl.getAvailableAssignmentModules();
			boolean deleteStatus;
			boolean deleteEntityStatus = true;
			for (int i = 0; i < availableModules.length(); i++) {
				String entityName = availableModules.getString(i);
				// Only entity names that are constants of IDMAppHandler.EntityMapping are deleted;
				// others from the available list are skipped and cannot fail the delete.
				if (EnumUtils.isValidEnum(IDMAppHandler.EntityMapping.class, entityName)) {
					deleteStatus = idmApplicationsImpl.getInstanceForEntity(entityName).deleteEntityDetail(appConfigId);
					if(!deleteStatus)
					{
						deleteEntityStatus = false ;
					}
				}
			}
			if(deleteEntityStatus)
			{
				Persistence persistence = CommonUtil.getPersistence();
				Long appId= (Long) IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
				// APP_ID is read before the config row is deleted below, since the lookup goes
				// through that row.
				Boolean isCustomApp= (Boolean) IDMAppHandler.getAppProperty(appId, "IS_CUSTOM_APP");
				if(isCustomApp)
				{
					// For custom apps the application itself is removed too, along with the
					// UVHValues rows whose PATTERN names this app id.
					Criteria delCrit = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "IDMApplications:APP_ID:" + appId , 0);
					persistence.delete(delCrit);
					delCrit = new Criteria(Column.getColumn("IDMFApplications", "APP_ID"), appId , 0, false);
					persistence.delete(delCrit);
				}
				Criteria delCrit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), appConfigId , 0, false);
				persistence.delete(delCrit);
				// Remove any per-configuration credential file left on disk
				File gAppsConfigFile = new File(System.getProperty("user.dir") + File.separator + GOOGLE_P12_FILE_FOLDER_NAME + File.separator + appConfigId + ".p12");
				File sapConfigFile = new File(System.getProperty("user.dir")+File.separator+SAP_DESTINATION_NAME+appConfigId+".jcoDestination");
				// At most one file is removed: the .p12 file when it exists, otherwise the SAP
				// destination file if that exists.
				if(gAppsConfigFile.exists()) {
					gAppsConfigFile.delete();
				}else if(sapConfigFile.exists()) {
					sapConfigFile.delete();
				}
			}
			else
			{
				LOGGER.log(Level.SEVERE, "Unable to delete app as some entities mapped to the app were not able to be deleted");
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting application configuration data :: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns APPLICATION_NAME plus every raw param for the configuration, with no blacklist or
	 * secured-field filtering; the result is empty when nothing matches and null after an
	 * exception.
	 */
	public static JSONObject getAppConfigDetails(Long appConfigId) {
		JSONObject configDetails = new JSONObject();
		try {
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("IDMFAppConfig");
			tablesList.add("IDMFAppConfigParams");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria crit = new Criteria(
					Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, crit);
			DataObject dO = CommonUtil.getPersistence().get(query);
			if (!dO.isEmpty()) {
				Row row = dO.getFirstRow("IDMFAppConfig");
				configDetails.put("APPLICATION_NAME", row.get("APPLICATION_NAME"));
				if (dO.containsTable("IDMFAppConfigParams")) {
					// The DataObject rows are narrowed again to this configuration's params before
					// copying each PARAM_NAME to its PARAM_VALUE.
					Iterator params = dO.getRows("IDMFAppConfigParams",
							new Criteria(
									Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"),
									appConfigId, 0));
					while (params.hasNext()) {
						row = (Row) params.next();
						configDetails.put((String) row.get("PARAM_NAME"),
								row.get("PARAM_VALUE"));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting application configuration details :: " + e.getMessage(), e);
			configDetails = null;
		}
		return configDetails;
	}

	/**
	 * Groups every configuration of one application under its APP_CONFIG_ID as a string key, each
	 * holding name, enabled flag and raw params; it returns null after an exception.
	 */
	public static JSONObject getConfiguredAppDetails(Long appId) {
		JSONObject configuredAppDetails = new JSONObject();
		try {
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("IDMFAppConfig");
			tablesList.add("IDMFAppConfigParams");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria crit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_ID"), appId, 0);
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, crit);
			DataObject dO = CommonUtil.getPersistence().get(query);
			if (!dO.isEmpty()) {
				Iterator config = dO.getRows("IDMFAppConfig");
				while (config.hasNext()) {
					Row row = (Row) config.next();
					JSONObject configDetails = new JSONObject();
					Long appConfigId = (Long) row.get("APP_CONFIG_ID");
					configDetails.put("APP_CONFIG_ID", appConfigId);
					configDetails.put("APPLICATION_NAME", row.get("APPLICATION_NAME"));
					configDetails.put("IS_ENABLED", row.get("IS_ENABLED"));
					if (dO.containsTable("IDMFAppConfigParams")) {
						// Params from the joined result are filtered per configuration so each
						// entry gets only its own rows, not those of sibling configurations.
						Iterator params = dO.getRows("IDMFAppConfigParams", new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), appConfigId, 0));
						while (params.hasNext()) {
							row = (Row) params.next();
							configDetails.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
						}
					}
					configuredAppDetails.put(appConfigId.toString(), configDetails);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting configured application details :: " + e.getMessage(), e);
			configuredAppDetails = null;
		}
		return configuredAppDetails;
	}
	
	/**
	 * Returns true as soon as any module selected by the configuration's MODULES value has
	 * ENFORCE_AUTO_LINKING set, otherwise false; a non-numeric MODULES value makes parseLong throw
	 * out of this method, since nothing here catches it.
	 */
	public static boolean isAutoLinkingEnforced(Long configId){
		JSONArray selectedModulesList = IDMAppHandler.getSuppportedModData(Long.parseLong(IDMAppHandler.getAppConfigParams(configId, "MODULES")),IDMAppHandler.getModulesList());
		boolean isAutoLinkingEnabled = false;
		for(int index=0; index<selectedModulesList.length(); index++){
			if(selectedModulesList.getJSONObject(index).optBoolean("ENFORCE_AUTO_LINKING")){
				return true;
			}
		}
		return isAutoLinkingEnabled;
	}	
}
