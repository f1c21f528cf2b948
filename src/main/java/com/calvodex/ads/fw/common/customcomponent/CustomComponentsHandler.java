/*
 * Gives, for a module, the component name configured for each component key, read from the table
 * on the first request for that module and served from a shared cache afterwards. Each caller
 * receives its own copy of the cached map.
 */
package com.calvodex.ads.fw.common.customcomponent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client components a product configures for the places of a module (ADSCustomComponents:
 * MODULE_NAME, COMPONENT_KEY, COMPONENT_NAME), read once per module.
 */
public class CustomComponentsHandler {

    private static final Logger LOGGER = Logger.getLogger(CustomComponentsHandler.class.getName());
    private static final String TABLE = "ADSCustomComponents";
    /**
     * Keyed by module name and shared by all threads; this class never clears it, so rows changed
     * after a module's first read are not seen here.
     */
    private static final Map<String, HashMap<String, String>> CACHE = new ConcurrentHashMap<String, HashMap<String, String>>();
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final CustomComponentsHandler INSTANCE = new CustomComponentsHandler();

    public static CustomComponentsHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The component of each key of the module (empty when it has none).
     */
    public HashMap<String, String> getCustomComponents(String moduleName) {
        HashMap<String, String> components = CACHE.get(moduleName);
        if (components == null) {
            components = new HashMap<String, String>();
            try {
                // Selects only the rows of this module; a module with no rows caches and returns
                // an empty map.
                Iterator<?> rows = DBHandler.getPersistenceObject().get(TABLE, new Criteria(Column.getColumn(TABLE, "MODULE_NAME"), moduleName, 0)).getRows(TABLE);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // If two rows have the same key, the one read later replaces the earlier.
                    components.put((String) row.get("COMPONENT_KEY"), (String) row.get("COMPONENT_NAME"));
                }
                // Reached only when the read succeeds; after a failure nothing is cached, so the
                // next call reads the table again.
                CACHE.put(moduleName, components);
            } catch (Exception e) {
                // On failure the error is logged and an empty map is returned, not an exception
                // thrown.
                LOGGER.log(Level.SEVERE, "Custom components of " + moduleName + " could not be read", e);
            }
        }
        // A copy, so a caller that changes the returned map leaves the cached one untouched.
        return new HashMap<String, String>(components);
    }
}
