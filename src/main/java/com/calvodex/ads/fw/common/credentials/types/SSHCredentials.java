/*
 * Holds an SSH login: the user name, the password or private key as an auth challenge, the key's
 * passphrase and the port. It gives no authorization token, and addFields writes the fields that
 * are set into the credential's JSON.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONObject;

/**
 * An SSH login: user name, the password or private key (AUTH_CHALLENGE), the key's passphrase
 * and the port (ADSSSHAuthCredentials).
 */
public class SSHCredentials extends BaseCredential {

    private static final long serialVersionUID = 1L;

    private String userName = null;
    /**
     * One field carries either a password or a private key, as the class comment describes;
     * nothing here tells the two apart.
     */
    private String authChallenge = null;
    private String passphrase = null;
    private Integer port = null;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAuthChallenge() {
        return authChallenge;
    }

    public void setAuthChallenge(String authChallenge) {
        this.authChallenge = authChallenge;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    @Override
    public String getAuthorizationToken() {
        // Always null, because an SSH login has no single token to send; the user name and
        // challenge are read through their getters.
        return null;
    }

    @Override
    protected void addFields(JSONObject json) {
        putIfNotNull(json, "USERNAME", userName);
        putIfNotNull(json, "AUTH_CHALLENGE", authChallenge);
        putIfNotNull(json, "PASSPHRASE", passphrase);
        // A null field, such as an unset port or passphrase, is left out of the JSON.
        putIfNotNull(json, "PORT", port);
    }
}
