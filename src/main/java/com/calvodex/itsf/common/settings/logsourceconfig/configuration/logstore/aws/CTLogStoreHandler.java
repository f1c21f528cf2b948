/*
 * Adds, enables, disables and deletes AWS CloudTrail log collection in one of two modes: polling
 * an SQS queue on a schedule, or reading an S3 bucket through an S3 file reader. For a new source,
 * includeConfigInfo first checks the request against AWS (queue attributes, or trail logging
 * status). It then inserts the collection row to get a COLLECTION_CONFIG_ID and hands that id to
 * addCloudTrailBySqs or addCloudTrailByS3, which create the schedule or file reader and write the
 * store-config row. Later requests branch on the stored FILE_READER_UID (bucket mode) or on the
 * log collection schedule id (queue mode). The only shared state is the lazily created singleton.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cloudtrail.AWSCloudTrail;
import com.amazonaws.services.cloudtrail.AWSCloudTrailClientBuilder;
import com.amazonaws.services.cloudtrail.model.DescribeTrailsRequest;
import com.amazonaws.services.cloudtrail.model.DescribeTrailsResult;
import com.amazonaws.services.cloudtrail.model.GetTrailStatusRequest;
import com.amazonaws.services.cloudtrail.model.GetTrailStatusResult;
import com.amazonaws.services.cloudtrail.model.Trail;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesResult;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.PurgeQueueInProgressException;
import com.amazonaws.services.sqs.model.PurgeQueueRequest;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.exception.cloudsources.aws.AWSExceptionHandler;
import com.calvodex.itsf.common.logcollection.aws.S3FileReaderImpl;
import com.calvodex.itsf.common.logcollection.aws.cloudtrail.CloudTrailLogCollector;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.CloudSourceLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.OrgHandler;
import com.calvodex.itsf.common.util.RowHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CloudTrail-specific handler plugged into the AWS log store hierarchy; it overrides the validate,
 * include, enable, disable and delete hooks and calls the superclass version after its own AWS and
 * schedule work.
 */
public class CTLogStoreHandler extends AWSLogStoreHandler {

    private static final Logger LOGGER = Logger.getLogger(CTLogStoreHandler.class.getName());
    /**
     * Minutes between SQS polls, used only for the periodic schedule built on OnDemand deployments
     * (HOUR 0, MINUTES 2).
     */
    private static final int DEFAULT_LOG_READ_INTERVAL = 2;
    /**
     * Single shared instance, created on the first getInstance call and reused after that.
     */
    private static CTLogStoreHandler instence = null;

    /**
     * Not public, so callers in other packages go through getInstance while subclasses can still
     * extend the class.
     */
    protected CTLogStoreHandler(){

    }

    /**
     * Synchronized so two threads making the first call at the same time cannot each construct an
     * instance.
     */
    public static synchronized CTLogStoreHandler getInstance(){
        if(instence == null){
            instence = new CTLogStoreHandler();
        }
        return instence;
    }

    /**
     * Adds an SNS check in front of the inherited validation, and only when logMode is "sqs" and
     * both hostId and subscriptionARN are present. A positive RawMessageDelivery result is raised
     * as status code 1030046. Any other failure during the check, including a missing trailARN, is
     * logged and ignored, so validation goes on to the superclass.
     */
    @Override
    public boolean validateCollectorID(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        JSONObject request = logStoreInfo.getRequestInfo();
        // optString with no default returns an empty string, so the equalsIgnoreCase test below is
        // safe when logMode is absent; the other two keys default to null so the guard can test
        // for them.
        String logMode = request.optString("logMode");
        String hostId = request.optString("hostId", null);
        String subscriptionARN = request.optString("subscriptionARN", null);

        //SQS mode is rejected when RawMessageDelivery is enabled on the SNS subscription.
        if("sqs".equalsIgnoreCase(logMode) && hostId != null && subscriptionARN != null) {
            try {
                // getString throws when trailARN is absent; that exception lands in the generic
                // catch below and is only logged.
                String trailArn = request.getString("trailARN");
                AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostId);
                AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
                if (isSNSRawMessageDeliveryEnabled(awsCredentials, trailArn, subscriptionARN)) {
                    throw BaseStatusCode.getBaseStatusCode(1030046);
                }
            } catch (BaseStatusCode e){
                throw e;
            } catch (Exception e){
                LOGGER.log(Level.SEVERE, "Exception while checking RawMessageDelivery status.", e);
            }
        }

