package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

/**
 * getEventCount returns Object, so callers must cast the result to the type the implementation
 * produces.
 */
public interface LSEventsOverviewAdapter {

    /**
     * Get events overview of configured log sources
     * @param request
     * @return
     * @throws BaseStatusCode
     */
    Object getEventCount(ClientRequestHandler request) throws BaseStatusCode;
}
