package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.categories;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A category of performance counters: the processes of one part of the product (its server, the
 * database, ...), found by the executable getFileName() under getLocation(). Its implementation
 * class is the CATEGORY_IMPLEMENTATION of its FwPerfCounterCategories row.
 */
public interface PerfCounterBase {

    String getFileName();

    String getLocation();

    String getAdditionalOptions();

    String getCatDescription();

    /**
     * Measures the attribute of the category, stores it for the time and gives the reading
     * (ATTR_INFO).
     */
    JSONObject calcAndStore(long time, long catAttributeId, long confCategoryId);

    /**
     * ADDITIONAL_OPTIONS and CATEGORY_DESCRIPTION.
     */
    JSONObject getCategoryInfo();

    /**
     * getCategoryInfo() with the current reading as ATTR_INFO.
     */
    JSONObject fetchCurrent(long catAttributeId, long confCategoryId);

    /**
     * The stored readings between the two times, as chart points.
     */
    JSONArray fetchTrend(long catAttributeId, long confCategoryId, long[] startAndEndTime);
}
