/*
 * Salesforce handler for event logs, filling in the hooks that the shared Salesforce flow calls.
 * It names the event log collector class, the file reader prefix and the log format. It also
 * builds the store config rows for a new collection, together with device config params that start
 * both scan times at zero.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.salesforce;

import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.logcollection.salesforce.eventlog.SalesforceEventLogCollector;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.ConfigParamsUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

public class SalesforceEventLogStoreHandler extends SalesforceLogStoreHandler {

    private static SalesforceEventLogStoreHandler instance = null;
    private static final String FILE_READER_PREFIX = "SalesforceEventLogFileReader";

    protected SalesforceEventLogStoreHandler() {
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public synchronized static SalesforceEventLogStoreHandler getInstance() {
        if (instance == null) {
            instance = new SalesforceEventLogStoreHandler();
        }
        return instance;
    }

    @Override
    public String getLogCollector() {
        return SalesforceEventLogCollector.class.getCanonicalName();
    }

    @Override
    public String getFileReaderPrefix() {
        return FILE_READER_PREFIX;
    }

    @Override
    public DataObject getStoreConfigDataObject(long collectionConfigId, String hostId, long salesforceFileReaderId, String cloudAccountId, String cloudAccountName) throws Exception {

        // LAST_READ_TIME starts at the moment of configuration, and SOURCE joins the account name
        // with a dash, so "Acct1" gives "Acct1-Salesforce Event Log".
        DataObject dataObject = LogStoreUtil.constructStoreConfigDataObject(collectionConfigId, new String[]{"HOST_ID", "DATASOURCE_TYPE", "CLOUD_ACCOUNT_UID", "FILE_READER_UID", "INTERVAL", "LAST_READ_TIME", "SOURCE"}, new Object[]{hostId, "Salesforce Event Log", cloudAccountId, salesforceFileReaderId, DEFAULT_LOG_READ_INTERVAL, System.currentTimeMillis(), cloudAccountName + "-" + "Salesforce Event Log"});

        // Adds ITSDeviceConfigParams values for the host to the same DataObject, with
        // USER_LAST_SCAN_TIME and REPORT_LAST_SCAN_TIME both 0.
        return ConfigParamsUtil.getConfigDataObject("ITSDeviceConfigParams", "HOST_ID", dataObject, hostId, new String[]{"USER_LAST_SCAN_TIME", "REPORT_LAST_SCAN_TIME"},new Object[]{0,0});
    }

    @Override
    public LogFormats getLogFormat() {
        return LogFormats.SALESFORCE_EVENT_LOG;
    }
}
