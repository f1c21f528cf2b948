/*
 * Runs the application-integration operations as static methods. Each takes a JSON request object
 * and returns a JSON response, mostly by passing the request to a handler class and wrapping the
 * result with JSONAPIUtil. Nearly every method catches its exceptions, logs them, and returns
 * null, an empty object or an error envelope instead of throwing. Behaviour that varies by
 * deployment comes from the APFIntegrationInterface registered as "APF_APPLICATIONS" in
 * ObjectFactory, which is looked up again on each call. Per-module steps create each APFModules
 * row's IMPL_CLASS by reflection. Apart from the lazily built singleton, the methods share no
 * state.
 */
package com.calvodex.wsmfw.apf.integration.client;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no instance fields, so the singleton and the static methods behave the same
 * whichever way callers reach them.
 */
public class APFIntegrationAPI
{
    private static final Logger LOGGER = Logger.getLogger(APFIntegrationAPI.class.getName());

    /**
     * Created on the first getInstance call and kept for the life of the class loader; none of the
     * static methods read it.
     */
    private static APFIntegrationAPI instance = null;

    /**
     * Declared synchronized so that two threads making the first call at the same moment cannot
     * each create an instance and see different objects.
     */
    public static synchronized APFIntegrationAPI getInstance()
    {
        if(instance == null) 
        {
            instance = new APFIntegrationAPI();
        }
        return instance;
    }

