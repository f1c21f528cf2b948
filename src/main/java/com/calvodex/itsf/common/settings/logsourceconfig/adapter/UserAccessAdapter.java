package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

/**
 * All four methods declare BaseStatusCode, so callers must catch it. Device and group criteria use
 * separate methods. The combined form takes the device, group and domain ID column names as
 * Strings.
 */
public interface UserAccessAdapter {

    /**
     * Get default admin user ID
     * @return Long
     */
    Long getDefaultAdminUserID() throws BaseStatusCode;

    /**
     * Initiate query and get criteria for authorised resource IDs.
     * @param request {@link ClientRequestHandler}
     * @param tableRequest {@link ClientTableDBRequestHandler}
     * @param deviceCol ID column which denotes device
     * @param groupCol
     * @param domainIdColumn
     * @return {@link Criteria}
     */
    public Criteria getDeviceOrGroupCriteria(ClientRequestHandler request, ClientTableDBRequestHandler tableRequest, String deviceCol, String groupCol, String domainIdColumn) throws BaseStatusCode ;

    /**
     * Get authorised resource IDs
     * @param request
     * @param tableRequest
     * @return
     * @throws BaseStatusCode
     */
    Criteria getDeviceCriteria(ClientRequestHandler request, ClientTableDBRequestHandler tableRequest) throws BaseStatusCode;


    /**
     * Get authorised group IDs
     * @param request
     * @param tableRequest
     * @return
     */
    public Criteria getGroupCriteria(ClientRequestHandler request, ClientTableDBRequestHandler tableRequest) throws BaseStatusCode;
}
