/*
 * Gathers the ticketing-tool module's reads and writes against the persistence layer. These cover
 * UI field definitions, the per-config ticketing settings, capability and module enable flags, the
 * URL domain, action input parameters, paging offsets and daily ticket limits. Most methods build
 * a SelectQuery by chaining inner joins from a capability, module or entity table and read the
 * first row or all rows. Results come back as DataObjects, JSON or HashMaps.
 * handleMultipleTicketResponse drains stored per-page action results into one merged status per
 * request, and updateTicketCreatedCount then turns those statuses into counts. Configuration maps
 * are cached under the key appConfigId + "TICKETING_TOOL", shared by
 * getTicketingToolConfigurationFromCache and removeConfigurationCache.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.common.util.APFConstants.RequestResponseStatus;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.ticketingtool.impl.APFTicketingToolModuleImpl;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and a logger. The sole instance state is the nested enum's lookup
 * table, so methods can be called in any order; the cached-configuration pair is the one place
 * where reads and removals must agree on a key.
 */
public class APFTicketingToolHandler {
	
	private static final Logger LOGGER = Logger.getLogger(APFTicketingToolHandler.class.getName());

    /**
     * Returns the APFUIFields rows of the given module that are mapped to the app owning
     * appConfigId, or null if the query fails. The path runs APFAppConfigVsModule, then
     * APFModules, then APFAppUIFieldVsModule, then APFAppVsUIFields, then APFUIFields.
     */
    public static DataObject getTicketingToolFieldsDO(Long appConfigId, Long moduleId, List<String> columnDetails) {
		DataObject fieldDO = null;
		try {
			Criteria moduleCrit = new Criteria(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"),moduleId,QueryConstants.EQUAL);
			// The app id is not passed in; it is resolved from the app config, so a config that
			// has no APP_ID yields a criterion on a null value.
			moduleCrit = moduleCrit.and(new Criteria (Column.getColumn("APFAppVsUIFields", "APP_ID"), APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_ID"), QueryConstants.EQUAL));
			SelectQuery moduleQuery = new SelectQueryImpl ( Table.getTable("APFAppConfigVsModule"));
			moduleQuery.setCriteria(moduleCrit);
			moduleQuery.addJoin( new Join ("APFAppConfigVsModule","APFModules",new String[] {"MODULE_ID"}, new String[] { "MODULE_ID" }, Join.INNER_JOIN ));
			moduleQuery.addJoin( new Join ("APFModules","APFAppUIFieldVsModule",new String[] {"MODULE_ID"}, new String[] { "MODULE_ID" }, Join.INNER_JOIN ));
			moduleQuery.addJoin( new Join ("APFAppUIFieldVsModule","APFAppVsUIFields",new String[] {"FIELD_MAPPING_ID"}, new String[] { "FIELD_MAPPING_ID" }, Join.INNER_JOIN ));
			moduleQuery.addJoin( new Join ("APFAppVsUIFields","APFUIFields",new String[] {"FIELD_ID"}, new String[] { "FIELD_ID" }, Join.INNER_JOIN ));
			// A null or empty list selects every APFUIFields column. Otherwise only the named
			// columns are fetched, so callers reading other columns from the rows will not find
			// them.
			if(columnDetails != null && columnDetails.size() != 0) {
				for(String columnDetail : columnDetails) {
					moduleQuery.addSelectColumn(Column.getColumn("APFUIFields", columnDetail));
				}
			} else {
				moduleQuery.addSelectColumn(Column.getColumn("APFUIFields", "*"));
			}
			fieldDO = CommonUtil.getPersistence().get(moduleQuery);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting field details of the ticketing tool :: "+e.getMessage(), e);
		}
		return fieldDO;
	}
	
	/**
	 * Reads the single APFAppTicketingToolConfig row for the config and converts it to JSON;
	 * returns null when no row exists or the read throws.
	 */
	public static JSONObject getTicketingToolConfigDetails(Long appConfigId) {
		JSONObject ticketingToolConfigDetails = null;
		try {
			Criteria configCrit = new Criteria(Column.getColumn("APFAppTicketingToolConfig", "APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
			DataObject configDO = CommonUtil.getPersistence().get("APFAppTicketingToolConfig", configCrit);
			// A persistence get with no matching rows returns a DataObject without the table, so
			// this check is what separates "not configured" from a row.
			if(configDO.containsTable("APFAppTicketingToolConfig")) {				
				Row configRow = configDO.getFirstRow("APFAppTicketingToolConfig");
				ticketingToolConfigDetails = JSONUtil.rowToJSON(configRow);
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting config detail of the ticketing tool :: "+e.getMessage(), e);
		}
		return ticketingToolConfigDetails;
	}
	
	/**
	 * Fills a fresh map through the module implementation's getTicketingToolConfigDetails;
	 * whatever that call adds is the whole result.
	 */
	public static HashMap<Object, Object> getTicketingToolAppConfigDetails(Long appConfigId) {
		HashMap<Object, Object> response = new HashMap<>();
		APFTicketingToolModuleImpl.getInstance().getTicketingToolConfigDetails(appConfigId, response);
		return response;
	}

	/**
	 * Returns the cached configuration map for the config, loading it through
	 * getTicketingToolConfiguration and storing it on a miss.
	 */
	public static HashMap<Object, Object> getTicketingToolConfigurationFromCache(Long appConfigId) {
		// For id 5 the key is "5TICKETING_TOOL"; removeConfigurationCache builds the same string,
		// so both must change together. A null id gives "nullTICKETING_TOOL".
		String ticketingToolCacheName = appConfigId+"TICKETING_TOOL";
		HashMap<Object, Object> response = new HashMap<>();
		if(CacheHandler.containsKey(ticketingToolCacheName)) {
			response = (HashMap<Object, Object>) CacheHandler.get(ticketingToolCacheName);
		} else {
			response = getTicketingToolConfiguration(appConfigId);
			CacheHandler.put(ticketingToolCacheName, response);
		}
		return response;
	}

	/**
	 * Uncached load of the full ticketing configuration through the module implementation;
	 * isDailyTicketLimitReached and the cache miss path both use it.
	 */
	public static HashMap<Object, Object> getTicketingToolConfiguration(Long appConfigId) {
		HashMap<Object, Object> response = new HashMap<>();
		APFTicketingToolModuleImpl.getInstance().getTicketingToolConfiguration(appConfigId, response);
		return response;
	}
	
	/**
	 * Converts each APFUIFields row of the TICKETING_TOOL module for this config into a JSON
	 * object. If the module lookup or the field query fails, the error is logged and the array
	 * collected so far, usually empty, is returned.
	 */
	public static JSONArray getTicketingToolFieldDetailsAsJSON(Long appConfigId, List<String> columnDetails) {
		JSONArray fieldDetails = new JSONArray();
		try {
			JSONObject moduleDetails = APFAppHandler.getModuleDetailFromName("TICKETING_TOOL");
			DataObject fieldDO = APFTicketingToolHandler.getTicketingToolFieldsDO(appConfigId, moduleDetails.getLong("MODULE_ID"), columnDetails);
			// getTicketingToolFieldsDO returns null on failure; the resulting exception here is
			// caught below and leaves the array empty.
			Iterator<Row> fieldRows = fieldDO.getRows("APFUIFields");
			while(fieldRows.hasNext()) {
				Row fieldRow = fieldRows.next();
				fieldDetails.put(JSONUtil.rowToJSON(fieldRow));
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting ticketing tool field details :: "+e.getMessage(), e);
		}
		return fieldDetails;
	}
	
	/**
	 * Same path as getTicketingToolFieldDetailsAsJSON but fetches only one column and returns its
	 * raw values, one per field row, in row order.
	 */
	public static JSONArray getTicketingToolFieldColumnValues(Long appConfigId, String columnName) {
		JSONArray fieldDetails = new JSONArray();
		try {
			JSONObject moduleDetails = APFAppHandler.getModuleDetailFromName("TICKETING_TOOL");
			DataObject fieldDO = APFTicketingToolHandler.getTicketingToolFieldsDO(appConfigId, moduleDetails.getLong("MODULE_ID"), Arrays.asList(columnName));
			Iterator<Row> fieldRows = fieldDO.getRows("APFUIFields");
			while(fieldRows.hasNext()) {
				Row fieldRow = fieldRows.next();
				// The value is taken as stored, so a null column value is put into the array as
				// JSON null handling decides.
				fieldDetails.put(fieldRow.get(columnName));
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting ticketing tool field column details :: "+e.getMessage(), e);
		}
		return fieldDetails;
	}
	
	
	/**
	 * Computes the paging offsets for a field's next request. Each entry in the result carries an
	 * EXECUTION_VALUE derived from the field's ACTION_PROPS entries that have INITIAL_VALUE. The
	 * JSON objects in currentPage are reused and updated in place, so the caller's currentPage
	 * reflects the new values too.
	 */
	public static JSONArray getNextPageDetails(Long appId, Long fieldId, JSONArray  fieldValue, JSONArray currentPage) {
		JSONArray nextPage = new JSONArray();
		JSONArray pageDetails = new JSONArray();
		Object actionProps = null;
		// When the last entry of the current page is flagged IS_FINISHED, the result is a single
		// entry with EXECUTION_VALUE -1 and no database lookup is made.
		if(currentPage.length() != 0 && currentPage.getJSONObject(currentPage.length()-1).has("IS_FINISHED")) {
			JSONObject finisedDetail = new JSONObject();
			finisedDetail.put("EXECUTION_VALUE", -1);
			nextPage.put(finisedDetail);
		}
		// Only runs when the finished case above added nothing, since nextPage is empty only then.
		if(nextPage.length() == 0) {
			try {
				Criteria pageCrit = new Criteria(Column.getColumn("APFAppVsUIFields","APP_ID"), appId, QueryConstants.EQUAL);
				pageCrit = pageCrit.and(new Criteria(Column.getColumn("APFAppVsUIFields","FIELD_ID"), fieldId, QueryConstants.EQUAL));
				// Looks up the ACTION_PROPS property of this field for this app; only the first
				// matching property row is read.
				pageCrit = pageCrit.and(new Criteria(Column.getColumn("APFAppUIFieldProps","FIELD_PARAM_NAME"), "ACTION_PROPS", QueryConstants.EQUAL));
				SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppVsUIFields"));
				query.setCriteria(pageCrit);
				query.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldProps", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("APFAppUIFieldProps", "*"));
				DataObject queryDO = CommonUtil.getPersistence().get(query);
				if (queryDO.containsTable("APFAppUIFieldProps")) {
					Row pageRow = queryDO.getFirstRow("APFAppUIFieldProps");
					// ACTION_PROPS may be stored as a JSON array or as a JSON object, so array
					// parsing is tried first and object parsing is the fallback.
					try {
						actionProps = new JSONArray(pageRow.get("FIELD_PARAM_VALUE").toString());
					} catch(Exception e) {
						actionProps = new JSONObject(pageRow.get("FIELD_PARAM_VALUE").toString());
					}
				}
                // In object form, each key holds an array of action entries; only entries with
                // INITIAL_VALUE describe paging and are collected, in key then array order.
                if(actionProps instanceof JSONObject) {
                    Set<String> keys = ((JSONObject) actionProps).keySet();
                    for (String key : keys) {
                        JSONArray actionArray = ((JSONObject) actionProps).has(key) ? ((JSONObject) actionProps).optJSONArray(key) : new JSONArray();
						if(!actionArray.isEmpty()) {
							for (int i = 0;i < actionArray.length(); i++) {
								JSONObject actionObject = actionArray.getJSONObject(i);
								if (actionObject.has("INITIAL_VALUE")) {
									pageDetails.put(actionObject);
								}
							}
						}
					}
                }else if (actionProps instanceof JSONArray) {
                    // In array form, the whole array is taken as the page details, so every entry
                    // is expected to carry INITIAL_VALUE and INCREMENT_VALUE.
                    pageDetails = (JSONArray)actionProps;
                }
				// Page details and current page entries are paired by index; a missing current
				// entry starts as an empty object, which marks the first request.
				for(int i = 0; i < pageDetails.length(); i++) {
					JSONObject currentPageDetail = currentPage.optJSONObject(i) != null ? currentPage.optJSONObject(i) : new JSONObject();
					JSONObject pageDetail = pageDetails.getJSONObject(i);
					if(fieldValue.length() > 0) {
						// With INITIAL_VALUE 0 and INCREMENT_VALUE 50, a first call with values
						// already fetched gives 0 + 50 = 50. The next call, with EXECUTION_VALUE
						// 50 in the current page, adds 50 and gives 100.
						Long nextValue = currentPageDetail.length() == 0 ? ( pageDetail.getLong("INITIAL_VALUE") + pageDetail.getLong("INCREMENT_VALUE") ) : pageDetail.getLong("INCREMENT_VALUE");
						Long executionValue = currentPageDetail.length() == 0 ? nextValue : ( currentPageDetail.getLong("EXECUTION_VALUE") + nextValue);
						currentPageDetail.put("EXECUTION_VALUE", executionValue);
					} else {
						// When fieldValue is empty, nothing is advanced: the first call gets
						// INITIAL_VALUE, 0 in the example, and later calls keep the stored
						// EXECUTION_VALUE.
						Long executionValue = currentPageDetail.length() == 0 ? pageDetail.getLong("INITIAL_VALUE") : currentPageDetail.getLong("EXECUTION_VALUE");
						currentPageDetail.put("EXECUTION_VALUE", executionValue);
					}
					nextPage.put(currentPageDetail);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error occurred while getting next page details :: "+e.getMessage(), e);
			}
		}
		return nextPage;
    }
    /**
     * Sets IS_ENABLED to false on the config's TICKETING_TOOL capability mapping and then on its
     * TICKETING_TOOL module mapping; only the first matching row of each is changed.
     */
    public static void disableTicketingToolConfig(Long appConfigId) {
        try {
            Criteria capCrit = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "TICKETING_TOOL", QueryConstants.EQUAL);
            capCrit = capCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable("APFCapabilities"));
            query.setCriteria(capCrit);
            query.addJoin(new Join("APFCapabilities", "APFAppConfigVsCapability", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "*"));
            DataObject queryDO = CommonUtil.getPersistence().get(query);
            // With no capability mapping the DataObject is still passed to update below, with no
            // changed rows.
            if (queryDO.containsTable("APFAppConfigVsCapability")) {
                Row configCapRow = queryDO.getFirstRow("APFAppConfigVsCapability");
                configCapRow.set("IS_ENABLED", false);
                queryDO.updateRow(configCapRow);
            }
            // The capability and module changes are written by two separate update calls, so if
            // the module part throws, the capability stays disabled and the error is only logged.
            CommonUtil.getPersistence().update(queryDO);
            // Same pattern for the module side, keyed by MODULE_NAME instead of CAPABILITY_NAME.
            Criteria moduleCrit = new Criteria(Column.getColumn("APFModules", "MODULE_NAME"), "TICKETING_TOOL", QueryConstants.EQUAL);
            moduleCrit = moduleCrit.and(new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            SelectQuery mdouleQuery = new SelectQueryImpl(Table.getTable("APFModules"));
            mdouleQuery.setCriteria(moduleCrit);
            mdouleQuery.addJoin(new Join("APFModules", "APFAppConfigVsModule", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
            mdouleQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "*"));
            DataObject mdouleQueryDO = CommonUtil.getPersistence().get(mdouleQuery);
            if (mdouleQueryDO.containsTable("APFAppConfigVsModule")) {
                Row configCapRow = mdouleQueryDO.getFirstRow("APFAppConfigVsModule");
                configCapRow.set("IS_ENABLED", false);
                mdouleQueryDO.updateRow(configCapRow);
            }
            CommonUtil.getPersistence().update(mdouleQueryDO);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while disabling the ticketing tool capability");
        }
    }

	/**
	 * Returns the first APFAppConfig row of a config with the ticketing capability enabled, as
	 * JSON, or an empty object when none exists. With isEnabled set, the app config itself must
	 * also be enabled.
	 */
	public static JSONObject getPrevTicketingToolConfiguration(boolean isEnabled) throws Exception {
		JSONObject response = new JSONObject();
		DataObject queryDO = getTicketingToolConfig(isEnabled);
		if (queryDO.containsTable("APFAppConfig")) {
			Row queryRow = queryDO.getFirstRow("APFAppConfig");
			response = JSONUtil.rowToJSON(queryRow);
		}
		return response;
	}

	/**
	 * Same lookup as getPrevTicketingToolConfiguration but returns only APP_CONFIG_ID, or null
	 * when no config matches. Several callers use null to mean no ticketing tool is set up.
	 */
	public static Long getTicketingToolAppConfigId(boolean needCritForEnabled) throws Exception{
        Long appConfigId = null;
		DataObject queryDO = getTicketingToolConfig(needCritForEnabled);
		if (queryDO.containsTable("APFAppConfig")) {
			Row queryRow = queryDO.getFirstRow("APFAppConfig");
			appConfigId = (Long) queryRow.get("APP_CONFIG_ID");
        }
		return appConfigId;
    }

	/**
	 * Finds app configs linked to the TICKETING_TOOL capability through an enabled mapping. No
	 * sort order is set, so when several configs match, the "first row" that callers read is
	 * whichever one the persistence returns first.
	 */
	public static DataObject getTicketingToolConfig(boolean isEnabled) throws Exception {
		Criteria capCrit = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "TICKETING_TOOL", QueryConstants.EQUAL);
		capCrit = capCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));
		// With false, the app config's own IS_ENABLED is ignored and disabled configs can match;
		// the capability mapping must be enabled in both cases.
		if (isEnabled) {
			capCrit = capCrit.and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), isEnabled, QueryConstants.EQUAL));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFCapabilities"));
		query.setCriteria(capCrit);
		query.addJoin(new Join("APFCapabilities", "APFAppConfigVsCapability", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfigVsCapability", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
		return CommonUtil.getPersistence().get(query);
	}

	/**
	 * Same capability path as getTicketingToolConfig, without the app config flag, extended to
	 * APFApplications so the caller gets the applications behind enabled ticketing configs.
	 */
	public static DataObject getTicketToolConfiguredDetails() throws Exception {
		Criteria capCrit = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "TICKETING_TOOL", QueryConstants.EQUAL);
		capCrit = capCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFCapabilities"));
		query.setCriteria(capCrit);
		query.addJoin(new Join("APFCapabilities", "APFAppConfigVsCapability", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfigVsCapability", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfig",("APFApplications"),new String[] {"APP_ID"}, new String[] { "APP_ID" }, Join.INNER_JOIN ));
		query.addSelectColumn(Column.getColumn("APFApplications", "*"));
		return CommonUtil.getPersistence().get(query);
	}

	/**
	 * Collects FIELD_NAME of every UI field mapped to the app, in row order; on a query failure
	 * the error is logged and the names gathered so far are returned.
	 */
	public static List<String> getMacrosEnabledFields(Long appId) {
		List<String> macrosFields = new ArrayList<String>();
		try {
			Criteria appCrit = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppVsUIFields"));
			query.setCriteria(appCrit);
			query.addJoin(new Join("APFAppVsUIFields",("APFUIFields"),new String[] {"FIELD_ID"}, new String[] { "FIELD_ID" }, Join.INNER_JOIN ));
			query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
			query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
			DataObject queryDO = CommonUtil.getPersistence().get(query);
			Iterator<Row> queryRows = queryDO.getRows("APFUIFields");
			while(queryRows.hasNext()) {
				Row queryRow = queryRows.next();
				macrosFields.add((String) queryRow.get("FIELD_NAME"));
			}
			
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception Occurred while getting macros fields for the application :: "+ e.getMessage(), e);
		}
		return macrosFields;
	}
	
	
	
	/**
	 * Delegates with the port stripped from the result.
	 */
	public static String getDomainNameForTicketTool(Long appConfigId) {
		return getDomainNameForTicketTool(appConfigId, Boolean.FALSE);
	}
	
	/**
	 * Builds the app's GET_TICKET_URL base URL with this config's connection values filled in,
	 * then cuts it down to the host part. Returns null if any step throws, including when no URL
	 * row or credential exists.
	 */
	public static String getDomainNameForTicketTool(Long appConfigId, boolean isPortNoRequired) {
		String urlValue = null;
		try {
			Criteria configCrit = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
			// The URL comes from the application's APFAPIURLs row named GET_TICKET_URL, reached
			// through the config's APP_ID.
			configCrit = configCrit.and(new Criteria(Column.getColumn("APFAPIURLs", "URL_NAME"), "GET_TICKET_URL", QueryConstants.EQUAL));
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppConfig"));
			query.setCriteria(configCrit);
			query.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("APFApplications", "APFAPIURLs", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_ID"));
			query.addSelectColumn(Column.getColumn("APFAPIURLs", "BASE_URL"));
			query.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_KEYS"));
			DataObject queryDO = CommonUtil.getPersistence().get(query);
			Row queryRow = queryDO.getFirstRow("APFAPIURLs");
			String baseURL = (String) queryRow.get("BASE_URL");
			String urlKeys = (String) queryRow.get("URL_KEYS");
			// Placeholder values come from the URL keys stored with the config's auth credential,
			// so the credential must exist before this is called.
			JSONObject connectionProps = APFCredentialUtil.getURLKeys(APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId).getAuthCredentialId(), appConfigId);
			urlValue = getBaseURLValue(baseURL, urlKeys, connectionProps);
			urlValue = urlValue.split("://")[1];
			// When the port is not wanted, everything from the first ":" is dropped, leaving host.
			// Without a port, the part after the host stays in the result.
			if(!isPortNoRequired) {
				urlValue = urlValue.split(":")[0];
			}
			
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception Occurred while getting domain name for the application :: "+e.getMessage(), e);
		}
		return urlValue;
	}
	
	public static String getBaseURLValue(String baseUrl, String urlKeys, JSONObject connectionProps) {
		if(urlKeys != null && !urlKeys.isEmpty()) {
			// Keys are split on "," without trimming, so "a, b" looks up " b"; a key missing from
			// connectionProps leaves its placeholder untouched.
			String[] urlKeysArray = urlKeys.split(",");
			for(String urlKey : urlKeysArray) {
				if(connectionProps.has(urlKey)) {
					baseUrl = baseUrl.replace("{"+urlKey+"}", connectionProps.get(urlKey).toString());
				}
			}
		}
		return baseUrl;
	}

	/**
	 * Maps ticketing configuration values into the input groups of the app's create-ticket action,
	 * using the parameter rows from getParamsFromCreateTicketDO. For example, a row with
	 * SOURCE_PARAM_NAME X, DESTINATION_LOCATION 4 and DESTINATION_PARAM_NAME Y, with X set to "v"
	 * in the config, yields {HEADER={Y=v}}.
	 */
	public static HashMap<String,Object> getPropertiesForCreationAction(String appName, HashMap<Object, Object> ticketingToolConfig) throws Exception {
		HashMap<String, Object> actionInputs = new HashMap<>();
		DataObject queryDO = getParamsFromCreateTicketDO(appName);
		Set<Object> keyConfig = ticketingToolConfig.keySet();
		if(queryDO != null) {			
			Iterator<Row> queryRows = queryDO.getRows("APFEventsVsActionInputParams");
			while(queryRows.hasNext()){
				Row queryRow = queryRows.next();
				String sourceParamName = (String) queryRow.get("SOURCE_PARAM_NAME");
				String destinationLocation = queryRow.get("DESTINATION_LOCATION").toString();
				String destinationParamName = (String) queryRow.get("DESTINATION_PARAM_NAME");
				// Source parameters that are absent from the config, or whose value prints as an
				// empty string, are skipped, so their destination keys never appear.
				if(keyConfig.contains(sourceParamName) && !ticketingToolConfig.get(sourceParamName).toString().isEmpty()) {
					// DESTINATION_LOCATION is compared as a string: "1" feeds PROPERTY, "2"
					// URL_PARAM, "3" QUERY and "4" HEADER; any other value is ignored. Each group
					// map is created on first use and reused for later rows.
					switch(destinationLocation) {
						case "1" :
							HashMap<Object, Object> payLoad = (HashMap<Object, Object>) actionInputs.getOrDefault("PROPERTY", new HashMap<Object, Object>());
							payLoad.put(destinationParamName, ticketingToolConfig.get(sourceParamName));
							actionInputs.put("PROPERTY", payLoad);
							break;
						case "2" :
							HashMap<Object, Object> urlParam = (HashMap<Object, Object>) actionInputs.getOrDefault("URL_PARAM",  new HashMap<Object, Object>());
							urlParam.put(destinationParamName, ticketingToolConfig.get(sourceParamName));
							actionInputs.put("URL_PARAM", urlParam);
							break;

						case "3" :
							HashMap<Object, Object> paramValue = (HashMap<Object, Object>) actionInputs.getOrDefault("QUERY",  new HashMap<Object, Object>());
							paramValue.put(destinationParamName, ticketingToolConfig.get(sourceParamName));
							actionInputs.put("QUERY", paramValue);
							break;

						case "4" :
							HashMap<Object, Object> header = (HashMap<Object, Object>) actionInputs.getOrDefault("HEADER",  new HashMap<Object, Object>());
							header.put(destinationParamName, ticketingToolConfig.get(sourceParamName));
							actionInputs.put("HEADER", header);
							break;
							
					}
				}
			}
		}
		
		
		return actionInputs;
	}
	
	
	
	/**
	 * Returns the input parameter rows of the CREATE_OBJECT action bound to the app's ticket event
	 * on the TICKET entity, or null on failure. getPropertiesForCreationAction checks for that
	 * null.
	 */
	public static DataObject getParamsFromCreateTicketDO(String appName) {
		try {
			Criteria ticketCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), APFEntityType.TICKET.getEntityTypeName(), QueryConstants.EQUAL);
			// The event is found by name, appName followed by "_TICKET_EVENT", so an app whose
			// event is named differently gets no rows.
			ticketCrit = ticketCrit.and(new Criteria(Column.getColumn("APFEvents", "EVENT_NAME"), appName+"_TICKET_EVENT", QueryConstants.EQUAL));
			ticketCrit = ticketCrit.and(new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), "CREATE_OBJECT", QueryConstants.EQUAL));
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFEntity"));
			query.setCriteria(ticketCrit);
			query.addJoin(new Join("APFEntity","APFAppVsEntity",new String[] {"ENTITY_ID"}, new String[] { "ENTITY_ID" }, Join.INNER_JOIN ));
			query.addJoin(new Join("APFAppVsEntity","APFEntityActions",new String[] {"APP_ENTITY_ID"}, new String[] { "APP_ENTITY_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("APFEntityActions","APFActions",new String[] {"ACTION_ID"}, new String[] { "ACTION_ID" }, Join.INNER_JOIN ));
			query.addJoin(new Join("APFEntityActions","APFEventsVsActions",new String[] {"APP_ENTITY_ACTION_ID"}, new String[] { "APP_ENTITY_ACTION_ID" }, Join.INNER_JOIN ));
			query.addJoin(new Join("APFEventsVsActions","APFEvents",new String[] {"EVENT_ID"}, new String[] { "EVENT_ID" }, Join.INNER_JOIN ));
			query.addJoin(new Join("APFEventsVsActions","APFEventsVsActionInputParams",new String[] {"MAPPING_ID"}, new String[] { "MAPPING_ID" }, Join.INNER_JOIN ));
			query.addSelectColumn(Column.getColumn("APFEventsVsActionInputParams", "*"));
			return CommonUtil.getPersistence().get(query);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting create event action :: "+e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * This method will fetching ACTION_PROPS from field and constructing it according to Action format and return it
	 * @param appId
	 * @param fieldId
	 * @param properties
	 * @param initialPageDetails
	 * @param fieldKeyValuePair
	 * @param fields
	 * @return
	 */
	public static JSONArray constructProperties(Long appId, Long fieldId, HashMap<String, Object> properties,
			JSONArray initialPageDetails, JSONObject fieldKeyValuePair, JSONObject fields) {
		// Without ACTION_PROPS the page details come back unchanged and properties is not touched.
		if(fieldKeyValuePair.has("ACTION_PROPS")) {
			//payloadkey - field_name -  fields will contain all fields which will be dependent to the current field
			fields = getDefaultValuesForFields(appId, fieldId, APFEntityType.TICKET.getEntityTypeName(), fields);
			// Dependent field values have already been filled with defaults above, so
			// setActionProps below sees them.
			Object actionProps = fieldKeyValuePair.get("ACTION_PROPS");
			// As in getNextPageDetails, array form is tried first; when it parses, the array
			// replaces initialPageDetails outright instead of being appended.
			try {
				actionProps = new JSONArray(actionProps.toString());
				initialPageDetails = (JSONArray) actionProps;
			}catch(Exception e) {
				// Object form: each key groups action entries; entries with INITIAL_VALUE are
				// paging details, and the rest are applied to properties with the field values.
				actionProps = new JSONObject(actionProps.toString());
				JSONObject actionObject = (JSONObject) actionProps;
				Set<String> actionKeys = actionObject.keySet();
				for(String actionKey : actionKeys) {
					JSONArray actionValues = actionObject.getJSONArray(actionKey);
					for(int i = 0; i < actionValues.length(); i++) {
						JSONObject action = actionValues.getJSONObject(i);
						if(action.has("INITIAL_VALUE")) {
							initialPageDetails.put(action);
						} else {
							properties = APFAPIRequestHandler.setActionProps(properties, action, fields);
						}
					}
					// After each key is handled, the key is appended to PARAM_KEY inside the
					// PROPERTY group. For keys a then b and no earlier PARAM_KEY, the result is
					// "a,b", following the object's key order.
					HashMap<Object, Object> propsObject = properties.containsKey("PROPERTY") ? (HashMap<Object,Object>)properties.get("PROPERTY") : new HashMap<Object, Object>(); 
					propsObject.put("PARAM_KEY", propsObject.containsKey("PARAM_KEY") ? (String) propsObject.get("PARAM_KEY") +","+actionKey : actionKey);
					properties.put("PROPERTY", propsObject);
				}
			}
		}
		return initialPageDetails;
	}
	
	/**
	 * This method will get all field names from ACTION_PROPS and get those field values, which will be used as payload value in AppAction condition
	 * @param appId
	 * @param fieldId
	 * @param entityName
	 * @param fields
	 * @return
	 */
	public static JSONObject getDefaultValuesForFields(Long appId, Long fieldId, String entityName, JSONObject fields) {
		// Finds the fields that depend on this field and fills in their app default values; on
		// failure the error is logged and fields is returned as it was when passed in.
		try {
		ArrayList<String> dependentFieldNames = APFAppHandler.getDependentFieldNames(appId, fieldId);
		fields = getAppEntityAttributeDefaultValues(appId, entityName, dependentFieldNames, fields);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting default values :: "+e.getMessage(), e);
		}
		return fields;
	}
	
	/**
	 * Fills the edited configuration with stored values for every key the edit left out, so
	 * partial edits keep earlier settings. Keys present in the edit win even when their value is
	 * empty, and stored null values are not copied. An id of -1 skips the lookup entirely.
	 */
	public static void updateConfigParamsForEdit(Long appConfigId, HashMap<Object, Object> ticketingToolConf) {
		if (appConfigId != -1l) {
			HashMap<Object, Object> ticketConfigDetails = APFTicketingToolHandler.getTicketingToolAppConfigDetails(appConfigId);
			Set<Object> configuredKeys = ticketConfigDetails.keySet();
			for(Object key : configuredKeys) {
				// getOrDefault with a null default returns null both for a missing key and for a
				// stored null, so the two are treated alike.
				if(!ticketingToolConf.containsKey(key) && ticketConfigDetails.getOrDefault(key, null) != null) {
					ticketingToolConf.put(key, ticketConfigDetails.get(key));
				}
			}
		}
	}
	
	/**
	 * Delegates with no fallback request id, so stored records lacking REQUEST_ID are skipped.
	 */
	public static HashMap<Object, Object> handleMultipleTicketResponse(JSONArray response,HashMap<Object, Object> reqResponse) throws Exception {
		return handleMultipleTicketResponse(null, response, reqResponse);
	}

	/**
	 * Reads every stored record from each action's "apf-ds-" bucket and merges them into one
	 * response per request id, then deletes the read records and the buckets. reqResponse is
	 * updated in place with the Long status per request id. The returned map holds REQUEST_ID,
	 * STATUS and CONTENT per request, or REQUEST_ID and ERROR_STATUS for an HTTP error.
	 */
	public static HashMap<Object, Object> handleMultipleTicketResponse(String objectId, JSONArray response,HashMap<Object, Object> reqResponse) throws Exception {
		JSONObject requestResponse = new JSONObject();
		HashMap<Object, Object> multipleResponse = new HashMap<>();
		// Each entry of the array is an action reference whose string form names a bucket, for
		// example "abc" becomes "apf-ds-abc".
		for(int i = 0; i < response.length(); i++) {
			String actionRefName = response.get(i).toString();
			String bucketName = "apf-ds-" + actionRefName;
			// A null key list is treated as an empty bucket, which is then just removed.
			List<String> keys = APFDataStorageUtil.getAllKeysFromBucket(bucketName);
			keys = keys != null ? keys : new ArrayList<>();
			for(String key : keys) {
				JSONObject responseObj = new JSONObject();
				try (InputStream inputStream = APFDataStorageUtil.getDataFromBucket(bucketName, key)) {
					// When the bucket has no data for a key, the key string itself is parsed as
					// the JSON record; otherwise the stored bytes are deserialized and their
					// string form is parsed.
					JSONObject actionObjectsPerPage = inputStream == null ? new JSONObject(key) : new JSONObject(SerializationUtils.deserialize(inputStream).toString());
					// Records without REQUEST_ID fall back to objectId; when both are missing the
					// record is dropped without any status change.
					String requestId = actionObjectsPerPage.optString("REQUEST_ID", objectId);
					boolean isSuccess = actionObjectsPerPage.optBoolean("IS_SUCCESS", false);
					if (requestId != null) {
						// A request id seen before is merged. This branch reads requestResponse,
						// which is built within this call, so the id must first have been seen
						// earlier in the same call.
						if (reqResponse.containsKey(requestId)) {
							Long status = isSuccess ? RequestResponseStatus.SUCCESS : RequestResponseStatus.FAILURE;
							// Any page whose outcome differs from the stored status makes the
							// request PARTIAL_SUCCESS. For example, page one succeeds and page two
							// fails, so FAILURE differs from SUCCESS and the status becomes
							// partial. Since PARTIAL_SUCCESS never equals SUCCESS or FAILURE, it
							// stays partial for all later pages.
							if (!status.equals(reqResponse.get(requestId))) {
								reqResponse.put(requestId, RequestResponseStatus.PARTIAL_SUCCESS);
								requestResponse.getJSONObject(requestId).put("IS_SUCCESS", RequestResponseStatus.PARTIAL_SUCCESS);
							}
							if (isSuccess) {
								LOGGER.log(Level.SEVERE, "Success response merging for the ticket response :: " + requestId + " :: " + System.currentTimeMillis());
								// A successful page's first RESULT object is merged into the
								// request's accumulated RESULT, letting later pages add to or
								// replace fields of earlier ones.
								JSONObject result = actionObjectsPerPage.has("RESULT") ? actionObjectsPerPage.getJSONArray("RESULT").getJSONObject(0) : new JSONObject();
								requestResponse.getJSONObject(requestId).put("RESULT", JSONUtil.mergeJSON(requestResponse.getJSONObject(requestId).getJSONObject("RESULT"), result, true));
							} else {
								LOGGER.log(Level.SEVERE, "Error Message merging for the ticket response :: " + requestId + " :: " + System.currentTimeMillis());
								JSONObject prevResult = requestResponse.getJSONObject(requestId).getJSONObject("RESULT");
								String errorMessage = prevResult.has("ERROR_MESSAGE") ? prevResult.getString("ERROR_MESSAGE") : null;
								// Failure messages build up joined by ".". For earlier message
								// "m1" and this page's "m2", the result is "m1.m2"; the first
								// failure without RESULT gives an empty message.
								errorMessage = errorMessage == null ? actionObjectsPerPage.opt("RESULT") != null ? getTicketExceptionMessage(actionObjectsPerPage.get("RESULT")) : "" : (errorMessage + "." + getTicketExceptionMessage(actionObjectsPerPage.get("RESULT")));
								requestResponse.getJSONObject(requestId).getJSONObject("RESULT").put("ERROR_MESSAGE", errorMessage);
							}
						} else {
							// A missing CODE counts as 0, which skips both HTTP checks below.
							int statusCode = actionObjectsPerPage.opt("CODE") != null ? Integer.parseInt(actionObjectsPerPage.opt("CODE").toString()) : 0;
							// A first record with a non-2xx code is stored as an ERROR_STATUS
							// entry and stops reading this bucket. The break skips removing this
							// key, and the remaining keys are not read before the bucket is
							// removed.
							if (statusCode != 0 && (statusCode < 200 || statusCode >= 300)) {
								responseObj.put("REQUEST_ID", requestId);
								responseObj.put("ERROR_STATUS", statusCode);
								multipleResponse.put(requestId, responseObj);
								break;
							}
							// A later first-seen record for a request already holding ERROR_STATUS
							// also stops the bucket. Because the error path does not write to
							// reqResponse, such records arrive here instead of the merge branch.
							if(statusCode != 0 && multipleResponse.containsKey(requestId) && ((JSONObject)multipleResponse.get(requestId)).has("ERROR_STATUS")) {
								break;
							}
							JSONObject checkResponse = new JSONObject();
							// The status comes from IS_SUCCESS read with getBoolean, so a
							// first-seen record lacking that flag throws; isSuccess, used below
							// for the RESULT choice, defaults to false instead.
							Long status = actionObjectsPerPage.getBoolean("IS_SUCCESS") ? RequestResponseStatus.SUCCESS : RequestResponseStatus.FAILURE;
							checkResponse.put("IS_SUCCESS", status);
							if (isSuccess) {
								LOGGER.log(Level.SEVERE, "Success response parsing for the ticket response :: " + requestId + " :: " + System.currentTimeMillis());
								checkResponse.put("RESULT", actionObjectsPerPage.has("RESULT") && ((JSONArray) actionObjectsPerPage.get("RESULT")).length() > 0 ? ((JSONArray) actionObjectsPerPage.get("RESULT")).optJSONObject(0) : new JSONObject());
							} else {
								LOGGER.log(Level.SEVERE, "Error Message parsing for the ticket response :: " + requestId + " :: " + System.currentTimeMillis());
								checkResponse.put("RESULT", new JSONObject().put("ERROR_MESSAGE", actionObjectsPerPage.has("RESULT") ? getTicketExceptionMessage(actionObjectsPerPage.get("RESULT")) : ""));
							}
							requestResponse.put(requestId, checkResponse);
							reqResponse.put(requestId, status);
						}
						// The summary for the request is rebuilt after every record, so the
						// returned entry always reflects all pages merged so far.
						responseObj.put("REQUEST_ID", requestId);
						responseObj.put("STATUS", ((JSONObject) requestResponse.get(requestId)).get("IS_SUCCESS"));
						responseObj.put("CONTENT", ((JSONObject) requestResponse.get(requestId)).optJSONObject("RESULT", new JSONObject()));
						multipleResponse.put(requestId, responseObj);
					}
				}
				// Each record is deleted from storage once processed, after the stream above has
				// been closed by the try block.
				APFDataStorageUtil.removeDataFromBucket(bucketName, key);
			}
			// The bucket is removed even when a break above left records in it.
			APFDataStorageUtil.removeBucket(bucketName);
		}
		return multipleResponse;
	}
	
	/**
	 * Converts an error result into a message. A JSON object with EXCEPTION_TITLE or
	 * EXCEPTION_TRACE is replaced by the localized "unable to process" text, so traces are not
	 * passed on. Anything else is turned into its string form.
	 */
	public static String getTicketExceptionMessage(Object error) throws Exception {
		String exceptionMessage = null;
		ADSResourceBundle rb = I18N.getInstance().getBundle(); 
		if(error instanceof JSONObject && (((JSONObject) error).has("EXCEPTION_TITLE") || ((JSONObject) error).has("EXCEPTION_TRACE"))) {
			exceptionMessage = rb.getString("appfw.application.ticketing_tool.unable_to_process");
		} else {
			exceptionMessage = error.toString();
		}
		return exceptionMessage;
	}

	/**
	 * Returns one column of the first incident mapping row whose TICKET_IDENTIFIER matches, or
	 * null when no row matches or the read fails.
	 */
	public static Object getIncidentUsingTicket(String ticketId, String columnName) {
		Object value = null;
		try {
			Criteria incidentCrit = new Criteria(Column.getColumn("ADSIncidentVsTicketingToolConfig","TICKET_IDENTIFIER"), ticketId, QueryConstants.EQUAL);
			DataObject incidentDO = CommonUtil.getPersistence().get("ADSIncidentVsTicketingToolConfig", incidentCrit);
			if(incidentDO.containsTable("ADSIncidentVsTicketingToolConfig")) {
				Row row = incidentDO.getFirstRow("ADSIncidentVsTicketingToolConfig");
				value = row.get(columnName);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in getIncidentFieldsUsingTicket :: "+e.getMessage(), e);
		}
		return value;
	}

	/**
	 * Checks the app config's own IS_ENABLED column.
	 */
	public static Boolean isTicketingToolConfigured() throws Exception {
		return isTicketingToolConfigured("IS_ENABLED");
	}
	
	/**
	 * Looks up the enabled ticketing config and reads the named app config column. Null reads as
	 * false, and any other value is cast to Boolean, so the column must hold a Boolean.
	 */
	public static Boolean isTicketingToolConfigured(String columnName) throws Exception {
		Long appConfigId = APFTicketingToolHandler.getTicketingToolAppConfigId(true);
		Object appEnableStatus = APFAppHandler.getAppConfigProperty(appConfigId, columnName);
		return appEnableStatus == null ? false : (Boolean) appEnableStatus ;
	}
	
	
	/**
	 * Returns false without calling out when no enabled ticketing config exists.
	 */
	public static Boolean getTicketingToolAppConnectionStatus() throws Exception {
		Long appConfigId = APFTicketingToolHandler.getTicketingToolAppConfigId(true);
		return appConfigId == null ?  false : getTicketingToolAppConnectionStatus(appConfigId);
	}
	
	/**
	 * Validates the config's stored auth credential through CredentialHandler with the VALIDATION
	 * action under the APPLICATION type, and returns that result.
	 */
	public static Boolean getTicketingToolAppConnectionStatus(Long appConfigId) throws Exception {
		BaseCredential baseCredential = APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId);
		JSONObject details = new JSONObject();
		details.put("ACTION_NAME", "VALIDATION");
		details.put("AUTH_CREDENTIAL_ID", baseCredential.getAuthCredentialId());
		return CredentialHandler.validate(baseCredential, details, "APPLICATION");
	}

	/**
	 * Returns the ticketing config row together with its app config and application rows, for the
	 * given config or, when the id is null, for the enabled ticketing config.
	 */
	public static DataObject getTicketingToolConfigDO(Long appConfigId) throws Exception {
		Criteria capCrit = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "TICKETING_TOOL", QueryConstants.EQUAL);
		capCrit = capCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFCapabilities"));
		query.setCriteria(capCrit);
		query.addJoin(new Join("APFCapabilities", "APFAppConfigVsCapability", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfigVsCapability", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfig", "APFAppTicketingToolConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfig",("APFApplications"),new String[] {"APP_ID"}, new String[] { "APP_ID" }, Join.INNER_JOIN ));
		query.addSelectColumn(Column.getColumn("APFAppTicketingToolConfig", "*"));
		query.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
		query.addSelectColumn(Column.getColumn("APFApplications", "*"));
		// A null id is resolved to the enabled ticketing config; if there is none, the query runs
		// with only the capability filters.
		appConfigId = appConfigId == null ? APFTicketingToolHandler.getTicketingToolAppConfigId(Boolean.TRUE) : appConfigId;
		if(appConfigId != null) {
			// setCriteria replaces the capability criteria set above, so once an id is known only
			// the APP_CONFIG_ID filter and the inner joins restrict the rows.
			query.setCriteria(new Criteria(Column.getColumn("APFAppTicketingToolConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		}
		return CommonUtil.getPersistence().get(query);
	}
	
	/**
	 * Builds, without running, the same query as getTicketingToolConfigDO with no id given; the
	 * caller executes it.
	 */
	public static SelectQuery getTicketingToolConfigQuery() throws Exception {
		Criteria capCrit = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "TICKETING_TOOL", QueryConstants.EQUAL);
		capCrit = capCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFCapabilities"));
		query.setCriteria(capCrit);
		query.addJoin(new Join("APFCapabilities", "APFAppConfigVsCapability", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfigVsCapability", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfig", "APFAppTicketingToolConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfig",("APFApplications"),new String[] {"APP_ID"}, new String[] { "APP_ID" }, Join.INNER_JOIN ));
		query.addSelectColumn(Column.getColumn("APFAppTicketingToolConfig", "*"));
		query.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
		query.addSelectColumn(Column.getColumn("APFApplications", "*"));
		// The enabled config is looked up at build time, so the returned query is tied to the
		// config that was enabled when it was built.
		Long appConfigId = APFTicketingToolHandler.getTicketingToolAppConfigId(Boolean.TRUE);
		if(appConfigId != null) {
			query.setCriteria(new Criteria(Column.getColumn("APFAppTicketingToolConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		}
		return query;
	}
	
	/**
	 * Drops the cached map so the next getTicketingToolConfigurationFromCache call reloads from
	 * the database; it must be called after configuration changes for them to be seen.
	 */
	public static void removeConfigurationCache(Long appConfigId) {
		String ticketingToolCacheName = appConfigId+"TICKETING_TOOL";
		if(CacheHandler.containsKey(ticketingToolCacheName)) {
			CacheHandler.removeCache(ticketingToolCacheName);
		}
	}
	
	/**
	 * True when today's count of created tickets for the operation type has reached the configured
	 * TICKET_THRESHOLD; false when no threshold is set.
	 */
	public static boolean isDailyTicketLimitReached(String operationType) throws Exception {
		Long appConfigId = APFTicketingToolHandler.getTicketingToolAppConfigId(true);
		HashMap<Object, Object> ticketConfigDetails = APFTicketingToolHandler.getTicketingToolConfiguration(appConfigId);
		// The threshold is read from the uncached configuration, so it reflects the current
		// database value.
		Long ticketThresHoldValue = (Long) ticketConfigDetails.getOrDefault("TICKET_THRESHOLD", null);
		if(ticketThresHoldValue != null) {
			ObjectFactory objectFactory = ObjectFactory.getInstance();
			APFIntegrationInterface applicationsInterface =  (APFIntegrationInterface) objectFactory.getImpl("APF_APPLICATIONS");
			Long todayTicketCreatedCount = applicationsInterface.getDailyTicketCreatedCount(appConfigId, operationType);
			// The limit is inclusive: with a threshold of 10, a count of 10 already returns true.
			return todayTicketCreatedCount >= ticketThresHoldValue;
		}
		return false;
	}
	
	/**
	 * Counts successes and failures in the request-to-status map from handleMultipleTicketResponse
	 * and records them against the daily ticket counter.
	 */
	public static void updateTicketCreatedCount(Long appConfigId, String operationType, HashMap<Object, Object> response, int type) throws Exception {
		Set<Object> keys = response.keySet();
		Long successCount = 0l;
		Long failureCount = 0l;
		for(Object key : keys) {
			Long status = (Long) response.get(key);
			// PARTIAL_SUCCESS counts as a success; any other status, including a missing one,
			// counts as a failure. For {a=SUCCESS, b=PARTIAL_SUCCESS, c=FAILURE} the counts are 2
			// and 1.
			if(RequestResponseStatus.SUCCESS.equals(status) || RequestResponseStatus.PARTIAL_SUCCESS.equals(status)) {
				successCount++;
			} else {
				failureCount++;
			}
		}
		// The counter is written only when at least one failure exists, so a map of successes
		// alone records nothing here.
		if(failureCount != 0) {
			ObjectFactory objectFactory = ObjectFactory.getInstance();
			APFIntegrationInterface applicationsInterface =  (APFIntegrationInterface) objectFactory.getImpl("APF_APPLICATIONS");
			applicationsInterface.updateDailyTicket(appConfigId, operationType, successCount, failureCount, type);
		}
	}
	
	/**
	 * Returns the epoch milliseconds of local midnight today, using the JVM's default time zone
	 * and locale calendar.
	 */
	public static Long getDayStartTime() {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
		calendar.set(java.util.Calendar.MINUTE, 0);
		calendar.set(java.util.Calendar.SECOND, 0);
		calendar.set(java.util.Calendar.MILLISECOND, 0);
		Date date = calendar.getTime();
		return date.getTime();
	}
	
	/**
	 * Reads one column of the config's ticketing settings row, or null when there is no row or the
	 * read fails.
	 */
	public static Object getTicketingToolProperty(Long appConfigId, String columnName) {
		Object value = null;
		try {
			Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppTicketingToolConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
			Row ticketConfRow = DBUtil.getFirstRow("APFAppTicketingToolConfig", appConfigCriteria);
			if (ticketConfRow != null) {
				value = ticketConfRow.get(columnName);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting ticketing tool configuration :: "+e.getMessage(), e);
		}
		return value;
	}
	
	/**
	 * Maps an application error code to a localized message, and passes unknown codes through
	 * unchanged. Any failure, including a null code reaching the switch, is logged and returns
	 * whatever was appended so far, which is an empty string.
	 */
	public static String getCustomisedErrorMessage(Long appId, String appErrorMessage) throws Exception {
		StringBuilder errorMessage = new StringBuilder();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(); 
			// The app's DISPLAY_NAME is used as a resource bundle key, so it must name a bundle
			// entry for the lookup to succeed.
			String appDisplayName = rb.getString((String) APFAppHandler.getAppDetails(appId, "DISPLAY_NAME"));
			// "site", "account" and "requester" share one message with the code itself as the
			// argument, and only LICENSE_EXPIRED inserts the app display name.
			switch (appErrorMessage) {
				case "LICENSE_EXPIRED" :
					errorMessage.append(MessageFormat.format(rb.getString("appfw.applications.ticketing_tool.license_expired"), appDisplayName));
					break;
				case "template" :
					errorMessage.append(rb.getString("appfw.applications.ticketing_tool.invalid_template"));
					break;
				case "site" :
				case "account":
				case "requester":
					errorMessage.append(MessageFormat.format(rb.getString("appfw.applications.ticketing_tool.invalid_field"), appErrorMessage));
					break;
				default :
					errorMessage.append(appErrorMessage);
					break;
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the message from the applications :: "+ e.getMessage(), e);
		}
		return errorMessage.toString();
	}
	
	/**
	 * Returns the auth credential id and status for configs linked to an enabled ticketing
	 * capability mapping; with isEnabled true, the app config must also be enabled.
	 */
	public static DataObject getTicketingToolConfigVsCredentialDO(boolean isEnabled) throws Exception {
		Criteria capCrit = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "TICKETING_TOOL", QueryConstants.EQUAL);
		capCrit = capCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));
		if (isEnabled) {
			capCrit = capCrit.and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), isEnabled, QueryConstants.EQUAL));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFCapabilities"));
		query.setCriteria(capCrit);
		query.addJoin(new Join("APFCapabilities", "APFAppConfigVsCapability", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfigVsCapability", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfig", "APFAppConfigVsAuthCredentials", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppConfigVsAuthCredentials", "ADSAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
		query.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_STATUS"));
		return CommonUtil.getPersistence().get(query);
	}
	/**
	 * Maps a previous tool name to an app name; each constant's first argument is the lookup key
	 * and its second is the value returned.
	 */
	public enum APFTicketingToolTwoWayToolName{
		SERVICE_DESK_CLOUD("SERVICE_DESK_CLOUD","SERVICE_NOW"),
		ALARMS_ONE_CLOUD("ALARMS_ONE_CLOUD","ALARMSONE"),
		SERVICE_NOW_CLOUD("SERVICE_NOW_CLOUD","SDPOD"),
		JIRA_SERVICE_DESK_CLOUD("JIRA_SERVICE_DESK_CLOUD","JIRA"),
		ZEN_DESK_CLOUD("ZEN_DESK_CLOUD","ZENDESK"),
		KAYAKO_CLOUD("KAYAKO_CLOUD","KAYAKO"),
		FRESH_SERVICE_CLOUD("FRESH_SERVICE_CLOUD","FRESHSERVICE"),
		SERVICE_DESK_ONPREMISE("SERVICE_DESK_ONPREMISE","SDP_OP"),
		SERVICE_DESK_MSP_ONPREMISE("SERVICE_DESK_MSP_ONPREMISE","SDP_MSP_OP"),
		JIRA_SERVICE_DESK_ONPREMISE("JIRA_SERVICE_DESK_ONPREMISE","JIRA_OP"),
		;
		private final String previousToolName;
		private final String currentAppName;
		private APFTicketingToolTwoWayToolName(String previousToolName, String currentAppName) {
			this.previousToolName=previousToolName;
			this.currentAppName=currentAppName;
		}
		public String getPreviousToolName() {
			return this.previousToolName;
		}
		public String getCurrentAppName(){
			return this.currentAppName;
		}
		/**
		 * Filled once in the static block. Enum constants are built before the static initializers
		 * run, so values() is complete by the time the loop runs.
		 */
		private static final Map<String,APFTicketingToolTwoWayToolName> LOOKUP=new HashMap<String,APFTicketingToolTwoWayToolName>();
		static {
			for(APFTicketingToolTwoWayToolName currentApp:values()) {
				LOOKUP.put(currentApp.getPreviousToolName(), currentApp);
			}
		}
		/**
		 * A name missing from the table gives no entry, and the call then fails with a
		 * NullPointerException.
		 */
		public static String getAppName(String previousToolName) throws Exception{
			APFTicketingToolTwoWayToolName currentApp=LOOKUP.get(previousToolName);
			return currentApp.getCurrentAppName();
		}
	}
	
	/**
	 * Asks the APF_APPLICATIONS implementation for the version, and returns "1.0" if obtaining or
	 * calling it throws.
	 */
	public static String getTicketingToolVersion() {
		String version = "1.0";
		try {
			ObjectFactory objectFactory = ObjectFactory.getInstance();
			APFIntegrationInterface applicationsInterface =  (APFIntegrationInterface) objectFactory.getImpl("APF_APPLICATIONS");
			version = applicationsInterface.getTicketingToolVersion();
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting ticketing tool version :: "+e.getMessage(), e);
		}
		return version;
	}
	
	/**
	 * Fills fields with the app default value of each named attribute of the entity, but only
	 * where the field is currently missing or empty, and returns the same object. Matching on
	 * ENTITY_NAME passes false as the last Criteria argument.
	 */
	public static JSONObject getAppEntityAttributeDefaultValues(Long appId, String entityName, ArrayList<String> fieldNames, JSONObject fields) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, QueryConstants.EQUAL, false));
		// Only attributes whose column name appears in fieldNames are considered.
		criteria = criteria.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_COLUMN_NAME"), fieldNames.toArray(),QueryConstants.IN));
		SelectQuery query = DBUtil.getJoinQuery("APFEntity", "APFAppVsEntity", "ENTITY_ID", "ENTITY_ID", Join.INNER_JOIN, criteria);
		query.addJoin(new Join("APFAppVsEntity", "APFAttributes", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAttributes", "APFAttributesProps", new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"));
		query.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_COLUMN_NAME"));
		query.addSelectColumn(Column.getColumn("APFAttributesProps", "ATTRIBUTE_ID"));
		query.addSelectColumn(Column.getColumn("APFAttributesProps", "APP_DEFAULT_VALUE"));
		DataObject queryDO = CommonUtil.getPersistence().get(query);
		Iterator<Row> rows = queryDO.getRows("APFAttributes");
		Iterator<Row> propRows = queryDO.getRows("APFAttributesProps");
		// Attribute and property rows are walked in parallel and paired by position, stopping when
		// either runs out. The column name and the default therefore come from rows at the same
		// index, not from a match on ATTRIBUTE_ID.
		while(rows.hasNext() && propRows.hasNext()) {
			Row row = rows.next();
			Row propRow = propRows.next();
			String fieldName = (String)row.get("ATTRIBUTE_COLUMN_NAME");
			String appDefaultValue = (String)propRow.get("APP_DEFAULT_VALUE");
			// A field already holding a non-empty value keeps it, and a null default never
			// overwrites anything.
			if(appDefaultValue != null && fields.optString(fieldName,"").isEmpty()) {
				fields.put(fieldName, appDefaultValue);
			}
		}
		return fields;
	}
	
	/**
	 * Checks the app's mandatory ticketing UI fields against the submitted parameters. A lookup
	 * failure is logged and reported as no empty field.
	 */
	public static boolean isAnyMandatoryTicketingToolFieldsEmpty(Long appId, JSONObject ticketingToolParams, boolean isUpdateConfig) {
		boolean isMandatoryFieldEmpty = false;
		try {
			ArrayList<String> mandatoryUIFields = getTicketingToolMandatoryUIFields(appId);
			for(String mandatoryUIField : mandatoryUIFields) {
				// When creating, a mandatory field that is absent or empty makes the check fail.
				if(!isUpdateConfig) {
					if(ticketingToolParams.opt(mandatoryUIField) == null || ticketingToolParams.optString(mandatoryUIField,"").isEmpty()) {
						isMandatoryFieldEmpty = true;
						break;
					}
				}else{
					// When updating, only a field that is present but empty fails; absent fields
					// are allowed, because stored values can fill them as in
					// updateConfigParamsForEdit.
					if(ticketingToolParams.has(mandatoryUIField) && ticketingToolParams.optString(mandatoryUIField).isEmpty() ){
						isMandatoryFieldEmpty = true;
						break;
					}
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while validation ticketing tool UI Fields  :: " + e.getMessage(), e);
		}
		return isMandatoryFieldEmpty;
	}
	
	/**
	 * Lists FIELD_NAME of the IS_MANDATORY UI fields in the TICKETING_TOOL module that are mapped
	 * to the app; query failures propagate to the caller.
	 */
	public static ArrayList<String> getTicketingToolMandatoryUIFields(Long appId) throws Exception{
		ArrayList<String> mandatoryUIFields = new ArrayList<>();
		Criteria criteria = new Criteria(Column.getColumn("APFModules", "MODULE_NAME"), "TICKETING_TOOL", QueryConstants.EQUAL);
		SelectQuery query = DBUtil.getJoinQuery("APFModules", "APFAppUIFieldVsModule", "MODULE_ID", "MODULE_ID", Join.INNER_JOIN, criteria);
		query.addJoin(new Join("APFAppUIFieldVsModule", "APFAppVsUIFields", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("APFAppVsUIFields", "APFUIFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
		// The two filters are ANDed onto the module-name criteria already in the query built by
		// getJoinQuery, so all three conditions apply.
		query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("APFUIFields", "IS_MANDATORY"), true, QueryConstants.EQUAL)));
		query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, QueryConstants.EQUAL)));
		query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
		query.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
		DataObject queryDO = CommonUtil.getPersistence().get(query);
		Iterator<Row> rows = queryDO.getRows("APFUIFields");
		rows.forEachRemaining(row -> mandatoryUIFields.add((String)row.get("FIELD_NAME")));
		return mandatoryUIFields;
	}
}
