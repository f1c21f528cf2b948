/*
 * Keeps the controller's data repositories in a map keyed by lowercased name and mirrors each one
 * into its own store index, whose mapping carries the field types and, under _meta, the definition
 * as a JSON string. load rebuilds the map from those mappings at start. createDataRepository and
 * updateDataRepository write the index or mapping first and only then put the repository in the
 * map; deleteDataRepository does the reverse. getDataRepository falls back to defining a
 * repository from a product table's columns through fieldsOfTable and storeType. nodeActions only
 * forwards to the actions object given to setActions.
 */
package com.calvodex.dataengine.controller.datarepository;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.dataengine.controller.actions.CtlrDataRepositoryActions;
import com.calvodex.dataengine.controller.engine.node.DENode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The controller's data repositories. Each is kept in a store index of its own, whose mapping
 * holds the fields and, under _meta, the repository's definition, so the repositories survive a
 * restart. A repository for a product table that has none yet is defined from the table's
 * columns on first use.
 */
public class CtlrDataRepositoryManager {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * The one mapping type name used both to write mappings and to read them back; load skips any
     * matching index that has no mapping of this type.
     */
    public static final String TYPE = "doc";

    /**
     * Keys always go through key(), so lookups ignore case: "Audit" and "AUDIT" reach the same
     * entry.
     */
    private final Map<String, CtlrDataRepository> repositories = new ConcurrentHashMap<String, CtlrDataRepository>();
    private CtlrDataRepositoryActions actions;

    public void setActions(CtlrDataRepositoryActions actions) {
        this.actions = actions;
    }

    public CtlrDataRepositoryActions actions() {
        return actions;
    }

    public CtlrDataRepositoryActions.NodeActions nodeActions() throws Exception {
        return actions.nodeActions();
    }

    public CtlrDataRepositoryActions.NodeActions nodeActions(DENode deNode) throws Exception {
        return actions.nodeActions(deNode);
    }

    /** Reads the definitions of the repositories kept in the store. */
    public void load() throws Exception {
        // Outer map is index name to (type to mapping), for every index whose name starts with the
        // repository prefix.
        ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings = client().admin().indices()
                .prepareGetMappings(CtlrDataRepository.INDEX_PREFIX + "*").get().getMappings();
        Iterator<String> indices = mappings.keysIt();
        while (indices.hasNext()) {
            MappingMetaData mapping = mappings.get(indices.next()).get(TYPE);
            if (mapping == null) {
                continue;
            }
            // The definition under _meta is the string written by mapping(); indices without it
            // are skipped rather than guessed at.
            Object meta = mapping.sourceAsMap().get("_meta");
            if (meta instanceof Map && ((Map<?, ?>) meta).get("definition") != null) {
                CtlrDataRepository repository = new CtlrDataRepository(new JSONObject((String) ((Map<?, ?>) meta).get("definition")));
                repositories.put(key(repository.getRepositoryName()), repository);
            }
        }
        LOGGER.log(Level.INFO, "DE : {0} data repositories loaded", repositories.size());
    }

    /**
     * The repository of the name; one is defined from the product table of that name when there is
     * such a table. Null when neither exists.
     */
    public CtlrDataRepository getDataRepository(String name) {
        CtlrDataRepository repository = getDataRepositoryIfExists(name);
        // The table fallback runs only for a non-null name missing from the map; a failure to
        // define it is logged and the method still returns null.
        if (repository == null && name != null) {
            try {
                if (MetaDataUtil.getTableDefinitionByName(name) != null) {
                    repository = createDataRepository(new JSONObject().put("dr_name", name).put("legacy_table_name", name));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "DE : data repository " + name + " could not be defined", e);
            }
        }
        if (repository == null) {
            LOGGER.log(Level.WARNING, "DE : no data repository {0}", name);
        }
        return repository;
    }

    public CtlrDataRepository getDataRepositoryIfExists(String name) {
        return name == null ? null : repositories.get(key(name));
    }

    /** The repository whose block prefix starts the block's name (the longest such prefix). */
    public CtlrDataRepository getDataRepositoryWithPrefixIfExists(String blockName) {
        // Matching ignores case and the longest prefix wins: with prefixes "audit" and
        // "audit_log", block "audit_log_2" matches both and "audit_log" is chosen. On equal
        // lengths the first one seen stays, and a null block name gives null.
        CtlrDataRepository found = null;
        for (CtlrDataRepository repository : repositories.values()) {
            String prefix = repository.getBlockPrefix();
            if (blockName != null && blockName.toLowerCase(Locale.ENGLISH).startsWith(prefix.toLowerCase(Locale.ENGLISH))
                    && (found == null || prefix.length() > found.getBlockPrefix().length())) {
                found = repository;
            }
        }
        return found;
    }

    public ArrayList<CtlrDataRepository> getDataRepositories() {
        // A copy, so callers can iterate while repositories are added or removed.
        return new ArrayList<CtlrDataRepository>(repositories.values());
    }

    /**
     * Defines a repository (dr_name and the other definition keys). Without "fields", the fields
     * are the columns of the product table named by legacy_table_name, or by dr_name.
     */
    public CtlrDataRepository createDataRepository(JSONObject definition) throws Exception {
        if (!definition.has("dr_name")) {
            throw new Exception("Data repository definition without dr_name");
        }
        // The round trip through a string gives a separate object, so adding "fields" below leaves
        // the caller's definition unchanged.
        JSONObject copy = new JSONObject(definition.toString());
        if (!copy.has("fields")) {
            copy.put("fields", fieldsOfTable(copy.optString("legacy_table_name", copy.getString("dr_name"))));
        }
        CtlrDataRepository repository = new CtlrDataRepository(copy);
        // The index is made before the map entry, so if creating it throws, the repository is not
        // registered.
        ensureIndex(repository);
        repositories.put(key(repository.getRepositoryName()), repository);
        LOGGER.log(Level.INFO, "DE : data repository {0} created", repository.getRepositoryName());
        return repository;
    }

