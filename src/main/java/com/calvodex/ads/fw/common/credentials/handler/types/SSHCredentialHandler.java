/*
 * Handles SSH login credentials: username, auth challenge, passphrase and port, stored as an
 * ADSAuthCredentials base row linked on AUTH_CREDENTIAL_ID to one ADSSSHAuthCredentials row. A
 * request is parsed into a typed, unsaved credential. createNewCredentialEntry adds both rows to a
 * DataObject and can persist them. Updates and reads by id load through the joined query from
 * getQuery. Two empty protected hooks let subclasses add fields: one runs before an updated row is
 * marked, the other after a read credential is filled in. A single shared handler is kept in a
 * static field.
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
import com.calvodex.ads.fw.common.credentials.types.SSHCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SSHCredentialHandler extends BaseCredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(SSHCredentialHandler.class.getName());
    /**
     * Assigned once by getInstance and never replaced afterwards.
     */
    private static SSHCredentialHandler instance = null;

    public SSHCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Synchronized so that concurrent first calls build only one handler. Later calls return that
     * first instance whatever credentialType they pass. A subclass does not get its own instance
     * from this method.
     */
    public static synchronized SSHCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new SSHCredentialHandler(credentialType);
        }
        return instance;
    }

    /**
     * Common function to get Credential Details for ADS SSH Credentials
     * @param reqJsonObject Request JsonObject
     * @return SSH Credential built from the request
     * @throws JSONException
     */
    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {
        SSHCredentials credential = new SSHCredentials();

        // No field is required here. A missing USERNAME, AUTH_CHALLENGE or PASSPHRASE becomes null
        // through the explicit null default, and a missing or non-numeric PORT becomes 0 through
        // optInt.
        credential.setUserName(getValue(reqJsonObject.optString("USERNAME", null)));
        credential.setAuthChallenge(reqJsonObject.optString("AUTH_CHALLENGE", null));
        credential.setPassphrase(reqJsonObject.optString("PASSPHRASE", null));
        credential.setPort(reqJsonObject.optInt("PORT"));
        // The type is set from this handler, so the returned credential is already typed before it
        // is saved.
        credential.setCredentialType(credentialType);

        return credential;
    }

    /**
     * Function Used to add Additional Details To the row before it is updated
     */
    protected void addAdditionalDetailsToUpdate(BaseCredential cred, Row row){}

    /**
     * Common function to Update existing SSH Credentials
     * @throws Exception
     */
    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {
        // Loads the current rows for the credential's id and overwrites all four SSH columns with
        // cred's values, including nulls or a 0 port taken from the request. The change stays in
        // the returned DataObject until the caller persists it.
        SelectQuery selectQuery = getQuery();
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Row row = dataObject.getFirstRow("ADSSSHAuthCredentials");
        row.set("USERNAME", ((SSHCredentials) cred).getUserName());
        row.set("AUTH_CHALLENGE", ((SSHCredentials) cred).getAuthChallenge());
        row.set("PASSPHRASE", ((SSHCredentials) cred).getPassphrase());
        row.set("PORT", ((SSHCredentials) cred).getPort());
        // The hook must run before updateRow so that any columns it sets are part of the marked
        // update.
        addAdditionalDetailsToUpdate(cred, row);
        dataObject.updateRow(row);

        return dataObject;
    }

    /**
     * Common function to Add New SSH Credential
     * @throws Exception
     */
    @Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean persist) throws Exception {
        // The base row from the parent supplies the AUTH_CREDENTIAL_ID that links the SSH row to
        // it.
        Row baseCredRow = super.addAndGetBaseCredentialRow(credential, dataObject);
        Row sshRow = new Row("ADSSSHAuthCredentials");
        sshRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        // The casts require the credential to be an SSHCredentials; any other type fails with a
        // ClassCastException.
        sshRow.set("USERNAME", ((SSHCredentials) credential).getUserName());
        sshRow.set("AUTH_CHALLENGE", ((SSHCredentials) credential).getAuthChallenge());
        sshRow.set("PASSPHRASE", ((SSHCredentials) credential).getPassphrase());
        sshRow.set("PORT", ((SSHCredentials) credential).getPort());
        dataObject.addRow(sshRow);
        // Without persist, the rows stay unsaved in the caller's object and the credential's id is
        // unchanged. With persist, the DataObject returned by add replaces the local one and its
        // base-row id is copied back into the credential.
        if (persist) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            credential.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }

        return dataObject;
    }

    /**
     * Function Used to add Additional Details To Credential
     */
    protected void addAdditionalDetailsToCredential(BaseCredential credential, Row sshCredRow){}

    /**
     * getting SSH Credential by its id
     * @throws Exception
     */
    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {
        SelectQuery selectQuery = getQuery();
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0);
        selectQuery.setCriteria(criteria);
        // The rows are appended to the caller's DataObject. getRow then reads the first SSH row in
        // that combined object.
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));
        SSHCredentials credential = new SSHCredentials();
        // The id comes from the argument rather than from the loaded row.
        credential.setAuthCredentialId(credentialId);
        Row sshCredRow = dataObject.getRow("ADSSSHAuthCredentials");
        credential.setUserName((String) sshCredRow.get("USERNAME"));
        credential.setAuthChallenge((String) sshCredRow.get("AUTH_CHALLENGE"));
        credential.setPassphrase((String) sshCredRow.get("PASSPHRASE"));
        credential.setPort((Integer) sshCredRow.get("PORT"));
        credential.setCredentialType(credentialType);
        // Runs last, so an override sees a fully populated credential and can overwrite any of its
        // fields.
        addAdditionalDetailsToCredential(credential, sshCredRow);
        return credential;
    }

    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        // Matches the two tables on AUTH_CREDENTIAL_ID and selects all columns of both, so the
        // base row and its SSH row come back together.
        Join sshJoin = new Join("ADSAuthCredentials", "ADSSSHAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 2);
        selectQuery.addJoin(sshJoin);
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSSSHAuthCredentials", "*"));

        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // Ignores any tableNames passed in and always names the SSH table before
        // ADSAuthCredentials.
        return super.deleteCredential(credentialId, "ADSSSHAuthCredentials", "ADSAuthCredentials");
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        // Returns an empty SSH credential with no fields or type set.
        return new SSHCredentials();
    }
}
