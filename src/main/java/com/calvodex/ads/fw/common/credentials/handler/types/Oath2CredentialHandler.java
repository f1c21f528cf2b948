/*
 * Handles credentials made of a client key and a secret key, stored as an ADSAuthCredentials base
 * row linked on AUTH_CREDENTIAL_ID to one ADSOAuth2AuthCredentials row. A request is parsed into
 * an unsaved credential by getCredential(JSONObject). createNewCredentialEntry then adds the base
 * and key rows to a DataObject and, on request, saves them. Updates and reads by id both go
 * through the joined query from getQuery; updates change only the two key columns. A single shared
 * handler lives in a static field behind getInstance.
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
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Oath2CredentialHandler extends BaseCredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(Oath2CredentialHandler.class.getName());
    /**
     * Assigned once by getInstance and never replaced afterwards.
     */
    private static Oath2CredentialHandler instance = null;

    public Oath2CredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Synchronized so that concurrent first calls create only one handler. Only the first caller's
     * credentialType is kept; every later call gets that same instance.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new Oath2CredentialHandler(credentialType);
        }
        return instance;
    }

    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {
        Oauth2Credentials oauth2Credentials = new Oauth2Credentials();
        // CLIENT_KEY falls back to ACCESS_KEY when absent
        oauth2Credentials.setClientKey(reqJsonObject.optString("CLIENT_KEY", reqJsonObject.optString("ACCESS_KEY")));
        // If neither CLIENT_KEY nor ACCESS_KEY is present, the client key above becomes an empty
        // string rather than null. SECRET_KEY has no fallback, and getString throws JSONException
        // when it is missing.
        oauth2Credentials.setSecretKey(reqJsonObject.getString("SECRET_KEY"));
        return oauth2Credentials;
    }

    /**
     * Common function to Update existing Oauth2 Credentials
     * @throws Exception
     */
    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {
        // Loads the existing rows for the credential's id, overwrites both keys on the first key
        // row and marks it updated. No database write happens here; the caller must persist the
        // returned DataObject.
        SelectQuery selectQuery = getQuery();
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Row row = dataObject.getFirstRow("ADSOAuth2AuthCredentials");
        // The casts require cred to be an Oauth2Credentials; any other type fails with a
        // ClassCastException.
        row.set("CLIENT_KEY", ((Oauth2Credentials) cred).getClientKey());
        row.set("SECRET_KEY", ((Oauth2Credentials) cred).getSecretKey());
        dataObject.updateRow(row);

        return dataObject;
    }

    /**
     * Common function to Add New Oauth2 Credential
     * @throws Exception
     */
    @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception {
        // The base row from the parent supplies the AUTH_CREDENTIAL_ID that links the key row to
        // it before anything is saved.
        Row baseCredRow = super.addAndGetBaseCredentialRow(cred, dataObject);
        Row oauth2CredRow = new Row("ADSOAuth2AuthCredentials");
        oauth2CredRow.set("CLIENT_KEY", ((Oauth2Credentials) cred).getClientKey());
        oauth2CredRow.set("SECRET_KEY", ((Oauth2Credentials) cred).getSecretKey());
        oauth2CredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        dataObject.addRow(oauth2CredRow);
        // Without persist, the caller gets the unsaved rows and cred's id is unchanged. With
        // persist, the DataObject returned by add replaces the local one, and its base-row id is
        // written back into cred.
        if (persist) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }

        return dataObject;
    }

    /**
     * Common function to get Oauth2 Credential
     * @throws Exception
     */
    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {
        SelectQuery selectQuery = getQuery();
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0);
        selectQuery.setCriteria(criteria);
        // The loaded rows are appended to the caller's DataObject. getRow then takes the first key
        // row found in that combined object, so the caller's object should not already hold a key
        // row for a different id.
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));
        Row oauth2CredRow = dataObject.getRow("ADSOAuth2AuthCredentials");
        Oauth2Credentials oauth2Credentials = new Oauth2Credentials();
        oauth2Credentials.setAuthCredentialId((Long) oauth2CredRow.get("AUTH_CREDENTIAL_ID"));
        oauth2Credentials.setClientKey((String) oauth2CredRow.get("CLIENT_KEY"));
        oauth2Credentials.setSecretKey((String) oauth2CredRow.get("SECRET_KEY"));
        // The credential type is taken from this handler, not from the stored row.
        oauth2Credentials.setCredentialType(credentialType);
        return oauth2Credentials;
    }

    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        // Joins the two tables on AUTH_CREDENTIAL_ID and selects all columns of both, so the base
        // row and its key row come back together.
        Join keyBasedJoin = new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1);
        selectQuery.addJoin(keyBasedJoin);
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "*"));
        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // Ignores any tableNames passed in and always names the key table before
        // ADSAuthCredentials.
        return super.deleteCredential(credentialId, "ADSOAuth2AuthCredentials", "ADSAuthCredentials");
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        // Returns an empty credential with no keys, id or type set.
        return new Oauth2Credentials();
    }

}
