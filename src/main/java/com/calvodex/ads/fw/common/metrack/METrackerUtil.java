package com.calvodex.ads.fw.common.metrack;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Hands module usage to the product's tracker adapter.
 */
public class METrackerUtil {

    private static final Logger LOGGER = Logger.getLogger(METrackerUtil.class.getName());

    /**
     * Records the details with the configured adapter (METRACKER_ADAPTER_IMPL); nothing is
     * recorded when none is configured. Failures are logged.
     */
    public static void updateDetailsInMETracker(METrackerAdapter.Modules module, JSONObject details) {
        Object adapter = ObjectFactory.getInstance().getImpl("METRACKER_ADAPTER_IMPL");
        if (adapter instanceof METrackerAdapter) {
            try {
                ((METrackerAdapter) adapter).updateDetailsInMETracker(module, details);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Usage of " + module + " could not be recorded", e);
            }
        }
    }
}
