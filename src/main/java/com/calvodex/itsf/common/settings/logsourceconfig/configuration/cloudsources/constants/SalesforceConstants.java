/*
 * Holds the Salesforce query path pinned to API v54.0, the Bearer scheme name and a 15-character
 * ID limit.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.constants;

public class SalesforceConstants {

    public static final String QUERY_SUBDIRECTORY = "/services/data/v54.0/query";
    public static final String BEARER_AUTH_TYPE = "Bearer";

    public static final int SALESFORCE_ID_LIMIT = 15;
}
