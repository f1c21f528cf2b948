/*
 * Registers a Salesforce cloud account as a log source, backed by two credentials. One is an
 * OAuth2 credential built from accesskey and secretkey. The other is a host credential built from
 * username, password and clientURL, linked to the ITSCloudAccounts row through a
 * SalesforceCredentialMapping row. isAlreadyConfigured checks that the name and access key are
 * unique and verifies both credentials without saving anything; includeConfigInfo then creates the
 * credentials and rows. updateModificationInfo re-verifies the credentials and rewrites them, and
 * postDeleteAction removes the mapped host credential before the base clean-up. Log collection is
 * gated on the account's stored status.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.credential.CredentialsManager;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce.handler.SalesforceAccountHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesforceConfigHandler extends CloudAccountBaseConfigHandler
{
    private static final Logger LOGGER = Logger.getLogger(SalesforceConfigHandler.class.getName());
    /**
     * The lazily created singleton. getInstance is synchronized, so concurrent first calls create
     * only one instance.
     */
    private static SalesforceConfigHandler instance = null;

    /**
     * The constructor is protected so that subclasses can reuse this setup. The device field set
     * here also filters the duplicate query in isDuplicatePassword.
     */
    protected SalesforceConfigHandler() {
        logFormat = LogFormats.SALESFORCE_EVENT_LOG;
        device = DeviceCategory.SALESFORCE;
    }

    public static synchronized SalesforceConfigHandler getInstance() {
        if (instance == null) {
            instance = new SalesforceConfigHandler();
        }
        return instance;
    }

    @Override
    public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray info, LogSourceInfo commonInfo) throws BaseStatusCode {
        try {
            info = super.customizeInputData(processResponseInfo, info, commonInfo);
            JSONObject individualInfo = info.getJSONObject(0);
            // The cloud account name fills the display name, name and IP address. For example,
            // "SF-Prod" becomes all three values, because the account has no real address.
            individualInfo.put("DISPLAYNAME", commonInfo.getRequestedInfo().getString("cloudAccountName"));
            individualInfo.put("NAME", commonInfo.getRequestedInfo().getString("cloudAccountName"));
            individualInfo.put("IPADDRESS", commonInfo.getRequestedInfo().getString("cloudAccountName"));
            individualInfo.put("FORCE_ADD_WITH_UNIQUE_NAME", true);
            return info;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Error while adding Salesforce Account : ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    @Override
    public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {

        JSONObject request = info.getRequestedInfo();

        try {
            String userName = request.getString("username");
            String passWord = request.getString("password");
            String clientURL = request.getString("clientURL");

            // Creates and stores the OAuth2 credential from the access and secret keys. It then
            // reads its AUTH_CREDENTIAL_ID from the first ADSAuthCredentials row as a string, so
            // it can be attached to the cloud account below.
            String authCredentialId = CredentialHandler.createNewCredentialEntry(
                    CredentialHandler.getCustomCredential(SalesforceCredentialHandler.getCustomCredentialJson(request.getString("accesskey"), request.getString("secretkey")))).getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID").toString();

            // The host credential has no separate id argument; it is passed null as its fourth
            // value and created with the false flag.
            HostCredential hostCred = HostCredentialHandler.getCustomCredential(userName, passWord, clientURL, null);
            HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
            hostCredentialHandler.createNewCredentialEntry(hostCred, false);

            addDeviceDetails(info);

            // The cloud account rows are built after the device details so that they join the same
            // account setup. They carry the OAuth2 credential id created above.
            DataObject dataObject = addCloudAccountDetails(info, authCredentialId, request.optString("cloudAccountName"));

            Row salesforceCredentialMapRow = new Row("SalesforceCredentialMapping");
            salesforceCredentialMapRow.set("CLOUD_ACCOUNT_UID", dataObject.getRow("ITSCloudAccounts").get("UID"));
            // The mapping reads hostCred's credential ID after the entry was created above,
            // linking the new cloud account UID to that host credential.
            salesforceCredentialMapRow.set("CREDENTIAL_ID", hostCred.getCredentialID());
            dataObject.addRow(salesforceCredentialMapRow);
            // The DataObject returned by update replaces the local one, so the UID read below
            // comes from the persisted data.
            dataObject = DBHandler.getPersistenceObject(new boolean[0]).update(dataObject);

            // hostId is stored as a string here, while M365 stores the raw configured device id.
            request.put("hostId", info.getConfiguredDeviceID().toString());
            request.put("cloudAccountId", dataObject.getFirstValue("ITSCloudAccounts", "UID"));

            // Returns true after a successful inclusion, whereas the M365 handler returns false.
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while including config info : ", e);
            // Any failure in the steps above, including credential creation, is reported as status
            // code 7427.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    public boolean isLogCollectionAllowed(JSONObject customInfo, CredentialsManager credentialsManager) {
        try {
            String hostId = customInfo.getString("DEVICE_ID");
            // A failed account is only allowed again once it validates successfully
            return (SalesforceAccountHandler.getAccountStatus(hostId) != LogCollectionStatus.CONNECTION_FAILED.getStatus()) ||
                    SalesforceAccountHandler.validateCloudAccount(hostId, (SalesforceCredentialsManager) credentialsManager);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating Salesforce Cloud Account : ", e);
            return false;
        }
    }

    @Override
    public boolean updateModificationInfo(ResponseBuilder response, DataObject dobj, JSONObject requestInfo, DeviceCategory category) throws BaseStatusCode {
        try {
            String cloudAccountId = requestInfo.getString("cloudAccountId");
            String username = requestInfo.getString("username");
            String password = requestInfo.getString("password");
            String accessKey = requestInfo.getString("accesskey");
            String secretKey = requestInfo.getString("secretkey");
            String clientURL = requestInfo.getString("clientURL");

            if (cloudAccountId == null || accessKey == null || secretKey == null || password == null || clientURL == null || username == null)
                throw BaseStatusCode.getBaseStatusCode(7427);


            // An update is rejected only when the access key and the username/password pair are
            // both already in use. Example: a known access key with a new password passes this
            // check.
            if (isDuplicateAccessKey(accessKey) && isDuplicatePassword(username, password)) {
                throw BaseStatusCode.getBaseStatusCode(1100056);
            }

            LOGGER.log(Level.INFO, "Salesforce Account Re-Configure : Beginning validation");
            try {
                // Loads the account's stored OAuth2 credential and replaces its keys in memory. It
                // verifies the new keys together with the new host credentials before anything is
                // written, so a failed verification leaves the stored data unchanged.
                Long authCredentialId = CommonFunctions.getAuthCredentialId(cloudAccountId);
                Oauth2Credentials oauth2Credentials = (Oauth2Credentials) CredentialHandler.getCredential(authCredentialId);

                oauth2Credentials.setClientKey(accessKey);
                oauth2Credentials.setSecretKey(secretKey);
                CredentialHandler.getInstanceFromId(authCredentialId).verifyCredentials(oauth2Credentials, SalesforceCredentialHandler.getHostCredentialJSON(username, password, clientURL));
                LOGGER.log(Level.INFO, "Salesforce Account Re-Configure : Credentials are valid. Adding to db.");

                // The OAuth2 credential is saved first, then the existing host credential is
                // loaded, given the new URL, username and password, and updated.
                CredentialHandler.updateCredentialEntry(oauth2Credentials);
                HostCredential hostCredential = HostCredentialHandler.getADSCredential(SalesforceAccountHandler.getADSCredentialID(cloudAccountId), true);
                HostCredentialHandler.setCredentialParameters(hostCredential, clientURL, username, password, false);

                HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
                hostCredentialHandler.updateCredentialEntry(hostCredential, false);
                return true;
            } catch (BaseStatusCode bsc) {
                throw bsc;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Salesforce Account Re-Configure :", e);
                throw BaseStatusCode.getBaseStatusCode(1100050);
            }

        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Salesforce Account Re-Configure :", e);
            throw BaseStatusCode.getBaseStatusCode(1100050);
        }
    }

    @Override
    public boolean isAlreadyConfigured(JSONObject request, LogSourceInfo info) throws BaseStatusCode {

        try {
            String cloudAccountName = request.getString("cloudAccountName");
            String accessKey = request.getString("accesskey");
            String secretKey = request.getString("secretkey");
            String username = request.getString("username");
            String password = request.getString("password");
            String clientURL = request.getString("clientURL");

            if (cloudAccountName == null || accessKey == null || username == null || password == null || clientURL == null)
                throw BaseStatusCode.getBaseStatusCode(7427);

            // Every host's display name is compared case-insensitively, so "Sales" and "sales"
            // count as duplicates. This is stricter than the exact match in the M365 handler.
            SelectQuery deviceSQ = new SelectQueryImpl(Table.getTable("Hosts"));
            deviceSQ.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
            deviceSQ.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));

            Iterator iterator = DBHandler.getPersistence(new String[0]).get(deviceSQ).getRows("Hosts");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                if (row.get("DISPLAY_NAME").toString().equalsIgnoreCase(cloudAccountName)) {
                    throw BaseStatusCode.getBaseStatusCode(1030005);
                }
            }

            // When adding a new account, a reused access key alone is enough to reject it.
            if (isDuplicateAccessKey(accessKey)) {
                throw BaseStatusCode.getBaseStatusCode(1100056);
            }

            // Builds an unsaved OAuth2 credential and verifies it with the SALESFORCE credential
            // handler, using the username, password and URL. Nothing is persisted during this
            // check.
            Oauth2Credentials oauth2Credentials = (Oauth2Credentials) CredentialHandler.getCustomCredential(SalesforceCredentialHandler.getCustomCredentialJson(accessKey,secretKey));
            CredentialHandler.getInstanceFromType("SALESFORCE").verifyCredentials(oauth2Credentials, SalesforceCredentialHandler.getHostCredentialJSON(username, password, clientURL));

        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating credentials :", e);
            throw BaseStatusCode.getBaseStatusCode(1100051);
        }
        // Returns false only after every check and the verification have passed.
        return false;
    }

    @Override
    public void postDeleteAction(boolean status, JSONObject customInfo) throws BaseStatusCode {
        try {
            // Finds the host credential mapped to the cloud account and deletes it. The base
            // postDeleteAction runs only after that deletion succeeds.
            Long adsCredentialId = (Long) SalesforceCredentialHandler.getHostCredentialRow(customInfo.getString("cloudAccountId")).get("CREDENTIAL_ID");
            HostCredentialHandler.deleteCredential(new Long[]{adsCredentialId});

            super.postDeleteAction(status, customInfo);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Salesforce Configure- Exception while deleting the account", e);
            throw BaseStatusCode.getBaseStatusCode(1100052);
        }
    }

    /**
     * Salesforce accounts apply no license limit check here.
     */
    public void checkIsLicenseLimitAllowed() throws BaseStatusCode {
        return;
    }

    /**
     * Joins cloud accounts to their mapped ADS host credentials. It filters on this handler's
     * category name and the given password and user name, and returns true when any Salesforce
     * account matches. A DataAccessException is logged and reported as no duplicate.
     */
    protected boolean isDuplicatePassword(String userName, String password) {

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSCloudAccounts"));
            selectQuery.addJoin(new Join("ITSCloudAccounts", "SalesforceCredentialMapping", new String[]{"UID"}, new String[]{"CLOUD_ACCOUNT_UID"}, 2));
            selectQuery.addJoin(new Join("SalesforceCredentialMapping", "ADSCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSCredentials", "PASSWORD"));
            selectQuery.addSelectColumn(Column.getColumn("ADSCredentials", "USER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ITSCloudAccounts", "UID"));
            selectQuery.addSelectColumn(Column.getColumn("ITSCloudAccounts", "CLOUD_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("SalesforceCredentialMapping", "CLOUD_ACCOUNT_UID"));
            selectQuery.addSelectColumn(Column.getColumn("SalesforceCredentialMapping", "CREDENTIAL_ID"));

            Criteria criteria = new Criteria(Column.getColumn("ITSCloudAccounts", "CLOUD_TYPE"), device.getCategoryName(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSCredentials", "PASSWORD"), password, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSCredentials", "USER_NAME"), userName, 0));
            selectQuery.setCriteria(criteria);

            return !DBHandler.getPersistenceObject(new boolean[0]).get(selectQuery).isEmpty();
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Exception while performing isDuplicatePassword operation", dae);
            return false;
        }
    }

}