        return super.validateCollectorID(logStoreInfo);
    }

    /**
     * Validates and persists a new CloudTrail source. In "sqs" mode it needs url, s3region and
     * trailARN; any other logMode is treated as bucket mode and needs bucketName. Returns true on
     * success. BaseStatusCode values pass through unchanged, and any other exception becomes
     * status 65535.
     */
    @Override
    public boolean includeConfigInfo(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        JSONObject request = logStoreInfo.getRequestInfo();
        try{
            String hostId = request.optString("hostId", null);
            String trailARN = request.optString("trailARN", null);
            String logMode = request.optString("logMode",null);

            // Both modes need these two keys; trailARN is only required later, in the SQS branch.
            if (hostId == null || logMode == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            // Runs the AWS device handler's pre-configure step for the CloudTrail format before
            // any AWS call is made.
            LogSourceInfo logSourceInfo = new LogSourceInfo();
            logSourceInfo.setLogFormat(LogFormats.AWS_CLOUD_TRAIL);
            DeviceCategory.AWS.getDeviceConfigHandler().preConfigureAction(logSourceInfo);
            AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostId);
            AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
            if ("sqs".equalsIgnoreCase(logMode)) {
                String logSource = request.getString("url");
                String s3region = request.optString("s3region", null);
                if (logSource == null || s3region == null || trailARN == null) {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                //ELA don't allow to add same sqs queue url for same trail arn and account
                if (CloudSourceLogStoreHandler.isDuplicateDataSource(new String[]{"TRAIL_ARN","SOURCE"}, new String[]{trailARN,logSource}, hostId, LogFormats.AWS_CLOUD_TRAIL)) {
                    // The duplicate key is the pair (TRAIL_ARN, SOURCE) for this host, so the same
                    // queue URL under a different trail ARN passes this check.
                    throw BaseStatusCode.getBaseStatusCode(1030017);
                }

                /** get the sqs region from the url **/
                String sqsRegion = AWSAccountsUtil.getRegionFromURL(logSource,"sqs");
                // awsProxySettings may return null; every builder in this class takes the
                // ClientConfiguration only when it is non-null, and otherwise uses the SDK
                // defaults.
                AWSProxySetup proxyObj=new AWSProxySetup();
                ClientConfiguration clientConfiguration =proxyObj.awsProxySettings();
                /** check whether the sqs url is valid **/
                try {
                    /** get SQS Client **/
                    AmazonSQSClientBuilder amazonSQSBuilder = AmazonSQSClientBuilder.standard().withRegion(sqsRegion).withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
                    if(clientConfiguration!=null) {
                        amazonSQSBuilder.withClientConfiguration(clientConfiguration);
                    }
                    AmazonSQS amazonSQS = amazonSQSBuilder.build();

                    /** check whether you have access to that queue attributes and fetches the policy
                     * it's just for creating a call and getting the response back from AWS
                     **/
                    List<String> newList = new ArrayList<>();
                    newList.add("Policy");
                    amazonSQS.getQueueAttributes(logSource, newList);

                } catch (AmazonServiceException ase) {
                    LOGGER.log(Level.SEVERE, "AWSDataSourcesConfigure :AmazonServiceException", ase);
                    AWSExceptionHandler.handleAWSException(ase);
                } catch (AmazonClientException ace) {
                    LOGGER.log(Level.SEVERE, "AWSDataSourcesConfigure : AmazonClientException - Network Error", ace);
                    AWSExceptionHandler.handleAWSException(ace);
                }/** SQS URL is valid so add **/
                LOGGER.log(Level.INFO, "AWSDataSourcesConfigure: Queue is valid. Attempting adding to db.");
                /** Add to db and create schedule **/
                logStoreInfo.setConfigDO(DBHandler.getPersistenceObject().add(logStoreInfo.getConfigDO()));
                long collectionConfigId = (long) logStoreInfo.getConfigDO().getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID");
                // Swaps in an empty object after the id is read, so logStoreInfo no longer carries
                // the rows that were just inserted.
                logStoreInfo.setConfigDO(new WritableDataObject());
                try {
                    // A false return and any non-purge exception both end as status 1030020. A
                    // purge already in progress on the queue is passed to the AWS exception
                    // handler instead.
                    if (!addCloudTrailBySqs(collectionConfigId, logSource, sqsRegion, trailARN, s3region, hostId)) {
                        LOGGER.log(Level.SEVERE, "AWSDataSourcesConfigure: Error while submitting the one time job for sqs polling.");
                        throw BaseStatusCode.getBaseStatusCode(1030020);
                    }
                } catch (PurgeQueueInProgressException e) {
                    LOGGER.log(Level.SEVERE, "AWSDataSourcesConfigure :PurgeQueueInProgressException", e);
                    AWSExceptionHandler.handleAWSException(e);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error while adding the sqs url as a data source.", e);
                    throw BaseStatusCode.getBaseStatusCode(1030020);
                }
            } else {
                String logSource = request.getString("bucketName");
                if(logSource==null){
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                // In bucket mode only SOURCE is compared, so a bucket can be configured once per
                // host for CloudTrail whatever trail is named.
                if(CloudSourceLogStoreHandler.isDuplicateDataSource(new String[]{"SOURCE"},new String[]{logSource}, hostId, LogFormats.AWS_CLOUD_TRAIL)){
                    throw BaseStatusCode.getBaseStatusCode(1030023);
                }
                LOGGER.log(Level.INFO, "AWSDataSourcesConfigure: Bucket is valid. Attempting adding to db.");

                try {
                    ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings();
                    // The bucket's own region, resolved with the account's GovCloud and China
                    // flags, is used for the first CloudTrail client, for the S3 client and as
                    // REGION in the file reader row.
                    final String bucketLocation = AWSAccountsUtil.getBucketLocation(logSource, awsCredentialsManager.isGovCloud(), awsCredentialsManager.isChinaCloud(), awsCredentials, clientConfiguration);

                    AWSCloudTrailClientBuilder awsCloudTrailBuilder = AWSCloudTrailClientBuilder.standard().withRegion(bucketLocation).withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
                    if(clientConfiguration!=null) {
                        awsCloudTrailBuilder.withClientConfiguration(clientConfiguration);
                    }
                    AWSCloudTrail cloudTrailClient = (AWSCloudTrail)awsCloudTrailBuilder.build();

                    List<String> trailName = new ArrayList<>();
                    trailName.add(trailARN);
                    DescribeTrailsRequest describeTrailsRequest = new DescribeTrailsRequest().withTrailNameList(trailName);

                    // The trail is looked up by the ARN from the request, through a client in the
                    // bucket's region.
                    DescribeTrailsResult describeTrailsResult = cloudTrailClient.describeTrails(describeTrailsRequest);
                    String s3BucketKeyPrefix = "";
                    // Each returned trail is checked through a client in the trail's home region,
                    // parsed from its ARN. A trail that is not logging aborts with 1030009 before
                    // anything is written to the database.
                    for (Trail trail : describeTrailsResult.getTrailList()) {
                        AWSCloudTrailClientBuilder awsCTBuilderForRegion = AWSCloudTrailClientBuilder.standard().withRegion(AWSAccountsUtil.getRegionFromARN(trail.getTrailARN(), "cloudtrail")).withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
                        if (clientConfiguration != null) {
                            awsCTBuilderForRegion.withClientConfiguration(clientConfiguration);
                        }
                        AWSCloudTrail cloudTrail = awsCTBuilderForRegion.build();
                        GetTrailStatusRequest getTrailStatusRequest = new GetTrailStatusRequest().withName(trail.getName());
                        GetTrailStatusResult getTrailStatusResult = cloudTrail.getTrailStatus(getTrailStatusRequest);
                        if (!getTrailStatusResult.getIsLogging()) {
                            throw BaseStatusCode.getBaseStatusCode(1030009);
                        }
                        // When several trails come back, the last one with a non-null key prefix
                        // wins. A prefix of "ct" becomes "ct/".
                        if (trail.getS3KeyPrefix() != null){
                            s3BucketKeyPrefix = trail.getS3KeyPrefix() + "/";
                        }
                    }
                    AmazonS3 s3Client = getS3Client(awsCredentialsManager, clientConfiguration, bucketLocation);
                    // Example: with prefix "ct" and account 111122223333 this is
                    // "ct/AWSLogs/111122223333/CloudTrail"; with no prefix it starts at
                    // "AWSLogs/". This is where CloudTrail writes its log objects.
                    final String logObjectKeyPrefix = s3BucketKeyPrefix + "AWSLogs/" + awsCredentialsManager.getAccountID() + "/CloudTrail";
                    logStoreInfo.setConfigDO(DBHandler.getPersistenceObject().add(logStoreInfo.getConfigDO()));
                    long collectionConfigId = (long) logStoreInfo.getConfigDO().getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID");
                    logStoreInfo.setConfigDO(new WritableDataObject());
                    // Writes one marker object per region under the prefix and returns their keys.
                    // These become each region's starting LAST_LOG_FILE for the file reader
                    // created next.
                    JSONArray logFiles = updateLogFilesInBucket(logSource, null, bucketLocation, logObjectKeyPrefix, awsCredentialsManager, s3Client);
                    addCloudTrailByS3(hostId, collectionConfigId, logSource, bucketLocation, trailARN, logFiles, logObjectKeyPrefix);
                } catch (AmazonServiceException ase) {
                    LOGGER.log(Level.SEVERE, "AmazonServiceException", ase);
                    AWSExceptionHandler.handleAWSException(ase);
                }
            }
            return true;
        } catch (BaseStatusCode bsc){
            throw bsc;
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Unable to process add cloudtrail request", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
     }

    /**
     * Bucket sources need the file reader and its log-file table refreshed before the superclass
     * enable runs. Any other logMode re-enables the collection schedule and marks the row ENABLED.
     * Exceptions other than BaseStatusCode become status 1 carrying the exception message.
     */
    @Override
    public boolean enable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        JSONObject request = logStoreInfo.getRequestInfo();
        try {
            if("S3 Bucket for Cloudtrail".equals(request.optString("logMode"))) {
                String collectionConfigId = request.getString("collectionConfigId");
                String hostId = request.getString("hostId");
                String source = request.getString("source");

                // FILE_READER_UID was stored by addCloudTrailByS3; REGION and PREFIX are read back
                // from that file reader row rather than from the request.
                String fileReaderId = LogStoreUtil.getStoreConfigParam(collectionConfigId, "FILE_READER_UID").toString();
                RowHelper fileReaderRow = S3FileReaderImpl.getS3FileReaderRow(fileReaderId);

                final String bucketLocation = fileReaderRow.getString("REGION");
                AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostId);
                // A null client makes updateLogFilesInBucket build its own. New marker objects are
                // written, so the reader restarts from the current time instead of from where it
                // stopped.
                JSONArray logFiles = updateLogFilesInBucket(source, null, bucketLocation, fileReaderRow.getString("PREFIX"), awsCredentialsManager, null);
                // When schedule creation is off, enableFileReader is skipped because of
                // short-circuit evaluation, and success depends only on the log-file table update.
                if (S3FileReaderImpl.updateLogFileTable(fileReaderId, logFiles) && (!isScheduleCreationEnabled() || S3FileReaderImpl.enableFileReader(fileReaderId))) {
                    LOGGER.log(Level.INFO, "Periodic schedule enabled.");
                    return super.enable(logStoreInfo);
                } else {
                    LOGGER.log(Level.INFO,"Cannot enable schedule for source: {0}",source);
                    return false;
                }
            } else {
                // The id arrives as a string and is parsed to Long; a non-numeric value raises
                // NumberFormatException, which the generic catch turns into status 1.
                Long scheduleId = LogCollectorHandler.getLogCollectionScheduleId(Long.valueOf(request.getString("collectionConfigId")));
                if (!enableCloudTrailLogsSchedule(scheduleId,request.getString("collectionConfigId"))) {
                    LOGGER.log(Level.SEVERE, "Failed while enabling the schedule");
                    throw BaseStatusCode.getBaseStatusCode(1030010);
                }
                // The superclass result is not checked; once the schedule is enabled the method
                // returns true.
                super.enable(logStoreInfo);
                return true;
            }
        } catch (BaseStatusCode bsc){
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while enabling the schedule.", e);
            throw BaseStatusCode.getBaseStatusCode(1, e.getMessage());
        }
    }

    /**
     * Mirrors enable without writing any marker objects. In bucket mode it only stops the file
     * reader, and only when schedule creation is on. In schedule mode a failed disable becomes
     * status 1030019.
     */
    @Override
    public boolean disable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        JSONObject request = logStoreInfo.getRequestInfo();
        try {
            if("S3 Bucket for Cloudtrail".equals(request.optString("logMode"))) {
                String collectionConfigId = request.getString("collectionConfigId");
                String source = request.getString("source");

                String fileReaderId = LogStoreUtil.getStoreConfigParam(collectionConfigId, "FILE_READER_UID").toString();
                if (!isScheduleCreationEnabled() || S3FileReaderImpl.disableFileReader(fileReaderId)) {
                    LOGGER.log(Level.INFO, "Periodic schedule disabled.");
                    return super.disable(logStoreInfo);
                } else {
                    LOGGER.log(Level.INFO, "Cannot disable schedule for source: {0}",source);
                    return false;
                }
            } else {
                Long scheduleId = LogCollectorHandler.getLogCollectionScheduleId(Long.valueOf(request.getString("collectionConfigId")));
                if (!disableCloudTrailLogsSchedule(scheduleId,request.getString("collectionConfigId"))) {
                    LOGGER.log(Level.SEVERE, "Failed while disabling the schedule");
                    throw BaseStatusCode.getBaseStatusCode(1030019);
                }
                super.disable(logStoreInfo);
                return true;
            }
        }catch (BaseStatusCode bsc){
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while disabling the schedule.", e);
            throw  BaseStatusCode.getBaseStatusCode(1, e.getMessage());
        }
    }

    /**
     * In bucket mode the file reader is removed first, and the superclass delete runs only when
     * that succeeds; otherwise the method logs and returns false. In schedule mode the result of
     * deleteCloudTrailLogsSchedule is returned directly, without the superclass delete.
     */
    @Override
    public boolean delete(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        JSONObject request = logStoreInfo.getRequestInfo();
        try {
            if("S3 Bucket for Cloudtrail".equals(request.optString("logMode"))) {
                String collectionConfigId = request.getString("collectionConfigId");
                String source = request.getString("source");
                LOGGER.log(Level.INFO, "User trying to delete datasource: {0}", source);
                if (S3FileReaderImpl.deleteFileReader(LogStoreUtil.getStoreConfigParam(collectionConfigId, "FILE_READER_UID").toString(), isScheduleCreationEnabled())) {
                    return super.delete(logStoreInfo);
                } else {
                    LOGGER.log(Level.INFO, "Cannot delete datasource: {0}", source);
                }
            } else {
                Long scheduleId = LogCollectorHandler.getLogCollectionScheduleId(Long.valueOf(request.getString("collectionConfigId")));
                return deleteCloudTrailLogsSchedule(scheduleId,request.getString("collectionConfigId"));
            }
        } catch(BaseStatusCode bse){
            // When a status code is raised, the superclass delete still runs before the code is
            // rethrown.
            super.delete(logStoreInfo);
            throw bse;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the schedule.", e);
            throw BaseStatusCode.getBaseStatusCode(1, e.getMessage());
        }
        return false;
    }

    /**
     * Purges the queue, registers the polling schedule for this collection id, then writes the
     * store-config row. It returns true whenever it completes; failures surface as exceptions to
     * includeConfigInfo.
     */
    public boolean addCloudTrailBySqs(long collectionConfigId, String sqsUrl, String sqsRegion, String trailArn, String s3Region, String hostID) throws Exception {
        AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostID);
        AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
        AmazonSQSClientBuilder amazonSQSClientBuilder = AmazonSQSClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).withRegion(sqsRegion);
        ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings();
        if(clientConfiguration != null){
            amazonSQSClientBuilder.withClientConfiguration(clientConfiguration);
        }
        AmazonSQS amazonSQS = amazonSQSClientBuilder.build();

        PurgeQueueRequest purgeQueueRequest = new PurgeQueueRequest().withQueueUrl(sqsUrl);
        // Purging drops messages already on the queue, so polling begins with notifications sent
        // after configuration. This call throws PurgeQueueInProgressException if a purge is
        // already running.
        amazonSQS.purgeQueue(purgeQueueRequest);

        LOGGER.log(Level.INFO, "AWSDataSourcesConfigure: Added the sqs_url, {0} as a log source for collectionConfigId : {1}", new Object[]{sqsUrl, collectionConfigId});
        long configuredTime = System.currentTimeMillis();
        JSONObject params = new JSONObject();
        params.put("SCHEDULE_NAME", "SQSPolling_" + collectionConfigId);
        JSONObject time = new JSONObject();
        // OnDemand deployments get a periodic schedule every DEFAULT_LOG_READ_INTERVAL minutes on
        // the AWS thread pool. Every other deployment type gets a one-time job with FREQUENCY 0.
        if (OrgHandler.DeploymentType.OnDemand.equals(OrgHandler.getDeploymentType())) {
            params.put("THREAD_POOL", PropertyHandler.getInstance().getThreadPool(DeviceCategory.AWS.getCategoryName()));
            params.put("MODULE", LogFormats.AWS_CLOUD_TRAIL.getFormatName());
            time.put("HOUR", 0);
            time.put("MINUTES", DEFAULT_LOG_READ_INTERVAL);
            params.put("TIME", time);
            params.put("scheduleType", "PERIODIC_SCHEDULE");
        } else {
            params.put("FREQUENCY", 0);
            Calendar executionTime = Calendar.getInstance();
            // The one-time job fires 10 seconds after configuration; a call made at 12:00:00 gives
            // SCHEDULE_AT 12:00:10 in epoch milliseconds. SKIP_MISSED_SCHEDULE false keeps a
            // missed start from being dropped.
            executionTime.add(Calendar.SECOND, 10);
            params.put("TIME", new JSONObject().put("SCHEDULE_AT", executionTime.getTimeInMillis()));
            params.put("SKIP_MISSED_SCHEDULE",false);
            params.put("scheduleType", "ONE_TIME_SCHEDULE");
        }

        LogCollectorHandler.addLogCollectionEntry(params, collectionConfigId);

        /* Adding the SQS URL to the store config */
        DataObject dataObject = LogStoreUtil.constructStoreConfigDataObject(collectionConfigId,
                new String[]{"REGION", "SOURCE", "TRAIL_ARN", "S3_REGION", "INTERVAL", "DATASOURCE_TYPE", "CONFIGURED_TIME"},
                new Object[]{sqsRegion, sqsUrl, trailArn, s3Region,(OrgHandler.DeploymentType.OnPremise.equals(OrgHandler.getDeploymentType()))? -1 : -2 , "SQS URL for Cloudtrail", configuredTime});
        // INTERVAL is stored as -1 on OnPremise and -2 on every other deployment type.
        // DATASOURCE_TYPE "SQS URL for Cloudtrail" distinguishes this row from the bucket variant.
        DBHandler.getPersistenceObject().update(dataObject);

        return true;
    }

    /**
     * Creates an S3 file reader for the bucket, links it to the collection id, then writes the
     * store-config row. The reader id from the result is stored as FILE_READER_UID, which enable,
     * disable and delete read back later.
     */
    public boolean addCloudTrailByS3(String hostId, long collectionConfigId, String bucketName, String s3Region, String trailArn, JSONArray logFiles, String logObjectKeyPrefix) throws Exception {
        try {
            LOGGER.log(Level.INFO, "AWSDataSourcesConfigure: Added the bucketName, {0} as a log source for collectionConfigId : {1}", new Object[]{bucketName, collectionConfigId});
            long configuredTime = System.currentTimeMillis();
            String cloudAccountId = CommonFunctions.getCloudAccountId(hostId);
            JSONObject tableValues = new JSONObject();
            tableValues.put("logFiles", logFiles);
            tableValues.put("hostId", hostId);
            tableValues.put("THREAD_POOL", PropertyHandler.getInstance().getThreadPool(DeviceCategory.AWS.getCategoryName()));
            tableValues.put("MODULE", LogFormats.AWS_CLOUD_TRAIL.getFormatName());
            tableValues.put("AWS_ACCOUNT_UID", AWSAccountsUtil.getAWSAccountUid(cloudAccountId));

            // The reader runs CloudTrailLogCollector over objects under TARGET/PREFIX in REGION,
            // polling at INTERVAL 10; the same 10 is written to the store-config row below.
            tableValues.put("HANDLER_CLASS", CloudTrailLogCollector.class.getCanonicalName());
            tableValues.put("TARGET", bucketName);
            tableValues.put("PREFIX", logObjectKeyPrefix);
            tableValues.put("REGION", s3Region);
            tableValues.put("INTERVAL", 10);
            // The schedule flag decides whether addNewFileReader also creates a schedule. Its
            // result is both the log collection entry and the source of S3FileReaderId.
            JSONObject result = S3FileReaderImpl.addNewFileReader(tableValues, isScheduleCreationEnabled());
            LogCollectorHandler.addLogCollectionEntry(result, collectionConfigId);


            DataObject dataObject = LogStoreUtil.constructStoreConfigDataObject(collectionConfigId,
                    new String[]{"FILE_READER_UID", "CLOUD_ACCOUNT_UID", "REGION", "SOURCE", "TRAIL_ARN", "INTERVAL", "DATASOURCE_TYPE", "CONFIGURED_TIME"},
                    new Object[]{result.get("S3FileReaderId"), cloudAccountId, s3Region, bucketName, trailArn, 10, "S3 Bucket for Cloudtrail", configuredTime});
            DBHandler.getPersistenceObject().update(dataObject);
        } catch(DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Configure CloudTrail by S3 - DataAccessException: ", dae);
            throw BaseStatusCode.getBaseStatusCode(1030028);
        }
        return true;
    }

    /**
     * The collection row is deleted only after the schedule deletion reports success; otherwise
     * both are left in place and false is returned.
     */
    public boolean deleteCloudTrailLogsSchedule (Long scheduleId, String collectionConfigId) throws DataAccessException, BaseStatusCode{
        if (LogCollectorHandler.deleteSchedule(scheduleId)) {
            deleteTrailFromDB(collectionConfigId);
            return true;
        } else {
            LOGGER.log(Level.INFO, "Cannot delete schedule for cloudTrail");
            return false;
        }
    }

    /**
     * The schedule is enabled first, and STATUS_CODE is written only on success. The join with
     * ELAConfiguredLogFormats limits the update to rows whose format is CloudTrail, so an id
     * belonging to another format changes nothing.
     */
    public boolean enableCloudTrailLogsSchedule (Long scheduleId,String collectionConfigId) throws DataAccessException{
        if(ScheduleManager.enableSchedule(scheduleId)){
            LOGGER.log(Level.INFO, "Periodic schedule enabled.");
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("ELAConfiguredLogCollection");
            updateQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
            Criteria formatCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.AWS_CLOUD_TRAIL.getFormatID(), 0);
            Criteria configIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigId, 0);
            updateQuery.setCriteria(configIdCriteria.and(formatCriteria));
            updateQuery.setUpdateColumn("STATUS_CODE", LogCollectionStatus.ENABLED.getStatus());
            DBHandler.getPersistenceObject().update(updateQuery);
            return true;
        } else{
            LOGGER.log(Level.INFO, "Cannot enable schedule for cloudTrail");
            return false;
        }

    }
    /**
     * Same sequence as enableCloudTrailLogsSchedule, disabling the schedule and then writing the
     * DISABLED status for the CloudTrail-format row only.
     */
    public boolean disableCloudTrailLogsSchedule (Long scheduleId, String collectionConfigId) throws DataAccessException{
        if(ScheduleManager.disableSchedule(scheduleId)){
            LOGGER.log(Level.INFO, "Periodic schedule disabled.");
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("ELAConfiguredLogCollection");
            updateQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
            Criteria formatCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.AWS_CLOUD_TRAIL.getFormatID(), 0);
            Criteria configIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigId, 0);
            updateQuery.setCriteria(configIdCriteria.and(formatCriteria));
            updateQuery.setUpdateColumn("STATUS_CODE", LogCollectionStatus.DISABLED.getStatus());
            DBHandler.getPersistenceObject().update(updateQuery);
            return true;
        } else {
            LOGGER.log(Level.INFO, "Cannot disable schedule for cloudTrail");
            return false;
        }
    }

    /**
     * Unlike the status updates, this delete filters on COLLECTION_CONFIG_ID alone, with no format
     * join.
     */
    public void deleteTrailFromDB(String collectionConfigId) throws DataAccessException {
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("ELAConfiguredLogCollection");
        Criteria configIdCriteria = new Criteria(new Column("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigId, 0);
        deleteQuery.setCriteria(configIdCriteria);
        DBHandler.getPersistenceObject().delete(deleteQuery);
    }


    /**
     * Writes a small text object for each SDK region and returns one entry per region, holding
     * SUB_PREFIX ("/" plus the region name) and LAST_LOG_FILE (the key written). The file reader
     * treats each key as the last file already seen in that region.
     */
    @Override
    public JSONArray updateLogFilesInBucket(String logSource, String targetBucket, String bucketLocation, String logObjectKeyPrefix, AWSCredentialsManager awsCredentialsManager, AmazonS3 s3Client) throws Exception {
        if(s3Client==null) {
            // Callers may pass null, as enable does; a client is then built for bucketLocation.
            s3Client = getS3Client(awsCredentialsManager, bucketLocation);
        }
        // The file-name timestamp is formatted in UTC, as in CloudTrail log file names, for
        // example "..._20XXMMDDT1530Z".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // In SimpleDateFormat a year field with a letter count other than two prints the full
        // year, so the folder part reads year/MM/dd.
        SimpleDateFormat prefixFormat = new SimpleDateFormat("yyy/MM/dd");

        JSONArray logFiles = new JSONArray();
        for (Regions region : Regions.values()) {
            // Only the first GovCloud region id is skipped for accounts that are not GovCloud;
            // every other enum value is written to.
            if (Region.US_GovCloud.getFirstRegionId().equalsIgnoreCase(region.getName()) && !awsCredentialsManager.isGovCloud()) {
                continue;
            }
            JSONObject logFile = new JSONObject();
            // Key layout:
            // prefix/region/year/MM/dd/account_CloudTrail_region_timestamp_millis.json. The
            // millisecond suffix keeps keys from repeated calls distinct within the same minute.
            final String logObjectKey = logObjectKeyPrefix + "/" + region.getName() + "/" + prefixFormat.format(new Date()) + "/" + awsCredentialsManager.getAccountID() + "_CloudTrail_" + region.getName() + "_" + dateFormat.format(new Date()) + "_" + System.currentTimeMillis() + ".json";
            s3Client.putObject(logSource, logObjectKey, "CloudTrail by S3 configured for : " + logSource + " at " + new Date());
            logFile.put("SUB_PREFIX", "/" + region.getName());
            logFile.put("LAST_LOG_FILE", logObjectKey);
            logFiles.put(logFile);
            LOGGER.log(Level.INFO, "Object created in {0} bucket under region : {1} with key : {2}", new Object[]{logSource, region.getName(), logObjectKey});
        }
        return logFiles;
    }


    /**
     * Reads the RawMessageDelivery attribute of the given SNS subscription through a client built
     * in the region parsed from the trail ARN. It returns true only when the attribute is the text
     * "true" in any case, and false when it is absent or anything else.
     */
    public boolean isSNSRawMessageDeliveryEnabled(AWSCredentials awsCredentials, String trailArn, String subscriptionARN){
        ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings();
        AWSCloudTrailClientBuilder awsCTBuilderForRegion = AWSCloudTrailClientBuilder.standard().withRegion(AWSAccountsUtil.getRegionFromARN(trailArn, "cloudtrail")).withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
        if (clientConfiguration != null) {
            awsCTBuilderForRegion.withClientConfiguration(clientConfiguration);
        }
        AmazonSNSClientBuilder awsSNSBuilder = AmazonSNSClientBuilder.standard().withRegion(AWSAccountsUtil.getRegionFromARN(trailArn, "cloudtrail")).withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
        if(clientConfiguration!=null){
            awsSNSBuilder.withClientConfiguration(clientConfiguration);
        }
        AmazonSNS amazonSNS = (AmazonSNS) awsSNSBuilder.build();
        GetSubscriptionAttributesResult getSubscriptionAttributesResult = amazonSNS.getSubscriptionAttributes(
                new GetSubscriptionAttributesRequest(subscriptionARN));
        // The SNS client is shut down after the attribute map has been fetched, so the result read
        // on the next line is unaffected.
        amazonSNS.shutdown();
        return Boolean.parseBoolean(getSubscriptionAttributesResult.getAttributes().get("RawMessageDelivery"));
    }
}
