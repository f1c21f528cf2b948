/*
 * Exposes application-integration operations as JSON:API payloads. Each instance method reads the
 * request through the inherited getJSONAPIRequestPayload, and a few also use
 * getHttpServletRequest. The work is handed to handler classes (APFAppHandler,
 * APFCredentialModuleHandler, APFAppConfigurationHandler, the SAML, OAuth and ticketing handlers)
 * or to the APF_APPLICATIONS implementation fetched from ObjectFactory. Their JSONObject and
 * JSONArray results are turned into JSONAPIPayload objects through the three static converters at
 * the top of the class. A handler result carrying an "errors" array becomes an error payload
 * instead of data. Most methods catch exceptions, log them at SEVERE and return null, so a null
 * return usually means the operation failed or produced nothing.
 */
package com.calvodex.wsmfw.apf.integration.client;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIError;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIPayload;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIRelationship;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIResource;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIResourceHandler;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIResourceIdentifier;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFApplicationValidationHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthHandler;
import com.calvodex.wsmfw.apf.module.saml.handler.APFSAMLHandler;
import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLMetaDataUtil;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFTicketingToolHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is built per request from the resource identifier, query parameters, payload and
 * servlet request. The instance methods depend on that state, while the static methods receive
 * everything they need as arguments or fetch it themselves.
 */
public class APFAppsIntegrationAPI extends JSONAPIResourceHandler
{
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(APFAppsIntegrationAPI.class.getName());
    private static APFAppsIntegrationAPI instance = null;

    /**
     * Hands all four request values to the superclass. The instance methods below read them back
     * through getJSONAPIRequestPayload and getHttpServletRequest.
     */
    public APFAppsIntegrationAPI(String resourceIdentifier, JSONObject queryParams, JSONAPIPayload jsonApiRequestPayload, HttpServletRequest httpServletRequest){
        super(resourceIdentifier, queryParams, jsonApiRequestPayload, httpServletRequest);
    }

    /**
     * The four HTTP verb overrides do no work and return null. The operations of this class are
     * the named public methods further down.
     */
    @Override
    public JSONAPIPayload handleGET() {
        return null;
    }

    @Override
    public JSONAPIPayload handlePOST() {
        return null;
    }

    @Override
    public JSONAPIPayload handlePATCH() {
        return null;
    }

    @Override
    public JSONAPIPayload handleDELETE() {
        return null;
    }

    /**
     * Turns an array of raw JSON:API resource objects into JSONAPIResource instances in the same
     * order. Every element must be a JSONObject, or the cast throws ClassCastException. A missing
     * id or type becomes null and missing attributes become an empty object. For example,
     * [{"id":"5","type":"app","attributes":{"A":1}}] gives one resource with id 5, type app and
     * attributes {"A":1}. An empty array gives an empty list.
     */
    public static List<JSONAPIResource> convertJSONArrayToJSONAPIResource(JSONArray response){
        List<JSONAPIResource> convertedResponse = new ArrayList<>();
        for(Object obj : response){
            JSONObject jsonObj = (JSONObject) obj;
            // The null defaults keep a missing id or type as null rather than an empty string.
            // This lets a resource built for a create request have no id at all.
            JSONAPIResource jsonapiResource = new JSONAPIResource(jsonObj.optString("id", null),jsonObj.optString("type", null),jsonObj.optJSONObject("attributes", new JSONObject()));
            // The relationships member is optional. When it is present, its value must be an
            // object, because getJSONObject throws otherwise.
            if(jsonObj.has("relationships")){
                jsonapiResource.setRelationships(convertToJSONAPIRelationship(jsonObj.getJSONObject("relationships")));
            }
            convertedResponse.add(jsonapiResource);
        }
        return convertedResponse;
    }

    /**
     * Builds one relationship for each key of the relationships object. A "data" value that is an
     * object becomes a to-one link, and a non-empty array becomes a to-many link. An empty array
     * or any other data value produces nothing for that key. For example,
     * {"app":{"data":{"id":"3","type":"apps"}},"users":{"data":[]}} yields only the to-one "app"
     * relationship. Each identifier needs string id and type members, because getString throws
     * otherwise.
     */
    public static List<JSONAPIRelationship> convertToJSONAPIRelationship(JSONObject relationships){
        List<JSONAPIRelationship> convertedRelationship = new ArrayList<>();
        Iterator<String> keys = relationships.keys();
        while (keys.hasNext()){
            String key = keys.next();
            // A fresh builder is created for each key so that one relationship's settings cannot
            // carry over into the next.
            JSONAPIRelationship.Builder jsonApiRelationship = new JSONAPIRelationship.Builder();
            JSONObject relationship = relationships.getJSONObject(key);
            // get throws JSONException when the relationship has no "data" member. That exception
            // propagates to the caller's catch block.
            if(relationship.get("data") instanceof JSONObject){
                JSONObject relationshipData = relationship.getJSONObject("data");
                jsonApiRelationship.setToOneRelationship(key, new JSONAPIResourceIdentifier(relationshipData.getString("id"), relationshipData.getString("type")));
                convertedRelationship.add(jsonApiRelationship.build());
            }
            else if(relationship.get("data") instanceof JSONArray){
                JSONArray relationshipData = relationship.getJSONArray("data");
                // Empty to-many arrays are skipped, so a key whose relationship has no members is
                // left out of the result entirely.
                if(!relationshipData.isEmpty()){
                    List<JSONAPIResourceIdentifier> data = new ArrayList<>();
                    for(Object obj : relationshipData){
                        JSONObject jsonObject = (JSONObject)obj;
                        data.add(new JSONAPIResourceIdentifier(jsonObject.getString("id"),jsonObject.getString("type")));
                    }
                    jsonApiRelationship.setToManyRelationship(key,data);
                    convertedRelationship.add(jsonApiRelationship.build());
                }
            }
        }
        return convertedRelationship;
    }

    /**
     * Copies only the detail and source members of each error object, and every element must be a
     * JSONObject. optString returns an empty string for a missing key. For a source that is a
     * nested object, it returns that object's JSON text, so the source always reaches the builder
     * as a string.
     */
    public static List<JSONAPIError> convertErrorArrToJSONAPIError(JSONArray errorArr){
        List<JSONAPIError> convertedErrorArr = new ArrayList<>();
        for(Object obj : errorArr){
            JSONObject errorObj = (JSONObject) obj;
            JSONAPIError jsonapiError = new JSONAPIError.Builder()
                    .setDetail(errorObj.optString("detail"))
                    .setSource(errorObj.optString("source"))
                    .build();
            convertedErrorArr.add(jsonapiError);
        }
        return convertedErrorArr;
    }

