/*
 * Recommends RAM as 4, 6 or 8 from the supplied logUnitInK value.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.recommendation;

import java.util.HashMap;

import org.json.JSONObject;

class MemoryRecommender extends BaseResourceRecommender {

    MemoryRecommender(HashMap<String, Long> params) {
        super(params);
    }

    @Override
    public JSONObject getRecommendation() {
        int elaRam = 4;
        // The key must be present; for example, 7 falls in the middle band and gives 6, while 12
        // still gives 6.
        if (resParams.get("logUnitInK") > 12)
            elaRam = 8;
        else if (resParams.get("logUnitInK") > 5)
            elaRam = 6;
        return new JSONObject().put("RECOMMENDATION",elaRam);
    }
}
