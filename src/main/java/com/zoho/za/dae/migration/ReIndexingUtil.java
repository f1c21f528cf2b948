/*
 * Compares each log index's mapping with the field types of the index template. Indices with a
 * differing field type are listed by getUnMappedIndices, and reIndex rebuilds one through a
 * temporary copy. REINDEXING is only a status flag that callers set and read; neither method
 * changes it.
 */
package com.zoho.za.dae.migration;

import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.index.reindex.ReindexAction;

/**
 * Finds indices whose mappings differ from the index template (made before it, or by dynamic
 * mapping) and writes them again under the template.
 */
public class ReIndexingUtil {

    private static final Logger LOGGER = Logger.getLogger(ReIndexingUtil.class.getName());

    private static final String TEMP_PREFIX = "reindex_";

    private static final AtomicBoolean REINDEXING = new AtomicBoolean(false);

    public static boolean isReindexing() {
        return REINDEXING.get();
    }

    public static void setReindexingStatus(boolean status) {
        REINDEXING.set(status);
    }

    /**
     * Indices of the data layer where a field of the template is mapped with another type.
     */
    public static List<String> getUnMappedIndices() {
        List<String> unmapped = new ArrayList<>();
        Map<String, String> templateTypes = ElasticUtils.getTemplateFieldTypes();
        ImmutableOpenMap<String, IndexMetaData> indices = Node.getClient().admin().cluster().prepareState().clear().setMetaData(true).get()
                .getState().metaData().indices();
        for (IndexMetaData index : indices.values().toArray(IndexMetaData.class)) {
            String name = index.getIndex().getName();
            MappingMetaData mapping = index.mapping(LogIndexer.DOC_TYPE);
            // Indices with no mapping of the document type, or whose name lacks the default prefix
            // of its type, are skipped.
            if (mapping == null || !name.startsWith(DAEUtils.getIndexType(name).defaultPrefix())) {
                continue;
            }
            Object properties = mapping.sourceAsMap().get("properties");
            if (!(properties instanceof Map)) {
                continue;
            }
            for (Map.Entry<String, String> field : templateTypes.entrySet()) {
                Object fieldMapping = ((Map<?, ?>) properties).get(field.getKey());
                // Only fields present in both are compared; a field mapped as an object, with no
                // type key, also counts as differing.
                if (fieldMapping instanceof Map && !field.getValue().equals(((Map<?, ?>) fieldMapping).get("type"))) {
                    unmapped.add(name);
                    break;
                }
            }
        }
        return unmapped;
    }

    /**
     * Copies the index aside, creates it again from the template and copies its records back.
     */
    public static void reIndex(String indexName) {
        Client client = Node.getClient();
        String temp = TEMP_PREFIX + indexName;
        LOGGER.log(Level.INFO, "Reindexing {0}", indexName);
        // Order matters: copy out, delete, then copy back so the index is created again under the
        // template. Refresh makes each copy searchable before the next step. If a later step
        // throws, the records remain in the temporary index.
        ReindexAction.INSTANCE.newRequestBuilder(client).source(indexName).destination(temp).refresh(true).get();
        client.admin().indices().prepareDelete(indexName).get();
        ReindexAction.INSTANCE.newRequestBuilder(client).source(temp).destination(indexName).refresh(true).get();
        client.admin().indices().prepareDelete(temp).get();
        LOGGER.log(Level.INFO, "Reindexed {0}", indexName);
    }
}
