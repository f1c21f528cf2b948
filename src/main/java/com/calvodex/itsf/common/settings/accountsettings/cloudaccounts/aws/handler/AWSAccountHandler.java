/*
 * Checks AWS credentials and account names before cloud accounts are stored. validateKeys verifies
 * a key pair and rejects it if the resolved AWS account id is already recorded.
 * validateCloudAccount checks a stored account's credentials and passes the outcome to the boolean
 * overload. isDuplicateDisplayName rejects a display name already used by an AWS host.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudSourcesAccountHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AWSAccountHandler extends CloudSourcesAccountHandler {
    private static final Logger LOGGER = Logger.getLogger(AWSAccountHandler.class.getName());

    public static JSONObject validateKeys(String accessKey, String secretKey) throws Exception {
        // A missing key is rejected with status 7427 before any verification is attempted.
        if(accessKey!=null && secretKey!=null) {
            JSONObject additionalInfo = new JSONObject();
            // The verifier is expected to write the account id into additionalInfo; getString
            // throws if it did not.
            CredentialHandler.getInstanceFromType("AWS").verifyCredentials(CredentialHandler.getCustomCredential(AWSCredentialHandler.getCustomCredentialJson(accessKey,secretKey)), additionalInfo);
            String account_id = additionalInfo.getString("account_id");
            // An account id already in ITSAWSAccounts is rejected with status 1030039, so the same
            // AWS account cannot be added twice.
            if (ITSFDBUtil.isValuePresent("ITSAWSAccounts",new String[]{"ACCOUNT_ID"},new String[]{account_id}))
            {
                throw BaseStatusCode.getBaseStatusCode(1030039);
            }
            return additionalInfo;
        }
        else{
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }


    public static boolean validateCloudAccount(String hostId, AWSCredentialsManager awsCredentialsManager) throws Exception{
        boolean status = false;
        JSONObject additionalInfo = new JSONObject();
        try {
            // JSONObject.put returns the same object, so the home region goes to the verifier
            // inside additionalInfo; status is true only when the verifier returns exactly 1.
            status= awsCredentialsManager.getCredentialHandler().verifyCredentials(awsCredentialsManager.getCredentials(), additionalInfo.put("homeRegion", awsCredentialsManager.getHomeRegion()))==1;
        }
        catch (BaseStatusCode ignored)
        {
            // Failed verification leaves status as false
        }
        // Both a verifier result other than 1 and a swallowed BaseStatusCode arrive here as false.
        return validateCloudAccount(hostId, status);
    }

    public static boolean isDuplicateDisplayName(String cloudAccountName) throws DataAccessException, BaseStatusCode {
        Iterator iterator = DBHandler.getPersistenceObject().get("Hosts",
                new Criteria(Column.getColumn("HostDetails", "TYPE"),
                        DeviceCategory.AWS.getCategoryName(), 0))
                        .getRows("Hosts");
        while(iterator.hasNext())
        {
            Row row = (Row) iterator.next();
            // The comparison ignores case, so "Prod" clashes with an existing "prod"; a match
            // throws status 1030005 instead of returning true, so the method returns only false.
            if(row.get("DISPLAY_NAME").toString().equalsIgnoreCase(cloudAccountName))
            {
                throw BaseStatusCode.getBaseStatusCode(1030005);
            }
        }
        return false;
    }

}
