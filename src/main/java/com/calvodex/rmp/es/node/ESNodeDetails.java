package com.calvodex.rmp.es.node;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryCollectionManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The configured Elasticsearch nodes (RMPESNodesDetails) while the server runs, by node name.
 */
public class ESNodeDetails {

    private static final Map<String, JSONObject> NODES = new ConcurrentHashMap<String, JSONObject>();

    /**
     * Loads every configured node and registers the repository of each.
     */
    public static void registerAllNodeObjects() {
        try {
            NODES.clear();
            for (Iterator<?> rows = CommonUtil.getPersistence().get("RMPESNodesDetails", (Criteria) null).getRows("RMPESNodesDetails"); rows.hasNext();) {
                Row row = (Row) rows.next();
                NODES.put(String.valueOf(row.get("NODE_NAME")), row.getAsJSON());
                if (row.get("REPOSITORY_ID") != null) {
                    RepositoryCollectionManager.getCollectionManager().registerRepository((Long) row.get("REPOSITORY_ID"));
                }
            }
        } catch (Exception e) {
            LogWriter.elasticsearch.severe("Exception in registerAllNodeObjects: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * The node's details; null when it is not configured.
     */
    public static JSONObject getNode(String nodeName) {
        return NODES.get(nodeName);
    }
}
