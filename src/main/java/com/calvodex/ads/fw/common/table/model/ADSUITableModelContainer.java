/*
 * Caches one ADSUITableModel per table name in a static concurrent map. A model is created on the
 * first request for its table. Its class comes from DATA_HANDLER_CLASS in the table properties and
 * is loaded through WhitelistedReflectionHandler. Because a single instance then serves every
 * request of that table, a model must not keep request state in its fields.
 */
package com.calvodex.ads.fw.common.table.model;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one model per UI table, shared by all requests of the table. The model is the class named
 * in DATA_HANDLER_CLASS of the table's properties.
 */
public class ADSUITableModelContainer {

    private static final Logger LOGGER = Logger.getLogger(ADSUITableModelContainer.class.getName());

    private static final Map<String, ADSUITableModel> MODELS = new ConcurrentHashMap<String, ADSUITableModel>();

    /**
     * 7427 when the table names no model or its class cannot be made.
     */
    public static ADSUITableModel getModel(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        String tableName = tableIdentifier.getTableName();
        // With a null table name the cache is not consulted and the model is looked up from the
        // properties.
        ADSUITableModel model = tableName == null ? null : MODELS.get(tableName);
        if (model == null) {
            // optString with a null default makes a missing DATA_HANDLER_CLASS fall into the 7427
            // branch below.
            String handlerClass = ClientTableStructureHandler.getTableProperties(tableIdentifier).optString("DATA_HANDLER_CLASS", null);
            if (handlerClass == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            try {
                WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
                // The class name is passed along with the name of the ADSUITableModel interface.
                reflectionHandler.forName(handlerClass, ADSUITableModel.class.getName());
                model = (ADSUITableModel) reflectionHandler.newInstance();
            } catch (Exception e) {
                // The cause is logged at WARNING, and any failure is reported to the caller only
                // as status 7427.
                LOGGER.log(Level.WARNING, "Model " + handlerClass + " of table " + tableName + " could not be made", e);
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            // Two concurrent first requests may each build a model; the later put replaces the
            // earlier one in the map.
            MODELS.put(tableName, model);
        }
        return model;
    }
}
