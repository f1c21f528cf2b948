/*
 * Each method loads the ADSProductDetails row for one product id with an EQUAL criteria, changes
 * it in memory and writes it back through Persistence.update. save and remove run the listener's
 * pre step before reading and its post step after writing. The boolean a pre step returns is
 * ignored; only a throw stops the change. updateProductHost uses no listener, never creates a row
 * and logs its failures instead of throwing.
 */
package com.calvodex.ads.fw.integration;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Stores the integration of products: the ADSProductDetails row of each product (PRODUCT_ID,
 * PROTOCOL, HOST, PORT, IS_INTEGRATED). Saving and removing run the configured
 * IntegrationSettingsChangeListener around the change; a pre step that throws stops it.
 */
public class IntegrationHandler implements IntegrationConstants {

    private static final Logger LOGGER = Logger.getLogger(IntegrationHandler.class.getName());

    static final String[] DETAIL_COLUMNS = { "PROTOCOL", "HOST", "PORT" };

    /**
     * Gives null when nothing is configured or the configured object has another type, so callers
     * skip the listener steps instead of failing.
     */
    static IntegrationSettingsChangeListener getSettingsListener() {
        Object listener = ObjectFactory.getInstance().getImpl(INTEGRATION_SETTINGS_CHANGE_LISTENER);
        return listener instanceof IntegrationSettingsChangeListener ? (IntegrationSettingsChangeListener) listener : null;
    }

    /**
     * Stores the product's PROTOCOL, HOST and PORT and marks it integrated.
     */
    public static void save(JSONObject productSettings) throws Exception {
        // Checked before the listener runs, so a listener never sees settings without a product
        // id.
        if (!productSettings.has("PRODUCT_ID")) {
            throw new IllegalArgumentException("No PRODUCT_ID to integrate");
        }
        IntegrationSettingsChangeListener listener = getSettingsListener();
        if (listener != null) {
            // Gets the incoming settings, not the stored ones; a throw here leaves the table
            // untouched.
            listener.preUpdate(productSettings);
        }
        Long productId = productSettings.getLong("PRODUCT_ID");
        Persistence persistence = CommonUtil.getPersistence();
        DataObject detailsDO = persistence.get(PRODUCT_DETAILS_TABLE, new Criteria(Column.getColumn(PRODUCT_DETAILS_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        // Reuses the stored row or builds a new one; if several rows share the id, only the first
        // is changed.
        Row row = detailsDO.isEmpty() ? new Row(PRODUCT_DETAILS_TABLE) : detailsDO.getFirstRow(PRODUCT_DETAILS_TABLE);
        row.set("PRODUCT_ID", productId);
        for (String column : DETAIL_COLUMNS) {
            // A column missing from the settings keeps its stored value on an existing row and
            // stays unset on a new one.
            if (productSettings.has(column)) {
                Object value = productSettings.get(column);
                // PORT may be a Long from processProductSettingsParams or text; String.valueOf
                // turns both into an Integer, e.g. 8443L into 8443. A non-numeric or too large
                // value throws NumberFormatException before anything is written.
                row.set(column, "PORT".equals(column) ? Integer.valueOf(String.valueOf(value)) : value);
            }
        }
        row.set("IS_INTEGRATED", Boolean.TRUE);
        // Still empty here for a new product, because the new row has not been added yet.
        if (detailsDO.isEmpty()) {
            detailsDO.addRow(row);
        } else {
            detailsDO.updateRow(row);
        }
        persistence.update(detailsDO);
        LOGGER.log(Level.INFO, "Product {0} integrated", productId);
        // Reached only after a successful write; an exception from update skips the post step.
        if (listener != null) {
            listener.postUpdate(productSettings);
        }
    }

    /**
     * Marks the product as no longer integrated; gives {PRODUCT_ID, IS_REMOVED}.
     */
    public static JSONObject remove(JSONObject productSettings) throws Exception {
        // getLong throws when PRODUCT_ID is missing, before any listener step.
        Long productId = productSettings.getLong("PRODUCT_ID");
        IntegrationSettingsChangeListener listener = getSettingsListener();
        if (listener != null) {
            listener.preRemove(productSettings);
        }
        Persistence persistence = CommonUtil.getPersistence();
        DataObject detailsDO = persistence.get(PRODUCT_DETAILS_TABLE, new Criteria(Column.getColumn(PRODUCT_DETAILS_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        boolean removed = false;
        // A product without a row is not an error: nothing is written and IS_REMOVED is false, but
        // the log line and postRemove still run.
        if (!detailsDO.isEmpty()) {
            Row row = detailsDO.getFirstRow(PRODUCT_DETAILS_TABLE);
            // PROTOCOL, HOST and PORT stay in the row and only the flag changes, so a later save
            // finds and reuses it.
            row.set("IS_INTEGRATED", Boolean.FALSE);
            detailsDO.updateRow(row);
            persistence.update(detailsDO);
            removed = true;
        }
        LOGGER.log(Level.INFO, "Product {0} removed from integration", productId);
        if (listener != null) {
            listener.postRemove(productSettings);
        }
        return new JSONObject().put("PRODUCT_ID", productId).put("IS_REMOVED", removed);
    }

    /**
     * Stores the host name this product runs on (after a fresh install or a move).
     */
    public static void updateProductHost(String hostName) {
        try {
            // Uses this product's own id, where save and remove take the id from the settings.
            Long productId = CommonUtil.getProductId();
            Persistence persistence = CommonUtil.getPersistence();
            DataObject detailsDO = persistence.get(PRODUCT_DETAILS_TABLE, new Criteria(Column.getColumn(PRODUCT_DETAILS_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            if (detailsDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No product details to set the host of");
                return;
            }
            Row row = detailsDO.getFirstRow(PRODUCT_DETAILS_TABLE);
            row.set("HOST", hostName);
            detailsDO.updateRow(row);
            persistence.update(detailsDO);
        } catch (Exception e) {
            // Every failure is only logged, so the caller cannot tell whether the host was stored.
            LOGGER.log(Level.SEVERE, "Product host could not be updated", e);
        }
    }
}
