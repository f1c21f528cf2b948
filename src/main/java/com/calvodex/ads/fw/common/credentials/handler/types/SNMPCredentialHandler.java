/*
 * Maps SNMP credentials between request JSON, SNMPCredentials objects and two tables.
 * getCredential(JSONObject) builds the object, and createNewCredentialEntry adds a base row plus
 * an SNMP row that shares its AUTH_CREDENTIAL_ID. updateCredential rewrites the SNMP row, and
 * getCredential(Long, DataObject) reads both rows back. Reading and updating both filter the join
 * from getQuery by id, and setColumns is the one place that writes the five SNMP columns, so
 * create and update store the same fields. getInstance creates one shared handler lazily.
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
import com.calvodex.ads.fw.common.credentials.types.SNMPCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for SNMP credentials (type "SNMP"). Each credential is a base row in ADSAuthCredentials
 * plus one ADSSNMPAuthCredentials row that shares its AUTH_CREDENTIAL_ID.
 */
public class SNMPCredentialHandler extends BaseCredentialHandler {

    /**
     * Set on the first getInstance call; later calls return this same handler whatever credential
     * type they pass.
     */
    private static SNMPCredentialHandler instance = null;

    public SNMPCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one handler.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new SNMPCredentialHandler(credentialType);
        }
        return instance;
    }

    /** The community or user name is required; version, security level, engine id and port are optional. */
    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {
        SNMPCredentials credentials = new SNMPCredentials();
        credentials.setCredentialType(credentialType);
        // getString throws JSONException when the key is absent, so every request must carry it.
        // The other keys go through has checks, so an absent one stays null rather than 0. For
        // example, {"USERNAME_OR_COMMUNITY":"public","VERSION":2} gives version 2, with security
        // level, engine id and port left null.
        credentials.setUsernameOrCommunity(reqJsonObject.getString("USERNAME_OR_COMMUNITY"));
        credentials.setVersion(reqJsonObject.has("VERSION") ? reqJsonObject.getInt("VERSION") : null);
        credentials.setSecurityLevel(reqJsonObject.has("SECURITY_LEVEL") ? reqJsonObject.getInt("SECURITY_LEVEL") : null);
        // optString with a null default gives null, not an empty string, when ENGINE_ID is absent.
        credentials.setEngineId(reqJsonObject.optString("ENGINE_ID", null));
        credentials.setPort(reqJsonObject.has("PORT") ? reqJsonObject.getInt("PORT") : null);
        return credentials;
    }

    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {
        SelectQuery selectQuery = getQuery();
        // Reads the joined base and SNMP rows of this credential's id through the query that
        // getQuery builds.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        // Only the first SNMP row is changed; the base row stays as it was read.
        Row row = dataObject.getFirstRow("ADSSNMPAuthCredentials");
        setColumns(row, (SNMPCredentials) cred);
        // The change is made in the returned data object only; this method makes no persistence
        // call to store it.
        dataObject.updateRow(row);
        return dataObject;
    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception {
        // The base row goes into the same data object first so that its AUTH_CREDENTIAL_ID can be
        // copied into the SNMP row, linking the two before either is stored.
        Row baseCredRow = super.addAndGetBaseCredentialRow(cred, dataObject);
        Row snmpCredRow = new Row("ADSSNMPAuthCredentials");
        snmpCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        setColumns(snmpCredRow, (SNMPCredentials) cred);
        dataObject.addRow(snmpCredRow);
        // With persist false, both rows stay in the caller's data object for the caller to add,
        // and the credential's id is not set here.
        if (persist) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            // The id is read from the data object that add returns, which holds the stored base
            // row.
            cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }

    /**
     * Writes every column even when its value is null, so an update built from a request without,
     * say, PORT clears the stored port.
     */
    private static void setColumns(Row row, SNMPCredentials cred) {
        row.set("VERSION", cred.getVersion());
        row.set("SECURITY_LEVEL", cred.getSecurityLevel());
        row.set("ENGINE_ID", cred.getEngineId());
        row.set("PORT", cred.getPort());
        row.set("USERNAME_OR_COMMUNITY", cred.getUsernameOrCommunity());
    }

    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0));
        // The query result is appended to the caller's data object, which therefore also holds the
        // read rows after the call.
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));
        Row snmpCredRow = dataObject.getRow("ADSSNMPAuthCredentials");
        SNMPCredentials credentials = new SNMPCredentials();
        credentials.setAuthCredentialId((Long) snmpCredRow.get("AUTH_CREDENTIAL_ID"));
        // The name comes from the base table; all other fields come from the SNMP row.
        credentials.setAuthCredName((String) dataObject.getFirstValue("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"));
        credentials.setVersion((Integer) snmpCredRow.get("VERSION"));
        credentials.setSecurityLevel((Integer) snmpCredRow.get("SECURITY_LEVEL"));
        credentials.setEngineId((String) snmpCredRow.get("ENGINE_ID"));
        credentials.setPort((Integer) snmpCredRow.get("PORT"));
        credentials.setUsernameOrCommunity((String) snmpCredRow.get("USERNAME_OR_COMMUNITY"));
        // The type set here is this handler's type; it is not read from the rows.
        credentials.setCredentialType(credentialType);
        return credentials;
    }

    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        // Joins each base row to its SNMP row on AUTH_CREDENTIAL_ID and selects all columns of
        // both tables; the callers add the id criteria.
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSSNMPAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSSNMPAuthCredentials", "*"));
        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // Always deletes from the SNMP table and the base table, the SNMP table named first, in
        // place of any table names the caller gives.
        return super.deleteCredential(credentialId, "ADSSNMPAuthCredentials", "ADSAuthCredentials");
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        // Returns an empty credential with no type or id set, unlike the one
        // getCredential(JSONObject) builds.
        return new SNMPCredentials();
    }
}
