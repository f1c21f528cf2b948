/*
 * Manages an application's ticketing-tool module configuration. Before saving, preAdd validates
 * the submitted TICKETING_TOOL parameters, flattens them, fills macro fields with localized text
 * and creates a sample ticket through the selected credential. postAdd then writes the settings to
 * the APFAppTicketingToolConfig table: common fields go into columns and the rest into
 * ADDITIONAL_PROPERTIES JSON. The read methods rebuild a flat field map by walking the module's
 * APFUIFields rows and looking up each field first among the common columns, then in
 * ADDITIONAL_PROPERTIES. On success preAdd writes PREV_CONFIG_ID into the parameters, and postAdd
 * reads it to retire the previous configuration and its alert cache entry.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFBaseModuleImpl;
import com.calvodex.wsmfw.apf.module.ticketingtool.APFAppTicketingToolConstants;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFTicketingToolHandler;
import com.calvodex.wsmfw.apf.module.ticketingtool.parsers.APFAPIRequestExecutionParser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFTicketingToolModuleImpl extends APFBaseModuleImpl {

	/**
	 * Shared instance, created lazily by getInstance on its first call.
	 */
	public static volatile APFTicketingToolModuleImpl instance = null;

	/**
	 * Position in the execution response array that preAdd reads, which is the first entry.
	 */
	private final int index = 0;

	private static final Logger LOGGER = Logger.getLogger(APFTicketingToolModuleImpl.class.getName());

	public static APFTicketingToolModuleImpl getInstance() {
		if (instance == null) {
			instance = new APFTicketingToolModuleImpl();
		}
		return instance;
	}

	/**
	 * Validates and test-runs a ticketing configuration before it is saved. Each failure is thrown
	 * as an Exception whose message is an i18n key or localized text, which stops the save. On
	 * success it records PREV_CONFIG_ID in the TICKETING_TOOL object, which postAdd later reads.
	 */
	@Override
	public void preAdd(JSONObject configParams, boolean isUpdateConfig, boolean isCustomApp) throws Exception {
		JSONObject response = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		// APP_ID must be present and numeric, otherwise this throws before any field validation.
		Long appId = Long.parseLong(configParams.get("APP_ID").toString());
		JSONObject ticketingToolParams = configParams.getJSONObject("TICKETING_TOOL");

		if (APFTicketingToolHandler.isAnyMandatoryTicketingToolFieldsEmpty(appId, ticketingToolParams, isUpdateConfig)) {
			throw new Exception("appfw.applications.form_fill.mandatory_fields");
		}
		// The email is checked only when the key is present; an absent EMAIL_ID passes.
		if (ticketingToolParams.has("EMAIL_ID")
				&& !StringUtil.isValidEmail(ticketingToolParams.optString("EMAIL_ID"), new String[] {})) {
			throw new Exception("appfw.applications.credential.invalid.email_id");
		}
		// A threshold, when given, must be positive: "0" and "-5" are rejected and "10" passes. A
		// non-numeric value throws NumberFormatException.
		if (ticketingToolParams.has("TICKET_THRESHOLD") && Long.parseLong(ticketingToolParams.opt("TICKET_THRESHOLD").toString()) <= 0) {
			throw new Exception("appfw.iamapps.ticketing_tool.error.invalid_ticket_threshold");
		}
		// Converted to a HashMap so the loop below can replace parsing-field strings with nested
		// maps under the same key.
		HashMap<Object, Object> ticketToolConfigs = configParams.has("TICKETING_TOOL")
				? APFCommonUtil.convertJSONToHashMap(ticketingToolParams)
				: new HashMap<Object, Object>();

		if (isUpdateConfig) {
			// -1 is passed when APP_CONFIG_ID is absent.
			Long appConfigId = configParams.optLong("APP_CONFIG_ID", -1);
			APFTicketingToolHandler.updateConfigParamsForEdit(appConfigId, ticketToolConfigs);
		} else {
			// A new configuration with no ticketing fields at all is rejected.
			if (ticketToolConfigs.isEmpty()) {
				throw new Exception("appfw.applications.ticketing_tool.configuration_not_found");
			}

			// MODULE_NAME and APP_ID are added only while validateUIFields runs and are removed
			// right afterwards, so they are not carried on to postAdd with the ticketing settings.
			ticketingToolParams.put("MODULE_NAME", "TICKETING_TOOL");
			ticketingToolParams.put("APP_ID", configParams.get("APP_ID"));
			APFAppHandler.validateUIFields(ticketingToolParams, false);
			ticketingToolParams.remove("MODULE_NAME");
			ticketingToolParams.remove("APP_ID");
		}
		if (configParams.has("TICKETING_TOOL") || isUpdateConfig) {
			// PREV_CONFIG_ID is bookkeeping, not a ticket field, so it is dropped before the
			// ticket properties are built.
			if (ticketToolConfigs.containsKey("PREV_CONFIG_ID")) {
				ticketToolConfigs.remove("PREV_CONFIG_ID");
			}
			HashMap<Object, Object> ticketingConfig = new HashMap<Object, Object>();
			for (Object paramName : ticketToolConfigs.keySet()) {
				// Parsing config fields are flattened into the ticket config, leaving out CLIENT_VALUE
				if (APFAppTicketingToolConstants.PARSING_CONFIG_FIELDS.contains(paramName.toString())) {
					// Replacing the value of an existing key does not change the key set, so
					// iteration continues safely. For example, a parsing field holding
					// {"CLIENT_VALUE":"x","STATUS":"open"} contributes only STATUS=open to
					// ticketingConfig.
					if (ticketToolConfigs.get(paramName) instanceof String) {
						ticketToolConfigs.put(paramName, APFCommonUtil
								.convertJSONToHashMap(new JSONObject(ticketToolConfigs.get(paramName).toString())));
					}
					if (ticketToolConfigs.get(paramName) instanceof HashMap) {
						HashMap<Object, Object> parsingMap = (HashMap<Object, Object>) ticketToolConfigs
								.get(paramName);
						for (Object key : parsingMap.keySet()) {
							if (!"CLIENT_VALUE".equalsIgnoreCase(key.toString())) {
								ticketingConfig.put(key, parsingMap.get(key));
							}
						}
					}
				} else {
					ticketingConfig.put(paramName, ticketToolConfigs.get(paramName));
				}
			}
			String appName = APFAppHandler.getAppName(appId);
			// A live view of ticketingConfig's keys; the loop below only overwrites values of
			// existing keys, so the view stays valid during iteration.
			Set<Object> macrosFields = ticketingConfig.keySet();
			ObjectFactory objectFactory = ObjectFactory.getInstance();
			APFIntegrationInterface integrationImpl = (APFIntegrationInterface) objectFactory
					.getImpl("APF_APPLICATIONS", new boolean[0]);
			for (Object macrosField : macrosFields) {
				APFAppTicketingToolConstants.APFTicketingToolMacros macros = APFAppTicketingToolConstants.APFTicketingToolMacros
						.getMacros(macrosField.toString());
				// Each field that names a macro gets the localized macro text in place of its
				// submitted value, with the integration's product name substituted as argument
				// {0}.
				if (macros != null) {
					ticketingConfig.put(macrosField, MessageFormat.format(rb.getString(macros.getMacrosValue()),
							integrationImpl.getProductName()));
				}
			}
			HashMap<String, Object> properties = APFTicketingToolHandler.getPropertiesForCreationAction(appName,
					ticketingConfig);
			// The sample ticket can only be sent through a selected credential.
			if (!configParams.has("AUTH_CREDENTIAL_ID")) {
				throw new Exception("appfw.applications.connection_exception.no_connection_selected");
			}
			BaseCredential baseCredential = CredentialHandler
					.getCredential(configParams.getLong("AUTH_CREDENTIAL_ID"), "APPLICATION");

			if (!CredentialHandler.validate(baseCredential, configParams, "APPLICATION")) {
				throw new Exception("appfw.applications.connection.inactive");
			}
			JSONArray entityResponse = new JSONArray();
			// Any failure while executing the request is reported as one localized connection
			// message, and the original exception is not attached.
			try {
				entityResponse = APFAPIRequestExecutionParser.getInstance().executeRequest(appId,
						ApplicationConstants.APFEntityType.TICKET.getEntityTypeName(), "CREATE_OBJECT", baseCredential, properties,
						new JSONArray(), new JSONArray(), true);
			} catch (Exception e) {
				throw new Exception(rb.getString("apf.applications.ticketing_tool.error_or_connection_message"));
			}
			// Only the first result of the create request is inspected.
			response = entityResponse.getJSONObject(index);
			if (response.getBoolean("IS_SUCCESS")) {
				LOGGER.log(Level.SEVERE, "Sample ticket has been created in the application");
				// Stores the id of the currently active previous configuration, or -1 when it has
				// none, so postAdd can disable it after the new one is saved.
				ticketingToolParams.put("PREV_CONFIG_ID", APFTicketingToolHandler.getPrevTicketingToolConfiguration(false).optLong("APP_CONFIG_ID",-1));
			} else {
				// A scalar RESULT gives either a generic retry message, when it is an Exception,
				// or a message customised from its text. A missing or structured RESULT gives the
				// connection message.
				if (response.has("RESULT") && response.get("RESULT") != null 
						&& !(response.get("RESULT") instanceof JSONObject)
						&& !(response.get("RESULT") instanceof JSONArray)) {
					if(response.get("RESULT") instanceof Exception) {
						throw new Exception(rb.getString("apf.applications.ticketing_tool.check_config_or_try_again"));
					}
					throw new Exception(APFTicketingToolHandler
							.getCustomisedErrorMessage(appId, response.get("RESULT").toString()));
				}else {
					throw new Exception(rb.getString("apf.applications.ticketing_tool.error_or_connection_message"));
				}
			}
		}
	}

	/**
	 * Fills attributes.TICKETING_TOOL with the stored value of each UI field of the module.
	 * Nothing is put when there is no stored configuration, and errors are only logged.
	 */
	public void getTicketingToolConfigDetails(Long configId, JSONObject attributes) {
		JSONObject ticketingToolModuleConfig = new JSONObject();
		try {
			JSONObject moduleDetails = APFAppHandler.getModuleDetailFromName("TICKETING_TOOL");
			Long moduleId = moduleDetails.getLong("MODULE_ID");
			JSONObject configDetails = APFTicketingToolHandler.getTicketingToolConfigDetails(configId);
			if (configDetails != null) {
				// Each APFUIFields row names one field. That name is looked up first among the
				// common columns and otherwise inside ADDITIONAL_PROPERTIES; fields found in
				// neither are skipped.
				DataObject fieldDO = APFTicketingToolHandler.getTicketingToolFieldsDO(configId, moduleId,
						new ArrayList<>());
				Iterator<Row> fieldRows = fieldDO.getRows("APFUIFields");
				while (fieldRows.hasNext()) {
					Row fieldRow = fieldRows.next();
					String paramName = fieldRow.get("FIELD_NAME").toString();
					if (APFAppTicketingToolConstants.TICKETING_TOOL_COMMON_FIELDS.contains(paramName)
							&& configDetails.has(paramName)) {
						ticketingToolModuleConfig.put(paramName, configDetails.get(paramName));
					} else {
						if (configDetails.has("ADDITIONAL_PROPERTIES")) {
							// ADDITIONAL_PROPERTIES may be stored as JSON text or already as an
							// object, and both forms are accepted.
							JSONObject extraProps = configDetails.get("ADDITIONAL_PROPERTIES") instanceof String
									? new JSONObject(configDetails.getString("ADDITIONAL_PROPERTIES"))
									: configDetails.getJSONObject("ADDITIONAL_PROPERTIES");
							if (extraProps.has(paramName)) {
								ticketingToolModuleConfig.put(paramName, extraProps.get(paramName));
							}
						}
					}
				}
				attributes.put("TICKETING_TOOL", ticketingToolModuleConfig);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Error occurred while getting ticketing tool config details :: " + e.getMessage(), e);
		}
	}

	/**
	 * Same lookup as the JSONObject overload, but it writes into the caller's map. Any exception
	 * is logged, and the map keeps whatever entries were added before it.
	 */
	public void getTicketingToolConfigDetails(Long configId, HashMap<Object, Object> ticketingToolModuleConfig) {
		try {
			JSONObject moduleDetails = APFAppHandler.getModuleDetailFromName("TICKETING_TOOL");
			Long moduleId = moduleDetails.getLong("MODULE_ID");
			DataObject fieldDO = APFTicketingToolHandler.getTicketingToolFieldsDO(configId, moduleId,
					new ArrayList<>());
			JSONObject configDetails = APFTicketingToolHandler.getTicketingToolConfigDetails(configId);
			Iterator<Row> fieldRows = fieldDO.getRows("APFUIFields");
			while (fieldRows.hasNext()) {
				Row fieldRow = fieldRows.next();
				String paramName = fieldRow.get("FIELD_NAME").toString();
				if (APFAppTicketingToolConstants.TICKETING_TOOL_COMMON_FIELDS.contains(paramName)
						&& configDetails.has(paramName)) {
					ticketingToolModuleConfig.put(paramName, configDetails.get(paramName));
				} else {
					if (configDetails.has("ADDITIONAL_PROPERTIES")) {
						JSONObject extraProps = configDetails.get("ADDITIONAL_PROPERTIES") instanceof String
								? new JSONObject(configDetails.getString("ADDITIONAL_PROPERTIES"))
								: configDetails.getJSONObject("ADDITIONAL_PROPERTIES");
						if (extraProps.has(paramName)) {
							ticketingToolModuleConfig.put(paramName, extraProps.get(paramName));
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Error occurred while getting ticketing tool config details :: " + e.getMessage(), e);
		}
	}

	/**
	 * Like the map overload, but parsing-config fields are expanded by parseConfigFields into
	 * their inner keys instead of being copied as one value. This gives the same flattened shape
	 * that preAdd sends for ticket creation.
	 */
	public void getTicketingToolConfiguration(Long configId, HashMap<Object, Object> ticketingToolModuleConfig) {
		try {
			JSONObject moduleDetails = APFAppHandler.getModuleDetailFromName("TICKETING_TOOL");
			Long moduleId = moduleDetails.getLong("MODULE_ID");
			DataObject fieldDO = APFTicketingToolHandler.getTicketingToolFieldsDO(configId, moduleId,
					new ArrayList<>());
			JSONObject configDetails = APFTicketingToolHandler.getTicketingToolConfigDetails(configId);
			Iterator<Row> fieldRows = fieldDO.getRows("APFUIFields");
			while (fieldRows.hasNext()) {
				Row fieldRow = fieldRows.next();
				String paramName = fieldRow.get("FIELD_NAME").toString();
				if (APFAppTicketingToolConstants.TICKETING_TOOL_COMMON_FIELDS.contains(paramName)
						&& configDetails.has(paramName)) {
					// For example, a stored parsing field {"CLIENT_VALUE":"c","A":1} adds only A=1
					// to the map.
					if (APFAppTicketingToolConstants.PARSING_CONFIG_FIELDS.contains(paramName)) {
						parseConfigFields(paramName, configDetails, ticketingToolModuleConfig);
					} else {
						ticketingToolModuleConfig.put(paramName, configDetails.get(paramName));
					}
				} else {
					if (configDetails.has("ADDITIONAL_PROPERTIES")) {
						JSONObject extraProps = configDetails.get("ADDITIONAL_PROPERTIES") instanceof String
								? new JSONObject(configDetails.getString("ADDITIONAL_PROPERTIES"))
								: configDetails.getJSONObject("ADDITIONAL_PROPERTIES");
						if (extraProps.has(paramName)) {
							if (APFAppTicketingToolConstants.PARSING_CONFIG_FIELDS.contains(paramName)) {
								parseConfigFields(paramName, extraProps, ticketingToolModuleConfig);
							} else {
								ticketingToolModuleConfig.put(paramName, extraProps.get(paramName));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Error occurred while getting ticketing tool config details :: " + e.getMessage(), e);
		}
	}

	/**
	 * The value is parsed as JSON text whether it is stored as a string or an object. After
	 * CLIENT_VALUE is dropped, the remaining keys go straight into the target map and overwrite
	 * entries with the same name. It throws if the key is absent or the text is not a JSON object.
	 */
	public void parseConfigFields(String paramName, JSONObject configParams, HashMap<Object, Object> ticketingToolModuleConfig) {
		JSONObject parsingField = new JSONObject(configParams.get(paramName).toString());
		if (parsingField.has("CLIENT_VALUE")) {
			parsingField.remove("CLIENT_VALUE");
		}
		Set<String> fields = parsingField.keySet();
		for (String field : fields) {
			ticketingToolModuleConfig.put(field, parsingField.get(field));
		}
	}

	/**
	 * Persists the settings after the app configuration is saved. It maps the credential, inserts
	 * or updates the APFAppTicketingToolConfig row, and then handles the previous configuration.
	 * Errors are logged and not rethrown, so steps already completed stay in effect.
	 */
	@Override
	public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long appConfigId) {
		try {
			APFCredentialUtil.mapCredentialToAppConfig(appConfigId, configParams.getLong("AUTH_CREDENTIAL_ID"),
					configParams.optLong("API_ENDPOINT_ID", -1), isUpdateConfig);

			if (configParams.has("TICKETING_TOOL")) {
				DataObject updateTicketConfigDO = null;
				JSONObject ticketToolConfigs = configParams.getJSONObject("TICKETING_TOOL");
				// Read before removal so the id is not written to the table.
				Long prevConfigId = ticketToolConfigs.optLong("PREV_CONFIG_ID", -1);
				if (ticketToolConfigs.has("PREV_CONFIG_ID")) {
					ticketToolConfigs.remove("PREV_CONFIG_ID");
				}
				if (isUpdateConfig) {
					// On edit, the existing row for this app config is loaded and changed in
					// place. If no row exists, no row is changed.
					Criteria updateCrit = new Criteria(
							Column.getColumn("APFAppTicketingToolConfig", "APP_CONFIG_ID"), appConfigId,
							0);
					updateTicketConfigDO = CommonUtil.getPersistence()
							.get("APFAppTicketingToolConfig", updateCrit);
					if (updateTicketConfigDO.containsTable("APFAppTicketingToolConfig")) {
						Row updateTicketToolRow = updateTicketConfigDO.getFirstRow("APFAppTicketingToolConfig");
						Long exisitingTicketThreshold = updateTicketToolRow.get("TICKET_THRESHOLD") != null
								? (Long) updateTicketToolRow.get("TICKET_THRESHOLD")
								: null;
						for (String param : APFAppTicketingToolConstants.TICKETING_TOOL_COMMON_FIELDS) {
							if (ticketToolConfigs.has(param)) {
								// Empty JSON objects and empty strings store null and clear the
								// column; all other values are stored as given.
								if ((ticketToolConfigs.get(param) instanceof JSONObject
										&& ticketToolConfigs.getJSONObject(param).length() == 0)
										|| ticketToolConfigs.get(param) instanceof String
												&& ((String) ticketToolConfigs.get(param)).isEmpty()) {
									updateTicketToolRow.set(param, null);
								} else {
									updateTicketToolRow.set(param, ticketToolConfigs.get(param));
								}
								// When a threshold already existed and the new one is absent or
								// larger, the IS_NOTIFICATION_SENT flag is cleared from the
								// appConfigId_ALERT cache entry. For example, stored 10 and new 20
								// clears it, while new 5 keeps it. An empty value has just been
								// set to null, so it counts as absent.
								if (exisitingTicketThreshold != null
										&& "TICKET_THRESHOLD".equalsIgnoreCase(param)) {
									Long currentTicketThreshold = updateTicketToolRow
											.get("TICKET_THRESHOLD") != null
													? Long.valueOf(
															Long.parseLong(ticketToolConfigs.get(param).toString()))
													: null;
									if (currentTicketThreshold == null
											|| currentTicketThreshold > exisitingTicketThreshold) {
										String cacheName = new StringBuilder().append(appConfigId).append("_")
												.append("ALERT").toString();
										Object ticketThresholdObj = CacheHandler.get(cacheName);
										if (ticketThresholdObj != null) {
											JSONObject ticketThreshold = new JSONObject(
													ticketThresholdObj.toString());
											if (ticketThreshold.has("IS_NOTIFICATION_SENT")) {
												ticketThreshold.remove("IS_NOTIFICATION_SENT");
												CacheHandler.put(cacheName, ticketThreshold.toString());
											}
										}
									}
								}
								// Each handled common field is removed, so only the extra fields
								// remain after the loop.
								ticketToolConfigs.remove(param);
							}
						}
						// Remaining keys are merged into the existing ADDITIONAL_PROPERTIES:
						// same-named keys are overwritten and the others are kept.
						if (ticketToolConfigs.length() > 0) {
							JSONObject additionalProps = (updateTicketToolRow
									.get("ADDITIONAL_PROPERTIES") != null)
											? new JSONObject(updateTicketToolRow.get("ADDITIONAL_PROPERTIES").toString())
											: new JSONObject();
							for (String key : ticketToolConfigs.keySet()) {
								additionalProps.put(key, ticketToolConfigs.get(key));
							}
							updateTicketToolRow.set("ADDITIONAL_PROPERTIES", additionalProps);
						}
						updateTicketConfigDO.updateRow(updateTicketToolRow);
					}
				} else {
					// A new configuration gets a fresh row. Common fields go into columns, and
					// whatever is left of the object is stored whole as ADDITIONAL_PROPERTIES.
					updateTicketConfigDO = new WritableDataObject();
					Row ticketToolConfigRow = new Row("APFAppTicketingToolConfig");
					ticketToolConfigRow.set("APP_CONFIG_ID", appConfigId);
					for (String param : APFAppTicketingToolConstants.TICKETING_TOOL_COMMON_FIELDS) {
						if (ticketToolConfigs.has(param)) {
							if ((ticketToolConfigs.get(param) instanceof JSONObject
									&& ticketToolConfigs.getJSONObject(param).length() == 0)
									|| ticketToolConfigs.get(param) instanceof String
											&& ((String) ticketToolConfigs.get(param)).isEmpty()) {
								ticketToolConfigRow.set(param, null);
							} else {
								ticketToolConfigRow.set(param, ticketToolConfigs.get(param));
							}
							ticketToolConfigs.remove(param);
						}
					}
					if (ticketToolConfigs.length() > 0) {
						ticketToolConfigRow.set("ADDITIONAL_PROPERTIES", ticketToolConfigs);
					}
					updateTicketConfigDO.addRow(ticketToolConfigRow);
				}
				// Both the insert and the edit path are written through this one update call.
				CommonUtil.getPersistence().update(updateTicketConfigDO);
				ObjectFactory objectFactory = ObjectFactory.getInstance();
				APFIntegrationInterface integrationImpl = (APFIntegrationInterface) objectFactory
						.getImpl("APF_APPLICATIONS", new boolean[0]);
				// When preAdd recorded a different previous configuration, it is disabled, the
				// integration is told of the move from prevConfigId to appConfigId, and the old
				// alert cache entry is removed. Otherwise an edit only clears this config's cached
				// ticketing details.
				if (prevConfigId != -1
						&& !prevConfigId.equals(appConfigId)) {
					APFTicketingToolHandler.disableTicketingToolConfig(prevConfigId);
					integrationImpl.updateTicketingToolConfig(prevConfigId, appConfigId);
					String cacheName = new StringBuilder().append(prevConfigId).append("_").append("ALERT")
							.toString();
					if (CacheHandler.containsKey(cacheName)) {
						CacheHandler.removeCache(cacheName);
					}
				} else if (isUpdateConfig) {
					integrationImpl.clearTicketingToolDetailsFromCache(appConfigId);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Error occurred while updating the ticketing tool config details :: " + e.getMessage(), e);
		}
	}
	
	@Override
	public void getDefaultConfigParams(List<String> defaultConfigParams) {
		// Adds the module's default replaceable property names to the caller's list.
		List defRepProps = Arrays.asList(APFAppTicketingToolConstants.TT_DEFAULT_REPLACABLE_PROPS);
		defaultConfigParams.addAll(defRepProps);
	}

	@Override
	public void validateFormDetails(JSONObject configParams) throws Exception {
		try {
			if(configParams.has("IS_UPDATE_CONFIG")) {
				APFAppHandler.preActionCheck(configParams.getLong("APP_CONFIG_ID"), APFAppHandler.APFAppAction.UPDATION);
			}
			// The directory-connection message applies only to new configurations of apps whose
			// connection is unsupported. Every other request without a credential gets the generic
			// no-connection error below.
			if (!configParams.has("AUTH_CREDENTIAL_ID") && !configParams.has("IS_UPDATE_CONFIG")  && APFAppHandler.isUnsupportedConnectionForApp(
					configParams.getLong("APP_ID"))) {
				throw new Exception("appfw.applications.connection_exception.configure_connection_in_directory");
			}
			if (!configParams.has("AUTH_CREDENTIAL_ID")) {
				throw new Exception("appfw.applications.connection_exception.no_connection_selected");
			}

			BaseCredential credential = CredentialHandler
					.getCredential(configParams.getLong("AUTH_CREDENTIAL_ID"), "APPLICATION");

			if (!CredentialHandler.validate(credential, configParams, "APPLICATION")) {
				throw new Exception("appfw.applications.connection.inactive");
			}
		} catch (Exception e) {
			final Throwable throwable = e.getCause();
			if (throwable instanceof APFAuthException) {
				throw new Exception();
			}
			throw e;
		}
	}
	
	@Override
	public void getModuleAppConfigProps(Long configId, String appName, JSONObject attributes, Boolean isModuleEnabled, Boolean isClientProps) {
		// Set first so the enabled flag is present even if loading the details fails.
		attributes.put("IS_TICKETING_TOOL_ENABLED", isModuleEnabled);
		try {
			getTicketingToolConfigDetails(configId, attributes);
			// Adds the linked credential id only when a mapping row exists for this config.
			Row appConnectionRow = DBUtil.getRowFromTable("APFAppConfigVsAuthCredentials",new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"), configId, 0));
			if (appConnectionRow != null) {
				attributes.put("AUTH_CREDENTIAL_ID", appConnectionRow.get("AUTH_CREDENTIAL_ID"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Error occurred while getting Access Management module configuration :: " + e.getMessage(), e);
		}
	}

	@Override
	public JSONObject getOldModuleConfiguration(Long appConfigId, JSONObject oldConfiguration,
			JSONObject attributes, List<String> attributeKeys) {

		// Config id 0 skips the lookup: an empty oldConfiguration becomes null, and a non-empty
		// one is returned unchanged.
		if (appConfigId == 0) {
			return oldConfiguration.isEmpty() ? null : oldConfiguration;
		}

		JSONObject newTicketingToolObject = attributes.optJSONObject("TICKETING_TOOL");
		JSONObject ticketingToolOldConfiguration = new JSONObject();
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("APFAppTicketingToolConfig", "APP_CONFIG_ID"), appConfigId,
					0);
			DataObject ticketingToolDO = CommonUtil.getPersistence().get("APFAppTicketingToolConfig",
					criteria);
			Row ticketingToolRow = ticketingToolDO.getRow("APFAppTicketingToolConfig");

			if (ticketingToolRow != null && newTicketingToolObject != null) {
				List<String> columnList = ticketingToolRow.getColumns();
				for (String key : newTicketingToolObject.keySet()) {
					// Keys that are table columns are read from the row and the others from
					// ADDITIONAL_PROPERTIES; keys found in neither are left out. For example, new
					// {TICKET_THRESHOLD:5, FOO:1}, with FOO absent from the extra properties,
					// yields only the stored TICKET_THRESHOLD.
					if (columnList.contains(key)) {
						ticketingToolOldConfiguration.put(key, ticketingToolRow.get(key));
					} else {
						JSONObject additionalProps = (ticketingToolRow
								.get("ADDITIONAL_PROPERTIES") != null)
										? new JSONObject(
												ticketingToolRow.get("ADDITIONAL_PROPERTIES").toString())
										: new JSONObject();
						if (additionalProps.has(key)) {
							ticketingToolOldConfiguration.put(key, additionalProps.get(key));
						}
					}
				}
				// Nothing is added when no key matched.
				if (!ticketingToolOldConfiguration.isEmpty()) {
					oldConfiguration.put("TICKETING_TOOL", ticketingToolOldConfiguration);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting old configuration for connection :: " + e.getMessage(), e);
		}
		// After an error the input object is returned, possibly without a TICKETING_TOOL entry.
		return oldConfiguration;
	}
}
