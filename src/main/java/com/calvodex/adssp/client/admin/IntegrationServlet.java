/*
 * Serves the admin pages that read, save and remove settings for linked products, log-forwarding
 * targets, the breached-password check and the cloud help-desk OAuth link, and writes every result
 * as JSON to the servlet response. Each public handler reads the request, picks a branch from the
 * product key, runs the matching handler call and reports the outcome as a message key under
 * "sSTATUS" or "eSTATUS". Linked products are looked up by key in IntegrationHandler.ME_PRODUCTS,
 * which yields the stored full product name. For the linked-product save, fillMEProductsForm must
 * run before saveAddOnSettings, because saveAddOnSettings reads the SERVER_NAME and SERVER_PORT
 * fields that fillMEProductsForm copies in.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.IntegrationHandler;
import com.calvodex.adssp.server.admin.SDPCloudHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IntegrationServlet
{
    private static Logger logger = Logger.getLogger(ConnectionServlet.class.getName());
    /**
     * Marked volatile so that the double-checked locking in getInstance never hands another thread
     * a half-built instance.
     */
    private static volatile IntegrationServlet instance = null;
    /**
     * Product key for the event-log integration; it is compared without regard to case throughout.
     */
    private static final String ELA = "ela";

    /**
     * Lazily builds the single shared instance: the first null check skips the lock once the
     * instance exists, and the second, under the class lock, stops two threads that both saw null
     * from each making one.
     */
    public static IntegrationServlet getInstance() {
        if (instance == null) {
            synchronized (IntegrationServlet.class) {
                if (instance == null) {
                    instance = new IntegrationServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Answers with {"PRODUCT_SETTINGS": {...}} for the PRODUCT_NAME parameter; an unknown or
     * missing name gives an empty settings object, and an exception gives an empty response
     * object, because the key is only added after the branches finish.
     */
    public void getProductSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            JSONObject productDetails = new JSONObject();
            if(request.getParameter("PRODUCT_NAME") != null)
            {
                String productName = request.getParameter("PRODUCT_NAME");
                // Linked products go through the add-on path, but the event-log and cloud
                // help-desk keys are left out here so that they reach their own branches below.
                if((IntegrationHandler.ME_PRODUCTS.get(productName) != null) && !productName.equalsIgnoreCase(ELA) && !"sdp-cloud".equalsIgnoreCase(productName))
                {
                    productDetails = IntegrationHandler.getAddOnList((String)IntegrationHandler.ME_PRODUCTS.get(productName));
                    String meProductName = (String)IntegrationHandler.ME_PRODUCTS.get(productName);
                    Long productId = (productName != null) ? CommonUtil.getProductId(meProductName) : null;
                    // Only the stored user name is copied from the product parameters into the
                    // reply.
                    JSONObject params = CommonUtil.getProductParamValue(productId);
                    if (params.has("USERNAME")) {
                        productDetails.put("USERNAME", params.optString("USERNAME", null));
                    }
                }
                else if ("sdp-cloud".equalsIgnoreCase(productName))
                {
                    SDPCloudHandler.getSDPCloudConfig(productDetails);
                }
                else if (productName.equalsIgnoreCase(ELA) && (LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward") != null))
                {
                    IntegrationHandler.fillELASettings(productDetails);
                }
                else if (productName.equalsIgnoreCase("syslog")) {
                    IntegrationHandler.fillSyslogSettings(productDetails);
                }
                else if (productName.equalsIgnoreCase("splunk")) {
                    IntegrationHandler.fillSplunkSettings(productDetails);
                }
                else if (productName.equalsIgnoreCase("hibp")) {
                    productDetails.put("IS_HIBP_ENABLED", PPEHandler.isHIBPEnabled());
                }
            }
            responseObj.put("PRODUCT_SETTINGS", productDetails);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, ":: Exception in the getProductSettings:: "+e.getMessage(), e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Saves settings for the product named in the parsed request body and answers with the success
     * key under "sSTATUS", or with the failure message under "eSTATUS".
     */
    public void updateProductSettings(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject();
            // Parses the request into requestObj, so the rest of the method reads fields from the
            // JSON object and not from request parameters.
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObj);
            String status = "sSTATUS";
            String message = "adssp.admin.general.server_settgs.success_con_updated";

            if (requestObj.has("PRODUCT_NAME"))
            {
                String productName = requestObj.optString("PRODUCT_NAME", null);
                // From here on the client's product key is swapped for the full name from
                // ME_PRODUCTS, which is the form the downstream save handlers receive.
                if (IntegrationHandler.ME_PRODUCTS.get(productName) != null)
                 {
                    requestObj.put("PRODUCT_NAME", IntegrationHandler.ME_PRODUCTS.get(productName));

                    // Secrets arrive in client-encrypted form and are turned back into plain text
                    // before any handler stores or uses them.
                    if (requestObj.has("PASSWORD")) {
                        requestObj.put("PASSWORD", ClientEncryptionHandler.getPlainText(requestObj.optString("PASSWORD")));
                    }

                    if (requestObj.has("API_KEY")) {
                        requestObj.put("API_KEY", ClientEncryptionHandler.getPlainText(requestObj.optString("API_KEY")));
                    }

                    if(productName.equalsIgnoreCase(ELA))
                    {
                        message = "adssp.admin.integration_settings.ela.integration_success";
                        IntegrationHandler.saveELASettings(requestObj);
                    }
                    else if ("sdp-cloud".equalsIgnoreCase(productName))
                    {
                        // The cloud client secret is decrypted only in this branch. The success
                        // message depends on SDP_CLOUD_ACTION: "FETCH" gives the fetched key and
                        // any other value gives the configured key.
                        requestObj.put("CLIENT_SECRET", ClientEncryptionHandler.getPlainText(requestObj.optString("CLIENT_SECRET")));
                        responseObj.put("SDP_CLOUD_DETAILS", SDPCloudHandler.saveSDPCloudConfig(requestObj,request));
                        message = "FETCH".equalsIgnoreCase(requestObj.optString("SDP_CLOUD_ACTION")) ? "adssp.admin.integration.sdp_cloud.successfully_fetched" : "adssp.admin.integration.sdp_cloud.successfully_configured";
                    }
                    else
                    {
                        // Copies HOST and PORT into SERVER_NAME and SERVER_PORT and adds empty
                        // credentials, which saveAddOnSettings needs.
                        fillMEProductsForm(requestObj);

                        message = saveAddOnSettings(request, requestObj);
                    }
                 }
                 else if (productName.equalsIgnoreCase("syslog"))
                 {
                     message = IntegrationHandler.saveSyslogSettings(requestObj);
                     if (requestObj.has("CONFIG_ID")) {
                         responseObj.put("CONFIG_ID", requestObj.optString("CONFIG_ID", null));
                     }
                 }
                 else if (productName.equalsIgnoreCase("splunk"))
                 {
                     // The token is decrypted before its length is checked, so the 250-character
                     // limit applies to the plain text.
                     requestObj.put("authenticationToken", ClientEncryptionHandler.getPlainText(requestObj.optString("authenticationToken", null)));
                     if (requestObj.optString("authenticationToken").length() > 250) {
                      throw new ADSSPException("adssp.common.text.invalid_param_length");
                    }
                     message = IntegrationHandler.saveSplunkSettings(requestObj);
                     if (requestObj.has("CONFIG_ID")) {
                         responseObj.put("CONFIG_ID", requestObj.optString("CONFIG_ID", null));
                     }
                 }
                 else if (productName.equalsIgnoreCase("hibp")) {
                     message = saveHIBP(requestObj);
                 }
                // Any message outside this list of success keys is treated as a failure: it is
                // thrown, caught below, and returned under "eSTATUS". A key that matches no branch
                // leaves the default success message in place.
                if ((!message.equalsIgnoreCase("adssp.admin.general.server_settgs.success_con_updated")) && (!message.equalsIgnoreCase("adssp.admin.general.server_settgs.success_updated")) && (!message.equalsIgnoreCase("adssp.common.text.enable_success")) && (!message.equalsIgnoreCase("adssp.common.text.disable_success")) && (!message.equalsIgnoreCase("adssp.admin.integration_settings.ela.integration_success")) && (!message.equalsIgnoreCase("adssp.admin.integration.sdp_cloud.successfully_configured") && (!message.equalsIgnoreCase("adssp.admin.integration.sdp_cloud.successfully_fetched"))))
                {
                    throw new Exception(message);
                }

            }

            responseObj.put(status, message);
        }
        catch (Exception e) {
            // Every failure, including the message keys thrown by the handlers above, is reported
            // by its exception message alone.
            responseObj.put("eSTATUS", e.getMessage());
             logger.log(Level.SEVERE, ":: Exception in the updateProductSettings:: " + e.getMessage(), e);
         }

        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Removes the settings of one product and answers with the deleted key, or with the generic
     * unable_to_remove key if anything throws; a body without PRODUCT_NAME gets an empty object.
     */
    public void removeProductSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject();
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObj);
            String status = "sSTATUS";
            String message = "adssp.common.text.success_deleted";

            if (requestObj.has("PRODUCT_NAME")) {
                // The product key is read from the request parameters, although the presence check
                // above uses the parsed body.
                String productName = request.getParameter("PRODUCT_NAME");
                if (IntegrationHandler.ME_PRODUCTS.get(productName) != null) {
                    String pName = (String)IntegrationHandler.ME_PRODUCTS.get(productName);
                    // Before the local row is deleted, the linked product is told to drop its side
                    // of the link. Failures in that remote update are only logged, so the local
                    // workflow configs, add-on row and stored user name are removed either way.
                    if ((pName != null) && (pName.contains("ADManager Plus")))
                    {
                        WorkflowConfigHandler.removeWorkflowConfigurations();

                        JSONObject details = new JSONObject();
                        details = JumpToHandler.getProductSettings(pName);
                        Iterator it = details.keys();
                        // Only the first settings entry returned for the product is sent the
                        // "remove" update.
                        if (it.hasNext()) {
                            JSONObject settings = details.getJSONObject((String)it.next());
                            settings.put("UPDATE_TYPE", "remove");
                            try
                            {
                                // The source scheme, host, port and context identify this server
                                // to the linked product so it can find the link to drop.
                                settings.put("SOURCE_PROTOCOL", request.getScheme());
                                settings.put("SOURCE_SERVER_NAME", request.getServerName());
                                settings.put("SOURCE_PORT", request.getServerPort());
                                settings.put("SOURCE_CONTEXT", request.getContextPath());

                                IntegrationHandler.updateProductDetails(settings, pName);
                            }
                            catch (Exception e) {
                                logger.log(Level.SEVERE, ":: Exception in the removeProductSettings:: " + e.getMessage(), e);
                            }
                        }
                        IntegrationHandler.deleteAddOnRow(pName);
                        CommonUtil.removeProductParam(CommonUtil.getProductId("CalvoDex ADManager Plus"), "USERNAME");
                    }
                    else if (!StringUtil.isEmpty(pName)
                            && "CalvoDex ServiceDesk Plus Cloud".equalsIgnoreCase(pName))
                    {
                        SDPCloudHandler.removeSDPCloudConfig();
                    }
                    else if ((pName != null) && (pName.contains("CalvoDex ServiceDesk Plus"))) {
                        JumpToHandler.removeSettings("CalvoDex ServiceDesk Plus");
                        IntegrationHandler.disableSDPTicket();
                    }
                    else if ((pName != null) && (pName.contains("CalvoDex EventLog Analyzer")))
                    {
                        IntegrationHandler.removeELASettings();
                        // In a cluster, the log-forwarding removal is broadcast to every node, so
                        // that no node keeps forwarding after the local settings are gone.
                        if (ClusterUtil.isClusteringEnabled())
                        {
                            HashMap<String, Object> logForwardConfigData = ClusterUtil.constructData("REMOVE_LOG_FORWARDING");
                            ClusterManager.getInstance().sendMessage(logForwardConfigData, ClusterUtil.getAllNodeNames());
                        }
                    }
                }
                else if ((productName.equalsIgnoreCase("syslog")) || (productName.equalsIgnoreCase("splunk"))) {
                    // Log-forwarding targets are removed by CONFIG_ID. A missing id fails the
                    // whole request, but a parse or removal failure is only logged, and the
                    // success message is still sent.
                    String configId = requestObj.optString("CONFIG_ID", null);
                    if (configId == null)
                        throw new Exception("adssp.admin.integration.unable_to_remove");
                    try
                    {
                        LogForwardHandler.getInstance().removeSyslogConfig(Long.parseLong(configId));
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE, ":: Exception in the removeProductSettings:: " + e.getMessage(), e);
                    }
                }

                responseObj.put(status, message);
            }
        } catch (Exception e) {
            responseObj.put("eSTATUS", "adssp.admin.integration.unable_to_remove");
            logger.log(Level.SEVERE, ":: Exception in the removeProductSettings:: " + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Fills in the field names saveAddOnSettings reads, copying HOST to SERVER_NAME and PORT to
     * SERVER_PORT, and sets empty USERNAME and PASSWORD when they are absent. A PORT that getInt
     * cannot read is logged, and SERVER_PORT is left unset.
     */
    public void fillMEProductsForm(JSONObject requestObj)
    {
        try {
            if (requestObj.has("HOST"))
                requestObj.put("SERVER_NAME", requestObj.optString("HOST", null));
            if (requestObj.has("PORT"))
                requestObj.put("SERVER_PORT", requestObj.getInt("PORT"));
            if (!requestObj.has("USERNAME")) {
                requestObj.put("USERNAME", "");
            }
            if (!requestObj.has("PASSWORD"))
                requestObj.put("PASSWORD", "");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in the fillMEProductsForm:: " + e.getMessage(), e);
        }
    }

    /**
     * Checks and stores the connection to a linked product and returns the success key, or throws
     * an exception whose message is a message key or a localized text. The port is parsed outside
     * the try block, so a missing or non-numeric SERVER_PORT escapes as a NumberFormatException.
     */
    public static String saveAddOnSettings(HttpServletRequest request, JSONObject jumpToSettings)
            throws Exception
    {
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        String pdtName = jumpToSettings.optString("PRODUCT_NAME", null);
        String protocol = jumpToSettings.optString("PROTOCOL", null);
        String hostName = jumpToSettings.optString("SERVER_NAME", null);
        Integer portNo = Integer.parseInt(jumpToSettings.optString("SERVER_PORT", null));
        Properties p = new Properties();
        // The default timed-out key stays in place unless a save succeeds. The check after the try
        // block relies on this to turn an unconfirmed handshake into a formatted error.
        String message = "adssp.admin.settings.connection.config_other_prod_timed_out";

        if (request.getParameter("ACCESS_URL") != null) {
            String context = request.getParameter("CONTEXT") != null ? request.getParameter("CONTEXT") : "";
            // With no CONTEXT given, a path after the host is split off as the context: a
            // SERVER_NAME of "srv/app" becomes host "srv" and context "/app".
            if (context.equals("")) {
                int index = hostName.indexOf("/");
                if (index >= 0) {
                    context = hostName.substring(index);
                    hostName = hostName.substring(0, index);
                }
            }
            p.put("CONTEXT", context);
            p.put("IS_ACCESS_URL", true);
        }

        // Only ports 1 to 65535 are accepted; 0 or 70000 fails with the port_out_of_range key.
        if ((portNo.intValue() > 0) && (portNo.intValue() <= 65535))
        {
            p.put("productName", pdtName);
            p.put("HOST", hostName);
            p.put("PORT", portNo);
            p.put("USERNAME", jumpToSettings.optString("USERNAME", ""));
            p.put("PASSWORD", jumpToSettings.optString("PASSWORD", ""));
            p.put("TECHNICIAN_KEY", jumpToSettings.has("API_KEY") ? jumpToSettings.get("API_KEY") : "");
            p.put("PROTOCOL", protocol);

            BufferedInputStream is = null;
            HttpURLConnection connection = null;
            ByteArrayOutputStream bos = null;
            try
            {
                String serverhost = request.getServerName();
                // A "localhost" request host is swapped for the machine's host name, since the
                // remote product must be able to call back to the address it is given.
                if (serverhost.equals("localhost")) {
                    serverhost = InetAddress.getLocalHost().getHostName();
                }
                int serverport = request.getServerPort();
                String serverProtocol = request.getRequestURL().toString();
                if (serverProtocol.contains(":")) {
                    serverProtocol = serverProtocol.substring(0, serverProtocol.indexOf(":")).toLowerCase();
                }

                // These three products are asked over HTTP to register this server. All other
                // products are only saved locally.
                if (("CalvoDex ADManager Plus".equalsIgnoreCase(pdtName)) || ("CalvoDex Exchange Reporter Plus".equalsIgnoreCase(pdtName)) || ("CalvoDex ADAudit Plus".equalsIgnoreCase(pdtName)))
                {
                    String invokeServlet = protocol + "://" + hostName + ":" + portNo + "/servlet/ProductConfig?host=" + serverhost + "&port=" + serverport + "&protocol=" + serverProtocol + "&product=";
                    // The remote servlet is tried with two spellings of this product's name, the
                    // first URL-encoded. The loop stops at the first one that the remote accepts
                    // and that also saves locally.
                    String[] productNames = { URLEncoder.encode("CalvoDex ADSelfService Plus", "UTF-8"), "ADSelfServicePlus" };

                    p.put("SOURCE_PROTOCOL", request.getScheme());
                    p.put("SOURCE_SERVER_NAME", request.getServerName());
                    p.put("SOURCE_PORT", request.getServerPort());
                    p.put("SOURCE_CONTEXT", request.getContextPath());
                    for (int i = 0; i < productNames.length; i++) {
                        logger.log(Level.INFO, "invoking servlet : " + invokeServlet + productNames[i]);

                        URL urlObj = new URL(invokeServlet + productNames[i]);

                        connection = ADSURLConnection.openADSURLGetConnection(urlObj);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("GET");
                        connection.connect();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        String serverResponse = sb.toString();
                        // Success needs the exact reply "Successfully Configured." (case ignored)
                        // and a true result from addProductDetails. Any other reply leaves the
                        // default message in place, which ends in the timed-out error below.
                        if (("Successfully Configured.".equalsIgnoreCase(serverResponse)) && (IntegrationHandler.addProductDetails(pdtName, p)))
                        {
                            message = "adssp.admin.general.server_settgs.success_con_updated";
                            break;
                        }
                    }
                } else {
                    if (IntegrationHandler.addProductDetails(pdtName, p)) {
                        message = "adssp.admin.general.server_settgs.success_con_updated";
                    }
                     logger.log(Level.INFO, "Local Host : " + serverhost + " : Local Port : " + serverport + " : Local protocol : " + serverProtocol);
                }
            }
            catch (UnknownHostException hostEx) {
                logger.log(Level.SEVERE, ":: Exception in the saveAddOnSettings:: " + hostEx.getMessage(), hostEx);
                throw new Exception("adssp.admin.general.server_settgs.not_find_host");
            }
            catch (ConnectException conEx) {
                logger.log(Level.SEVERE, ":: Exception in the saveAddOnSettings:: " + conEx.getMessage(), conEx);
                String errMsg = "adssp.admin.settings.connection.config_other_prod_timed_out";
                throw new Exception(MessageFormat.format(rb.getString(errMsg), new Object[] { hostName }));
            }
            catch (Exception e) {
                 logger.log(Level.SEVERE, ":: Exception in the saveAddOnSettings:: "+e.getMessage(), e);
                String errMsg = e.getMessage();
                // Known login and API-key error keys are passed through unchanged. Every other
                // failure becomes the plain timed-out key.
                List knownerrMsg = Arrays.asList(new String[] { "adssp.admin.connection.api_key_not_found", "ads.login.common.error.invalid_login", "ads.login.authentication_error_no_such_account_configured_for_the_user", "ads.admin.integration_settings.message.authentication_required" });

                if (knownerrMsg.contains(errMsg)) {
                    throw new Exception(errMsg);
                }
                throw new Exception("adssp.admin.settings.connection.config_other_prod_timed_out");
            }
            finally
            {
                com.calvodex.adssp.server.util.CommonUtil.closeResources(new Object[] { is, bos });
            }
            // Reached only when no attempt succeeded without an exception; the timed-out text is
            // localized with the host name and thrown.
            if ("adssp.admin.settings.connection.config_other_prod_timed_out".equals(message))
            {
                message = MessageFormat.format(rb.getString("adssp.admin.settings.connection.config_other_prod_timed_out"), new Object[] { hostName });
                throw new Exception(message);
            }
        }
        else {
          throw new Exception("adssp.admin.general.connection.port_out_of_range");
        }

        return message;
    }

    /**
     * Treats HIBP_STATUS as the current state and stores its opposite, so true disables the check
     * and a missing or false value enables it.
     */
    public static String saveHIBP(JSONObject requestObj)
        throws Exception
      {
    String status = "";
    Boolean isHIBPEnabled = Boolean.valueOf(!requestObj.optBoolean("HIBP_STATUS"));
    PPEHandler.updateHIBPStatus(isHIBPEnabled.booleanValue());
    // The stored state is read back after the update. If it is the opposite of the requested
    // state, the unexpected_error key is returned; otherwise the enable or disable success key is
    // returned.
    if (!PPEHandler.isHIBPEnabled().booleanValue() == isHIBPEnabled.booleanValue())
     { 
        status = "adssp.common.text.unexpected_error";
     }
    else {
        status = isHIBPEnabled.booleanValue() ? "adssp.common.text.enable_success" : "adssp.common.text.disable_success"; }
    return status;
  }

    /**
     * Runs the cloud help-desk OAuth link in two phases with no exception handling of its own. The
     * initial call starts a fresh attempt, and later calls poll the stored product parameters for
     * its result.
     */
    public void sdpCloudCheckAuthStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
       JSONObject responseObj = new JSONObject();
       Long productId = CommonUtil.getProductId("CalvoDex ServiceDesk Plus Cloud");
       if (Boolean.parseBoolean(request.getParameter("IS_INITIAL_CALL")))
       {
           logger.log(Level.INFO, "IntegrationHandler :: sdpCloudCheckAuthStatus :: initialized");
           // A fresh state token is stored and returned with the redirect URL. Earlier data
           // center, token and error values are removed first, so that polling cannot pick up a
           // result from an older attempt.
           String uniqueState = StringUtil.getUniqueToken();
           JSONObject accessURLProperties = AccessURLHandler.getAccessURLProperties();
           // The redirect URL is this server's computed access URL with "/OAuthCallback" added.
           String redirectURl = AccessURLHandler.computeAccessURL(accessURLProperties) + "/OAuthCallback";
           logger.log(Level.INFO, "IntegrationHandler :: sdpCloudCheckAuthStatus :: RedirectURL :: "+redirectURl);
           CommonUtil.removeProductParams(productId, new String[]{"AUTH_DC", "AUTH_TOKEN", "SDP_CLOUD_ERROR"});
           CommonUtil.setProductParamValue(productId.toString(), "SDP_CLOUD_URL_STATE", uniqueState);
           responseObj.put("REDIRECT_URL", redirectURl);
           responseObj.put("SDP_CLOUD_URL_STATE", uniqueState);
       } else
       {
           String authToken = CommonUtil.getProductParamValue(productId, "AUTH_TOKEN");
           String sdpCloudError = CommonUtil.getProductParamValue(productId, "SDP_CLOUD_ERROR");
           // A stored token counts as success and is checked before the error. When neither a
           // token nor an error is stored, the reply is an empty object, meaning the attempt is
           // still pending.
           if (!StringUtil.isEmpty(authToken))
           {
               responseObj.put("sSTATUS", "adssp.admin.integration.sdp_cloud.auth_code_generation_success");
               logger.log(Level.INFO, "IntegrationHandler :: sdpCloudCheckAuthStatus :: Successfully completed");
           }
           else if (!StringUtil.isEmpty(sdpCloudError))
           {
               responseObj.put("eSTATUS", sdpCloudError);
               logger.log(Level.INFO, "IntegrationHandler :: sdpCloudCheckAuthStatus :: failure "+sdpCloudError);
           }
       }
       CommonUtil.setResponseJSON(response, responseObj.toString());
    }
}
