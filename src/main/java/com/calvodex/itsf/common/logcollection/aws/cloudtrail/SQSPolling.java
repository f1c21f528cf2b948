/*
 * Polls an SQS queue for CloudTrail notifications on behalf of one collection config. Each event
 * is turned into a JSON log and handed to a LogProcessor, and the outcome is recorded in the
 * database. preActions limits the collector to configs whose DATASOURCE_TYPE matches the SQS
 * string. setCredentialsManager must run before execute, which casts the stored manager to
 * AWSCredentialsManager and builds an SQS client from the SOURCE, TRAIL_ARN, REGION and S3_REGION
 * store params. An anonymous AWSEventsProcessor receives event batches and updates the shared
 * lastMsgTime field. The finally block writes scan and message times whether collection succeeded
 * or not.
 */
package com.calvodex.itsf.common.logcollection.aws.cloudtrail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.cloudtrail.processinglibrary.configuration.ClientConfiguration;
import com.amazonaws.services.cloudtrail.processinglibrary.model.CloudTrailEvent;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.credential.CredentialsManager;
import com.calvodex.itsf.common.credential.cloudaccounts.CloudAccountCredentialsManager;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.logcollection.LogProcessor;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.logcollection.logcollector.jdk.BaseJDKLCollector;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSAccountHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudDataSourceHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SQSPolling extends BaseJDKLCollector {

    private static final Logger LOGGER = Logger.getLogger(SQSPolling.class.getName());
    /**
     * Epoch millis of the eventTime of the last event whose time parsed, not necessarily the
     * latest time seen. It stays null until an event parses, and the finally block writes it as
     * is, so a run with no events stores null. Being an instance field, it keeps its value across
     * execute calls on the same object.
     */
    private Long lastMsgTime = null;
    private AWSCredentialsManager awsCredentialsManager;
    private CloudAccountCredentialsManager cloudAccountCredentialsManager;

    @Override
    public boolean preActions(Long scheduleId, DataObject dataObject, JSONObject taskParams) throws Exception {
        // True only for an exact match of the data source type. A taskParams without
        // collectionConfigId makes JSONObject.get throw rather than return false.
        return "SQS URL for Cloudtrail".equals(LogStoreUtil.getStoreConfigParam(dataObject,taskParams.get("collectionConfigId").toString(),"DATASOURCE_TYPE"));
    }

    @Override
    public void setCredentialsManager(CredentialsManager credentialsManager) {
        // Throws ClassCastException for any other CredentialsManager type, so the caller must pass
        // a cloud account manager.
        cloudAccountCredentialsManager=(CloudAccountCredentialsManager) credentialsManager;
    }

    @Override
    public void execute(JSONObject taskParams) throws Exception {
        String hostId = taskParams.get("hostId").toString();
        String cloudAccountName = taskParams.getString("displayName");
        String collectionConfigId = taskParams.get("collectionConfigId").toString();
        // Captured before any work, so LAST_SCAN_TIME records when the scan started, not when it
        // finished.
        long lastScanTime = System.currentTimeMillis();
        boolean status = false;
        try {
                // A manager of another cloud type fails this cast and lands in the outer catch,
                // which disables the schedule.
                this.awsCredentialsManager=(AWSCredentialsManager) cloudAccountCredentialsManager;
                // The account is revalidated only when its last status was CONNECTION_FAILED. If
                // validation fails, the early return still passes through finally, which records
                // the run as disabled because status is false.
                if(AWSAccountHandler.getAccountStatus(hostId)==LogCollectionStatus.CONNECTION_FAILED.getStatus()) {
                    if (!AWSAccountHandler.validateCloudAccount(hostId, this.awsCredentialsManager)) {
                        LOGGER.log(Level.SEVERE, "Exception in validating cloud account keys. Stopping current process and disabling the schedule for CollectionConfigId : {0} since aws account is down", collectionConfigId);
                        Long scheduleId = LogCollectorHandler.getLogCollectionScheduleId(Long.valueOf(collectionConfigId));
                        ScheduleManager.disableSchedule(scheduleId);
                        return;
                    }
                }
                AWSCredentials cred = awsCredentialsManager.getAWSCredentials();

                AWSCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(cred);

                SelectQueryImpl selectQuery = LogStoreUtil.getStoreConfigQuery();

                // Narrows the store config query to this config, so every getStoreConfigParam call
                // below reads from one DataObject.
                Criteria configIdCriteria = new Criteria(new Column("ITSStoreConfigParams", "COLLECTION_CONFIG_ID"), collectionConfigId, QueryConstants.EQUAL);
                selectQuery.setCriteria(configIdCriteria);

                DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
                String sqsURL = (String) LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "SOURCE");
                String trailARN = (String) LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "TRAIL_ARN");

                final ClientConfiguration config = new ClientConfiguration(sqsURL, credentialsProvider);

                config.setSqsRegion((String) LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "REGION"));
                String s3Region = (String) LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "S3_REGION");
                LOGGER.log(Level.INFO, "####s3_region: {0}", s3Region);
                // Maps the generic "US" value to us-east-1 only when the trail ARN names that
                // region. For example, "US" with an ARN containing us-east-1 gives us-east-1,
                // while "eu-west-1" passes through unchanged. A null S3_REGION throws here and
                // goes to the outer catch.
                if (s3Region.equals("US") && trailARN.contains("us-east-1")) {
                    config.setS3Region("us-east-1");
                } else {
                    config.setS3Region(s3Region);
                }

                // Proxy settings are applied to the SQS client through this SDK
                // ClientConfiguration, which is separate from the processing-library config above.
                com.amazonaws.ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings();

                final AmazonSQS sqsClient = AmazonSQSClientBuilder.standard()
                        .withCredentials(config.getAwsCredentialsProvider())
                        .withRegion(config.getSqsRegion())
                        .withClientConfiguration(clientConfiguration)
                        .build();

                // The processor is tagged with the config id, module and submodule before any
                // event arrives, since the callbacks below feed logs into it.
                LogProcessor logProcessor = (LogProcessor) ObjectFactory.getInstance().getImpl("SQS_LOG_PROCESSOR", true);
                logProcessor.setObjectId(collectionConfigId);
                logProcessor.setModule(DeviceCategory.AWS.getCategoryName());
                logProcessor.setSubModule("cloudtrail");

                AWSEventsProcessor eventsProcessor = new AWSEventsProcessor() {
                    @Override
                    public void process(List<CloudTrailEvent> events) {
                        // One UTC formatter per batch serves two purposes: it makes Jackson write
                        // dates in this pattern, and it parses eventTime back. The pattern has a
                        // literal 'Z' rather than a zone field, so the UTC setting is what makes
                        // parsing correct.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        for (CloudTrailEvent event : events) {
                            // A new ObjectMapper is built for every event in the batch.
                            ObjectMapper objectMapper = new ObjectMapper();
                            objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
                            objectMapper.enable(SerializationFeature.WRITE_DATES_WITH_ZONE_ID);
                            objectMapper.setDateFormat(dateFormat);
                            JSONObject log = null;
                            try {
                                String jsonInString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(event.getEventData());
                                JSONObject logJson = new JSONObject(jsonInString);
                                Date eventTime = dateFormat.parse(logJson.get("eventTime").toString());
                                // Set before conversion, so lastMsgTime advances even if
                                // convertCTLogToJSON throws for this event.
                                lastMsgTime = eventTime.getTime();
                                log = CloudTrailLogCollector.convertCTLogToJSON(logJson, eventTime, cloudAccountName, hostId, sqsURL, trailARN, awsCredentialsManager.getAccountID(), collectionConfigId, "sqs", logProcessor);

                            } catch (Exception e) {
                                // A failure affects only this event: log stays null, nothing is
                                // sent for it, and the loop goes on to the next event.
                                LOGGER.log(Level.SEVERE, "Exception while processing CloudTrail Logs", e);
                            }
                            if (log != null) {
                                // Tags each log with the numeric config id before indexing. A
                                // non-numeric id would throw here, outside the per-event catch.
                                JSONUtil.putOpt(log, "SOURCE_ID", Long.parseLong(collectionConfigId));
                                logProcessor.processLog(log);
                            }
                        }
                    }

                    @Override
                    public void handleException(String message) {
                        // Disables the data source and revalidates the account. It then sets
                        // LAST_COLLECTION_STATUS to CUSTOM_STATUS and stores the message, which
                        // the finally block later preserves.
                        LOGGER.warning("Trying to disable SQS polling for " + sqsURL + ". Since collection failed. Error - " + message);
                        try {
                            AWSDataSourceHandler.enableOrDisableDataSource(LogFormats.AWS_CLOUD_TRAIL, hostId, collectionConfigId, sqsURL, s3Region, false, false, "SQS URL for Cloudtrail", false);
                            LOGGER.warning("SQS polling disabled for " + sqsURL);
                            AWSAccountHandler.validateCloudAccount(hostId, awsCredentialsManager);

                            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigId, QueryConstants.EQUAL);

                            ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"LAST_COLLECTION_STATUS"}, new Object[]{LogCollectionStatus.CUSTOM_STATUS.getStatus()}, criteria);
                            LogStoreUtil.updateStoreConfigParam(collectionConfigId, new String[]{"CUSTOM_STATUS"}, new String[]{message}, true);

                        } catch (Exception e) {
                            // Errors while disabling go only to stderr and are swallowed, so
                            // polling code calling this never sees them.
                            e.printStackTrace();
                        }
                    }
                };
                try {
                    // The looked-up processor drives the callbacks above; processCloudTrail
                    // returns before the indexing check below.
                    AWSCloudTrailProcessorInterface awsCloudTrailProcessor = (AWSCloudTrailProcessorInterface) ObjectFactory.getInstance().getImpl("CS_CT_PROCESSOR", true);
                    awsCloudTrailProcessor.processCloudTrail(eventsProcessor, config, sqsClient, Long.parseLong(collectionConfigId));
                    // close() returning false is turned into an exception so that the catch below
                    // disables the schedule.
                    if(!logProcessor.close()) {
                    	throw new RuntimeException("Log is not getting indexed, Stopping the current process");
                    }
                    // Reached only when both processing and close() succeed; this flag selects the
                    // final status in finally.
                    status = true;
                } catch (Exception ex) {

                    // Handles processing and indexing failures. It revalidates the account and
                    // disables the schedule without rethrowing, so the outer catch does not run a
                    // second time.
                    AWSAccountHandler.validateCloudAccount(hostId, this.awsCredentialsManager);
                    LOGGER.log(Level.SEVERE, "Disabling the schedule since aws account is down. CollectionConfigId : {0}", collectionConfigId);
                    Long scheduleId = LogCollectorHandler.getLogCollectionScheduleId(Long.valueOf(collectionConfigId));
                    ScheduleManager.disableSchedule(scheduleId);
                    LOGGER.log(Level.SEVERE, "Exception while processing CloudTrail Events", ex);
                }

        } catch (Exception e) {
            // Handles setup failures such as casts, database reads, missing config values or
            // client building, with the same disable steps.
            AWSAccountHandler.validateCloudAccount(hostId, this.awsCredentialsManager);
            LOGGER.log(Level.SEVERE, "Disabling the schedule since aws account is down. CollectionConfigId : {0}", collectionConfigId);
            Long scheduleId = LogCollectorHandler.getLogCollectionScheduleId(Long.valueOf(collectionConfigId));
            ScheduleManager.disableSchedule(scheduleId);
            LOGGER.log(Level.SEVERE, "Exception while collecting CloudTrail Events", e);
        } finally {
            Criteria criteria = new Criteria(new Column("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigId, QueryConstants.EQUAL);
			// Read after handleException may have run, so it reflects a CUSTOM_STATUS written
			// during this same run.
			int lastCollectionStatus = CloudDataSourceHandler.getDataSourceCollectionStatus(collectionConfigId);
            // A custom status set by handleException is kept; only the status code is switched to disabled
            if(!status && LogCollectionStatus.CUSTOM_STATUS.getStatus() == lastCollectionStatus) {
	            ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"LAST_SCAN_TIME", "LAST_MSG_TIME", "STATUS_CODE"}, new Object[]{lastScanTime, lastMsgTime, LogCollectionStatus.DISABLED.getStatus()}, criteria);
			} else {
				// Success stores LISTENING and ENABLED; any failure without a custom status stores
				// DISABLED in both columns.
				ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"LAST_SCAN_TIME", "LAST_MSG_TIME", "LAST_COLLECTION_STATUS", "STATUS_CODE"}, new Object[]{lastScanTime, lastMsgTime, status ? LogCollectionStatus.LISTENING.getStatus() : LogCollectionStatus.DISABLED.getStatus(), status ? LogCollectionStatus.ENABLED.getStatus() : LogCollectionStatus.DISABLED.getStatus()}, criteria);
            }
            
			// The host row gets the same scan and message times, so host-level views match this
			// collection config.
			criteria = new Criteria(new Column("HostDetails", "HOST_ID"), hostId, QueryConstants.EQUAL);
            ITSFDBUtil.updateColumnValue("HostDetails", new String[]{"LAST_SCAN_TIME", "LAST_MSG_TIME"}, new Object[]{lastScanTime, lastMsgTime}, criteria);
        }
    }


}
