package com.calvodex.logs.server.util;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.Arrays;

/**
 * Settings of the data lake for the current account.
 */
public class DataLakeCommonUtil {

    /** Whether the account is one of the comma separated ids of the INTERNAL_DATA_LAKE_BETA_USERS system value. */
    public boolean isDataLakeBetaUser() {
        String betaUsers = APMInsightCacheAPI.getSystemValue("INTERNAL_DATA_LAKE_BETA_USERS");
        return !StringUtils.isEmptyString(betaUsers)
                && Arrays.asList(StringUtils.getAsArrayFromCSV(betaUsers)).contains(String.valueOf(InsightUtilApi.getActualUserId()));
    }
}
