/*
 * Builds, stores and reads back the settings that forward this server's logs to external receivers
 * (syslog, splunk and ELA) and that link it with other products it can jump to. The save methods
 * turn a flat request JSON into a forwarder profile for LogForwardHandler, and the fill methods
 * copy a stored profile back into a response object. ELA setup queries the remote version servlet
 * before storing anything, mirrors the connection fields into the ELALogForwardConfig table and,
 * on clusters, repeats the registration for each node. Product integration checks reachability and
 * the product name the remote side reports before it stores settings through JumpToHandler. One
 * branch also posts this server's details to the remote UpdateProductDetails servlet and starts a
 * background database sync. Some methods log and swallow failures, while the save and add paths
 * turn them into message keys for the caller.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.logforward.LogForwardUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and one shared logger, so every method can be called without an
 * instance and no state is kept between calls.
 */
public class IntegrationHandler {

    /**
     * NOTIFICATION_ID of the PolicyNotifications row that disableSDPTicket switches off.
     */
    public static final long TICKET_GENERATION_ID = 21;
    /**
     * Shared key names used both as JSON keys and as Properties keys by getAddOnList,
     * addProductDetails and updateProductDetails, so the stored settings and the outgoing requests
     * use the same spelling.
     */
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String PROTOCOL = "PROTOCOL";
    public static final String CONTEXT = "CONTEXT";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    /**
     * Filled once at class load by an instance-initializer block on an anonymous HashMap subclass;
     * the field has a raw type, so callers get values typed as Object.
     */
    public static final HashMap ME_PRODUCTS = new HashMap<String, String>() {
        {
            put("admp", "CalvoDex ADManager Plus");
            put("sdp", "CalvoDex ServiceDesk Plus");
            put("ela", "CalvoDex EventLog Analyzer");
            put("sdp-cloud", "CalvoDex ServiceDesk Plus Cloud");
        }
    };
    private static Logger logger = Logger.getLogger(IntegrationHandler.class.getName());

