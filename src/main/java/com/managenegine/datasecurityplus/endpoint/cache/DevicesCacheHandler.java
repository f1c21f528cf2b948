package com.managenegine.datasecurityplus.endpoint.cache;

import com.managenegine.datasecurityplus.endpoint.modules.agent.EndpointConfigurationHandler;

import java.util.HashSet;

/**
 * The configuration built for each endpoint's agent is kept until the settings it comes from
 * change; the endpoints named here get theirs built again.
 */
public class DevicesCacheHandler {

    public static void updateDevicesCache(HashSet<Long> endpointIds) {
        if (endpointIds != null) {
            for (Long endpointId : endpointIds) {
                EndpointConfigurationHandler.getInstance().invalidate(endpointId);
            }
        }
    }
}
