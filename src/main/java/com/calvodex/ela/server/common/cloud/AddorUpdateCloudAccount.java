/*
 * Manages cloud account records in the CloudAccounts table: adding, reading, renaming, updating
 * credentials, verifying and deleting them. Each operation finds rows by ACCOUNT_NAME or
 * ACCOUNT_ID through the shared Persistence handle. It switches on the cloud type string, and only
 * the AWS branch links or changes credentials through AWSUtils. checkNameAlreadyExist is run
 * before an insert or a rename to keep names unique. A rename also rewrites the NAME column of
 * matching AWS-S3 remote device configurations. Deletion is refused while any import configuration
 * still carries the account's name.
 */
package com.calvodex.ela.server.common.cloud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.aws.AWSClient;
import com.calvodex.ela.server.common.aws.AWSUtils;
import com.calvodex.ela.server.importlog.ImportUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddorUpdateCloudAccount {

    /**
     * Every method in this class reads and writes through this one handle.
     */
    private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();
    private static final Logger LOGGER = Logger.getLogger(ImportUtils.class.getName());

    /**
     * Resolves the cloud type to its CLOUD_ID, rejects a name that is already present, then builds
     * one CloudAccounts row. For AWS, AWSUtils stores the credentials from params first, and their
     * id is linked in AWS_ACCOUNT_ID. Returns true once the row is added; failures surface as
     * exceptions.
     */
    public static Boolean addCloudAccount(JSONObject params, String cloudType) throws Exception {
        DataObject dataObject = PERSISTENCE.constructDataObject();
        Long cloudID = null ;
        // A missing, JSON-null or empty ACCOUNT_NAME all collapse to null here.
        String accountName = !params.isNull("ACCOUNT_NAME") && !Strings.isNullOrEmpty(params.optString("ACCOUNT_NAME", null)) ? params.optString("ACCOUNT_NAME", null) : null;
        if (cloudType != null && !cloudType.isEmpty()) {
            // getCloudId throws for a type not found in CloudDetails, so an unknown type stops
            // here before any write.
            cloudID = CloudUtils.getCloudId(cloudType);
        }

        // Checked before the credential insert, so a duplicate name leaves no stored AWS
        // credentials behind.
        if(checkNameAlreadyExist(accountName)){
            throw BaseStatusCode.getBaseStatusCode(7001);
        }

        Row row = new Row("CloudAccounts");
        row.set("ACCOUNT_NAME", accountName.trim());
        row.set("CLOUD_TYPE", cloudID);

        // Other cloud types fall through with no credential link set.
        switch (cloudType) {
            case "AWS": {
                Long credId = AWSUtils.addAndGetAwsAccount(params);
                row.set("AWS_ACCOUNT_ID", credId);
                break;
            }
        }
        LOGGER.log(Level.INFO, "Cloud Account Added {0} and type {1}", new Object[]{accountName, cloudType});
        dataObject.addRow(row);
        // The account row is written only after the credentials are stored, because AWS_ACCOUNT_ID
        // needs their id.
        PERSISTENCE.add(dataObject);
        return true;
    }

    /**
     * Reads one account joined to its CloudDetails row and returns ACCOUNT_NAME, ACCOUNT_ID and
     * CLOUD_TYPE, plus the AWS credential fields that AWSUtils adds. An id with no row gives an
     * empty object. Any exception, including the one thrown for a null id, is printed and turns
     * into a null return.
     */
    public static JSONObject getAccountDetails(Long accountID) {
        JSONObject returnObject = new JSONObject();
        try {  
            SelectQuery selectQuery = CloudUtils.getCloudSelectQuery();

            if (accountID == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            Criteria criteria = new Criteria(Column.getColumn("CloudAccounts", "ACCOUNT_ID"), accountID, 0);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = PERSISTENCE.get(selectQuery);

            if (!dataObject.isEmpty()) {

                Iterator accountiterator = dataObject.getRows("CloudAccounts");
                if (accountiterator.hasNext()) {
                    Row row = (Row) accountiterator.next();

                    String accountName = (String) row.get("ACCOUNT_NAME");
                    returnObject.put("ACCOUNT_NAME", accountName);
                    returnObject.put("ACCOUNT_ID", accountID);

                    // The join places the CloudDetails row in the same DataObject, and that row
                    // supplies the cloud name.
                    Iterator accountDetails = dataObject.getRows("CloudDetails");

                    if(accountDetails.hasNext()){
                    	Row cloudRow = (Row) accountDetails.next();
                    	String type = (String) cloudRow.get("CLOUD_NAME");
                    	returnObject.put("CLOUD_TYPE", type);
						switch (type) {
						case "AWS": {
							// Passing through String.valueOf turns a missing link into the text
							// "null", which NumberUtils parses as 0 instead of failing.
							Long credentialId = NumberUtils.toLong(String.valueOf(row.get("AWS_ACCOUNT_ID")));
							AWSUtils.getCredentialsforUpdate(returnObject, credentialId);
							break;
						}
						}
					}
                }
            }
            return returnObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Renames an account only when ACCOUNT_NAME in params differs from oldAccountName; when they
     * match it returns false with no writes. A new name that is already taken is rejected before
     * any update. Matching AWS-S3 import configurations are renamed first, then the CloudAccounts
     * row, in two separate updates.
     */
    public static boolean checkForCloudNameChange(JSONObject params, String oldAccountName, Long accountid) throws BaseStatusCode, JSONException, DataAccessException {
        if (params.isNull("ACCOUNT_NAME")) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        String newAccountName = params.optString("ACCOUNT_NAME", null);

        if (!newAccountName.equals(oldAccountName)) {

            if (checkNameAlreadyExist(newAccountName)) {
                throw BaseStatusCode.getBaseStatusCode(7001);
            }
        // Cloud Account name update in deviceconfiguration
            SelectQuery selectQuery = ImportUtils.getDefaultImportSelectQuery();
            // Import configurations refer to the account by name, so without this step they would
            // keep the old name.
            Criteria criteria = new Criteria(Column.getColumn("ElaImportRemoteDeviceConfiguration", "NAME"), oldAccountName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ELAImportProtocols", "PROTOCOL_NAME"), "AWS-S3", 0));
            selectQuery.setCriteria(criteria);

            DataObject dataObject = PERSISTENCE.get(selectQuery);
            if (!dataObject.isEmpty()) {

                Iterator iterator = dataObject.getRows("ElaImportRemoteDeviceConfiguration");
                // A set keeps each device id once, even if the joined query returns a
                // configuration on several rows.
                Set<Long> remoteDeviceId = new HashSet<>();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    remoteDeviceId.add(NumberUtils.toLong(row.get("REMOTE_DEVICE_ID").toString()));
                }

                // The update targets the collected ids rather than matching on the name again.
                Criteria credentialCriteria = new Criteria(Column.getColumn("ElaImportRemoteDeviceConfiguration", "REMOTE_DEVICE_ID"), remoteDeviceId.toArray(), 8);

                UpdateQuery updateQuery = new UpdateQueryImpl("ElaImportRemoteDeviceConfiguration");
                updateQuery.setUpdateColumn("NAME", newAccountName);
                updateQuery.setCriteria(credentialCriteria);

                PERSISTENCE.update(updateQuery);

            }
            UpdateQuery updateQuery = new UpdateQueryImpl("CloudAccounts");
            updateQuery.setUpdateColumn("ACCOUNT_NAME", newAccountName);

            Criteria cloudCriteria = new Criteria(Column.getColumn("CloudAccounts", "ACCOUNT_ID"), accountid, 0);
            updateQuery.setCriteria(cloudCriteria);

            PERSISTENCE.update(updateQuery);
            return true;
    }
       return false;
    }

    /**
     * Returns the ACCOUNT_ID of the first row with exactly this name, or null when there is none.
     */
    public static Long getAccountID(String accountName) throws DataAccessException{
        DataObject dataObject = PERSISTENCE.get("CloudAccounts",new Criteria(Column.getColumn("CloudAccounts", "ACCOUNT_NAME"), accountName,0));
		if(!dataObject.isEmpty()){
            Long accountID = (Long)dataObject.getFirstValue("CloudAccounts", "ACCOUNT_ID");
            return accountID;
        }
        return  null;
    }

    /**
     * Requires ACCOUNT_ID. For an existing account it updates the linked AWS credentials and then
     * applies a rename if the name changed. An id with no row skips both steps but is still
     * logged. Every path returns false.
     */
    public static Boolean updateAccount(JSONObject params, String cloudType) throws Exception {

        if(params.isNull("ACCOUNT_ID")){
            throw BaseStatusCode.getBaseStatusCode(2010001);
        }

        // A non-numeric id becomes 0 here rather than raising an error.
        Long accountId = NumberUtils.toLong(params.optString("ACCOUNT_ID", null));

        DataObject dataObject = PERSISTENCE.get("CloudAccounts",new Criteria(Column.getColumn("CloudAccounts", "ACCOUNT_ID"), accountId,0));
        if(!dataObject.isEmpty()) {
            String accountName = (String) dataObject.getFirstValue("CloudAccounts","ACCOUNT_NAME");

            switch (cloudType) {
                case "AWS": {
                    Long awsAccountID = (Long) dataObject.getFirstValue("CloudAccounts", "AWS_ACCOUNT_ID");
                    AWSUtils.updateCredentails(params, awsAccountID);
                    break;
                }
            }
            // Runs after the credential update, so a name clash thrown here leaves the new
            // credentials already saved.
            if (checkForCloudNameChange(params, accountName, accountId)){
                LOGGER.log(Level.INFO, "Cloud account name changed");
            }
        }
        LOGGER.log(Level.INFO, "Cloud Account id {0} updated ", accountId);
        return false;
    }

    /**
     * Checks credentials against AWS without storing anything. Only the AWS-S3 type is verified;
     * any other non-null type goes straight to true.
     */
    public static Boolean verifyAccount(JSONObject params, String cloudType) throws BaseStatusCode, JSONException {
        if (cloudType == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        switch (cloudType) {
            case "AWS-S3": {
                // Sets TYPE so CredentialHandler builds the OAuth2 kind that the cast below
                // expects; note that this changes the caller's params object in place.
                params.put("TYPE", "OAUTH2");
                Oauth2Credentials instance = (Oauth2Credentials) CredentialHandler.getCustomCredential(params);
                AWSClient.verifyCredentials(instance);
                break;
            }
        }

        return true;
    }

    /**
     * Exact match on ACCOUNT_NAME across all cloud types; true means at least one row already
     * holds the name.
     */
    public static boolean checkNameAlreadyExist(String accountName) throws DataAccessException {
                Criteria criteria = new Criteria(Column.getColumn("CloudAccounts", "ACCOUNT_NAME"), accountName, 0);
                DataObject dataObject = PERSISTENCE.get("CloudAccounts", criteria);

                if (!dataObject.isEmpty()) {
                    return true;
                }

            return false;
        }
        
    /**
     * True when any remote device configuration carries this name, whatever its protocol.
     */
    public static boolean checkForImportLogs(String cloudAccountName) throws DataAccessException {
    	Criteria criteria = new Criteria(Column.getColumn("ElaImportRemoteDeviceConfiguration", "NAME"), cloudAccountName, 0);
			DataObject dataObject = PERSISTENCE.get("ElaImportRemoteDeviceConfiguration", criteria);	
			if(!dataObject.isEmpty()) {
				return true;
			}
    	return false;
    }

    /**
     * Deletes one account and its linked credential. It refuses while import configurations still
     * use the account name, and throws when the id has no row. The CloudAccounts row is removed
     * before the credential.
     */
    public static Boolean deleteAccount(Long accountIds) throws DataAccessException, BaseStatusCode {
        Criteria criteria = new Criteria(Column.getColumn("CloudAccounts", "ACCOUNT_ID"), accountIds, 0);
        DataObject dataObject = PERSISTENCE.get("CloudAccounts", criteria);
        if (!dataObject.isEmpty()) {
        	Long awsAccountIds = null;
            Iterator accountDetailsIterator = dataObject.getRows("CloudAccounts");
            if(accountDetailsIterator.hasNext()) {
            	Row row = (Row) accountDetailsIterator.next();
            	Object credentialId = row.get("AWS_ACCOUNT_ID");
				String accountName = row.get("ACCOUNT_NAME").toString();
            	if(checkForImportLogs(accountName)) {
            		throw BaseStatusCode.getBaseStatusCode(7943);
            	} else if (credentialId != null) {
            		awsAccountIds = NumberUtils.toLong(String.valueOf(credentialId));
            	}
            }

            Criteria accountIdCriteria = new Criteria(Column.getColumn("CloudAccounts", "ACCOUNT_ID"), accountIds, 0);
            // The criteria's column names the table, so only CloudAccounts rows with this id are
            // removed.
            PERSISTENCE.delete(accountIdCriteria);

            // For an account with no AWS link, awsAccountIds is still null when it reaches this
            // call.
            CredentialHandler.deleteCredential(awsAccountIds);
            LOGGER.log(Level.INFO, "Cloud Account id {0} Deleted ", accountIds);
            return true;
        }else {
            throw BaseStatusCode.getBaseStatusCode(2010002);
        }
    }
}
