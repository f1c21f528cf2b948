/*
 * Static helpers around the M365Accounts table, which links a cloud account UID to an O365 account
 * id, plus cleanup of the credential mappings and account configuration tied to an account id.
 * Lookup and row creation swallow their errors after logging. The two delete methods let
 * exceptions propagate to the caller.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.m365.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class M365AccountsUtil {
    private static final Logger LOGGER = Logger.getLogger(M365AccountsUtil.class.getName());
    public static final String M365_ACCOUNT = "M365Accounts";
    public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
    public static final String O365_CREDENTIALS_MAP = "O365CredentialsMapping";
    public static final String ACCOUNT_CONFIGURATION = "O365AccountConfiguration";

    /**
     * Returns null both when no row matches and when the lookup throws, so a caller cannot tell
     * the two apart.
     */
    public static Long getO365AccountId(String cloudAccountId){
        try {
            Criteria criteria = new Criteria(Column.getColumn(M365_ACCOUNT, "CLOUD_ACCOUNT_UID"), cloudAccountId, QueryConstants.EQUAL);
            DataObject obj = DBHandler.getPersistenceObject().get(M365_ACCOUNT, criteria);
            if(obj.isEmpty()) {
                return null;
            }
            // getRow gives the first matching row, so if several rows share the UID only the first
            // one's ACCOUNT_ID is returned.
            return (Long) obj.getRow(M365_ACCOUNT).get("ACCOUNT_ID");
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting O365 account id", e);
        }
        return null;
    }

    /**
     * 
     * Method used to create M365Accounts row and map to CloudAccounts row.
     */
    public static void addCloudAcccountMap(DataObject dataObject, Row cloudAccountRow, JSONObject request){
        try {
            Row m365Account = new Row(M365_ACCOUNT);
            m365Account.set("CLOUD_ACCOUNT_UID",cloudAccountRow.get("UID"));
            m365Account.set("ACCOUNT_ID",request.getLong(O365_ACCOUNT_ID));
            dataObject.addRow(m365Account);
        } catch (DataAccessException | JSONException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Method is used to delete off365 credential.
     */
    public static void deleteCredential(Long accountId) throws Exception {
        DataObject dO = DBHandler.getPersistenceObject().get(O365_CREDENTIALS_MAP, new Criteria(Column.getColumn(O365_CREDENTIALS_MAP, O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL));
        if(! dO.isEmpty()){
            // Each mapped credential is deleted through CredentialHandler before the mapping rows
            // go, because the credential ids are read from those rows.
            Iterator credRows = dO.getRows(O365_CREDENTIALS_MAP);
            while(credRows.hasNext()) {
                Row row = (Row) credRows.next();
                Long authCredId = (Long) row.get("AUTH_CREDENTIAL_ID");
                CredentialHandler.deleteCredential(authCredId);
            }
        }
        // Runs even when no mapping rows were found, in which case it matches nothing. If a
        // credential delete above throws, this line is skipped and the mapping rows remain.
        DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(O365_CREDENTIALS_MAP, O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL));
    }

    /**
     * Method is used to delete o365 account configuration.
     */
    public static void deleteO365AccountConfiguration(Long accountId) throws Exception {
        // Removes every configuration row for the account id; an id with no rows deletes nothing.
        DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL));
    }
}
