package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import java.io.IOException;

import org.json.JSONObject;

public interface FIMAdapter {

    /**
     * Get FIM device's details from datastore
     * @param resourceID
     * @param collectorID
     * @return JSON
     */
    JSONObject getFIMDetail(Long resourceID, Long collectorID);

    /**
     * Get collector specific authentication details
     * @param collectorID
     * @return JSON
     */
    JSONObject getCollectorAuthDetails(Long collectorID);

    /**
     * Denotes whether or not to do PreDNS verification
     * @return boolean
     */
    boolean isPreDNSVerification();

    /**
     * Get associated collector ID
     * @return
     * @throws DataAccessException
     */
    Long getCollectorIDToAssociate() throws DataAccessException;

    /**
     * Besides IOException, it may throw BaseStatusCode, which is therefore a Throwable type.
     */
    JSONObject getLocation(JSONObject apiRequest, String resourceName) throws BaseStatusCode, IOException;

    /**
     * Returns a boxed Long, so a null collector ID is possible at the type level.
     */
    Long getCollectorIdWithDomainId(Long domainId);

    Long getCollectorIdWithWorkGroupId(Long domainId);


    /**
     * Takes the request, the table handler and an existing criteria, and returns the OS criteria
     * as a Criteria.
     */
    Criteria getOSCriteria(ClientRequestHandler request, ClientTableDBRequestHandler tableHandler, Criteria criteria);
}
