/*
 * Wraps the parent's processing with per-host time tracking in the shared HOST_DETAILS_TIME_MAP.
 * After the log is handled, the entry for its HOSTID gets lastScanTime set to now and lastMsgTime
 * raised to the log's TIME. The parent's result is returned unchanged, even for filtered logs or
 * when the map update fails.
 */
package com.calvodex.ela.server.logcollection.cloudsources.aws;

import com.calvodex.ela.server.logcollection.OnpremLogProcessor;
import com.calvodex.itsf.onpremise.cloudsources.HostDetailsTimeUpdater;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnpremSQSLogProcessor extends OnpremLogProcessor {
    private static final Logger LOGGER = Logger.getLogger(OnpremSQSLogProcessor.class.getName());

    @Override
    public boolean processLog(JSONObject log) {
        boolean result = super.processLog(log);
        try {
            JSONObject timeMap = HostDetailsTimeUpdater.HOST_DETAILS_TIME_MAP.get(log.getLong("HOSTID"));
            // First log for a host creates the entry with both times.
            if (timeMap == null) {
                timeMap = new JSONObject();
                timeMap.put("lastScanTime", System.currentTimeMillis());
                timeMap.put("lastMsgTime", log.getLong("TIME"));
                HostDetailsTimeUpdater.HOST_DETAILS_TIME_MAP.put(log.getLong("HOSTID"), timeMap);
                return result;
            }
            timeMap.put("lastScanTime", System.currentTimeMillis());
            // lastMsgTime only moves forward: a TIME of 900 against a stored 1000 leaves 1000.
            if (log.getLong("TIME") > timeMap.getLong("lastMsgTime")) {
                timeMap.put("lastMsgTime", log.getLong("TIME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating last scan and message time in hostDetailsTimeMap.", e);
        }
        return result;
    }
}
