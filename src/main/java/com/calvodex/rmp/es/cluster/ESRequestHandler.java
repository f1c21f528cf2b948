/*
 * Joins an Elasticsearch node on another machine to the backups' configuration after asking it
 * over HTTP for its identity. validateRequest compares the remote root response's cluster_name
 * with the local node's, then creates a backup repository named after the remote node. It then
 * inserts the node row and one data-path row linked to it. Every outcome is returned as a JSON
 * status rather than thrown. The private get helper performs the raw HTTP call with fixed
 * timeouts.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Adds an Elasticsearch node that runs on another machine to the backups' cluster.
 */
public class ESRequestHandler {

    /**
     * Checks that the node (HOST_NAME, HTTP_PORT, TCP_PORT, DATA_PATH) answers and belongs to the
     * same cluster, then records it with its data path as a repository. {"status": true,
     * "STATUS_MSG"} or false with the reason's key.
     */
    public static JSONObject validateRequest(JSONObject nodeDetails) {
        JSONObject status = new JSONObject();
        try {
            String host = nodeDetails.getString("HOST_NAME");
            // The HTTP port defaults to 9200 when absent. HOST_NAME and DATA_PATH are required; a
            // missing one throws and ends in the catch.
            int httpPort = nodeDetails.optInt("HTTP_PORT", 9200);
            JSONObject remote = get("http://" + host + ":" + httpPort + "/");
            JSONObject local = ESIndexer.toJSON(ESIndexer.perform("GET", "/", null));
            // Only a node reporting the same cluster_name as the local node goes on; nothing is
            // stored before this check.
            if (!remote.optString("cluster_name").equals(local.optString("cluster_name"))) {
                return status.put("status", false).put("STATUS_MSG", "rmp.admin.dm.node_in_other_cluster");
            }
            // Uses the node's own name, falling back to the host that was given.
            String nodeName = remote.optString("name", host);
            String dataPath = nodeDetails.getString("DATA_PATH");
            JSONObject repository = VMRepositoryServer.createBackupRepository(nodeName, dataPath, nodeDetails.optString("USERNAME", ""), "", "", "", 0L, true, false);
            // No repository id in the answer means the repository was not created. Its message is
            // passed on, or a generic repository-exists key when there is none.
            if (!repository.has("repositoryid")) {
                return status.put("status", false).put("STATUS_MSG", repository.optString("message", "rmp.admin.repo.repository_exists"));
            }
            DataObject nodeObject = new WritableDataObject();
            Row node = new Row("RMPESNodesDetails");
            node.set("REPOSITORY_ID", repository.get("repositoryid"));
            node.set("HOST_NAME", host);
            node.set("DOMAIN_NAME", nodeDetails.optString("DOMAIN_NAME", ""));
            node.set("DIRECTORY", nodeDetails.optString("DIRECTORY", ""));
            node.set("OS", nodeDetails.optString("OS", ""));
            node.set("IP", nodeDetails.optString("IP", host));
            // Stored as running because it has just answered.
            node.set("STATUS", ESClusterDetails.NODE_RUNNING);
            node.set("STATUS_MSG", ESClusterDetails.NODE_SUCCESSFUL);
            node.set("TCP_PORT", nodeDetails.optInt("TCP_PORT", 9300));
            node.set("NODE_NAME", nodeName);
            // A node added here is recorded as not master, and both notification flags start
            // cleared.
            node.set("ISMASTER", false);
            node.set("NOTIFIED_FOR_STATUS", false);
            node.set("NOTIFIED_FOR_STORAGE", false);
            nodeObject.addRow(node);
            CommonUtil.getPersistence().add(nodeObject);
            DataObject pathObject = new WritableDataObject();
            Row path = new Row("RMPESDataPaths");
            // Links the path to the node row through that row's UNIQUE_ID after the add.
            path.set("NODE_ID", node.get("UNIQUE_ID"));
            path.set("DATA_PATH", dataPath);
            path.set("STATUS", "Connected");
            // The one path of a node added here is marked as its service path.
            path.set("IS_SERVICE_PATH", true);
            pathObject.addRow(path);
            CommonUtil.getPersistence().add(pathObject);
            status.put("status", true).put("STATUS_MSG", ESClusterDetails.NODE_SUCCESSFUL).put("NODE_NAME", nodeName);
        } catch (Exception e) {
            LogWriter.elasticsearch.severe("Node not added: " + LogWriter.getStackTrace(e));
            // Any error, whether an unreachable host, a bad reply or a storage failure, is
            // reported with the not-reachable key and the exception message in ERROR.
            status.put("status", false).put("STATUS_MSG", ESClusterDetails.NODE_NOT_REACHABLE_MSG).put("ERROR", String.valueOf(e.getMessage()));
        }
        return status;
    }

    private static JSONObject get(String url) throws Exception {
        // Connect and read timeouts of 10 s and 30 s keep a silent host from blocking the call. An
        // error status makes getInputStream throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // The body is read fully as UTF-8 and parsed as one JSON object. The connection is
        // released whether or not this succeeds.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
