/*
 * Handles admin requests for connection, general, proxy and access-URL settings. Each request
 * method reads request parameters, passes the work to handlers or to XML and persistence
 * utilities, and replies with JSON through CommonUtil.setResponseJSON. Connection changes are made
 * in server.xml, and in web.xml when the protocol flips, before the SSL parameters and keystore
 * encryption are applied. Results are reported under sSTATUS or eSTATUS keys that hold message
 * keys, and most methods catch exceptions so that a reply is still sent. preValidateAccessUrl is
 * shared by both access-URL methods to decide whether HTTP is blocked by configured features.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.sym.adsm.security.server.ServerConfig;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.logretention.LogRetentionHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.ConnectionHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.SmartCardConfigHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.FIDOAuthenticator;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLHandler;

import java.io.File;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Holds no per-request state, so one instance serves every request; the private constructor means
 * the instance can only be obtained through getInstance.
 */
public class ConnectionServlet {

private static final Logger LOGGER = Logger.getLogger(ConnectionServlet.class.getName());

    /**
     * The field is volatile so that double-checked locking in getInstance hands other threads a
     * fully constructed object, not a partly initialised one.
     */
    private static volatile com.calvodex.adssp.client.admin.ConnectionServlet instance = null;

    /**
     * The first null check skips the lock once the instance exists. The second check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static com.calvodex.adssp.client.admin.ConnectionServlet getInstance() {
    
        if (instance == null) {

            synchronized (com.calvodex.adssp.client.admin.ConnectionServlet.class) {

                if (instance == null) {

                    instance = new com.calvodex.adssp.client.admin.ConnectionServlet();
                }
            }
        }
        return instance;
    }

    private ConnectionServlet() {

    }
    
    /**
     * Builds the reply from server.xml, the SSL implementation and a stored parameter. If any step
     * throws, the keys added before the failure are still sent, so the client may get a partial
     * object rather than an error.
     */
    public void getConnectionSettings( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        JSONObject productSettings = new JSONObject();

        try {

            XMLHandler serverXML = new XMLHandler("server.xml");

            JSONObject connectionDetails = serverXML.getConnectionDetails();

            int httpPort = connectionDetails.getInt("HTTP_PORT");

            productSettings.put("isSSLEnabled", connectionDetails.getBoolean("IS_SSL_ENABLED"));
            productSettings.put("HTTPPort", httpPort);
            // When server.xml has no HTTPS_PORT, the default is the HTTP port plus 363; for
            // example, an HTTP port of 8080 gives 8443.
            productSettings.put("HTTPSPort", connectionDetails.optInt("HTTPS_PORT", (httpPort + 363)));

            // The keystore flag comes from the same SSL implementation that
            // updateConnectionSettings changes when encryption is turned on or off.
            productSettings.put("isKeystoreEncryptionEnabled", ADSObjectBuilder.getInstance().getSSLImpl().isKeystoreEncryptionEnabled());

            productSettings.put("ldapSSL", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("LdapSSL")));

            String tlsVersions = serverXML.getConnectionSettings("name", "SSL", "sslEnabledProtocols");

            // The attribute is a comma-separated list and is split into an array. When it is
            // absent the value is null, and org.json's put with a null value leaves the key out of
            // the reply.
            productSettings.put("selectedTLSVersions", tlsVersions != null ? tlsVersions.split(",") : null);

            // cipherSuites lists the JVM's default server suites as the choices on offer, while
            // selectedCiphers below holds what server.xml currently names.
            SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();

            String[] defaultCiphers = ssf.getDefaultCipherSuites();

            productSettings.put("cipherSuites", defaultCiphers);

            String selectedCiphers = serverXML.getConnectionSettings("name", "SSL", "ciphers");

            productSettings.put("selectedCiphers", selectedCiphers != null ? selectedCiphers.split(",") : null);
        } catch (Exception e) {

            LOGGER.log(Level.SEVERE, "Exception occurred while getting connection details : " + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, productSettings.toString());
    }

