/*
 * Caches the block-category table as a name-to-id map in one shared instance. getBlockCategoryId
 * fills the map from ADSIMBlockCategory whenever it finds it empty, and reInitializeCache clears
 * and refills it on demand. updateCategoryIntegration writes IS_INTEGRATED straight to the
 * database; the map holds only names and ids, so it needs no refresh after that write.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The categories of workflow blocks (ADSIMBlockCategory: CATEGORY_ID, CATEGORY_NAME,
 * IS_INTEGRATED), cached by name. A category of an integration is usable only while integrated.
 */
public class IMCacheManager {

    private static final Logger LOGGER = Logger.getLogger(IMCacheManager.class.getName());
    private static final IMCacheManager INSTANCE = new IMCacheManager();
    /**
     * ConcurrentHashMap rejects null keys and values, so a category row with a null name or id
     * makes put throw, which ends the load at that row with a logged warning.
     */
    private final Map<String, Long> categoryIds = new ConcurrentHashMap<String, Long>();

    private IMCacheManager() {
    }

    public static IMCacheManager getInstance() {
        return INSTANCE;
    }

    /** Reads the categories again. */
    public synchronized void reInitializeCache() {
        // The map is cleared before reading, so after a failed read it may be empty or partly
        // filled, and an empty map is read again on the next lookup.
        categoryIds.clear();
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIMBlockCategory", (Criteria) null);
            for (Iterator<?> rows = dataObject.getRows("ADSIMBlockCategory"); rows.hasNext();) {
                Row row = (Row) rows.next();
                categoryIds.put((String) row.get("CATEGORY_NAME"), (Long) row.get("CATEGORY_ID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Workflow block categories not read", e);
        }
    }

    /** The id of the category of this name (its text key); null when there is none. */
    public Long getBlockCategoryId(String categoryName) {
        // An empty map is taken to mean not loaded yet, so a table with no categories is read
        // again on every call. A null name makes get throw.
        if (categoryIds.isEmpty()) {
            reInitializeCache();
        }
        return categoryIds.get(categoryName);
    }

    public void updateCategoryIntegration(Long categoryId, boolean isIntegrated) {
        try {
            // A null id does nothing, and an id with no row changes nothing. Checked exceptions
            // come back wrapped in IllegalStateException, while runtime ones pass through
            // unchanged.
            if (categoryId == null) {
                return;
            }
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIMBlockCategory",
                    new Criteria(com.adventnet.ds.query.Column.getColumn("ADSIMBlockCategory", "CATEGORY_ID"), categoryId, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSIMBlockCategory");
                row.set("IS_INTEGRATED", isIntegrated);
                dataObject.updateRow(row);
                DBHandler.getPersistenceObject().update(dataObject);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("updateCategoryIntegration failed", e);
        }
    }
}
