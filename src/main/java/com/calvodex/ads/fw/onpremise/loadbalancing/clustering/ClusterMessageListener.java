package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import java.util.Map;

/**
 * A product's handler of cluster messages; the value returned goes back to the sender as
 * RESPONSE_DATA.
 */
public interface ClusterMessageListener {

    Object onMessage(String messageType, Map<String, Object> messageContent);
}
