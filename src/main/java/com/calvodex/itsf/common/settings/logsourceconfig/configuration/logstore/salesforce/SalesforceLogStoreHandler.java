/*
 * Base for Salesforce log store handlers, sharing the add, enable, disable and reschedule flow.
 * Subclasses supply the collector class, file reader prefix, log format and store config rows.
 * Adding a store checks the host and its login instance URL and rejects a duplicate source. It
 * then persists the collection row to get its ID, creates a file reader, links it to a log
 * collection entry, and writes the store config. Enable and disable look up the store's file
 * reader and switch it first, then change the parent's schedule only if that switch succeeds.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.salesforce;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialsManager;
import com.calvodex.itsf.common.logcollection.CloudSourcesFileReaderHandler;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config.SalesforceConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.CloudSourceLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class SalesforceLogStoreHandler extends CloudSourceLogStoreHandler {
    private static final Logger LOGGER = Logger.getLogger(SalesforceLogStoreHandler.class.getName());
    /**
     * Passed to the file reader as RETRY_TIME.
     */
    private static final int RETRY_INTERVAL = 3;
    private static final int MAX_FAIL_COUNT = 450;
    /**
     * Public so subclasses can store it as the store's INTERVAL.
     */
    public static final int DEFAULT_LOG_READ_INTERVAL = 10;
    /**
     * Used both as the file reader's FREQUENCY and as the final argument when rescheduling.
     */
    public static final int FREQUENCY = 5;

    /**
     * Canonical name of the collector class that the file reader runs as HANDLER_CLASS.
     */
    public abstract String getLogCollector();

    public abstract String getFileReaderPrefix();


    /**
     * Builds the store config rows once the collection ID and file reader ID exist; the result is
     * persisted with an update.
     */
    public abstract DataObject getStoreConfigDataObject(long collectionConfigId, String hostId, long salesforceFileReaderId, String cloudAccountId, String cloudAccountName) throws Exception;

    public abstract LogFormats getLogFormat();

    @Override
    public boolean includeConfigInfo(LogStoreInfo storeInfo) throws BaseStatusCode {
        JSONObject request = storeInfo.getRequestInfo();
        try {

            String hostId = request.optString("hostId", null);
            // Without a default, optString gives an empty string when the key is missing, so the
            // account name is never null here.
            String cloudAccountName = request.optString("cloudAccountName");

            if (hostId == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            LogSourceInfo logSourceInfo = new LogSourceInfo();
            logSourceInfo.setLogFormat(getLogFormat());
            // Runs the Salesforce device handler's pre-configure step for this format before any
            // rows are added.
            DeviceCategory.SALESFORCE.getDeviceConfigHandler().preConfigureAction(logSourceInfo);

            SalesforceCredentialsManager sfCredManager = SalesforceCredentialsManager.getSalesforceCredentialsManager(hostId);
            String instanceUrl = sfCredManager.getLoginInstanceUrl();
            // A host without a login instance URL is rejected with the same code as a missing host
            // ID.
            if(instanceUrl == null){
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            // Rejects the request with 7938 when a store of this format already has this instance
            // URL as its SOURCE for the host.
            if(isDuplicateDataSource(new String[]{"SOURCE"},new String[]{instanceUrl},hostId, getLogFormat())){
                throw BaseStatusCode.getBaseStatusCode(7938);
            }

            LOGGER.log(Level.INFO, "INSTANCE URL IS VALID. Attempting adding to db.");

            // Keeps the DataObject returned by add, since it holds the generated
            // COLLECTION_CONFIG_ID read next.
            storeInfo.setConfigDO(DBHandler.getPersistenceObject().add(storeInfo.getConfigDO()));
            long collectionConfigId = (Long) storeInfo.getConfigDO().getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID");
            String cloudAccountId = CommonFunctions.getCloudAccountId(hostId);

            JSONObject tableValues = new JSONObject();
            tableValues.put("hostId", hostId);
            tableValues.put("THREAD_POOL", PropertyHandler.getInstance().getThreadPool(DeviceCategory.SALESFORCE.getCategoryName()));
            tableValues.put("MODULE", getLogFormat().getFormatName());
            tableValues.put("CLOUD_ACCOUNT_UID", cloudAccountId);
            tableValues.put("HANDLER_CLASS", getLogCollector());
            tableValues.put("INTERVAL", DEFAULT_LOG_READ_INTERVAL);
            tableValues.put("PREFIX", getFileReaderPrefix());
            tableValues.put("RETRY_TIME", RETRY_INTERVAL);
            tableValues.put("FAIL_MAX_COUNT", MAX_FAIL_COUNT);
            tableValues.put("FREQUENCY", FREQUENCY);
            // The returned JSON carries fileReaderId, which is used below, and is also passed
            // whole to the log collection entry.
            JSONObject result = CloudSourcesFileReaderHandler.addNewFileReader(tableValues);
            LogCollectorHandler.addLogCollectionEntry(result, collectionConfigId);


            DataObject dataObject = getStoreConfigDataObject(collectionConfigId, hostId, result.getLong("fileReaderId"), cloudAccountId, cloudAccountName);
            // Stored with update because the collection row already exists from the add above.
            DBHandler.getPersistenceObject().update(dataObject);
            storeInfo.setConfigDO(dataObject);

        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to process add salesforce data source", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return true;
    }

    @Override
    public boolean enable(LogStoreInfo storeInfo) throws BaseStatusCode {

        SalesforceConfigHandler salesforceConfigHandler = null;
        try {

            // A failed lookup stops enabling with 65535; a null result skips the license check.
            salesforceConfigHandler = (SalesforceConfigHandler) ObjectFactory.getInstance().getImpl("SALESFORCE_CONFIG_HANDLER");
        } catch (Exception e) {
            LOGGER.warning("Exception occurred while getting ConfigHandler : " + e.getMessage());
            throw BaseStatusCode.getBaseStatusCode(65535);
        }

        if (salesforceConfigHandler != null) {
            // Run before any change, so exceeding the license limit stops enabling early.
            salesforceConfigHandler.checkIsLicenseLimitAllowed();
        }


        JSONObject request = storeInfo.getRequestInfo();
        try {
            String collectionConfigId = request.getString("collectionConfigId");
            // The file reader's ID is read from the store config saved when the store was added.
            String fileReaderId = LogStoreUtil.getStoreConfigParam(collectionConfigId,"FILE_READER_UID").toString();
            // LAST_READ_TIME is reset to now before the reader is enabled.
            LogStoreUtil.updateStoreConfigParam(collectionConfigId, new String[]{"LAST_READ_TIME"}, new Object[]{System.currentTimeMillis()}, false);
            // The parent's enable runs only if the file reader was enabled; otherwise the method
            // returns false.
            if (CloudSourcesFileReaderHandler.enableFileReader(fileReaderId)) {
                return super.enable(storeInfo);
            }
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while enabling the schedule.", e);
            // Other failures become status code 1 carrying the exception message.
            throw BaseStatusCode.getBaseStatusCode(1, e.getMessage());
        }
        return false;
    }


    @Override
    public boolean disable(LogStoreInfo storeInfo) throws BaseStatusCode {
        JSONObject request = storeInfo.getRequestInfo();
        try {
            String collectionConfigId = request.getString("collectionConfigId");
            String fileReaderId = LogStoreUtil.getStoreConfigParam(collectionConfigId,"FILE_READER_UID").toString();
            // As in enable, the parent's disable runs only if the file reader was switched off
            // first.
            if (CloudSourcesFileReaderHandler.disableFileReader(fileReaderId)) {
                return super.disable(storeInfo);
            }
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while disabling the schedule.", e);
            throw BaseStatusCode.getBaseStatusCode(1, e.getMessage());
        }
        return false;
    }

    @Override
    protected boolean update(int hours, int minutes, Long collectionConfigId) throws Exception {

        // Reschedules the collection's schedule in the Salesforce thread pool, passing FREQUENCY
        // where the M365 handler passes its retry interval.
        return ScheduleManager.updatePeriodicSchedule(hours, minutes, LogCollectorHandler.getLogCollectionScheduleId(collectionConfigId), PropertyHandler.getInstance().getThreadPool(DeviceCategory.SALESFORCE.getCategoryName()), FREQUENCY);
    }

}
