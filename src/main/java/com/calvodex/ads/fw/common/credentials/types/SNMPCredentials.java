/*
 * Holds an SNMP credential: version, security level, engine id, port and the community or user
 * name. It gives the community or user name as the authorization token, and addFields writes the
 * fields that are set into the credential's JSON, under the same keys the SNMP handler reads from
 * requests and writes as columns.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONObject;

/**
 * An SNMP credential (ADSSNMPAuthCredentials): the protocol version, the community (versions 1
 * and 2) or user name (version 3) with its security level and engine id, and the agent port.
 */
public class SNMPCredentials extends BaseCredential {

    private static final long serialVersionUID = 1L;

    /**
     * The numeric fields are nullable Integers, so an optional value that a request leaves out
     * stays null instead of becoming 0.
     */
    private Integer version = null;
    private Integer securityLevel = null;
    private String engineId = null;
    private Integer port = null;
    private String usernameOrCommunity = null;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(Integer securityLevel) {
        this.securityLevel = securityLevel;
    }

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsernameOrCommunity() {
        return usernameOrCommunity;
    }

    public void setUsernameOrCommunity(String usernameOrCommunity) {
        this.usernameOrCommunity = usernameOrCommunity;
    }

    @Override
    public String getAuthorizationToken() {
        // The community string or user name itself serves as the token, with no encoding.
        return usernameOrCommunity;
    }

    @Override
    protected void addFields(JSONObject json) {
        putIfNotNull(json, "VERSION", version);
        putIfNotNull(json, "SECURITY_LEVEL", securityLevel);
        putIfNotNull(json, "ENGINE_ID", engineId);
        putIfNotNull(json, "PORT", port);
        // A null field is left out of the JSON, so a credential with only a community writes just
        // USERNAME_OR_COMMUNITY.
        putIfNotNull(json, "USERNAME_OR_COMMUNITY", usernameOrCommunity);
    }
}
