package com.calvodex.apminsight.server.license;

/**
 * The licence check of the host, handed in with InsightUtilApi.init.
 */
public interface APMInsightLicenseHandler {
}
