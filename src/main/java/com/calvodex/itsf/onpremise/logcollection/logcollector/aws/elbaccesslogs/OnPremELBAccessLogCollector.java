/*
 * Adjusts events from the shared classic load balancer access log collector for on-premise
 * storage. After the superclass fills an event, several suffixed fields are copied to the plain
 * names used here. The event is then tagged with the collection configuration ID as its source.
 */
package com.calvodex.itsf.onpremise.logcollection.logcollector.aws.elbaccesslogs;

import com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.clb.CLBAccessLogCollector;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OnPremELBAccessLogCollector extends CLBAccessLogCollector {
    private static final Logger LOGGER = Logger.getLogger(OnPremELBAccessLogCollector.class.getName());

    @Override
    public void addAWSELBALFields(JSONObject eventJson) {
        super.addAWSELBALFields(eventJson);
        addAdditionalFields(eventJson);
        // parseLong throws NumberFormatException when collectionConfigId is null or not numeric.
        JSONUtil.putOpt(eventJson, "SOURCE_ID", Long.valueOf(Long.parseLong(this.collectionConfigId)));
    }

    /**
     * Public and static so that the S3 access log collector applies the same mapping. Each target
     * gets optString of its source, so a missing source yields an empty string rather than an
     * absent key. For example, HTTPSTATUS 200 gives sc_status "200".
     */
    public static void addAdditionalFields(JSONObject eventJson) {
        try {
            eventJson.put("sc_status", eventJson.optString("HTTPSTATUS"));
            eventJson.put("RECEIVED_BYTES", eventJson.optString("RECEIVED_BYTES_I"));
            eventJson.put("SENT_BYTES", eventJson.optString("SENT_BYTES_I"));
            eventJson.put("PORT", eventJson.optString("PORT_I"));
            eventJson.put("TIME_TAKEN", eventJson.optString("TIMETAKEN_I"));
            eventJson.put("SIZE", eventJson.optString("SIZE_I"));
        } catch (JSONException ex) {
            LOGGER.warning("Error occurred while adding additional fields : " + ex.getMessage());
        }
    }
}
