/*
 * Turns a ticketing tool's raw API response into a normalized "integration_data" object and stores
 * it through the APFTicketingToolAppResponseInterface implementation that ObjectFactory names
 * under TICKETING_TOOL_RESP_IMPL. Most constructors resolve the app, load that app's section of a
 * shared JSON structure file (from cache or from disk) and look up display names for its "details"
 * keys. processResponse(Object, boolean) sends arrays to eventResponseProcess, which stores one
 * record per element, and single objects to linearEventResponseProcess, which stores or updates
 * the record and returns it localized. processResponse(JSONObject, boolean) fills the shared
 * fields result and errorMessages, which getIntegrationResponse, constructAttributeFormat and
 * parseAPIProps then read. One instance must therefore handle one response at a time.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool.processor;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.acf.api.attribute.APFAttributeHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFTicketingToolHandler;
import com.calvodex.wsmfw.apf.module.ticketingtool.interfaces.APFTicketingToolAppResponseInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APFTicketingAppResponseProcessor {

    protected static final Logger LOGGER = Logger.getLogger(APFTicketingAppResponseProcessor.class.getName());

    /**
     * Set only by the appConfigId constructors. constructAttributeFormat uses it to fetch
     * credentials and tool configuration.
     */
    protected Long appConfigId;

    /**
     * Upper-cased to select this app's section of the structure file, and sent as integration_tool
     * on stored records.
     */
    protected String appName;

    /**
     * Entity name passed to the attribute lookup that resolves display names.
     */
    protected final String entityName = "ticket";

    /**
     * Index into errorMessages used when no attribute matched. 0 selects the first
     * period-separated fragment.
     */
    protected int initialIndex = 0 ;

    protected Long appId;

    /**
     * Together with docId, it becomes ALERT_ID and TICKET_DOC_ID in updateOrIndexData.
     */
    protected String objectId;

    protected String docId;

    protected File file;

    /**
     * This app's section of the structure file. The code reads its "details", "api_props" and
     * "additional_props" entries.
     */
    protected JSONObject responseAttributes;

    /**
     * Maps each response attribute key to the key name used in output. Iteration over it decides
     * which attributes appear in details.
     */
    protected JSONObject detailsAttributes;

    /**
     * Response key to display name. Wherever a key is missing, the raw key is shown instead.
     */
    protected HashMap<String, Object> displayKeys = new HashMap();

    /**
     * The CONTENT object of the response being processed. Each call to processResponse(JSONObject,
     * boolean) overwrites it.
     */
    protected JSONObject result;

    /**
     * ERROR_MESSAGE split on periods, so "A. B" becomes ["A", " B"]. It is null when the response
     * has no ERROR_MESSAGE.
     */
    protected String[] errorMessages;

    /**
     * When true, linearEventResponseProcess updates an existing record instead of adding a new
     * one.
     */
    protected boolean isUpdate;

    /**
     * Expected to hold "user_id" (Long), "locale" (Locale) and "timezone" (TimeZone). When it is
     * null or lacks user_id, parseAPIProps skips time formatting.
     */
    protected JSONObject requestForTimeFormat;

    public APFTicketingAppResponseProcessor() {
    }

    /**
     * Resolves the app by id, so appConfigId stays null. appName must be assigned before
     * getFileObject because it selects the section, and file must be assigned before getFileObject
     * because a cache miss reads it.
     */
    public APFTicketingAppResponseProcessor(Long appId, JSONObject requestForTimeFormat) {
        this.appName = APFAppHandler.getAppDetails(appId, "APP_NAME").toString();
        this.appId = appId;
        this.file = getTicketResponseFile();
        this.responseAttributes = getFileObject();
        this.detailsAttributes = responseAttributes.getJSONObject("details");
        this.displayKeys = APFAttributeHandler.getAttributesProperties(this.appId, entityName, detailsAttributes.keySet().toArray(), "DISPLAY_NAME");
        this.requestForTimeFormat = requestForTimeFormat;
    }

    protected APFTicketingAppResponseProcessor(Long appConfigId, boolean isUpdate) {
        this(appConfigId, null, null, isUpdate);
    }

    /**
     * Same loading sequence as the appId constructor, but the app name and app id are derived from
     * the app configuration id.
     */
    protected APFTicketingAppResponseProcessor(Long appConfigId, String objectId, JSONObject requestForTimeFormat, boolean isUpdate) {
        this.appConfigId = appConfigId;
        this.appName = APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME").toString();
        this.appId = APFAppHandler.getAppIdFromAppConfigId(this.appConfigId);
        this.objectId = objectId;
        this.isUpdate = isUpdate;
        this.file = getTicketResponseFile();
        this.responseAttributes = getFileObject();
        this.detailsAttributes = responseAttributes.getJSONObject("details");
        this.displayKeys = APFAttributeHandler.getAttributesProperties(this.appId, entityName, detailsAttributes.keySet().toArray(), "DISPLAY_NAME");
        this.requestForTimeFormat = requestForTimeFormat;
    }

    /**
     * Loads no structure: appName, responseAttributes, detailsAttributes and appConfigId stay
     * null. Only methods that need just objectId and docId, such as updateOrIndexData, can run on
     * such an instance.
     */
    protected APFTicketingAppResponseProcessor(String objectId, String docId, boolean isUpdate) {
        this.objectId = objectId;
        this.docId = docId;
        this.isUpdate = isUpdate;
    }

    protected APFTicketingAppResponseProcessor(Long appConfigId, String objectId, String docId, JSONObject requestForTimeFormat, boolean isUpdate) {
        this.appConfigId = appConfigId;
        this.appName = APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME").toString();
        this.appId = APFAppHandler.getAppIdFromAppConfigId(this.appConfigId);
        this.objectId = objectId;
        this.docId = docId;
        this.isUpdate = isUpdate;
        this.file = getTicketResponseFile();
        this.responseAttributes = getFileObject();
        this.detailsAttributes = responseAttributes.getJSONObject("details");
        this.displayKeys = APFAttributeHandler.getAttributesProperties(this.appId, entityName, detailsAttributes.keySet().toArray(), "DISPLAY_NAME");
        this.requestForTimeFormat = requestForTimeFormat;
    }

    public static APFTicketingAppResponseProcessor getInstance(Long appConfigId, boolean isUpdate) {
        return new APFTicketingAppResponseProcessor(appConfigId, isUpdate);
    }

    public static APFTicketingAppResponseProcessor getInstance(String objectId, String docId, boolean isUpdate){
                return new APFTicketingAppResponseProcessor(objectId, docId, isUpdate);
    }

    /**
     * A null docId selects the constructor that leaves docId unset. Either way the structure is
     * loaded.
     */
    public static APFTicketingAppResponseProcessor getInstance(Long appConfigId, String objectId, String docId, JSONObject requestForTimeFormat, boolean isUpdate) {
        if (docId == null) {
            return new APFTicketingAppResponseProcessor(appConfigId, objectId, requestForTimeFormat, isUpdate);
        }
        else {
            return new APFTicketingAppResponseProcessor(appConfigId, objectId, docId, requestForTimeFormat, isUpdate);
        }
    }

    public static APFTicketingAppResponseProcessor getInstance(Long appId, JSONObject requestForTimeFormat) {
        return new APFTicketingAppResponseProcessor(appId, requestForTimeFormat);
    }

    /**
     * Builds server.home/conf/adsf/appfw/applications/ticketingtool/TicketResponseStructure.json.
     * If the server.home property is unset, concat on null throws and is caught, and a File with
     * an empty path is returned.
     */
    public File getTicketResponseFile() {
        String filePath = null;
        try {
            String currentDir = System.getProperty("server.home");
            filePath = currentDir.concat(File.separator + "conf" + File.separator + "adsf" + File.separator + "appfw" + File.separator + "applications" + File.separator + "ticketingtool" + File.separator + "TicketResponseStructure.json");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting the file:: " + System.currentTimeMillis());
        }
        return new File(filePath != null ? filePath : "");
    } 

    /**
     * The cache holds the whole file as one string, and every call re-parses it. If this app has
     * no section, getJSONObject throws, the error is logged and an empty object is returned. The
     * constructors then fail on the missing "details".
     */
    public JSONObject getFileObject() {
        JSONObject fileObject = new JSONObject();
        try {
            // The parsed structure file is cached for all ticketing apps; each app reads its own section
            Object fileObjectValue = CacheHandler.get("TICKETING_TOOL_RESPONSE_STRUCTURES", false, false, true);
            if (fileObjectValue != null) {
                JSONObject fileRespObject = new JSONObject(fileObjectValue.toString());
                fileObject = fileRespObject.getJSONObject(appName.toUpperCase());
            } else {
                try (InputStream inputStream = new FileInputStream(file)) {
                    JSONTokener tokener = new JSONTokener(new InputStreamReader(inputStream));
                    JSONObject fileRespObject = new JSONObject(tokener);
                    // The whole file is cached before this app's section is read, so the cache is
                    // filled even when the section turns out to be missing.
                    CacheHandler.put("TICKETING_TOOL_RESPONSE_STRUCTURES", fileRespObject.toString(), null, false, false, true);
                    fileObject = fileRespObject.getJSONObject(appName.toUpperCase());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting the response structure from the file:: " + System.currentTimeMillis());
        }
        return fileObject;
    }

    /**
     * For an array (isEvent true), results are stored but not returned, so an empty object comes
     * back. Arrays are processed non-linearly, single objects linearly.
     */
    public JSONObject processResponse(Object response, boolean isEvent)
    {
        JSONObject resp = new JSONObject();
        if(isEvent)
        {
            eventResponseProcess((JSONArray)response,Boolean.FALSE);
        }
        else{
            resp = linearEventResponseProcess((JSONObject)response,Boolean.TRUE);
        }
        return resp;
    }
    /**
     * Casts REQUEST_ID to String, so a non-string id throws. Because the try encloses the whole
     * loop, any exception stops the remaining elements, and the storage instance is closed exactly
     * once in finally.
     */
    public void eventResponseProcess(JSONArray response, boolean isLinear) {
        APFTicketingToolAppResponseInterface ticketingToolAppResponseInterface = null;
        try {
            ticketingToolAppResponseInterface = (APFTicketingToolAppResponseInterface) Class.forName(ObjectFactory.getImplClass("TICKETING_TOOL_RESP_IMPL")).newInstance();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject responseObject = response.getJSONObject(i);
                    String uniqueId = (String) responseObject.get("REQUEST_ID");
                    // The argument's static type is JSONObject, so this calls the JSONObject
                    // overload rather than the dispatcher.
                    JSONObject productResponse = processResponse(responseObject,isLinear);
                    JSONObject requestBody = new JSONObject();
                    requestBody.put("alert_id", uniqueId);
                    requestBody.put("integration_tool", appName);
                    requestBody.put("integration_type", "TICKETING_TOOL");
                    // Records are stored with integration_data as a JSON string rather than an
                    // object.
                    productResponse.put("integration_data", productResponse.get("integration_data").toString());
                    ticketingToolAppResponseInterface.addOrIndexData(productResponse, requestBody, Boolean.FALSE);
                }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while constructing the response :: " + System.currentTimeMillis() + " [ Exception Message :: " + e.getMessage() + " ] ", e);
        } finally {
            closeResponseStorage(ticketingToolAppResponseInterface);
        }
        return;
    }

    public JSONObject linearEventResponseProcess(JSONObject response,boolean isLinear){
        JSONObject productResponse = new JSONObject();
        APFTicketingToolAppResponseInterface ticketingToolAppResponseInterface = null;
        try {
            // For an empty response, the error is returned directly. applyLocale is skipped, and
            // finally runs with a null interface, which only logs.
            if (response.length() <= 0) {
                return getErrorResponse("appfw.application.ticketing_tool.unable_to_process", isLinear);
            }
            productResponse = processResponse(response,isLinear);
            String uniqueId = response.has("REQUEST_ID") ? (String) response.get("REQUEST_ID") : null;
            // The ticket URL is read while integration_data is still an object. After the next
            // line turns it into a string, optJSONObject would find nothing.
            String resourceURL = productResponse.optJSONObject("integration_data", new JSONObject()).optString("url", null);
            productResponse.put("integration_data", productResponse.get("integration_data").toString());
           if (!isUpdate) {
                JSONObject requestBody = new JSONObject();
                requestBody.put("alert_id", uniqueId);
                requestBody.put("integration_tool", appName);
                requestBody.put("integration_type", "TICKETING_TOOL");
                ticketingToolAppResponseInterface = (APFTicketingToolAppResponseInterface) Class.forName(ObjectFactory.getImplClass("TICKETING_TOOL_RESP_IMPL")).newInstance();
                ticketingToolAppResponseInterface.addOrIndexData(productResponse, requestBody, Boolean.TRUE);
                // Caches the ticket URL under "<REQUEST_ID>_TICKET_URL" after a new record is
                // added.
                CacheHandler.put(uniqueId.toString() + "_TICKET_URL", resourceURL);
            } else {
                updateOrIndexData(productResponse);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while constructing the response for the action :: " + System.currentTimeMillis());
        } finally {
                closeResponseStorage(ticketingToolAppResponseInterface);
        }
        // Turns integration_data back into an object after storage, so the caller receives
        // structured data.
        productResponse.put("integration_data", new JSONObject(productResponse.getString("integration_data")));
        return applyLocale(productResponse);
    }

    public JSONObject processResponse(JSONObject responseObject,boolean isLinear) throws Exception {
          // A response without CONTENT is treated as empty, which leaves attributeCount at 0 and
          // yields the error response.
          result = responseObject.has("CONTENT") ? (JSONObject) responseObject.get("CONTENT") : new JSONObject();
          errorMessages = result.has("ERROR_MESSAGE") ? result.get("ERROR_MESSAGE").toString().split("\\.") : null;
          return getIntegrationResponse(isLinear);
    }
    /**
     * Example: details {"id":"ticket_id","sum":"title"} and result {"id":"42"} give the details
     * [ticket_id=42, title="-"] and attributeCount 1. Keys in api_props are counted but left out
     * here, because parseAPIProps adds them afterwards. Missing keys get "-" only when their
     * mapping is a string.
     */
    public JSONObject getIntegrationResponse(boolean isLinear) throws Exception {
        JSONObject integrationData = new JSONObject();
        JSONArray details = new JSONArray();
        Set<String> resultKeys = result.keySet();
        Set<String> apiPropKeys = new HashSet<String>();
        if (responseAttributes.has("api_props")) {
            apiPropKeys = responseAttributes.getJSONObject("api_props").keySet();
        }
        int attributeCount = 0;
        for (String key : detailsAttributes.keySet()) {
            boolean isNull = isNullValue(result, key);
            if (resultKeys.contains(key) && !isNull) {
                if (!apiPropKeys.contains(key)) {
                    details.put(constructDetailsObject(detailsAttributes.getString(key), displayKeys.containsKey(key) ? displayKeys.get(key).toString(): key, result.get(key).toString()));
                }
                attributeCount++;
            } else {
                if (detailsAttributes.get(key) instanceof String) {
                    if (!apiPropKeys.contains(key)) {
                        details.put(constructDetailsObject(detailsAttributes.getString(key), displayKeys.containsKey(key) ? displayKeys.get(key).toString(): key, "-"));
                    }

                }
            }
        }
        JSONObject productResponse = new JSONObject();
        if (attributeCount == 0) {
            // When nothing matched, the first error fragment is used. A null message falls back to
            // the default ticket-creation-failed text. This branch stores integration_data as a
            // string, while the success branch stores an object.
            JSONObject errorObject = getErrorResponse(errorMessages != null ? errorMessages[initialIndex] : null, isLinear);
            productResponse.put("integration_data", errorObject != null ? errorObject.toString() : null);
        } else {

            // Object entries are URL-style templates. For string entries, the entry's value is the
            // output key, so {"status":"ticket_status"} sets ticket_status to result.status or to
            // "-".
            JSONObject additionalProps = responseAttributes.getJSONObject("additional_props");
            for (String additionalPropsKey : additionalProps.keySet()) {
                if (additionalProps.get(additionalPropsKey) instanceof JSONObject) {
                    JSONObject propsObject = additionalProps.getJSONObject(additionalPropsKey);
                    boolean needInternalFields = propsObject.optBoolean("need_internal_fields", false);
                    String propkeys = propsObject.getString("keys");
                    String propValue = propsObject.getString("value");
                    // optString returns an empty string, not null, when "fields" is absent.
                    Object value = constructAttributeFormat(propkeys, propValue, propsObject.optString("fields"), needInternalFields);
                    integrationData.put(additionalPropsKey, value);
                } else {
                    integrationData.put(additionalProps.getString(additionalPropsKey), result.has(additionalPropsKey) ? result.get(additionalPropsKey).toString() : "-");
                }
            }
            details = parseAPIProps(details);
            integrationData.put("details", details);
            integrationData.put("tool_id", appId);
            integrationData.put("version", APFTicketingToolHandler.getTicketingToolVersion());
            productResponse.put("integration_data", integrationData);
        }

        return productResponse;
    }

    /**
     * Fills {name} placeholders: first the org fields from configuration, then the response keys
     * from result. Example: value "{host}/t/{id}", fields "host" with host "h", keys "id" with id
     * 42 gives "h/t/42". A missing value becomes an empty string.
     */
    public Object constructAttributeFormat(String keys, String value,String orgFields,boolean needInternalFields) throws Exception{
        JSONObject orgFieldProps  = new JSONObject();
        if(orgFields != null){
            if(needInternalFields){
                // With need_internal_fields, the org values come from the URL keys of the app
                // configuration's auth credential, merged with the ticketing tool configuration
                // through JSONUtil.mergeJSON.
                orgFieldProps = APFCredentialUtil.getURLKeys(APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId).getAuthCredentialId(),appConfigId);
                orgFieldProps = JSONUtil.mergeJSON(orgFieldProps , new JSONObject(APFTicketingToolHandler.getTicketingToolConfiguration(appConfigId)),true);
            }
            String[] fields = orgFields.split(",");
            for(String orgField : fields){
                String orgValue = orgFieldProps.optString(orgField, null);
                value = value.replace("{" + orgField + "}", orgValue != null ? orgValue : "");
            }
        }
        String[] keysArray = keys.split(",");
        for(int i = 0; i < keysArray.length; i++){
            Object attrValue = result.opt(keysArray[i]);
            value = value.replace("{" + keysArray[i] + "}", attrValue != null ? attrValue.toString() : "");
        }
        return value;
    }

    /**
     * Every api_props key must also appear in details with a string value, because getString is
     * called on it. Entries are added after the plain details, in api_props order.
     */
    public JSONArray parseAPIProps(JSONArray details) throws Exception {
        if (responseAttributes.has("api_props")) {
            JSONObject apiProps = responseAttributes.getJSONObject("api_props");
            for (String attrKey : apiProps.keySet()) {
                if (apiProps.getJSONObject(attrKey).has("action_props")) {
                    JSONObject actionProps = apiProps.getJSONObject(attrKey).getJSONObject("action_props");
                    // If action_props has an entry named after the output key, that entry lists
                    // response attributes to join. For example, "first,last" yields their values
                    // separated by spaces.
                    if (actionProps.has(detailsAttributes.getString(attrKey))) {
                        String[] responseAttrNames = actionProps.getString(detailsAttributes.getString(attrKey)).split(",");
                        details.put(constructDetailsObject(detailsAttributes.optString(attrKey, attrKey), displayKeys.containsKey(attrKey) ? displayKeys.get(attrKey).toString() : attrKey, joinMultipleValues(responseAttrNames, result)));
                    } else {
                        // Otherwise action_props is a lookup table: a priority "1" with
                        // {"1":"High"} gives "High". An absent or empty value gives "-".
                        Object value = getAttrValueFromResponse(actionProps, result.optString(attrKey,""));
                        details.put(constructDetailsObject(detailsAttributes.getString(attrKey), displayKeys.containsKey(attrKey) ? displayKeys.get(attrKey).toString() : attrKey, value));
                    }
                } else {
                    JSONObject timeProps =  apiProps.getJSONObject(attrKey);
                    // A missing time_conversion_format means 0, and getAppFormatTime then returns
                    // the value unchanged.
                    int timeFormat = timeProps.has("time_conversion_format") ? Integer.parseInt(timeProps.get("time_conversion_format").toString()) : 0;
                    if (requestForTimeFormat != null && requestForTimeFormat.has("user_id")) {
                        // user_id must be stored as a Long, or this cast throws.
                        Long userId = (Long) requestForTimeFormat.get("user_id");
                        Object value = result.opt(attrKey) == null || result.opt(attrKey) == JSONObject.NULL ||
                                        ((result.opt(attrKey) instanceof String) && result.getString(attrKey).isEmpty())
                                        ? "-" : result.get(attrKey);
                        Object parsedValue = value;
                        if(userId != null)
                        {
                            // The user's TIME_FORMAT is used when present. Otherwise the format is
                            // "yyyy-MM-dd HH:mm:ss".
                            String userDateFormat = PersonalizeUtil.getDateTimeFormat(userId, (Locale)requestForTimeFormat.get("locale") , TimeZone.getDefault().toString()).optString("TIME_FORMAT","yyyy-MM-dd HH:mm:ss");
                            parsedValue = getAppFormatTime(timeFormat, userId, userDateFormat, value);
                        }

                        // The raw value is kept under unix_time so it can be reformatted later
                        details.put(constructDetailsObject(detailsAttributes.getString(attrKey), displayKeys.containsKey(attrKey) ? displayKeys.get(attrKey).toString() : attrKey, parsedValue).put("unix_time", value));
                    } else {
                        Object value = getAttrValueFromResponse(result, attrKey);
                        // Without user context, the value is stored as a string both as the shown
                        // value and as unix_time.
                        details.put(constructDetailsObject(detailsAttributes.getString(attrKey), displayKeys.containsKey(attrKey) ? displayKeys.get(attrKey).toString() : attrKey, value).put("unix_time", value));
                    }

                }
            }

        }
        return details;
    }

    /**
     * The separator is added only after something has been appended. So ["first","last"] with
     * first "Ann" and last null gives "Ann ", first null and last "Smith" gives "Smith", and both
     * null gives "-".
     */
    public String joinMultipleValues(String[] responseAttrNames,JSONObject response){
        StringBuilder respValue = new StringBuilder();
        for (String responseAttrName : responseAttrNames) {
            if (respValue.length() != 0) respValue.append(" ");
            respValue.append(!isNullValue(response, responseAttrName) ? response.optString(responseAttrName, "") : "");
        }
        return respValue.length() != 0 ? respValue.toString() : "-";
    }

    /**
     * The value is passed through the resource bundle as if it were a message key, so values that
     * match bundle keys are shown translated. A null value is looked up as "-".
     */
    public static JSONObject constructDetailsObject(String keyName, String displayKey, Object value) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject detailsObject = new JSONObject();
        detailsObject.put("key", keyName);
        detailsObject.put("display_key", displayKey);
        detailsObject.put("value", rb.getString(value != null ? value.toString() : "-"));
        return detailsObject;
    }

    public static JSONObject getErrorResponse(String message) throws Exception {
        return getErrorResponse(message, true);
    }

    public static JSONObject getErrorResponseWithCode(int statusCode, String message) throws Exception {
        return getErrorResponseWithCode(statusCode, message, true);
    }

    /**
     * A null or empty message uses the default ticket-creation-failed key. For non-linear callers,
     * STATUS is dropped and only the parsed inner integration_data object is returned.
     */
    public static JSONObject getErrorResponse(String message, boolean isLinear) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject errorMessage = IncidentManagementUtil.getExceptionMessageForTicket(StringUtil.isNullOrEmpty(message) ? rb.getString("ads.incident.ember_tool_ticket_creation_failed") : rb.getString(message), null);
        if(!isLinear && errorMessage.has("STATUS")){
            errorMessage.remove("STATUS");
            errorMessage = new JSONObject(errorMessage.optString("integration_data"));
        }
        return errorMessage;
    }

    /**
     * Same as getErrorResponse but passes an explicit status code. Here the non-linear path reads
     * integration_data with getString, so a missing entry throws instead of yielding an empty
     * string.
     */
    public static JSONObject getErrorResponseWithCode(int statusCode, String message, boolean isLinear) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject errorMessage = IncidentManagementUtil.getExceptionMessageForTicket(statusCode,StringUtil.isNullOrEmpty(message) ? rb.getString("ads.incident.ember_tool_ticket_creation_failed") : rb.getString(message), null);
        if(!isLinear && errorMessage.has("STATUS")){
            errorMessage.remove("STATUS");
            errorMessage = new JSONObject(errorMessage.getString("integration_data"));
        }
        return errorMessage;
    }

    /**
     * Translates each detail's display_key. If anything fails, for example when an error response
     * has no details array, the failure is logged and the object is returned as it stands. Entries
     * translated before the failure keep their translation.
     */
    public static JSONObject applyLocale(JSONObject productResponse) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONArray details = productResponse.getJSONObject("integration_data").getJSONArray("details");
            for (int i = 0; i < details.length(); i++) {
                JSONObject detail = details.getJSONObject(i);
                detail.put("display_key", rb.getString(detail.getString("display_key")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while applying locale key :: " + System.currentTimeMillis());
        }
        return productResponse;
    }

    /**
     * Identifies the existing record with upper-case ALERT_ID and TICKET_DOC_ID, unlike the
     * lower-case alert_id used when adding. A new storage instance is created on each call.
     */
    public void updateOrIndexData(JSONObject response) throws Exception {
        JSONObject requestBody = new JSONObject();
        requestBody.put("ALERT_ID", getObjectId());
        requestBody.put("TICKET_DOC_ID", getDocId());
        APFTicketingToolAppResponseInterface ticketingToolAppResponseInterface = (APFTicketingToolAppResponseInterface) Class.forName(ObjectFactory.getImplClass("TICKETING_TOOL_RESP_IMPL")).newInstance();
        ticketingToolAppResponseInterface.updateOrIndexData(response, requestBody);
    }

    /**
     * Stores the same threshold-limit error for each id. The linear error form is used, so
     * integration_data is taken as a string from it. An exception stops the remaining ids.
     */
    public void addThresholdMessageForAlert(List<String> uniqueIds) throws Exception {
        APFTicketingToolAppResponseInterface ticketingToolAppResponseInterface = null;
        try {
            ticketingToolAppResponseInterface = (APFTicketingToolAppResponseInterface) Class.forName(ObjectFactory.getImplClass("TICKETING_TOOL_RESP_IMPL")).newInstance();
            for (String uniqueId : uniqueIds) {
                JSONObject requestBody = new JSONObject();
                requestBody.put("alert_id", uniqueId);
                requestBody.put("integration_tool", appName);
                requestBody.put("integration_type", "TICKETING_TOOL");
                JSONObject productResponse = new JSONObject();
                JSONObject errorResponse = getErrorResponse("appfw.application.ticketing_tool.threshold_limit");
                productResponse.put("integration_data", errorResponse.optString("integration_data"));
                ticketingToolAppResponseInterface.addOrIndexData(productResponse, requestBody, Boolean.FALSE);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while adding threshold message to the respective resource :: " + e.getMessage(), e);
        } finally {
                closeResponseStorage(ticketingToolAppResponseInterface);
        }
    }

    public void closeResponseStorage(APFTicketingToolAppResponseInterface ticketingToolAppResponseInterface)
    {
        if(ticketingToolAppResponseInterface!=null) {
            ticketingToolAppResponseInterface.closeIndexer();
        }
        else
        {
            LOGGER.log(Level.INFO, "Ticket storage interface instance is not defined :: " + System.currentTimeMillis());
        }
    }
    /**
     * True for an absent key, JSON null or an empty string. Values such as "0" or false count as
     * present.
     */
    public boolean isNullValue(JSONObject response, String key)
    {
        return (response.opt(key) == null || response.opt(key) == JSONObject.NULL || ((response.opt(key) instanceof String) && response.getString(key).isEmpty()));
    }

    public Object getAttrValueFromResponse(JSONObject response, String attrKey)
    {
        return !isNullValue(response,attrKey) ? response.get(attrKey).toString() : "-";
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public String getAppName() {
        return appName;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getDocId() {
        return docId;
    }

    public JSONObject getResponseAttributes() {
        return responseAttributes;
    }

    public HashMap<String, Object> getDisplayKeys() {
        return displayKeys;
    }

    // 1: ISO date-time, 2: unix time, 3: JIRA date-time; any other format returns the value unchanged
    public Object getAppFormatTime(int timeFormat, Long userId, String userDateFormat, Object value)
    {
        switch (timeFormat) {
            case 1: return getLocalTime(value.toString(), userId, userDateFormat);
            case 2: return getReadableTimeFromUnixTime(value.toString(), userId, userDateFormat);
            case 3: return convertJIRATimeToNormalTime(value.toString());
            default: return value;
        }
    }

    public String getLocalTime(String value, Long userId, String userDateFormat)
    {
        // Parses values in the pattern yyyy-MM-dd'T'HH:mm:ss, using the server's default time
        // zone.
        return IncidentManagementUtil.getLocalTime(value, "yyyy-MM-dd'T'HH:mm:ss", userId, TimeZone.getDefault(), userDateFormat );
    }

    public String getReadableTimeFromUnixTime(String value, Long userId, String userDateFormat)
    {
        // Requires requestForTimeFormat to hold a TimeZone under "timezone", or the cast fails.
        return IncidentManagementUtil.getReadableTimeFromUnixTime(value, userId, (TimeZone) requestForTimeFormat.get("timezone"), userDateFormat);
    }

    /**
     * Replaces T with a space. The fraction and offset are cut at the first "." only when both "."
     * and "+" occur, so yyyy-MM-ddTHH:mm:ss.SSS+hhmm becomes yyyy-MM-dd HH:mm:ss. A negative
     * offset keeps the fraction and the offset.
     */
    public String convertJIRATimeToNormalTime(String jiraTime)
    {
        jiraTime = jiraTime.contains("T") ? jiraTime.replace("T", " "): jiraTime;
        jiraTime = (jiraTime.contains(".") && jiraTime.contains("+")) ? jiraTime.substring(0,jiraTime.indexOf(".")): jiraTime;
        return jiraTime;
    }

    public JSONObject getDetailsAttributes() {
        return detailsAttributes;
    }

    /**
     * Re-formats previously built details from their stored unix_time values and translates every
     * display_key with the user's bundle. requestForTimeFormat must be non-null, because its
     * user_id is read first. Entries are matched by output key name.
     */
    public JSONArray parseTimeZoneFields(JSONArray details) throws Exception{
        Long userId = (Long)requestForTimeFormat.get("user_id");
        ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
        JSONObject timeZoneConversionFields = getTimeZoneConversionFields();
        for(int index = 0; index < details.length(); index++){
            JSONObject ticketField = details.getJSONObject(index);
            String fieldKey = ticketField.optString("key");
            if(timeZoneConversionFields.has(fieldKey) && requestForTimeFormat != null && requestForTimeFormat.has("user_id"))
            {
                // unix_time must exist on every entry whose key is a time field, or get throws.
                Object value = ticketField.get("unix_time");
                if(userId != null)
                {
                    String userDateFormat = PersonalizeUtil.getDateTimeFormat(userId, (Locale)requestForTimeFormat.get("locale") , TimeZone.getDefault().toString()).optString("TIME_FORMAT","yyyy-MM-dd HH:mm:ss");
                    value = getAppFormatTime(timeZoneConversionFields.getInt(fieldKey), userId, userDateFormat, value);
                    ticketField.put("value", value);
                }
            }
            ticketField.put("display_key", rb.getString(ticketField.getString("display_key")));
       }
        return details;
    }

    /**
     * Maps each time field's output key name, taken from detailsAttributes, to its
     * time_conversion_format code. parseTimeZoneFields matches entries by that name.
     */
    public JSONObject getTimeZoneConversionFields() throws Exception{
        JSONObject timeZoneConversionFields = new JSONObject();
        if(responseAttributes.has("api_props"))
        {
            JSONObject apiProps = responseAttributes.getJSONObject("api_props");
            for (String attrKey : apiProps.keySet())
            {
                JSONObject attrProps =  apiProps.getJSONObject(attrKey);
                if(attrProps.has("time_conversion_format")){
                    timeZoneConversionFields.put(detailsAttributes.getString(attrKey), attrProps.getInt("time_conversion_format"));
                }
            }
        }
        return timeZoneConversionFields;
    }
}
