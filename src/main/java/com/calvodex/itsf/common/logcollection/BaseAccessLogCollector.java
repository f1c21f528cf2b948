/*
 * Abstract base for cloud access-log collectors that implements the adapter contract around a
 * shared LogProcessor. init must run first: it stores the host and collection-config ids and the
 * reader config, and it obtains the processor that preAction, postAction and isFlushed then
 * delegate to. validateAndUpdateStatus and updateLogStoreDB move the collection's status in
 * ELAConfiguredLogCollection. handleException records whether a bucket error occurred in
 * connectionFailed, and a later updateLogStoreDB reads that flag to store CONNECTION_FAILED and
 * notify that the collector is down. Subclasses supply process and validateCloudAccount.
 */
package com.calvodex.itsf.common.logcollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.credential.cloudaccounts.CloudAccountCredentialsManager;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudDataSourceHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseAccessLogCollector implements CloudSourcesFileReaderAdapter {

    private static final Logger LOGGER = Logger.getLogger(BaseAccessLogCollector.class.getName());

    /**
     * Resolved once in init; every delegating method fails if init has not run.
     */
    protected LogProcessor logProcessor;
    protected String hostId;
    protected String collectionConfigId;
    /**
     * Set only by handleException and reset by init; it stays in effect across calls until one of
     * those runs again.
     */
    protected boolean connectionFailed;
    protected CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig;

    @Override
    public void init(CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig, JSONObject params) throws Exception {
        // Both ids are read with JSONObject.get, so a missing key throws JSONException before any
        // field is set, and non-string values are kept in their toString form.
        hostId = params.get("hostId").toString();
        collectionConfigId = params.get("collectionConfigId").toString();
        connectionFailed = false;
        this.cloudSourcesFileReaderConfig = cloudSourcesFileReaderConfig;
        // The implementation is chosen by the "LOG_PROCESSOR" key at runtime; the cast fails if
        // that implementation is not a LogProcessor.
        logProcessor = (LogProcessor) ObjectFactory.getInstance().getImpl("LOG_PROCESSOR", new boolean[]{true});
    }

    @Override
    public boolean validateAndUpdateStatus() throws Exception {
        LOGGER.log(Level.INFO, "Validating and updating Cloud Account status for hostId : {0}", new Object[]{hostId});
        // A source already marked SOURCE_MISSING ends validation with false and no database write.
        if (CloudDataSourceHandler.getDataSourceCollectionStatus(collectionConfigId) == LogCollectionStatus.SOURCE_MISSING.getStatus()) {
            LOGGER.log(Level.INFO, "AWS DataSource : {0} Validation failed returning false for hostId : {1}, collectionConfigId : {2}", new Object[]{cloudSourcesFileReaderConfig.getSource(), hostId, collectionConfigId});
            return false;
        }
        // The update is limited to this collectionConfigId and further filtered by
        // LAST_COLLECTION_STATUS against CONTINUOUS_SCANNING and CONNECTION_FAILED, so whether the
        // row becomes SCANNING depends on its current status.
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"), LogCollectionStatus.CONTINUOUS_SCANNING.getStatus(), 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"), LogCollectionStatus.CONNECTION_FAILED.getStatus(), 1));
        ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"LAST_COLLECTION_STATUS"}, new Object[]{LogCollectionStatus.SCANNING.getStatus()}, criteria);
        return true;
    }

    @Override
    public boolean preAction(String objectId) {
        return logProcessor.setObjectId(objectId);
    }

    @Override
    public boolean postAction() {
        return logProcessor.close();
    }

    @Override
    public void updateLogStoreDB(Integer collectionStatus, Object lastScanTime, Object lastMsgTime) throws Exception {
        // A null collectionStatus skips both the host update and the collector-down notification.
        boolean doUpdateCollectionStatus = (collectionStatus != null);
        Criteria collectionConfigCrieria = new Criteria(new Column("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigId, 0);
        if (collectionStatus != null) {
            // FAILURE hands off to the subclass check of the cloud account, and SUCCESS marks the
            // host's LOG_COLLECTION_STATUS as ENABLED; other statuses only reach the later writes.
            if (collectionStatus == LogCollectionStatus.FAILURE.getStatus()) {
                LOGGER.log(Level.INFO, "Updating Cloud Account status for hostId : {0}", new Object[]{hostId});
                validateCloudAccount(hostId, cloudSourcesFileReaderConfig.getCloudAccountCredentialsManager());
            } else if (collectionStatus == LogCollectionStatus.SUCCESS.getStatus()) {
                Criteria criteria = new Criteria(new Column("HostDetails", "HOST_ID"), hostId, 0);
                ITSFDBUtil.updateColumnValue("HostDetails", new String[]{"LOG_COLLECTION_STATUS"}, new Object[]{LogCollectionStatus.ENABLED.getStatus()}, criteria);
            }
        }
        // Notification needs both a status in this call and a failure flagged earlier by
        // handleException.
        if (doUpdateCollectionStatus && connectionFailed) {
            LOGGER.log(Level.INFO, "Going to notify Cloud Collector Down for collectionConfigId : {0}", new Object[]{collectionConfigId});
            ImplProvider.getCloudSourcesAdapter().notifyCollectorDown(new JSONObject().put("collectionConfigIds", new JSONArray().put(collectionConfigId)));
        }
        // The stored status is CONNECTION_FAILED when a failure was flagged, otherwise the given
        // status, or null when none was given; LAST_SCAN_TIME is written in the same update.
        ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"LAST_SCAN_TIME", "LAST_COLLECTION_STATUS"}, new Object[]{lastScanTime, (doUpdateCollectionStatus ? (connectionFailed ? LogCollectionStatus.CONNECTION_FAILED.getStatus() : collectionStatus) : null)}, collectionConfigCrieria);
        if (lastMsgTime != null) {
            // LAST_MSG_TIME is written only when the stored value passes the comparison with
            // lastMsgTime or is null, so a stored null is always replaced.
            Criteria msgCriteria = collectionConfigCrieria.and(new Criteria(new Column("ELAConfiguredLogCollection", "LAST_MSG_TIME"), lastMsgTime, 7).or(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "LAST_MSG_TIME"), null, 0)));
            ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"LAST_MSG_TIME"}, new Object[]{lastMsgTime}, msgCriteria);
        }
    }

    public abstract void validateCloudAccount(String hostId, CloudAccountCredentialsManager cloudAccountCredentialsManager) throws Exception;

    @Override
    public void handleException(String errorCode) {
        // Only the two bucket error codes set the flag; any other code clears it. The method then
        // always throws, so the caller's current run stops while the flag remains for
        // updateLogStoreDB.
        connectionFailed = "NoSuchBucket".equals(errorCode) || "InvalidTargetBucketForLogging".equals(errorCode);
        LOGGER.log(Level.SEVERE, "Exception handling for collectionConfigId : {0} with ErrorCode : {1}", new Object[]{collectionConfigId, errorCode});
        throw new RuntimeException("BaseAccessLogCollector: Exception handling");
    }

    @Override
    public boolean isFlushed() {
        return logProcessor.isFlushed();
    }
}
