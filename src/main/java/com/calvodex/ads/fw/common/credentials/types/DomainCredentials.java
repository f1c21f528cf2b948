/*
 * Holds the user name, password and domain of a linked domain account, plus the id of that
 * account's row. It gives the user name and password as a basic authentication token and writes
 * the set fields into the credential's JSON.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * A domain account: the ADSCredentials row (user name, password, domain) that an
 * ADSDomainAuthCredentials row links to the credential.
 */
public class DomainCredentials extends BaseCredential {

    private static final long serialVersionUID = 1L;

    /**
     * The id of the linked account row, a separate value from the credential's own id.
     */
    private Long credentialId = null;
    private String userName = null;
    private String password = null;
    private String domain = null;

    public Long getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(Long credentialId) {
        this.credentialId = credentialId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public String getAuthorizationToken() {
        // The domain is not part of the token; only "user:password" is encoded, with a null part
        // taken as empty.
        String token = (userName == null ? "" : userName) + ":" + (password == null ? "" : password);
        return Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void addFields(JSONObject json) {
        putIfNotNull(json, "CREDENTIAL_ID", credentialId);
        putIfNotNull(json, "USERNAME", userName);
        putIfNotNull(json, "PASSWORD", password);
        // The domain is written under DOMAIN_NAME, not DOMAIN.
        putIfNotNull(json, "DOMAIN_NAME", domain);
    }
}
