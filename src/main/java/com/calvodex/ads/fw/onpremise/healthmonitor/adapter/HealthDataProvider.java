package com.calvodex.ads.fw.onpremise.healthmonitor.adapter;

import java.util.List;

import org.json.JSONObject;

/**
 * Fetches the health of integrated products (configured as HEALTH_DATA_PROVIDER).
 */
public abstract class HealthDataProvider {

    /**
     * The health of each product, keyed by the product id as text: {"id": {"id": [component
     * health, ...]}}. A null list means every integrated product.
     */
    public abstract JSONObject fetchHealthData(List<Long> productList);
}
