/*
 * Holds the connection settings for one TAXII server. The URL, credentials and protocol type are
 * fixed at construction. The display name and database id are set afterwards through chainable
 * setters that return this same instance.
 */
package com.calvodex.ela.server.threat.config.taxii;

import com.calvodex.ela.server.threat.constants.ThreatConstants;

import java.net.MalformedURLException;
import java.net.URL;

public class TAXIIServerSettings {

    public final URL serverURL;
    public final String username;
    public final String password;
    public String serverName;
    public final ThreatConstants.TAXIIType taxiiType;
    public Long serverId;


    public TAXIIServerSettings(String serverUrl, String username, String password, ThreatConstants.TAXIIType taxiiType) throws MalformedURLException {
        // A malformed address throws MalformedURLException here, so no instance is created for it.
        this.serverURL = new URL(serverUrl);
        this.username = username;
        this.password = password;
        this.taxiiType = taxiiType;
    }

    public TAXIIServerSettings setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public TAXIIServerSettings setServerID(Long serverId) {
        this.serverId = serverId;
        return this;
    }

}
