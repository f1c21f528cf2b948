/*
 * Starts an asynchronous alert search over the alert index. It follows the same chain as the
 * synchronous handler: the REST query becomes an internal query, then search parameters and a
 * query builder. The result goes to the async search handler, and an ALERT_API_ASYNC_DATA tracker
 * entry is recorded. Cursor continuation is refused up front with an ER003 response of status 400.
 * Any exception while building or submitting the search becomes an ER006 response of status 400.
 */
package com.calvodex.ela.webclient.rest.handlers.alert;

import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.rest.utils.RestAlertUtils;
import com.calvodex.ela.webclient.rest.commons.OPRestUtils;
import com.calvodex.ela.webclient.rest.commons.RestAlertRequestUtils;
import com.calvodex.ela.webclient.rest.handlers.RestAsyncSearchHandler;
import com.calvodex.itsf.common.rest.handlers.BaseRequestHandler;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONObject;

public class RestAsyncAlertDetailsHandler extends BaseRequestHandler {
    private static final Logger LOGGER = Logger.getLogger(RestAsyncAlertDetailsHandler.class.getName());
    private static volatile RestAsyncAlertDetailsHandler instance;

    public static RestAsyncAlertDetailsHandler getInstance() {
        if (instance == null) {
            synchronized (RestAsyncAlertDetailsHandler.class) {
                if (instance == null) {
                    instance = new RestAsyncAlertDetailsHandler();
                }
            }
        }
        return instance;
    }

    @Override
    protected JSONObject doPost(final JSONObject params) {
        // Only the presence of the key is checked, so any cursor value, even an empty one, is
        // rejected before any query work.
        if (params.has("cursor")) {
            // The 400 status is put on the error JSON by hand here, whereas the ER006 path passes
            // it to generateErrorResponse.
            JSONObject errorJson = OPRestUtils.newErrorResponse("ER003");
            errorJson.put("status", 400);
            return errorJson;
        }
        try {
            final JSONObject handledAlertReqJson = RestAlertRequestUtils.convertRestQueryToInternalQuery(params);
            LOGGER.log(Level.INFO, "Converted Internal Query is: " + handledAlertReqJson);
            final SearchQueryParams queryParams = RestAlertRequestUtils.getQueryParams(handledAlertReqJson);
            final QueryBuilder query = RestAlertRequestUtils.getAlertQuery(queryParams, handledAlertReqJson);
            JSONObject responseJSON = RestAsyncSearchHandler.handleAsyncRequest(queryParams, query, DAEUtils.IndexType.ALERTINDEX);
            // Reached only when handleAsyncRequest returns without throwing, so a failed
            // submission records no tracker entry.
            RestAlertUtils.addAlertAPIMETrackerEntry("ALERT_API_ASYNC_DATA");
            return responseJSON;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Query is not valid: [" + e.getMessage() + "]", e);
            return OPRestUtils.generateErrorResponse("ER006", 400, e, "Failed to build query");
        }
    }
}