    /**
     * Wraps the handler's category array as payload data. Any failure, including a malformed
     * element, is logged and gives null. The next three static getters follow the same pattern for
     * their own handler lists.
     */
    public static JSONAPIPayload getAppCategories(){
        try {
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(APFAppHandler.getAppCategories())).build();
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application categories :: " + e.getMessage(),e);
            return null;
        }
    }

    public static JSONAPIPayload getApplicationModules(){
        try {
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(APFAppHandler.getApplicationModules())).build();
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while getting application modules :: " + e.getMessage(),e);
            return null;
        }
    }

    public static JSONAPIPayload getApplicationCapabilities(){
        try {
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(APFAppHandler.getApplicationCapabilities())).build();
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while getting application modules :: " + e.getMessage(), e);
            return null;
        }
    }

    public static JSONAPIPayload getApplicationLHS(){
        try{
            return new JSONAPIPayload.Builder()
                    .setData(convertJSONArrayToJSONAPIResource(APFAppHandler.getApplicationLHS())).build();
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while getting application LHS :: " + e.getMessage(),e);
            return null;
        }
    }

    /**
     * The handler result is expected to hold a "data" member that is either a single object or an
     * array. An optional "meta" member is copied to the payload meta.
     */
    public JSONAPIPayload getApplicationDetails(){
        try{
            JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
            JSONObject resp = APFAppHandler.getApplications(request);
            JSONAPIPayload.Builder respPayload = new JSONAPIPayload.Builder();
            // When data is a single object, the whole handler response is set as the payload data,
            // not just its data member. An array is converted resource by resource instead. A
            // response without "data" makes get throw, and the method then returns null.
            respPayload = resp.get("data") instanceof JSONObject ? respPayload.setData(resp) : respPayload.setData(convertJSONArrayToJSONAPIResource(resp.getJSONArray("data")));
            if(resp.has("meta")){
                respPayload = respPayload.setMeta(resp.getJSONObject("meta"));
            }
            return respPayload.build();
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting applications :: "+ e.getMessage(),e);
            return null;
        }
    }

    /**
     * Works in two modes, chosen by FIELD_ID. Without FIELD_ID, it asks for the full field layout
     * of APP_ID and TYPE. With FIELD_ID, for example 12, it asks only for the data of field 12,
     * using FIELD_TYPE and the current FIELDS values. In both modes the result is either an errors
     * array or a data array with optional included resources.
     */
    public JSONAPIPayload getApplicationUIFields(){
        try {
            JSONObject attributes = getJSONAPIRequestPayload().getData().getAttributes();
            JSONObject response = new JSONObject();
            // A missing SELECTED_CONNECTION_ID becomes -1 and is passed on as is to either handler
            // call.
            Long credentialId = attributes.optLong("SELECTED_CONNECTION_ID",-1);
            Long fieldId = attributes.optLong("FIELD_ID",-1);
            // The Long is unboxed for this comparison, so it compares the numeric value and cannot
            // be a reference mismatch. A FIELD_ID explicitly sent as -1 is treated the same as a
            // missing one.
            if(fieldId == -1){
                response = APFAppHandler.getApplicationUIFields(
                        attributes.getLong("APP_ID"), attributes.getString("TYPE"),
                        attributes.optLong("MODULE_ID", -1), credentialId, attributes.optLong("APP_AUTH_CREDENTIAL_TYPE_ID", -1)
                        , attributes.optJSONArray("NEXT_PAGE_DETAILS", new JSONArray()));
            }
            else {
                // optLong returns 0 when FIELD_TYPE is absent.
                Long fieldType = attributes.optLong("FIELD_TYPE");
                JSONObject fields = attributes.optJSONObject("FIELDS", new JSONObject());
                // In this branch a missing NEXT_PAGE_DETAILS is passed as null. The layout branch
                // above passes an empty array instead.
                response = APFAppHandler.getApplicationUIFieldData(attributes.getLong("APP_ID"),credentialId,fieldId,fieldType,fields,attributes.optJSONArray("NEXT_PAGE_DETAILS",null));
            }
            JSONAPIPayload.Builder respPayload = new JSONAPIPayload.Builder();
            // Errors take precedence. When they are present, the data array is never read.
            if(response.has("errors")){
                respPayload.setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors")));
                return respPayload.build();
            }
            else {
                // A response with neither "errors" nor a "data" array makes getJSONArray throw,
                // and the method then returns null.
                respPayload = new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(response.getJSONArray("data")));
                if (response.has("included")) {
                    respPayload = respPayload.setIncluded(convertJSONArrayToJSONAPIResource(response.getJSONArray("included")));
                }
                return respPayload.build();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application UI fields :: " + e.getMessage(),e);
            return null;
        }
    }

    /**
     * APP_ID and TYPE are required. MODULE_ID defaults to -1. The handler result is wrapped by
     * JSONAPIUtil.getResourceObject, and that wrapped object must expose a "data" array, or the
     * method returns null.
     */
    public JSONAPIPayload getApplicationSectionUIFields() {
        try {
            JSONObject reqAttrs = getJSONAPIRequestPayload().getData().getAttributes();
            JSONObject response = JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationSectionUIFields(Long.valueOf(reqAttrs.getLong("APP_ID")),
                    reqAttrs.getString("TYPE"), Long.valueOf(reqAttrs.optLong("MODULE_ID", -1))));
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(response.getJSONArray("data"))).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application section UI fields :: " + e.getMessage(), e);
            return null;
        }
    }

    public JSONAPIPayload getAppConnectionTypes(){
        try {
            JSONObject reqAttrs = getJSONAPIRequestPayload().getData().getAttributes();
            // A missing APP_ID becomes 0 through optLong. The servlet request is passed along with
            // it, and only the "data" array of the handler's answer is used.
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(APFCredentialModuleHandler.getSupportedConnectionTypes(Long.valueOf(reqAttrs.optLong("APP_ID")),getHttpServletRequest()).getJSONArray("data"))).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application connection Types :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The handler receives the request attributes as they are. Its answer must contain both "data"
     * and "meta", because a missing member throws and the method returns null.
     */
    public JSONAPIPayload getConfiguredConnections(){
        try {
            JSONObject attributes = getJSONAPIRequestPayload().getData().getAttributes();
            JSONObject response = APFCredentialModuleHandler.getConfiguredConnections(attributes);
            return new JSONAPIPayload.Builder()
                    .setData(convertJSONArrayToJSONAPIResource(response.getJSONArray("data")))
                    .setMeta(response.getJSONObject("meta")).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting Configured Connections :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The whole request document goes to the handler, and its answer object is set directly as the
     * payload data without conversion.
     */
    public JSONAPIPayload getConnection(){
        try {
            JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
            JSONObject response = APFCredentialModuleHandler.getConnectionData(request);
            return new JSONAPIPayload.Builder()
                    .setData(response).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting Configured Connections :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Unlike most methods here, a failure does not give null. It gives an error payload carrying a
     * fixed invalid-configuration message key, so the client always receives a body.
     */
    public JSONAPIPayload createNewCredentialEntry(){
        JSONAPIPayload respPayload = null;
        try {
            JSONObject data = getJSONAPIRequestPayload().getAsJsonObject().getJSONObject("data");
            JSONObject response = APFCredentialModuleHandler.createNewCredentialEntry(data.getJSONObject("attributes"),getHttpServletRequest());
            if(response.has("errors")){
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            else {
                respPayload = new JSONAPIPayload.Builder().setData(response).build();
            }
        } catch (Exception e) {
            respPayload =  new JSONAPIPayload.Builder().setError(new JSONAPIError.Builder().setDetail("appfw.applications.connection.status.invalid_connection_config").build()).build();
            LOGGER.log(Level.SEVERE,"Error occurred while Creating New Connection Entry :: " + e.getMessage(),e);
        }
        return respPayload;
    }

    /**
     * Follows the same flow as createNewCredentialEntry, except that the handler receives the
     * entire request document rather than only the attributes. It also shares the same fallback
     * error on exception.
     */
    public JSONAPIPayload modifyCredentialEntry(){
        JSONAPIPayload respPayload = null;
        try {
            JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
            JSONObject response = APFCredentialModuleHandler.modifyCredentialEntry(request,getHttpServletRequest());
            if(response.has("errors")){
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            else {
                respPayload = new JSONAPIPayload.Builder().setData(response).build();
            }
        } catch (Exception e) {
            respPayload =  new JSONAPIPayload.Builder().setError(new JSONAPIError.Builder().setDetail("appfw.applications.connection.status.invalid_connection_config").build()).build();
            LOGGER.log(Level.SEVERE,"Error occurred while Modifying New Connection Entry :: " + e.getMessage(),e);
        }
        return respPayload;
    }

    /**
     * Polls or clears an OAuth authorization state identified by STATE_ID. If CLEAR_STATE is
     * present, it deletes the state and reports whether that worked. Otherwise it reads the stored
     * state and returns any errors recorded in AUTH_DETAILS. If the state is authorized, it
     * deletes the state and returns IS_AUTHORIZED along with the connection data. A pending state
     * returns only IS_AUTHORIZED false.
     */
    public JSONAPIPayload getCredentialStatus(){
        try{
            JSONObject reqData = getJSONAPIRequestPayload().getAsJsonObject().getJSONObject("data");
            JSONObject attributes = reqData.getJSONObject("attributes");
            JSONObject response = new JSONObject();
            // Only the presence of CLEAR_STATE is tested, so even {"CLEAR_STATE":false} clears the
            // state.
            if(attributes.has("CLEAR_STATE")){
                JSONObject resp = new JSONObject();
                Boolean isCleared = Oath2CredentialHandler.deleteOAuthState(attributes.getLong("STATE_ID"));
                resp.put("IS_STATE_CLEARED", isCleared);
                return new JSONAPIPayload.Builder().setData(new JSONAPIResource(reqData.getString("type"),resp)).build();
            }
            JSONObject stateObject = CredentialHandler.getOauthCredentialStatus(attributes.getLong("STATE_ID"));
            JSONObject authDetails = new JSONObject();
            // AUTH_DETAILS is parsed only when it is valid JSON. Otherwise authDetails stays
            // empty, so no errors are reported and the credential name read later is an empty
            // string.
            if(JSONUtil.isJSONValid(stateObject.getString("AUTH_DETAILS"))){
                authDetails = new JSONObject(stateObject.getString("AUTH_DETAILS"));
            }
            if(authDetails.has("errors")){
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(authDetails.getJSONArray("errors"))).build();
            }
            boolean isAuthorized = stateObject.getBoolean("IS_AUTHORIZED");
            // The state is removed once authorization has completed. The authorized outcome is
            // therefore handed out by this call, and the connection is then resolved by the name
            // recorded in the auth details.
            if(isAuthorized){
                Oath2CredentialHandler.deleteOAuthState(attributes.getLong("STATE_ID"));
                Long credentialId = APFCredentialUtil.getAuthCredentialId(authDetails.optString("AUTH_CREDENTIAL_NAME"));
                response.put("CONNECTION",APFCredentialModuleHandler.getConnectionData(credentialId));
            }
            response.put("IS_AUTHORIZED",isAuthorized);
            JSONAPIResource respData = new JSONAPIResource(reqData.getString("type"), response);
            return new JSONAPIPayload.Builder().setData(respData).build();
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while getting Authorization Status for the Credential :: " + e.getMessage(),e);
            return null;
        }
    }

    /**
     * The TFA attributes go to the handler for validation. On success, the resource echoes the
     * request's data id and type with the handler's result as attributes. A request without
     * data.id therefore fails and returns null.
     */
    public JSONAPIPayload createTFACredentialEntry(){
        try{
            JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
            JSONObject response = APFCredentialModuleHandler.validateTFAResponse(request.getJSONObject("data").getJSONObject("attributes"));
            JSONAPIPayload respPayload = null;
            if(response.has("errors")){
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            else {
                JSONAPIResource data = new JSONAPIResource(request.getJSONObject("data").getString("id"), request.getJSONObject("data").getString("type"), response);
                respPayload = new JSONAPIPayload.Builder().setData(data).build();
            }
            return respPayload;
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while getting Authorization Status for the Credential :: " + e.getMessage(),e);
            return null;
        }
    }

    /**
     * The request is read outside the try block, so a payload without "data" throws to the caller
     * instead of being logged here.
     */
    public JSONAPIPayload credentialAction(){
        JSONObject reqData = getJSONAPIRequestPayload().getAsJsonObject().getJSONObject("data");
        JSONObject response = new JSONObject();
        JSONAPIPayload respPayload = null;
        try {
            // The handler fills the response object passed in rather than returning one. Its
            // "errors" member, if any, decides which payload is built.
            APFCredentialModuleHandler.credentialAction(reqData.getJSONObject("attributes"), response);
            if(response.has("errors")){
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            else {
                JSONAPIResource data = new JSONAPIResource(reqData.getString("id"),reqData.getString("type"), response);
                respPayload = new JSONAPIPayload.Builder().setData(data).build();
            }
            // The catch block returns respPayload as it stands, which is still null when the
            // failure happened before a payload was built.
            return respPayload;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error occurred while checking connection status for the Credential :: " + e.getMessage(),e);
            return respPayload;
        }
    }

    public JSONAPIPayload deleteCredential(){
        try{
            JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
            JSONObject reqData = request.getJSONObject("data");
            JSONObject response = APFCredentialModuleHandler.destroyCredential(request);
            JSONAPIPayload respPayload = null;
            if(response.has("errors")){
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            else {
                // The resource type is fixed to the connections type, whatever type the request
                // carried.
                JSONAPIResource data = new JSONAPIResource(reqData.getString("id"), APFResources.ResourceType.APF_CONNECTIONS.getResType(), response);
                respPayload = new JSONAPIPayload.Builder().setData(data).build();
            }
            return respPayload;
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while deleting Credential :: " + e.getMessage(),e);
            return null;
        }
    }

    /**
     * Only validates the general settings and persists nothing. On success the data is an empty
     * object. Errors accumulate rather than stopping at the first, so a blank or duplicate name
     * and an invalid domain can be reported together. An exception leaves respPayload null.
     */
    public JSONAPIPayload saveApplicationGeneralSettings() {
        JSONObject request = getJSONAPIRequestPayload().getData().getAttributes();
        JSONObject resp = new JSONObject();
        JSONArray errorsArray = new JSONArray();
        JSONAPIPayload respPayload = null;
        try {
            // The name is trimmed before the checks, so a name of only spaces counts as empty.
            String appName = request.optString("APP_CONFIG_NAME", "").trim();
            boolean isUpdateConfig = request.optBoolean("IS_UPDATE_CONFIG", false);
            if (appName.equalsIgnoreCase("") && !isUpdateConfig) {
                errorsArray.put(JSONAPIUtil.getErrorObject("Please enter the valid application name."));
            } else if (APFAppHandler.isApplicationNameExists(appName, null) && !isUpdateConfig) {
                errorsArray.put(JSONAPIUtil.getErrorObject("Application Name already Exists."));
            }
            // The APF_APPLICATIONS implementation supplies product-specific switches. Here it
            // decides whether DOMAIN_NAME is checked at all.
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // The domain is validated only when the switch is on and the key was sent. An omitted
            // DOMAIN_NAME never produces an error.
            if (applicationsImpl.checkDomainNameValidation() && request.has("DOMAIN_NAME")) {
                if (!CommonUtil.isValidDomainName(request.optString("DOMAIN_NAME", null))) {
                    errorsArray.put(JSONAPIUtil.getErrorObject("appfw.applications.edit_view.enter_valid_domain"));
                }
            }
            if (!errorsArray.isEmpty()) {
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            } else {
                respPayload = new JSONAPIPayload.Builder().setData(resp).build();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while saving application general settings :: " + e.getMessage(), e);
        }

        return respPayload;
    }

    public static JSONObject saveApplicationConfiguration(JSONObject request){
        try{
            JSONObject data = request.getJSONObject("data");
            return JSONAPIUtil.getResourceObject(APFAppHandler.saveApplicationConfiguration(data.getJSONObject("attributes")));
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while saving application configuration :: " + e.getMessage(),e);
            return null;
        }
    }

    public static JSONObject getApplicationConfigurations(JSONObject request){
        try{
            return APFAppHandler.getApplicationConfigurations(request);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting applications :: "+ e.getMessage(),e);
            return null;
        }
    }

    /**
     * The handler fills the data and meta objects passed in for the requested page. Page size
     * defaults to 25 and page number to 1. With an empty attributes object, the call asks for page
     * 1 of 25 with no search or sort, STATUS "" and IS_SSO false.
     */
    public JSONAPIPayload getAPFAppConfigDetails() throws Exception{
        try {
            JSONObject attributes = getJSONAPIRequestPayload().getData().getAttributes();
            JSONArray data = new JSONArray();
            JSONObject meta = new JSONObject();
            APFAppConfigurationHandler.getAllAppConfigDetails(data,meta,attributes.optInt("PAGE_SIZE",25), attributes.optInt("PAGE_NUMBER",1) ,attributes.optJSONObject("SEARCH")
                    ,attributes.optJSONObject("SORT_DETAILS"), attributes.optString("STATUS"), attributes.optBoolean("IS_SSO"));
            // Adds the HTTPS flag and supported entities to the meta after the handler has filled
            // it, so these two keys override any the handler set.
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            meta.put("IS_HTTPS_ENABLED",applicationsImpl.isHttpsEnabledInAccessUrl());
            meta.put("SUPPORTED_ENTITIES",applicationsImpl.getSupportedEntitiesList());
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(data)).setMeta(meta).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application configuration details :: " + e.getMessage(), e);
            return null;
        }
    }

    public JSONAPIPayload getAPFAppConfiguration() throws Exception{
        try {
            JSONObject data = getJSONAPIRequestPayload().getAsJsonObject().getJSONObject("data");
            JSONObject response = APFAppConfigurationHandler.getAppConfigDataAsJSONObject(data.getLong("id"));
            // The id is parsed as a long and written back as decimal text, so a non-numeric id
            // throws and the method returns null. Only the "attributes" member of the stored
            // configuration is returned.
            JSONAPIResource respData = new JSONAPIResource(Long.toString(data.getLong("id")), APFResources.ResourceType.APPLICATION_CONFIGURATION.getResType(),response.getJSONObject("attributes"));
            return new JSONAPIPayload.Builder().setData(respData).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application configuration :: " + e.getMessage(), e);
            return null;
        }
    }


    public JSONAPIPayload renewCertDetails() {
        JSONObject request = getJSONAPIRequestPayload().getData().getAttributes();
        JSONObject renewCertificateResponse = new JSONObject();
        try {
            String appName = request.optString("APP_NAME", null);
            // APP_CONFIG_ID must be numeric because getLong throws otherwise. APP_NAME may be
            // absent and is then passed as null.
            String appConfigId = String.valueOf(request.getLong("APP_CONFIG_ID"));
            renewCertificateResponse =  APFSAMLHandler.renewCertificate(appName, appConfigId);
            return new JSONAPIPayload.Builder().setData(new JSONAPIResource(appConfigId,APFResources.ResourceType.APPLICATION_CONFIGURATION.getResType(),renewCertificateResponse)).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while renewing certificate details :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Collects IdP configuration details from each relevant module into one shared idpDetails
     * object. Each module implementation adds its own keys, and a later module can overwrite a key
     * written by an earlier one. A missing APP_NAME leaves appName null, so startsWith throws, the
     * error is logged and null is returned.
     */
    public JSONAPIPayload getIDPConfigDetails() {
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject().getJSONObject("data");
        JSONObject attributes = request.getJSONObject("attributes");
        JSONObject idpDetails = new JSONObject();
        JSONAPIPayload respPayload = null;
        try {
            String appName = attributes.optString("APP_NAME", null);
            JSONArray enabledModules = new JSONArray();
            Iterator<Row> modulesItr = null;
            // Names with the custom_saml prefix take the custom-application module set. Any other
            // name requires MODULES and APP_ID and uses the modules listed for that application.
            if (appName.startsWith("custom_saml")) {
                DataObject modulesDO = APFAppHandler.getCustomAppModules();
                modulesItr = modulesDO.getRows("APFModules");
            } else {
                enabledModules = attributes.getJSONArray("MODULES");
                Long appId = attributes.getLong("APP_ID");
                DataObject modulesDO = APFAppHandler.getAppModulesDO(appId, enabledModules);
                modulesItr = modulesDO.getRows("APFModules");
            }
            while (modulesItr.hasNext()) { //No I18N
                Row moduleRow = (Row) modulesItr.next();
                // Each module class named in the IMPL_CLASS column is loaded and instantiated
                // reflectively on every call. It must implement APFModuleInterface and have an
                // accessible no-argument constructor.
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                appModuleInterface.getIDPConfigDetails(attributes, idpDetails);
            }
            JSONAPIResource data = null;
            // The id is optional, so the same method serves both a new configuration without an id
            // and an existing one.
            if(request.has("id")){
                data = new JSONAPIResource(request.getString("id"), request.getString("type"), idpDetails);
            }
            else{
                data = new JSONAPIResource(request.getString("type"), idpDetails);
            }
            respPayload = new JSONAPIPayload.Builder()
                    .setData(data).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting IDP configuration details :: " + e.getMessage(), e);        }
        return respPayload;
    }

    public JSONAPIPayload parseSPMetadata() {
        JSONObject reqAttrs = getJSONAPIRequestPayload().getData().getAttributes();
        JSONArray errorsArray = new JSONArray();
        try {
            String sp_metadata = reqAttrs.optString("SP_METADATA", null);
            JSONObject parsedSPmetadata = APFSSOSAMLMetaDataUtil.parseSPMetadataFile(sp_metadata);
            // Both a null result and an empty object are treated as unparseable metadata and
            // reported with the invalid-metafile message key. A parsed result becomes a resource
            // without an id.
            if (parsedSPmetadata == null || parsedSPmetadata.length() == 0) {
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("idm.iamapps.app_config.status_msg.invalid_metafile"));
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            } else {
                return new JSONAPIPayload.Builder().setData(new JSONAPIResource(APFResources.ResourceType.APPLICATION_CONFIGURATION.getResType(), parsedSPmetadata)).build();
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }

    }

    /**
     * Creates a configuration when data has no id, or updates configuration data.id. Every
     * validation failure is thrown as an Exception whose message is an i18n key. The catch block
     * turns that message into the error payload, so thrown messages double as user-facing errors.
     * The steps are: normalize the name, copy attributes, run mandatory and capability checks,
     * merge stored properties on update, check name and domain, resolve APP_ID, run each module's
     * preAdd or disable, validate the enabled modules, then persist and return the stored
     * configuration.
     */
    public JSONAPIPayload updateAPFAppConfigDetails() throws Exception {
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONArray errorsArray = new JSONArray();
        try {
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            // The trimmed name is written back into the request attributes themselves, so every
            // later read sees it.
            if (attributes.has("APP_CONFIG_NAME")) {
                attributes.put("APP_CONFIG_NAME", attributes.getString("APP_CONFIG_NAME").trim());
            }
            // org.json's put removes the key when the value is null, so APPLICATION_NAME is absent
            // whenever APP_CONFIG_NAME was not sent.
            attributes.put("APPLICATION_NAME", attributes.optString("APP_CONFIG_NAME", null));
            boolean isUpdateConfig = data.has("id");
            JSONObject appData = new JSONObject();
            // The serialize-and-parse round trip gives configParams its own copy. Later merging
            // and module changes touch configParams without altering attributes.
            JSONObject configParams = new JSONObject(attributes.toString());
            // For a create, this put of null removes APP_CONFIG_ID rather than storing a null
            // value.
            configParams.put("APP_CONFIG_ID", isUpdateConfig ? Long.valueOf(data.getLong("id")) : null);
            boolean hasModuleEdited = false;
            // The validator runs before stored properties are merged in. On update it therefore
            // sees only the submitted fields plus the configuration id.
            APFApplicationValidationHandler handler = new APFApplicationValidationHandler(configParams, isUpdateConfig);
            if (!handler.isMandatoryFieldsPresent()) {
                throw new Exception("appfw.applications.form_fill.mandatory_fields");
            } else if (!handler.isCapabilityValid()) {
                throw new Exception("appfw.applications.form_fill.capabilities");
            }

            if (isUpdateConfig) {
                appData.put("APP_CONFIG_ID", data.getLong("id"));
                configParams.put("APP_CONFIG_ID", data.getLong("id"));
                configParams.put("IS_UPDATE_CONFIG", Boolean.TRUE);
                // This flag is true only when an update resubmits MODULES. It later decides
                // whether modules missing from the list are disabled.
                hasModuleEdited = configParams.has("MODULES");
                JSONObject oldConfigProps = APFAppHandler.getConfigProps(data.getLong("id"));
                // When an update omits MODULES, the stored module list determines which modules
                // are consulted.
                JSONArray enabledModules = configParams.has("MODULES") ? configParams.getJSONArray("MODULES") : oldConfigProps.getJSONArray("MODULES"); //No I18N
                List<String> moduleReplaceableParams = new ArrayList<>();
                DataObject modulesDO = APFAppHandler.getAppModulesDO(APFAppHandler.getAppIdFromAppConfigId(data.getLong("id")), enabledModules);
                Iterator<Row> modulesItr = modulesDO.getRows("APFModules");
                while (modulesItr.hasNext()) {
                    Row moduleRow = modulesItr.next();
                    APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                    // Each enabled module appends the names of parameters it regenerates. Those
                    // names are excluded from the merge below so that their stored values are not
                    // carried forward.
                    appModuleInterface.getDefaultConfigParams(moduleReplaceableParams);
                }

                Iterator it = oldConfigProps.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    // Submitted values win, and stored values fill only the gaps. For example,
                    // stored {A:1,B:2,C:3} with submitted {A:9}, where a module lists C, gives A 9
                    // and B 2, and C is absent.
                    if (!configParams.has(key) && !(moduleReplaceableParams.contains(key))) {
                        configParams.put(key, oldConfigProps.get(key));
                    }
                }
            }
            if (attributes.has("APP_CONFIG_NAME")) {
                // The 250-character limit applies to the trimmed name.
                if (attributes.getString("APP_CONFIG_NAME").length() > 250) {
                    throw new Exception("appfw.applications.edit_view.app_name_exceeds_max_length");
                } else if (APFAppHandler.isApplicationNameExists(configParams.optString("APP_CONFIG_NAME", null), appData.optLong("APP_CONFIG_ID"))) {
                    throw new Exception("appfw.applications.edit_view.app_name_alredy_exsits");
                }
            }
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            if (applicationsImpl.checkDomainNameValidation() && attributes.has("DOMAIN_NAME")) {
                if (!CommonUtil.isValidDomainName(attributes.optString("DOMAIN_NAME", null))) {
                    // The message puts a marker and the DOMAIN_NAME field ahead of the message
                    // key. The catch block passes it through unchanged.
                    throw new Exception("<APPEND_TO_ERROR>{DOMAIN_NAME}," + "appfw.applications.edit_view.enter_valid_domain");
                }
            }
            boolean isCustomApp = configParams.optBoolean("IS_CUSTOM_APP", Boolean.FALSE);
            Long appId = -1L;
            // APP_ID is resolved in this order: the "app" relationship's data id if sent, then the
            // stored APP_ID for a custom app being updated, otherwise -1.
            JSONObject appProps = data.has("relationships") ? data.getJSONObject("relationships").optJSONObject("app") : null;
            if (appProps != null) {
                appId = appProps.getJSONObject("data").getLong("id");
            } else if (isCustomApp && isUpdateConfig) {
                appId = (Long) APFAppHandler.getAppConfigProperty(data.getLong("id"), "APP_ID");
            }
            appData.putOpt("APP_ID", appId);
            appData.putOpt("APP_CONFIG_NAME", attributes.optString("APP_CONFIG_NAME", null));
            appData.putOpt("DESCRIPTION", attributes.optString("DESCRIPTION", null));
            appData.putOpt("APP_SMALL_ICON", attributes.optString("APP_SMALL_ICON"));
            appData.putOpt("APP_BIG_ICON", attributes.optString("APP_BIG_ICON"));
            configParams.putOpt("APP_ID", appData.getLong("APP_ID"));
            if (isCustomApp) {
                // A custom app whose APP_ID is still negative, for example -1, has no application
                // record yet, so one is created or updated from the parameters first.
                if (configParams.optLong("APP_ID", -1) < 0) {
                    APFAppHandler.addOrUpdateCustomAppData(configParams, isUpdateConfig);
                }
                // appId is read back from configParams after the custom-app step, so any APP_ID
                // that step stored there replaces -1.
                appId = configParams.optLong("APP_ID");
            }
            appData.put("APP_ID", appId);
            // After the merge, MODULES is required. A create without it throws JSONException, and
            // that exception's message becomes the error.
            JSONArray enabledModules = configParams.getJSONArray("MODULES"); //No I18N
            List enabledModulesList = JSONUtil.convertJSONArrayToList(enabledModules);
            // All module rows are read, not just the enabled ones. This lets modules outside the
            // list be disabled when the list was edited.
            DataObject modulesDO = CommonUtil.getPersistence().get("APFModules", (Criteria) null); //No I18N
            Iterator<Row> modulesItr = modulesDO.getRows("APFModules"); //No I18N
            while (modulesItr.hasNext()) { //No I18N
                Row moduleRow = modulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                // MODULE_ID is compared in its string form, so a match requires the converted list
                // to hold the id as that string.
                if (enabledModulesList.contains(moduleRow.get("MODULE_ID").toString())) {//No I18N
                    appModuleInterface.preAdd(configParams, isUpdateConfig, isCustomApp);
                } else if (hasModuleEdited) {
                    appModuleInterface.disable(configParams, isUpdateConfig);
                }
            }
            // Validation runs in a second pass, after every enabled module's preAdd. Each
            // validateFormDetails call therefore sees parameters already adjusted by all modules,
            // and any exception it throws becomes an error payload.
            DataObject enabledModulesDO = APFAppHandler.getAppModulesDO(configParams.getLong("APP_ID"), enabledModules);
            Iterator<Row> enabledModulesItr = enabledModulesDO.getRows("APFModules");
            while (enabledModulesItr.hasNext()) {
                Row enbaledModuleRow = enabledModulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) enbaledModuleRow.get("IMPL_CLASS")).newInstance();
                appModuleInterface.validateFormDetails(configParams);
            }
            // A -1 configuration id from the handler ends the request with null. Otherwise the
            // freshly stored configuration is returned.
            Long configId = APFAppHandler.addOrUpdateConfigDetails(appData, configParams, isUpdateConfig);
            if (configId == -1) {
                return null;
            } else {
                JSONObject respData = JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configId));
                return new JSONAPIPayload.Builder().setData(respData).build();
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred while updating application configuration details :: " + e.getMessage(), e);
            String eMsg = ((e.getCause() != null) ? e.getCause().getLocalizedMessage() : e.getMessage());
            // The error detail is the thrown exception's own message, so the message keys thrown
            // above reach the client as they are.
            errorsArray.put(JSONAPIUtil.getErrorObject(e.getMessage()));
            return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
        }
    }

    /**
     * An error payload is returned only when the handler reports errors. Both a successful delete
     * and a caught exception return null.
     */
    public JSONAPIPayload deleteAPFAppConfigDetails() throws Exception{
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONAPIPayload respPayload = null;
        try {
            Long configID = request.getJSONObject("data").getLong("id");
            JSONObject response = APFAppConfigurationHandler.deleteAppConfigData(configID);
            if(response.has("errors")){
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            return respPayload;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while deleting app configuration details :: " + e.getMessage(), e);
            return respPayload;
        }
    }

    /**
     * Enabling a configuration that has SAML or OAuth SSO set up requires HTTPS in the access URL.
     * For example, IS_ENABLED true with SAML configured and HTTPS off gives the https_enabled
     * error and changes nothing. IS_ENABLED defaults to true, and disabling skips the check. Only
     * JSONException is caught here, so other failures propagate to the caller.
     */
    public JSONAPIPayload setAPFAppConfigStatus() throws Exception {
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttributes = request.getJSONObject("data").getJSONObject("attributes");
        JSONAPIPayload respPayload = null;
        try {
            Long configID = request.getJSONObject("data").getLong("id");
            // Short-circuiting means the SSO lookups run only when enabling, and the
            // implementation is consulted only when SSO is configured.
            if ((reqAttributes.optBoolean("IS_ENABLED",true)) && (APFSAMLHandler.isSSOConfiguredForApp(configID, false) || APFOAuthHandler.isOAuthSSOConfiguredForApp(configID, false))
                    && !((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).isHttpsEnabledInAccessUrl()) {
                JSONArray errors = new JSONArray();
                errors.put(JSONAPIUtil.getBaseErrorObject("idm.configuration.application.sso.https_enabled"));
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errors)).build();
            } else {
                // A false result from the handler becomes a generic error rather than null.
                boolean isUpdated = APFAppConfigurationHandler.setConfigStatus(configID, reqAttributes.optBoolean("IS_ENABLED",true));
                if(isUpdated) {
                    respPayload = new JSONAPIPayload.Builder().setData(JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID))).build();
                } else {
                    JSONArray errors = new JSONArray();
                    errors.put(JSONAPIUtil.getBaseErrorObject("Unable to update the application status"));
                    respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errors)).build();
                }
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting application configuration status :: " + e.getMessage(), e);
        }
        return respPayload;
    }

    /**
     * With APP_CONFIG_ID, DATA_FOR chooses between assigned and unassigned entities of
     * SELECTED_ENTITY for that configuration. Without it, all entities of that type are listed.
     * Any other DATA_FOR value leaves the response empty, so null is returned. A non-empty
     * response must contain both "data" and "meta".
     */
    public JSONAPIPayload getEntityConfigDetails() throws Exception{ // used to get entity data for application
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttrs = request.getJSONObject("data").getJSONObject("attributes"); 
        JSONObject responseData = new JSONObject();
        try{
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");  
            if(reqAttrs.has("APP_CONFIG_ID")) {
                Long configID = reqAttrs.getLong("APP_CONFIG_ID");
                String dataFor = reqAttrs.optString("DATA_FOR",null);
                String entitySelected = reqAttrs.optString("SELECTED_ENTITY",null);
                // When DATA_FOR is absent, optString gives null, so equalsIgnoreCase throws and
                // the method returns null.
                if(dataFor.equalsIgnoreCase("ASSIGNED_ENTITY")){
                    responseData = applicationsImpl.getInstanceForEntity(entitySelected).getAssignedEntityDetails(configID,reqAttrs);
                }
                else if (dataFor.equalsIgnoreCase("UNASSIGNED_ENTITY")){
                    responseData = applicationsImpl.getInstanceForEntity(entitySelected).getUnassignedEntityDetails(configID,reqAttrs);
                }
            }
            else{
                responseData = applicationsImpl.getInstanceForEntity(reqAttrs.optString("SELECTED_ENTITY",null)).getAllEntityDetails(reqAttrs);
            }
            // The instanceof test is false only for a null handler result, which therefore falls
            // through to return null.
            if(responseData instanceof  JSONObject){
                if(!responseData.isEmpty()) {
                    return new JSONAPIPayload.Builder()
                            .setData(convertJSONArrayToJSONAPIResource(responseData.getJSONArray("data")))
                            .setMeta(responseData.getJSONObject("meta")).build();
                }
            }
            return null;
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting entity configuration details :: " + e.getMessage(),e);
            return null;
        }
    }

    public JSONAPIPayload assignEntitiesToApp() throws Exception{ // for assignment of entity to a particular Application
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttributes = request.getJSONObject("data").getJSONObject("attributes");
        try {
            JSONArray errorsArray = new JSONArray();
            Long configID = request.getJSONObject("data").getLong("id");
            // The handler appends any failures to errorsArray rather than throwing.
            // ADDITIONAL_ATTRIBUTES may be absent and is then passed as null.
            APFAppHandler.assignEntitiesToApp(configID,reqAttributes.optString("SELECTED_ENTITY",null), reqAttributes.getJSONArray("SELECTED_ENTITY_IDS"),reqAttributes.optJSONObject("ADDITIONAL_ATTRIBUTES"),errorsArray);
            if(errorsArray.length() > 0){
                // A generic base error is added only when none of the handler's errors is already
                // a base error, so the client sees one summary message.
                if(!APFCommonUtil.isBaseErrorObjectSet(errorsArray)){
                    errorsArray.put(JSONAPIUtil.getBaseErrorObject("Error occurred while assigning user(s) to application."));
                }
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            }
            return new JSONAPIPayload.Builder().setData(JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID))).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while assigning :: "+e.getMessage(),e);
            return null;
        }

    }

    /**
     * Mirrors assignEntitiesToApp for removal. On success it returns the refreshed configuration,
     * and on failure the handler errors plus a base error when none is set.
     */
    public JSONAPIPayload unassignEntitiesToApp() throws Exception{ // for unassigning an Entity from a particular Application
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttributes = request.getJSONObject("data").getJSONObject("attributes");
        try {
            JSONArray errorsArray = new JSONArray();
            Long configID = request.getJSONObject("data").getLong("id");
            APFAppHandler.unassignEntitiesToApp(configID,reqAttributes.optString("SELECTED_ENTITY",null), reqAttributes.getJSONArray("SELECTED_ENTITY_IDS"),errorsArray);
            if(errorsArray.length() > 0){
                if(!APFCommonUtil.isBaseErrorObjectSet(errorsArray)){
                    errorsArray.put(JSONAPIUtil.getBaseErrorObject("Error occurred while unassigning user(s) to application."));
                }
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            }
            return new JSONAPIPayload.Builder().setData(JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID))).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while unassigning entities to application :: " + e.getMessage(),e);
            return null;
        }

    }

    /**
     * Assigns every entity list in SELECTED_ENTITIES to every configuration in SELECTED_APPS. Each
     * failing application adds an error naming its configuration. If any error occurred, the
     * response consists of errors only, followed by one base error. Assignments completed before a
     * failure are not undone here.
     */
    public JSONAPIPayload assignAppsToEntities(){
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttributes = request.getJSONObject("data").getJSONObject("attributes");
        JSONArray appDetailsArr=new JSONArray();
        try {
            long totalAssignedCount = 0;
            JSONArray errorsArray = new JSONArray();
            JSONObject entityMapping = reqAttributes.getJSONObject("SELECTED_ENTITIES");
            JSONArray applications = reqAttributes.getJSONArray("SELECTED_APPS");
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            for (int i = 0; i < applications.length(); i++) {
                // errors is created once per application and not cleared between entity types.
                // After the first failing entity, each later entity of the same application adds
                // another entry naming that application.
                JSONArray errors = new JSONArray();
                long appConfigID = applications.getLong(i);
                Iterator<String> itr = entityMapping.keys();
                while(itr.hasNext()){
                    String entityName = itr.next();
                    JSONArray entityIds = entityMapping.getJSONArray(entityName);
                    // A fresh copy of the id array is passed on every call, so nothing the handler
                    // does to it carries over to the next application.
                    APFAppHandler.assignEntitiesToApp(appConfigID,entityName, new JSONArray(entityIds.toString()),null,errors);
                    if(errors.length() > 0){
                        // The failing configuration's stored name labels the error, so the client
                        // can tell which application failed.
                        Row appRow = (Row) DBUtil.getRowFromTable("APFAppConfig","APP_CONFIG_ID",appConfigID);
                        errorsArray.put(JSONAPIUtil.getErrorObject((String) appRow.get("APP_CONFIG_NAME"), "Error occurred while assigning user(s) to application."));
                    }
                    totalAssignedCount += applicationsImpl.getInstanceForEntity(entityName).getAssignedEntityCount(appConfigID);
                }
                // Configuration details are collected for every application, but they are returned
                // only when no application failed.
                appDetailsArr.put(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(appConfigID));
            }
            if(errorsArray.length() > 0){
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("Assignment operation failed for Application(s)."));
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            }
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(appDetailsArr)).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while assigning apps to users :: " + e.getMessage(),e);
            return null;
        }
    }

    /**
     * Mirrors assignAppsToEntities with unassignment. It collects errors and configuration details
     * in the same way and returns errors only if any application failed.
     */
    public JSONAPIPayload unassignAppsToEntities(){
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttributes = request.getJSONObject("data").getJSONObject("attributes");
        JSONArray appDetailsArr=new JSONArray();
        try {
            long totalAssignedCount = 0;
            JSONArray errorsArray = new JSONArray();
            JSONObject entityMapping = reqAttributes.getJSONObject("SELECTED_ENTITIES");
            JSONArray applications = reqAttributes.getJSONArray("SELECTED_APPS");
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            for (int i = 0; i < applications.length(); i++) {
                JSONArray errors = new JSONArray();
                long appConfigID = applications.getLong(i);
                Iterator<String> itr = entityMapping.keys();
                while(itr.hasNext()){
                    String entityName = itr.next();
                    JSONArray entityIds = entityMapping.getJSONArray(entityName);
                    APFAppHandler.unassignEntitiesToApp(appConfigID,entityName, new JSONArray(entityIds.toString()),errors);
                    if(errors.length() > 0){
                        Row appRow = (Row) DBUtil.getRowFromTable("APFAppConfig","APP_CONFIG_ID",appConfigID);
                        errorsArray.put(JSONAPIUtil.getErrorObject((String) appRow.get("APP_CONFIG_NAME"), "Error occurred while unassigning user(s) to application."));
                    }
                    totalAssignedCount += applicationsImpl.getInstanceForEntity(entityName).getAssignedEntityCount(appConfigID);
                }
                appDetailsArr.put(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(appConfigID));
            }
            if(errorsArray.length() > 0){
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("Unassignment operation failed for Application(s)."));
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            }
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(appDetailsArr)).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while assigning apps to users :: " + e.getMessage(),e);
            return null;
        }
    }

    /**
     * Accepts text that parses either as a JSON object or as a JSON array. For example, "[1,2]"
     * fails as an object but passes as an array, giving true, while "abc" fails both and gives
     * false.
     */
    public static boolean isJSONValid(String test) {
        try {
            // A non-JSON exception from this first parse skips the array attempt and is logged by
            // the outer catch before returning false.
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while verifying the JSON string :: " + e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Builds a single resource with id "current" describing which entity types can be assigned.
     * Each supported name that matches an EntityMapping constant sets that constant's default
     * boolean attribute to true, and unknown names are ignored. The resource also carries two
     * implementation flags: whether a policy is assigned while adding an app, and whether bulk
     * assignment is supported.
     */
    public static JSONAPIPayload getAvailableAssignmentModules(){ // To get the available Modules for assignment / bulk assignment for an Application
        JSONObject resp = new JSONObject();
        try{
            JSONObject attributes = new JSONObject();
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface)ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            JSONArray moduleList = applicationsImpl.getAvailableAssignmentModules();
            for(int i=0; i < moduleList.length(); i++) {
                String entityName = moduleList.getString(i);
                // isValidEnum is checked first because valueOf would throw for an unknown name.
                // The match is case-sensitive.
                if (EnumUtils.isValidEnum(APFAppHandler.EntityMapping.class, entityName)) {
                    APFAppHandler.EntityMapping enumVal = APFAppHandler.EntityMapping.valueOf(entityName);
                    attributes.put(enumVal.getDefaultBooleanAttribute(), true);
                }
             }
            attributes.put("ASSIGN_POLICY_WHILE_APP_ADDITION",applicationsImpl.assignPolicyWhileAppAddition());
            attributes.put("IS_BULK_ASSIGNMENT_SUPPORTED",applicationsImpl.isBulkAssignmentSupported());
            // The inner call builds the resource from type, id, attributes and no relationships.
            // The outer call wraps that result again before it is set as data.
            resp = JSONAPIUtil.getResourceObject(JSONAPIUtil.getResourceObject(APFResources.ResourceType.APF_APP_ASSIGMENT_MODULE.getResType(),"current",attributes,null));
            return new JSONAPIPayload.Builder().setData(resp).build();
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while fetching assignment modules :: " + e.getMessage(),e);
            return null;
        }
    }

    //SAML Specific Operations handled below

    public JSONAPIPayload getSAMLResponseAttributes() throws Exception{
        // The attributes are read before the try block, so a request without data fails outside
        // the logging below. CONFIG_ID and APP_ID default to -1. The resource id is APP_ID as
        // text, for example "-1" when it was not sent.
        JSONObject reqAttributes = getJSONAPIRequestPayload().getData().getAttributes();
        try{
            String resourceType = APFResources.ResourceType.APF_APP_SSO_CONFIGURATION.getResType();
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // The selected response attributes come from the stored configuration, and the full
            // directory attribute list comes from the implementation, so the client can offer
            // every attribute for mapping.
            Long configId = reqAttributes.optLong("CONFIG_ID",-1);
            Long appId = reqAttributes.optLong("APP_ID",-1);
            JSONArray data = new JSONArray();
            JSONObject samlRespData = new JSONObject();
            JSONObject samlRespAttrObj = new JSONObject();
            samlRespAttrObj.put("SELECTED_RESPONSE_ATTRIBUTES",APFSAMLHandler.getSAMLResponseAttributes(configId,appId));
            samlRespAttrObj.put("DIRECTORY_SAML_RESPONSE_ATTRIBUTES_LIST",apfApplicationImpl.getDirectoryUserAttributes());
            samlRespAttrObj.put("APP_ID",appId);
            samlRespData.put("type",resourceType);
            samlRespData.put("id",appId.toString());
            samlRespData.put("attributes",samlRespAttrObj);
            data.put(samlRespData);
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(data)).build();
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
            return null;
        }
    }

    //OAuth Specific Operations handled below

    public JSONAPIPayload getOAuthAdvSettings() throws Exception{
        // Follows the same shape as getSAMLResponseAttributes but for OAuth. It returns the claim
        // mapping stored for CONFIG_ID along with the directory attribute list, under APP_ID as
        // the resource id.
        JSONObject reqAttributes = getJSONAPIRequestPayload().getData().getAttributes();
        try{
            String resourceType = APFResources.ResourceType.APF_APP_OAUTH_CONFIGURATION.getResType();
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            Long configId = reqAttributes.optLong("CONFIG_ID",-1);
            Long appId = reqAttributes.optLong("APP_ID",-1);
            JSONArray data = new JSONArray();
           JSONObject oauthModelData = new JSONObject();
            oauthModelData.put("type",resourceType);
            oauthModelData.put("id",appId.toString());
            JSONObject eachDirOAuthConf = new JSONObject();
            eachDirOAuthConf.put("CLAIM_ATTRIBUTES", APFOAuthHandler.getOAuthClaimAttributes(configId));
            eachDirOAuthConf.put("DIRECTORY_ATTRIBUTES_LIST",apfApplicationImpl.getDirectoryUserAttributes());
            eachDirOAuthConf.put("APP_ID",appId);
            oauthModelData.put("attributes",eachDirOAuthConf);
            data.put(oauthModelData);
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(data)).build();
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
            return null;
        }
    }

    /**
     * Replaces the SAML response-attribute mapping of CONFIG_ID only when
     * SELECTED_RESPONSE_ATTRIBUTES is sent. Omitting it leaves the mapping unchanged. The method
     * returns null whether it succeeds or fails.
     */
    public JSONAPIPayload updateSAMLResponseAttributes(){
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        try {
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            Long appConfigId = attributes.getLong("CONFIG_ID");
            if (attributes.has("SELECTED_RESPONSE_ATTRIBUTES")) {
                // Existing mappings are flushed before the new list is stored. If storing then
                // throws, the configuration is left with the flushed state.
                APFSAMLHandler.flushMappedSamlResponseAttribDetails(appConfigId);
                JSONArray selAttributeList = attributes.getJSONArray("SELECTED_RESPONSE_ATTRIBUTES");
                APFSAMLHandler.setSAMLResponseAttribute(appConfigId, selAttributeList);
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
        }
        return null;
    }

    /**
     * Follows the same replace flow as updateSAMLResponseAttributes, but for OAuth claim
     * attributes. Here only JSONException is caught, and other exceptions propagate to the caller.
     */
    public JSONAPIPayload updateOAuthAdvSettings() throws Exception{
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        try {
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            Long configId = attributes.getLong("CONFIG_ID");
            if (attributes.has("CLAIM_ATTRIBUTES")) {
                APFOAuthHandler.flushMappedClaimAttribDetails(configId);
                JSONArray selAttributeList = attributes.getJSONArray("CLAIM_ATTRIBUTES");
                APFOAuthHandler.setOAuthClaimAttribute(configId, selAttributeList);
            }
        }
        catch (JSONException e){
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
        }
        return null;
    }

    // Access Manager operation handled below

    public static JSONObject getAMApplicationsTemplates(JSONObject request){
        // Passes the request to the implementation's getApplicationsTemplates. The method returns
        // null in both the success and the failure path.
        try{
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            apfApplicationImpl.getApplicationsTemplates(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting selected application templates :: "+e.getMessage(),e);
        }
        return null;
    }

    /**
     * The implementation's provisioned-application array is wrapped into a resource object. A
     * failure is logged and gives null.
     */
    public static JSONObject getAMConfiguredApplications(JSONObject request){
        JSONArray response = new JSONArray();
        try{
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            response = apfApplicationImpl.getAMProvisionedApps();
            return JSONAPIUtil.getResourceObject(response);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error while getting configured application for provisioning: "+e.getMessage(),e);
            return null;
        }
    }

    /**
     * Delegates the access-management request unchanged to the implementation and returns its
     * answer, or null on exception.
     */
    public static JSONObject initiateAccessMgmtTask(JSONObject request){
        try{
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            return apfApplicationImpl.initiateAccessMgmtTask(request);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error while getting configured application for provisioning: "+e.getMessage(),e);
            return null;
        }
    }

    /**
     * The stored ticketing-tool configuration becomes an application-configuration resource
     * without an id. A failure is logged and gives null.
     */
    public static JSONAPIPayload getPrevTicketingToolConfiguration(){
        try{
            JSONObject respAttrs = APFTicketingToolHandler.getPrevTicketingToolConfiguration(true);
            JSONAPIResource data = new JSONAPIResource(APFResources.ResourceType.APPLICATION_CONFIGURATION.getResType(), respAttrs);
            return new JSONAPIPayload.Builder().setData(data).build();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error while getting previous ticketing tool configuration: "+e.getMessage(),e);
            return null;
        }
    }
}
