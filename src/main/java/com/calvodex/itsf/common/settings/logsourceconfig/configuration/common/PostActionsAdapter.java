/*
 * Declares hooks that run after log sources, cloud accounts, cloud data sources, gateway servers
 * and collectors are created, changed or deleted. The per-platform configure methods take a
 * LogSourceInfo together with the operation and category of the change, while the cloud data
 * source hooks take a LogStoreInfo. The default methods have empty bodies, so an implementation
 * only overrides the steps it needs and must supply the abstract ones. Most hooks report failure
 * by throwing BaseStatusCode.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.common;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter interface for Performing Post Actions during DataSource Creation and Deletion.
 */
public interface PostActionsAdapter {

    public void removeDisplayNameCache(Long agentId);

    public void configureActionsWindows(LogSourceInfo logSrcInfo,
                                        LCModifiedOperation operation, LCModifiedCategory category) throws BaseStatusCode;

    public boolean isWindowsActionSupported();

    public void configureActionsSyslog(LogSourceInfo logSrcInfo,
                                       LCModifiedOperation operation, LCModifiedCategory category) throws BaseStatusCode;

    /**
     * Returns a boolean and also takes a ResponseBuilder, so it can report an outcome both ways;
     * unlike the configure hooks, it declares no checked exception.
     */
    public boolean configureLogFwdSyslog(JSONObject addSyslogHostDetail, ResponseBuilder responseBuilder);

    public boolean addSyslogHostAfterDiscovery(JSONArray hosts, JSONObject argsJson, ResponseBuilder responseBuilder, UserAccessResource userAccessInfo);

    public void configureActionsIBM(LogSourceInfo logSrcInfo, LCModifiedOperation operation, LCModifiedCategory category) throws BaseStatusCode;

    /**
     * Unlike the other platform configure methods, this one declares no checked exception, so an
     * implementation cannot throw BaseStatusCode from it.
     */
    public void configureActionsFIM(LogSourceInfo logSrcInfo,
                                    LCModifiedOperation operation,
                                    LCModifiedCategory category);

    public void configureCloudAccount(LogSourceInfo logSourceInfo) throws BaseStatusCode;

    /**
     * Empty by default, as are the cloud account and data source hooks below, so leaving them
     * unimplemented makes these steps no-ops.
     */
    public default void postConfigureLogSource(LogStoreInfo perhostDataObject) throws BaseStatusCode {
    }

    public default void postDeleteCloudAccountAction(String accountId) throws BaseStatusCode {
    }

    public default void updateCloudAccountStatus(String accountId, boolean isEnable) throws BaseStatusCode {
    }

    public default void updateCloudDataSourceStatus(LogStoreInfo cloudDataSourceDO, boolean isEnable) throws BaseStatusCode {
    }

    public default void deleteCloudDataSource(LogStoreInfo logStoreInfo) throws BaseStatusCode {
    }

    /**
     * Also a no-op by default, but it declares no BaseStatusCode, so collector status changes
     * cannot fail through it.
     */
    public default void updateCollectorStatusAction(Long collectorId, LCStatus status) {
    }

    public void deleteActions(DataObject dataObject) throws BaseStatusCode;

    public void configureGatewayServer(LogSourceInfo logSourceInfo) throws BaseStatusCode;

    public default void deleteGatewayServer(String gatewayServerId) throws BaseStatusCode {
    }

    public void configureCloudSource(LogStoreInfo logStoreInfo);

    /**
     * This is the only hook here that declares DataAccessException instead of BaseStatusCode, so
     * callers must handle a persistence error from it.
     */
    public void updatePendingCollectorStatus(LCStatus status, JSONArray collectorsArray) throws DataAccessException;
}
