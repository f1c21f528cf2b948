/*
 * Counts usage clicks for the endpoint module's features. For each request it takes the request's
 * URL, looks for the module's feature whose URL equals it exactly and records one click for that
 * feature.
 */
package com.managenegine.datasecurityplus.endpoint.object.metracker;

import com.calvodex.dsp.framework.component.metracker.DspMeTrackerManager;
import com.calvodex.dsp.framework.objects.metracker.DspMeTracker;
import com.calvodex.dsp.framework.objects.metracker.DspMeTrackerClickObject;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;

import javax.servlet.http.HttpServletRequest;

/**
 * Usage clicks of the endpoint module: a request counts for the module's feature whose URL it is.
 */
public class EndpointMETracker implements DspMeTracker {

    private static volatile EndpointMETracker instance;

    public static EndpointMETracker getInstance() {
        if (instance == null) {
            synchronized (EndpointMETracker.class) {
                if (instance == null) {
                    instance = new EndpointMETracker();
                }
            }
        }
        return instance;
    }

    @Override
    public void updateUrlsWithParams(HttpServletRequest request) throws Exception {
        String url = DspMeTrackerManager.getURLString(request);
        // Requests with no URL string are not counted.
        if (url == null) {
            return;
        }
        for (DspMeTrackerClickObject feature : DspMeTrackerManager.getInstance().getFeatureObject(EndpointConstants.MODULE_ID, null)) {
            // The match is exact and case-sensitive; URLs that differ in any character count for
            // no feature.
            if (url.equals(feature.getUrl())) {
                DspMeTrackerManager.getInstance().updateUrlClickBasedOnParams(EndpointConstants.MODULE_ID, feature.getFeatureID());
                // Only the first matching feature is counted, so a request adds at most one click.
                return;
            }
        }
    }
}
