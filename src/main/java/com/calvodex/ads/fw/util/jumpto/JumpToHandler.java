/*
 * Keeps the connection settings of integrated products, one ADSProductDetails row per product, and
 * tracks whether each product answers. Reads go through getDetailsRow and getSettings, which also
 * builds each product's URL with CommonUtil.constructURL. Writes upsert or delete the row and then
 * drop the product's cached status. STATUS is a concurrent cache shared by request threads and the
 * single background checker that initProductStatusListener starts. checkStatus refills the cache
 * by probing the URL, and getProductStatus probes only when nothing is cached.
 */
package com.calvodex.ads.fw.util.jumpto;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where the products integrated with this one run, so that users can jump to them: their rows
 * of ADSProductDetails (PRODUCT_ID, HOST, PORT, PROTOCOL, CONTEXT, IS_INTEGRATED) with the
 * products of ADSProducts.
 */
public class JumpToHandler {

    private static final Logger LOGGER = Logger.getLogger(JumpToHandler.class.getName());

    private static final String DETAILS = "ADSProductDetails";
    /**
     * Columns copied between the row and the settings JSON in both directions; updateSettings
     * stores PORT as an int.
     */
    private static final String[] SETTINGS = { "HOST", "PORT", "PROTOCOL", "CONTEXT" };
    /**
     * Used for both the connect and the read timeout, so one probe can take up to about 20
     * seconds.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;
    private static final long STATUS_CHECK_MINUTES = 5L;

    public static final String STATUS_UP = "00000000";
    public static final String STATUS_DOWN = "00000001";
    public static final String STATUS_NOT_INTEGRATED = "00000007";

    /**
     * Cached status per product id. checkStatus writes it, and updateSettings and removeSettings
     * clear it so the next getProductStatus probes again.
     */
    private static final Map<Long, String> STATUS = new ConcurrentHashMap<Long, String>();
    /**
     * Guarded by the synchronized initProductStatusListener, so only one scheduler is ever
     * created.
     */
    private static ScheduledExecutorService statusChecker = null;

    /**
     * The settings of the named product, under its id: PRODUCT_ID, PRODUCT_NAME and, when it is
     * integrated, its HOST, PORT, PROTOCOL, CONTEXT and IS_INTEGRATED.
     */
    public static JSONObject getProductSettings(String productName) throws Exception {
        JSONObject settings = new JSONObject();
        Long productId = CommonUtil.getProductId(productName);
        // An unknown name gives an empty object rather than an exception.
        if (productId != null) {
            settings.put(String.valueOf(productId), getSettings(productId, productName));
        }
        return settings;
    }

    private static JSONObject getSettings(Long productId, String productName) throws Exception {
        JSONObject settings = new JSONObject();
        settings.put("PRODUCT_ID", productId);
        settings.put("PRODUCT_NAME", productName);
        // Without a row the result holds only PRODUCT_ID and PRODUCT_NAME, and it has no URL.
        Row row = getDetailsRow(productId);
        if (row != null) {
            for (String column : SETTINGS) {
                // Null columns are skipped, so they are absent keys rather than JSON nulls when
                // constructURL gets the settings.
                if (row.get(column) != null) {
                    settings.put(column, row.get(column));
                }
            }
            // Anything but Boolean.TRUE, including a null column, gives false.
            settings.put("IS_INTEGRATED", Boolean.TRUE.equals(row.get("IS_INTEGRATED")));
            settings.put("URL", CommonUtil.constructURL(settings).toString());
        }
        return settings;
    }

