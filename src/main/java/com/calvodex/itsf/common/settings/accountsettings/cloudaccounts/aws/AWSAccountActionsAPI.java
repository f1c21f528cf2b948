/*
 * Serves HTTP endpoints for AWS cloud accounts: checking access and secret keys, adding an account
 * alone or with CloudTrail settings, updating and deleting it, and listing or creating S3 buckets
 * and listing KMS keys. The key-check, add, update and delete endpoints first call validate, which
 * rejects demo mode and users lacking both account-settings permissions. They then decrypt the
 * credentials from the request and pass a JSONObject of parameters to the AWS device config
 * handler or DeviceAPIClientAdapter. Each endpoint writes one localized response from its
 * ResponseBuilder. A thrown BaseStatusCode becomes the response status, and S3 or KMS errors
 * become a status carrying the AWS message. Any other exception gives a generic status and a
 * SEVERE log entry.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.AWSKMSException;
import com.amazonaws.services.kms.model.KeyListEntry;
import com.amazonaws.services.kms.model.ListKeysRequest;
import com.amazonaws.services.kms.model.ListKeysResult;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.IllegalBucketNameException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSAccountHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LSConfigActions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AWSAccountActionsAPI {

    private static final Logger LOGGER = Logger.getLogger(AWSAccountActionsAPI.class.getName());

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AWSAccountActionsAPI instance = null;

    private AWSAccountActionsAPI() {

    }

    /**
     * Double-checked locking: the outer check avoids the lock once created, and the inner one
     * keeps two racing threads from building two instances.
     */
    public static AWSAccountActionsAPI getInstance() {
        if (instance == null) {
            synchronized (AWSAccountActionsAPI.class) {
                if (instance == null) {
                    instance = new AWSAccountActionsAPI();
                }
            }
        }
        return instance;
    }

    public String validateUserNameAndKeys(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // Permission and demo checks run before any credential is decrypted; a rejection
            // throws a BaseStatusCode that becomes the response status.
            validate(requestHandler.getUserID());

            JSONObject request = new JSONObject();
            // Keys arrive encrypted; they are stored in plain form under "accesskey" and
            // "secretkey", the names the config handler is given.
            request.put("accesskey", requestHandler.decryptRequestParameter("accesskey"));
            request.put("secretkey", requestHandler.decryptRequestParameter("secretkey"));

            // The response reflects only whether this call throws: a BaseStatusCode it raises
            // becomes the status, while a normal return leaves the builder's default status.
            DeviceCategory.AWS.getDeviceConfigHandler().isAlreadyConfigured(request,null);

        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String validateKeys(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            validate(requestHandler.getUserID());
            // The handler's result must contain "account_id", "isGovCloud" and "isChinaCloud";
            // org.json getString and get throw JSONException for a missing key, which lands in the
            // generic catch.
            JSONObject result = AWSAccountHandler.validateKeys(requestHandler.decryptRequestParameter("accesskey"),
                    requestHandler.decryptRequestParameter("secretkey"));
            responseBuilder.addKeyPair("account_id", result.getString("account_id"));
            responseBuilder.addKeyPair("isGovCloud", result.get("isGovCloud"));
            responseBuilder.addKeyPair("isChinaCloud", result.get("isChinaCloud"));
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String addAWSAccount(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            validate(requestHandler.getUserID());

            JSONObject request = new JSONObject();
            // The account name is read as a plain parameter, not decrypted, and is used both in
            // the request and for the duplicate-name check.
            String cloudAccountName = req.getParameter("cloudAccountName");
            request.put("cloudAccountName", cloudAccountName);
            request.put("accesskey", requestHandler.decryptRequestParameter("accesskey"));
            request.put("secretkey", requestHandler.decryptRequestParameter("secretkey"));

            LSConfigActions lsConfigActions = DeviceCategory.AWS.getDeviceConfigHandler();

            // Short-circuit evaluation runs the duplicate-name check only when the keys are not
            // already configured; if either check returns true, this method adds no device.
            if (!lsConfigActions.isAlreadyConfigured(request, null) && !AWSAccountHandler.isDuplicateDisplayName(cloudAccountName)) {
                // Set only on this plain-add path; addAWSAccountAndCloudTrail leaves it unset.
                request.put("ignoreLogStoreConfig", true);
                // addNewDevices records its own outcome in the same responseBuilder and acts with
                // the requesting user's access resource.
                DeviceAPIClientAdapter.addNewDevices(request, responseBuilder, DeviceCategory.AWS, UserAccessResource.getUserAccessResource(requestHandler.getUserID()));
            }

        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String addAWSAccountAndCloudTrail(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        // Declared outside the try so the rollback after the catch blocks can read whatever ids
        // the add path placed in this object.
        JSONObject request = new JSONObject();
        try {
            String cloudAccountName =  req.getParameter("cloudAccountName");
            validate(requestHandler.getUserID());

            request.put("cloudAccountName", cloudAccountName);
            request.put("accesskey", requestHandler.decryptRequestParameter("accesskey"));
            request.put("secretkey", requestHandler.decryptRequestParameter("secretkey"));
            request.put("accountID", req.getParameter("accountID"));
            // parseBoolean is true only for "true", in any case; a missing or other value gives
            // false.
            request.put("isGovCloud", Boolean.parseBoolean(req.getParameter("isGovCloud")));
            request.put("isChinaCloud", Boolean.parseBoolean(req.getParameter("isChinaCloud")));

            // The queue URL is resolved from the sqs, trailARN and s3region parameters and the
            // decrypted keys before any device is added. If this throws, request has no hostId or
            // cloudAccountId yet, so no rollback is attempted.
            request.put("url", AWSDataSourceHandler.getQueueUrl(req.getParameter("sqs"), null, requestHandler.decryptRequestParameter("accesskey"), requestHandler.decryptRequestParameter("secretkey"), req.getParameter("trailARN"), req.getParameter("s3region")));
            request.put("trailARN", req.getParameter("trailARN"));
            request.put("s3region", req.getParameter("s3region"));
            request.put("logMode", req.getParameter("logMode"));
            // The parameter "bucketname" is stored under the key "bucketName".
            request.put("bucketName", req.getParameter("bucketname"));
            request.put("subscriptionARN", req.getParameter("subscriptionARN"));
            LSConfigActions lsConfigActions = DeviceCategory.AWS.getDeviceConfigHandler();

            // Same guard as addAWSAccount: an existing configuration or a duplicate display name
            // skips the add.
            if (!lsConfigActions.isAlreadyConfigured(request, null) && !AWSAccountHandler.isDuplicateDisplayName(cloudAccountName)) {
                DeviceAPIClientAdapter.addNewDevices(request,responseBuilder,DeviceCategory.AWS, UserAccessResource.getUserAccessResource(requestHandler.getUserID()));
            }
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        // Roll back a partially created account when the add did not succeed
        if(!responseBuilder.isSuccess() && request.has("hostId") && request.has("cloudAccountId")){
            try {
                LSConfigActions lsConfigActions = DeviceCategory.AWS.getDeviceConfigHandler();
                // Same pre-delete then post-delete pair as deleteAWSAccount, without stopping SQS
                // CloudTrails. An error here is only logged, and the response keeps the add
                // failure's status.
                lsConfigActions.preDeleteAction(request);
                lsConfigActions.postDeleteAction(true, request);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while deleting the created cloudaccount", e);
            }
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String updateAWSAccount(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            validate(requestHandler.getUserID());

            JSONObject request = new JSONObject();
            // The id stays the raw string parameter, and the new name from "cloudAccountName" is
            // stored under "displayName".
            request.put("cloudAccountId", req.getParameter("cloudAccountId"));
            request.put("accesskey", requestHandler.decryptRequestParameter("accesskey"));
            request.put("secretkey", requestHandler.decryptRequestParameter("secretkey"));
            request.put("displayName", req.getParameter("cloudAccountName"));

            // updateModificationInfo records its outcome in responseBuilder.
            DeviceCategory.AWS.getDeviceConfigHandler().updateModificationInfo(responseBuilder, null, request, DeviceCategory.AWS);
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String deleteAWSAccount(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            validate(requestHandler.getUserID());

            // The host id is resolved from the account id first, because both the delete actions
            // and the SQS stop address the host.
            String hostId = CommonFunctions.getHostId(req.getParameter("cloudAccountId"));

            JSONObject request = new JSONObject();
            request.put("cloudAccountId",  req.getParameter("cloudAccountId"));
            request.put("hostId", hostId);

            LSConfigActions lsConfigActions = DeviceCategory.AWS.getDeviceConfigHandler();
            // Steps run in a fixed order: preDeleteAction, then the optional SQS CloudTrail stop,
            // then postDeleteAction. A throw in any step skips the ones after it.
            lsConfigActions.preDeleteAction(request);

            String supportedCloudTrailModes = PropertyHandler.getInstance().getSupportedCloudTrailModes();

            // contains is a substring test, so any mode string that includes "sqs" triggers the
            // stop.
            if (supportedCloudTrailModes.contains("sqs")){
                AWSDataSourceHandler.stopSQSCloudTrails(hostId, true);
            }

            lsConfigActions.postDeleteAction(true, request);
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    private void validate(Long userId) throws Exception {

        // The demo check comes first, so in demo mode even a permitted user gets the demo status.
        if (CommonUtil.isDemo()) {
            throw BaseStatusCode.getBaseStatusCode(1030014);
        }
        // Either permission is enough; only users holding neither are rejected.
        if (!RoleInfoUtil.hasAccessForAction(userId, "ACCOUNT_SETTINGS") && !RoleInfoUtil.hasAccessForAction(userId, "NEW_ACCOUNT_SETTINGS")) {
            throw BaseStatusCode.getBaseStatusCode(1030015);
        }

    }

    public String listBuckets(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            String cloudAccountId = requestHandler.getRequestParameter("cloudAccountId");
            // Without cloudAccountId nothing is listed, and the response is a success with no
            // "buckets" key.
            if (cloudAccountId != null) {
                responseBuilder.addKeyPair("buckets", AWSDataSourceHandler.listAllBuckets(cloudAccountId));
            }
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (AmazonS3Exception ae) {
            // S3 errors pass the AWS error message into the status and are not logged here.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1,ae.getErrorMessage()));
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String createBucket(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            String cloudAccountId = requestHandler.getRequestParameter("cloudAccountId");
            // When no account id is given, it is looked up from hostId; if both are absent it
            // stays null.
            if (cloudAccountId == null) {
                String hostId = requestHandler.getRequestParameter("hostId");
                if (hostId != null) {
                    cloudAccountId = CommonFunctions.getCloudAccountId(hostId);
                }
            }
            String bucketName = requestHandler.getRequestParameter("bucketname");

            // If the account id or bucket name is still null, nothing is created and the response
            // has no "buckets" key.
            if (cloudAccountId != null && bucketName != null) {
                AWSDataSourceHandler.createBucket(cloudAccountId, bucketName);
                // The returned list is read after creation, so it includes the new bucket.
                responseBuilder.addKeyPair("buckets", AWSDataSourceHandler.listAllBuckets(cloudAccountId));
            }
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (IllegalBucketNameException bne) {
            // An invalid bucket name is logged and reported with the exception's message.
            LOGGER.log(Level.SEVERE, bne.getMessage(), bne);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1,bne.getMessage()));
        } catch (AmazonS3Exception ae) {
            LOGGER.log(Level.SEVERE, ae.getMessage(), ae);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1,ae.getErrorMessage()));
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Static and sets the JSON content type itself, unlike the other endpoints. A missing hostId
     * or bucketname gives a success response with an empty "keys" array.
     */
    public static JSONArray listKmsKeys(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {

            JSONArray kmskeysList = new JSONArray();

            String hostId = requestHandler.getRequestParameter("hostId");
            String bucketName = requestHandler.getRequestParameter("bucketname");

            if (hostId != null && bucketName != null) {

                // Credentials and the GovCloud and China flags come from what is stored for the
                // host.
                AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostId);
                AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();

                ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings();
                // The KMS region is the bucket's own region, so the keys listed are from the
                // region the bucket lives in. The proxy configuration is passed to this lookup.
                String region = AWSAccountsUtil.getBucketLocation(bucketName, awsCredentialsManager.isGovCloud(), awsCredentialsManager.isChinaCloud(), awsCredentials, clientConfiguration);
                // The KMS client is built with only the bucket's region and static credentials.
                AWSKMS awskmsClientBuilder = AWSKMSClientBuilder
                        .standard()
                        .withRegion(region)
                        .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                        .build();

                ListKeysRequest requests = new ListKeysRequest();
                ListKeysResult result = awskmsClientBuilder.listKeys(requests);

                // Each key's ARN is used as both CLIENT_VALUE and SERVER_VALUE.
                for (int iterator = 0; iterator < result.getKeys().size(); iterator++) {
                    JSONObject keyJson = new JSONObject();
                    keyJson.put("CLIENT_VALUE", ((KeyListEntry) result.getKeys().get(iterator)).getKeyArn());
                    keyJson.put("SERVER_VALUE", ((KeyListEntry) result.getKeys().get(iterator)).getKeyArn());

                    kmskeysList.put(keyJson);
                }
            }
            // "keys" is added even when the list is empty.
            responseBuilder.addKeyPair("keys", kmskeysList);
        } catch (AWSKMSException awskmsException) {
            // KMS errors pass the AWS error message into the status and are also logged.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1, awskmsException.getErrorMessage()));
            LOGGER.log(Level.SEVERE, awskmsException.getMessage() + ": {0} ", awskmsException);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation: {0} ", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
