package com.calvodex.ads.fw.common.credentials.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes one kind of credential. Every kind keeps a base row in ADSAuthCredentials and
 * its own fields in a child table keyed by the same AUTH_CREDENTIAL_ID.
 */
public abstract class BaseCredentialHandler implements CredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(BaseCredentialHandler.class.getName());

    /** The request keys whose values the client sends encrypted and that are never shown back. */
    private static final String[] ENCRYPTED_KEY_NAMES = {"PASSWORD", "SECRET_KEY", "AUTH_TOKEN", "AUTH_CHALLENGE", "PASSPHRASE", "ACCESS_TOKEN", "REFRESH_TOKEN"};

    protected CredentialType credentialType;

    protected BaseCredentialHandler(CredentialType credentialType) {
        this.credentialType = credentialType;
    }

    public CredentialType getCredentialType() {
        return credentialType;
    }

    public static String[] getEncryptedKeyNames() {
        return ENCRYPTED_KEY_NAMES.clone();
    }

    /** Builds an unsaved credential of this kind from the CREDENTIAL_JSON of a request. */
    public abstract BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException;

    /** Returns the stored rows of the credential with the new values staged on them. */
    public abstract DataObject updateCredential(BaseCredential cred) throws Exception;

    public abstract DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception;

    public abstract BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception;

    public abstract SelectQuery getQuery();

    public abstract BaseCredential getCredentialInstance() throws JSONException;

    public BaseCredential getCredential(Long credentialId) throws Exception {
        return getCredential(credentialId, DBHandler.getPersistenceObject().constructDataObject());
    }

    /**
     * Checks the credential against the service it is for; 0 means accepted. A kind without such
     * a check accepts every credential.
     */
    @Override
    public Integer verifyCredentials(BaseCredential credential, JSONObject additionalInfo) throws Exception {
        return 0;
    }

    /**
     * Adds the ADSAuthCredentials row of the credential to the data object and returns it, so that
     * the child row can copy its generated id.
     */
    protected Row addAndGetBaseCredentialRow(BaseCredential cred, DataObject dataObject) throws Exception {
        CredentialType type = cred.getCredentialType() != null ? cred.getCredentialType() : credentialType;
        cred.setCredentialType(type);
        Row baseRow = new Row("ADSAuthCredentials");
        baseRow.set("AUTH_TYPE_ID", type == null ? null : type.getAuthTypeId());
        baseRow.set("AUTH_CREDENTIAL_NAME", cred.getAuthCredName());
        dataObject.addRow(baseRow);
        return baseRow;
    }

    /**
     * Deletes the rows of the credential from the tables in the given order; false when any delete
     * fails.
     */
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        try {
            for (String tableName : tableNames) {
                DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(tableName, "AUTH_CREDENTIAL_ID"), credentialId, 0));
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to delete the credential " + credentialId, e);
            return false;
        }
    }

    /**
     * Removes a pending OAuth authorization state; false when it could not be removed.
     */
    public static Boolean deleteOAuthState(long stateId) {
        try {
            DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn("ADSOAuthState", "STATE_ID"), stateId, 0));
            return Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to delete the OAuth state " + stateId, e);
            return Boolean.FALSE;
        }
    }

    /** A request value with surrounding blanks removed; null for an absent or blank value. */
    protected String getValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }
}
