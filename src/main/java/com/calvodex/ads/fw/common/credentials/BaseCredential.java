package com.calvodex.ads.fw.common.credentials;

import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * One stored credential: the common ADSAuthCredentials part (id, type, name) plus the fields of
 * its kind, which each subclass adds to {@link #credentialJson(Boolean)}.
 */
public abstract class BaseCredential implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Long authCredentialId = null;
    protected CredentialType credentialType = null;
    protected String authCredName = null;

    public Long getAuthCredentialId() {
        return authCredentialId;
    }

    public void setAuthCredentialId(Long authCredentialId) {
        this.authCredentialId = authCredentialId;
    }

    public CredentialType getCredentialType() {
        return credentialType;
    }

    public void setCredentialType(CredentialType credentialType) {
        this.credentialType = credentialType;
    }

    public String getAuthCredName() {
        return authCredName;
    }

    public void setAuthCredName(String authCredName) {
        this.authCredName = authCredName;
    }

    /**
     * The fields of this credential under their column names. With hideSecrets, the fields named
     * by {@link BaseCredentialHandler#getEncryptedKeyNames()} are left out.
     */
    public JSONObject credentialJson(Boolean hideSecrets) {
        JSONObject json = new JSONObject();
        addFields(json);
        if (Boolean.TRUE.equals(hideSecrets)) {
            List<String> secretKeys = Arrays.asList(BaseCredentialHandler.getEncryptedKeyNames());
            for (String key : json.keySet().toArray(new String[0])) {
                if (secretKeys.contains(key)) {
                    json.remove(key);
                }
            }
        }
        return json;
    }

    /**
     * The fields of {@link #credentialJson(Boolean)} together with the id, type and name of the
     * credential.
     */
    public JSONObject credentialObject(boolean hideSecrets) {
        JSONObject json = credentialJson(hideSecrets);
        if (authCredentialId != null) {
            json.put("AUTH_CREDENTIAL_ID", authCredentialId);
        }
        if (credentialType != null) {
            json.put("TYPE", credentialType.getType());
        }
        if (authCredName != null) {
            json.put("AUTH_CREDENTIAL_NAME", authCredName);
        }
        return json;
    }

    /**
     * The value sent in an Authorization header for this credential; null where the kind has
     * none.
     */
    public abstract String getAuthorizationToken();

    protected abstract void addFields(JSONObject json);

    protected static void putIfNotNull(JSONObject json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }
}
