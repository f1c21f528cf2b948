/*
 * Reads and changes the web server's connection settings for the admin screens. These cover the
 * HTTP and HTTPS ports, SSL state and keystore password encryption, TLS versions and cipher
 * suites, session expiry, secure-server details, internet FQDN and proxy settings. Read methods
 * gather values into maps for the UI, and save methods return a map holding an ERROR flag and a
 * MESSAGE. One lazily created instance is shared: saveConnectionSettings loads the keystore path,
 * SSL flag and running SSL port into instance fields and creates the result map, and the private
 * helpers it calls read those fields and record errors there, so they are meant to run only inside
 * that call. The certificate methods (CSR creation and download, self-signed and uploaded
 * certificates) hand work to SSL tools, and updateEncrypt turns their status objects into audit
 * entries and follow-up settings.
 */
package com.calvodex.dsp.framework.component.admin.sslconnection;

import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.ssl.SSLAPI;
import com.calvodex.ads.fw.ssl.SSLConstants;
import com.calvodex.ads.fw.ssl.SSLGenerationTool;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.dsp.framework.agent.authentication.AesBase64Wrapper;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerCertificateGeneration;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConnectionSettings;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConnectionUtil;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerData;
import com.calvodex.dsp.framework.objects.agent.SyncGeneralConfiguration;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.RSAKeyPairGenerator;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.start.util.SDInstallUtil;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class SSLConnectionSettings is used to load and save the connection settings
 */
public class SSLConnectionSettings {

    private static final Logger LOGGER = Logger.getLogger("AdminLogger");
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to threads that skip the lock.
     */
    private static volatile SSLConnectionSettings instance = null;
    /**
     * Static cache of the local canonical host name under the single key CANONICAL_NAME; it stays
     * null until updateDnsSettings first runs, and is set back to null if a lookup fails before
     * any name was stored.
     */
    private static ConcurrentHashMap<String, String> dnsSettings = null;
    /**
     * Result of the current saveConnectionSettings call, created anew at its start; enableHTTP,
     * applyDefaultSSL, changeHTTPSPort, handleKeystorePassEncrypt, handleSessionExpiryTime and
     * handlePortChange set ERROR and MESSAGE here, and a later error overwrites the message of an
     * earlier one.
     */
    private HashMap<Object, Object> saveConn_dataMap;
    /**
     * SSL flag from persistence, read at the start of each save; with currKeyFile it decides
     * whether SSL is treated as already set up.
     */
    private boolean dbSSL;
    /**
     * keystoreFile attribute of the connector named SSL in server.xml, read at the start of each
     * save; null is treated as no keystore configured.
     */
    private String currKeyFile;
    /**
     * Set only in the HTTPS branch of saveConnectionSettings, before applyDefaultSSL or
     * changeHTTPSPort compare it with the requested port.
     */
    private int currentRunningSSLPort;
    /**
     * Static host name filled by the constructor; if the lookup fails it stays null, and
     * getConnectionSettings then reports null as ServerFQDN.
     */
    private static String serverFQDN;

    /**
     * Resolves the local host name once, when the single instance is created; a failure is only
     * logged, so creation never fails.
     */
    private SSLConnectionSettings() {
        try {
            serverFQDN = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in ServerFQDN Connection Settings : ", ex);
        }
    }

    /**
     * The outer null check avoids locking once the instance exists; the inner check under the
     * class lock stops two threads that both saw null from creating two instances.
     */
    public static SSLConnectionSettings getInstance() {
        if (instance == null) {
            synchronized (SSLConnectionSettings.class) {
                if (instance == null) {
                    instance = new SSLConnectionSettings();
                }
            }
        }
        return instance;
    }

