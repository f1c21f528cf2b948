package com.calvodex.dsp.framework.objects.agent;

import org.json.JSONObject;

/**
 * Supplies sync details for one customer as JSON.
 */
public interface SyncConfiguration {

    JSONObject getSyncDetails(Long customerId) throws Exception;
}