    /** Removes the repository with its data. */
    public void deleteDataRepository(String name) throws Exception {
        // The index name comes from the given name, not from a stored definition, so the index is
        // removed even when the map had no entry.
        repositories.remove(key(name));
        String index = CtlrDataRepository.indexName(name);
        if (client().admin().indices().prepareExists(index).get().isExists()) {
            client().admin().indices().prepareDelete(index).get();
        }
        LOGGER.log(Level.INFO, "DE : data repository {0} deleted", name);
    }

    /** Merges the given keys into the definitions of the repositories named by repository_name. */
    public void updateDataRepository(JSONArray updates) throws Exception {
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.getJSONObject(i);
            // repository_name is preferred over dr_name; when neither is given the lookup gets
            // null and the method throws. Updates earlier in the array stay applied when a later
            // one fails.
            String name = update.optString("repository_name", update.optString("dr_name", null));
            CtlrDataRepository repository = getDataRepositoryIfExists(name);
            if (repository == null) {
                throw new Exception("Data repository '" + name + "' not found");
            }
            JSONObject definition = new JSONObject(repository.getDefinition().toString());
            for (String key : update.keySet()) {
                // The identifying keys and fields are never merged, so the field set and the index
                // name stay as they were; every other key overwrites.
                if (!key.equals("repository_name") && !key.equals("dr_name") && !key.equals("fields")) {
                    definition.put(key, update.get(key));
                }
            }
            CtlrDataRepository updated = new CtlrDataRepository(definition);
            ensureIndex(updated);
            // Rewriting the mapping stores the merged definition under _meta, which is what load
            // reads back after a restart.
            client().admin().indices().preparePutMapping(updated.indexName()).setType(TYPE).setSource(mapping(updated)).get();
            // The map is updated last, after the store has accepted the new mapping.
            repositories.put(key(name), updated);
        }
    }

    /** Creates the repository's store index when it is missing. */
    public void ensureIndex(CtlrDataRepository repository) {
        String index = repository.indexName();
        if (client().admin().indices().prepareExists(index).get().isExists()) {
            return;
        }
        Map<String, Object> typeMapping = new HashMap<String, Object>();
        typeMapping.put(TYPE, mapping(repository));
        try {
            // One shard, no replicas and a large result window, so deep pages of a report can be
            // read from a single index.
            client().admin().indices().prepareCreate(index)
                    .setSettings(Settings.builder().put("index.number_of_shards", 1).put("index.number_of_replicas", 0).put("index.max_result_window", 100000000))
                    .addMapping(TYPE, typeMapping).get();
        } catch (org.elasticsearch.ResourceAlreadyExistsException e) {
            // Another caller may create the index between the exists check and this create; that
            // case is treated as success.
            LOGGER.log(Level.FINE, "DE : index {0} created meanwhile", index);
        }
    }

    private static Map<String, Object> mapping(CtlrDataRepository repository) {
        // A LinkedHashMap keeps the fields in the repository's row order.
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> field : repository.getFields().entrySet()) {
            Map<String, Object> fieldMapping = new HashMap<String, Object>();
            fieldMapping.put("type", field.getValue());
            properties.put(field.getKey(), fieldMapping);
        }
        Map<String, Object> meta = new HashMap<String, Object>();
        meta.put("definition", repository.getDefinition().toString());
        Map<String, Object> mapping = new LinkedHashMap<String, Object>();
        mapping.put("_meta", meta);
        mapping.put("properties", properties);
        return mapping;
    }

    /** The table's columns as repository fields, with store types from the column types. */
    static JSONArray fieldsOfTable(String tableName) throws Exception {
        TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
        if (table == null) {
            throw new Exception("No table " + tableName + " to define the data repository from");
        }
        JSONArray fields = new JSONArray();
        for (Object name : table.getColumnNames()) {
            ColumnDefinition column = table.getColumnDefinitionByName((String) name);
            // Column names are uppercased, matching the uppercased field keys built by
            // CtlrDataRepository.
            fields.put(new JSONObject().put("name", ((String) name).toUpperCase(Locale.ENGLISH)).put("type", storeType(column.getDataType())));
        }
        return fields;
    }

    static String storeType(String dataType) {
        // Null becomes "" and so falls through to keyword; matching ignores case, e.g. "int" gives
        // long and "VARCHAR" gives keyword.
        String type = dataType == null ? "" : dataType.toUpperCase(Locale.ENGLISH);
        if (type.equals("BIGINT") || type.equals("INTEGER") || type.equals("INT") || type.equals("TINYINT") || type.equals("SMALLINT")) {
            return "long";
        }
        if (type.equals("DOUBLE") || type.equals("FLOAT") || type.equals("DECIMAL") || type.equals("REAL")) {
            return "double";
        }
        if (type.equals("BOOLEAN")) {
            return "boolean";
        }
        return "keyword";
    }

    private static String key(String name) {
        // A fixed locale keeps the lowercasing the same whatever the default locale is, so keys
        // built on different machines agree.
        return name.toLowerCase(Locale.ENGLISH);
    }

    private static Client client() {
        return com.zoho.za.dae.elastic.Node.getClient();
    }
}
