package com.zoho.za.dae.elastic;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.monitor.fs.FsInfo;

/**
 * Watches the disk of the nodes' data folders: above the high mark indexing is about to stop,
 * above the flood mark it stops until restarted by request.
 */
public class ESDiskWatermarkMonitor {

    private static final Logger LOGGER = Logger.getLogger(ESDiskWatermarkMonitor.class.getName());

    /**
     * Names of the nodes whose data disk is used above the flood mark. Finding one stops
     * indexing.
     */
    public static List<String> getProductFloodedNodes() {
        List<String> flooded = nodesAbove(getMark("disk.watermark.flood", 95));
        if (!flooded.isEmpty()) {
            LogIndexer.setIndexingDisabled(true);
        }
        return flooded;
    }

    /**
     * Whether the disk of the last node with room is used above the high mark.
     */
    public static boolean isLastNodeNearlyFull() {
        List<String> full = nodesAbove(getMark("disk.watermark.high", 90));
        return !full.isEmpty() && full.size() >= Node.getClient().admin().cluster().prepareState().clear().setNodes(true).get()
                .getState().getNodes().getDataNodes().size();
    }

    /**
     * Starts indexing again when no node is above the flood mark; returns whether it did.
     */
    public static boolean requestToRestartIndexer() {
        if (!nodesAbove(getMark("disk.watermark.flood", 95)).isEmpty()) {
            LOGGER.info("Indexer not restarted: disk still above the flood mark");
            return false;
        }
        LogIndexer.setIndexingDisabled(false);
        return true;
    }

    private static int getMark(String key, int defaultMark) {
        Properties props = Node.getDaeProperties();
        return Integer.parseInt(props.getProperty(key, String.valueOf(defaultMark)).trim());
    }

    private static List<String> nodesAbove(int percent) {
        List<String> nodes = new ArrayList<>();
        try {
            for (NodeStats stats : Node.getClient().admin().cluster().prepareNodesStats().setFs(true).get().getNodes()) {
                FsInfo.Path total = stats.getFs().getTotal();
                long size = total.getTotal().getBytes();
                if (size > 0 && (size - total.getAvailable().getBytes()) * 100 / size > percent) {
                    nodes.add(stats.getNode().getName());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Disk usage not read: {0}", e.toString());
        }
        return nodes;
    }
}
