/*
 * Maps the eight error codes that REST calls carry as ServletException messages to a status
 * holding a severity, a message key and the code. An unknown code gets null, which callers can use
 * to fall back to another handler.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;

import java.util.Properties;

/**
 * The framework's statuses of the error codes of REST calls (see {@link RestAPI}).
 */
public class RestAPIErrorHandlerImpl implements RestAPIErrorHandler {

    public static final String NO_PRODUCT_CONFIGURED = "00000001";
    public static final String SERVICE_UNAVAILABLE = "00000002";
    public static final String HSKEY_AUTH_FAILED = "00000003";
    public static final String NO_USER_FOUND = "00000004";
    public static final String NO_DOMAIN_ACCESS = "00000005";
    public static final String API_NOT_FOUND = "00000006";
    public static final String INVALID_PARAMS = "00000007";
    public static final String USER_NOT_AUTH = "00000008";

    /**
     * Each pair holds a code and its message key. Lookups scan the pairs in order, so a code
     * listed twice would resolve to its first entry.
     */
    private static final String[][] MESSAGES = {
        {NO_PRODUCT_CONFIGURED, "ads.restapi.error.no_product_configured"},
        {SERVICE_UNAVAILABLE, "ads.restapi.error.service_unavailable"},
        {HSKEY_AUTH_FAILED, "ads.restapi.error.hskey_auth_failed"},
        {NO_USER_FOUND, "ads.restapi.error.no_user_found"},
        {NO_DOMAIN_ACCESS, "ads.restapi.error.no_domain_access"},
        {API_NOT_FOUND, "ads.restapi.error.api_not_found"},
        {INVALID_PARAMS, "ads.restapi.error.invalid_params"},
        {USER_NOT_AUTH, "ads.restapi.error.user_not_authorized"}};

    @Override
    public Properties getErrorProperties(String errorCode) {
        // The two-argument form does not use params, so both calls give the same result.
        return getErrorProperties(errorCode, null);
    }

    /**
     * {SEVERITY, STATUS_MESSAGE, ERROR_CODE} of the code; null for any other code.
     */
    @Override
    public Properties getErrorProperties(String errorCode, Properties params) {
        // The comparison starts from the stored code, so a null errorCode matches nothing and
        // yields null instead of throwing.
        for (String[] message : MESSAGES) {
            if (message[0].equals(errorCode)) {
                Properties status = new Properties();
                // Every known code is reported as SEVERE.
                status.put("SEVERITY", "SEVERE");
                status.put("STATUS_MESSAGE", message[1]);
                status.put("ERROR_CODE", errorCode);
                return status;
            }
        }
        return null;
    }
}
