package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.server.APMInsightCacheAPI;

/**
 * The kinds of monitored resource. Each knows the cache entries kept per resource of its kind, so
 * they can be dropped when the resource changes or goes.
 */
public enum ResourceType {
    APPLICATION("APMINSIGHT_APPLICATION", "Application", "app",
            "DBOPERATION_INFO_MAP_NAME_VS_ID", "EXCEPTION_INFO_MAP_NAME_VS_ID", "APP_PARAMETER_INFO_MAP_NAME_VS_ID",
            "APPPARAMID_VS_KEYPARAMID", "AVAILABLE_PARTITION_MAP", "INSIGHT_APP_CT",
            "APM_HOURLY_ARCHIVING_LAST_DC_TIME", "APM_DAILY_ARCHIVING_LAST_DC_TIME"),
    INSTANCE("APMINSIGHT_INSTANCE", "Instance", "ins",
            "INSIGHT_INS_CT", "AGENT_LAST_COMMUNICATION_TIME"),
    TRANSACTION("APMINSIGHT_TRANSACTION", "Transaction", "txn",
            "TRANSACTION_INFO_MAP_NAME_VS_ID", "TRANSACTION_INFO_MAP_ID_VS_OBJECT"),
    BG_TRANSACTION("APMINSIGHT_BG_TRANSACTION", "Background Transaction", "bgtxn",
            "BG_TRANSACTION_INFO_MAP_NAME_VS_ID", "BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT"),
    COMPONENT("APMINSIGHT_COMPONENT", "Component", "comp",
            "APPLICATION_COMP_LIST_NAME_VS_OBJECT"),
    SERVERLESS("APMINSIGHT_SERVERLESS", "Serverless Application", "serverless");

    private final String name;
    private final String displayName;
    private final String shortName;
    private final String[] cacheKeys;

    private ResourceType(String name, String displayName, String shortName, String... cacheKeys) {
        this.name = name;
        this.displayName = displayName;
        this.shortName = shortName;
        this.cacheKeys = cacheKeys;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortName() {
        return shortName;
    }

    /** Drops the cache entries of this kind kept for the resource with this id. */
    public void removeRelevantCacheKeys(Long id) {
        for (String cacheKey : cacheKeys) {
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(cacheKey, id));
        }
    }
}
