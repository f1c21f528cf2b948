package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's part of the performance counters (PERFCOUNTER_PRODUCT_HANDLER_IMPL): which
 * categories run here and how readings are shown.
 */
public interface PerfCounterProductHandler {

    /**
     * {chartData} of the trend of the attribute (CPU_USAGE, MEMORY_USAGE) from
     * PerfCounterFetch.fetchAttributeTrend.
     */
    JSONObject convertTrendAttrToGraphJSON(JSONArray trend, String attrName);

    /**
     * The view of a reading from PerfCounterFetch.fetchCurrentAttribute.
     */
    JSONObject getCurrentAttrGraphJSON(JSONObject currentAttribute);

    /**
     * Whether the category mapping (CONFIG_CATEGORY_ID) is measured on this installation.
     */
    boolean checkIfScheduleAllowed(long configCategoryId);

    /**
     * Category descriptions in display order, or null for the stored order.
     */
    String[] getCategoryOrder();

    String getCategoryWidth(String displayName);

    /**
     * ALERT_MESSAGE and URL shown when the attribute runs high.
     */
    JSONObject getAlertJson(String attrName);
}
