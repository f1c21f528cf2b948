package com.calvodex.apminsight.server.attributes;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightCacheAPI;

/**
 * The state kept for the monitors that watch single items, such as key transactions and key
 * parameters.
 */
public class AttributeAndThresholdAPI {

    /** Records that the agent reported on the monitor at this time; an earlier time is ignored. */
    public static synchronized void updateAgentCommunicationTime(long monitorId, long communicationTime) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", monitorId);
        if (communicationTime > StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey))) {
            APMInsightCacheAPI.addToCache(cacheKey, communicationTime);
        }
    }
}