    /**
     * The request is not read. The handler's category list is wrapped in a resource envelope, and
     * any failure gives null to the caller.
     */
    public static JSONObject getAppCategories(final JSONObject request)
    {
        try
        {
            return JSONAPIUtil.getResourceObject(APFAppHandler.getAppCategories());
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application categories :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The request is ignored. The handler's module list is returned wrapped as a resource, or null
     * after logging if the handler throws.
     */
    public static JSONObject getApplicationModules(final JSONObject request)
    {
        try
        {
            return JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationModules());
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while getting application modules :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Same pattern as getApplicationModules: the request is ignored, the capability list is
     * wrapped as a resource, and null is returned on any exception.
     */
    public static JSONObject getApplicationCapabilities(final JSONObject request)
    {
        try
        {
            return JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationCapabilities());
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while getting application modules :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Takes no input from the request. The handler result is wrapped with getResourceObject, and
     * null comes back if building it fails.
     */
    public static JSONObject getApplicationLHS(final JSONObject request)
    {
        try
        {
            return JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationLHS());
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while getting application LHS :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Unlike the list getters above, this passes the whole request to the handler and returns its
     * response as is, with no resource wrapping.
     */
    public static JSONObject getApplicationDetails(final JSONObject request)
    {
        try
        {
            return APFAppHandler.getApplications(request);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting applications :: " + e.getMessage(), e);
            return null;
        }
    }
    /**
     * Serves two kinds of lookup, chosen by whether FIELD_ID is present: the whole form's fields,
     * or the data behind one field. APP_ID is required in both cases; if it is missing, getLong
     * throws and the method returns null.
     */
    public static JSONObject getApplicationUIFields(final JSONObject request)
    {
        try
        {
              // A value of -1 here and for FIELD_ID, MODULE_ID and APP_AUTH_CREDENTIAL_TYPE_ID
              // marks "not given", because optLong falls back to it when the key is absent.
              final Long credentialId = request.optLong("SELECTED_CONNECTION_ID", -1);
              final Long fieldId = request.optLong("FIELD_ID", -1);
              // Example: a request {APP_ID: 5, TYPE: "x"} without FIELD_ID takes this branch, and
              // the handler's result is returned unwrapped, with NEXT_PAGE_DETAILS defaulting to
              // an empty array.
              if (fieldId == -1) {
                  return APFAppHandler.getApplicationUIFields(request.getLong("APP_ID"), request.getString("TYPE"), request.optLong("MODULE_ID", -1), credentialId, request.optLong("APP_AUTH_CREDENTIAL_TYPE_ID", -1), request.optJSONArray("NEXT_PAGE_DETAILS", new JSONArray()));
              }
              // optLong without a default gives 0 when FIELD_TYPE is absent, so a missing field
              // type reaches the handler as 0, not as -1.
              final Long fieldType = request.optLong("FIELD_TYPE");
              final JSONObject fields = request.optJSONObject("FIELDS", new JSONObject());
              // In this branch the field data is wrapped as a resource, and NEXT_PAGE_DETAILS
              // defaults to null rather than to the empty array used in the form branch.
              return JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationUIFieldData(request.getLong("APP_ID"), credentialId, fieldId, fieldType, fields, request.optJSONArray("NEXT_PAGE_DETAILS", null)));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application UI fields :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * APP_ID and TYPE are required: getLong and getString throw JSONException when either is
     * missing, and the catch turns that into null. MODULE_ID defaults to -1.
     */
    public static JSONObject getApplicationSectionUIFields(final JSONObject request)
    {
        try
        {
            return JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationSectionUIFields(request.getLong("APP_ID"), request.getString("TYPE"), request.optLong("MODULE_ID", -1)));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application section UI fields :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * optLong("APP_ID") yields 0 when the key is absent, so a request without an app id still
     * reaches the handler, with 0 as the id.
     */
    public static JSONObject getAppConnectionTypes(final JSONObject request)
    {
        try
        {
            return APFCredentialModuleHandler.getSupportedConnectionTypes(request.optLong("APP_ID"), null);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application connection Types :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Passes the raw request to the credential module handler and returns its response unchanged;
     * null after logging on failure.
     */
    public static JSONObject getConfiguredConnections(final JSONObject request)
    {
        try
        {
            return APFCredentialModuleHandler.getConfiguredConnections(request);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Configured Connections :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the handler's connection data for the request as given. Errors are logged and
     * reported to the caller as null.
     */
    public static JSONObject getConnection(final JSONObject request)
    {
        try
        {
            return APFCredentialModuleHandler.getConnectionData(request);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Configured Connections :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Expects a body shaped {data: {attributes: {...}}}. Only the attributes object reaches the
     * handler, and a missing data or attributes key ends in null.
     */
    public static JSONObject createNewCredentialEntry(final JSONObject request)
    {
        try
        {
            JSONObject data = request.getJSONObject("data");
            return APFCredentialModuleHandler.createNewCredentialEntry(data.getJSONObject("attributes"), null);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while Creating New Connection Entry :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Unlike createNewCredentialEntry, the whole request goes to the handler here, not just
     * data.attributes.
     */
    public static JSONObject modifyCredentialEntry(final JSONObject request)
    {
        try
        {
            return APFCredentialModuleHandler.modifyCredentialEntry(request, null);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while Modifying New Connection Entry :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Works in two modes. If CLEAR_STATE is present, whatever its value, the stored OAuth state
     * for STATE_ID is deleted and only IS_STATE_CLEARED is returned. Otherwise it reports whether
     * that state has been authorized, together with the connection it belongs to.
     */
    public static JSONObject getCredentialStatus(final JSONObject request)
    {
        try
        {
            JSONObject response = new JSONObject();
            if(request.has("CLEAR_STATE"))
            {
                JSONObject resp = new JSONObject();
                Boolean isCleared = Oath2CredentialHandler.deleteOAuthState(request.getLong("STATE_ID"));
                resp.put("IS_STATE_CLEARED", isCleared);
                return resp;
            }
            // The state record holds AUTH_DETAILS as a JSON string, which the next line parses
            // into an object.
            JSONObject stateObject = CredentialHandler.getOauthCredentialStatus(request.getLong("STATE_ID"));
            JSONObject authDetails = new JSONObject(stateObject.getString("AUTH_DETAILS"));
            // If the stored auth details hold an errors entry, they are returned to the caller as
            // they stand, in place of the normal response.
            if(authDetails.has("errors")) {
                return authDetails;
            }
            boolean isAuthorized = stateObject.getBoolean("IS_AUTHORIZED");
            // The credential id is looked up by the AUTH_CREDENTIAL_NAME saved with the state, so
            // the CONNECTION returned is the one that started this authorization.
            Long credentialId = APFCredentialUtil.getAuthCredentialId(authDetails.getString("AUTH_CREDENTIAL_NAME"));
            response.put("IS_AUTHORIZED", isAuthorized);
            response.put("CONNECTION", APFCredentialModuleHandler.getConnectionData(credentialId));
            return response;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while getting Authorization Status for the Credential :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the result of the handler's validateTFAResponse for the whole request; exceptions
     * are logged and turned into null.
     */
    public static JSONObject createTFACredentialEntry(final JSONObject request)
    {
        try
        {
            return APFCredentialModuleHandler.validateTFAResponse(request);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while getting Authorization Status for the Credential :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * The response object is created before the try block, so the caller always gets a non-null
     * object. After a failure it holds whatever the handler had put into it before the exception.
     */
    public static JSONObject credentialAction(final JSONObject request)
    {
        JSONObject response = new JSONObject();
        try
        {
            // the handler fills the response object
            APFCredentialModuleHandler.credentialAction(request, response);
            return response;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while checking connection status for the Credential :: "+e.getMessage(), e);
        }
        return response;
    }

    /**
     * Removal is done entirely by the handler's destroyCredential, whose response is returned;
     * failures are logged and give null.
     */
    public static JSONObject deleteCredential(final JSONObject request)
    {
        try
        {
            return APFCredentialModuleHandler.destroyCredential(request);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting Credential :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Only validates the general settings; nothing is saved here. The result is an empty object
     * when every check passes, or an error envelope listing each failed check.
     */
    public static JSONObject saveApplicationGeneralSettings(final JSONObject request)
    {
       JSONObject resp = new JSONObject();
       JSONArray errorsArray = new JSONArray();
        try
        {
            String appName = request.optString("APP_CONFIG_NAME", "").trim();
            boolean isUpdateConfig = request.optBoolean("IS_UPDATE_CONFIG", false);
            // A blank name (after trimming) is an error only when creating. When IS_UPDATE_CONFIG
            // is true, both name checks are skipped.
            if(appName.equalsIgnoreCase("") && !isUpdateConfig) {
                errorsArray.put(JSONAPIUtil.getErrorObject("Please enter the valid application name."));
            } else {
                // The second argument is null here, where updateAPFAppConfigDetails passes the id
                // of the configuration being edited.
                if(APFAppHandler.isApplicationNameExists(appName, null) && !isUpdateConfig) {
                    errorsArray.put(JSONAPIUtil.getErrorObject("Application Name already Exists."));
                }
            }
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // The domain is checked only when the registered implementation asks for it and the
            // request carries DOMAIN_NAME. Example: with the check enabled, a request without
            // DOMAIN_NAME adds no error.
            if (integrationImpl.checkDomainNameValidation() && request.has("DOMAIN_NAME") && !CommonUtil.isValidDomainName(request.optString("DOMAIN_NAME", null))) {
                errorsArray.put(JSONAPIUtil.getErrorObject("appfw.applications.edit_view.enter_valid_domain"));
            }
            // All error entries are collected first and then returned together in one envelope, so
            // the caller sees every failed check at once.
            resp = (errorsArray.length() > 0) ? JSONAPIUtil.getErrorObject(errorsArray) : resp;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while saving application general settings :: " + e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Reads the body in the {data: {attributes: ...}} shape and wraps what the handler returns for
     * those attributes as a resource.
     */
    public static JSONObject saveApplicationConfiguration(final JSONObject request)
    {
        try
        {
            JSONObject data = request.getJSONObject("data");
            return JSONAPIUtil.getResourceObject(APFAppHandler.saveApplicationConfiguration(data.getJSONObject("attributes")));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while saving application configuration :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The request goes to the handler unchanged and its response is returned as is; null if it
     * throws.
     */
    public static JSONObject getApplicationConfigurations(final JSONObject request)
    {
        try
        {
            return APFAppHandler.getApplicationConfigurations(request);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting applications :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Lists configurations one page at a time; PAGE_SIZE defaults to 25 and PAGE_NUMBER to 1. The
     * handler fills data and meta in place, and IS_HTTPS_ENABLED is then added to meta so the
     * listing also shows whether the access URL uses HTTPS.
     */
    public static JSONObject getAPFAppConfigDetails(final JSONObject request) throws Exception
    {
        try
        {
            JSONArray data = new JSONArray();
            JSONObject meta = new JSONObject();
            // When absent, STATUS defaults to an empty string, IS_SSO to false, and SEARCH and
            // SORT_DETAILS to null.
            APFAppConfigurationHandler.getAllAppConfigDetails(data, meta, request.optInt("PAGE_SIZE", 25), request.optInt("PAGE_NUMBER", 1), request.optJSONObject("SEARCH"), request.optJSONObject("SORT_DETAILS"), request.optString("STATUS"), request.optBoolean("IS_SSO"));
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            meta.put("IS_HTTPS_ENABLED", integrationImpl.isHttpsEnabledInAccessUrl());
            return JSONAPIUtil.getResourceObject(data, meta);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application configuration details :: "+e.getMessage(), e);
            return null;
        }
    }

    /**
     * The configuration id comes from data.id. A missing data object or id is logged and reported
     * as null, not thrown.
     */
    public static JSONObject getAPFAppConfiguration(final JSONObject request) throws Exception
    {
        try
        {
            JSONObject data = request.getJSONObject("data");
            return JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(data.getLong("id")));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application configuration :: "+e.getMessage(), e);
            return null;
        }
    }

    /**
     * APP_NAME is optional, but APP_CONFIG_ID is required and is passed to the handler as a
     * string. On failure the empty object created first is returned.
     */
    public static JSONObject renewCertDetails(final JSONObject request)
    {
        JSONObject renewCertificateResponse = new JSONObject();
        try
        {
            String appName = request.optString("APP_NAME", null);
            String appConfigId = String.valueOf(request.getLong("APP_CONFIG_ID"));
            renewCertificateResponse = APFSAMLHandler.renewCertificate(appName, appConfigId);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while renewing certificate details :: " + e.getMessage(), e);
        }
        return renewCertificateResponse;
    }

    /**
     * Collects IDP configuration details by letting each relevant module add its entries to one
     * shared idpDetails object. An app name starting with "custom_saml" uses the custom-app module
     * set; otherwise the modules come from the request's MODULES and APP_ID. If any module throws,
     * the loop stops and the details gathered so far are returned.
     */
    public static JSONObject getIDPConfigDetails(final JSONObject request)
    {
        JSONObject idpDetails = new JSONObject();
        try
        {
            String appName = request.optString("APP_NAME", null);
            JSONArray enabledModules = new JSONArray();
            Iterator<Row> modulesItr = null;
            // The custom path reads no MODULES or APP_ID from the request, so only APP_NAME is
            // needed for it.
            if(appName.startsWith("custom_saml")) {
                DataObject modulesDO = APFAppHandler.getCustomAppModules();
                modulesItr = modulesDO.getRows("APFModules");
            } else {
                enabledModules = request.getJSONArray("MODULES");
                Long appId = request.getLong("APP_ID");
                DataObject modulesDO = APFAppHandler.getAppModulesDO(appId, enabledModules);
                modulesItr = modulesDO.getRows("APFModules");
            }
            while (modulesItr.hasNext())
            {
                Row moduleRow = modulesItr.next();
                // A new module object is built by reflection for each row, which needs IMPL_CLASS
                // to name a class with a public no-argument constructor that implements
                // APFModuleInterface.
                APFModuleInterface appModuleInterface = (APFModuleInterface) (Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance());
                // Modules write into the same idpDetails object in row order, so a later module
                // setting the same key replaces the earlier value.
                appModuleInterface.getIDPConfigDetails(request, idpDetails);
            }
        } catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting IDP configuration details :: " + e.getMessage(), e);
        }
        return idpDetails;
    }

    /**
     * Returns the parsed SP metadata itself on success, or an object whose errors array holds the
     * invalid-metafile key. If parsing throws, the empty object is returned.
     */
    public static JSONObject parseSPMetadata(JSONObject request)
    {
        JSONObject resp = new JSONObject();
        JSONArray errorsArray = new JSONArray();
        try
        {
            String sp_metadata = request.optString("SP_METADATA", null);
            JSONObject parsedSPmetadata = APFSSOSAMLMetaDataUtil.parseSPMetadataFile(sp_metadata);
            // A null result and an empty object are both treated as invalid metadata.
            if(parsedSPmetadata == null || parsedSPmetadata.length() == 0) {
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("idm.iamapps.app_config.status_msg.invalid_metafile"));
                resp.put("errors", errorsArray);
            } else {
                resp = parsedSPmetadata;
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Creates or updates one application configuration. The steps run in order: validate the form;
     * on update, merge in the stored properties; check the name; resolve the app id; run every
     * module's preAdd or disable; have the enabled modules validate the form; then save. Any
     * exception, including the localization keys thrown below, becomes an error envelope built
     * from its message.
     */
    public static JSONObject updateAPFAppConfigDetails(final JSONObject request) throws Exception
    {
        JSONArray errorsArray = new JSONArray();
        try
        {
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            // APPLICATION_NAME mirrors APP_CONFIG_NAME. A null value from org.json's put removes
            // the key, so it is set only when a name is sent.
            attributes.put("APPLICATION_NAME", attributes.optString("APP_CONFIG_NAME", null));
            // The presence of data.id alone decides between update and create.
            boolean isUpdateConfig = data.has("id");

            JSONObject appData = new JSONObject();
            // Parsing the attributes' string form gives configParams its own copy, so later puts
            // and merges do not change attributes, which is still read for the name and icons.
            JSONObject configParams = new JSONObject(attributes.toString());
            // On create the value is null, so org.json leaves APP_CONFIG_ID out of configParams.
            configParams.put("APP_CONFIG_ID", isUpdateConfig ? data.getLong("id") : null);
            boolean hasModuleEdited = false;
            // Validation runs before any stored data is read. Mandatory fields are checked before
            // capabilities, so only the first failing check is reported.
            APFApplicationValidationHandler handler = new APFApplicationValidationHandler(configParams, isUpdateConfig);
            {
                if(!handler.isMandatoryFieldsPresent()) {
                    throw new Exception("appfw.applications.form_fill.mandatory_fields");
               } else if(!handler.isCapabilityValid()) {
                    throw new Exception("appfw.applications.form_fill.capabilities");
               }
            }
            if(isUpdateConfig) {
                appData.put("APP_CONFIG_ID", data.getLong("id"));
                configParams.put("IS_UPDATE_CONFIG", true);
                // True only when the update resends MODULES. Later this decides whether modules
                // not in the list are disabled; on create it stays false.
                hasModuleEdited = configParams.has("MODULES");
                JSONObject oldConfigProps = APFAppHandler.getConfigProps(data.getLong("id"));
                // Uses the resent module list when there is one, otherwise the stored MODULES, so
                // an update that leaves modules out keeps the current set.
                JSONArray enabledModules = configParams.has("MODULES") ? configParams.getJSONArray("MODULES") : oldConfigProps.getJSONArray("MODULES");
                List<String> moduleReplaceableParams = new ArrayList<>();
                // The app id is taken from the stored configuration, not from the request, because
                // relationships are only read further down.
                DataObject modulesDO = APFAppHandler.getAppModulesDO(APFAppHandler.getAppIdFromAppConfigId(data.getLong("id")), enabledModules);
                Iterator<Row> modulesItr = modulesDO.getRows("APFModules");
                while (modulesItr.hasNext())
                {
                    Row moduleRow = modulesItr.next();
                    APFModuleInterface appModuleInterface = (APFModuleInterface) (Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance());
                    // Each enabled module adds to moduleReplaceableParams the keys it reports
                    // through getDefaultConfigParams. The merge below does not carry those keys
                    // over from the stored properties.
                    appModuleInterface.getDefaultConfigParams(moduleReplaceableParams);
                }
                // carry over old values that are neither sent again nor reset by an enabled module
                Iterator it = oldConfigProps.keys();
                while(it.hasNext()){
                    String key = (String) it.next();
                    // Example: stored {A: 1, B: 2, C: 3}, request {A: 9}, and a module lists C.
                    // The result is A = 9 from the request, B = 2 carried over, and C left out.
                    if(!configParams.has(key) && !moduleReplaceableParams.contains(key))
                        configParams.put(key, oldConfigProps.get(key));
                }
            }
            // The name is checked only when the request sends it. Length is tested before
            // uniqueness, and the limit is 250 characters.
            if (attributes.has("APP_CONFIG_NAME"))
            {
                if(attributes.getString("APP_CONFIG_NAME").length() > 250) {
                    throw new Exception("appfw.applications.edit_view.app_name_exceeds_max_length");
                }
                else if(APFAppHandler.isApplicationNameExists(configParams.optString("APP_CONFIG_NAME", null), appData.optLong("APP_CONFIG_ID"))) {
                    throw new Exception("appfw.applications.edit_view.app_name_alredy_exsits");
                }
            }
            boolean isCustomApp = configParams.optBoolean("IS_CUSTOM_APP", Boolean.FALSE);
            Long appId = -1L;
            // The app id is taken from relationships.app.data.id if present. Otherwise, for an
            // update of a custom app, it comes from the stored configuration; in every other case
            // it stays -1.
            JSONObject appProps = data.has("relationships") ? data.getJSONObject("relationships").optJSONObject("app") : null;
            if (appProps != null) {
                appId = appProps.getJSONObject("data").getLong("id");
            } else if (isCustomApp && isUpdateConfig) {
                appId = (Long) APFAppHandler.getAppConfigProperty(data.getLong("id"), "APP_ID");
            }
            // putOpt adds the key only when the value is not null. APP_ID always has a value here,
            // even -1, while a missing name or description is left out.
            appData.putOpt("APP_ID", appId);
            appData.putOpt("APP_CONFIG_NAME", attributes.optString("APP_CONFIG_NAME", null));
            appData.putOpt("DESCRIPTION", attributes.optString("DESCRIPTION", null));
            // optString without a default gives an empty string, so the icon keys are always set,
            // possibly to "".
            appData.putOpt("APP_SMALL_ICON", attributes.optString("APP_SMALL_ICON"));
            appData.putOpt("APP_BIG_ICON", attributes.optString("APP_BIG_ICON"));
            configParams.putOpt("APP_ID", appData.getLong("APP_ID"));
            if (isCustomApp){
                // A custom app without a real id (for example -1 on create) is added or updated
                // through the handler first. APP_ID is then read back from configParams, so any id
                // that call stores there becomes the app id.
                if (configParams.optLong("APP_ID", -1) < 0) {
                    APFAppHandler.addOrUpdateCustomAppData(configParams, isUpdateConfig);
                }
                appId = configParams.optLong("APP_ID");
            }
            appData.put("APP_ID", appId);
            // MODULES is required at this point. A request with neither sent nor stored modules
            // fails here, and the catch reports the JSONException message as an error.
            JSONArray enabledModules = configParams.getJSONArray("MODULES");
            List enabledModulesList = JSONUtil.convertJSONArrayToList(enabledModules);
            // All modules are loaded, not just the enabled ones, so that modules dropped from an
            // edited list can be told to disable. A module counts as enabled when the string form
            // of its MODULE_ID is in the list.
            DataObject modulesDO = CommonUtil.getPersistence().get("APFModules", (Criteria) null);
            Iterator<Row> modulesItr = modulesDO.getRows("APFModules");
            while (modulesItr.hasNext())
            {
                Row moduleRow = modulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) (Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance());
                if (enabledModulesList.contains(moduleRow.get("MODULE_ID").toString())) {
                    // preAdd may change configParams. It runs for every enabled module before any
                    // validateFormDetails call, so validation sees those changes.
                    appModuleInterface.preAdd(configParams, isUpdateConfig, isCustomApp);
                } else if (hasModuleEdited) {
                    // Disabling happens only on updates that resent MODULES. Example: modules [1,
                    // 2] edited to [1] disables 2, while an update without MODULES disables
                    // nothing.
                    appModuleInterface.disable(configParams, isUpdateConfig);
                }
            }
            // Uses the app id from configParams, which for a custom app may have just been set by
            // addOrUpdateCustomAppData.
            DataObject enabledModulesDO = APFAppHandler.getAppModulesDO(configParams.getLong("APP_ID"), enabledModules);
            Iterator<Row> enabledModulesItr = enabledModulesDO.getRows("APFModules");
            while (enabledModulesItr.hasNext())
            {
                Row enbaledModuleRow = enabledModulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) (Class.forName((String) enbaledModuleRow.get("IMPL_CLASS")).newInstance());
                appModuleInterface.validateFormDetails(configParams);
            }
            // A returned id of -1 means nothing was saved, and the method returns null. Any other
            // id returns the stored configuration, read back and wrapped as a resource.
            Long configId = APFAppHandler.addOrUpdateConfigDetails(appData, configParams, isUpdateConfig);
            if(configId != -1L) {
              return JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configId));
            }
            return null;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating application configuration details :: "+e.getMessage(), e);
            String eMsg = e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getMessage();
            // The exception message becomes the error text, so a localization key thrown above,
            // such as the name-length key, reaches the caller as is.
            errorsArray.put(JSONAPIUtil.getErrorObject(e.getMessage()));
            return JSONAPIUtil.getErrorObject(errorsArray);
        }
    }

    /**
     * The handler's response for data.id is returned. If the id is missing or deletion throws, the
     * empty responseObj goes back instead of null.
     */
    public static JSONObject deleteAPFAppConfigDetails(final JSONObject request) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            Long configID = request.getJSONObject("data").getLong("id");
            return APFAppConfigurationHandler.deleteAppConfigData(configID);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting app configuration details :: "+e.getMessage(), e);
        }
        return responseObj;
    }

    /**
     * Changes a configuration's enabled state; IS_ENABLED defaults to true. Only JSONException is
     * caught here, so other exceptions from the handlers reach the caller through the throws
     * clause.
     */
    public static JSONObject setIDMAppConfigStatus(final JSONObject request) throws Exception
    {
        JSONObject resp = new JSONObject();
        try
        {
            Long configID = request.getJSONObject("data").getLong("id");
            Object isDirectoryDeletionInProgress = APFAppConfigurationHandler.getAppConfigParam(configID, "DELETE_DIRECTORY_DISABLED");
            // The stored flag is compared through its string form, so Boolean.valueOf treats only
            // a case-insensitive "true" as a deletion in progress.
            if(isDirectoryDeletionInProgress != null && Boolean.valueOf(isDirectoryDeletionInProgress.toString())){
                JSONArray errorsArray = new JSONArray();
                errorsArray.put(JSONAPIUtil.getErrorObject("apf.universal_directory.deletion.already_in_progress"));
                return JSONAPIUtil.getErrorObject(errorsArray);
            } else if(request.optBoolean("IS_ENABLED", true) && (APFSAMLHandler.isSSOConfiguredForApp(configID, false) || APFOAuthHandler.isOAuthSSOConfiguredForApp(configID, false))) {
                if (!((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).isHttpsEnabledInAccessUrl()) {
                    JSONArray errors = new JSONArray();
                    errors.put(JSONAPIUtil.getBaseErrorObject("idm.configuration.application.sso.https_enabled"));
                    resp.put("errors", errors);
                    return resp;
                }
            }
            // IS_ENABLED is read again with the same default, so the value saved matches the one
            // the SSO check used.
            boolean isUpdated = APFAppConfigurationHandler.setConfigStatus(configID, request.optBoolean("IS_ENABLED", true));
            if (!isUpdated)
            {
                JSONArray errors = new JSONArray();
                errors.put(JSONAPIUtil.getBaseErrorObject("Unable to update the application status"));
                resp.put("errors", errors);
                return resp;
            }
            return JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID));
        }
        catch (JSONException e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting application configuration status :: "+e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Chooses the entity-specific implementation from SELECTED_ENTITY. With APP_CONFIG_ID,
     * DATA_FOR picks the assigned or unassigned listing for that configuration; without it, all
     * entities are listed.
     */
    public static JSONObject getEntityConfigDetails(final JSONObject request) throws Exception
    {
        JSONObject responseData = new JSONObject();
        try
        {
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            if(request.has("APP_CONFIG_ID"))
            {
                Long configID  = request.getLong("APP_CONFIG_ID");
                String dataFor = request.optString("DATA_FOR", null);
                String entitySelected = request.optString("SELECTED_ENTITY", null);
                // The comparison ignores case. A DATA_FOR matching neither value leaves
                // responseData as the empty object.
                if(dataFor.equalsIgnoreCase("ASSIGNED_ENTITY"))
                {
                    responseData = integrationImpl.getInstanceForEntity(entitySelected).getAssignedEntityDetails(configID, request);
                }
                else if(dataFor.equalsIgnoreCase("UNASSIGNED_ENTITY"))
                {
                    responseData = integrationImpl.getInstanceForEntity(entitySelected).getUnassignedEntityDetails(configID, request);
                }
            }
            else
            {
                responseData = integrationImpl.getInstanceForEntity(request.optString("SELECTED_ENTITY", null)).getAllEntityDetails(request);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting entity configuration details :: "+ex.getMessage(), ex);
        }
        return responseData;
    }

    /**
     * The handler reports problems by adding to errorsArray rather than by throwing. A non-empty
     * array makes the response an error envelope; otherwise the updated configuration is returned.
     */
    public static JSONObject assignEntitiesToApp(final JSONObject request) throws Exception
    {
        try
        {
          JSONArray errorsArray = new JSONArray();
          Long configID = request.getJSONObject("data").getLong("id");
          APFAppHandler.assignEntitiesToApp(configID, request.optString("SELECTED_ENTITY", null), request.getJSONArray("SELECTED_ENTITY_IDS"), request.optJSONObject("ADDITIONAL_ATTRIBUTES"), errorsArray);
          if (errorsArray.length() > 0)
          {
              // A generic base error is added only when the handler has not set one, so the
              // envelope holds a single base error.
              if (!APFCommonUtil.isBaseErrorObjectSet(errorsArray)) {
                 errorsArray.put(JSONAPIUtil.getBaseErrorObject("Error occurred while assigning user(s) to application."));
              }
              return JSONAPIUtil.getErrorObject(errorsArray);
          }
          return JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while assigning :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Mirrors assignEntitiesToApp for removal. The same out-parameter error array decides between
     * the error envelope and the refreshed configuration.
     */
    public static JSONObject unassignEntitiesToApp(final JSONObject request) throws Exception
    {
        try
        {
            JSONArray errorsArray = new JSONArray();
            Long configID = request.getJSONObject("data").getLong("id");
            APFAppHandler.unassignEntitiesToApp(configID, request.optString("SELECTED_ENTITY", null), request.getJSONArray("SELECTED_ENTITY_IDS"), errorsArray);
            if(errorsArray.length() > 0)
            {
                if (!APFCommonUtil.isBaseErrorObjectSet(errorsArray)) {
                   errorsArray.put(JSONAPIUtil.getBaseErrorObject("Error occurred while unassigning user(s) to application."));
                }
                return JSONAPIUtil.getErrorObject(errorsArray);
            }
            return JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while unassigning entities to application :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Assigns every entity group in SELECTED_ENTITIES, keyed by entity name, to each configuration
     * id in SELECTED_APPS. Each failure is recorded under the application's configured name. The
     * refreshed configurations are returned only when no application reported errors.
     */
    public static JSONObject assignAppsToEntities(final JSONObject request)
    {
        JSONArray appDetailsArr = new JSONArray();
        try
        {
            long totalAssignedCount = 0;
            JSONArray errorsArray = new JSONArray();
            JSONObject entityMapping = request.getJSONObject("SELECTED_ENTITIES");
            JSONArray applications = request.getJSONArray("SELECTED_APPS");
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            for(int i=0; i<applications.length(); i++)
            {
                JSONArray errors = new JSONArray();
                long appConfigID = applications.getLong(i);
                Iterator<String> itr = entityMapping.keys();
                while(itr.hasNext())
                {
                    String entityName = itr.next();
                    JSONArray entityIds = entityMapping.getJSONArray(entityName);
                    // The id array is copied through its string form for each call, so nothing the
                    // handler does to it can change the ids used for the next application.
                    APFAppHandler.assignEntitiesToApp(appConfigID, entityName, new JSONArray(entityIds.toString()), null, errors);
                    if(errors.length() > 0)
                    {
                       // The configuration row is read only to get APP_CONFIG_NAME, which names
                       // the failing application in its error entry.
                       Row appRow = (Row) DBUtil.getRowFromTable("APFAppConfig", "APP_CONFIG_ID", appConfigID);
                       errorsArray.put(JSONAPIUtil.getErrorObject((String) appRow.get("APP_CONFIG_NAME"), "Error occurred while assigning user(s) to application."));
                    }
                    totalAssignedCount +=  integrationImpl.getInstanceForEntity(entityName).getAssignedEntityCount(appConfigID);
                }
                // Each application's refreshed data is collected even after errors, but the
                // collection is returned only when errorsArray stays empty.
                appDetailsArr.put(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(appConfigID));
            }
            if(errorsArray.length() > 0)
            {
                // The base error goes after the per-application entries, so the envelope lists the
                // individual failures first.
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("Assignment operation failed for Application(s)."));
                return JSONAPIUtil.getErrorObject(errorsArray);
            }
            return JSONAPIUtil.getResourceObject(appDetailsArr);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while assigning apps to users :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Mirrors assignAppsToEntities, calling unassignEntitiesToApp for every pairing of application
     * and entity group and gathering errors per application in the same way.
     */
    public static JSONObject unassignAppsToEntities(final JSONObject request)
    {
        JSONArray appDetailsArr = new JSONArray();
        try
        {
            long totalAssignedCount = 0;
            JSONArray errorsArray = new JSONArray();
            JSONObject entityMapping = request.getJSONObject("SELECTED_ENTITIES");
            JSONArray applications = request.getJSONArray("SELECTED_APPS");
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            for(int i=0; i<applications.length(); i++)
            {
                JSONArray errors = new JSONArray();
                long appConfigID = applications.getLong(i);
                Iterator<String> itr = entityMapping.keys();
                while(itr.hasNext())
                {
                    String entityName = itr.next();
                    JSONArray entityIds = entityMapping.getJSONArray(entityName);
                    // As in assignment, each call gets its own copy of the id array.
                    APFAppHandler.unassignEntitiesToApp(appConfigID, entityName, new JSONArray(entityIds.toString()), errors);
                    if(errors.length() > 0)
                    {
                       Row appRow = (Row) DBUtil.getRowFromTable("APFAppConfig", "APP_CONFIG_ID", appConfigID);
                       errorsArray.put(JSONAPIUtil.getErrorObject((String) appRow.get("APP_CONFIG_NAME"), "Error occurred while unassigning user(s) to application."));
                    }
                    totalAssignedCount +=  integrationImpl.getInstanceForEntity(entityName).getAssignedEntityCount(appConfigID);
                }
                appDetailsArr.put(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(appConfigID));
            }
            if(errorsArray.length() > 0)
            {
                // The summary base error follows the per-application entries.
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("Unassignment operation failed for Application(s)."));
                return JSONAPIUtil.getErrorObject(errorsArray);
            }
            return JSONAPIUtil.getResourceObject(appDetailsArr);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while assigning apps to users :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns true if the text parses as either a JSON object or a JSON array. Example: "[1,2]"
     * fails as an object, succeeds as an array and gives true; "abc" fails both and gives false.
     */
    public static boolean isJSONValid(String test)
    {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                // An exception from this inner parse other than JSONException is not caught by the
                // outer catch below, because it is thrown from inside a catch block.
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while verifying the JSON string :: "+e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Builds one "current" resource of boolean flags. Each name from the implementation that
     * matches an EntityMapping constant sets that constant's default attribute to true; names that
     * match none are skipped. Two support flags from the implementation are added as well.
     */
    public static JSONObject getAvailableAssignmentModules(final JSONObject request)
    {
        JSONObject resp = new JSONObject();
        try
        {
            JSONObject attributes = new JSONObject();
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            JSONArray moduleList = integrationImpl.getAvailableAssignmentModules();
            for (int i = 0; i < moduleList.length(); i++)
            {
                String entityName = moduleList.getString(i);
                // EnumUtils.isValidEnum checks the name first, so valueOf below cannot throw for
                // an unknown entity name.
                if(EnumUtils.isValidEnum(APFAppHandler.EntityMapping.class, entityName))
                {
                    APFAppHandler.EntityMapping enumVal = APFAppHandler.EntityMapping.valueOf(entityName);
                    attributes.put(enumVal.getDefaultBooleanAttribute(), true);
                }
            }
            attributes.put("ASSIGN_POLICY_WHILE_APP_ADDITION", integrationImpl.assignPolicyWhileAppAddition());
            attributes.put("IS_BULK_ASSIGNMENT_SUPPORTED", integrationImpl.isBulkAssignmentSupported());
            // The attributes are first built into a single typed resource, then wrapped again in
            // the outer response envelope.
            resp = JSONAPIUtil.getResourceObject(JSONAPIUtil.getResourceObject(APFResources.ResourceType.APF_APP_ASSIGMENT_MODULE.getResType(), "current", attributes, null));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while fetching assignment modules :: " + e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Returns a one-element resource array holding the configuration's selected SAML response
     * attributes and the directory's user attributes. The resource id is the APP_ID, not the
     * configuration id, and both ids default to -1. Every exception is caught, and the caller then
     * gets an empty object.
     */
    public static JSONObject getSAMLResponseAttributes(final JSONObject request) throws Exception {
        try {
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            String resourceType = APFResources.ResourceType.APF_APP_SSO_CONFIGURATION.getResType();
            Long configId = request.optLong("CONFIG_ID",-1L);
            Long appId= request.optLong("APP_ID",-1L);
            JSONObject data = new JSONObject();
            JSONObject samlRespAttrObj = new JSONObject();
            samlRespAttrObj.put("SELECTED_RESPONSE_ATTRIBUTES",APFSAMLHandler.getSAMLResponseAttributes(configId, appId));
            samlRespAttrObj.put("DIRECTORY_SAML_RESPONSE_ATTRIBUTES_LIST", apfApplicationImpl.getDirectoryUserAttributes());
            samlRespAttrObj.put("APP_ID",appId);
            data.put("type",resourceType);
            data.put("id",appId);
            data.put("attributes",samlRespAttrObj);
            return JSONAPIUtil.getResourceObject(new JSONArray().put(data));
        }catch(Exception e){
                LOGGER.log(Level.SEVERE,"Exception :: ",e);
            }
        return new JSONObject();
    }

    /**
     * Has the same shape as getSAMLResponseAttributes but returns OAuth claim attributes. It has
     * no try block, so any exception reaches the caller.
     */
    public static JSONObject getOAuthAdvSettings(final JSONObject request) throws Exception {
        String resourceType = APFResources.ResourceType.APF_APP_OAUTH_CONFIGURATION.getResType();
        APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        Long configId = request.optLong("CONFIG_ID",-1L);
        Long appId = request.optLong("APP_ID",-1L);
        JSONArray data = new JSONArray();
        JSONObject oauthModelData = new JSONObject();
        oauthModelData.put("type", resourceType);
        oauthModelData.put("id", appId);
        JSONObject eachDirOAuthConf = new JSONObject();
        eachDirOAuthConf.put("CLAIM_ATTRIBUTES", APFOAuthHandler.getOAuthClaimAttributes(configId));
        eachDirOAuthConf.put("DIRECTORY_ATTRIBUTES_LIST", apfApplicationImpl.getDirectoryUserAttributes());
        eachDirOAuthConf.put("APP_ID",appId);
        oauthModelData.put("attributes", eachDirOAuthConf);
        data.put(oauthModelData);
        return JSONAPIUtil.getResourceObject(data);
    }

    /**
     * Replaces the mapped SAML response attributes: the old mappings are flushed, then the sent
     * list is stored. Without SELECTED_RESPONSE_ATTRIBUTES nothing changes. The method always
     * returns null.
     */
    public static JSONObject updateSAMLResponseAttributes(final JSONObject request){
        try{
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            Long appConfigId = attributes.getLong("CONFIG_ID");
            if(attributes.has("SELECTED_RESPONSE_ATTRIBUTES")){
                // The flush runs before the new list is read, so a failure in getJSONArray or
                // setSAMLResponseAttribute leaves the configuration with no mapped attributes.
                APFSAMLHandler.flushMappedSamlResponseAttribDetails(appConfigId);
                JSONArray selAttributeList = attributes.getJSONArray("SELECTED_RESPONSE_ATTRIBUTES");
                APFSAMLHandler.setSAMLResponseAttribute(appConfigId, selAttributeList);
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
        }
        return null;
    }

    /**
     * Replaces OAuth claim mappings in the same flush-then-set way and always returns null. Only
     * JSONException is caught; other exceptions reach the caller.
     */
    public static JSONObject updateOAuthAdvSettings(final JSONObject request) throws Exception {
        try{
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            Long configId = attributes.getLong("CONFIG_ID");
            if(attributes.has("CLAIM_ATTRIBUTES")){
                APFOAuthHandler.flushMappedClaimAttribDetails(configId);
                JSONArray selAttributeList = attributes.getJSONArray("CLAIM_ATTRIBUTES");
                APFOAuthHandler.setOAuthClaimAttribute(configId, selAttributeList);
            }
        }catch(JSONException e) {
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
        }
        return null;
    }

    /**
     * The registered implementation builds the template response from the request; null comes back
     * if it throws.
     */
    public static JSONObject getAMApplicationsTemplates(final JSONObject request)
    {
        try
        {
           APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            return apfApplicationImpl.getApplicationsTemplates(request);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while getting selected application templates :: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * The implementation's provisioned applications are wrapped as a resource array; null after
     * logging on failure.
     */
    public static JSONObject getAMConfiguredApplications(final JSONObject request){
        JSONArray response = new JSONArray();
        try
        {
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            response = apfApplicationImpl.getAMProvisionedApps();
            return JSONAPIUtil.getResourceObject(response);
        }
        catch(Exception e)
        {
           LOGGER.log(Level.SEVERE, "Error while getting configured application for provisioning: "+e.getMessage(), e);
        }
        return null;
    }

    /**
     * Passes the request to the registered implementation and returns its result, or null if it
     * throws.
     */
    public static JSONObject initiateAccessMgmtTask(final JSONObject request)
    {
        try
        {
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            return apfApplicationImpl.initiateAccessMgmtTask(request);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while getting configured application for provisioning: "+e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * The request is ignored. The handler is always called with true, and its configuration is
     * returned, or null on failure.
     */
    public static JSONObject getPrevTicketingToolConfiguration(final JSONObject request)
    {
        try
        {
            return APFTicketingToolHandler.getPrevTicketingToolConfiguration(true);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while getting previous ticketing tool configuration: "+e.getMessage(), e);
        }
        return null;
    }
}
