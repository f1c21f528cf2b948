/*
 * Keeps the S3 archive settings of each archive configuration in step between the
 * AWSStorageArchiveConfigurationHistory table and the ArchiveAwsStorageDetails object held by that
 * configuration in Container. The table keeps a history of settings rows per CONFIG_ID, and
 * IS_ACTIVE marks the current one. initAwsConfigMap loads every active row at startup, and
 * setConfig reloads one configuration after a write. newConfig inserts a row and then calls
 * setConfig; updateConfig runs updateCloudDB, which reactivates a matching old row or calls
 * newConfig, and then calls setConfig. The instance field isDefaultAwsEncryption carries the
 * request's encryption choice from those writes into setConfig, and static helpers count, select
 * and delete the cloud archives of a cloud account.
 */
package com.calvodex.ela.server.archive.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.store.storagehandler.ArchiveAwsStorage;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.aws.AWSUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveAwsStorageConfigHandler extends AbstractArchiveStorageConfigHandler{

    private static final Logger LOGGER = Logger.getLogger(ArchiveAwsStorageConfigHandler.class.getName());
    /**
     * Starts true and is changed only by newConfig and updateCloudDB, from the request's
     * IS_DEFAULT_ENCRYPTION. setConfig reads it to decide whether to load KMS_KEY, so on an
     * instance that has not yet handled a request, setConfig never loads a KMS key.
     */
    private Boolean isDefaultAwsEncryption= true;
    /**
     * Loads all the active Aws configurations from DB to memory
     */
    protected static void initAwsConfigMap(){
        try{
            // Only active rows are read, sorted on CONFIG_ID, so each in-memory details object
            // gets the settings of its current history row.
            Criteria awsCriteria = new Criteria(new Column("AWSStorageArchiveConfigurationHistory", "IS_ACTIVE"), true, QueryConstants.EQUAL);
            DataObject awsDataObject = ArchiveUtil.getDOForTableWithSorting("AWSStorageArchiveConfigurationHistory", "CONFIG_ID",true,awsCriteria);
            if(!awsDataObject.isEmpty()){
                Iterator iterator = awsDataObject.getRows("AWSStorageArchiveConfigurationHistory");
                while (iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    Long configId = (Long) row.get("CONFIG_ID");
                    Long cloudAccountId = (Long) row.get("CLOUD_ACCOUNT_ID");
                    String bucketName = (String) row.get("BUCKET_NAME");
                    Long storageType = (Long) row.get("STORAGE_TYPE");
                    Long encryptionType = (Long) row.get("ENCRYPTION_TYPE");
                    String kmsKey = (String) row.get("KMS_KEY");

                    // The values are written into the details object already held by the
                    // configuration from Container. The cast needs AWS storage details, and a
                    // ClassCastException would not be caught by the DataAccessException handler
                    // below.
                    ArchiveAwsStorageDetails archiveAwsStorageDetails = (ArchiveAwsStorageDetails) Container.getConfigFromID(configId).getStorageDetails();

                    archiveAwsStorageDetails.setCloudAccountId(cloudAccountId);
                    archiveAwsStorageDetails.setBucketName(bucketName);
                    // The numeric STORAGE_TYPE and ENCRYPTION_TYPE codes in the table are turned
                    // back into enum names here, because the details object and the JSON responses
                    // carry names.
                    archiveAwsStorageDetails.setStorageType(ArchiveConstants.StorageTypes.getString(storageType));
                    archiveAwsStorageDetails.setEncryptionType(ArchiveConstants.EncryptionTypes.getString(encryptionType));

                    // Amazon_S3_Key counts as default encryption and has no KMS key. When the type
                    // is Amazon_S3_Key, any KMS key already on the object is left unchanged rather
                    // than cleared.
                    if(!archiveAwsStorageDetails.getEncryptionType().equals(ArchiveConstants.EncryptionTypes.Amazon_S3_Key.name())){
                        archiveAwsStorageDetails.setKmsKey(kmsKey);
                    }
                }

            }
        }catch (DataAccessException dataAccessException){
            // Only database errors are caught; a runtime error from a cast or a code lookup
            // propagates to the caller.
            LOGGER.log(Level.SEVERE,"Exception in DB", dataAccessException);
        }
    }

    /**
     * @param resJsonObj
     * @param archiveConfiguration
     *
     * Writing the Aws storage details of the given archive configuration into the response
     */
    @Override
    protected void getArchiveConfiguration(JSONObject resJsonObj,ArchiveConfiguration archiveConfiguration){

        try{
            ArchiveAwsStorageDetails archiveAwsStorageDetails = (ArchiveAwsStorageDetails) archiveConfiguration.getStorageDetails();

            resJsonObj.put("BUCKET_NAME",archiveAwsStorageDetails.getBucketName());
            resJsonObj.put("STORAGE_TYPE",archiveAwsStorageDetails.getStorageType());
            resJsonObj.put("ENCRYPTION_TYPE",archiveAwsStorageDetails.getEncryptionType());

            // Uses the same rule as initAwsConfigMap: Amazon_S3_Key is reported as default
            // encryption with no KMS_KEY, and any other type reports the stored key.
            if(archiveAwsStorageDetails.getEncryptionType().equals(ArchiveConstants.EncryptionTypes.Amazon_S3_Key.name())) {
                resJsonObj.put("IS_DEFAULT_ENCRYPTION", true);
            }else{
                resJsonObj.put("IS_DEFAULT_ENCRYPTION",false);
                resJsonObj.put("KMS_KEY",archiveAwsStorageDetails.getKmsKey());
            }

            // The location is reported as an S3 URI built from the zip files location and the
            // bucket name, not as the raw stored path.
            resJsonObj.put("ARCHIVE_ZIPFILES_LOCATION", ArchiveAwsStorage.convertToS3URI(archiveConfiguration.getArchiveZipFilesLocation(), archiveAwsStorageDetails.getBucketName()));
            String accountName = AWSUtils.getCloudNameFromID(archiveAwsStorageDetails.getCloudAccountId());
            // When no name is found for the account id, the response carries the string "-1" in
            // place of a name.
            if(accountName!=null){
                resJsonObj.put("ACCOUNT_NAME",accountName);
            }else{
                resJsonObj.put("ACCOUNT_NAME","-1");
            }

        }catch (DataAccessException dataAccessException){
            // On a DataAccessException the response keeps whatever fields were already put before
            // the failure.
            LOGGER.log(Level.SEVERE,"No data found", dataAccessException);
        }
    }

    /**
     * @param configId
     * after retrieving the configId setting the value to the corresponding cloudArchiveStorageDetails
     */
    @Override
    public void setConfig(Long configId) {
        try{
           // Only the first row returned is applied, so at most one history row is expected for
           // this config.
           DataObject dataObject = ArchiveUtil.getActiveStatus("AWSStorageArchiveConfigurationHistory", configId, true);
           if(!dataObject.isEmpty()){
               Row cloudRow = dataObject.getFirstRow("AWSStorageArchiveConfigurationHistory");
               ArchiveAwsStorageDetails archiveAwsStorageDetails = (ArchiveAwsStorageDetails) Container.getConfigFromID(configId).getStorageDetails();
               archiveAwsStorageDetails.setBucketName((String) cloudRow.get("BUCKET_NAME"));
               archiveAwsStorageDetails.setStorageType(ArchiveConstants.StorageTypes.getString((Long) cloudRow.get("STORAGE_TYPE")));
               archiveAwsStorageDetails.setEncryptionType(ArchiveConstants.EncryptionTypes.getString((Long)cloudRow.get("ENCRYPTION_TYPE")));
               archiveAwsStorageDetails.setCloudAccountId((Long) cloudRow.get("CLOUD_ACCOUNT_ID"));
               // This tests the instance flag and not the row's ENCRYPTION_TYPE. The KMS key is
               // loaded only when the last newConfig or updateCloudDB call on this same instance
               // had IS_DEFAULT_ENCRYPTION false.
               if(!isDefaultAwsEncryption) {
                   archiveAwsStorageDetails.setKmsKey((String) cloudRow.get("KMS_KEY"));
               }
           }
        }catch (DataAccessException dataAccessException){
            LOGGER.log(Level.SEVERE,"Updation failed for Cloud config", dataAccessException);

        }
    }

    /**
     * @param reqJsonObject
     * @throws JSONException
     *
     * Creating a new configuration in DB
     *
     */
    @Override
    public void newConfig(JSONObject reqJsonObject) throws JSONException {
        try{
            // CONFIG_ID must be present; getLong throws JSONException, which this method declares
            // to its caller.
            Long configId = reqJsonObject.getLong("CONFIG_ID");
            DataObject cloudConfig = DataAccess.constructDataObject();
            Row cloudRow = new Row("AWSStorageArchiveConfigurationHistory");
            // The caller's request object is changed in place: IS_ACTIVE becomes true, and
            // STORAGE_TYPE and ENCRYPTION_TYPE are replaced by the numeric values of their enum
            // names. The row columns are numeric, so these conversions must happen before the
            // copies below.
            reqJsonObject.put("IS_ACTIVE", true);
            String storageType = reqJsonObject.getString("STORAGE_TYPE");
            reqJsonObject.put("STORAGE_TYPE",ArchiveConstants.StorageTypes.getValue(storageType));
            String encryptionType = reqJsonObject.getString("ENCRYPTION_TYPE");
            reqJsonObject.put("ENCRYPTION_TYPE",ArchiveConstants.EncryptionTypes.getValue(encryptionType));

            // Each column is copied from the request into the row, and the last argument gives
            // each column its own value of the column's type (1L, "" or TRUE).
            ArchiveConfigurationManager.addToRowFromJSONReq(cloudRow,reqJsonObject,"CONFIG_ID",1L);
            ArchiveConfigurationManager.addToRowFromJSONReq(cloudRow,reqJsonObject,"CLOUD_ACCOUNT_ID",1L);
            ArchiveConfigurationManager.addToRowFromJSONReq(cloudRow,reqJsonObject,"BUCKET_NAME","");
            ArchiveConfigurationManager.addToRowFromJSONReq(cloudRow,reqJsonObject,"STORAGE_TYPE",1L);
            ArchiveConfigurationManager.addToRowFromJSONReq(cloudRow,reqJsonObject,"ENCRYPTION_TYPE",1L);
            ArchiveConfigurationManager.addToRowFromJSONReq(cloudRow,reqJsonObject,"IS_ACTIVE",Boolean.TRUE);
            // IS_DEFAULT_ENCRYPTION is required. Its value is stored in the instance field both to
            // gate KMS_KEY here and to steer the setConfig call below.
            isDefaultAwsEncryption = reqJsonObject.getBoolean("IS_DEFAULT_ENCRYPTION");
            if(!isDefaultAwsEncryption) {
                ArchiveConfigurationManager.addToRowFromJSONReq(cloudRow,reqJsonObject,"KMS_KEY","");
            }

            // The row's generated values are filled in before it is added to the data object and
            // written with DataAccess.update.
            DataAccess.generateValues(cloudRow);
            cloudConfig.addRow(cloudRow);

            DataAccess.update(cloudConfig);

            // Reloads the new settings into memory. This relies on isDefaultAwsEncryption having
            // been set above in the same call.
            this.setConfig(configId);

        }catch (DataAccessException dataAccessException){
            LOGGER.log(Level.SEVERE,"Exception in creating new configuration", dataAccessException);
        }
    }



    /**
     * Updating new configuration in DB
     * @param configId
     * @param reqJsonObject
     * @param oldLocationType
     */

    private void updateCloudDB(Long configId, JSONObject reqJsonObject, Long oldLocationType){
        try{
            // Looks for an earlier history row of this config with the same bucket, account,
            // storage type and encryption type. For example, switching a policy back to a bucket
            // it used before finds that old row instead of inserting a duplicate.
            Criteria criteria = new Criteria(new Column("AWSStorageArchiveConfigurationHistory", "CONFIG_ID"), configId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("AWSStorageArchiveConfigurationHistory", "BUCKET_NAME"),reqJsonObject.getString("BUCKET_NAME"),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(new Column("AWSStorageArchiveConfigurationHistory", "CLOUD_ACCOUNT_ID"),reqJsonObject.getLong("CLOUD_ACCOUNT_ID"),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(new Column("AWSStorageArchiveConfigurationHistory", "STORAGE_TYPE"),ArchiveConstants.StorageTypes.getValue(reqJsonObject.getString("STORAGE_TYPE")),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(new Column("AWSStorageArchiveConfigurationHistory", "ENCRYPTION_TYPE"),ArchiveConstants.EncryptionTypes.getValue(reqJsonObject.getString("ENCRYPTION_TYPE")),QueryConstants.EQUAL));

            // The KMS key only takes part in the match when default encryption is off, mirroring
            // how newConfig stores KMS_KEY only in that case.
            isDefaultAwsEncryption = reqJsonObject.getBoolean("IS_DEFAULT_ENCRYPTION");
            if(!isDefaultAwsEncryption){
                criteria = criteria.and(new Criteria(new Column("AWSStorageArchiveConfigurationHistory", "KMS_KEY"),reqJsonObject.getString("KMS_KEY"),QueryConstants.EQUAL));
            }

            DataObject dataObject = ArchiveUtil.getDOForTableWithSorting("AWSStorageArchiveConfigurationHistory", "CONFIG_ID", true, criteria);
            // CONFIG_ID is put into the request because newConfig below reads it from there, not
            // from the configId argument.
            reqJsonObject.put("CONFIG_ID", configId);

            // A matching row exists, so no row is inserted. If the match is already active,
            // nothing changes. If it is inactive, the current cloud rows of this config are first
            // deactivated when the old location was CLOUD, and then the match is reactivated by
            // its ID.
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("AWSStorageArchiveConfigurationHistory");
                Long uniqueId = (Long) row.get("ID");
                Boolean isActiveStatus = (Boolean)row.get("IS_ACTIVE");

                if(!isActiveStatus){
                    if(oldLocationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())){
                        ArchiveUtil.setActiveFalse("AWSStorageArchiveConfigurationHistory", configId);
                    }
                    updateIsActiveTrue("AWSStorageArchiveConfigurationHistory", uniqueId);
                }
                return;
            }
            // No match was found, so a new row is inserted. Current cloud rows are deactivated
            // only when the old location was CLOUD; when it was REMOTE, updateConfig has already
            // deactivated the shared storage rows.
            if(oldLocationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())){
                ArchiveUtil.setActiveFalse("AWSStorageArchiveConfigurationHistory", configId);
            }
            this.newConfig(reqJsonObject);

        }catch (Exception exception){
            // Every failure, including a JSONException from a missing request field, is logged and
            // swallowed here, so updateConfig still goes on to setConfig.
            LOGGER.log(Level.SEVERE, "Exception in updating the cloud", exception);
        }
    }

    /**
     * @param reqJsonObject
     * @param configID
     * @param oldLocationType
     *
     * Updating the configuration
     */
    @Override
    public void updateConfig(JSONObject reqJsonObject, Long configID, Long oldLocationType)  {
        try {
            // When the configuration moves from remote shared storage to cloud, its shared storage
            // history is deactivated before the cloud rows are written.
            if(oldLocationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue())){
                ArchiveUtil.setActiveFalse("SharedStorageArchiveConfigurationHistory", configID);
            }
            updateCloudDB(configID, reqJsonObject, oldLocationType);
            // The in-memory details are reloaded even when updateCloudDB failed, so they always
            // mirror whatever the table holds.
            this.setConfig(configID);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }


    /**
     * @param cloudAccountId
     * @return Long
     *
     * return totalActivePolicies
     */

    public static  Long getTotalActivePolicies(Long cloudAccountId){

        // Counts the active history rows that point at this cloud account, one for each
        // configuration currently archiving to it.
        Criteria policycriteria = new Criteria(new Column("AWSStorageArchiveConfigurationHistory","CLOUD_ACCOUNT_ID"),cloudAccountId,QueryConstants.EQUAL);
        policycriteria = policycriteria.and(new Column("AWSStorageArchiveConfigurationHistory","IS_ACTIVE"),true,QueryConstants.EQUAL);

        return DBUtil.getCountLong("AWSStorageArchiveConfigurationHistory",policycriteria);

    }

    /**
     * @param configId
     * @return whether an active configuration exists for the config id
     *
     * Getting the active config id for policies
     */
    public static boolean getConfigIdForActivePolicies(Long configId){

        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("AWSStorageArchiveConfigurationHistory"));
            query.addSelectColumn(Column.getColumn("AWSStorageArchiveConfigurationHistory","*"));

            // Returns true when at least one active row exists for the config id. It returns false
            // when none exists or when the query fails.
            Criteria criteria = new Criteria(new Column("AWSStorageArchiveConfigurationHistory","IS_ACTIVE"),true,QueryConstants.EQUAL);
            criteria = criteria.and(new Column("AWSStorageArchiveConfigurationHistory","CONFIG_ID"),configId,QueryConstants.EQUAL);
            query.setCriteria(criteria);

            DataObject configDO = PersistenceDBUtil.getPersistence().get(query);
            if(configDO.isEmpty()){
                return false;
            }
            return true;
        }catch (DataAccessException dataAccessException){
            LOGGER.log(Level.SEVERE,"Exception in retriving data", dataAccessException);
        }
        return false;
    }

    /**
     * @param reqJsonObject
     * @return criteria for the archived files of the cloud account
     *
     * Getting the criteria for the corresponding cloud archives
     */
    public static Criteria getCriteriaforConfiguredCloudArchives(JSONObject reqJsonObject){
        Criteria criteria = null;
        // This read is outside the try, so a missing CLOUD_ACCOUNT_ID throws JSONException to the
        // caller instead of yielding null.
        Long cloudAccountId = reqJsonObject.getLong("CLOUD_ACCOUNT_ID");
        try{
            // Every history row of the account is collected, active or not, so archives written
            // under earlier settings of a policy are included too.
            DataObject dataObject = ArchiveUtil.getDOForTableWithRespectToID("AWSStorageArchiveConfigurationHistory", "CLOUD_ACCOUNT_ID", cloudAccountId);

            Iterator iterator = dataObject.getRows("AWSStorageArchiveConfigurationHistory");
            ArrayList<Long> configHistoryId = new ArrayList<>();
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                Long configID = (Long) row.get("ID");
                configHistoryId.add(configID);
            }
            // Selects cloud archives whose CONFIG_HISTORY_ID is one of the collected IDs. If
            // anything above fails, null is returned.
            criteria = new Criteria(new Column("SysArchivedFiles","CONFIG_HISTORY_ID"),configHistoryId.toArray(new Long[0]),QueryConstants.IN);
            criteria = criteria.and(new Column("SysArchivedFiles","LOCATION_TYPE"),ArchiveConstants.ArchiveZipLocation.CLOUD.getValue(),QueryConstants.EQUAL);
        }catch (Exception exception){
            LOGGER.log(Level.SEVERE,"Exception in retriving cloud archives", exception);
        }

        return criteria;

    }

    /**
     * @param reqJsonObject
     * @return policy and archive counts of the cloud account
     *
     * Obtaining totalArchives
     */

    public static JSONArray getTotalArchives(JSONObject reqJsonObject){
        // Returns a one-element array whose object holds the counts "policies" and "archives" for
        // the account.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        Long cloudAccountId = reqJsonObject.getLong("CLOUD_ACCOUNT_ID");
        jsonObject.put("policies",getTotalActivePolicies(cloudAccountId));
        jsonObject.put("archives",DBUtil.getCountLong("SysArchivedFiles",getCriteriaforConfiguredCloudArchives(reqJsonObject)));
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * @param reqJsonObject
     * To delete the corresponding cloud archives
     */

    public static void deleteConfiguredCloudArchives(JSONObject reqJsonObject){
        try{
            // deleteCloudServer runs first because it finds the server through the
            // SysArchivedFiles rows that DataAccess.delete then removes.
            Criteria criteria = getCriteriaforConfiguredCloudArchives(reqJsonObject);
            deleteCloudServer(criteria);
            DataAccess.delete(criteria);
            LOGGER.log(Level.INFO,"Cloud archives has been succesfully deleted ");
        }catch (Exception exception){
            LOGGER.log(Level.SEVERE, "Exception in deleting cloud archives", exception);
        }
    }

    /**
     * @param criteria
     * Deletes the configured server of the first archived file matching the criteria
     */

    public static void deleteCloudServer(Criteria criteria){
        try{
            // Only the server of the first matching archived file, in AFID order, is deleted. If
            // the criteria match nothing, no server is touched.
            DataObject dataObject = ArchiveUtil.getDOForTableWithSorting("SysArchivedFiles", "AFID",true,criteria);

            if(!dataObject.isEmpty()){
                Long serverId = (Long) dataObject.getFirstRow("SysArchivedFiles").get("SERVER_ID");
                Row row = ArchiveUtil.getDOForTableWithRespectToID("ArchiveConfiguredServers", "SERVER_ID", serverId).getFirstRow("ArchiveConfiguredServers");
                String serverName = (String) row.get("SERVER_NAME");
                PersistenceDBUtil.getPersistence().delete(row);
                // The status map is keyed by the lower-cased server name, so the same case is used
                // for the removal.
                ArchiveConfigurationManager.getArchiveServerStatusMap().remove(serverName.toLowerCase());
                LOGGER.log(Level.INFO,"Cloud server : {0} has been successfully deleted", serverName);
            }

        }catch (Exception exception){
            LOGGER.log(Level.SEVERE,"Exception in deleting cloud server", exception);
        }

    }
}
