/*
 * Returns alert profile details by passing the request parameters straight to
 * RestAlertUtils.getAlertProfiles, after logging them when present. Any exception is logged and
 * answered with an SR003 error carrying status 500. Failures here are therefore reported as server
 * errors, not as the 400 used by the alert search handlers.
 */
package com.calvodex.ela.webclient.rest.handlers.alert.meta;

import com.calvodex.ela.server.rest.utils.RestAlertUtils;
import com.calvodex.ela.webclient.rest.commons.OPRestUtils;
import com.calvodex.itsf.common.rest.handlers.BaseRequestHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestAlertProfileDetailsHandler extends BaseRequestHandler {
    private static final Logger LOGGER = Logger.getLogger(RestAlertProfileDetailsHandler.class.getName());
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built handler.
     */
    private static volatile RestAlertProfileDetailsHandler instance;

    public static RestAlertProfileDetailsHandler getInstance() {
        if (instance == null) {
            synchronized (RestAlertProfileDetailsHandler.class) {
                if (instance == null) {
                    instance = new RestAlertProfileDetailsHandler();
                }
            }
        }
        return instance;
    }

    @Override
    protected JSONObject doPost(final JSONObject params) {
        try {
            // This null check guards only the log line; null params are still passed on to
            // getAlertProfiles.
            if (params != null) {
                LOGGER.log(Level.INFO, "Request Params: " + params);
            }
            return RestAlertUtils.getAlertProfiles(params);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to get alert profiles " + e.getMessage(), e);
            JSONObject errorJson = OPRestUtils.newErrorResponse("SR003");
            // The status is added to the error JSON by hand, after newErrorResponse builds it from
            // the code alone.
            errorJson.put("status", 500);
            return errorJson;
        }
    }
}
