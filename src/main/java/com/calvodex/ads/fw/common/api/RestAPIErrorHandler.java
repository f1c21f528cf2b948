package com.calvodex.ads.fw.common.api;

import java.util.Properties;

/**
 * Turns the error code of a failed REST call into its status: SEVERITY, STATUS_MESSAGE (a
 * resource key or text) and ERROR_CODE; null for a code it does not know.
 */
public interface RestAPIErrorHandler {

    Properties getErrorProperties(String errorCode);

    /**
     * As {@link #getErrorProperties(String)}, with the parameters of the call.
     */
    Properties getErrorProperties(String errorCode, Properties params);
}
