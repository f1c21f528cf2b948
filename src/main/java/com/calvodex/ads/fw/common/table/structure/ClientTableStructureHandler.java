/*
 * Caches and serves the JSON structure of UI tables. The structure methods get their data through
 * getTableDetails, which returns the cached details for the identifier's unique id or has a
 * provider from getStructureProvider build them. The public methods then take table_properties or
 * column_properties from that object, and getTableStructure and getColumnDefinition add display
 * names through getLocaleTranslatedColumns. The two caches are separate: clearing structures
 * leaves the providers in place, so a rebuild reuses the same provider.
 */
package com.calvodex.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the structure of a UI table: its row of ADSUITableDetails (table_properties) and its
 * column definition (column_properties), built by the provider class named in
 * STRUCTURE_HANDLER_CLASS (ClientTableStructureProviderImpl when none is named). Structures and
 * providers are cached by the identifier's unique id; a request with LOAD_STRUCTURE_FROM_DB
 * builds afresh and caches nothing.
 */
public class ClientTableStructureHandler {

    private static final Logger LOGGER = Logger.getLogger(ClientTableStructureHandler.class.getName());

    public static final String TABLE_DETAILS = "ADSUITableDetails";
    public static final String COLUMN_CONFIGURATIONS = "ADSUIColumnConfigurations";
    /**
     * Keys of the details object a provider builds; they are read with optJSONObject, so a missing
     * key gives 7427 rather than a JSONException.
     */
    public static final String COLUMN_PROPERTIES = "column_properties";
    public static final String TABLE_PROPERTIES = "table_properties";
    public static final String COLUMN_DEFINITION = "COLUMNDEFINITION";
    public static final String CUSTOM_COLUMNS = "CUSTOMCOLUMNS";

    /**
     * Keyed by unique id; two requests that miss at the same time may each build the structure,
     * and the later put replaces the earlier one.
     */
    private static final Map<String, JSONObject> TABLESTRUCTURE_CACHE = new ConcurrentHashMap<String, JSONObject>();
    /**
     * Keyed by the same unique id; entries are only added here, and no method of this class
     * removes them.
     */
    private static final Map<String, ClientTableStructureProviderImpl> STRUCTURE_PROVIDERS = new ConcurrentHashMap<String, ClientTableStructureProviderImpl>();

    /**
     * {"TABLE_NAME": name, "structure": {"COLUMNDEFINITION": [...], "CUSTOMCOLUMNS": [...]}} with
     * the column names in the identifier's locale. The cached structure is not changed: the
     * provider's modifications apply to a copy. Failures are logged and give the object without
     * its structure.
     */
    public static JSONObject getTableStructure(TableUniqueIdentifier tableIdentifier) {
        JSONObject tableStructure = new JSONObject();
        try {
            // Round-tripping through a string gives a deep copy, so the provider and the
            // translation below change only this copy.
            JSONObject structure = new JSONObject(getColumnConfiguration(tableIdentifier).toString());
            // Only the provider cache is consulted; with LOAD_STRUCTURE_FROM_DB the provider just
            // built was not cached, so a provider from an earlier request is used if there is one,
            // and otherwise the modifications are skipped.
            ClientTableStructureProviderImpl provider = STRUCTURE_PROVIDERS.get(String.valueOf(tableIdentifier.getUniqueId()));
            if (provider != null) {
                structure = provider.handleStructureModifications(tableIdentifier, structure);
                // retrieveTableFilter receives the structure as already modified by the previous
                // call.
                provider.retrieveTableFilter(tableIdentifier, structure);
            }
            tableStructure.put(TableUniqueIdentifier.TABLE_NAME, tableIdentifier.getTableName());
            // Translation runs after the provider's changes, so columns it added with a
            // DISPLAY_KEY are translated too.
            getLocaleTranslatedColumns(structure, tableIdentifier.getLocale());
            tableStructure.put("structure", structure);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Structure of table " + tableIdentifier.getUniqueId() + " could not be built", exp);
        }
        return tableStructure;
    }

