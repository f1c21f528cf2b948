/*
 * Supplies product-specific search limits, field and log-type checks, and response formatting, all
 * chosen by each product.
 */
package com.calvodex.ads.fw.common.search.adapters;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's search settings (SEARCH_PRODUCT_CUSTOMIZATION_IMPL).
 */
public interface SearchCustomizationAdapter {

    /**
     * SearchExportData uses this value as the total row cap of one export and ends the export when
     * it is reached.
     */
    long getNumOFEntriesToBeExported() throws Exception;

    String getRowsPerPage() throws Exception;

    Long getTopNRowsRange() throws Exception;

    boolean isViewField(String fieldName) throws Exception;

    boolean showLogtype(String logTypeName) throws Exception;

    void formatSearchResponse(JSONArray logFieldsArray, JSONObject log) throws Exception;
}
