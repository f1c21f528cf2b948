/*
 * Reads the proxy configuration tables through CommonUtil's persistence and starts one Membrane
 * HttpRouter per enabled ReverseProxyConfig row via ReverseProxyProvider, keeping each in ROUTERS
 * by CONFIG_ID. Each proxy gets its config row and its product rows as JSON, with a missing HOST
 * or PORT filled from the product's registered URL. Starting and stopping are synchronized, and
 * every start first stops the routers already held.
 */
package com.calvodex.ads.fw.reverseproxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.predic8.membrane.core.HttpRouter;

/**
 * The reverse proxies (forwarding servers) of the installation: ReverseProxyConfig rows
 * (CONFIG_ID, IS_CONTEXT_BASED, IS_ENABLED, PROTOCOL, PORT) with the products behind each in
 * ReverseProxyConfigVsProduct (CONFIG_ID, PRODUCT_ID, IS_ENABLED, CONTEXT and, when the product is
 * not reached at its registered URL, PROTOCOL, HOST, PORT). There is at most one context-based
 * proxy.
 */
public class ReverseProxyHandler {

    private static final Logger LOGGER = Logger.getLogger(ReverseProxyHandler.class.getName());

    public static final String CONFIG_TABLE = "ReverseProxyConfig";
    public static final String PRODUCT_TABLE = "ReverseProxyConfigVsProduct";

    /** Returned by getContextBasedConfigId when there is no context-based proxy. */
    public static final Long NO_CONFIG = -1L;

    /**
     * Routers started by startAllEnabledServers, keyed by CONFIG_ID; stopAllServers empties it.
     */
    private static final Map<Long, HttpRouter> ROUTERS = new ConcurrentHashMap<>();

    /**
     * The CONFIG_ID of the context-based proxy, or NO_CONFIG (-1).
     */
    public static Long getContextBasedConfigId() {
        try {
            DataObject configDO = CommonUtil.getPersistence().get(CONFIG_TABLE,
                    new Criteria(Column.getColumn(CONFIG_TABLE, "IS_CONTEXT_BASED"), Boolean.TRUE, QueryConstants.EQUAL));
            // With several context-based rows the first one is taken; with none, or on a read
            // error, the answer is NO_CONFIG.
            Row row = configDO.getFirstRow(CONFIG_TABLE);
            return row == null ? NO_CONFIG : (Long) row.get("CONFIG_ID");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Context-based reverse proxy not read", e);
            return NO_CONFIG;
        }
    }

    /**
     * (Re)starts every enabled proxy; one that fails to start is logged and the rest still start.
     */
    public static synchronized void startAllEnabledServers() {
        // Stopping first turns every call into a restart, so routers of configs now disabled or
        // removed are shut down and not left in ROUTERS.
        stopAllServers();
        try {
            DataObject configDO = CommonUtil.getPersistence().get(CONFIG_TABLE,
                    new Criteria(Column.getColumn(CONFIG_TABLE, "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
            Iterator<?> configs = configDO.getRows(CONFIG_TABLE);
            while (configs.hasNext()) {
                Row config = (Row) configs.next();
                Long configId = (Long) config.get("CONFIG_ID");
                try {
                    // Each config is started in its own try, so one failure is logged and the loop
                    // goes on; a failed config gets no ROUTERS entry.
                    ROUTERS.put(configId, ReverseProxyProvider.startProxy(toJSON(config), getProducts(configId)));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Reverse proxy " + configId + " not started", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Reverse proxies not read", e);
        }
    }

    public static synchronized void stopAllServers() {
        for (Map.Entry<Long, HttpRouter> entry : ROUTERS.entrySet()) {
            try {
                // Only running routers are shut down; a failed shutdown is logged and the map is
                // cleared anyway.
                if (entry.getValue().isRunning()) {
                    entry.getValue().shutdown();
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Reverse proxy " + entry.getKey() + " not stopped", e);
            }
        }
        ROUTERS.clear();
    }

    static List<JSONObject> getProducts(Long configId) throws Exception {
        List<JSONObject> products = new ArrayList<>();
        DataObject productDO = CommonUtil.getPersistence().get(PRODUCT_TABLE,
                new Criteria(Column.getColumn(PRODUCT_TABLE, "CONFIG_ID"), configId, QueryConstants.EQUAL));
        Iterator<?> rows = productDO.getRows(PRODUCT_TABLE);
        while (rows.hasNext()) {
            JSONObject product = toJSON((Row) rows.next());
            // A product row lacking HOST or PORT takes the values parseUrl gives for its
            // registered URL, but only for keys the row has no value for, so a stored PROTOCOL,
            // HOST or PORT wins.
            if (!product.has("HOST") || !product.has("PORT")) {
                String url = CommonUtil.getProductURL(product.getLong("PRODUCT_ID"));
                // A product with no registered URL is left out of the list, and the proxy starts
                // without it.
                if (url == null) {
                    LOGGER.log(Level.WARNING, "No URL for product {0} behind reverse proxy {1}", new Object[] { product.get("PRODUCT_ID"), configId });
                    continue;
                }
                JSONObject target = ReverseProxyProvider.parseUrl(url);
                for (String key : target.keySet()) {
                    if (!product.has(key)) {
                        product.put(key, target.get(key));
                    }
                }
            }
            products.add(product);
        }
        return products;
    }

    /**
     * Null columns are left out, so has() on the result means the column holds a value, which
     * getProducts relies on.
     */
    private static JSONObject toJSON(Row row) {
        JSONObject json = new JSONObject();
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            if (value != null) {
                json.put((String) column, value);
            }
        }
        return json;
    }
}
