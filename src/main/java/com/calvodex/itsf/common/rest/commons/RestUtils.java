/*
 * Holds the REST request key names and helpers that turn an error code into a JSON error body
 * carrying a status and either the missing parameter or a context detail. The static
 * generateErrorResponse gets a base body from RestAPIErrorHandler and then fills it in through the
 * instance method.
 */
package com.calvodex.itsf.common.rest.commons;

import com.calvodex.itsf.common.rest.exceptions.ParamMissingException;

import org.json.JSONObject;

public class RestUtils {

    /**
     * Mostly keys read from incoming requests; DETAIL and REQUIRED are keys written into error
     * bodies.
     */
    public static class RestRequestConstants {
        public static final String QUERY        = "query";
        public static final String START_TIME   = "start_time";
        public static final String END_TIME     = "end_time";
        public static final String FROM         = "from";
        public static final String TO           = "to";
        public static final String GROUPS       = "groups";
        public static final String LOGTYPE      = "logtype";
        public static final String HOSTS        = "hosts";
        public static final String START_FROM   = "start_from";
        public static final String LIMIT        = "limit";
        public static final String REQUEST_ID   = "request_id";
        public static final String PAGE_NO      = "page_no";
        public static final String STATUS       = "status";
        public static final String DETAIL       = "ERROR_DETAIL";
        public static final String REQUIRED     = "REQUIRED";
    }


    public static JSONObject newErrorResponse(String code) {
        return new RestAPIErrorHandler().getErrorResponse(code);
    }

    /**
     * The code must be known to RestAPIErrorHandler; otherwise the base body is null and the
     * instance method fails when it writes to it.
     */
    public static JSONObject generateErrorResponse(String errorCode, int status, Throwable e, String context) {
        return new RestUtils().generateErrorResponse(newErrorResponse(errorCode), status, e, context);
    }

    /**
     * Changes and returns the given object rather than a copy.
     */
    public JSONObject generateErrorResponse(JSONObject errorResponse, int status, Throwable e, String context) {
        errorResponse.put(RestRequestConstants.STATUS, status);
        // For a missing parameter the exception message goes under REQUIRED and context is
        // dropped; every other error gets context under ERROR_DETAIL.
        if(e instanceof ParamMissingException) {
            errorResponse.put(RestRequestConstants.REQUIRED, e.getMessage());
        }
        else {
            errorResponse.put(RestRequestConstants.DETAIL, context);
        }

        return errorResponse;
    }
}
