/*
 * Reports whether the search node answers, and restarts it with optional settings reload and
 * recovery wait, turning the outcome into a JSON status response.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.json.JSONObject;

/**
 * Runs and restarts the search node.
 */
public class Elasticsearch {

    private static final Logger LOGGER = Logger.getLogger(Elasticsearch.class.getName());

    public static boolean isESRunnig() {
        // A node that is not running is reported as down without sending a request.
        if (!Node.isRunning()) {
            return false;
        }
        try {
            // Green and yellow both count as running, and only red counts as down; any error while
            // asking also gives false.
            return Node.getClient().admin().cluster().prepareHealth().get().getStatus() != ClusterHealthStatus.RED;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Elasticsearch not answering: {0}", e.toString());
            return false;
        }
    }

    public static void restartES() {
        restartES(false, false);
    }

    /**
     * Stops and starts the node; with reloadSettings its settings are read again first, with
     * waitForRecovery the call returns when its indices are back.
     */
    public static JSONObject restartES(boolean reloadSettings, boolean waitForRecovery) {
        try {
            // The node is stopped before the settings are reloaded, so that the start that follows
            // uses the new values.
            Node.stopNode();
            if (reloadSettings) {
                DAEUtils.reloadVariables();
            }
            Node.startNode();
            if (waitForRecovery) {
                // Without this wait the call returns as soon as the node has started, which may be
                // before its indices can be searched.
                ElasticUtils.waitForESRecovery();
            }
            LOGGER.info("Elasticsearch restarted");
            return ESClusterUtil.responseBuilder("Success", "Elasticsearch restarted");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Elasticsearch restart failed", e);
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }
}
