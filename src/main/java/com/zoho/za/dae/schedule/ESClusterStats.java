/*
 * Reads node statistics through the client's nodes-stats call and reshapes them into JSON: heap
 * and store figures per node for getESStats and logESStats, and the filesystem paths of every node
 * for fetchDataPath. A failure is logged as a warning, and the method returns the figures gathered
 * so far instead of throwing.
 */
package com.zoho.za.dae.schedule;

import com.zoho.za.dae.elastic.Node;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.monitor.fs.FsInfo;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Heap, store and disk figures of the nodes.
 */
public class ESClusterStats {

    private static final Logger LOGGER = Logger.getLogger(ESClusterStats.class.getName());

    /**
     * Per node name: HEAP_COMMITTED, HEAP_USED, MAX_HEAP (sizes as text, e.g. "1.2gb"),
     * HEAP_USED_PERCENT, and SEGMENT_STATS with TOTAL_STORE_SIZE and SEGMENT_COUNT.
     */
    public static JSONObject getESStats() {
        JSONObject stats = new JSONObject();
        try {
            // Only JVM and indices statistics are requested. Results are keyed by node name, so
            // nodes that share a name overwrite each other.
            for (NodeStats node : Node.getClient().admin().cluster().prepareNodesStats().setJvm(true).setIndices(true).get().getNodes()) {
                JSONObject nodeStats = new JSONObject();
                nodeStats.put("HEAP_COMMITTED", node.getJvm().getMem().getHeapCommitted().toString());
                nodeStats.put("HEAP_USED", node.getJvm().getMem().getHeapUsed().toString());
                nodeStats.put("MAX_HEAP", node.getJvm().getMem().getHeapMax().toString());
                // HEAP_USED_PERCENT is stored as a number, while the sizes above are text meant
                // for display.
                nodeStats.put("HEAP_USED_PERCENT", node.getJvm().getMem().getHeapUsedPercent());
                JSONObject segments = new JSONObject();
                segments.put("TOTAL_STORE_SIZE", node.getIndices().getStore().getSize().toString());
                segments.put("SEGMENT_COUNT", node.getIndices().getSegments().getCount());
                nodeStats.put("SEGMENT_STATS", segments);
                stats.put(node.getNode().getName(), nodeStats);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Node stats not read: {0}", e.toString());
        }
        return stats;
    }

    public static void logESStats() {
        LOGGER.log(Level.INFO, "ES stats: {0}", getESStats());
    }

    /**
     * The data folders of the nodes.
     */
    public static JSONArray fetchDataPath() {
        JSONArray paths = new JSONArray();
        try {
            // Only filesystem statistics are requested; the paths of all nodes go into one flat
            // array, without node names.
            for (NodeStats node : Node.getClient().admin().cluster().prepareNodesStats().setFs(true).get().getNodes()) {
                for (FsInfo.Path path : node.getFs()) {
                    paths.put(path.getPath());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Data paths not read: {0}", e.toString());
        }
        return paths;
    }
}
