package com.calvodex.apminsight.common.logging;

import java.util.logging.Logger;

/**
 * The server-side logger for data processing, and the client logger for actions taken on behalf
 * of users (deletions, audits).
 */
public class APMInsightLogger {

    private static final Logger LOGGER = Logger.getLogger("com.calvodex.apminsight");
    private static final Logger CLIENT_LOGGER = Logger.getLogger("com.calvodex.apminsight.client");

    public static Logger getLogger() {
        return LOGGER;
    }

    public static Logger getClientLogger() {
        return CLIENT_LOGGER;
    }
}