    /**
     * Each value is put into the map as it is read, so an exception part way through is logged and
     * the map is returned with only the entries added before the failure.
     */
    public HashMap<Object, Object> getConnectionSettings() {
        AdapterI18NBase rb = I18NUtils.getInstance();
        HashMap<Object, Object> usersMap = new HashMap();
        try {
            //Read and set port number
            usersMap.put("PORT_NUMBER", SDInstallUtil.getWebServerPort());
            //Read and set session expiry time
            usersMap.put("SESSION_EXPIRY_TIME", FAPPersUtil.getUserAccountSettings());
            //Set Server's FQDN
            usersMap.put("ServerFQDN", serverFQDN);
            //Read SSL enable/disable settings
            boolean enableSSL = FAPPersUtil.checkSSL();
            usersMap.put("enableSSL", enableSSL);
            //Read SSL Password Encryption enabled or not
            boolean enableSSLEncrypt = FAPPersUtil.checkSSLEncrypt();
            usersMap.put("enableSSLEncrypt", enableSSLEncrypt);
            // isEditingPassword starts as the inverse of encryption: with an encrypted keystore
            // password stored the UI starts with the password not editable, otherwise editable.
            if (enableSSLEncrypt) {
                usersMap.put("isEditingPassword", false);
            } else {
                usersMap.put("isEditingPassword", true);
            }
            //Read and Set Running ssl port
            int sslPort = SDInstallUtil.getSSLPort();
            // A result of -1 means no SSL port is configured; a free port is then found starting
            // from the web server port, and it is only shown to the UI, not saved here.
            if (sslPort == -1) {
                // no SSL port configured - pick an available one
                sslPort = SDInstallUtil.getAvailableSSLPort(SDInstallUtil.getWebServerPort());
            }
            usersMap.put("SSLPortNo", sslPort);
            //Read and Set TLS Versions
            XMLHandler serverXML = new XMLHandler("server.xml");
            // Both the TLS versions and the cipher suites are attributes of the connector named
            // SSL in server.xml, and SSLConnectionUtil turns each raw attribute into a map for
            // display.
            String tlsVersions = serverXML.getConnectionSettings("name", "SSL", "sslEnabledProtocols");
            usersMap.put("selectedTLSVersions", SSLConnectionUtil.getTLSVersionsMap(tlsVersions));
            //Read and Set Cipher Suites
            String selectedCiphers = serverXML.getConnectionSettings("name", "SSL", "ciphers");
            usersMap.put("selectedCiphers", SSLConnectionUtil.getCipherSuitesMap(selectedCiphers));
            // Retrieve SecureServer settings
            usersMap = getSecureServerConnectionSettings(usersMap);
            //Read and Set InternetFQDN    
            boolean IsInetDisabled = true;
            // InetFQDN is added only when the database returns a name; with none, IsInetDisabled
            // stays true so the UI can disable the field.
            String inetFQDN = SyncGeneralConfiguration.getInstance().getInternetFQDNFromDB();
            if (inetFQDN != null) {
                IsInetDisabled = false;
                usersMap.put("InetFQDN", inetFQDN);
            }
            usersMap.put("IsInetDisabled", IsInetDisabled);
            //Read and Set Proxy Settings
            JSONObject proxySetting = ProxyHandler.getProxySettings();
            // IS_PROXY_CONFIGURED is computed before the placeholder and password keys are added,
            // so it counts only the keys returned by ProxyHandler.
            proxySetting.put("IS_PROXY_CONFIGURED", proxySetting.length() > 0);
            proxySetting.put("server_name_placeholder", rb.getString("dsp.admin.connection_settings.proxy_settings.server_name_ip"));
            proxySetting.put("port_placeholder", rb.getString("fap.common.port"));
            // PASSWORD is overwritten with an empty string, so the map sent to the UI never
            // carries the stored proxy password.
            proxySetting.put("PASSWORD", "");
            // Authentication is marked required only when a USER_NAME key exists and its value is
            // not empty.
            if (proxySetting.length() > 0 && proxySetting.has("USER_NAME") && !(proxySetting.getString("USER_NAME").equals(""))) {
                proxySetting.put("IS_AUTHENTICATION_REQUIRED", Boolean.TRUE);
            } else {
                proxySetting.put("IS_AUTHENTICATION_REQUIRED", Boolean.FALSE);
            }
            usersMap.put("proxySettings", proxySetting);
            usersMap.put("IsInetDisabled", IsInetDisabled);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in Connection Settings : ", ex);
        }
        return usersMap;
    }

    private HashMap<Object, Object> getSecureServerConnectionSettings(HashMap<Object, Object> usersMap) {
        SecureServerData secureServerdata = new SecureServerData();
        // Boolean.parseBoolean yields false for null or any text other than true in any case, so
        // isUIEnable is always a real value.
        Boolean isUIEnable = Boolean.parseBoolean(secureServerdata.getIsUIEnable());
        if (isUIEnable != null) {
            usersMap.put("isUIEnable", isUIEnable);
        }
        String natPort = secureServerdata.getNatPort();
        if (natPort != null) {
            usersMap.put("NatPort", natPort);
        }
        String natServer = secureServerdata.getNatServer();
        if (natServer != null) {
            usersMap.put("NatServer", natServer);
        }
        String buildNum = secureServerdata.getBuildNum();
        if (buildNum != null) {
            usersMap.put("secureServerbuildNum", buildNum);
        }

        String secureServerName = secureServerdata.getSecureServerName();
        if (secureServerName != null) {
            usersMap.put("secureServerName", secureServerName);
        }

        if (natServer != null && natPort != null) {
            usersMap.put("secureServerURL", "https://" + natServer + ":" + natPort);
        }

        // IsSecureServerInstalled is always put, unlike the other keys; the time fields below are
        // read only when it is true.
        Boolean isSecureServerInstalled = Boolean.parseBoolean(secureServerdata.getInstalledStatus());
        usersMap.put("IsSecureServerInstalled", isSecureServerInstalled);
        if (isSecureServerInstalled) {
            // The stored times are multiplied by 1000 before formatting, so a stored 5 becomes
            // 5000; Long.parseLong throws NumberFormatException on null or non-numeric text, which
            // reaches the catch in getConnectionSettings.
            String installedTime = TimeUtil.formatDate((Long.parseLong(secureServerdata.getInstallationTime()) * 1000));
            if (installedTime != null) {
                usersMap.put("installedTime", installedTime);
            }

            Long SyncTime = Long.parseLong(secureServerdata.getLastSyncTime());
            if (SyncTime != null) {
                String lastSyncTime = TimeUtil.formatDate(SyncTime * 1000);
                usersMap.put("LastSyncTime", lastSyncTime);
            }

        }

        return usersMap;
    }

