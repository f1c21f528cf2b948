/*
 * Makes sure Elasticsearch holds an index template for each backup index family, creating any
 * absent ones through ESIndexer's raw REST calls. checkForUnindexedTemplates probes each name
 * first and builds its body with getTemplate only when the probe finds none, so an existing
 * template is left untouched. An error on one name is logged and the loop moves on to the next.
 */
package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;

import org.elasticsearch.client.ResponseException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The index templates of the backup indices: text fields are stored as exact values (keyword),
 * apart from the searchable message text.
 */
public class ESTemplateIndexer {

    static final String[] TEMPLATES = {"o365mailboxtree", "o365mailboxcontent", "o365restoremailbox", "o365tempsearch"};

    /**
     * Puts every template that Elasticsearch does not hold yet.
     */
    public static void checkForUnindexedTemplates() {
        for (String name : TEMPLATES) {
            try {
                try {
                    // A successful GET means the template already exists; it is left as it is and
                    // the next name is checked.
                    ESIndexer.perform("GET", "/_template/" + name, null);
                    continue;
                } catch (ResponseException e) {
                    // Only a 404 falls through to creation. Any other error status is rethrown to
                    // the outer catch and logged for this name.
                    if (e.getResponse().getStatusLine().getStatusCode() != 404) {
                        throw e;
                    }
                }
                ESIndexer.perform("PUT", "/_template/" + name, getTemplate(name).toString());
                LogWriter.elasticsearch.info("Index template " + name + " added");
            } catch (Exception e) {
                LogWriter.elasticsearch.severe("Index template " + name + " not added: " + LogWriter.getStackTrace(e));
            }
        }
    }

    static JSONObject getTemplate(String name) {
        // Every string field added dynamically becomes a keyword. Values longer than ignore_above
        // stay in the source but are not indexed.
        JSONObject keywords = new JSONObject().put("strings", new JSONObject()
                .put("match_mapping_type", "string")
                .put("mapping", new JSONObject().put("type", "keyword").put("ignore_above", 8191)));
        JSONObject properties = new JSONObject();
        // These five fields get full-text analysis plus a raw keyword sub-field for exact matching
        // and sorting.
        for (String textField : new String[] {"SUBJECT", "BODY", "FROM", "TO", "DISPLAY_NAME"}) {
            properties.put(textField, new JSONObject().put("type", "text")
                    .put("fields", new JSONObject().put("raw", new JSONObject().put("type", "keyword").put("ignore_above", 8191))));
        }
        JSONObject mapping = new JSONObject().put("dynamic_templates", new JSONArray().put(keywords)).put("properties", properties);
        // The pattern is the template name followed by an underscore and a suffix, for example
        // o365tempsearch_x. Each matching index gets one shard and no replicas.
        return new JSONObject()
                .put("template", name + "_*")
                .put("settings", new JSONObject().put("number_of_shards", 1).put("number_of_replicas", 0))
                .put("mappings", new JSONObject().put(ESConstants.DOC_TYPE, mapping));
    }
}
