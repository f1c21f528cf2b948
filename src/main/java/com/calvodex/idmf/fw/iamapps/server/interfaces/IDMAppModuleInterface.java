package com.calvodex.idmf.fw.iamapps.server.interfaces;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is the super class of the Applications which implements all the
 * Modules like Entity Assignment,Authen Based SSO,SAML based SSO and Directory
 * sync. Each moudule need to implement this interface methods, while creating
 * the instance based on the implemented module in above classes
 *
 */
public interface IDMAppModuleInterface {
    /**
     * this method is validate the form details against test connection based on
     *
     * @param formDetailsjObj formDetailsjObj
     * @param isAdvRequest
     */
    public void validateFormDetails (JSONObject formDetailsjObj, boolean isAdvRequest) throws Exception;

    /**
     * this method is need to do the App config table related operations
     * (App Trail, App Config, App certificate, Active Directory )
     *
     * @param formDetailsjObj
     * @param isTestConnectionReq
     * @param isPreReqReq
     */
    public void preAdd (JSONObject formDetailsjObj, boolean isTestConnectionReq, boolean isPreReqReq) throws Exception;

    /**
     * this method is need to do the post add related opertions for each modules
     *
     * @param formDetailsjObj
     * @param isTestConnection
     * @param appConfigId
     */
    public void postAdd (JSONObject formDetailsjObj, boolean isTestConnection, Long appConfigId);

    /**
     * This method is used to disable/enable the module related data in database
     *
     * @param requestParams
     */
    public void disable (JSONObject requestParams);

    /**
     * this method is need to do the actual advance configuration process based
     * on each module
     *
     * @param appConfigId
     * @param supportBit
     */
    public void handleAdvConfiguration (long appConfigId, long supportBit);

    /**
     * This method is used to get the default values for attribute name and
     * source name/
     *
     * @param appConfigId
     * @param attributeName
     * @return
     */
    public String getDefaultAttribForModule (long appConfigId, String attributeName);

    /**
     * This method is used to do the configuration of object assignment based on
     * applications
     *
     * @param appConfigId
     * @param assignmentType
     * @param selectedEntities
     * @param errorsArray
     */
    public void handleEntityAssignment (long appConfigId, String assignmentType, JSONArray selectedEntities,
            JSONArray errorsArray);

    /**
     * This method is used to do the re-configuration of object assignment based
     * on applications
     *
     * @param appConfigId
     * @param assignmentType
     * @param selectedEntities
     * @param errorsArray
     */
    public void handleEntityUnAssignment (long appConfigId, String assignmentType, JSONArray selectedEntities,
            JSONArray errorsArray);

    /**
     * this method is used to props for moudule related properties stored in
     * IDMAppConfigParams Table
     *
     * @param appConfigId
     * @param assignmentType
     * @param appConfigProps
     * @param isAddOpr
     * @param includeDefault
     */
    public void getModuleAppConfigProps (Long appConfigId, String assignmentType, JSONObject appConfigProps, Boolean isAddOpr, Boolean includeDefault);

    /**
     * This method is used to do the module related operations in my products
     * page for redirect
     *
     * @param appConfigIdsJson
     * @param appConfigDetailsJson
     */
    public void getIDPConfigDetails (JSONObject appConfigIdsJson, JSONObject appConfigDetailsJson);

    /**
     * This method is used to get the supported module bits that can be
     * associated with applications
     *
     * @return
     */
    public Long[] getModuleSupportedBit ();

    /**
     * This method is used to find whether app is allowed for accessing or not
     *
     * @return
     */
    public boolean isAppAllowedForUserAccess (Long appConfigId);

    /**
     * Fills the caller's list in place rather than returning one. The list passed in must
     * therefore be mutable, and names already in it are not removed.
     */
    public void getDefaultConfigParams (List<String> configParams);

    /**
     * Returns nothing, so whatever URL is built reaches the caller only through appConfigProps or
     * other side effects. Callers must pass a mutable JSONObject and read it after the call.
     */
    public void constructIdpLoginUrl (Long appConfigId, JSONObject appConfigProps, String returnType);

    /**
     * If an implementation returns a shared static array, callers must not write into it. A public
     * static final array only fixes the reference, so element changes would be seen by every later
     * caller.
     */
    public String[] getModuleConfigParams ();
}