    /**
     * Builds the values an agent installer needs: server DNS name and IP, SSL state, both ports,
     * and the agent installation key; any exception is logged and the entries added so far are
     * returned.
     */
    public HashMap<Object, Object> getConnectionSettingsForAgentInstall() {
        HashMap<Object, Object> usersMap = new HashMap();
        try {
            //Set ServerDNS
            if (dnsSettings == null) {
                // The DNS name is looked up only on first use and then served from the static
                // cache until updateDnsSettings runs again; a missing name shows as a hyphen.
                updateDnsSettings();
            }
            usersMap.put("ServerName", dnsSettings.getOrDefault("CANONICAL_NAME", "-"));
            //Set ServerIP
            usersMap.put("ServerIP", InetAddress.getLocalHost().getHostAddress());
            //Read SSL enable/disable settings
            boolean enableSSL = FAPPersUtil.checkSSL();
            usersMap.put("enableSSL", enableSSL);
            //Read and Set Running ssl port
            int sslPort = SDInstallUtil.getSSLPort();
            if (sslPort == -1) {
                // no SSL port configured - pick an available one
                sslPort = SDInstallUtil.getAvailableSSLPort(SDInstallUtil.getWebServerPort());
            }
            usersMap.put("SSLPortNo", sslPort);
            // Read and Set Running port
            usersMap.put("PORT_NUMBER", SDInstallUtil.getWebServerPort());
            //Read and Set AgentInstallationKey
            String AgentInstallationKey = AgentServerAuthentication.getInstance().getAgentInstallationKey();
            // The agent installation key is put only in encrypted, encoded form, using
            // AesBase64Wrapper with the shared passkey of AgentServerAuthentication.
            usersMap.put("AgentInstallationKey", AesBase64Wrapper.getInstance().encryptAndEncode(AgentInstallationKey, AgentServerAuthentication.passkey));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in Connection Settings For Agent Install : ", ex);
        }
        return usersMap;
    }

