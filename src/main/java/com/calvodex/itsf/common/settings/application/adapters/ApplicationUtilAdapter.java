/*
 * Declares what an application-settings implementation supplies: collector availability and
 * liveness checks, device category lookups, collector reassignment with agent notification, query
 * criteria customization and last message time. ApplicationConfigAPI gets an implementation
 * through ImplProvider and, on a collector change, calls handleCollectorChange before
 * notifyAgents.
 */
package com.calvodex.itsf.common.settings.application.adapters;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;

public interface ApplicationUtilAdapter {

    Long getAvailableCollectors(Long reportLogCollectorID);

    boolean isCollectorLive(Long collectorId) throws BaseStatusCode;

    DataObject getCategoriesToDeviceDO(Long... deviceIds) throws Exception;

    /**
     * Called by updateApplication with the platform resolved from the request's DEVICE_CATEGORY
     * string.
     */
    void handleCollectorChange(Long newCollectorId, Long deviceId, LCPlatforms lcPlatform);

    void notifyAgents(Long deviceId, Long oldCollectorId, Long newCollectorId);

    /**
     * Returns customized criteria for fetching application data
     */
    Criteria getAppCriteria(ClientRequestHandler requestHandler,  ClientTableDBRequestHandler tableRequestHandler, Criteria criteria);

    String getLastMsgTime(Criteria criteria) throws DataAccessException;

}
