/*
 * Answers the framework's questions about the host product by passing them to the product's common
 * utilities, connection settings, proxy handler and authentication. isHttpsEnabledInAccessUrl
 * builds on getProductAccessURL.
 */
package com.calvodex.wsmfw.apf.integration.impl;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.productsettings.ConnectionHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The application framework in an installed product: the product's name, home, access URL (its
 * ACCESS_URL setting, else the web server's address) and proxy, and the signed-in user.
 */
public class APFIntegrationImpl extends APFAbstractIntegrationImpl {

    private static final Logger LOGGER = Logger.getLogger(APFIntegrationImpl.class.getName());

    @Override
    public String getProductName() {
        return CommonUtil.getProductName();
    }

    @Override
    public String getProductAccessURL(boolean isRedirectURI) {
        try {
            // When getAccessURL throws IllegalStateException, the error is logged and null comes
            // back.
            String accessURL = ConnectionHandler.getAccessURL();
            // One trailing slash is cut so callers can append paths: "host:8080/" becomes
            // "host:8080".
            return accessURL.endsWith("/") ? accessURL.substring(0, accessURL.length() - 1) : accessURL;
        } catch (IllegalStateException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public boolean isHttpsEnabledInAccessUrl() {
        String accessURL = getProductAccessURL(false);
        // The scheme check ignores case, and a null URL counts as not HTTPS.
        return accessURL != null && accessURL.toLowerCase().startsWith("https:");
    }

    @Override
    public JSONObject getProxySettings() {
        return ProxyHandler.getProxySettings();
    }

    @Override
    public String getProductHome() {
        // Falls back to the working directory when server.home is unset.
        return new File(System.getProperty("server.home", ".")).getAbsolutePath();
    }

    @Override
    public Long getCurrentUserId() {
        Credential credential = AuthUtil.getUserCredential();
        // 0 stands for no signed-in user.
        return credential == null ? 0L : credential.getUserId();
    }
}
