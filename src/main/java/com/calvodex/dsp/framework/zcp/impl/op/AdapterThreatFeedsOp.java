/*
 * Exposes threat-feed operations as a thin pass-through. Category lookups, domain threat data, and
 * API-key reset and test-and-save go to ThreatManagementAPI. Token, feed version and activity time
 * come from ThreatUtils, and poll status from ThreatFeedPoll. Each method is a single static call
 * with arguments and results passed through unchanged, so exceptions and null returns come from
 * those classes.
 */
package com.calvodex.dsp.framework.zcp.impl.op;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.me.dsp.casb.op.component.threat.ThreatManagementAPI;
import com.me.dsp.casb.op.component.threat.data.ThreatFeedPoll;
import com.me.dsp.casb.op.component.threat.utils.ThreatUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterThreatFeedsOp extends AdapterThreatFeedsBase{
    
    @Override
    public String getStringForCategoryID(String value) {
        return ThreatManagementAPI.getStringForCategoryID(value);
    }

    @Override
    public JSONObject getThreatDataFor(String domain) {
        return ThreatManagementAPI.getThreatDataFor(domain);
    }

    @Override
    public JSONArray getCategoriesForCategoryIDs(String[] categoryIDs) {
        return ThreatManagementAPI.getCategoriesForCategoryIDs(categoryIDs);
    }
    
    
    @Override
    public void resetAPIKey() throws Exception {
        ThreatManagementAPI.resetAPIKey();
    }
    
    /**
     * Declared to throw Exception, so a failed key test or save propagates to the caller instead
     * of being handled here.
     */
    @Override
    public void testAndSaveAPIKey(String newValue) throws Exception {
        ThreatManagementAPI.testAndSaveAPIKey(newValue);
    }

    @Override
    public String getThreatAuthToken() {
        return ThreatUtils.getThreatAuthToken();
    }

    @Override
    public String getThreatFeedVersion() {
        return ThreatUtils.getThreatFeedVersion();
    }

    @Override
    public String getThreatActivityTime() {
        return ThreatUtils.getThreatActivityTime();
    }

    @Override
    public boolean isPollRunning() {
        return ThreatFeedPoll.isPollRunning();
    }
    
}
