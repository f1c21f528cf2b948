/*
 * Produces audit change-log entries for the general connection settings and for the proxy
 * settings. For general settings, loadInstanceData gathers current values from the request's OLD_
 * fields, the domain details, web.xml, server.xml and ConnectionHandler, plus the submitted values
 * from the request. loadGeneralSettingsData then emits one entry per differing field for the
 * requested side. Proxy settings follow the same pattern, with ProxyHandler as the source of
 * current values. Both paths share a single isDataLoaded flag, so each instance should serve only
 * one of the two paths.
 */
package com.calvodex.ela.server.technician.audit.handler.settings;

import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.technicianaudit.adapter.InstanceAuditParamValueHandlerInterface;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.productsettings.ConnectionHandler;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionSettingsAuditParamValueHandler implements InstanceAuditParamValueHandlerInterface {
    private String oldHttp;
    private String newHttp;
    private String oldHttps;
    private String newHttps;
    private String oldSessionExpiryTime;
    private String newSessionExpiryTime;
    private String oldProtocols;
    private String newProtocols;
    private String oldCiphers;
    private String newCiphers;
    private String oldBindIp;
    private String newBindIp;
    private String oldAccessUrl;
    private String newAccessUrl;
    private String oldServerName;
    private String newServerName;
    private String oldPort;
    private String newPort;
    private String oldUserName;
    private String newUserName;
    private JSONArray oldLdapDomains;
    private JSONArray newLdapDomains;

    /**
     * Set once data is gathered, so the old-value and new-value calls compare the same cached
     * pair.
     */
    private boolean isDataLoaded = Boolean.FALSE;

    /**
     * Returns a fixed i18n-tagged key instead of a computed name.
     */
    public static Object getGeneralSettingsResourceName() throws Exception {
        return "<i18N>settings.system.connection.general";
    }

    public static Object getProxySettingsResourceName() throws Exception {
        return "<i18N>settings.system.connection.proxy";
    }

    @Override
    public Object getOldValues(Object requestObj){
        return loadGeneralSettingsData(requestObj, Boolean.TRUE);
    }

    @Override
    public Object getNewValues(Object requestObj){
        return loadGeneralSettingsData(requestObj, Boolean.FALSE);
    }


    /**
     * isOldValue picks which side of each differing field is written; an empty result becomes
     * null, otherwise the array's JSON text.
     */
    public Object loadGeneralSettingsData(Object requestObj, boolean isOldValue){
        JSONObject request = (JSONObject) requestObj;
        if(!isDataLoaded){
            loadInstanceData(request);
        }
        JSONArray resultJson = new JSONArray();

        if (!oldHttp.equals(newHttp)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("HTTP_PORT", oldHttp));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("HTTP_PORT", newHttp));
            }
        }
        if (!oldHttps.equals(newHttps)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("HTTPS_PORT", oldHttps));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("HTTPS_PORT", newHttps));
            }
        }
        // Domains are compared by their JSON text, so order matters: ["a","b"] against ["b","a"]
        // counts as a change.
        if (!oldLdapDomains.toString().equals(newLdapDomains.toString())) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("LDAP_DOMAINS", oldLdapDomains));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("LDAP_DOMAINS", newLdapDomains));
            }
        }
        if (!oldSessionExpiryTime.equals(newSessionExpiryTime)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("settings.system.conn.expiry", oldSessionExpiryTime));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("settings.system.conn.expiry", newSessionExpiryTime));
            }
        }
        // TLS protocols and ciphers are compared only when the request's SSL string parses as
        // true, case-insensitively. getString throws if SSL is missing.
        if (Boolean.parseBoolean(request.getString("SSL"))) {
            if (!oldProtocols.equals(newProtocols)) {
                if (isOldValue) {
                    resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ads.admin.advanced_product_settings.tls_label", oldProtocols));
                } else {
                    resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ads.admin.advanced_product_settings.tls_label", newProtocols));
                }
            }
            if (!oldCiphers.equals(newCiphers)) {
                if (isOldValue) {
                    resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ads.admin.advanced_product_settings.ciphers_label", oldCiphers));
                } else {
                    resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ads.admin.advanced_product_settings.ciphers_label", newCiphers));
                }
            }
        }
        if (!oldBindIp.equals(newBindIp)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ads.admin.advanced_product_settings.bind_address_label", oldBindIp));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ads.admin.advanced_product_settings.bind_address_label", newBindIp));
            }
        }
        if (!oldAccessUrl.equals(newAccessUrl)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ads.admin.product_settings.connection.access_url", oldAccessUrl));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ads.admin.product_settings.connection.access_url", newAccessUrl));
            }
        }

        return resultJson.isEmpty() ? null : resultJson.toString();
    }

    public void loadInstanceData(JSONObject request){

        // Each getString throws JSONException when its key is absent, which aborts loading before
        // isDataLoaded is set.
        oldHttp = request.getString("OLD_HTTP");
        newHttp = request.getString("HTTP");
        oldHttps = request.getString("OLD_HTTPS");
        newHttps = request.getString("HTTPS");

        JSONArray domainList = ADSDomainHandler.getAllDomainDetails();
        oldLdapDomains = new JSONArray();
        // Current LDAP domains are the DNS names of the domains whose LDAP SSL flag is true, in
        // the order the domain details return them.
        for(int i = 0; i<domainList.length(); i++){
            if(domainList.getJSONObject(i).getBoolean("IS_LDAP_SSL_ENABLED")){
                oldLdapDomains.put(domainList.getJSONObject(i).optString("DOMAIN_DNS_NAME"));
            }
        }
        // DOMAIN_LIST, ADVANCED_SETTINGS and URI_PROPERTIES arrive as JSON-encoded strings and are
        // parsed here.
        newLdapDomains = new JSONArray(request.getString("DOMAIN_LIST"));
        oldSessionExpiryTime = new XMLHandler("web.xml").getSessionSettings();
        newSessionExpiryTime = request.getString("SESSION_EXPIRY_TIME");

        JSONObject oldAdvancedSettings = new XMLHandler("server.xml").getAdvancedConnectionSettings();
        JSONObject newAdvancedSettings = new JSONObject(request.getString("ADVANCED_SETTINGS"));
        oldProtocols = oldAdvancedSettings.optString("SSL_ENABLED_PROTOCOLS_LIST");
        newProtocols = newAdvancedSettings.getString("SSL_ENABLED_PROTOCOLS_LIST");
        oldCiphers = oldAdvancedSettings.optString("CIPHERS_LIST");
        // Submitted ciphers come as an array of objects and are flattened to a comma list to match
        // the stored form. For example, names X and Y give "X,Y," and then "X,Y".
        StringBuilder newCiphersSb = new StringBuilder();
        JSONArray ciphersList = newAdvancedSettings.optJSONArray("CIPHERS_LIST");
        for(int i = 0; i<ciphersList.length(); i++){
            newCiphersSb.append(ciphersList.getJSONObject(i).getString("CIPHER_NAME"));
            newCiphersSb.append(",");
        }
        newCiphers = newCiphersSb.substring(0, newCiphersSb.length()-1);
        JSONObject uriProperties = new JSONObject(request.getString("URI_PROPERTIES"));
        // Bind address and access URL are compared against the live values from ConnectionHandler.
        oldBindIp = ConnectionHandler.getBindAddress();
        newBindIp = uriProperties.getString("BIND_IP");
        oldAccessUrl = ConnectionHandler.getAccessURL();
        newAccessUrl = uriProperties.getString("ACCESS_URL");

        // Set last, so a failure partway through leaves the data to be gathered again on the next
        // call.
        isDataLoaded = Boolean.TRUE;
    }

    public Object getProxySettingsOldValues(Object requestObj) {
        return loadProxySettingsData(requestObj, Boolean.TRUE);
    }

    public Object getProxySettingsNewValues(Object requestObj) {
        return loadProxySettingsData(requestObj, Boolean.FALSE);
    }

    public Object loadProxySettingsData(Object requestObj, boolean isOldValue){
        JSONObject request = (JSONObject) requestObj;
        // The opt accessors give "" for keys missing on either side, so a key absent on both sides
        // counts as unchanged.
        if(!isDataLoaded){
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            oldServerName = proxySettings.optString("SERVER_NAME");
            newServerName = request.optString("SERVER_NAME");
            oldPort = proxySettings.optString("PORT");
            newPort = request.optString("PORT");
            oldUserName = proxySettings.optString("USER_NAME");
            newUserName = request.optString("USER_NAME");
            isDataLoaded = Boolean.TRUE;
        }
        JSONArray resultJson = new JSONArray();

        // Server name, port and user name are compared as plain strings, each producing one entry
        // when it differs.
        if (!oldServerName.equals(newServerName)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("PROXY_SERVER_NAME", oldServerName));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("PROXY_SERVER_NAME", newServerName));
            }
        }
        if (!oldPort.equals(newPort)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("PROXY_SERVER_PORT", oldPort));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("PROXY_SERVER_PORT", newPort));
            }
        }
        if (!oldUserName.equals(newUserName)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("PROXY_SERVER_USERNAME", oldUserName));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("PROXY_SERVER_USERNAME", newUserName));
            }
        }

        return resultJson.isEmpty() ? null : resultJson.toString();
    }
}
