/*
 * Builds JSON error bodies for the REST API from short error codes. A code is mapped to an i18n
 * key, and buildErrorResponse looks up the localized text in the I18N bundle, then puts it next to
 * the code under ERROR and ERROR_DESCRIPTION. RestUtils calls this to make its error responses.
 */
package com.calvodex.itsf.common.rest.commons;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestAPIErrorHandler {
    private static final Logger LOGGER = Logger.getLogger(RestAPIErrorHandler.class.getName());

    public static final String SERVER_ERROR                     = "ER002";
    public static final String INVALID_PARAMETERS               = "ER003";
    public static final String INVALID_TO_FROM                  = "ER004";
    public static final String REQUIRED_PARAMS_MISSING          = "ER005";
    public static final String INVALID_QUERY                    = "ER006";
    public static final String NO_HITS_FOUND                    = "ER007";
    public static final String SEARCH_REQUEST_FAILED            = "ER008";

    /**
     * Returns null for a code that is not one of the constants, and a null code makes the string
     * switch throw NullPointerException.
     */
    public JSONObject getErrorResponse(String code) {
        String desc;

        switch (code) {
            case SERVER_ERROR:
                desc = "its.restapi.common.error.server_error";
                break;

            case INVALID_PARAMETERS:
                desc = "its.restapi.common.error.invalid_parameters";
                break;

            case INVALID_TO_FROM:
                desc = "its.restapi.search.error.invalid_to_from";
                break;

            case REQUIRED_PARAMS_MISSING:
                desc = "its.restapi.search.error.required_params_missing";
                break;

            case NO_HITS_FOUND:
                desc = "its.restapi.search.error.no_hits_found";
                break;

            case INVALID_QUERY:
                desc = "its.restapi.search.error.invalid_query";
                break;

            case SEARCH_REQUEST_FAILED:
                desc = "its.restapi.search.error.search_query_failed";
                break;

            default:
                return null;
        }
        // Goes through the two-argument overload, so that overload's result is returned for every
        // known code.
        return getErrorResponse(code, desc);
    }

    public JSONObject getErrorResponse(String code, String description) {
        return buildErrorResponse(code, description);
    }

    /**
     * Failures are logged, not thrown; if the bundle lookup fails, the object comes back holding
     * only ERROR, or nothing if that put failed too.
     */
    public static JSONObject buildErrorResponse(String code, String description) {
        JSONObject error = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            error.put("ERROR", code);
            error.put("ERROR_DESCRIPTION", rb.getString(description));
        }catch(Exception ex) {
            LOGGER.log(Level.SEVERE,"Unable to format error response for given code. ",ex);
        }
        return error;
    }
}
