/*
 * Caches each integrated product's health data in memory, keyed by product id, for up to five
 * minutes. Reads go through getProductHealthData, which fetches again when the entry is missing or
 * stale. fetch asks the provider about one product, extracts that product's part and stores it
 * with the fetch time; a failure is replaced by an empty list, so failures are cached as well. The
 * provider is looked up lazily under the instance lock and kept once found, shared by every caller
 * of the singleton.
 */
package com.calvodex.ads.fw.onpremise.healthmonitor.datastore;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.healthmonitor.adapter.HealthDataProvider;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.healthmonitor.MSSPHealthDataProviderImpl;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The last health data of each integrated product, fetched through the HealthDataProvider and
 * kept for a few minutes.
 */
public class HealthDataStore {

    private static final Logger LOGGER = Logger.getLogger(HealthDataStore.class.getName());

    public static final String PROVIDER_KEY = "HEALTH_DATA_PROVIDER";

    static final long MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final HealthDataStore INSTANCE = new HealthDataStore();

    /**
     * ConcurrentHashMap lets readers and fetchers on different threads use the cache without
     * holding the instance lock.
     */
    private final Map<Long, Entry> store = new ConcurrentHashMap<>();

    private HealthDataProvider provider;

    private static final class Entry {
        final JSONObject data;
        final long fetchedAt;

        Entry(JSONObject data, long fetchedAt) {
            this.data = data;
            this.fetchedAt = fetchedAt;
        }
    }

    HealthDataStore() {
    }

    public static HealthDataStore getInstance() {
        return INSTANCE;
    }

    synchronized void setProvider(HealthDataProvider provider) {
        this.provider = provider;
    }

    /**
     * Lookup order: first the HEALTH_DATA_PROVIDER implementation from ObjectFactory, then the
     * MSSP provider when the product runs as MSSP. If neither applies, the field stays null and
     * the lookup is tried again on the next call.
     */
    synchronized HealthDataProvider getProvider() {
        if (provider == null) {
            Object impl = ObjectFactory.getInstance().getImpl(PROVIDER_KEY);
            if (impl instanceof HealthDataProvider) {
                provider = (HealthDataProvider) impl;
            } else if (CommonUtil.isMSSP()) {
                provider = new MSSPHealthDataProviderImpl();
            }
        }
        return provider;
    }

    /**
     * A one-element array holding {"productId": [component health, ...]}; fetched when not held
     * or older than five minutes. The list is empty when no health could be fetched.
     */
    public JSONArray getProductHealthData(Long productId) {
        Entry entry = store.get(productId);
        // An entry exactly five minutes (300000 ms) old is still served; one millisecond more
        // triggers a fetch.
        if (entry == null || System.currentTimeMillis() - entry.fetchedAt > MAX_AGE_MILLIS) {
            entry = fetch(productId);
        }
        // The cached object is copied by reparsing its text, so callers can change the returned
        // JSON without touching the cache.
        return new JSONArray().put(new JSONObject(entry.data.toString()));
    }

    /**
     * Fetches the product's health again, e.g. after its license changed.
     */
    public void repopulateProductHealthData(long productId) {
        fetch(productId);
    }

    private Entry fetch(Long productId) {
        String key = String.valueOf(productId);
        JSONObject data = null;
        HealthDataProvider healthDataProvider = getProvider();
        if (healthDataProvider != null) {
            try {
                JSONObject fetched = healthDataProvider.fetchHealthData(Collections.singletonList(productId));
                // The provider answers {"id": {"id": [...]}}. The outer key picks out this
                // product's object, and that object is what gets cached.
                data = fetched == null ? null : fetched.optJSONObject(key);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Health data of product " + productId + " could not be fetched", e);
            }
        } else {
            LOGGER.log(Level.WARNING, "No health data provider configured");
        }
        // A missing answer, a failed call or an object without the product key becomes {"id": []}.
        // It is stored with the current time, so a failing product is not asked again for five
        // minutes.
        if (data == null || !data.has(key)) {
            data = new JSONObject().put(key, new JSONArray());
        }
        Entry entry = new Entry(data, System.currentTimeMillis());
        store.put(productId, entry);
        return entry;
    }
}