    /**
     * Returns a message key for the caller: the success key, or, when saving throws, the
     * destination_unreachable key if the exception text contains HostNotFoundException, and
     * otherwise the raw exception text. On the enabled path it also writes CONFIG_ID back into
     * requestObj.
     */
    public static String saveSyslogSettings(JSONObject requestObj) {
        String message = "adssp.admin.general.server_settgs.success_updated";
        try {
            JSONObject syslogData = new JSONObject();
            // CONFIG_ID is copied before the branch, so both the disable call and the profile save
            // address the same existing profile; without it the profile is saved with no id.
            if (requestObj.has("CONFIG_ID")) {
                syslogData.put("CONFIG_ID", requestObj.get("CONFIG_ID"));
            }
            // A missing IS_ENABLED counts as true, so a request without the flag saves settings.
            // Disabling without a CONFIG_ID calls nothing and still returns the success key.
            boolean isEnabled = requestObj.optBoolean("IS_ENABLED", true);
            if (!isEnabled) {
                if (requestObj.has("CONFIG_ID")) {
                    LogForwardHandler.getInstance().disableLogForwarderProfile(requestObj.getLong("CONFIG_ID"));
                }
            } else {
                // Re-derives the flag from its string form, so only a case-insensitive "true" is
                // stored as true.
                syslogData.put("IS_ENABLED", Boolean.valueOf(requestObj.optString("IS_ENABLED", "true")));
                syslogData.put("FORWARDER_NAME", "syslogForward");
                syslogData.put("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder");
                syslogData.put("TYPE", "syslog");
                syslogData.put("IS_DEFAULT", "true");
                // HOST and PORT sit at the top level of the profile, while the formatting options
                // below go into the nested PARAMS object. Only keys present in the request are
                // copied, so absent keys are left out rather than stored as null.
                String[] syslogParams = {"HOST", "PORT"};
                for (int i = 0; i < syslogParams.length; i++) {
                    if (requestObj.has(syslogParams[i])) {
                        syslogData.put(syslogParams[i], requestObj.get(syslogParams[i]));
                    }
                }
                JSONObject syslogObj = new JSONObject();
                // Syslog formatting and CEF header fields; fillSyslogSettings reads back the same
                // 13 names in a different order.
                String[] syslogSubParams = {"severity", "hostNameSeparator", "keyValueSeparator", "valueSuffix", "version", "keyPrefix", "protocol",  "cefVersion", "cefDeviceVendor", "cefDeviceVersion", "cefDeviceEventClassId", "cefEventDescription", "cefSeverity"};
                for (int i = 0; i < syslogSubParams.length; i++) {
                    if (requestObj.has(syslogSubParams[i])) {
                        syslogObj.put(syslogSubParams[i], requestObj.get(syslogSubParams[i]));
                    }
                }
                syslogData.put("PARAMS", syslogObj);
                LogForwardHandler.getInstance().setLogForwarderProfile(syslogData);
                // Reads CONFIG_ID from the object passed to setLogForwarderProfile, so an id set
                // on it during the save reaches the caller; with org.json a null value here
                // removes CONFIG_ID from requestObj.
                requestObj.put("CONFIG_ID", syslogData.optString("CONFIG_ID", null));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred :", e);
            message = e.getMessage().contains("HostNotFoundException") ? "adssp.admin.integration.destination_unreachable" : e.getMessage();
        }
        return message;
    }

    /**
     * Scans every stored forwarder config, and each one whose TYPE is syslog (ignoring case)
     * overwrites the response keys, so with several syslog entries the last one in the array wins.
     * Option values are read from the top level of each config entry.
     */
    public static void fillSyslogSettings(JSONObject responseObj) {
        try {
            JSONArray allProviders = LogForwardHandler.getInstance().getAllConfigs();
            for (int i = 0; i < allProviders.length(); i++) {
                JSONObject allProviderObject = allProviders.getJSONObject(i);
                if ("syslog".equalsIgnoreCase(allProviderObject.optString("TYPE", null))) {
                    // getBoolean throws when IS_ENABLED is missing or not boolean; the outer catch
                    // then only logs, leaving responseObj partly filled.
                    responseObj.put("IS_ENABLED", allProviderObject.getBoolean("IS_ENABLED"));
                    responseObj.put("HOST", allProviderObject.optString("HOST", null));
                    responseObj.put("PORT", allProviderObject.optString("PORT", null));
                    responseObj.put("CONFIG_ID", allProviderObject.optString("CONFIG_ID", null));
                    String[] syslogParamsKey = {"protocol", "hostNameSeparator", "valueSuffix", "keyPrefix", "severity", "keyValueSeparator", "version", "cefVersion", "cefDeviceVendor", "cefDeviceVersion", "cefDeviceEventClassId", "cefEventDescription", "cefSeverity"};
                    for (String key : syslogParamsKey) {
                        if (allProviderObject.has(key)) {
                            responseObj.put(key, allProviderObject.optString(key, null));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred :", e);
        }
    }

    /**
     * Same flow and return keys as saveSyslogSettings, but IS_ENABLED is stored straight from the
     * parsed flag, and a collector URL is derived and stored in PARAMS.
     */
    public static String saveSplunkSettings(JSONObject requestObj) {
        String message = "adssp.admin.general.server_settgs.success_updated";
        try {
            JSONObject splunkData = new JSONObject();
            if (requestObj.has("CONFIG_ID")) {
                splunkData.put("CONFIG_ID", requestObj.get("CONFIG_ID"));
            }
            boolean isEnabled = requestObj.optBoolean("IS_ENABLED", true);
            if (!isEnabled) {
                if (requestObj.has("CONFIG_ID")) {
                    LogForwardHandler.getInstance().disableLogForwarderProfile(requestObj.getLong("CONFIG_ID"));
                }
            } else {
                splunkData.put("IS_ENABLED", isEnabled);
                splunkData.put("FORWARDER_NAME", "splunkForward");
                splunkData.put("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SplunkForwarder");
                splunkData.put("TYPE", "splunk");
                splunkData.put("IS_DEFAULT", "true");
                String[] splunkParams = {"HOST", "PORT"};
                for (int i = 0; i < splunkParams.length; i++) {
                    if (requestObj.has(splunkParams[i])) {
                        splunkData.put(splunkParams[i], requestObj.get(splunkParams[i]));
                    }
                }
                JSONObject splunkObj = new JSONObject();
                // Only these two options are copied into PARAMS; postURL is added below from HOST,
                // PORT and the SSL flag.
                String[] splunkSubParams = {"SSLEnabled", "authenticationToken"};
                for (int i = 0; i < splunkSubParams.length; i++) {
                    if (requestObj.has(splunkSubParams[i])) {
                        splunkObj.put(splunkSubParams[i], requestObj.get(splunkSubParams[i]));
                    }
                }
                String ssl_enabled = requestObj.optString("SSLEnabled", null);
                String splunkUrl = "";
                // Only a case-insensitive "true" selects https; any other value, including a
                // missing key, gives http.
                if ("true".equalsIgnoreCase(ssl_enabled)) {
                    splunkUrl = "https://";
                } else {
                    splunkUrl = "http://";
                }
                splunkUrl = splunkUrl + requestObj.optString("HOST", null) + ":" + requestObj.optString("PORT", null) + "/services/collector/event";
                splunkObj.put("postURL", splunkUrl);
                splunkData.put("PARAMS", splunkObj);
                LogForwardHandler.getInstance().setLogForwarderProfile(splunkData);
                requestObj.put("CONFIG_ID", splunkData.optString("CONFIG_ID", null));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred :", e);
            message = e.getMessage().contains("HostNotFoundException") ? "adssp.admin.integration.destination_unreachable" : e.getMessage();
        }
        return message;
    }

    /**
     * Picks every config whose TYPE is splunk, with the last match winning, and returns
     * IS_ENABLED, HOST, PORT, CONFIG_ID and SSLEnabled.
     */
    public static void fillSplunkSettings(JSONObject responseObj) {
        try {
            JSONArray allProviders = LogForwardHandler.getInstance().getAllConfigs();
            for (int i = 0; i < allProviders.length(); i++) {
                JSONObject allProviderObject = allProviders.getJSONObject(i);
                if ("splunk".equalsIgnoreCase(allProviderObject.optString("TYPE", null))) {
                    responseObj.put("IS_ENABLED", allProviderObject.getBoolean("IS_ENABLED"));
                    responseObj.put("HOST", allProviderObject.optString("HOST", null));
                    responseObj.put("PORT", allProviderObject.optString("PORT", null));
                    responseObj.put("CONFIG_ID", allProviderObject.optString("CONFIG_ID", null));
                    // Collects three values, but only the keys in splunkParamsKey are copied to
                    // the response, so postURL and authenticationToken are not returned. Because
                    // org.json drops keys put with a null value, SSLEnabled is copied only when
                    // the stored config has it.
                    JSONObject splunkParams = new JSONObject();
                    splunkParams.put("postURL", allProviderObject.optString("postURL", null));
                    splunkParams.put("SSLEnabled", allProviderObject.optString("SSLEnabled", null));
                    splunkParams.put("authenticationToken", allProviderObject.optString("authenticationToken", null));
                    String[] splunkParamsKey = {"SSLEnabled"};
                    for (int j = 0; j < splunkParamsKey.length; j++) {
                        if (splunkParams.has(splunkParamsKey[j])) {
                            responseObj.put(splunkParamsKey[j], splunkParams.optString(splunkParamsKey[j], null));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred :", e);
        }
    }

    /**
     * Returns the ELA categories and connection fields. Category flags that are false are removed,
     * so the response lists only enabled categories; saveELASettings adds missing flags back as
     * false. A missing ELAForward config, category flag or table row throws inside the try and is
     * logged at INFO, leaving productDetails partly filled.
     */
    public static void fillELASettings(JSONObject productDetails) {
        try {
            HashMap elaForwardConfig = LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward");
            JSONObject categoriesJSON = new JSONObject((String) elaForwardConfig.get("CATEGORIES"));
            if(!categoriesJSON.getBoolean("ACCESS_LOGS")) {
                categoriesJSON.remove("ACCESS_LOGS");
            }
            if(!categoriesJSON.getBoolean("DEBUG_LOGS")){
                categoriesJSON.remove("DEBUG_LOGS");
            }
            productDetails.put("CATEGORIES", categoriesJSON);
            // The config map holds CONFIG_ID as a String; it is parsed to Long to match the
            // ELALogForwardConfig column in the criteria.
            Long configId = Long.parseLong((String) elaForwardConfig.get("CONFIG_ID"));
            Criteria criteria = new Criteria(new Column("ELALogForwardConfig", "CONFIG_ID"), configId, 0);
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("ELALogForwardConfig", criteria);
            Iterator iterator = dataObject.getRows("ELALogForwardConfig");
            // Takes only the first matching row; with no rows next() throws, which ends in the
            // catch.
            Row row = (Row)iterator.next();
            productDetails.put("HOST", row.get("HOST"));
            productDetails.put("PORT", row.get("PORT"));
            productDetails.put("PROTOCOL", row.get("PROTOCOL"));
            productDetails.put("USERNAME", row.get("USERNAME"));
        } catch (Exception e) {
            logger.log(Level.INFO, "IntegrationHandler.fillELASettings", e);
        }
    }

    /**
     * Order matters: the request is completed with fixed fields and remote registration
     * parameters, checkELAVersion must pass before anything is stored, then the syslog forwarding
     * config is added, its connection fields are mirrored into ELALogForwardConfig, and on
     * clusters each node is registered and told to start forwarding.
     */
    public static void saveELASettings(JSONObject requestObj) throws Exception {
        // Becomes DEVICE_NAME for the remote registration; a lookup failure here is thrown before
        // the try, so its type is kept.
        String localHostName = InetAddress.getLocalHost().getHostName();
        // CATEGORIES arrives as JSON text and is replaced by an object in which both ACCESS_LOGS
        // and DEBUG_LOGS are present, defaulting to false.
        JSONObject categoriesJSON = new JSONObject(requestObj.getString("CATEGORIES"));
        if(!categoriesJSON.has("ACCESS_LOGS")) {
            categoriesJSON.put("ACCESS_LOGS", false);
        }
        if(!categoriesJSON.has("DEBUG_LOGS")){
            categoriesJSON.put("DEBUG_LOGS", false);
        }
        requestObj.put("CATEGORIES", categoriesJSON);
        requestObj.put("TAGNAME", "ELA");
        requestObj.put("PRODUCT_NAME", "ADSSP");
        requestObj.put("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder");
        requestObj.put("severity", "7");
        requestObj.put("CONTEXT", "/RestAPI");
        requestObj.put("API_URL", "ELAExternalApplicationAPI");
        requestObj.put("SAVE_AS_FILE", true);
        JSONObject requestProperties = new JSONObject();
        requestProperties.put("mTCall", "addMeApplicationByAuthCheck");
        requestProperties.put("APP_NAME", "ADSSP");
        requestProperties.put("DEVICE_NAME", localHostName);
        requestProperties.put("GET_SYSLOG_PORT", true);
        requestProperties.put("RESPONSE_TYPE","json");
        requestObj.put("REQUEST_PARAMS",requestProperties);
        try {
            // The remote server must report a build number of at least the value passed here.
            checkELAVersion(requestObj, 12322L);
            LogForwardUtil.addSyslogForwardConfigurations(requestObj);
            if(LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward")!=null) {
                Long configId =  Long.parseLong((String) LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward").get("CONFIG_ID"));
                // A new Row is used only when no row exists for this CONFIG_ID; the same isEmpty
                // test then chooses add or update.
                Row row = new Row("ELALogForwardConfig");
                DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("ELALogForwardConfig", new Criteria(Column.getColumn("ELALogForwardConfig", "CONFIG_ID"), configId, 0));
                if(!obj.isEmpty()) {
                    row = obj.getRow("ELALogForwardConfig");
                }
                row.set("CONFIG_ID", configId);
                row.set("HOST", requestObj.optString("HOST"));
                row.set("PORT", requestObj.optString("PORT"));
                row.set("PROTOCOL", requestObj.optString("PROTOCOL"));
                row.set("USERNAME", requestObj.optString("USERNAME"));
                // optString on the JSONObject value stores the categories as their JSON text.
                row.set("CATEGORIES", requestObj.optString("CATEGORIES"));
                if(obj.isEmpty()) {
                    obj.addRow(row);
                    CommonUtil.getPersistence(new boolean[0]).add(obj);
                }else {
                    obj.updateRow(row);
                    CommonUtil.getPersistence(new boolean[0]).update(obj);
                }
            }
            if (ClusterUtil.isClusteringEnabled()) {
                List<String> nodesList = ClusterUtil.getAllNodeHostNames();
                for (int i=0;i<nodesList.size();i++){
                    // The shared REQUEST_PARAMS object is changed in place for each node, so after
                    // the loop DEVICE_NAME holds the last node's host name.
                    requestObj.getJSONObject("REQUEST_PARAMS").put("DEVICE_NAME",nodesList.get(i));
                    LogForwardUtil.getLogForwardingDetails(requestObj);
                }
                HashMap<String,Object> logForwardConfigData=ClusterUtil.constructData("INITIATE_LOG_FORWARDING");
                ClusterManager.getInstance().sendMessage(logForwardConfigData, ClusterUtil.getAllNodeNames());
            }
        }catch(Exception e) {
            // Maps this exact SSL handshake message to the invalid_protocol key; every other
            // failure is rethrown as a plain Exception with only its message, dropping the
            // original type and cause.
            if(e.getMessage().equals("Unrecognized SSL message, plaintext connection?")){
                throw new Exception("adssp.admin.integration_settings.ela.alert_invalid_protocol");
            }else{
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Removes the stored ELAForward syslog config; when no such config exists the lookup gives
     * null and the call ends in an exception.
     */
    public static void removeELASettings() throws Exception {
        HashMap configMap = LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward");
        Long configId = Long.parseLong((String) configMap.get("CONFIG_ID"));
        LogForwardHandler.getInstance().removeSyslogConfig(configId);
    }

    private static void checkELAVersion(JSONObject requestObj , Long minBuild) throws Exception {
        StringBuilder url = new StringBuilder(requestObj.optString("PROTOCOL", null)).append("://")
                .append(requestObj.optString("HOST", null)).append(":").append(requestObj.optString("PORT", null))
                .append("/servlet/GetProductVersion");
        String params ="";
        // Credentials are sent only when both are non-empty, and each is URL-encoded as UTF-8, so
        // characters such as "&" cannot split the parameter string.
        if(!StringUtil.isEmpty(requestObj.getString("USERNAME")) && !StringUtil.isEmpty(requestObj.optString("PASSWORD"))){
            params = "USERNAME="+ URLEncoder.encode(requestObj.getString("USERNAME"), StandardCharsets.UTF_8.name())+"&PASSWORD="+ URLEncoder.encode(requestObj.getString("PASSWORD"), StandardCharsets.UTF_8.name());
        }
        JSONObject versionDetails;
        try {
            String response = RestAPIUtil.getConnectionResult(url.toString(), params);
            try{
                versionDetails = new JSONObject(response);
            }catch (JSONException e){
                // A reply that is not JSON becomes the exception message itself, so the remote
                // error text reaches the caller unchanged.
                throw new Exception(response);
            }
        }catch (UnknownHostException | ConnectException e){
            // Unknown host and refused connection both map to the same unknown_host key.
            throw new Exception("adssp.admin.integration_settings.ela.alert_unknown_host");
        }
        // Any STATUS_MESSAGE counts as a failure, whatever the other fields say, and its text is
        // passed on.
        if (versionDetails.has("STATUS_MESSAGE")) {
            throw new Exception(versionDetails.optString("STATUS_MESSAGE"));
        }
        if (versionDetails.optString("PRODUCT_NAME", "").equalsIgnoreCase("CalvoDex EventLog Analyzer")) {
            // optLong gives 0 when BUILD_NUMBER is missing or not numeric, so such a reply always
            // fails the check against 12322.
            Long buildNo = versionDetails.optLong("BUILD_NUMBER");
            if (buildNo < minBuild) {
                throw new Exception("adssp.admin.integration_settings.ela.alert_lower_version");
            }
        } else {
            throw new Exception("ads.restapi.error.invalid_params");
        }
    }

    /**
     * Rebuilds the ELAForward profile from the ADSLogForwardConfig row and its
     * ADSLogForwardConfigParams rows and applies it again through setLogForwarderProfile. When no
     * such row exists, an existing conf/log-forwarding.json under server.home is overwritten with
     * an empty JSON object.
     */
    public static void handleELALogForwardConfiguration(){
        try{
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig", "FORWARDER_NAME"), "ELAForward", 0));
            Row row = obj.getRow("ADSLogForwardConfig");
            if(row != null) {
                // The parameter rows are read through the fully qualified CommonUtil class of
                // another package, not through the imported one.
                DataObject paramObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence(new boolean[0])
                        .get("ADSLogForwardConfigParams",
                                new Criteria(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"),
                                        Long.parseLong(row.get("CONFIG_ID").toString()), 0));
                JSONObject logForwardData = new JSONObject();
                List<Object> values = row.getValues();
                List<String> columns = row.getColumns();
                // columns and values are parallel lists, so the entry at index i in one belongs to
                // index i in the other; null values are skipped so they do not become JSON keys.
                for(int valueIndex=0; valueIndex<values.size(); valueIndex++) {
                    if(values.get(valueIndex) != null) {
                        logForwardData.put(columns.get(valueIndex).toString(), values.get(valueIndex));
                    }
                }
                JSONObject params = new JSONObject();
                Iterator it = paramObj.getRows("ADSLogForwardConfigParams");
                while(it.hasNext()) {
                    Row s = (Row)it.next();
                    // CATEGORIES is stored as JSON text and is parsed back into an object here;
                    // every other parameter is passed on as stored.
                    if(s.get("PARAM_NAME").equals("CATEGORIES")) {
                        params.put(s.get("PARAM_NAME").toString(), new JSONObject(s.get("PARAM_VALUE").toString()));
                    }else {
                        params.put(s.get("PARAM_NAME").toString(), s.get("PARAM_VALUE"));
                    }
                }
                logForwardData.put("PARAMS", params);
                logForwardData.put("FORWARDER_NAME", "ELAForward");
                logForwardData.put("SAVE_AS_FILE", true);
                HashMap configMap = LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward");
                // The id from the live forwarder config, parsed to Long, replaces any CONFIG_ID
                // copied from the row columns above.
                if(configMap != null)
                    logForwardData.put("CONFIG_ID", Long.parseLong((String)configMap.get("CONFIG_ID")));
                LogForwardHandler.getInstance().setLogForwarderProfile(logForwardData);
                logger.log(Level.INFO, "ELA log-forward configurations are saved in conf/logforwarding.properties and resumed forwarding");
            }else {
                // If server.home is not set, the concatenated path starts with the text "null".
                File syslogConfigFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"log-forwarding.json");
                BufferedWriter bw = null;
                if(syslogConfigFile.exists()) {
                    try {
                        bw = new BufferedWriter(new FileWriter(syslogConfigFile));
                        // Opening a FileWriter truncates the file, so after this write it holds
                        // only "{}".
                        bw.write(new JSONObject().toString());
                    } catch (IOException ioException) {
                        logger.log(Level.SEVERE, "IntegrationHandler.handleELALogForwardConfiguration - IO exception", ioException);
                    } finally {
                        if (bw != null) {
                            try {
                                bw.close();
                            } catch (IOException e) {
                                logger.log(Level.WARNING, "IntegrationHandler.handleELALogForwardConfiguration - unable to close writer", e);
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Only the message is logged here, not the exception, so the cause of this failure is
            // not recorded.
            logger.log(Level.SEVERE, "Exception while handling ELA log forwarding configurations");
        }
    }

    /**
     * Sets ENABLED to 0 on the PolicyNotifications row for TICKET_GENERATION_ID, then removes the
     * stored TECHNICIAN_KEY product parameter. If the update throws, the key is left in place.
     */
    public static void disableSDPTicket() throws DataAccessException {
        UpdateQuery s = (UpdateQuery) new UpdateQueryImpl("PolicyNotifications");
        Criteria c = new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"), TICKET_GENERATION_ID, 0);
        s.setCriteria(c);
        s.setUpdateColumn("ENABLED", 0);
        CommonUtil.getPersistenceLite().update(s);
        CommonUtil.removeProductParam(CommonUtil.getProductId("CalvoDex ServiceDesk Plus"), "TECHNICIAN_KEY");
    }

    /**
     * Scans the settings of all products and returns one entry for each that has an IS_INTEGRATED
     * key, whatever its value, and whose PRODUCT_NAME is in productList, with PROTOCOL
     * upper-cased. PORT must be stored as an Integer; any failure ends the scan and returns the
     * entries collected so far.
     */
    public static JSONArray getAddOnList(ArrayList productList) {
        JSONArray list = new JSONArray();
        try {
            JSONObject integratedProducts = JumpToHandler.getProductSettingsWOP();
            Iterator it = integratedProducts.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                JSONObject settings = integratedProducts.getJSONObject(key);
                if (settings.has("IS_INTEGRATED")) {
                    String integratedProductName = settings.optString("PRODUCT_NAME", null);
                    if (productList.contains(integratedProductName)) {
                        JSONObject props = new JSONObject();
                        props.put(PRODUCT_ID, settings.optString("PRODUCT_ID", null));
                        props.put(HOST, settings.optString("HOST", null));
                        props.put(PORT, (Integer) settings.get("PORT"));
                        props.put(PROTOCOL, settings.optString("PROTOCOL", null).toUpperCase());
                        props.put(PRODUCT_NAME, integratedProductName);
                        list.put(props);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred :", e);
        }
        return list;
    }

    /**
     * Same selection for one product, but each integrated entry overwrites the same object, so the
     * last one wins; CONTEXT is added, defaulting to an empty string. With no integrated entry an
     * empty object is returned.
     */
    public static JSONObject getAddOnList(String productName) {
        JSONObject props = new JSONObject();
        try {
            JSONObject integratedProducts = JumpToHandler.getProductSettings(productName);
            Iterator it = integratedProducts.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                JSONObject settings = integratedProducts.getJSONObject(key);
                if (settings.has("IS_INTEGRATED")) {
                    props.put(PRODUCT_ID, settings.optString("PRODUCT_ID", null));
                    props.put(HOST, settings.optString("HOST", null));
                    props.put(PORT, (Integer) settings.get("PORT"));
                    props.put(PROTOCOL, settings.optString("PROTOCOL", null).toUpperCase());
                    props.put(PRODUCT_NAME, settings.optString("PRODUCT_NAME", null));
                    props.put(CONTEXT, settings.optString("CONTEXT"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred :", e);
        }
        return props;
    }

    /**
     * Returns true only when the settings were stored. A null or unknown product name, a failed
     * connection test or a version reply naming another product returns false, while selected
     * exceptions are rethrown as message keys by the catch at the end.
     */
    public static boolean addProductDetails(String productName, Properties prop) throws Exception {
        boolean status = false;
        boolean versionCompatable = false;
        try {
            Long productId = productName != null ? CommonUtil.getProductId(productName) : null;
            if (productId != null) {
                JSONObject productSettings = new JSONObject();
                productSettings.put(PRODUCT_ID, productId);
                // PROTOCOL is stored lower-cased; getAddOnList upper-cases it again when reading
                // it back.
                productSettings.put(PROTOCOL, prop.getProperty(PROTOCOL).toLowerCase());
                productSettings.put(HOST, prop.getProperty(HOST));
                // PORT must have been placed in the Properties as an Integer object with put,
                // since getProperty would not return it and the cast fails for a String.
                productSettings.put(PORT, (Integer) prop.get(PORT));
                if(prop.get(CONTEXT)!=null) {
                	 productSettings.put(CONTEXT, prop.get(CONTEXT));
                }
                productSettings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
                // IS_ACCESS_URL must be a Boolean when present; when true, the remote version
                // check is skipped and the reply name is not compared.
                Boolean isAccessUrl = prop.containsKey("IS_ACCESS_URL") ? (Boolean) prop.get("IS_ACCESS_URL") : (Boolean) false;
                // The first product name skips the connection test. It matches neither named
                // branch below, so it reaches the last branch.
                if ("CalvoDex ADSelfService Plus".equalsIgnoreCase(productName) || JumpToHandler.testConnection(productSettings, false)) {
                    if (productName.equalsIgnoreCase("CalvoDex ServiceDesk Plus")) {
                        // TECHNICIAN_KEY must be present in prop, with an empty string meaning
                        // none. A non-empty key must pass testSDPConnection, otherwise status
                        // stays false and nothing is stored.
                        if (!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("") && !ConnectionHandler.testSDPConnection(productSettings, prop.getProperty("TECHNICIAN_KEY"))) {
                            status = false;
                        } else {
                            // Removing before adding replaces any earlier settings stored under
                            // this product name.
                            JumpToHandler.removeSettings(productName);
                            JumpToHandler.addSettings(productSettings);
                            if (!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("")) {
                                CommonUtil.setProductParamValue(productId.toString(), "TECHNICIAN_KEY", prop.getProperty("TECHNICIAN_KEY"));
                            }
                            status = true;
                        }
                    } 
                    else if (productName.equalsIgnoreCase("CalvoDex ADManager Plus")) {
                        JSONObject versionDetails = new JSONObject();
                        try {
                            if (!isAccessUrl) {
                                StringBuilder url = new StringBuilder(productSettings.optString(PROTOCOL, null)).append("://").append(productSettings.optString(HOST, null)).append(":").append(productSettings.optString(PORT, null)).append("/servlet/GetProductVersion");
                                String responseText, params="";
                                if(!StringUtil.isEmpty(prop.getProperty("USERNAME")) && !StringUtil.isEmpty(prop.getProperty("PASSWORD"))){
                                    params = "USERNAME="+
                                            URLEncoder.encode(prop.getProperty("USERNAME"), StandardCharsets.UTF_8.name())+
                                            "&PASSWORD="+ URLEncoder.encode(prop.getProperty("PASSWORD"), StandardCharsets.UTF_8.name());
                                }
                                try {
                                    responseText = RestAPIUtil.getConnectionResult(url.toString(), params);
                                    // A reply of exactly "00007" from another host, with no
                                    // USERNAME given, is turned into authentication_required
                                    // before JSON parsing.
                                    if("00007".equalsIgnoreCase(responseText) && !CommonUtil.isSameHost(prop.getProperty(HOST)) && "".equals(prop.getProperty("USERNAME", ""))){
                                        throw new Exception("ads.admin.integration_settings.message.authentication_required");
                                    }
                                    versionDetails = new JSONObject(responseText);
                                } catch (JSONException ex){
                                    // A reply that is not JSON is logged by the catch below and
                                    // leaves versionDetails empty, so the name check fails and
                                    // status stays false.
                                    throw new Exception("connection_failed");
                                }
                            }
                        } catch (Exception e) {
                            // Only authentication_required leaves this inner catch; the outer
                            // catch then rethrows it with the same message.
                            if("ads.admin.integration_settings.message.authentication_required".equalsIgnoreCase(e.getMessage())) {
                                throw new Exception(e.getMessage());
                            }
                            logger.log(Level.SEVERE, "Exception occurred during GetProduct version check :", e);
                        }
                        // Sets versionCompatable before updateProductDetails, so a
                        // failed_integrate error thrown there can still be turned into
                        // authentication_required by the outer catch.
                        if (isAccessUrl || ( versionDetails.has("PRODUCT_NAME") && versionDetails.optString("PRODUCT_NAME", null).equalsIgnoreCase(productName))) {
                            versionCompatable = true;
                            productSettings.put("UPDATE_TYPE", "add");
                            productSettings.put("USERNAME", prop.getProperty("USERNAME", ""));
                            productSettings.put("PASSWORD", prop.getProperty("PASSWORD", ""));
                            productSettings.put("SOURCE_PROTOCOL",prop.getProperty("SOURCE_PROTOCOL"));
                            productSettings.put("SOURCE_SERVER_NAME",prop.getProperty("SOURCE_SERVER_NAME"));
                            productSettings.put("SOURCE_PORT",prop.get("SOURCE_PORT"));
                            productSettings.put("SOURCE_CONTEXT",prop.getProperty("SOURCE_CONTEXT"));
                            updateProductDetails(productSettings, productName);
                            // USERNAME is stored as a product parameter only when non-empty; the
                            // password is sent to the remote side but is not stored here.
                            if(!prop.getProperty("USERNAME").equalsIgnoreCase("")) {
                            	CommonUtil.setProductParamValue(productId.toString(), "USERNAME", prop.getProperty("USERNAME"));
                            }
                            status = true;
                        }
                    } else {
                        JSONObject versionDetails = new JSONObject();
                        try {
                            if (!isAccessUrl) {
                                StringBuilder url = new StringBuilder(productSettings.optString(PROTOCOL, null)).append("://").append(productSettings.optString(HOST, null)).append(":").append(productSettings.optString(PORT, null)).append("/servlet/GetProductVersion");
                                // This branch queries the version servlet with no credentials.
                                String responseText = RestAPIUtil.getConnectionResult(url.toString(),"");
                                versionDetails = new JSONObject(responseText);
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception occurred :", e);
                        }
                        if (isAccessUrl || ( versionDetails.has("PRODUCT_NAME") &&  versionDetails.optString("PRODUCT_NAME", null).equalsIgnoreCase(productName))) {
                            if (productSettings.has("PASSWORD")) {
                                productSettings.remove("PASSWORD");
                            }
                            // Unlike the first branch, no removeSettings call comes before this
                            // update.
                            JumpToHandler.updateSettings(productSettings);
                            status = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred :", e);
            // Errors are matched by lower-cased message text: key_not_found and access_denied pass
            // through, and connect_refused becomes the timed_out key. For example,
            // failed_integrate after a compatible version check, with an empty USERNAME and a
            // different host, becomes authentication_required.
            if (e.getMessage().toLowerCase().contains("key_not_found")) {
                throw new Exception(e.getMessage());
            } else if (e.getMessage().toLowerCase().contains("access_denied")) {
                throw new Exception(e.getMessage());
            } else if (e.getMessage().toLowerCase().contains("connect_refused")) {
                throw new Exception("adssp.admin.settings.connection.config_other_prod_timed_out");
            }else{
                if(versionCompatable && e.getMessage().toLowerCase().contains("ads.admin.integration_settings.message.failed_integrate") && ("".equals(prop.getProperty("USERNAME", "")) && !CommonUtil.isSameHost(prop.getProperty(HOST))) ) {
                    throw new Exception("ads.admin.integration_settings.message.authentication_required");
                }
                throw new Exception(e.getMessage());
            }
        }
        return status;
    }

    /**
     * Posts this server's connection details and its event list to the remote
     * /servlet/UpdateProductDetails and requires the reply "Success", ignoring case. On success
     * with UPDATE_TYPE add, it replaces the local settings; after any successful reply it starts a
     * delayed background database sync. Every failure is rethrown as a message-only Exception.
     */
    public static void updateProductDetails(JSONObject details, String productName) throws Exception {
        try {
            Long productId = details.getLong("PRODUCT_ID");
            String protocol = details.optString(PROTOCOL, null);
            String host = details.optString(HOST, null);
            // getInt throws when PORT is missing or not numeric, which ends in the catch below.
            int port = details.getInt(PORT);
            String context = "";
            // A missing UPDATE_TYPE is treated as add.
            String updateType = details.has("UPDATE_TYPE") ? details.optString("UPDATE_TYPE", null) : "add";
            String localHostName = InetAddress.getLocalHost().getHostName();
            StringBuilder apiUrl = CommonUtil.constructURL(protocol, host, port, context, "/servlet/UpdateProductDetails");
            Properties params = new Properties();
            params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
            params.put(PROTOCOL, details.optString("SOURCE_PROTOCOL", null));
            // Advertises this machine's host name; on a cluster it is replaced below by the
            // SERVER_NAME from the access-URL properties.
            params.put(HOST, localHostName);
            params.put("SERVER_NAME", details.optString("SOURCE_SERVER_NAME", null));
            params.put(PORT, details.optString("SOURCE_PORT", null));
            params.put(CONTEXT, details.optString("SOURCE_CONTEXT", null));
            params.put("UPDATE_TYPE", updateType);
            params.put("USERNAME", details.optString("USERNAME", ""));
            // Only the password is URL-encoded here; for example "a&b" is sent as "a%26b".
            params.put("PASSWORD", URLEncoder.encode(details.optString("PASSWORD", ""), "UTF-8"));
            if (ClusterUtil.isClusteringEnabled()) {
                JSONObject props = AccessURLHandler.getAccessURLProperties();
                params.put(HOST, props.optString("SERVER_NAME", null));
            }
            if (!updateType.equalsIgnoreCase("remove")) {
                // The event list is sent for every update type except remove, with each "&"
                // escaped as %26.
                params.put("EVENTS",DBSyncModulesContainer.getExistingEvents(new String[0]).toString().replaceAll("&", "%26"));
            }
            params.put("HANDSHAKE_KEY", RestAPIKey.getKey());
            Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_PRODUCT_DETAILS");
            RestAPI api = new RestAPI();
            api.execute(apiId, apiUrl, params);
            String responseText = api.getResponseText();
            // Two exact reply codes map to login message keys; any other reply besides "Success"
            // maps to failed_integrate.
            if (!responseText.equalsIgnoreCase("Success")) {
                if ("00003000".equals(responseText)) {
                    throw new Exception("ads.login.common.error.invalid_login");
                } else if ("00001000".equals(responseText)) {
                    throw new Exception("ads.login.authentication_error_no_such_account_configured_for_the_user");
                } else {
                    throw new Exception("ads.admin.integration_settings.message.failed_integrate");
                }
            } else if (updateType.equalsIgnoreCase("add")) {
                // The old entry is removed first, and PASSWORD is taken out of details so it is
                // not passed to JumpToHandler.updateSettings.
                JumpToHandler.removeSettings(productName);
                if (details.has("PASSWORD")) {
                    details.remove("PASSWORD");
                }
                JumpToHandler.updateSettings(details);
            }
            // Local thread class that waits 10 seconds (10 * 1000 ms), stores subscription "0" for
            // the product and runs a full DBSynchronizer pass. An interrupt during the wait
            // restores the interrupt flag and the sync still runs; its failures are only logged,
            // because the caller has already returned.
            class Action extends Thread {
                Long productId;

                Action(Long productId) {
                    this.productId = productId;
                }

                public void run() {
                    try {
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        }
                        DBSyncModulesContainer.storeSubscriptionDetails(this.productId.toString(), "0");
                        DBSynchronizer db = new DBSynchronizer();
                        db.synchronize(new boolean[0]);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred :", e);
                    }
                }
            }
            Action acn = new Action(productId);
            acn.start();
        } catch (Exception e) {
            // An exception with a null message is reported as failed_integrate.
            String errMsg = e.getMessage() != null ? e.getMessage() : "ads.admin.integration_settings.message.failed_integrate";
            throw new Exception(errMsg);
        }
    }

    /**
     * Returns true when removeSettings completes without throwing, and false after logging any
     * exception.
     */
    public static boolean deleteAddOnRow(String pdtName) {
        boolean deleted = false;
        try {
            JumpToHandler.removeSettings(pdtName);
            deleted = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred :", e);
        }
        return deleted;
    }
}
