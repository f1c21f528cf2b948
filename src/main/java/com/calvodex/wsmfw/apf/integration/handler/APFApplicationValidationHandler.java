/*
 * Validates an application configuration JSON, for a new configuration or an update, against the
 * fields, capabilities and modules stored for its application. The constructor resolves the
 * application id and loads three lookup maps from one joined query. isMandatoryFieldsPresent and
 * isCapabilityValid then check the submitted values against those maps. isCapabilityValid fills
 * the shared configuredCapabilities set, which both the product capability check and the module
 * check read, so the set is built before either runs. Custom applications follow simpler rule sets
 * in both checks.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFApplicationValidationHandler {
    private static final Logger LOGGER = Logger.getLogger(APFApplicationValidationHandler.class.getName());
    private static final String MODULES = "MODULES";
    /**
     * The application whose fields, capabilities and modules are loaded. On update it comes from
     * the stored configuration rather than from the request.
     */
    private long appID;
    private boolean isUpdateConfig;
    /**
     * Capability names treated as enabled; filled by isCapabilityValid and read by
     * checkProductCapabilityValidation and isModuleValid.
     */
    private Set<String> configuredCapabilities = new HashSet<>();
    /**
     * Keyed by FIELD_NAME; each value is the field row as JSON plus a MODULE entry set while
     * loading.
     */
    Map<String, JSONObject> configUIMap = new HashMap<>();
    Map<String, JSONObject> configCapabilityMap = new HashMap<>();
    Map<String, JSONObject> configModulesMap = new HashMap<>();
    private JSONObject appConfigParams;
    /**
     * Modules whose mandatory fields are checked. Fields in any other module are skipped by
     * isMandatoryFieldsPresent.
     */
    private static Set<String> validationSupportedModule = new HashSet<>();

    static {
        validationSupportedModule.add("GENERAL");
        validationSupportedModule.add("SAML_SSO");
        validationSupportedModule.add("OAUTH_SSO");
        validationSupportedModule.add("BOOKMARK");
    }

    public APFApplicationValidationHandler(JSONObject appConfigParams, boolean isUpdateConfig) {
        this.isUpdateConfig = isUpdateConfig;

        if (isUpdateConfig) {
            appID = APFAppHandler.getAppIdFromAppConfigId(appConfigParams.getLong("APP_CONFIG_ID"));
        } else {
            // Custom application data is passed to APFAppHandler before APP_ID is read and before
            // the field configuration is loaded.
            if (appConfigParams.optBoolean("IS_CUSTOM_APP", Boolean.FALSE)) {
                APFAppHandler.addOrUpdateCustomAppData(appConfigParams, isUpdateConfig);
            }
            appID = appConfigParams.getLong("APP_ID");
        }

        this.appConfigParams = appConfigParams;
        // Runs last because it needs appID. If it fails, the maps stay empty or partly filled, and
        // the later checks see fewer known fields.
        loadUIFieldConfig();
    }

    /**
     * One query joins the application to its UI fields and their module mappings, and also to its
     * capabilities and modules. Each table's rows are then read back separately into the three
     * maps.
     */
    private void loadUIFieldConfig() {
        Criteria uiFieldCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appID, 0);
        SelectQuery uiFieldQuery = DBUtil.getJoinQuery("APFApplications", "APFAppVsUIFields", "APP_ID", "APP_ID", 1, uiFieldCriteria);
        uiFieldQuery.addJoin(new Join("APFAppVsUIFields", "APFUIFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        uiFieldQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsModule", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, 1));
        uiFieldQuery.addJoin(new Join("APFApplications", "APFAppVsCapability", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        uiFieldQuery.addJoin(new Join("APFAppVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, 2));

        uiFieldQuery.addJoin(new Join("APFApplications", "APFAppVsModule", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        uiFieldQuery.addJoin(new Join("APFAppVsModule", "APFModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "*"));

        uiFieldQuery.addSelectColumn(Column.getColumn("APFCapabilities", "*"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFModules", "*"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "*"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFAppUIFieldVsModule", "*"));


        Row r;
        Row appVsFieldRow;
        Row appUIVsModuleRow;
        JSONObject uiFieldObj;


        Iterator<Row> itr;

        try {
            DataObject uiFieldsObject = CommonUtil.getPersistence().get(uiFieldQuery);
            // Module names are resolved from the whole APFModules table, not from the joined
            // result.
            DataObject moduleDObj = DBUtil.getDataObject("APFModules", null, null);

            itr = uiFieldsObject.getRows("APFUIFields");
            while (itr.hasNext()) {
                r = itr.next();
                // Each field's mapping row is found by FIELD_ID, then its module link by
                // FIELD_MAPPING_ID; a field may have no module link.
                appVsFieldRow = uiFieldsObject.getRow("APFAppVsUIFields", new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), r.get("FIELD_ID"), 0));
                appUIVsModuleRow = uiFieldsObject.getRow("APFAppUIFieldVsModule", new Criteria(Column.getColumn("APFAppUIFieldVsModule", "FIELD_MAPPING_ID"), appVsFieldRow.get("FIELD_MAPPING_ID"), 0));
                uiFieldObj = JSONUtil.rowToJSON(r);
                // Non-credential fields default to GENERAL. Credential fields get null, which
                // removes MODULE, so they fall outside every supported module unless a mapped
                // module is set below.
                uiFieldObj.put("MODULE", !uiFieldObj.optBoolean("IS_CREDENTIAL_FIELD") ? "GENERAL" : null);

                if (appUIVsModuleRow != null) {
                    Row moduleRow = moduleDObj.getRow("APFModules", new Criteria(Column.getColumn("APFModules", "MODULE_ID"), appUIVsModuleRow.get("MODULE_ID"), 0));
                    uiFieldObj.put("MODULE", moduleRow.get("MODULE_NAME"));
                }

                // A repeated field name overwrites the earlier entry.
                configUIMap.put((String) r.get("FIELD_NAME"), uiFieldObj);
            }

            itr = uiFieldsObject.getRows("APFCapabilities");
            while (itr.hasNext()) {
                r = itr.next();
                configCapabilityMap.put((String) r.get("CAPABILITY_NAME"), JSONUtil.rowToJSON(r));
            }

            itr = uiFieldsObject.getRows("APFModules");
            while (itr.hasNext()) {
                r = itr.next();
                configModulesMap.put((String) r.get("MODULE_NAME"), JSONUtil.rowToJSON(r));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while preparing configList :: ", e);
        }
    }

    public boolean isMandatoryFieldsPresent() {
        if (appConfigParams.optBoolean("IS_CUSTOM_APP", Boolean.FALSE)) {
            return isCustomAppMandatoryFieldsPresent();
        }

        boolean isFieldPresent = true;
        // An update checks only the submitted fields, so omitted fields are not required again. A
        // new configuration checks every known field.
        Set<String> iterableSet = isUpdateConfig ? appConfigParams.keySet() : configUIMap.keySet();

        for (String fieldName : iterableSet) {
            JSONObject obj = configUIMap.get(fieldName);

            if (obj != null && obj.optBoolean("IS_MANDATORY") && validationSupportedModule.contains(obj.optString("MODULE"))) {
                // On create, a field counts only when its module's IS_<module>_ENABLED flag is
                // true or its module is GENERAL. For example, a mandatory SAML_SSO field is
                // skipped unless IS_SAML_SSO_ENABLED is true. Updates check every submitted
                // mandatory field.
                if (isUpdateConfig || appConfigParams.optBoolean("IS_" + obj.optString("MODULE") + "_ENABLED") || obj.optString("MODULE").equals("GENERAL")) {
                    // An absent key and an empty value both count as missing, and the first
                    // missing field ends the loop.
                    if(appConfigParams.optString(fieldName).length()<1) {
                        isFieldPresent = false;
                        break;
                    }
                }
            }
        }

        return isFieldPresent;
    }

    /**
     * Rules are checked in order and the first failing one gives false. With SAML on and no
     * IDP-initiated flow, SAML_URL is needed; with the IDP-initiated flow, ACS_URL and ENTITY_ID
     * are needed. With SAML off, LOGIN_REDIRECT_URI is required.
     */
    private boolean isCustomAppMandatoryFieldsPresent() {
        boolean isFieldPresent = true;
        boolean isSamlSSOEnabled = appConfigParams.optBoolean("IS_SAML_SSO_ENABLED");
        boolean isOauthSSOEnabled = appConfigParams.optBoolean("IS_OAUTH_SSO_ENABLED");
        boolean isBookmarkEnabled = appConfigParams.optBoolean("IS_BOOKMARK_ENABLED");
        boolean isIDPInitiatedSAML = appConfigParams.optBoolean("IS_IDP_INITIATED_FLOW");
        // The comparison ignores case, so "idp" also selects the IDP_INITIATE_URL rule.
        boolean isIDPOauthFlow = appConfigParams.optString("SELECTED_OAUTH_FLOW").equalsIgnoreCase("IDP");

        if (appConfigParams.optString("APP_CONFIG_NAME").length() < 1) {
            isFieldPresent = false;
        } else if (appConfigParams.optString("SAML_URL").length() < 1 && isSamlSSOEnabled && !isIDPInitiatedSAML) {
            isFieldPresent = false;
        } else if (appConfigParams.optString("ACS_URL").length() < 1 && isSamlSSOEnabled && isIDPInitiatedSAML) {
            isFieldPresent = false;
        } else if (appConfigParams.optString("ENTITY_ID").length() < 1 && isSamlSSOEnabled && isIDPInitiatedSAML) {
            isFieldPresent = false;
        } else if (appConfigParams.optString("LOGIN_REDIRECT_URI").length() < 1 && !isSamlSSOEnabled) {
            isFieldPresent = false;
        } else if (appConfigParams.optString("IDP_INITIATE_URL").length() < 1 && isOauthSSOEnabled && isIDPOauthFlow) {
            isFieldPresent = false;
        } else if (appConfigParams.optString("APP_BASE_LOGIN_URL").length() < 1 && isBookmarkEnabled) {
            isFieldPresent = false;
        }

        return isFieldPresent;
    }

    public boolean isCapabilityValid() throws DataAccessException {
        boolean isCapabilityValid = false;

        // Custom applications pass or fail on IS_SSO_ENABLED alone, skipping the product and
        // module checks.
        if (appConfigParams.optBoolean("IS_CUSTOM_APP", Boolean.FALSE)) {
            return appConfigParams.optBoolean("IS_SSO_ENABLED");
        }

        if (isUpdateConfig) {
            // Starts from the capabilities already enabled for this configuration in the database.
            configuredCapabilities = getConfiguredCapabilitiesSet();

            for (String capabilityName : configCapabilityMap.keySet()) {
                JSONObject obj = configCapabilityMap.get(capabilityName);

                // The two defaults let an absent flag leave the stored state alone: only an
                // explicit false removes and only an explicit true adds. For example, stored {A}
                // with IS_A_ENABLED false and IS_B_ENABLED true gives {B}.
                if (!appConfigParams.optBoolean("IS_" + obj.getString("CAPABILITY_NAME") + "_ENABLED", true)) {
                    configuredCapabilities.remove(capabilityName);
                } else if (appConfigParams.optBoolean("IS_" + obj.getString("CAPABILITY_NAME") + "_ENABLED", false)) {
                    configuredCapabilities.add(capabilityName);
                }
            }

            // An update that leaves no capability enabled is invalid, and the product check is
            // then not called.
            isCapabilityValid = !configuredCapabilities.isEmpty() && checkProductCapabilityValidation();
        } else {
            for (String capabilityName : configCapabilityMap.keySet()) {
                JSONObject obj = configCapabilityMap.get(capabilityName);
                // On create at least one capability flag must be true, and each true one is
                // recorded for the later checks.
                isCapabilityValid = isCapabilityValid || appConfigParams.optBoolean("IS_" + obj.getString("CAPABILITY_NAME") + "_ENABLED");
                if (appConfigParams.optBoolean("IS_" + obj.getString("CAPABILITY_NAME") + "_ENABLED")) {
                    configuredCapabilities.add(capabilityName);
                }
            }

            isCapabilityValid = isCapabilityValid && checkProductCapabilityValidation();
        }

        // isModuleValid runs only when the capability checks passed, because && short-circuits.
        return isCapabilityValid && isModuleValid();
    }

    /**
     * Passes the collected set and a false flag to the product integration; any exception counts
     * as a failed check.
     */
    private boolean checkProductCapabilityValidation() {
        try {
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            return integrationImpl.validateCapabilityCheck(configuredCapabilities, Boolean.FALSE);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while validating product capability check :: " + e.getMessage(), e);
        }
        return false;
    }

    private boolean isModuleValid() {
        try {
            JSONArray enabledModulesArray = new JSONArray();

            // A new configuration must send MODULES. An update without them falls back to the
            // MODULES stored in the configuration's properties.
            if (!appConfigParams.has(MODULES) && !isUpdateConfig) {
                return false;
            } else {
                enabledModulesArray = appConfigParams.has(MODULES) ? appConfigParams.getJSONArray(MODULES) : APFAppHandler.getConfigProps(appConfigParams.getLong("APP_CONFIG_ID")).getJSONArray(MODULES);
            }

            List enabledModules = JSONUtil.convertJSONArrayToList(enabledModulesArray);

            // every configured capability needs at least one of its associated modules enabled
            for (String capabilityName : configuredCapabilities) {
                boolean isModuleValid = false;
                ApplicationConstants.APFCapability capability = ApplicationConstants.APFCapability.getCapability(capabilityName);

                for (String module : capability.getAssociatedModules()) {
                    // MODULE_ID is matched both as stored and as a string, since the enabled list
                    // may hold either form. Modules not linked to the application are ignored.
                    if (configModulesMap.containsKey(module) && (enabledModules.contains(configModulesMap.get(module).get("MODULE_ID")) || enabledModules.contains(configModulesMap.get(module).get("MODULE_ID").toString()))) {
                        isModuleValid = true;
                    }
                }

                if (!isModuleValid) {
                    return false;
                }
            }

            // With no configured capabilities the loop is skipped and this returns true.
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while preparing configList :: ", e);
        }
        // Any exception, such as a missing APP_CONFIG_ID on update, makes the modules invalid.
        return false;
    }

    /**
     * Returns the names of capabilities marked IS_ENABLED for this APP_CONFIG_ID. Database errors
     * propagate out of isCapabilityValid to its caller.
     */
    private Set<String> getConfiguredCapabilitiesSet() throws DataAccessException {
        Set<String> configuredCapability = new HashSet<>();
        SelectQuery configuredAppCapabilityQuery = DBUtil.getJoinQuery("APFAppConfigVsCapability", "APFCapabilities", "CAPABILITY_ID", "CAPABILITY_ID", 2, null);
        configuredAppCapabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "*"));
        configuredAppCapabilityQuery.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "*"));
        Criteria configuredAppCapabilityCriteria = new Criteria(Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"), appConfigParams.get("APP_CONFIG_ID"), 0);
        configuredAppCapabilityCriteria = configuredAppCapabilityCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, 0));
        configuredAppCapabilityQuery.setCriteria(configuredAppCapabilityCriteria);
        DataObject configuredAppCapabilityDO = CommonUtil.getPersistence().get(configuredAppCapabilityQuery);

        Iterator<Row> itr = configuredAppCapabilityDO.getRows("APFCapabilities");
        while (itr.hasNext()) {
            Row r = itr.next();
            configuredCapability.add((String) r.get("CAPABILITY_NAME"));
        }
        return configuredCapability;
    }
}
