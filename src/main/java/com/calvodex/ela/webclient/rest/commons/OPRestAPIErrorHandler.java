/*
 * Extends the shared REST error handler with the search-specific codes SR001 to SR007.
 * getErrorResponse first asks the parent. Only when the parent has no response for the code is the
 * code mapped here to a resource-bundle key, which goes back to the parent to build the JSON.
 */
package com.calvodex.ela.webclient.rest.commons;

import com.calvodex.itsf.common.rest.commons.RestAPIErrorHandler;

import org.json.JSONObject;

public class OPRestAPIErrorHandler extends RestAPIErrorHandler {

    /**
     * Each code maps to exactly one ela.restapi.search.error bundle key in getErrorResponse.
     */
    public static final String REQUEST_REJECTED="SR001";
    public static final String CURSOR_NOT_VALID="SR002";
    public static final String UNEXPECTED_ERROR="SR003";
    public static final String SEARCH_BEYOND_ARCHIVE_RETENTION="SR004";
    public static final String CURSOR_AND_QUERY_NOT_ALLOWED_TOGETHER="SR005";
    public static final String REQUEST_ID_NOT_FOUND="SR006";
    public static final String QUEUE_FULL="SR007";

    @Override
    public JSONObject getErrorResponse(String code) {
        JSONObject error=super.getErrorResponse(code);
        // A non-null parent response takes precedence, so a parent code with the same value would
        // shadow the mapping below.
        if (error != null) {
            return error;
        }
        String desc = null;
        switch(code){
            case REQUEST_REJECTED:
                desc="ela.restapi.search.error.request_rejected";
                break;
            case CURSOR_NOT_VALID:
                desc="ela.restapi.search.error.cursor_not_valid";
                break;
            case UNEXPECTED_ERROR:
                desc="ela.restapi.search.error.unexpected_error";
                break;
            case SEARCH_BEYOND_ARCHIVE_RETENTION:
                desc="ela.restapi.search.error.sync_search_beyond_archive_retention";
                break;
            case CURSOR_AND_QUERY_NOT_ALLOWED_TOGETHER:
                desc="ela.restapi.search.error.cursor_and_query_not_allowed_together";
                break;
            case REQUEST_ID_NOT_FOUND:
                desc="ela.restapi.search.error.request_id_not_found";
                break;
            case QUEUE_FULL:
                desc="ela.restapi.search.error.queue.full";
                break;
            default:
                // An unknown code leaves desc null, and the parent's two-argument method then
                // builds the response with a null description.
                break;
        }
        return super.getErrorResponse(code,desc);
    }
}
