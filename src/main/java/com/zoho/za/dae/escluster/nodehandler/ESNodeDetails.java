/*
 * Reports the cluster's running nodes, read from node stats through the embedded client, and the
 * registered nodes that are not running. Errors are logged and yield empty lists. When the stats
 * call fails, every row of the node table therefore counts as inactive and isNodeDown returns
 * true. getClient may start the local node if it is not running.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The nodes of the cluster: those that run, and those registered in the node table that do not.
 */
public class ESNodeDetails {

    private static final Logger LOGGER = Logger.getLogger(ESNodeDetails.class.getName());

    /**
     * One entry per running node: NODENAME, DISPLAYNAME (its host) and PATH (its data folder).
     */
    public static JSONArray getLiveNodeDetails() {
        JSONArray nodes = new JSONArray();
        try {
            // setFs(true) is needed for getFs below to hold data.
            for (NodeStats stats : Node.getClient().admin().cluster().prepareNodesStats().setFs(true).get().getNodes()) {
                JSONObject node = new JSONObject();
                node.put("NODENAME", stats.getNode().getName());
                node.put("DISPLAYNAME", stats.getNode().getHostName());
                // Only the first data path of each node is reported.
                node.put("PATH", stats.getFs().iterator().next().getPath());
                nodes.put(node);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Live nodes not read: {0}", e.toString());
        }
        return nodes;
    }

    /**
     * Names of the nodes registered in the node table that are not running.
     */
    public static List<String> getInactiveNodes() {
        List<String> inactive = new ArrayList<>();
        try {
            // A null criteria reads every row of the node table.
            DataObject registered = DataAccess.get(ESConstants.getEsnodeDetailsTable(), null);
            List<String> live = new ArrayList<>();
            JSONArray liveNodes = getLiveNodeDetails();
            for (int i = 0; i < liveNodes.length(); i++) {
                live.add(liveNodes.getJSONObject(i).getString("NODENAME"));
            }
            Iterator<?> rows = registered.getRows(ESConstants.getEsnodeDetailsTable());
            while (rows.hasNext()) {
                String name = String.valueOf(((Row) rows.next()).get("NODE_NAME"));
                // Matched by node name only.
                if (!live.contains(name)) {
                    inactive.add(name);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Registered nodes not read: {0}", e.toString());
        }
        return inactive;
    }

    public static boolean isNodeDown() {
        return !getInactiveNodes().isEmpty();
    }
}