    /**
     * Steps run in a fixed order: the smart-card guard, the server.xml edits, the file write, the
     * discard facades, keystore encryption, the stored SSL flag, and then the port-change check. A
     * throw at any step skips all later steps, but file edits already written stay in place.
     */
    public void updateConnectionSettings( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        JSONObject status = new JSONObject();

        try {

            String protocol = request.getParameter("protocol");

            // Any protocol value other than exactly "https" turns SSL off.
            Boolean isSSLEnabled = protocol.equals("https");

            String httpPort = request.getParameter("httpPort");

            String httpsPort = request.getParameter("httpsPort");

             // Turning SSL off is refused while any smart-card configuration is enabled. The
             // exception message is a message key that the catch block returns as eSTATUS.
             if (!isSSLEnabled && (SmartCardConfigHandler.isAnySmartCardConfigEnabled() || SmartCardHandler.isAnySmartCardConfigEnabled())) {
                throw new Exception("adssp.sca.configuration.tfa.ssl_alert.connection_settings");
            }
            XMLHandler serverXML = new XMLHandler("server.xml");

            JSONObject connectionDetails = serverXML.getConnectionDetails();

            Boolean isSSLEnabledAlready = connectionDetails.getBoolean("IS_SSL_ENABLED");

            // Only a protocol change uses the four-argument update and flips the confidential
            // setting in web.xml; when the protocol stays the same, only the ports are updated.
            if (isSSLEnabledAlready != isSSLEnabled) {

                serverXML.updateConnectionSettings(isSSLEnabled, httpPort, httpsPort, true);

                XMLHandler webXML = new XMLHandler("webapps" + File.separator + "adssp" + File.separator + "WEB-INF", "web.xml");

                webXML.updateConfidential(isSSLEnabled);
            } else {

                serverXML.updateConnectionSettings(httpPort, httpsPort);
            }
            // The raw parameter string is stored, and getConnectionSettings reads it back with
            // Boolean.parseBoolean.
            ADSSPPersUtil.updateSyMParameter("LdapSSL", request.getParameter("ldapSSL"));

            String ciphers = request.getParameter("cipherSuites");

            // If the parameter is missing or empty, the ciphers already in server.xml are kept;
            // the TLS versions below follow the same rule.
            if (ciphers != null && !ciphers.isEmpty()) {

                serverXML.updateConnectionSettings("name", "ssl", "ciphers", ciphers);
            }

            String tlsVersions = request.getParameter("TLSVersions");

            if (tlsVersions != null && !tlsVersions.isEmpty()) {

                serverXML.updateConnectionSettings("name", "ssl", "sslEnabledProtocols", tlsVersions);
            }
            // All server.xml changes are held in memory until this write. It must come before
            // addDiscardFacades, which works on the file at server.home/conf/server.xml.
            serverXML.writeToFile();

            if (isSSLEnabled) {

                ConnectionHandler.addDiscardFacades(System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml");
            }

            SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();

            String keystoreEncryption = request.getParameter("isKeystoreEncryptionEnabled");

            // There are three cases. If the parameter is present, encryption is set as requested.
            // If it is absent and SSL is on, encryption is removed and marked disabled. If it is
            // absent and SSL is off, the keystore is left alone.
            if (keystoreEncryption != null) {

                Boolean isKeystoreEncryptionEnabled = Boolean.parseBoolean(keystoreEncryption);

                if (isKeystoreEncryptionEnabled) {

                    // The password arrives in the client's encrypted form and is decoded here. If
                    // verification fails, the method throws before the macro, the encrypted
                    // password or the status flag are set.
                    String password = ClientEncryptionHandler.getPlainText(request.getParameter("keystorePassword"));

                    sslImpl.initalize(null, password, null, null);

                    if (!sslImpl.verifyKeystorePass()) {

                        throw new Exception("adssp.ssltool.keystore_encryption_failure");
                    }
                    sslImpl.setKeystoreMacro();

                    sslImpl.setEncryptedKeystorePass();

                    sslImpl.setKeystoreEncryptionStatus(true);

                    LOGGER.log(Level.INFO, "Keystore password encryption successfully enabled");
                } else {

                    sslImpl.removeKeystoreMacro();

                    sslImpl.setKeystoreEncryptionStatus(false);
                }
            } else {

                if (isSSLEnabled) {

                    sslImpl.removeKeystoreMacro();

                    sslImpl.setKeystoreEncryptionStatus(false);
                }
            }

            // The stored SSL flag is updated only after every earlier step has succeeded.
            ADSSPPersUtil.updateSyMParameter("SSL", isSSLEnabled.toString());
            
            String oldHTTPPort = connectionDetails.optString("HTTP_PORT");
            String oldHTTPSPort = connectionDetails.optString("HTTPS_PORT");
            Boolean isSslEnabled = connectionDetails.optBoolean("IS_SSL_ENABLED");

            // This compares the old port of the old protocol with the new port of the new
            // protocol, using details read before the update. For example, HTTP on 8080 changed to
            // HTTPS on 8443 gives true, so the client shows the access-URL link.
            String existingPort = isSslEnabled ? oldHTTPSPort : oldHTTPPort;
            String updatedPort = isSSLEnabled ? httpsPort : httpPort;
            Boolean isPortChanged = !existingPort.equalsIgnoreCase(updatedPort);
            
            status.put("sSTATUS", "adssp.admin.connection.success.response");
            status.put("showAccessURLLink", isPortChanged);
        } catch (Exception e) {

            LOGGER.log(Level.SEVERE, "Exception occurred while updating connection settings" + e.getMessage(), e);
            // For guard failures, the message is the message key thrown above, and it goes back to
            // the client unchanged.
            status.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, status.toString());
    }

    /**
     * The port the request arrived on is reported as available without a probe, since this server
     * already holds it. Any other port is probed by binding a ServerSocket and closing it. Any
     * exception, including a missing or non-numeric port, is reported as unavailable.
     */
    public void checkPortAvailability( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        JSONObject status = new JSONObject();

        try {

            int runningPort = request.getLocalPort();

            int port = Integer.parseInt(request.getParameter("port"));

            if (runningPort != port) {

                ServerSocket sock = new ServerSocket(port);

                sock.close();
            }
            status.put("sSTATUS", "adssp.admin.general.connection.port_avail");
        } catch (Exception e) {

            status.put("eSTATUS", "adssp.admin.general.connection.port_unavail");
        }
        CommonUtil.setResponseJSON(response, status.toString());
    }

    public void getGeneralSettings( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        JSONObject obj = new JSONObject();

        try {

            // ServerConfig holds the session time in minutes and the reply gives seconds, so 30
            // becomes 1800. updateGeneralSettings divides by 60 to reverse this.
            obj.put("sessionExpiry", Integer.parseInt(ServerConfig.getSessionTime()) * 60);

            obj.put("denyConcurrentLogin", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("DENY_CONCURRENT_LOGIN")));

            obj.put("debugLevel", ADSSPPersUtil.getCurrentLogLevel());
             
            obj.put("sessionTracking", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("ACCESS_LOG_CONF")));

            obj.put("serviceStartup", ConnectionHandler.isStartServerOnBootup());

            obj.put("isRunningAsService", StartupUtil.isRunningAsService(System.getProperty("server.home")));
            
            obj.put("ENABLE_LOG_RETENTION", Boolean.parseBoolean(CommonUtil.getProductParamValue("ENABLE_LOG_RETENTION")));
            obj.put("LOG_RETENTION_PERIOD", LogRetentionHandler.getLogRetentionPeriod());

            obj.put("launchWebclient", ConnectionHandler.getDefaultClientSettings());
        } catch (Exception e) {
            // The failure is only logged; whatever settings were gathered are still sent, nested
            // under generalSettings.
            LOGGER.log(Level.SEVERE, "Exception occurred while getting general details : " + e);
        }
        CommonUtil.setResponseJSON(response, (new JSONObject()).put("generalSettings", obj).toString());
    }

    public void updateGeneralSettings( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        JSONObject status = new JSONObject();

        try {

            JSONObject generalSettings = JSONUtil.convertRequestToJSON(request);

            // sessionExpiry is in seconds and is applied to the caller's own session straight
            // away. It is stored in minutes by integer division, so 90 seconds is saved as 1
            // minute and reads back as 60.
            int sessionExpiry = generalSettings.getInt("sessionExpiry");

            request.getSession().setMaxInactiveInterval(sessionExpiry);

            ServerConfig.setSessionTime(sessionExpiry / 60);

            ADSSPPersUtil.updateSyMParameter("SESSION_EXPIRY_TIME", String.valueOf(sessionExpiry / 60));

            String currLogLevel = ADSSPPersUtil.getCurrentLogLevel();

            String newLogLevel = generalSettings.optString("debugLevel", null);

            // The log level changes only when the requested level differs from the current one,
            // ignoring case.
            if (!currLogLevel.equalsIgnoreCase(newLogLevel)) {

                ADSSPPersUtil.changeLogLevel(newLogLevel);
            }

            Boolean startServerCurrVal = ConnectionHandler.isStartServerOnBootup();

            Boolean startServerNewVal = generalSettings.getBoolean("serviceStartup");

            if (startServerCurrVal != startServerNewVal) {

                ConnectionHandler.setServerStartOnBoot(startServerNewVal);
            }

            String accessLogNewConf = generalSettings.optString("sessionTracking", null);

            String accessLogCurrConf = ADSSPPersUtil.getSyMParameter("ACCESS_LOG_CONF");

            // The access-log parameter and its level are updated together, and only when the new
            // value differs from the stored one ignoring case.
            if (!accessLogNewConf.equalsIgnoreCase(accessLogCurrConf)) {
                 ADSSPPersUtil.updateSyMParameter("ACCESS_LOG_CONF", accessLogNewConf);
                 ADSSPPersUtil.changeAccessLogLevel(accessLogNewConf);
            }
            
            // The log-retention values are read from the raw request parameters, not from the
            // converted JSON. The schedule is switched only when the enabled flag differs from the
            // stored product parameter.
            String logRetention = request.getParameter("ENABLE_LOG_RETENTION");
            if (Boolean.parseBoolean(CommonUtil.getProductParamValue("ENABLE_LOG_RETENTION")) != Boolean.parseBoolean(logRetention) ) {
                  LogRetentionHandler.enableDisableSchedule(Boolean.parseBoolean( logRetention));
             }
            
            if(Boolean.parseBoolean(logRetention)) {
                int logRetentionPeriod = Integer.parseInt(request.getParameter("LOG_RETENTION_PERIOD"));
                if(LogRetentionHandler.getLogRetentionPeriod() != logRetentionPeriod ) {
                    // The requested period is compared with getLogRetentionPeriod as given, then
                    // multiplied by 24 before saving, so 7 is stored as "168".
                    int retentionPeriod = logRetentionPeriod * 24;
                    LogRetentionHandler.updateLogRetentionPeriod(String.valueOf(retentionPeriod));
                }
            }
            
            ConnectionHandler.setDefaultClientSettings(generalSettings.getBoolean("launchWebclient"));

            ConnectionHandler.updateConcurrentLogin(generalSettings.getBoolean("denyConcurrentLogin"));
            status.put("sSTATUS", "ads.admin.logonsettings.message.success");
        } catch (Exception e) {
            // Every failure gives the same failure key, and the steps that already ran stay
            // applied.
            status.put("eSTATUS", "adssp.admin.auto_backup_update.save_failure");
            LOGGER.log(Level.SEVERE, "Exception while updating general Settings: " + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, status.toString());
    }

    /**
     * Sessions are closed only while deny-concurrent-login is enabled; otherwise the error key
     * says why nothing was done. There is no catch here, so an exception reaches the caller
     * without a JSON reply.
     */
    public void closeAllSession( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        JSONObject status = new JSONObject();

        boolean denyConcurrentLogin = Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("DENY_CONCURRENT_LOGIN"));

        if (denyConcurrentLogin) {

            ConnectionHandler.closeAllSession();
            status.put("sSTATUS", "adssp.admin.connection.concurrent_login_reseted");
        } else {

            status.put("eSTATUS", "adssp.admin.connection.deny_concurrent_login_disabled");
        }

        CommonUtil.setResponseJSON(response, status.toString());
    }

    public void getProxySettings( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        try {
            JSONObject proxySettings = ConnectionHandler.getProxySettings();

            // IS_ENABLED is true exactly when a proxy server name is stored. The stored password
            // is removed so the reply never includes it.
            proxySettings.put("IS_ENABLED", proxySettings.has("SERVER_NAME"));

            if (proxySettings.has("PASSWORD")) {
                proxySettings.remove("PASSWORD");
            }

            CommonUtil.setResponseJSON(response, proxySettings.toString());
        } catch (Exception e) {

            // The failure is only logged, so no response body is written in this case.
            LOGGER.log(Level.SEVERE, "Error occurred while getting proxy settings from DB : " + e.getMessage(), e);
        }
    }

    public void updateProxySettings( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        JSONObject status = new JSONObject();
        
        try {
            // PROXY_DATA is a JSON string. Its password is decoded from the client's encrypted
            // form before the settings are handed on; a missing password becomes an empty string
            // before decoding.
            JSONObject proxySettings = new JSONObject(request.getParameter("PROXY_DATA"));
            
            proxySettings.put("PASSWORD", ClientEncryptionHandler.getPlainText(proxySettings.optString("PASSWORD")));
            ConnectionHandler.updateProxySettings(proxySettings);
            
            status.put("sSTATUS", "adssp.admin.server_settings.proxy_settings.success");
        } catch (Exception e) {
            status.put("eSTATUS", "adssp.admin.server_settings.proxy_settings.fail");
            LOGGER.log(Level.SEVERE, "Error occurred while saving proxy settings : "+e.getMessage() , e);
        }
        CommonUtil.setResponseJSON(response, status.toString());
    }
    
    public void testProxySettings(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject status = new JSONObject();

        try {
            // The password is decoded first so that the emptiness check on the next line looks at
            // the plain text.
            JSONObject proxyData = new JSONObject(request.getParameter("PROXY_DATA"));
            proxyData.put("PASSWORD", ClientEncryptionHandler.getPlainText(proxyData.optString("PASSWORD")));
            if (!proxyData.optString("USER_NAME").isEmpty() && proxyData.optString("PASSWORD").isEmpty()) {  // Get old password if the password is empty and testing proxy authentication
                proxyData.put("PASSWORD", ProxyHandler.getProxySettings().optString("PASSWORD"));
            }
            // The test uses the same handler call as saving. It reports success when that call
            // returns without throwing.
            ConnectionHandler.updateProxySettings(proxyData);
            status.put("sSTATUS", "adssp.admin.connection.proxy.test_success");
        } catch (Exception ex) {
            status.put("eSTATUS", "adssp.admin.connection.proxy.test_failed");
            LOGGER.log(Level.SEVERE, "Exception in testProxySettings", ex);
        }
        CommonUtil.setResponseJSON(response, status.toString());
    }

    public void resetProxySettings(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject status = new JSONObject();

        try {
            // status is still empty at this point, so ProxyHandler receives an object with no
            // proxy fields before the result key is added.
            ProxyHandler.setProxySettings(status);
            status.put("sSTATUS", "adssp.admin.connection.proxy.reset_success");
        } catch (Exception ex) {
            status.put("eSTATUS", "adssp.admin.connection.proxy.reset_failed");
            LOGGER.log(Level.SEVERE, "Exception in resetProxySettings", ex);
        }
        CommonUtil.setResponseJSON(response, status.toString());
    }
    
    public void getAccessURLProperties( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        JSONObject props = AccessURLHandler.getAccessURLProperties();
        // ACCESS_URL is computed from the stored properties before CONTEXT is filled in from
        // server.xml, so the URL reflects the stored context only.
        props.put("ACCESS_URL", AccessURLHandler.computeAccessURL(props));
        String context = props.optString("CONTEXT");
        if(context.isEmpty()){
            context = com.adventnet.sym.adsm.common.server.util.CommonUtil.getContextPathFromServerXml();
        }
        
        
        // Alert for GINA
        JSONObject alertForGINAStatus = new JSONObject();
        // The HTTP checks are reused here only to feed the GINA alert flag, not to block anything.
        this.preValidateAccessUrl(alertForGINAStatus);

        context = context != null ? context.trim() : "";
        props.put("CONTEXT", context);
        // The alert is shown only when no feature blocks HTTP (STATUS true) and at least one logon
        // agent is reported as installed.
        props.put("SHOW_HTTPS_ALERT_FOR_GINA",
                alertForGINAStatus.optBoolean("STATUS")
                ? ((LogonAgentInstallationHandler.getComputersCount("INSTALLED") > 0) ? true : false) : false);
        props.put("IS_FIDO_AUTH_ENABLED", FIDOAuthenticator.isAnyFIDOConfigEnabled());
        // The FIDO relying-party identifier is read from the SSPFIDOConfiguration table.
        props.put("FIDO_RP_ID", DBUtil.getColumnValue("SSPFIDOConfiguration", "RELYING_PARTY_IDENTIFIER", null));
		
        CommonUtil.setResponseJSON(response, props.toString());
    }

    public void updateAccessURLProperties( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        JSONObject status = new JSONObject();
        JSONObject jumpToSettings = new JSONObject();
        
        try {
            // When JUMPTO_SETTINGS is present, its JSON supplies the protocol, port and server
            // name, and the separate parameters are ignored.
            if (request.getParameter("JUMPTO_SETTINGS") != null) {
                jumpToSettings = new JSONObject(request.getParameter("JUMPTO_SETTINGS"));
            }
            String protocol = request.getParameter("JUMPTO_SETTINGS") != null ? jumpToSettings.optString("PROTOCOL") : request.getParameter("PROTOCOL");

            JSONObject result = new JSONObject();
            // The checks run only for HTTP. For other protocols, result stays empty and the
            // default of true for STATUS lets the update go ahead.
            if ("http".equalsIgnoreCase(protocol)) {
                this.preValidateAccessUrl(result);
            }

            if (!result.optBoolean("STATUS", true)) {
                status.put("eSTATUS", result.optString("MESSAGE", null));
            } else {
                JSONObject obj = new JSONObject();

                String serverName = null;
                if (request.getParameter("JUMPTO_SETTINGS") != null) {
                    obj.put("PROTOCOL", protocol);
                    obj.put("PORT", jumpToSettings.get("SERVER_PORT"));
                    serverName = jumpToSettings.optString("SERVER_NAME", null);
                } else {
                    obj.put("PROTOCOL", protocol);
                    obj.put("PORT", request.getParameter("PORT"));
                    serverName = request.getParameter("SERVER_NAME").trim();
                }

                // access url validation for duo v4
                if (MFAConfigurationHandler.isAuthenticatorAssociatedToAnyModule(MFAConfigurationHandler.DUO_VERIFICATION_ID) &&
                            MFAConfigurationHandler.isDuoV4ConfiguredInAnyPolicies() && !DUOAuthenticator.isValidAccessURLHostnameForDuoV4(serverName)) {
                    // The message key thrown here reaches the client as eSTATUS through the catch
                    // block below.
                    throw new Exception("adssp.login.tfa.duoweb_websdk_v4_invalid_access_url_hostname");
                }
                // When no context is given, everything from the first slash in the server name
                // becomes the context; for example, "myhost/app" splits into server "myhost" and
                // context "/app".
                String context = request.getParameter("CONTEXT") != null ? request.getParameter("CONTEXT") : "";
                if (context.isEmpty()) {
                    int index = serverName.indexOf("/"); 
                    if(index >= 0){
                        context = serverName.substring(index);
                        serverName = serverName.substring(0, index);
                    }
                }
                 
                obj.put("CONTEXT", context);
                obj.put("SERVER_NAME", serverName);

                // These FIDO checks run after obj is built but before the database update. Each
                // early return sends its own reply and skips the final one, so only one reply is
                // written.
                if (FIDOAuthenticator.isAnyFIDOConfigEnabled()) {

                    if (protocol.equalsIgnoreCase("http")) {
                        status.put("eSTATUS", "adssp.configuration.mfa.fido.cannot_disable_ssl");
                        CommonUtil.setResponseJSON(response, status.toString());
                        return;
                    }
                    if (!com.calvodex.adssp.server.util.CommonUtil.isValidDomainName(serverName)) {
                        status.put("eSTATUS", "adssp_admin_general_server_settgs_invalid_domain");
                        CommonUtil.setResponseJSON(response, status.toString());
                        return;
                    }
                }
                // The database is updated only after the HTTP checks, the DUO v4 hostname check
                // and the FIDO checks have all passed.
                AccessURLHandler.updateAccessURLInDB(obj);

                status.put("sSTATUS", "adssp.admin.connection.access_url_success");
            }
        } catch (Exception ex) {
            status.put("eSTATUS", ex.getMessage());
        }
        CommonUtil.setResponseJSON(response, status.toString());
    }

    /**
     * The checks run in a fixed order and the first match sets STATUS to false with its message
     * key. If nothing matches, STATUS is true and MESSAGE is empty. An exception leaves STATUS
     * true, because every assignment comes after its check.
     */
    public void preValidateAccessUrl( JSONObject result ) {

        Boolean status = true;
        String message = "";

        try {

            String sso = ADSSPPersUtil.getSyMParameter("SingleSignOn");
            String ssoAuthType = ADSSPPersUtil.getSyMParameter("SSOAuthType");

            if(MFAConfigurationHandler.isEndpointMFAEnabled()) {
                status = false;
                message = "adssp.configuration.mfa.win_tfa.ssl_alert.connection_settings";
            }

            else if (SSOSAMLHandler.isSSOConfiguredForApp(null, true) || IDMOAuthHandler.isOAuthSSOConfiguredForApp(null, true)) {
                status = false;
                message = "adssp.configuration.application.sso.connection_settings";
            } 

            else if (MFAConfigurationHandler.isAuthenticatorAssociatedToAnyModule(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID)) {
                status = false;
                message = "adssp.configuration.mfa.saml_mfa.ssl_alert.connection_settings";
            } 

            else if (MFAConfigurationHandler.isAuthenticatorAssociatedToAnyModule(MFAConfigurationHandler.DUO_VERIFICATION_ID) && MFAConfigurationHandler.isDuoV4ConfiguredInAnyPolicies()) {
                status = false;
                message = "adssp.configuration.mfa.duo_mfa.ssl_alert.connection_settings";
            } 

            else if ("true".equalsIgnoreCase(sso) && "SAML".equalsIgnoreCase(ssoAuthType)) {
                status = false;
                message = "adssp.admin.logon_saml.ssl_alert.connection_settings";
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in preValidateAccessUrl", ex);
        }
        // Writes into the caller's object instead of returning a new one, so callers read STATUS
        // and MESSAGE from the object they passed in.
        result.put("STATUS", status);
        result.put("MESSAGE", message);
    }

}