    /**
     * isHTTP and isHTTPS pick the mode: HTTP only runs enableHTTP, HTTPS only changes SSL, and
     * both true or both false change no port. In every mode the session expiry is then saved, a
     * success audit is written when ERROR is still false, and the secure server is synced when it
     * is installed.
     */
    public HashMap<Object, Object> saveConnectionSettings(JSONObject jsonData, HttpServletRequest request) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        saveConn_dataMap = new HashMap<>();
        saveConn_dataMap.put("ERROR", false);
        saveConn_dataMap.put("MESSAGE", rb.getString("fap.Admin.Successfully_Configured_Connection_Settings"));
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            boolean isHTTP = jsonData.getBoolean("isHTTP");
            boolean isHTTPS = jsonData.getBoolean("isHTTPS");
            // dbSSL and currKeyFile must be read before branching, because enableHTTP,
            // applyDefaultSSL and the keystore check below read them from the instance fields.
            dbSSL = FAPPersUtil.checkSSL();
            currKeyFile = serverXML.getConnectionSettings("name", "SSL", "keystoreFile");
            if (isHTTP && !isHTTPS) {
                LOGGER.log(Level.INFO, "Enable HTTP Started");
                //Get New HTTP Port
                int newPort = jsonData.getInt("PORT_NUMBER");
                //Enable HTTP
                enableHTTP(newPort, request);
                LOGGER.log(Level.INFO, "Enable HTTP Finished");
            } else if (isHTTPS && !isHTTP) {
                LOGGER.log(Level.INFO, "Enable SSL Started");
                //Check whether to apply the default SSL certificate
                boolean isDefaultSSL = jsonData.getBoolean("isDefaultSSL");
                //Get New SSL Port
                int newSSLPort = jsonData.getInt("SSLPortNo");
                // Must be set before applyDefaultSSL or changeHTTPSPort, which compare it with the
                // requested SSL port.
                currentRunningSSLPort = SDInstallUtil.getCurrentHTTPSPort();
                // With isDefaultSSL the bundled certificate is applied; otherwise SSL needs a
                // keystore file or the SSL flag in the database, and without either the save ends
                // with no_keystore_file. Otherwise the port change, password encryption and TLS
                // and cipher update run in that order, and an error from one step does not stop
                // the next.
                if (isDefaultSSL) {
                    applyDefaultSSL(newSSLPort, request);
                } else if ((currKeyFile == null) && !dbSSL) {
                    // there is no keystore file exists 
                    saveConn_dataMap.put("ERROR", true);
                    saveConn_dataMap.put("MESSAGE", rb.getString("dsp.audit.SSLTools.no_keystore_file"));
                } else {
                    //Change SSL Port
                    changeHTTPSPort(newSSLPort, serverXML, request);
                    //Enable Keystore Password Encryption
                    handleKeystorePassEncrypt(jsonData, serverXML);
                    // Update the TLS version and Cipher Suites
                    handleTLSCipherChange(jsonData);
                }
                LOGGER.log(Level.INFO, "Enable SSL Finished");
            }
        } catch (Exception ex) {
            // Any exception from the port work becomes the UI message; processing still goes on to
            // the session expiry below.
            LOGGER.log(Level.SEVERE, "Exception while setting the connection ports and encryption ", ex);
            saveConn_dataMap.put("ERROR", true);
            saveConn_dataMap.put("MESSAGE", ex.getMessage());
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.save_connection_port_number_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        //Update session expiry time
        handleSessionExpiryTime(jsonData, request);
        // The cast always succeeds because ERROR only ever holds a Boolean, set here and by the
        // helpers.
        if (!(Boolean) saveConn_dataMap.get("ERROR")) {
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.save_connection_success", null, null, null, null, "DATASECURITY PLUS", request);
        }

        //Sync and configre the connection settings in secure server
        SecureServerData data = new SecureServerData();
        // The secure server is synced whenever NAT settings are saved and it is installed, even if
        // this save reported an error.
        if ((SecureServerConnectionUtil.isnatSaved()) && Boolean.parseBoolean(data.getInstalledStatus())) {
            SecureServerConnectionSettings.getInstance().syncSecureServerConfiguration();
        }
        
        return saveConn_dataMap;
    }

    /**
     * Turns a status object from a CSR or certificate operation into log and audit entries: CSR
     * reads the sSTATUS or eSTATUS that generateCSR returns, and SELF_CERT reads the
     * CERT_APPLY_STATUS or eSTATUS that applySelfSignedCertificate returns. An unknown type does
     * nothing and still reports no error.
     */
    public HashMap<Object, Object> updateEncrypt(String type, JSONObject jsonData, HttpServletRequest request) {
        HashMap<Object, Object> usersMap = new HashMap<>();
        usersMap.put("ERROR", false);
        try {
            switch (type) {
                case "CSR":
                    //updating Certificate Signing Request status
                    if (jsonData.has("sSTATUS")) {
                        LOGGER.log(Level.INFO, "CSR Generated Successfully : " + jsonData);
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "dsp.audit.SSLTools.csr_generation_success", null, null, null, null, "DATASECURITY PLUS", request);
                    } else if (jsonData.has("eSTATUS")) {
                        LOGGER.log(Level.SEVERE, "CSR Generation Failed : " + jsonData);
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "dsp.audit.SSLTools.csr_generation_failed", null, null, null, null, "DATASECURITY PLUS", request);
                    }
                    LOGGER.log(Level.INFO, "Generate CSR Finished");
                    break;
                case "SELF_CERT":
                    //updating Certificate applying status
                    if (jsonData.has("eSTATUS")) {
                        LOGGER.log(Level.SEVERE, "Applying Self-Signed Certificate Failed : " + jsonData);
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "dsp.audit.SSLTools.error_applying_self_signed_certificate", null, null, null, null, "DATASECURITY PLUS", request);
                    } else if (jsonData.has("CERT_APPLY_STATUS")) {
                        JSONObject arr = jsonData.getJSONArray("CERT_APPLY_STATUS").getJSONObject(0);
                        if (arr.has("sSTATUS")) {
                            LOGGER.log(Level.INFO, "Self-Signed Certificate applied Successfully : " + jsonData);
                            // After a certificate is applied, encryption is marked enabled, the
                            // TLS entry is handled and the secure-server certificates are
                            // generated again, in that order, before the success audit.
                            FAPPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED", "true");
                            SSLConnectionUtil.handleTLSEntry();
                            SecureServerCertificateGeneration.getInstance().generateCertificates();
                            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "dsp.audit.SSLTools.apply_self_signed_certificate_success", null, null, null, null, "DATASECURITY PLUS", request);
                        }
                    }
                    LOGGER.log(Level.INFO, "Apply Self-Signed Certificate Finished");
                    break;
                case "CERT":
                    //updating Certificate applying status
                    if (jsonData.has("eSTATUS")) {
                        LOGGER.log(Level.SEVERE, "Applying New Certificate Failed : " + jsonData);
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "dsp.audit.SSLTools.error_applying_certificate", null, null, null, null, "DATASECURITY PLUS", request);
                    } else if (jsonData.has("CERT_APPLY_STATUS")) {
                        JSONObject arr = jsonData.getJSONArray("CERT_APPLY_STATUS").getJSONObject(0);
                        if (arr.has("sSTATUS")) {
                            LOGGER.log(Level.INFO, "New Certificate applied Successfully : " + jsonData);
                            // Same follow-up as for a self-signed certificate, with a different
                            // audit message key.
                            FAPPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED", "true");
                            SSLConnectionUtil.handleTLSEntry();
                            SecureServerCertificateGeneration.getInstance().generateCertificates();
                            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "dsp.audit.SSLTools.success_applying_certificate", null, null, null, null, "DATASECURITY PLUS", request);
                        }
                    }
                    LOGGER.log(Level.INFO, "Add New Certificate Finished");
                    break;
            }
        } catch (Exception ex) {
            usersMap.put("ERROR", true);
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
        return usersMap;
    }

    /**
     * UPLOAD_TYPE must be present; ZIP sends one zip file with ZIP_PASSWORD, and CERT_FILE sends a
     * certificate, any CA files and CERT_PASSWORD. Any other type sends no files to SSLAPI.
     */
    public void addNewCertificate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String type = request.getParameter("UPLOAD_TYPE");
        JSONObject uploadedFiles = new JSONObject();
        JSONObject requestParams = ServletRequestHandler.getRequestParameters(request);
        if (type.equals("ZIP")) {
            JSONObject zipFile = ServerUtil.getInstance().getFileFromRequest(request, "ZIP");
            uploadedFiles.put("ZIP", zipFile);
            // the zip password arrives encrypted - decrypt it if given
            String encPassword = request.getParameter("ZIP_PASSWORD");
            // The password parameter must be present; an empty password is passed on as is, and
            // only a non-empty one is decrypted with the RSA key pair.
            if (encPassword.length() > 0) {
                encPassword = RSAKeyPairGenerator.getInstance().decrypt(encPassword);
            }
            requestParams.put("ZIP_PASSWORD", encPassword);
            LOGGER.log(Level.INFO, "Zip File : " + zipFile.toString());
        } else if (type.equals("CERT_FILE")) {
            JSONObject certFile = ServerUtil.getInstance().getFileFromRequest(request, "CERT_FILE");
            JSONArray caFiles = ServerUtil.getInstance().getFilesFromRequest(request, "CA_FILES");
            uploadedFiles.put("CERT_FILE", certFile);
            uploadedFiles.put("CA_FILES", caFiles);
            String encPassword = request.getParameter("CERT_PASSWORD");
            if (encPassword.length() > 0) {
                encPassword = RSAKeyPairGenerator.getInstance().decrypt(encPassword);
            }
            requestParams.put("CERT_PASSWORD", encPassword);
            LOGGER.log(Level.INFO, "Certificate File : " + certFile.toString());
            LOGGER.log(Level.INFO, "CA Certificate Files : " + caFiles.toString());
        }
        // Keystore encryption is always requested for an uploaded certificate.
        requestParams.put("IS_KEYSTORE_ENCRYPT_ENABLED", true);
        SSLAPI servletAPI = SSLAPI.getInstance();
        // The keystore details are stored only after SSLAPI returns; if it throws, the exception
        // reaches the caller and that update is skipped.
        servletAPI.addNewCertificate(request, response, requestParams, uploadedFiles);
        //Update Current Keystore details after applying Certificate
        FAPPersUtil.addNewKeystore();
    }

    /**
     * The CSR file name is kept in the session for a later downloadCSR call: COMMON_NAME with each
     * asterisk replaced by an underscore plus .csr, so *.example.com gives _.example.com.csr. The
     * status keys match what updateEncrypt reads for type CSR.
     */
    public JSONObject generateCSR(HttpServletRequest request) {
        JSONObject status = new JSONObject();
        try {
            new SSLGenerationTool().createCSR(SSLConnectionUtil.getSSLSettings(request));
            request.getSession().setAttribute("CSR_FILE_NAME", request.getParameter("COMMON_NAME").replace("*", "_") + ".csr");
            status.put("sSTATUS", "ads.admin.ssl_tool.csr_generation_success");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
            status.put("eSTATUS", "ads.admin.ssl_tool.csr_generation_failed");
        }
        return status;
    }

    public void downloadCSR(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Without a file name in the session nothing is written to the response.
        String filename = (String) request.getSession().getAttribute("CSR_FILE_NAME");
        if (filename != null) {
            File certDir = new File(SSLConstants.SERVER_HOME + File.separator + CommonUtil.getProductParamValue("CERTIFICATE_DIR", "certificates"));
            File csrFile = new File(certDir, filename);
            // The canonical path must lie under the certificate directory; a name such as ../x.csr
            // fails the check, and the appended separator also rejects a sibling folder whose name
            // only begins with the directory name.
            if (!csrFile.getCanonicalPath().startsWith(certDir.getCanonicalPath() + File.separator)) {
                LOGGER.log(Level.SEVERE, "CSR file is outside the certificate directory : " + filename);
                return;
            }
            response.setContentType("text/html");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            PrintWriter out = response.getWriter();
            try (FileInputStream fileInputStream = new FileInputStream(csrFile)) {
                // Each byte read is written to the response writer as one character until read
                // returns -1 at end of stream; the stream is closed by try-with-resources and the
                // writer after the loop.
                int i;
                // read byte by byte until end of stream
                while ((i = fileInputStream.read()) != -1) {
                    out.write(i);
                }
            }
            out.close();
        }
    }

    /**
     * Generates a self-signed certificate from the request settings, then lets SSLHandler apply it
     * and fill statusArr, which is returned under CERT_APPLY_STATUS for updateEncrypt type
     * SELF_CERT. Keystore details are stored only if both steps succeed; any exception returns
     * eSTATUS instead.
     */
    public JSONObject applySelfSignedCertificate(HttpServletRequest request) {
        JSONArray statusArr = new JSONArray();
        JSONObject responseJSON = new JSONObject();
        try {
            new SSLGenerationTool().applySelfSignedCertificate(SSLConnectionUtil.getSSLSettings(request));
            JSONObject requestParams = ServletRequestHandler.getRequestParameters(request);
            new SSLHandler().applyCertificate(requestParams, statusArr);
            responseJSON.put("CERT_APPLY_STATUS", statusArr);
            //Update Current Keystore details after applying Self Signed Certificate
            FAPPersUtil.addNewKeystore();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
            responseJSON.put("eSTATUS", "ads.admin.ssl_tool.apply_selfsigned_certificate_falied");
        }
        return responseJSON;
    }

    /**
     * Method updateDnsSettings is used for updating DNS Settings.
     */
    public static void updateDnsSettings() {
        // Can be called again at any time to refresh the cached name;
        // getConnectionSettingsForAgentInstall calls it only while the cache is null.
        try {
            LOGGER.log(Level.INFO, "Updating DNS Cache");
            //Initializing for the first time
            if (dnsSettings == null) {
                // Capacity 1, since the map only ever holds the CANONICAL_NAME key.
                dnsSettings = new ConcurrentHashMap<>(1);
            }
            String canonicalName = InetAddress.getLocalHost().getCanonicalHostName();
            if (dnsSettings.containsKey("CANONICAL_NAME")) {
                dnsSettings.replace("CANONICAL_NAME", canonicalName);
            } else {
                dnsSettings.put("CANONICAL_NAME", canonicalName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception Updating DNS Cache : ", ex);
            // reset the cache if no name was stored yet
            if (!dnsSettings.containsKey("CANONICAL_NAME")) {
                // The cache is cleared only when no name was ever stored, so the next
                // agent-install request retries the lookup; a name stored earlier is kept after a
                // failed refresh.
                dnsSettings = null;
            }
        }
    }

    /**
     * A different port goes through changeWebServerPort, whose result code handlePortChange turns
     * into an error. If the server already runs on that port, only the WebServer port in
     * server.xml is brought in line, and the file is written only when the update reports a
     * change.
     */
    private void enableHTTP(int newPort, HttpServletRequest request) throws Exception {
        int currentRunningPort = SDInstallUtil.getCurrentHTTPPort();
        LOGGER.log(Level.INFO, "New HTTP port : " + newPort + " | Current Running HTTP port : " + currentRunningPort);
        // Starts at 0, so when the running port already equals the new one the SSL disabling below
        // still runs.
        int isPortUsable = 0;
        if (currentRunningPort != newPort) {
            // change the port value
            isPortUsable = SDInstallUtil.changeWebServerPort(newPort);
            //Handling different isPortUsable value
            handlePortChange(isPortUsable, request);
        } else {
            // already running in this port - check with port config and update the corresponding ports
            int currentFilePort = SDInstallUtil.getWebServerPort();
            if (currentFilePort != newPort) {
                //Update the values in server.xml
                XMLHandler serverXML = new XMLHandler("server.xml");
                boolean status = serverXML.updateConnectionSettings("name", "WebServer", "port", String.valueOf(newPort));
                if (status) {
                    serverXML.writeToFile(); // writeback to file
                }
            }
        }
        // we need to disable the ssl while changing the port number
        if ((isPortUsable == 0) && ((currKeyFile != null) || dbSSL)) {
            // Runs when the port change succeeded or was not needed and SSL was set up by keystore
            // or database flag; for example, running 8080 and new 8080 with a keystore disables
            // SSL, while a result of 1 for a busy port leaves SSL as it was.
            LOGGER.log(Level.INFO, "Disabling SSL");
            // disable the SSL port as well as put some enryopt status in db
            FAPPersUtil.disableSSLPort();
            // Besides turning off the SSL port, the SSL and encryption flags are set false and the
            // port is marked as changed.
            FAPPersUtil.updateSyMParameter("SSL", "false");
            FAPPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED", "false");
            // mark the port as changed
            FAPPersUtil.updateSyMParameter("IS_PORT_CHANGED", "true");
        }
    }

    /**
     * Without an existing keystore or SSL flag, the certificate is applied at once when SSL
     * already runs on the requested port, otherwise only after isPortUsable returns 0. With SSL
     * already set up, SSL is disabled before applying: after a port check if the port changes, or
     * at once if it stays the same.
     */
    private void applyDefaultSSL(int newSSLPort, HttpServletRequest request) throws Exception {
        LOGGER.log(Level.INFO, "Applying Default SSL Certificate for HTTPS started");
        LOGGER.log(Level.INFO, "New SSL port : " + newSSLPort + " | Current Running SSL port : " + currentRunningSSLPort);
        if ((currKeyFile == null) && !dbSSL) {
            if ((SDInstallUtil.runningSSLCheck()) && (newSSLPort == SDInstallUtil.getRunningPort())) {
                LOGGER.log(Level.INFO, "Applying Default SSL");
                // directly apply the default certificate
                FAPPersUtil.applyDefaultSSLCert(newSSLPort);
            } else {
                int isPortUsable = SDInstallUtil.isPortUsable(String.valueOf(newSSLPort));
                //Handling different isPortUsable value
                handlePortChange(isPortUsable, request);
                if (isPortUsable == 0) {
                    LOGGER.log(Level.INFO, "Applying Default SSL");
                    // directly apply the default certificate
                    FAPPersUtil.applyDefaultSSLCert(newSSLPort);
                }
            }
        } else {
            if (currentRunningSSLPort != newSSLPort) {
                int isPortUsable = SDInstallUtil.isPortUsable(String.valueOf(newSSLPort));
                //Handling different isPortUsable value
                handlePortChange(isPortUsable, request);
                if (isPortUsable == 0) {
                    LOGGER.log(Level.INFO, "Disabling SSL and Applying Default SSL");
                    // disable the SSL port before applying the default certificate
                    FAPPersUtil.disableSSLPort();
                    FAPPersUtil.applyDefaultSSLCert(newSSLPort);
                }
            } else {
                LOGGER.log(Level.INFO, "Disabling SSL and Applying Default SSL");
                // disable the SSL port before applying the default certificate
                FAPPersUtil.disableSSLPort();
                FAPPersUtil.applyDefaultSSLCert(newSSLPort);
            }
        }
        LOGGER.log(Level.INFO, "Applying Default SSL Certificate for HTTPS finished");
    }

    /**
     * A different port goes through changeSSLPort and, on result 0, marks the port as changed. If
     * it is already the running port, both the WebServer redirectPort and the SSL port in
     * server.xml are set when the file still holds another value.
     */
    private void changeHTTPSPort(int newSSLPort, XMLHandler serverXML, HttpServletRequest request) throws Exception {
        LOGGER.log(Level.INFO, "New SSL port : " + newSSLPort + " | Current Running SSL port : " + currentRunningSSLPort);
        if (currentRunningSSLPort != newSSLPort) {
            // change the port value
            int isPortUsable = SDInstallUtil.changeSSLPort(newSSLPort);
            //Handling different isPortUsable value
            handlePortChange(isPortUsable, request);
            if (isPortUsable == 0) {
                FAPPersUtil.updateSyMParameter("IS_PORT_CHANGED", "true");
            }
        } else {
            // already running in this port - check with port config and update the corresponding ports
            int currentFilePort = SDInstallUtil.getSSLPort();
            //Update the values in server.xml
            if (currentFilePort != newSSLPort) {
                boolean status1 = serverXML.updateConnectionSettings("name", "WebServer", "redirectPort", String.valueOf(newSSLPort));
                boolean status2 = serverXML.updateConnectionSettings("name", "SSL", "port", String.valueOf(newSSLPort));
                //Write to file if any parameter is updated
                if (status1 || status2) {
                    serverXML.writeToFile(); // writeback to file
                }
            }
        }
    }

    private void handleKeystorePassEncrypt(JSONObject jsonData, XMLHandler serverXML) throws Exception {
        boolean isEncrypt = jsonData.getBoolean("isEncrypt");
        LOGGER.log(Level.INFO, "Encrypting/Decrypting Keystore password : " + isEncrypt);
        // isEncrypt false always disables encryption; isEncrypt true with isEditingPassword false
        // leaves the stored password untouched.
        if (isEncrypt) {
            // decrypt and encrypt the password
            boolean isEditingPassword = jsonData.getBoolean("isEditingPassword");
            if (isEditingPassword) {
                AdapterI18NBase rb = I18NUtils.getInstance();
                boolean dbEncrypt = FAPPersUtil.checkSSLEncrypt();
                String keystorePass = jsonData.getString("keystorePass");
                if (keystorePass.length() > 0) {
                    // A non-empty password arrives RSA-encrypted and is decrypted; an empty one is
                    // checked as is against the keystore at currKeyFile.
                    keystorePass = RSAKeyPairGenerator.getInstance().decrypt(keystorePass);
                }
                String fileType = serverXML.getConnectionSettings("name", "SSL", "keystoreType");
                SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
                sslImpl.initalize(currKeyFile, keystorePass, fileType, true);
                // Both branches store the password the same way after verifyKeystorePass succeeds,
                // updating an already encrypted password or else enabling encryption; they differ
                // only in the failure message, password_required for an empty password and
                // incorrect_password otherwise.
                if (keystorePass.equals("")) {
                    if (sslImpl.verifyKeystorePass()) {
                        if (dbEncrypt) {
                            FAPPersUtil.updateEncryptPassword(keystorePass);
                        } else {
                            FAPPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED", "true");
                            FAPPersUtil.enableEncryptPassword(keystorePass);
                        }
                    } else {
                        saveConn_dataMap.put("ERROR", true);
                        saveConn_dataMap.put("MESSAGE", rb.getString("ads.ssl_tool.message.password_required"));
                    }
                } else {
                    if (sslImpl.verifyKeystorePass()) {
                        if (dbEncrypt) {
                            FAPPersUtil.updateEncryptPassword(keystorePass);
                        } else {
                            FAPPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED", "true");
                            FAPPersUtil.enableEncryptPassword(keystorePass);
                        }
                    } else {
                        saveConn_dataMap.put("ERROR", true);
                        saveConn_dataMap.put("MESSAGE", rb.getString("ads.ssl_tool.message.incorrect_password"));
                    }
                }
            }
        } else {
            // disable if already enabled
            FAPPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED", "false");
            FAPPersUtil.disableEncryptPassword();
        }
    }

    /**
     * The minimum TLS versions and cipher suites are always appended to the user's choice,
     * comma-separated: if minimumTLSVersions returned A and B, TLSv1.3 becomes TLSv1.3,A,B and an
     * empty choice becomes A,B. Missing JSON keys throw JSONException to saveConnectionSettings.
     */
    private void handleTLSCipherChange(JSONObject jsonData) {
        String selectedTLSVersions = jsonData.getString("selectedTLSVersions");
        String selectedCiphers = jsonData.getString("selectedCiphers");

        if (selectedTLSVersions.length() > 0) {
            selectedTLSVersions = selectedTLSVersions + "," + String.join(",", SSLConnectionUtil.minimumTLSVersions());
        } else {
            selectedTLSVersions = selectedTLSVersions + String.join(",", SSLConnectionUtil.minimumTLSVersions());
        }
        LOGGER.log(Level.INFO, "Current TLS Versions : " + selectedTLSVersions);
        // Written directly with setSSLConnectorParameter rather than through the XMLHandler used
        // elsewhere in the save.
        FAPPersUtil.setSSLConnectorParameter("..\\conf\\Server.xml", "sslEnabledProtocols", selectedTLSVersions);

        if (selectedCiphers.length() > 0) {
            selectedCiphers = selectedCiphers + "," + String.join(",", SSLConnectionUtil.minimumCipherSuites());
        } else {
            selectedCiphers = selectedCiphers + String.join(",", SSLConnectionUtil.minimumCipherSuites());
        }
        LOGGER.log(Level.INFO, "Current Cipher Suites : " + selectedCiphers);
        FAPPersUtil.setSSLConnectorParameter("..\\conf\\Server.xml", "ciphers", selectedCiphers);
    }

    private void handleSessionExpiryTime(JSONObject jsonData, HttpServletRequest request) {
        try {
            // The value is in minutes: it is stored first, then applied to the current session in
            // seconds, so 30 becomes 1800.
            int time = jsonData.getInt("SESSION_EXPIRY_TIME");
            FAPPersUtil.addOrUpdateUserAccountSettings(time);
            request.getSession().setMaxInactiveInterval(time * 60);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while setting the session expiry time ", ex);
            saveConn_dataMap.put("ERROR", true);
            saveConn_dataMap.put("MESSAGE", ex.getMessage());
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.update_session_time_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
    }

    /**
     * Only codes 1 (port in use) and 3 (out of range) produce an error and audit; 0 and any other
     * code leave the result map as it is, and callers continue only on 0.
     */
    private void handlePortChange(int isPortUsable, HttpServletRequest request) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        if (isPortUsable == 1) {
            saveConn_dataMap.put("ERROR", true);
            saveConn_dataMap.put("MESSAGE", rb.getString("fap.Admin.Change_port_values.Port_number_already_in_use_Please_try_some_other_port_number"));
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.Change_port_values.Port_number_already_in_use_Please_try_some_other_port_number", null, null, null, null, "DATASECURITY PLUS", request);
        } else if (isPortUsable == 3) {
            saveConn_dataMap.put("ERROR", true);
            saveConn_dataMap.put("MESSAGE", rb.getString("fap.Admin.Change_port_values.Port_number_out_of_range_Please_provide_a_valid_port_number"));
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.Change_port_values.Port_number_out_of_range_Please_provide_a_valid_port_number", null, null, null, null, "DATASECURITY PLUS", request);
        }
    }

    /**
     * The proxy connection is always tested first; with isUpdate false the method only tests and
     * reports, while with isUpdate true a passing test saves the settings and writes an audit
     * entry.
     */
    public HashMap<Object, Object> saveProxySettings(JSONObject proxySettings, Boolean isUpdate, HttpServletRequest request) throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();
        HashMap<Object, Object> saveProxy_dataMap = new HashMap();
        saveProxy_dataMap.put("ERROR", false);
        if (isUpdate) {
            saveProxy_dataMap.put("MESSAGE", rb.getString("dsp.admin.connection_settings.proxy_settings.save"));
        } else {
            saveProxy_dataMap.put("MESSAGE", rb.getString("fap.common.text.status_msg.success"));
        }
        try {
            // Test for connectivity using the configured proxy settings
            ProxyHandler.testConnection(proxySettings);
            if (isUpdate) {
                //Saving proxy settings
                ProxyHandler.setProxySettings(proxySettings);
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE, "dsp.admin.connection_settings.proxy_settings.update_success", null, null, null, null, "DATASECURITY PLUS", request);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "saveProxySettings :: Unable to connect to the server", e);
            // Setting the error message
            saveProxy_dataMap.put("ERROR", true);
            // An unknown host gets its own message; in both catches the exception text is appended
            // after a hyphen only when it is not null.
            saveProxy_dataMap.put("MESSAGE", rb.getString("dsp.admin.connection_settings.proxy_settings.unknown_host_exception") + (e.getMessage() != null ? " - " + e.getMessage() : ""));
            if (isUpdate) {
                //Updating internal auditing for error
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "dsp.admin.connection_settings.proxy_settings.update_fail", null, null, null, null, "DATASECURITY PLUS", request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "saveProxySettings :: Exception while configuring proxy settings", e);
            //Setting the error message
            saveProxy_dataMap.put("ERROR", true);
            saveProxy_dataMap.put("MESSAGE", rb.getString("dsp.admin.connection_settings.proxy_settings.err_occured") + (e.getMessage() != null ? " - " + e.getMessage() : ""));
            if (isUpdate) {
                //Updating internal auditing for error
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "dsp.admin.connection_settings.proxy_settings.update_fail", null, null, null, null, "DATASECURITY PLUS", request);
            }
        }
        return saveProxy_dataMap;
    }

    /**
     * This method resets all the proxy settings
     */
    public HashMap<Object, Object> resetProxySettings(HttpServletRequest request) {
        // Settings are cleared by saving an empty JSONObject; a failure is printed and audited
        // only, and the result map keeps its success values.
        AdapterI18NBase rb = I18NUtils.getInstance();
        HashMap<Object, Object> saveProxy_dataMap = new HashMap();
        saveProxy_dataMap.put("ERROR", false);
        saveProxy_dataMap.put("MESSAGE", rb.getString("dsp.admin.connection_settings.proxy_settings.save"));
        try {
            //Clearing proxy settings by saving an empty configuration
            ProxyHandler.setProxySettings(new JSONObject());
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE, "dsp.admin.connection_settings.proxy_settings.update_success", null, null, null, null, "DATASECURITY PLUS", request);
        } catch (Exception ex) {
            ex.printStackTrace();
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "dsp.admin.connection_settings.proxy_settings.update_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        return saveProxy_dataMap;
    }

}
