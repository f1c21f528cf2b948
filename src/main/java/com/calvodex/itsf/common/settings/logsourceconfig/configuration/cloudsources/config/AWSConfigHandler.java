/*
 * Configures an AWS account as a cloud log source, building on the shared cloud-account steps of
 * the base class. isAlreadyConfigured rejects an access key already stored for this category,
 * verifies the key pair, and rejects an AWS account ID already present in ITSAWSAccounts.
 * includeConfigInfo stores the host details, a credential entry, the cloud-account rows and an
 * ITSAWSAccounts row with the home region, then writes hostId and cloudAccountId back into the
 * request. Re-configuration, collection checks and deletion work through the same credential and
 * account records.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.services.s3.model.Region;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.credential.CredentialsManager;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSAccountHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler class for AWS source configuration operations.
 */
public class AWSConfigHandler extends CloudAccountBaseConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(AWSConfigHandler.class.getName());

    /**
     * Single shared handler, created lazily by getInstance.
     */
    private static AWSConfigHandler instence = null;

    /**
     * Sets the fields the base class reads, so duplicate-key lookups and cloud-account rows use
     * the AWS category name.
     */
    protected AWSConfigHandler() {
        logFormat = LogFormats.AWS_CLOUD_TRAIL;
        device = DeviceCategory.AWS;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AWSConfigHandler getInstance() {
        if (instence == null) {
            instence = new AWSConfigHandler();
        }
        return instence;
    }

    /**
     * The base returns a fresh one-element array holding NAME and SITE_ID, so index 0 always
     * exists. This adds the account name as display name and IP address too, and forces a unique
     * name on add.
     */
    @Override
    public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray info, LogSourceInfo commonInfo) throws BaseStatusCode {
        try {
            info = super.customizeInputData(processResponseInfo, info, commonInfo);
            JSONObject individualInfo = info.getJSONObject(0);
            individualInfo.put("DISPLAYNAME", commonInfo.getRequestedInfo().getString("cloudAccountName"));
            individualInfo.put("NAME", commonInfo.getRequestedInfo().getString("cloudAccountName"));
            individualInfo.put("IPADDRESS", commonInfo.getRequestedInfo().getString("cloudAccountName"));
            individualInfo.put("FORCE_ADD_WITH_UNIQUE_NAME", true);

            return info;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Error while adding AWS Account : ", e);
            // A JSON failure, such as a missing cloudAccountName, becomes a generic status code.
            throw BaseStatusCode.getBaseStatusCode(65535);
        }	
    }

    /**
     * Persists the AWS account in two stages: first the HostDetails row with the config
     * DataObject, then the credential, cloud-account and ITSAWSAccounts rows in a single update.
     */
    @Override
    public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {

        JSONObject request = info.getRequestedInfo();
        try {
            //逻辑设备新建
            DataObject dataObject = info.getLogsourceConfigDO();
            // Builds the same HostDetails row as the base addDeviceDetails, but with the AWS
            // category fixed rather than taken from the device field.
            Row newAccountDetailsRow = new Row("HostDetails");
            newAccountDetailsRow.set("HOST_ID", dataObject.getFirstValue("Hosts", "HOST_ID"));
            newAccountDetailsRow.set("SLID", LCCommonDataProvider.getDefaultJDKCollectorID());
            newAccountDetailsRow.set("TYPE", DeviceCategory.AWS.getCategoryName());
            newAccountDetailsRow.set("IMAGE", DeviceCategory.AWS.getImage());
            newAccountDetailsRow.set("LOG_COLLECTION_STATUS", LogCollectionStatus.ENABLED.getStatus());
            newAccountDetailsRow.set("STATUS", 0);
            dataObject.addRow(newAccountDetailsRow);

            // The stored DataObject replaces the request's copy. HOST_ID is read back from it
            // because addCloudAccountDetails links the account to getConfiguredDeviceID.
            info.setLogsourceConfigDO(DBHandler.getPersistenceObject().add(dataObject));
            info.setConfiguredDeviceID((Long) info.getLogsourceConfigDO().getFirstValue(
                    "Hosts", 
                    "HOST_ID"));


            // home region depends on the partition of the account
            String region = Region.US_West_2.getFirstRegionId();
            // GovCloud is checked first, so when both flags are set the GovCloud region is used.
            // When neither flag is set, US_West_2 is kept.
            if (request.optBoolean("isGovCloud")) {
                region = Region.US_GovCloud.getFirstRegionId();
            } else if (request.optBoolean("isChinaCloud")) {
                region = Region.CN_Beijing.getFirstRegionId();
            }

            //处理凭据
            JSONObject credentials = AWSCredentialHandler.getCustomCredentialJson(request.getString("accesskey"), 
                    request.getString("secretkey"));
            // The credential entry is created before the account rows because its
            // AUTH_CREDENTIAL_ID is stored in the ITSCloudAccounts row.
            String authCredentialId = CredentialHandler.createNewCredentialEntry(CredentialHandler.getCustomCredential(credentials)).
                    getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID").toString();

            //创建云账号表 ITSCloudAccounts、ITSCloudAccountsVsHosts
            dataObject = addCloudAccountDetails(info, authCredentialId, request.optString("cloudAccountName"));

            // create ITSAWSAccounts row
            Row awsAccount = new Row("ITSAWSAccounts");
            // The UID is taken from the not-yet-saved ITSCloudAccounts row in the same DataObject.
            // This links the two rows before update stores them together.
            awsAccount.set("CLOUD_ACCOUNT_UID", dataObject.getRow("ITSCloudAccounts").get("UID"));
            // account_id is expected to be in the request already, as left there by credential
            // verification. A missing key makes getString throw and ends in status 7427.
            awsAccount.set("ACCOUNT_ID", request.getString("account_id"));
            awsAccount.set("HOME_REGION", region);
            dataObject.addRow(awsAccount);
            dataObject = DBHandler.getPersistenceObject().update(dataObject);

            // Callers of this method read these request entries to find the new device and cloud
            // account.
            request.put("hostId", info.getConfiguredDeviceID().toString());
            request.put("cloudAccountId", (Object) dataObject.getFirstValue("ITSCloudAccounts", "UID"));
            return true;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while including config info : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Collection is allowed unless the stored status equals CONNECTION_FAILED. Because of
     * short-circuiting, the account is re-validated with the given credentials manager only in
     * that failed case.
     */
    @Override
    public boolean isLogCollectionAllowed(JSONObject customInfo, CredentialsManager credentialsManager) {
        try {
            String hostId = customInfo.getString("DEVICE_ID");
            String logCollectionStatus = customInfo.getString("LOG_COLLECTION_STATUS");
            return Integer.parseInt(logCollectionStatus) != LogCollectionStatus.CONNECTION_FAILED.getStatus()
                    || AWSAccountHandler.validateCloudAccount(hostId, (AWSCredentialsManager)credentialsManager);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validaing AWS Cloud Account : ", e);
            // Any exception, including a non-numeric status, denies collection.
            return false;
        }
    }

    /**
     * Replaces the key pair of an existing account. The stored credential changes only after the
     * new keys verify and resolve to the same AWS account ID.
     */
    @Override
    public boolean updateModificationInfo(ResponseBuilder response,DataObject dobj,JSONObject requestInfo, DeviceCategory category) throws BaseStatusCode{
        try {
            String cloudAccountId = requestInfo.getString("cloudAccountId");
            String accessKey = requestInfo.getString("accesskey");
            String secretKey = requestInfo.getString("secretkey");

            if (cloudAccountId == null || accessKey == null || secretKey == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            // Rejects an access key already stored for the AWS category.
            if(isDuplicateAccessKey(accessKey)) {
                throw BaseStatusCode.getBaseStatusCode(1030006);
            }

            LOGGER.log(Level.INFO, "AWS Account Re-Configure : Beginning validation");

            try {
                // The stored credential is loaded and its keys are swapped only in memory. Nothing
                // is written until updateCredentialEntry succeeds.
                Long authCredentialId = CommonFunctions.getAuthCredentialId(cloudAccountId);
                Oauth2Credentials oauth2Credentials = (Oauth2Credentials) CredentialHandler.getCredential(authCredentialId);
                oauth2Credentials.setClientKey(accessKey);
                oauth2Credentials.setSecretKey(secretKey);

                AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);

                JSONObject result = new JSONObject();
                // Verification gets the account's recorded home region and is expected to fill
                // account_id into this same object.
                result.put("homeRegion", awsCredentialsManager.getHomeRegion());
                CredentialHandler.getInstanceFromId(authCredentialId).verifyCredentials(oauth2Credentials, result);

                String accountId = result.getString("account_id");

                // New keys belonging to a different AWS account are refused, so a re-configure
                // cannot move the record to another account.
                if (!accountId.equals(awsCredentialsManager.getAccountID())) {
                    throw BaseStatusCode.getBaseStatusCode(1030040);
                }

                LOGGER.log(Level.INFO, "AWS Account Re-Configure : Credentials are valid. Adding to db.");

                CredentialHandler.updateCredentialEntry(oauth2Credentials);
                super.updateModificationInfo(response, dobj, requestInfo, category);
                return true;

            } catch(BaseStatusCode bsc) {
                // Status codes thrown above are rethrown as they are, instead of being replaced by
                // the generic re-configure failure.
                throw bsc;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "AWS Account Re-Configure :", e);
                throw BaseStatusCode.getBaseStatusCode(1030011);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "AWS Account Re-Configure :", e);
            throw BaseStatusCode.getBaseStatusCode(1030011);
        }
    }

    /**
     * Returns false when the account may be added. Every duplicate case is reported by throwing a
     * status code, not by returning true.
     */
    @Override
    public boolean isAlreadyConfigured(JSONObject request, LogSourceInfo info) throws BaseStatusCode {
        try {
            String accessKey = request.getString("accesskey");
            String secretKey = request.getString("secretkey");

            if(accessKey == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            if(isDuplicateAccessKey(accessKey)) {
                throw BaseStatusCode.getBaseStatusCode(1030006);
            }

            Oauth2Credentials oauth2Credentials = (Oauth2Credentials) CredentialHandler.getCustomCredential(AWSCredentialHandler.getCustomCredentialJson(accessKey, secretKey));

            // The request doubles as the verification result, so the account_id read next comes
            // from it.
            CredentialHandler.getInstanceFromType("AWS").verifyCredentials(oauth2Credentials, request);
            String accountId = request.getString("account_id");

            // One AWS account ID may be configured only once, whatever keys are used.
            if(ITSFDBUtil.isValuePresent("ITSAWSAccounts", new String[] {"ACCOUNT_ID"}, new String[] {accountId})) {
                throw BaseStatusCode.getBaseStatusCode(1030039);
            }
            return false;
        } catch (BaseStatusCode bsc) {
            // Keeps specific status codes from being turned into the generic one below.
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating credentials :", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Unlike the base version, this also disables the account's data sources before removing
     * schedules, and it propagates failures instead of only logging them.
     */
    @Override
    public void preDeleteAction(JSONObject customInfo) throws BaseStatusCode {
        try {
            String hostId = customInfo.getString("hostId");
            //disable all data sources associated with the account
            CloudDataSourceHandler.disableDataSourcesOfAccount(hostId, DeviceCategory.AWS);
            //delete the schedules of the account
            CommonFunctions.deleteSchedulesForCloudAccount(hostId);		
        } catch(BaseStatusCode bsc) {
            throw bsc;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting schedules for an account: ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Delegates to the shared delete. Any exception from it, including the base's own status code,
     * is reported as the AWS-specific code 1030012.
     */
    @Override
    public void postDeleteAction(boolean status, JSONObject customInfo) throws BaseStatusCode {
        try {
            super.postDeleteAction(status, customInfo);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "AWSConfigure- Exception while deleting the account", e);
            throw BaseStatusCode.getBaseStatusCode(1030012);
        }
    }
}
