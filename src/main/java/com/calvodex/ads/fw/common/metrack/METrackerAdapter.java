package com.calvodex.ads.fw.common.metrack;

import org.json.JSONObject;

/**
 * Records the usage of the framework's modules in the product's usage tracker; configured under
 * the ObjectFactory key METRACKER_ADAPTER_IMPL.
 */
public interface METrackerAdapter {

    /**
     * The modules whose usage is recorded.
     */
    enum Modules {
        COMPLIANCE,
        INCIDENT_WORKBENCH,
        GLOBAL_SEARCH
    }

    void updateDetailsInMETracker(Modules module, JSONObject details);
}
