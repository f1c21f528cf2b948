/*
 * Routes METracker usage details to a per-feature handler based on the module they belong to.
 * Compliance and global search pass the whole JSON on, while incident workbench records only its
 * action name.
 */
package com.calvodex.ela.server.common.metrack;

import com.adventnet.sa.server.METrackerUtil;
import com.calvodex.ads.fw.common.metrack.METrackerAdapter;
import com.calvodex.ela.server.compliance.util.ComplianceUtil;
import com.calvodex.ela.server.globalsearch.GlobalSearchHandler;

import org.json.JSONObject;

public class ELAMeTrackHandler implements METrackerAdapter{
    
    /**
     * Key read from the details JSON in the incident workbench case to get the action to record.
     */
    public static final String ACTION_NAME = "ACTION_NAME";

    @Override
    public void updateDetailsInMETracker(Modules module ,JSONObject details) {
        // Any module without a case here leaves the switch without recording anything.
        switch(module){
            case COMPLIANCE:
                ComplianceUtil.meTrackerDataUpdate(details);
                return;
            case INCIDENT_WORKBENCH:
                // optString yields an empty string when ACTION_NAME is absent, so an entry is
                // still added with an empty action.
                METrackerUtil.getInstance().addMETrackerEntryInELAActionsTable(details.optString(ACTION_NAME));
                return;
            case GLOBAL_SEARCH:
                GlobalSearchHandler.meTrackerDataUpdate(details);
                return;
        }
    }
}
