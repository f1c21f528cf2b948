package com.calvodex.idmf.fw.iamapps.server.bookmark;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMBaseAppModuleImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Bookmark module: keeps one base login URL per app config and hands it back as stored.
 */
public class IDMBookmarkAppModuleImpl extends IDMBaseAppModuleImpl {


    private static final Logger LOGGER = Logger.getLogger(IDMBookmarkAppModuleImpl.class.getName());

    /**
     * This method is used to populate default values for fields not configured in UI Form
     * @param configParams
     * @param isUpdateConfig
     * @param isCustomApp
     * @throws Exception
     */
    @Override
    public void preAdd(JSONObject configParams, boolean isUpdateConfig, boolean isCustomApp) throws Exception{
        // Custom apps supply their own URL, so only predefined apps build it from the stored
        // template. Nothing here is caught, so a failed lookup aborts the add.
        if(!isCustomApp){
            Persistence persistence = CommonUtil.getPersistence();
            Criteria appPropsCrit = new Criteria(Column.getColumn("IDMFBookmarkAppProps", "APP_ID"), configParams.opt("APP_ID"), QueryConstants.EQUAL,false);
            DataObject appPropsDO = persistence.get("IDMFBookmarkAppProps", appPropsCrit);
            Row appProps = appPropsDO.getRow("IDMFBookmarkAppProps");
            String url = (String) appProps.get("APP_DEF_BASE_LOGIN_URL");
            // Every %DC% is replaced by APP_DC. For example, "a/%DC%/b" with APP_DC "eu" gives
            // "a/eu/b". A missing APP_DC replaces it with an empty string.
            String replacedUrl = url.replace("%DC%", configParams.optString("APP_DC"));
            configParams.put("APP_BASE_LOGIN_URL", replacedUrl);
        }
    }

    /**
     * This method is used to save module config data specific to bookmark app
     * @param configParams
     * @param isUpdateConfig
     * @param configId
     */
    @Override
    public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long configId){
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria appPropsCrit = new Criteria(Column.getColumn("IDMFBookmarkAppConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
            DataObject appPropsDO = persistence.get("IDMFBookmarkAppConfigProps", appPropsCrit);
            // An existing row is overwritten even with an empty URL. A new row is created only
            // when a URL is given, so an empty URL on first save stores nothing.
            if (appPropsDO.containsTable("IDMFBookmarkAppConfigProps")) {
                Row bookmarkProps = appPropsDO.getRow("IDMFBookmarkAppConfigProps");
                bookmarkProps.set("APP_BASE_LOGIN_URL", configParams.optString("APP_BASE_LOGIN_URL"));
                appPropsDO.updateRow(bookmarkProps);
                persistence.update(appPropsDO);
            }else{
                if(!configParams.optString("APP_BASE_LOGIN_URL").isEmpty()) {
                    Row bookmarkProps = new Row("IDMFBookmarkAppConfigProps");
                    bookmarkProps.set("APP_CONFIG_ID",configId);
                    bookmarkProps.set("APP_BASE_LOGIN_URL", configParams.optString("APP_BASE_LOGIN_URL"));
                    appPropsDO.addRow(bookmarkProps);
                    persistence.add(appPropsDO);
                }
            }
        }catch(Exception e){
            // Failures are logged and swallowed, so the caller is not told that the URL was not
            // saved.
            LOGGER.log(Level.SEVERE, "Exception occurred in postAdd :: "+e.getMessage(), e);
        }
    }


    /**
     * This method is used to get module config props
     * @param configId
     * @param appName
     * @param attributes
     * @param isModuleEnabled
     * @param isClientProps
     */
    @Override
    public void getModuleAppConfigProps(Long configId, String appName, JSONObject attributes, Boolean isModuleEnabled, Boolean isClientProps) {

        try{
            Row appConfigRow = (Row) DBUtil.getRowFromTable("IDMFBookmarkAppConfigProps", "APP_CONFIG_ID", configId);
            // With no row, attributes is left untouched, including IS_BOOKMARK_ENABLED.
            if(appConfigRow != null){
                String loginUrl = (String) appConfigRow.get("APP_BASE_LOGIN_URL");
                attributes.put("APP_BASE_LOGIN_URL",loginUrl);
                attributes.put("IS_BOOKMARK_ENABLED",isModuleEnabled);
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error while getting bookmark module config:: "+e.getMessage(),e);
        }
    }

    /**
     * This method is used to construct the url to be redirected to idp
     * @param appConfigId
     * @param appConfigProps
     * @param mappedUsername // not needed for bookmark
     */
    @Override
    public void constructIdpLoginUrl(Long appConfigId, JSONObject appConfigProps, String mappedUsername) {
        try {
            // A missing row throws inside the try and is only logged, so appConfigProps gets no
            // APP_BASE_LOGIN_URL.
            Row appConfigRow = (Row) DBUtil.getRowFromTable("IDMFBookmarkAppConfigProps", "APP_CONFIG_ID", appConfigId);
            String loginUrl = (String) appConfigRow.get("APP_BASE_LOGIN_URL");
            appConfigProps.put("APP_BASE_LOGIN_URL", loginUrl);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error while getting url for bookmark :: "+e.getMessage(),e);
        }
    }

    /**
     * This method is used to return default attribute for module type.
     * @param appId
     * @param defAttributeColumn
     * @return
     */
    @Override
    public String getDefaultAttribForModule(long appId, String defAttributeColumn) {
        // The same value is returned whatever appId and defAttributeColumn are.
        return "[{\"ATTRIBUTE_NAME\":\"sAMAccountName\",\"DIRECTORY_TAG_NAME\":\"ActiveDirectory\"}]";
    }


    /**
     * This method is used to validate form fields of an app in config form layout
     * @param configParams
     * @param isUpdateConfig
     * @throws Exception
     */
    @Override
    public void validateFormDetails(JSONObject configParams, boolean isUpdateConfig) throws Exception{

        // Only custom apps must supply the URL; predefined apps have it built from the template in
        // preAdd.
        if(configParams.optBoolean("IS_CUSTOM_APP", false) && IDMAppHandler.isMandatoryFieldEmpty(configParams, "APP_BASE_LOGIN_URL", isUpdateConfig)){
            throw new Exception("idm.iamapps.app_config.alert.fill_required_data");

        }
    }

    @Override
    public Long[] getModuleSupportedBit() {
        return IDMAppHandler.BOOKMARK_MODULE_SUPPORTED_BIT;
    }

}
