/*
 * Connects the SCIM module to the app configuration lifecycle. validateFormDetails checks
 * mandatory fields, the SAML dependency and the license limit, fills default SCIM props and
 * verifies the API live before save; postAdd then writes the SCIM columns to IDMFSCIMConfig, and
 * handleAdvConfiguration seeds per-directory provisioning flags from the app's
 * supported-operations bit. Entity assignment and unassignment go to the entity implementation as
 * create-user or delete-user provisioning, and disable turns SCIM off and drops the stored API
 * key. The two static flags are read once from the factory's SCIM implementation and gate the SAML
 * and license logic below.
 */
package com.calvodex.idmf.fw.iamapps.server.scim;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMBaseAppModuleImpl;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppEntityInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IDMSCIMAppModuleImpl extends IDMBaseAppModuleImpl {

    private static final Logger LOGGER = Logger.getLogger(IDMSCIMAppModuleImpl.class.getName());
    /**
     * Evaluated once at class initialisation, so the values fixed then hold for the life of the
     * class.
     */
    protected static boolean isSAMLRequiredForSCIMConfig = IDMAPIFactory.getIdmSCIMImpl().isSAMLRequiredForSCIMConfig();
    protected static boolean hasMaxLicenseCountField = IDMAPIFactory.getIdmSCIMImpl().hasMaxLicenseCountField();

    @Override
    public void validateFormDetails(JSONObject configParams, boolean isUpdateConfig) throws Exception {
        try {
            JSONArray moduleFields = IDMAppHandler.getModuleFields(configParams.optLong("APP_ID"), IDMAppHandler.SCIM_MODULE_FLAG);
            for (int index = 0; index < moduleFields.length(); index++) {
                JSONObject fieldData = moduleFields.getJSONObject(index);
                String fieldName = fieldData.optString("FIELD_NAME");
                // A field counts as mandatory unless its definition sets IS_MANDATORY to false,
                // and the first empty one stops validation.
                if (fieldData.optBoolean("IS_MANDATORY", true) && IDMAppHandler.isMandatoryFieldEmpty(configParams, fieldName, isUpdateConfig)) {
                    throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
                }
            }
            IDMSCIMInterface idmscimInterface = IDMAPIFactory.getIdmSCIMImpl();
            if (isSAMLRequiredForSCIMConfig) {
                JSONObject modules = IDMAppHandler.getModulesBit();
                Long enabledModules = configParams.getLong("MODULES");
                // Bitmask test on the SAML module bit: with SAML_SSO 4, MODULES 5 (binary 101)
                // gives 5 & 4 = 4 and passes, while MODULES 3 gives 0 and is rejected.
                if ((modules.getLong("SAML_SSO") & enabledModules) != modules.getLong("SAML_SSO")) {
                    throw new Exception("idm.iamapps.app_config.saml_must_enable_alert");
                }
            }
            // Applies only to an existing config with a maximum set; a maximum equal to the
            // consumed count is rejected too, so max 10 with 10 consumed fails, and with the base
            // consumed count of -1 any non-negative maximum passes.
            if (hasMaxLicenseCountField && configParams.has("APP_CONFIG_ID") && configParams.optLong("MAX_LICENSE_COUNT", -1) != -1 && configParams.optLong("MAX_LICENSE_COUNT") <= idmscimInterface.getConsumedLicenseCount(configParams.optLong("APP_CONFIG_ID"))) {
                throw new Exception("idmf.app_config.scim.license_count_consumed.alert");
            }
            // Defaults are filled first because the verification call reads the URL, endpoint and
            // auth type from this same configParams object.
            IDMSCIMHandler.fillSCIMDefaultProps(configParams.getLong("APP_ID"), configParams);
            boolean isValidScim = idmscimInterface.verifySCIMApiDetails(configParams);
            // The enabled and verified flags are written only on a positive check; invalid URL or
            // key cases have already thrown from inside the verification.
            if (isValidScim) {
                configParams.put("IS_SCIM_ENABLED", isValidScim);
                configParams.put("IS_SCIM_VERIFIED", isValidScim);
            }
        } catch (Exception e) {
            // Rethrows with the caught message so the caller can show the specific error key; the
            // generic SCIM key passes through unchanged.
            throw new Exception(!e.getMessage().equalsIgnoreCase("idmf.iamapps.scim.error.text") ? e.getMessage() : "idmf.iamapps.scim.error.text");
        }
    }

    @Override
    public void postAdd(JSONObject configParams,boolean isUpdateConfig, Long configId) {
        try{
            DataObject configDO;
            Row configRow;
            boolean newEntry = true;
            // Only properties named in SCIM_CONFIG_PROPS and present in configParams are copied
            // onto the row; on an update, columns not supplied keep their stored values.
            List scimConfigPropsList = Arrays.asList(IDMSCIMConstants.SCIM_CONFIG_PROPS);
            if(isUpdateConfig){
                Criteria configCrit = new Criteria(Column.getColumn("IDMFSCIMConfig", "APP_CONFIG_ID" ), configId, QueryConstants.EQUAL, false ) ;
                configDO = CommonUtil.getPersistence().get("IDMFSCIMConfig", configCrit);
                // An update whose config has no SCIM row yet builds a fresh row and leaves
                // newEntry true, so it is inserted below instead of updated.
                if(configDO.containsTable("IDMFSCIMConfig") ){
                    configRow = configDO.getFirstRow("IDMFSCIMConfig");
                    newEntry = false;
                }
                else{
                    configRow  = new Row("IDMFSCIMConfig");
                    configRow.set("APP_CONFIG_ID", configId);
                }
            }
            else{
                configDO = CommonUtil.getPersistence().constructDataObject();
                configRow = new Row("IDMFSCIMConfig");
                configRow.set("APP_CONFIG_ID", configId);
            }
            for ( int i = 0; i < scimConfigPropsList.size(); i++ ) {
                String propName = scimConfigPropsList.get(i).toString();
                if (configParams.has(propName) ) {
                    configRow.set(propName , configParams.get(propName));
                }
            }
            if(!newEntry){
                configDO.updateRow(configRow);
                CommonUtil.getPersistence().update(configDO);
            }
            else{
                configDO.addRow(configRow);
                CommonUtil.getPersistence().add(configDO);
            }
        }
        catch(Exception e){
            // Failures are only logged; nothing here undoes the app config that was already saved.
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }

    }

    @Override
    public void disable(JSONObject configParams) {
        try{
            Long appConfigID = configParams.getLong("APP_CONFIG_ID");
            DataObject scimConfigDObj = DBUtil.getDataObject("IDMFSCIMConfig", "APP_CONFIG_ID", appConfigID);
            // Nothing is changed, and the key is kept, when the config has no SCIM row.
            if(scimConfigDObj.containsTable("IDMFSCIMConfig") ){
                Row scimConfigRow = scimConfigDObj.getFirstRow("IDMFSCIMConfig");
                if ( scimConfigRow != null ) {
                    scimConfigRow.set("IS_SCIM_ENABLED",false);
                    scimConfigDObj.updateRow(scimConfigRow);
                    CommonUtil.getPersistence().update(scimConfigDObj);
                }
                // Removes the stored SCIM_API_KEY parameter of this config only, matched on both
                // parameter name and config id.
                Criteria scimApiKeyCrit = new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), "SCIM_API_KEY", QueryConstants.EQUAL );
                scimApiKeyCrit = scimApiKeyCrit.and(Column.getColumn("IDMFAppConfigParams","APP_CONFIG_ID"), appConfigID,QueryConstants.EQUAL);
                CommonUtil.getPersistence().delete(scimApiKeyCrit);
                // Blanks the key in the caller's params as well, so later steps reading
                // configParams see no key.
                configParams.put("SCIM_API_KEY", "");
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while disabling scim :: ", e);
        }

    }

    @Override
    public void handleAdvConfiguration(long appId, long appConfigId) {
        try{
            DataObject dO = DBUtil.getDataObject("IDMFUserProvisioningMapping", "APP_CONFIG_ID", appConfigId);
            // Seeds mappings only when the config has none, so existing per-directory settings are
            // left as they are.
            if (dO.isEmpty()) {
                // The app's supported-operations bitmask decides which of the three flags each
                // directory row gets.
                Long scimBit = IDMSCIMHandler.getSCIMProps(appId).getLong("SUPPORTED_SCIM_OPERATIONS_BIT");
                JSONArray directoryTypes = IDMAppHandler.getDirectoryTypes();
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject(); 
                for (int i = 0; i < directoryTypes.length(); i++) {
                    JSONObject directory = directoryTypes.getJSONObject(i);
                    Row r = new Row("IDMFUserProvisioningMapping");
                    r.set("APP_CONFIG_ID", appConfigId);
                    r.set("DIRECTORY_TYPE_ID", directory.getLong("DIRECTORY_TYPE_ID"));
                    // With create and update bits set but not delete, every row gets
                    // IS_CREATE_ENABLED and IS_UPDATE_ENABLED true, and IS_DELETE_ENABLED is left
                    // unset.
                    if ((scimBit & IDMSCIMConstants.CREATE_USER_BIT) == IDMSCIMConstants.CREATE_USER_BIT) {
                        r.set("IS_CREATE_ENABLED", true);
                    }
                    if ((scimBit & IDMSCIMConstants.DELETE_USER_BIT) == IDMSCIMConstants.DELETE_USER_BIT) {
                        r.set("IS_DELETE_ENABLED", true);
                    }
                    if ((scimBit & IDMSCIMConstants.UPDATE_USER_BIT) == IDMSCIMConstants.UPDATE_USER_BIT) {
                        r.set("IS_UPDATE_ENABLED", true);
                    }
                    dataObject.addRow(r);
                }
                // All directory rows go in with one add call on a single data object.
                CommonUtil.getPersistence().add(dataObject);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        
    }

    @Override
    public void handleEntityAssignment(long appConfigID, String entitySelected, JSONArray selectedEntityIDS, JSONArray errorsArray) {
        try{
            IDMAPIFactory.getInstance();
            IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
            // entitySelected must be the exact name of an EntityMapping constant; any other value
            // is logged and nothing is provisioned.
            if(!EnumUtils.isValidEnum(IDMAppHandler.EntityMapping.class, entitySelected)) {
                LOGGER.log(Level.INFO, "Unknown entity type :: {0}", entitySelected);
                throw new Exception("Unknown entity type");
            }
            IDMAppEntityInterface applicationEntityInst = idmApplicationsImpl.getInstanceForEntity(entitySelected);
            // Assignment provisions with CREATE_USER; the unassignment method below follows the
            // same path with DELETE_USER.
            applicationEntityInst.handleUserProvisioning(appConfigID, selectedEntityIDS, IDMSCIMHandler.SCIM_OPERATION.CREATE_USER, errorsArray);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        
    }

    @Override
    public void handleEntityUnAssignment(long appConfigID, String entitySelected, JSONArray selectedEntityIDS, JSONArray errorsArray) {
        try{
            IDMAPIFactory.getInstance();
            IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
            if(!EnumUtils.isValidEnum(IDMAppHandler.EntityMapping.class, entitySelected)) {
                LOGGER.log(Level.INFO, "Unknown entity type :: {0}", entitySelected);
                throw new Exception("Unknown entity type");
            }
            IDMAppEntityInterface applicationEntityInst = idmApplicationsImpl.getInstanceForEntity(entitySelected);
            applicationEntityInst.handleUserProvisioning(appConfigID, selectedEntityIDS, IDMSCIMHandler.SCIM_OPERATION.DELETE_USER, errorsArray);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        
    }

    @Override
    public void getModuleAppConfigProps(Long configId, String appName,JSONObject attributes,Boolean isModuleEnabled,Boolean isClientProps) {
        try{
            SelectQuery scimPropsQuery = new SelectQueryImpl(Table.getTable("IDMFSCIMConfig"));
            ArrayList<Column> scimPropsColumns = new ArrayList();
            // isClientProps selects the client-facing column subset instead of the editable set;
            // APP_CONFIG_ID is added to the query either way.
            String[] scimProps = !isClientProps ? IDMSCIMConstants.SCIM_EDITABLE_CONFIG_PROPS : IDMSCIMConstants.SCIM_CLIENT_CONFIG_PROPS;  
            for(String scimColumn : scimProps){
                scimPropsColumns.add(Column.getColumn("IDMFSCIMConfig", scimColumn));
            }
            scimPropsQuery.addSelectColumns(scimPropsColumns);
            scimPropsQuery.addSelectColumn(Column.getColumn("IDMFSCIMConfig", "APP_CONFIG_ID"));
            scimPropsQuery.setCriteria(new Criteria(Column.getColumn("IDMFSCIMConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
            DataObject scimPropsDO = CommonUtil.getPersistence().get(scimPropsQuery);
            if(scimPropsDO.containsTable("IDMFSCIMConfig")){
                // Copies the first row's columns into attributes; with no SCIM row the map keeps
                // only what the caller passed in.
                JSONUtil.getTableFirstRowInJSON(scimPropsDO, "IDMFSCIMConfig", attributes);
            }
            if(hasMaxLicenseCountField) {
                attributes.put("CONSUMED_LICENSE_COUNT", IDMAPIFactory.getIdmSCIMImpl().getConsumedLicenseCount(configId));
                if(attributes.optLong("MAX_LICENSE_COUNT", -1) != -1) { // Config Property Available
                    // Remaining equals maximum minus consumed: max 50 with 12 consumed gives 38,
                    // and with the base consumed count of -1 it gives 51.
                    attributes.put("REMAINING_LICENSE_COUNT", (attributes.optLong("MAX_LICENSE_COUNT") - attributes.optLong("CONSUMED_LICENSE_COUNT")));
                    attributes.put("LICENSE_LIMIT_CONFIGURED", true);
                } else {
                    // Drops the -1 or absent value, so callers see only LICENSE_LIMIT_CONFIGURED
                    // false.
                    attributes.remove("MAX_LICENSE_COUNT");
                    attributes.put("LICENSE_LIMIT_CONFIGURED", false);
                }
            }
            // Written last, so the caller's module flag replaces any IS_SCIM_ENABLED value copied
            // from the row above.
            attributes.put("IS_SCIM_ENABLED", isModuleEnabled);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while getting OAuth module configuration :: " + e.getMessage(), e);
        }
        
    }

    @Override
    public void getDefaultConfigParams(List<String> moduleReplacableParams) {
        try{
            List scimDefRepProps = Arrays.asList(IDMSCIMConstants.SCIM_DEFAULT_REPLACEABLE_PROPS);
            // Appends to the caller's list and does not filter out names it already holds.
            moduleReplacableParams.addAll(scimDefRepProps);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
    }

    @Override
    public String getDefaultAttribForModule(long appId, String defaultAttribColumn){
        try{
            Criteria c = new Criteria(Column.getColumn("IDMFSCIMProps", "APP_ID"), appId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("IDMFSCIMProps", c);
            if(dO.isEmpty()){
                return null;
            }
            Row r = dO.getFirstRow("IDMFSCIMProps");
            // Returns null when the app has no props row or the column is empty; a value that is
            // not a String fails the cast and also ends as null through the catch.
            if(r.get(defaultAttribColumn) == null){
                return null;
            }
            return (String) r.get(defaultAttribColumn);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
            return null;
        }
    }

    @Override
    public Long[] getModuleSupportedBit() {
        // Returns the handler's array itself, so a caller that writes into it changes it for
        // everyone.
        return IDMAppHandler.SCIM_MODULE_SUPPORTED_BIT;
    }
}
