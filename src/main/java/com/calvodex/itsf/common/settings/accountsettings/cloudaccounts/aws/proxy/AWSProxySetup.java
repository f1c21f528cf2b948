/*
 * Builds an AWS SDK ClientConfiguration that carries request, connection and socket timeouts and,
 * when proxy settings name a server, the proxy host, port and credentials. Each timeout getter
 * fills its field once from PropertyHandler, falls back to 30000 ms when the property is absent,
 * and returns the cached value after that. awsProxySettings reads all three getters and then the
 * JSON from ProxyHandler. It returns null when the code-level proxy property check fails or any
 * step throws, so callers must treat null as "use SDK defaults".
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy;

import com.amazonaws.ClientConfiguration;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AWSProxySetup {

    private static final Logger LOGGER = Logger.getLogger(AWSProxySetup.class.getName());

    private static final int DEFAULT_REQUEST_TIME_OUT_IN_MILLISECONDS = 30000;
    private static final int DEFAULT_CONNECTION_TIME_OUT_IN_MILLISECONDS = 30000;
    private static final int DEFAULT_SOCKET_TIME_OUT_IN_MILLISECONDS = 30000;

    /**
     * Zero means "not yet resolved". Any value at or below zero, including one passed to a setter,
     * makes the matching getter read the property again.
     */
    private int requestTimeOutInMilliseconds = 0;
    private int connectionTimeOutInMilliseconds = 0;
    private int socketTimeOutInMilliseconds = 0;

    private static final String REQUEST_TIMEOUT = "com.calvodex.itsf.cloudsources.aws.request_timeout";
    private static final String CONNECTION_TIMEOUT = "com.calvodex.itsf.cloudsources.aws.connection_timeout";
    private static final String SOCKET_TIMEOUT = "com.calvodex.itsf.cloudsources.aws.socket_timeout";

    public int getConnectionTimeOutInMilliseconds() {
        // Example: with the property absent, getIntegerValue yields null, 30000 is stored, and
        // later calls skip the lookup.
        if (connectionTimeOutInMilliseconds <= 0) {
            Integer connectionTimeout = PropertyHandler.getInstance().getIntegerValue(CONNECTION_TIMEOUT);
            connectionTimeOutInMilliseconds = connectionTimeout != null ? connectionTimeout : DEFAULT_CONNECTION_TIME_OUT_IN_MILLISECONDS;
        }
        return connectionTimeOutInMilliseconds;
    }

    /**
     * A positive value here takes precedence over the property, because the getter only looks the
     * property up when the field is at or below zero.
     */
    public void setConnectionTimeOutInMilliseconds(int connectionTimeOutInMilliseconds) {
        this.connectionTimeOutInMilliseconds = connectionTimeOutInMilliseconds;
    }

    public int getSocketTimeOutInMilliseconds() {
        if (socketTimeOutInMilliseconds <= 0) {
            Integer socketTimeout = PropertyHandler.getInstance().getIntegerValue(SOCKET_TIMEOUT);
            socketTimeOutInMilliseconds = socketTimeout != null ? socketTimeout : DEFAULT_SOCKET_TIME_OUT_IN_MILLISECONDS;
        }
        return socketTimeOutInMilliseconds;
    }

    public void setSocketTimeOutInMilliseconds(int socketTimeOutInMilliseconds) {
        this.socketTimeOutInMilliseconds = socketTimeOutInMilliseconds;
    }

    public int getRequestTimeOutInMilliseconds() {
        if (requestTimeOutInMilliseconds <= 0) {
            Integer requestTimeout = PropertyHandler.getInstance().getIntegerValue(REQUEST_TIMEOUT);
            requestTimeOutInMilliseconds = requestTimeout != null ? requestTimeout : DEFAULT_REQUEST_TIME_OUT_IN_MILLISECONDS;
        }
        return requestTimeOutInMilliseconds;
    }

    public void setRequestTimeOutInMilliseconds(int requestTimeOutInMilliseconds) {
        this.requestTimeOutInMilliseconds = requestTimeOutInMilliseconds;
    }

    public ClientConfiguration awsProxySettings() {
        try {
            // The property check decides whether a ClientConfiguration is built at all. Without it
            // the method falls through and returns null, so the caller's SDK client uses its own
            // default timeouts.
            if (PropertyHandler.getInstance().checkCodeLevelProxyNeeded(DeviceCategory.AWS.getCategoryName())) {
                JSONObject proxySettings = ProxyHandler.getProxySettings();
                ClientConfiguration proxyForAWS = new ClientConfiguration();
                // Timeouts are set before the SERVER_NAME check, so both return paths below carry
                // them.
                proxyForAWS.setConnectionTimeout(getConnectionTimeOutInMilliseconds());
                proxyForAWS.setSocketTimeout(getSocketTimeOutInMilliseconds());
                proxyForAWS.setRequestTimeout(getRequestTimeOutInMilliseconds());
                if (proxySettings.has("SERVER_NAME")) {
                    proxyForAWS.setProxyHost(proxySettings.getString("SERVER_NAME"));
                    // PORT is read as a string and parsed. If it is missing or not numeric, the
                    // exception is caught below and the method returns null instead of a
                    // half-filled configuration.
                    proxyForAWS.setProxyPort(Integer.valueOf(proxySettings.getString("PORT")));
                    if (proxySettings.has("USER_NAME") && proxySettings.getString("USER_NAME") != null) {
                        proxyForAWS.setProxyUsername(proxySettings.getString("USER_NAME"));
                    }
                    if (proxySettings.has("PASSWORD") && proxySettings.getString("PASSWORD") != null) {
                        proxyForAWS.setProxyPassword(proxySettings.getString("PASSWORD"));
                    }
                    LOGGER.log(Level.INFO, "Proxy for AWS is Enabled");
                    return proxyForAWS;
                } else {
                    // No SERVER_NAME means no proxy host is set, yet the configuration is still
                    // returned because the timeouts on it apply.
                    LOGGER.log(Level.INFO, "Proxy for AWS is not Enabled");
                    // Timeouts still apply even without a proxy server
                    return proxyForAWS;
                }
            } else {
                LOGGER.log(Level.INFO, "Proxy for AWS is not Enabled due to property check");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot set Proxy to AWS : ", e);
        }
        // Reached only when the property check fails or an exception was caught.
        return null;
    }
}