    private static Row getDetailsRow(Long productId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(DETAILS, new Criteria(Column.getColumn(DETAILS, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        // Null when the product has no row; when there are several rows, only the first is used.
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(DETAILS);
    }

    /**
     * The settings of all integrated products, by product id.
     */
    public static JSONObject getProductSettingsWOP() throws Exception {
        JSONObject all = new JSONObject();
        // Null criteria reads every row of the table whatever its IS_INTEGRATED value, and
        // CommonUtil.getProductName names each product.
        Iterator rows = DBHandler.getPersistenceObject().get(DETAILS, (Criteria) null).getRows(DETAILS);
        while (rows.hasNext()) {
            Long productId = (Long) ((Row) rows.next()).get("PRODUCT_ID");
            all.put(String.valueOf(productId), getSettings(productId, CommonUtil.getProductName(productId)));
        }
        return all;
    }

    /**
     * The settings of all integrated products, as a list.
     */
    public static JSONArray getProductSettingsWOP(HttpServletRequest request) throws Exception {
        JSONObject all = getProductSettingsWOP();
        JSONArray list = new JSONArray();
        // Entries follow the key-set order of the JSONObject, not the row order of the table.
        for (String key : all.keySet()) {
            list.put(all.get(key));
        }
        return list;
    }

    /**
     * Stores the HOST, PORT, PROTOCOL and CONTEXT of the product (PRODUCT_ID) as integrated.
     */
    public static void addSettings(JSONObject settings) throws Exception {
        updateSettings(settings);
    }

    public static void updateSettings(JSONObject settings) throws Exception {
        // getLong throws when PRODUCT_ID is missing, before anything is read or written.
        Long productId = settings.getLong("PRODUCT_ID");
        DataObject dataObject = DBHandler.getPersistenceObject().get(DETAILS, new Criteria(Column.getColumn(DETAILS, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        // This is an upsert: a new row when the product has none, otherwise its first existing row
        // is changed in place.
        Row row = dataObject.isEmpty() ? new Row(DETAILS) : dataObject.getFirstRow(DETAILS);
        row.set("PRODUCT_ID", productId);
        for (String column : SETTINGS) {
            // Keys absent from the settings keep their stored values on update. PORT goes through
            // getInt, so the text "8443" is stored as the number 8443.
            if (settings.has(column)) {
                row.set(column, "PORT".equals(column) ? (Object) settings.getInt(column) : settings.get(column));
            }
        }
        // Saving marks the product integrated unless IS_INTEGRATED is given as false.
        row.set("IS_INTEGRATED", settings.optBoolean("IS_INTEGRATED", true));
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        DBHandler.getPersistenceObject().update(dataObject);
        // Drops the cached status so it is recomputed from the new settings.
        STATUS.remove(productId);
    }

    public static void removeSettings(String productName) throws Exception {
        Long productId = CommonUtil.getProductId(productName);
        if (productId != null) {
            // Deletes every ADSProductDetails row of the product; an unknown name changes nothing.
            DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(DETAILS, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            STATUS.remove(productId);
        }
    }

    /**
     * Whether the URL answers an HTTP request.
     */
    public static boolean testConnection(String url) {
        return testConnection(url, DEFAULT_TIMEOUT_MILLIS);
    }

    public static boolean testConnection(String url, int timeoutMillis) {
        // A null URL counts as unreachable without opening a connection.
        if (url == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // Redirects are not followed, so a 3xx answer from the product itself counts as
            // reachable.
            connection.setInstanceFollowRedirects(false);
            // Any response code, including 4xx and 5xx, counts as reachable; only connection or
            // read failures return false.
            connection.getResponseCode();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, url + " is not reachable", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Checks the product of the settings (PROTOCOL, HOST, PORT, CONTEXT) answers; when it does
     * not, an exception with the message connect_refused. With successOnly, an error status
     * fails as well.
     */
    public static boolean testConnection(JSONObject settings, boolean successOnly) throws Exception {
        String url = CommonUtil.constructURL(settings).toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(DEFAULT_TIMEOUT_MILLIS);
            connection.setReadTimeout(DEFAULT_TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            // Only with successOnly does a status of 400 or above fail. This exception is not an
            // IOException, so it passes the catch below without being wrapped.
            if (successOnly && status >= 400) {
                throw new Exception("connect_refused: " + url + " answered " + status);
            }
            return true;
        } catch (java.io.IOException e) {
            throw new Exception("connect_refused: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * {ERROR_CODE}: 00000000 when the integrated product answers, 00000001 when it does not,
     * 00000007 when it is not integrated; null for an unknown product.
     */
    public static JSONObject getProductStatus(String productName) throws Exception {
        Long productId = CommonUtil.getProductId(productName);
        if (productId == null) {
            return null;
        }
        // A cached value is returned as is, however old. A miss probes synchronously and can block
        // for up to the probe's timeouts.
        String status = STATUS.get(productId);
        if (status == null) {
            status = checkStatus(productId);
        }
        return new JSONObject().put("ERROR_CODE", status);
    }

    private static String checkStatus(Long productId) throws Exception {
        Row row = getDetailsRow(productId);
        String status;
        // A missing row and an IS_INTEGRATED that is not TRUE are treated alike, and no probe is
        // made.
        if (row == null || !Boolean.TRUE.equals(row.get("IS_INTEGRATED"))) {
            status = STATUS_NOT_INTEGRATED;
        } else {
            // A null name is enough here because only the URL of the settings is used.
            status = testConnection(getSettings(productId, null).optString("URL", null)) ? STATUS_UP : STATUS_DOWN;
        }
        STATUS.put(productId, status);
        return status;
    }

    /**
     * Starts checking every five minutes whether the integrated products answer.
     */
    public static synchronized void initProductStatusListener() {
        // Calls after the first do nothing.
        if (statusChecker != null) {
            return;
        }
        statusChecker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ProductStatusListener");
            // A daemon thread, so the checker never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
        // The first pass runs at once, and each later pass starts five minutes after the previous
        // one ends, so passes never overlap.
        statusChecker.scheduleWithFixedDelay(() -> {
            try {
                Iterator rows = DBHandler.getPersistenceObject().get(DETAILS, (Criteria) null).getRows(DETAILS);
                while (rows.hasNext()) {
                    checkStatus((Long) ((Row) rows.next()).get("PRODUCT_ID"));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Status of the integrated products could not be checked", e);
            }
        }, 0L, STATUS_CHECK_MINUTES, TimeUnit.MINUTES);
    }
}
