/*
 * Maps table IDs to their table models, creating each model once from the DATA_HANDLER_CLASS table
 * property and then serving it from a static cache. Reflection goes through
 * WhitelistedReflectionHandler, with the handler class name passed in along with two further class
 * names. Lookups go through the single instance from getInstance.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.ela.server.common.client.structure.ClientTableStructure;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class EmberTableModelContainer {

    private static final Cache<Integer, EmberTableModel> TABLE_MODEL_CONTAINER = new Cache<>();
    private static EmberTableModelContainer instance = new EmberTableModelContainer();

    public synchronized static EmberTableModelContainer getInstance() {
        if (instance == null) {
            instance = new EmberTableModelContainer();
        }
        return instance;
    }

    public EmberTableModel getModel(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode, JSONException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The cache is keyed by table ID alone, so every request for a table reuses one model
        // instance, whatever its locale or user.
        EmberTableModel model = TABLE_MODEL_CONTAINER.get(tableIdentifier.getTableId());
        if (model == null) {
            JSONObject tableDetails = ClientTableStructure.getTableProperties(tableIdentifier);
            // A missing property yields null, which goes to forName unchanged.
            String handlerClass = tableDetails.optString("DATA_HANDLER_CLASS", null);
            WhitelistedReflectionHandler dynamicClass = new WhitelistedReflectionHandler();
            dynamicClass.forName(handlerClass,
                    "com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel",
                    "com.calvodex.ela.webclient.ember.servlet.data.table.model.EmberTableModel"
            );
            model = (EmberTableModel) dynamicClass.newInstance();
            // The model is cached only after it was created; a failure above throws and leaves
            // nothing cached for that table ID.
            TABLE_MODEL_CONTAINER.put(tableIdentifier.getTableId(), model);
        }
        return model;
    }
}
