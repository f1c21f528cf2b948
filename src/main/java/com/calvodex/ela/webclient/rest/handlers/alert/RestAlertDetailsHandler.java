/*
 * Serves a synchronous alert search over the alert index and returns the result as JSON. A request
 * carrying a "cursor" value continues an earlier scroll search. Any other request is converted
 * from the REST shape to an internal query, turned into search parameters and a query builder,
 * run, and then recorded with a usage tracker entry. An exception on either path becomes a 400
 * error response with code ER006 instead of propagating.
 */
package com.calvodex.ela.webclient.rest.handlers.alert;

import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.rest.utils.RestAlertUtils;
import com.calvodex.ela.webclient.rest.commons.OPRestUtils;
import com.calvodex.ela.webclient.rest.commons.RestAlertRequestUtils;
import com.calvodex.ela.webclient.rest.handlers.RestSearchHandler;
import com.calvodex.itsf.common.rest.handlers.BaseRequestHandler;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONObject;

public class RestAlertDetailsHandler extends BaseRequestHandler {
    private static final Logger LOGGER = Logger.getLogger(RestAlertDetailsHandler.class.getName());
    /**
     * Marked volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed handler.
     */
    private static volatile RestAlertDetailsHandler instance;

    /**
     * Lazily creates one shared handler. The second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static RestAlertDetailsHandler getInstance() {
        if (instance == null) {
            synchronized (RestAlertDetailsHandler.class) {
                if (instance == null) {
                    instance = new RestAlertDetailsHandler();
                }
            }
        }
        return instance;
    }

    @Override
    protected JSONObject doPost(final JSONObject params) {
        if (params != null) {
            LOGGER.log(Level.INFO, "Request Params: " + params);
        }
        try {
            // optString with a null default makes an absent cursor yield null, which selects the
            // fresh-query branch below.
            String scrollID = params.optString("cursor", null);
            if (scrollID != null) {
                LOGGER.info("Executing Scroll Search with scroll ID : " + scrollID);
                return RestSearchHandler.handleSyncScrollRequest(scrollID, DAEUtils.IndexType.ALERTINDEX);
            } else {
                // The internal query has to be built first, because both the search parameters and
                // the query builder are derived from it.
                final JSONObject handledAlertReqJson = RestAlertRequestUtils.convertRestQueryToInternalQuery(params);
                LOGGER.log(Level.INFO, "Converted Internal Query is: " + handledAlertReqJson);
                final SearchQueryParams queryParams = RestAlertRequestUtils.getQueryParams(handledAlertReqJson);
                final QueryBuilder query = RestAlertRequestUtils.getAlertQuery(queryParams, handledAlertReqJson);
                JSONObject responseJSON = RestSearchHandler.handleSyncRequest(queryParams, query, DAEUtils.IndexType.ALERTINDEX);
                // The tracker entry is written only after the search returns without throwing. The
                // scroll branch writes no entry.
                RestAlertUtils.addAlertAPIMETrackerEntry("ALERT_API_SYNC_DATA");
                return responseJSON;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Query is not valid: [" + e.getMessage() + "]", e);
            // Failures from conversion, from query building and from the search itself all end
            // here, so a failed search is also reported as a 400 "Failed to build query".
            return OPRestUtils.generateErrorResponse("ER006", 400, e, "Failed to build query");
        }
    }

}
