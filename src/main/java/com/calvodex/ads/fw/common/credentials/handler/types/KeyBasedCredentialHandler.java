/*
 * Handles credentials made of a single auth token, stored as an ADSAuthCredentials base row linked
 * on AUTH_CREDENTIAL_ID to one ADSKeyBasedAuthCredentials row. getCredential(JSONObject) turns a
 * request into an unsaved credential object. createNewCredentialEntry adds both rows to a caller's
 * DataObject and can persist them. updateCredential and getCredential(Long, DataObject) both load
 * rows through the joined query from getQuery. A single shared handler is kept in a static field
 * and handed out by getInstance.
 */
package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyBasedCredentialHandler extends BaseCredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(KeyBasedCredentialHandler.class.getName());
    /**
     * Assigned once by getInstance and never replaced afterwards.
     */
    private static KeyBasedCredentialHandler instance = null;

    public KeyBasedCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Synchronized so that concurrent first calls create only one handler. The credentialType
     * argument counts only on the first call: later calls return that first instance whatever type
     * they pass.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new KeyBasedCredentialHandler(credentialType);
        }
        return instance;
    }

    /**
     * Common function to get Credential Details For Key Based Credentials
     * @param reqJsonObject Request JsonObject
     * @return Key Based Credential built from the request
     * @throws JSONException
     */
    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {
        // Only the token is filled in; the id and credential type stay unset on the returned
        // object.
        KeyBasedCredentials credentials = new KeyBasedCredentials();
        // getString throws JSONException when AUTH_TOKEN is missing, so a request without a token
        // produces no credential.
        credentials.setAuthToken(reqJsonObject.getString("AUTH_TOKEN"));
        return credentials;
    }

    /**
     * Common function to Update existing Key Based Credentials
     * @throws Exception
     */
    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {
        // Reads the current base and token rows for the credential's id through the joined query,
        // changes only AUTH_TOKEN and marks the row as updated. Nothing is written to the database
        // here, so the caller must persist the returned DataObject.
        SelectQuery selectQuery = getQuery();
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Row row = dataObject.getFirstRow("ADSKeyBasedAuthCredentials");
        // The cast requires cred to be a KeyBasedCredentials; any other credential type fails here
        // with a ClassCastException.
        row.set("AUTH_TOKEN", ((KeyBasedCredentials) cred).getAuthToken());
        dataObject.updateRow(row);

        return dataObject;
    }

    /**
     * Common function to Add New Key Based Credential
     * @param cred - BaseCredential
     * @throws Exception
     */
    @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception {
        // The parent supplies the base row, and its AUTH_CREDENTIAL_ID is copied into the child
        // row so both rows are linked before they are saved.
        Row baseCredRow = super.addAndGetBaseCredentialRow(cred, dataObject);
        Row keyBasedCredRow = new Row("ADSKeyBasedAuthCredentials");
        keyBasedCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        keyBasedCredRow.set("AUTH_TOKEN", ((KeyBasedCredentials) cred).getAuthToken());
        dataObject.addRow(keyBasedCredRow);
        // With persist false, the rows stay unsaved in the caller's DataObject and cred keeps its
        // old id. With persist true, the object returned by add replaces the local reference, and
        // the base row's id from it is copied back into cred.
        if (persist) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }

        return dataObject;
    }

    /**
     * Common function to get Id Based Credential
     * @throws Exception
     */
    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {
        SelectQuery selectQuery = getQuery();
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0);

        selectQuery.setCriteria(criteria);
        // Results are appended to the caller's DataObject instead of being returned separately, so
        // the caller also holds the loaded rows. getRow then reads the first token row in that
        // combined object.
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));
        /**
         * getting Key Based Credential Rows
         */
        Row keyBasedCredRow = dataObject.getRow("ADSKeyBasedAuthCredentials");
        /**
         * setting Key Based Details To Key Based Credential Object.
         */
        KeyBasedCredentials keyBasedCredentials = new KeyBasedCredentials();
        keyBasedCredentials.setAuthCredentialId((Long) keyBasedCredRow.get("AUTH_CREDENTIAL_ID"));
        keyBasedCredentials.setAuthToken((String) keyBasedCredRow.get("AUTH_TOKEN"));
        // The type comes from this handler, set when it was built, not from anything stored in the
        // row.
        keyBasedCredentials.setCredentialType(credentialType);
        return keyBasedCredentials;
    }

    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        // Matches rows on AUTH_CREDENTIAL_ID in both tables. All columns of both tables are
        // selected, so one result holds the base row together with its token row.
        Join keyBasedJoin = new Join("ADSAuthCredentials", "ADSKeyBasedAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1);
        selectQuery.addJoin(keyBasedJoin);
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSKeyBasedAuthCredentials", "*"));
        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // Any tableNames the caller passes are ignored. The fixed list always names the token
        // table before ADSAuthCredentials.
        return super.deleteCredential(credentialId, "ADSKeyBasedAuthCredentials", "ADSAuthCredentials");
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        // Returns an empty token credential with no fields set, for callers that fill it
        // themselves.
        return new KeyBasedCredentials();
    }
}