    /**
     * The column definition of the table, null when it has none.
     */
    public static JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        JSONObject structure = getColumnConfiguration(tableIdentifier);
        getLocaleTranslatedColumns(structure, tableIdentifier.getLocale());
        return structure.optJSONArray(COLUMN_DEFINITION);
    }

    /**
     * The table's row of ADSUITableDetails as JSON; 7427 when the table is not known.
     */
    public static JSONObject getTableProperties(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        // Returns the cached object itself, so a caller that changes it changes the cache.
        JSONObject properties = getTableDetails(tableIdentifier).optJSONObject(TABLE_PROPERTIES);
        if (properties == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return properties;
    }

    public static void removeTableStructureFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        removeTableStructureFromCache(tableIdentifier.getUniqueId());
    }

    /**
     * Drops the cached structure; the provider stays and builds it again on the next request.
     */
    public static void removeTableStructureFromCache(String uniqueID) throws BaseStatusCode {
        // A null id is ignored; ConcurrentHashMap.remove would throw NullPointerException on it.
        if (uniqueID != null) {
            TABLESTRUCTURE_CACHE.remove(uniqueID);
        }
    }

    public static void clearAllCache() {
        // Providers are kept, so the next request rebuilds each structure with the table's
        // existing provider.
        TABLESTRUCTURE_CACHE.clear();
    }

    /**
     * The table's row of ADSUITableDetails, null when there is none.
     */
    public static Row getTableDetailsRow(String tableName) throws Exception {
        // Reads straight from persistence by NAME, bypassing both caches; when several rows match,
        // getFirstRow takes the first.
        Criteria criteria = new Criteria(Column.getColumn(TABLE_DETAILS, "NAME"), tableName, 0);
        DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE_DETAILS, criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(TABLE_DETAILS);
    }

    private static JSONObject getColumnConfiguration(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        // A details object without column_properties is treated like an unknown table.
        JSONObject columnProperties = getTableDetails(tableIdentifier).optJSONObject(COLUMN_PROPERTIES);
        if (columnProperties == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return columnProperties;
    }

    private static boolean isLoadFromDB(TableUniqueIdentifier tableIdentifier) {
        // A request that is absent or lacks the flag uses the caches.
        return tableIdentifier.getRequest() != null && tableIdentifier.getRequest().optBoolean("LOAD_STRUCTURE_FROM_DB", false);
    }

    private static JSONObject getTableDetails(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        String uniqueId = tableIdentifier.getUniqueId();
        // A null id cannot be a ConcurrentHashMap key, so it is rejected before any lookup.
        if (uniqueId == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        JSONObject tableDetails = TABLESTRUCTURE_CACHE.get(uniqueId);
        // With LOAD_STRUCTURE_FROM_DB the provider builds the details on every call, even when a
        // cached copy exists, and the result is returned without being stored, so the cached copy
        // stays as it was.
        if (tableDetails == null || isLoadFromDB(tableIdentifier)) {
            tableDetails = getStructureProvider(tableIdentifier).retrieveStructure(tableIdentifier);
            if (!isLoadFromDB(tableIdentifier)) {
                TABLESTRUCTURE_CACHE.put(uniqueId, tableDetails);
            }
        }
        return tableDetails;
    }

    private static ClientTableStructureProviderImpl getStructureProvider(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        // getTableDetails, the only caller, has already rejected a null id.
        ClientTableStructureProviderImpl provider = STRUCTURE_PROVIDERS.get(tableIdentifier.getUniqueId());
        if (provider != null && !isLoadFromDB(tableIdentifier)) {
            return provider;
        }
        try {
            Row tableRow = getTableDetailsRow(tableIdentifier.getTableName());
            // A table with no ADSUITableDetails row has no provider; this 7427 is rethrown
            // unchanged by the first catch below.
            if (tableRow == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            String handlerClass = (String) tableRow.get("STRUCTURE_HANDLER_CLASS");
            // A null, empty or blank class name falls back to the base provider.
            if (handlerClass == null || handlerClass.trim().isEmpty()) {
                provider = new ClientTableStructureProviderImpl();
            } else {
                WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
                // The named class is loaded against ClientTableStructureProviderImpl as the
                // expected type; a failure to load, instantiate or cast it is logged and becomes
                // 7427.
                reflectionHandler.forName(handlerClass, ClientTableStructureProviderImpl.class.getName());
                provider = (ClientTableStructureProviderImpl) reflectionHandler.newInstance();
            }
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Structure provider of table " + tableIdentifier.getTableName() + " could not be loaded", exp);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        // A provider built for LOAD_STRUCTURE_FROM_DB is used once and not cached, so it does not
        // replace a cached one.
        if (!isLoadFromDB(tableIdentifier)) {
            STRUCTURE_PROVIDERS.put(tableIdentifier.getUniqueId(), provider);
        }
        return provider;
    }

    /**
     * Writes DISPLAY_NAME, in the locale, into each column that has a DISPLAY_KEY.
     */
    public static void getLocaleTranslatedColumns(JSONObject tableStructure, Locale locale) {
        // A structure without a COLUMNDEFINITION array is left unchanged.
        JSONArray columns = tableStructure.optJSONArray(COLUMN_DEFINITION);
        if (columns == null) {
            return;
        }
        try {
            ADSResourceBundle bundle = I18N.getInstance().getBundle(locale);
            for (int index = 0; index < columns.length(); index++) {
                JSONObject column = columns.optJSONObject(index);
                // Entries that are not objects, and columns without a non-blank DISPLAY_KEY, are
                // skipped and keep any DISPLAY_NAME they had.
                String key = column == null ? null : column.optString("DISPLAY_KEY", null);
                if (key != null && !key.trim().isEmpty()) {
                    column.put("DISPLAY_NAME", bundle.getString(key));
                }
            }
        } catch (JSONException e) {
            LOGGER.log(Level.FINE, "Column names could not be translated", e);
        }
    }
}
