package com.calvodex.dsp.framework.component.admin.connection.secureServer;

import com.calvodex.dsp.framework.component.admin.connection.ConnectionConstants;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.fap.start.util.SDInstallUtil;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * What this server tells the secure gateway, and what the gateway reports back about itself.
 */
public final class SecureServerConfig {

    private SecureServerConfig() {
    }

    /** This server as the gateway reaches it: {ServerFQDN, HTTP_PORT, SSLPortNo, Protocol, buildNumber, uiEnabled}. */
    public static HashMap<Object, Object> getServerDetails() throws Exception {
        HashMap<Object, Object> details = new HashMap<Object, Object>();
        int sslPort = SDInstallUtil.getSSLPort();
        details.put(ConnectionConstants.SERVERFQDN, InetAddress.getLocalHost().getCanonicalHostName());
        details.put("HTTP_PORT", SDInstallUtil.getWebServerPort());
        details.put(ConnectionConstants.SSL_PORT_NO, sslPort);
        details.put(ConnectionConstants.PROTOCOL, sslPort > 0 ? "https" : "http");
        details.put("buildNumber", CommonUtil.getBuildNumber());
        details.put(ConnectionConstants.UIENABLED, SecureServerConnectionUtil.getIsUIEnableFromDB());
        return details;
    }

    /** The settings the gateway keeps in step with: the server details and when they were last synced. */
    public static JSONObject getSyncDetails() throws Exception {
        JSONObject sync = new JSONObject(getServerDetails());
        sync.put(ConnectionConstants.LASTSYNCTIME, System.currentTimeMillis());
        SecureServerConnectionUtil.updateSecureServerSyncTime();
        return sync;
    }

    /**
     * Records the gateway's report about itself: whether it is installed and forwarding
     * (IsSecureServerInstalled, or status), its build number and the host it is installed on.
     */
    public static void forwardingServerStatusUpdate(JSONObject status) {
        if (status.has(ConnectionConstants.IS_SECURESERVER_INSTALLED) || status.has(ConnectionConstants.STATUS)) {
            SecureServerConnectionUtil.updateSecureServerInstallStatus(status.has(ConnectionConstants.IS_SECURESERVER_INSTALLED)
                    ? status.optBoolean(ConnectionConstants.IS_SECURESERVER_INSTALLED) : status.optBoolean(ConnectionConstants.STATUS));
        }
        if (status.has("buildNumber")) {
            SecureServerConnectionUtil.updateSecureServerBuildNumber(status.getString("buildNumber"));
        }
        if (status.has("installedHostName")) {
            SecureServerConnectionUtil.updateSecureServerInstallHome(status.getString("installedHostName"));
        }
        SecureServerConnectionUtil.updateSecureServerSyncTime();
    }
}
