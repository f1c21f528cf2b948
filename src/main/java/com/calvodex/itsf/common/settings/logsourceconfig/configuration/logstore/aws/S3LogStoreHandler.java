/*
 * Sets up, toggles and removes S3 server access logging as a log source for one account host.
 * includeConfigInfo looks up the source bucket's region, makes sure a target bucket for that
 * account and region exists, and then calls configureLogging. configureLogging lets the S3 logging
 * service write to the target through a bucket policy, points the source bucket's logging at the
 * target and writes a marker object. It then saves the collection configuration and registers a
 * file reader on the target prefix. enable, disable and delete later read TARGET, PREFIX and
 * REGION back from that file reader row to switch the bucket's logging and the reader's schedule,
 * then hand off to the parent handler.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Condition;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.S3Actions;
import com.amazonaws.auth.policy.conditions.StringCondition;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketLoggingConfiguration;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.SetBucketLoggingConfigurationRequest;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.exception.cloudsources.aws.AWSExceptionHandler;
import com.calvodex.itsf.common.logcollection.aws.S3FileReaderImpl;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.CloudSourceLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.RowHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class S3LogStoreHandler extends AWSLogStoreHandler {

  private static final Logger LOGGER = Logger.getLogger(S3LogStoreHandler.class.getName());

  /**
   * Lazily created shared instance. It is only assigned inside the synchronized getInstance, so
   * concurrent first calls still produce one object.
   */
  private static S3LogStoreHandler instence = null;

  protected S3LogStoreHandler() {
  }

  /**
   * Creates the instance on the first call and returns that same object on every later call. The
   * protected constructor keeps callers outside the package or subclasses on this path.
   */
  public static synchronized S3LogStoreHandler getInstance() {
    if (instence == null) {
      instence = new S3LogStoreHandler();
    }
    return instence;
  }

  /**
   * Enables server access logging for the requested S3 bucket into a per-region target bucket,
   * attaches the logging policy to the target bucket and adds the log collection entry for it.
   */
  @Override
  public boolean includeConfigInfo(LogStoreInfo storeInfo) throws BaseStatusCode {
    try {
      // org.json's getString throws when a key is missing or not a string. Such a request
      // therefore ends in the generic catch at the bottom and becomes status 65535.
      JSONObject request = storeInfo.getRequestInfo();
      String hostId = request.getString("hostId");
      String sourceBucket = request.getString("bucketname");
      if (hostId == null || sourceBucket == null) {
        throw BaseStatusCode.getBaseStatusCode(7427);
      }

      // Rejects a bucket that is already stored as the SOURCE of an AWS_S3 log source for the same
      // host. This happens before any AWS call is made.
      if (CloudSourceLogStoreHandler.isDuplicateDataSource(new String[]{"SOURCE"},
              new String[]{sourceBucket}, hostId, LogFormats.AWS_S3)) {
        throw BaseStatusCode.getBaseStatusCode(1030023);
      }
      AmazonS3 s3Client;
      try {
        LOGGER.log(Level.INFO, "AWSDataSourcesConfigure: Adding server access logging for S3 bucket, {0}", sourceBucket);
        LogSourceInfo logSourceInfo = new LogSourceInfo();
        logSourceInfo.setLogFormat(LogFormats.AWS_S3);
        DeviceCategory.AWS.getDeviceConfigHandler().preConfigureAction(logSourceInfo);
        AWSCredentialsManager credentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostId);

        // a target bucket created for access logs cannot itself be configured as a source
        if (AWSDataSourceHandler.isCustomTargetBucket(sourceBucket, credentialsManager.getAccountID())) {
          throw BaseStatusCode.getBaseStatusCode(7427);
        }

        AWSCredentials credentials = credentialsManager.getAWSCredentials();
        AWSProxySetup proxyObj = new AWSProxySetup();
        ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();
        // The region found here is used three times: it picks the client endpoint, it forms part
        // of the target bucket name, and it is later saved as REGION for the file reader.
        String bucketLocation = AWSAccountsUtil.getBucketLocation(sourceBucket, credentialsManager.isGovCloud(),
                credentialsManager.isChinaCloud(), credentials, clientConfiguration);

        s3Client = getS3Client(credentialsManager, clientConfiguration, bucketLocation);

        // One target bucket is shared per account and region. For example, account 123456789012
        // and region us-east-1 give "123456789012-s3accesslogsbucket-us-east-1". Every source
        // bucket in that region logs into it under its own prefix.
        String targetBucket = credentialsManager.getAccountID() + "-s3accesslogsbucket-" + bucketLocation;

        // create the target bucket for storing the access logs
        if (!s3Client.doesBucketExistV2(targetBucket)) {
          s3Client.createBucket(new CreateBucketRequest(targetBucket));
          // The policy and logging calls that follow run only after a ten-second pause following
          // creation. An existing bucket skips both the creation and the wait.
          Thread.sleep(10000L);
        }

        // Everything from the policy to the database rows happens inside this call. Any status it
        // throws passes straight through the outer BaseStatusCode catch.
        configureLogging(storeInfo, s3Client, bucketLocation, targetBucket, credentialsManager);

      } catch (com.amazonaws.services.s3.model.AmazonS3Exception s3ex) {
        AWSExceptionHandler.handleAWSException(s3ex, new String[]{"BucketAlreadyOwnedByYou"});
      } catch (InterruptedException e) {
        LOGGER.log(Level.SEVERE, "Exception while configuring S3 AccessLog", e);
        throw BaseStatusCode.getBaseStatusCode(1, e.getMessage());
      } catch (AmazonClientException ace) {
        LOGGER.log(Level.SEVERE, "Exception while configuring S3 AccessLog", ace);
        AWSExceptionHandler.handleAWSException(ace);
      }
      // If an AWS exception handler returns without throwing, control still reaches this line and
      // the method reports success.
      return true;
    } catch (BaseStatusCode bsc) {
      throw bsc;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
      throw BaseStatusCode.getBaseStatusCode(65535);
    }
  }

  private void configureLogging(LogStoreInfo logStoreInfo, AmazonS3 s3Client, String bucketLocation, String targetBucket, AWSCredentialsManager credentialsManager) throws BaseStatusCode {
    try {
      JSONObject request = logStoreInfo.getRequestInfo();
      String hostId = request.getString("hostId");
      String sourceBucket = request.getString("bucketname");
      // Each source bucket gets its own key prefix inside the shared target bucket. For example,
      // "orders" becomes "orders-serveraccesslogs".
      String logObjectKeyPrefix = sourceBucket + "-serveraccesslogs";

      // The policy is set before logging is pointed at the target, so the logging service
      // principal is already allowed to put objects there. A failure here stops the setup with
      // status 1030027 before the source bucket is changed.
      if (!attachPolicyToTargetBucket(s3Client, targetBucket, credentialsManager)) {
        throw BaseStatusCode.getBaseStatusCode(1030027);
      }

      try {
        // The two-argument configuration turns logging on, with the target bucket and the
        // per-source prefix. Any failure while applying it is reported as 1030029.
        BucketLoggingConfiguration details = new BucketLoggingConfiguration(targetBucket, logObjectKeyPrefix);

        SetBucketLoggingConfigurationRequest logConfigRequest = new SetBucketLoggingConfigurationRequest(sourceBucket, details);

        s3Client.setBucketLoggingConfiguration(logConfigRequest);
        LOGGER.log(Level.INFO, "Enabled logging for source bucket : {0}", new Object[]{sourceBucket});
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception during configurelogging in S3 bucket: ", e);
        throw BaseStatusCode.getBaseStatusCode(1030029);
      }

      // The client built in includeConfigInfo is passed in, so no credentials manager is needed
      // for the marker write.
      JSONArray logFiles = updateLogFilesInBucket(sourceBucket, targetBucket, bucketLocation, logObjectKeyPrefix, null, s3Client);

      // Persists the configuration data object held by the LogStoreInfo and reads back the
      // COLLECTION_CONFIG_ID that the add produced. That ID links the log collection entry and the
      // store config rows created below.
      long collectionConfigId = (long) DBHandler.getPersistenceObject().add(logStoreInfo.getConfigDO()).getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID");
      LOGGER.log(Level.INFO, "Added the bucket, {0} as a log source for collectionConfigId is : {1}", new Object[]{sourceBucket, collectionConfigId});
      try {
        long configuredTime = System.currentTimeMillis();
        String cloudAccountId = CommonFunctions.getCloudAccountId(hostId);
        JSONObject tableValues = new JSONObject();
        tableValues.put("logFiles", logFiles);
        tableValues.put("hostId", hostId);
        tableValues.put("THREAD_POOL", PropertyHandler.getInstance().getThreadPool(DeviceCategory.AWS.getCategoryName()));
        tableValues.put("MODULE", LogFormats.AWS_S3.getFormatName());
        tableValues.put("AWS_ACCOUNT_UID", AWSAccountsUtil.getAWSAccountUid(cloudAccountId));
        String handlerClass = ObjectFactory.getImplClass("CS_S3_ACCESS_LOG_COLLECTOR");
        tableValues.put("HANDLER_CLASS", handlerClass);
        tableValues.put("TARGET", targetBucket);
        tableValues.put("PREFIX", logObjectKeyPrefix);
        tableValues.put("REGION", bucketLocation);
        // The same interval value, 10, is also written into the store config row below, so the two
        // records agree.
        tableValues.put("INTERVAL", 10);

        // The returned JSON supplies S3FileReaderId, and may supply ConfigRow and
        // ScheduledDataObject. opt returns null for an absent key, so those setters may receive
        // null.
        JSONObject result = S3FileReaderImpl.addNewFileReader(tableValues, isScheduleCreationEnabled());
        LogCollectorHandler.addLogCollectionEntry(result, collectionConfigId);
        DataObject dataObj = LogStoreUtil.constructStoreConfigDataObject(collectionConfigId,
                new String[]{"FILE_READER_UID", "CLOUD_ACCOUNT_UID", "SOURCE", "REGION", "INTERVAL", "DATASOURCE_TYPE", "CONFIGURED_TIME"},
                new Object[]{result.get("S3FileReaderId"), cloudAccountId, sourceBucket, bucketLocation, 10, "S3 Server Access Log", configuredTime});
        // This replaces the configuration data object that was just persisted with the store
        // config row for this source. Callers that read getConfigDO afterwards see the new object.
        logStoreInfo.setConfigDO(dataObj);

        logStoreInfo.setConfigRow((Row) result.opt("ConfigRow"));
        logStoreInfo.setScheduleObj((WritableDataObject) result.opt("ScheduledDataObject"));
        LOGGER.log(Level.INFO, "Successfully added entry in AWSS3FileReader");

      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception while configuring S3Acl", e);
        throw BaseStatusCode.getBaseStatusCode(1030025);
      }
    } catch (com.amazonaws.services.s3.model.AmazonS3Exception amazonS3Exception) {
      LOGGER.log(Level.SEVERE, "Error occurred. Message: " + amazonS3Exception.getErrorMessage() + " when enabling logging", amazonS3Exception);
      AWSExceptionHandler.handleAWSException(amazonS3Exception);
    } catch (DataAccessException dae) {
      LOGGER.log(Level.SEVERE, "ConfigureS3ServerAccessLogs - DataAccessException: ", dae);
      throw BaseStatusCode.getBaseStatusCode(1030028);
    } catch (BaseStatusCode bsc) {
      throw bsc;
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Exception while configuring S3AccessLog: ", ex);
      throw BaseStatusCode.getBaseStatusCode(1, ex.getMessage());
    }
  }

  @Override
  public boolean enable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
    JSONObject request = logStoreInfo.getRequestInfo();
    try {
      String collectionConfigId = request.getString("collectionConfigId");
      String source = request.getString("source");
      // The file reader ID stored at configuration time is the key for the TARGET, PREFIX and
      // REGION values used below.
      String fileReaderId = LogStoreUtil.getStoreConfigParam(collectionConfigId, "FILE_READER_UID").toString();
      RowHelper row = S3FileReaderImpl.getS3FileReaderRow(fileReaderId);

      String targetBucket = row.getString("TARGET");
      String logObjectKeyPrefix = row.getString("PREFIX");
      String bucketLocation = row.getString("REGION");
      // Turns logging back on using the target and prefix saved in the reader row, not values from
      // the request.
      if (enableLogging(request.getString("hostId"), source, row)) {
        LOGGER.log(Level.INFO, "Access logging enabled for the bucket: {0}", source);

        AWSCredentialsManager credentialsManager = AWSCredentialsManager.getAWSCredentialsManager(request.getString("hostId"));
        // Writes a new marker object and resets the reader's last file to it. Passing a null
        // client makes updateLogFilesInBucket build one from the credentials manager.
        JSONArray logFiles = updateLogFilesInBucket(source, targetBucket, bucketLocation, logObjectKeyPrefix, credentialsManager, null);

        // The schedule is enabled only when schedule creation is on. The && short-circuit skips it
        // if the log file table update fails, and super.enable runs only when every step
        // succeeded.
        if (S3FileReaderImpl.updateLogFileTable(fileReaderId, logFiles)
                && (!isScheduleCreationEnabled() || S3FileReaderImpl.enableFileReader(fileReaderId))) {
          LOGGER.log(Level.INFO, "Periodic schedule enabled.");
          return super.enable(logStoreInfo);
        } else {
          LOGGER.log(Level.INFO, "Cannot enable schedule for source: {0}", source);
        }
      } else {
        LOGGER.log(Level.INFO, "Cannot enable logging for the S3: {0}", source);
      }
    } catch (BaseStatusCode bsc) {
      throw bsc;
    } catch (Exception e) {
      // Exceptions other than BaseStatusCode are only logged, and the method falls through to
      // return false.
      LOGGER.log(Level.SEVERE, "Exception while enable logging for the bucket: ", e);
    }
    return false;
  }

  @Override
  public boolean disable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
    JSONObject request = logStoreInfo.getRequestInfo();
    try {
      String collectionConfigId = request.getString("collectionConfigId");
      String source = request.getString("source");
      String fileReaderId = LogStoreUtil.getStoreConfigParam(collectionConfigId, "FILE_READER_UID").toString();
      // Switches the bucket's logging off first. The reader's schedule is disabled only if that
      // AWS call reports success.
      if (disableLogging(request.getString("hostId"), source, fileReaderId)) {
        LOGGER.log(Level.INFO, "Access logging disabled for the bucket: {0}", source);
        if (!isScheduleCreationEnabled() || S3FileReaderImpl.disableFileReader(fileReaderId)) {
          LOGGER.log(Level.INFO, "Periodic schedule disabled.");
          return super.disable(logStoreInfo);
        } else {
          LOGGER.log(Level.INFO, "Cannot disable schedule for source: {0}", source);
        }
      } else {
        LOGGER.log(Level.INFO, "Cannot disable logging for the S3: {0}", source);
      }
    } catch (BaseStatusCode bsc) {
      throw bsc;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error while disabling S3 Schedule ", e);
    }
    return false;
  }

  @Override
  public boolean delete(LogStoreInfo logStoreInfo) throws BaseStatusCode {
    JSONObject request = logStoreInfo.getRequestInfo();
    try {
      String collectionConfigId = request.getString("collectionConfigId");
      String source = request.getString("source");
      String fileReaderId = LogStoreUtil.getStoreConfigParam(collectionConfigId, "FILE_READER_UID").toString();
      LOGGER.log(Level.INFO, "User trying to delete s3 server access logging for bucket: {0}", source);
      try {
        // Disabling Logging for the source in AWS
        disableLogging(request.getString("hostId"), source, fileReaderId);
        LOGGER.log(Level.INFO, "Access logging disabled for the bucket: {0}", source);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception while disabling logging for deleted datasource : ", e);
      }
      // super.delete runs only when the file reader was removed, so the parent record is kept if
      // the reader could not be deleted.
      if (S3FileReaderImpl.deleteFileReader(fileReaderId, isScheduleCreationEnabled())) {
        return super.delete(logStoreInfo);
      } else {
        LOGGER.log(Level.INFO, "Cannot delete schedule for source: {0}", source);
      }
    } catch (BaseStatusCode bsc) {
      throw bsc;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error while deleting S3 Schedule ", e);
    }
    return false;
  }

  /**
   * Grants the S3 logging service PutObject on every key in the target bucket. The grant holds
   * only when aws:SourceAccount equals this account's ID, which stops other accounts' buckets from
   * logging into the target.
   */
  private boolean attachPolicyToTargetBucket(AmazonS3 s3Client, String targetBucket, AWSCredentialsManager credentialsManager) {
    try {
      String aclCheckResource = "arn:aws:s3:::" + targetBucket;
      Policy policy = new Policy().
              withStatements(new Statement(Statement.Effect.Allow)
                      .withPrincipals(new Principal("Service", "logging.s3.amazonaws.com", false))
                      .withActions(S3Actions.PutObject)
                      .withResources(new Resource(aclCheckResource + "/*"))
                      .withConditions(new StringCondition(StringCondition.StringComparisonType.StringEquals, "aws:SourceAccount", credentialsManager.getAccountID())));

      // setBucketPolicy replaces the bucket's whole policy. Any statements already on the target
      // bucket are overwritten by this single statement.
      s3Client.setBucketPolicy(targetBucket, policy.toJson());

      return true;

    } catch (AmazonClientException ex) {
      // Client errors are logged and returned as false, and the caller turns that into a status.
      // Other runtime exceptions are not caught here.
      LOGGER.log(Level.SEVERE, "ConfigureS3ServerAccessLogs : ", ex);
    }
    return false;
  }

  private boolean disableLogging(String hostId, String sourceBucket, String s3FileReaderId) throws Exception {
    RowHelper s3Row = S3FileReaderImpl.getS3FileReaderRow(s3FileReaderId);
    return enableOrDisableLogging(hostId, sourceBucket, false, s3Row);
  }

  private boolean enableLogging(String hostId, String sourceBucket, RowHelper s3FileReaderRow) throws Exception {
    return enableOrDisableLogging(hostId, sourceBucket, true, s3FileReaderRow);
  }

  /**
   * Handles both enable and disable, using the target and region saved in the file reader row.
   * status true switches logging on and false switches it off.
   */
  private boolean enableOrDisableLogging(String hostId, String sourceBucket, boolean status, RowHelper s3FileReaderRow) throws Exception {
    try {
      AWSCredentialsManager credentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostId);
      String targetBucket = s3FileReaderRow.getString("TARGET");
      String logObjectKeyPrefix = s3FileReaderRow.getString("PREFIX");
      String bucketLocation = s3FileReaderRow.getString("REGION");
      AmazonS3 s3Client = getS3Client(credentialsManager, bucketLocation);
      // An SDK logging configuration built with no arguments has logging disabled. Sending it as
      // is therefore switches the source bucket's logging off.
      BucketLoggingConfiguration details = new BucketLoggingConfiguration();
      if (status) {
        details = new BucketLoggingConfiguration(targetBucket, logObjectKeyPrefix);
      }
      SetBucketLoggingConfigurationRequest logConfigRequest = new SetBucketLoggingConfigurationRequest(sourceBucket, details);

      s3Client.setBucketLoggingConfiguration(logConfigRequest);
    } catch (AmazonClientException ace) {
      LOGGER.log(Level.SEVERE, "AWS Exception Occurred while Enabling or disabling S3 Logging", ace);
      // If the handler returns without throwing, the method still returns true. Only non-AWS
      // exceptions produce false.
      AWSExceptionHandler.handleAWSException(ace);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception Occurred while Enabling or disabling S3 Logging", e);
      return false;
    }
    return true;
  }

  /**
   * At least one of credentialsManager and s3Client must be non-null. configureLogging passes a
   * client, and enable passes a credentials manager.
   */
  @Override
  public JSONArray updateLogFilesInBucket(String sourceBucket, String targetBucket, String bucketLocation, String logObjectKeyPrefix, AWSCredentialsManager credentialsManager, AmazonS3 s3Client) throws Exception {
    if (s3Client == null) {
      s3Client = getS3Client(credentialsManager, bucketLocation);
    }
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The key is the prefix followed by a UTC timestamp in yyyy-MM-dd-HH-mm-ss form, a hyphen and
    // the epoch milliseconds. That is the same prefix-plus-timestamp shape S3 uses for access log
    // keys.
    String logObjectKey = logObjectKeyPrefix + dateFormat.format(new Date()) + "-" + System.currentTimeMillis();
    s3Client.putObject(targetBucket, logObjectKey, "Enabled logging for source bucket : " + sourceBucket + " at " + new Date());
    JSONArray logFiles = new JSONArray();
    JSONObject logFile = new JSONObject();
    // Returns a one-element array. SUB_PREFIX is empty and LAST_LOG_FILE is the marker key just
    // written, which the file reader tables store as the last file seen.
    logFile.put("SUB_PREFIX", "");
    logFile.put("LAST_LOG_FILE", logObjectKey);
    logFiles.put(logFile);
    return logFiles;
  }
}
