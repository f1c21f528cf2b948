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
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for domain credentials. The account itself is an ADSCredentials row (USER_NAME,
 * PASSWORD, DOMAIN_NAME); an ADSDomainAuthCredentials row links it to the base row in
 * ADSAuthCredentials.
 */
public class DomainCredentialHandler extends BaseCredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(DomainCredentialHandler.class.getName());
    /**
     * One shared handler. It keeps the CredentialType of the first getInstance call, and later
     * calls get the same object whatever type they pass.
     */
    private static DomainCredentialHandler instance = null;

    public DomainCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Synchronized so that two threads asking first cannot each build a handler.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new DomainCredentialHandler(credentialType);
        }
        return instance;
    }

    /**
     * An unsaved domain credential; a user name given as DOMAIN\\user, DOMAIN/user or user@domain
     * is split into its parts.
     */
    public static DomainCredentials getCredential(String userName, String password, String domain) {
        DomainCredentials credentials = new DomainCredentials();
        credentials.setUserName(userName);
        credentials.setPassword(password);
        credentials.setDomain(domain);
        // Splitting runs after the domain is set, so a domain found in the user name replaces the
        // domain argument.
        resolveDomainAndUserName(credentials);
        // Typed DOMAIN here; the request path below replaces this with the handler's own type.
        credentials.setCredentialType(new CredentialType("DOMAIN"));
        return credentials;
    }

    /**
     * Rewrites the user name as DOMAIN\\user, or as MACHINE\\user for an account without a domain
     * when a machine name is given.
     */
    public static void reSetUserNameFormat(DomainCredentials credentials, String machineName) {
        resolveDomainAndUserName(credentials);
        String userName = credentials.getUserName();
        if (userName != null) {
            String domain = credentials.getDomain();
            if (domain != null && !domain.isEmpty()) {
                credentials.setUserName(domain + "\\" + userName);
            } else if (machineName != null && !machineName.isEmpty()) {
                credentials.setUserName(machineName + "\\" + userName);
            }
        }
    }

    private static void resolveDomainAndUserName(DomainCredentials credentials) {
        String userName = credentials.getUserName();
        // There is nothing to split for a null or empty name, and the domain is left untouched.
        if (userName == null || userName.isEmpty()) {
            return;
        }
        String domain = null;
        // The separators are tried in this order, each at its first occurrence. So a\\b@CORP
        // contains an @ and gives user a\\b and domain CORP, while CORP\\a/b gives domain CORP and
        // user a/b.
        if (userName.contains("@")) {
            domain = userName.substring(userName.indexOf('@') + 1);
            userName = userName.substring(0, userName.indexOf('@'));
        } else if (userName.contains("\\")) {
            domain = userName.substring(0, userName.indexOf('\\'));
            userName = userName.substring(userName.indexOf('\\') + 1);
        } else if (userName.contains("/")) {
            domain = userName.substring(0, userName.indexOf('/'));
            userName = userName.substring(userName.indexOf('/') + 1);
        }
        credentials.setUserName(userName);
        if (domain != null) {
            credentials.setDomain(domain);
        }
    }

    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {
        // USERNAME is preferred over USER_NAME, and DOMAIN_NAME over DOMAIN. Both values are
        // trimmed and a blank one becomes null, while the password is kept exactly as sent.
        DomainCredentials credentials = getCredential(getValue(reqJsonObject.optString("USERNAME", reqJsonObject.optString("USER_NAME", null))),
                reqJsonObject.optString("PASSWORD", null), getValue(reqJsonObject.optString("DOMAIN_NAME", reqJsonObject.optString("DOMAIN", null))));
        // Replaces the DOMAIN type set by getCredential with the handler's type, which may already
        // carry the AUTH_TYPE_ID.
        credentials.setCredentialType(credentialType);
        return credentials;
    }

    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {
        SelectQuery selectQuery = getQuery();
        // Fetches the three joined rows of the stored credential. Only the account row is changed,
        // and the caller writes the returned data object.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        DomainCredentials credentials = (DomainCredentials) cred;
        Row row = dataObject.getFirstRow("ADSCredentials");
        row.set("USER_NAME", credentials.getUserName());
        row.set("PASSWORD", credentials.getPassword());
        row.set("DOMAIN_NAME", credentials.getDomain());
        // updateRow marks the row as changed so that the later update writes it.
        dataObject.updateRow(row);
        return dataObject;
    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception {
        DomainCredentials credentials = (DomainCredentials) cred;
        // The base row is added first. Its AUTH_CREDENTIAL_ID and the account row's CREDENTIAL_ID
        // are read below before anything is saved, so the link row refers to both rows of the same
        // data object.
        Row baseCredRow = super.addAndGetBaseCredentialRow(cred, dataObject);
        Row accountRow = new Row("ADSCredentials");
        accountRow.set("USER_NAME", credentials.getUserName());
        accountRow.set("PASSWORD", credentials.getPassword());
        accountRow.set("DOMAIN_NAME", credentials.getDomain());
        dataObject.addRow(accountRow);
        Row linkRow = new Row("ADSDomainAuthCredentials");
        linkRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        linkRow.set("CREDENTIAL_ID", accountRow.get("CREDENTIAL_ID"));
        dataObject.addRow(linkRow);
        if (persist) {
            // With persist, all three rows are added in one call and the saved data object gives
            // back the stored ids. Without persist, the caller saves the data object and neither
            // id is set on the credential.
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
            credentials.setCredentialId((Long) dataObject.getFirstRow("ADSCredentials").get("CREDENTIAL_ID"));
        }
        return dataObject;
    }

    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0));
        // The fetched rows are appended to the caller's data object, so it holds them afterwards;
        // the account row is then read from it by table name.
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));
        Row accountRow = dataObject.getRow("ADSCredentials");
        DomainCredentials credentials = new DomainCredentials();
        credentials.setAuthCredentialId(credentialId);
        credentials.setCredentialId((Long) accountRow.get("CREDENTIAL_ID"));
        credentials.setUserName((String) accountRow.get("USER_NAME"));
        credentials.setPassword((String) accountRow.get("PASSWORD"));
        credentials.setDomain((String) accountRow.get("DOMAIN_NAME"));
        credentials.setCredentialType(credentialType);
        return credentials;
    }

    @Override
    public SelectQuery getQuery() {
        // Selects the base, link and account rows together, so a single query gives the read and
        // update methods all three.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSDomainAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 2));
        selectQuery.addJoin(new Join("ADSDomainAuthCredentials", "ADSCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSCredentials", "*"));
        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // The account id is read before the link row is deleted, since afterwards nothing points
        // to the account row.
        Long accountId = null;
        try {
            Row linkRow = com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("ADSDomainAuthCredentials", "AUTH_CREDENTIAL_ID", credentialId);
            accountId = linkRow == null ? null : (Long) linkRow.get("CREDENTIAL_ID");
        } catch (Exception e) {
            // If the link row cannot be read, the base and link rows are still deleted but the
            // account row stays.
            LOGGER.log(java.util.logging.Level.WARNING, "Unable to read the account of credential " + credentialId, e);
        }
        // The given table names are not used here. The link row is deleted before the base row it
        // refers to.
        boolean deleted = super.deleteCredential(credentialId, "ADSDomainAuthCredentials", "ADSAuthCredentials");
        if (deleted && accountId != null) {
            try {
                DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), accountId, 0));
            } catch (Exception e) {
                LOGGER.log(java.util.logging.Level.WARNING, "Unable to delete the account of credential " + credentialId, e);
                // False here means the base and link rows are already gone and only the account
                // row is left.
                return false;
            }
        }
        return deleted;
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        // Returns an empty credential with no type or ids set.
        return new DomainCredentials();
    }
}
