/*
 * Reports and stores the state of the configured Elasticsearch nodes and their data paths. It
 * matches the node table against the node names the cluster's /_nodes API returns, and measures
 * free space on each data path's folder. readNodes is the shared core: it marks each selected node
 * as running or not reachable by a case-insensitive name match, writes that back and returns the
 * rows as JSON with IS_RUNNING. refreshNode, updateRepositoryUsage and getRunningNodesCount build
 * on readNodes, while getESRepositories lists nodes together with their repository details. Space
 * figures come from addSpace, both as whole-gigabyte text and in bytes.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Elasticsearch nodes configured for the backups (RMPESNodesDetails) and their data paths
 * (RMPESDataPaths), with their live state as the cluster reports it.
 */
public class ESClusterDetails {

    static final String NODES = "RMPESNodesDetails";
    static final String PATHS = "RMPESDataPaths";
    /** STATUS of a node that answers, and of one that does not. */
    static final int NODE_RUNNING = 5;
    static final int NODE_NOT_REACHABLE = 6;
    static final String NODE_SUCCESSFUL = "rmp.admin.dm.node_successful";
    static final String NODE_NOT_REACHABLE_MSG = "rmp.admin.dm.node_not_reachable";
    /**
     * Divisor for the display figures. Integer division truncates, so 1.9 GiB shows as "1 GB".
     */
    private static final long GB = 1024L * 1024L * 1024L;

    /**
     * The names of the nodes in the cluster now; empty when it cannot be reached.
     */
    static Set<String> getRunningNodeNames() {
        // Names are lowercased so that the match against NODE_NAME ignores case.
        Set<String> names = new HashSet<String>();
        try {
            JSONObject nodes = ESIndexer.toJSON(ESIndexer.perform("GET", "/_nodes", null)).optJSONObject("nodes");
            // A response without a nodes object yields an empty set, as does any error, so every
            // configured node then counts as not reachable.
            for (String id : nodes == null ? new HashSet<String>() : nodes.keySet()) {
                names.add(nodes.getJSONObject(id).optString("name").toLowerCase());
            }
        } catch (Exception e) {
            LogWriter.elasticsearch.info("Cluster not reachable: " + e.getMessage());
        }
        return names;
    }

    /**
     * A null criteria selects every row, and rows come back in UNIQUE_ID order.
     */
    private static JSONArray readNodes(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(NODES));
        query.addSelectColumn(Column.getColumn(NODES, "*"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn(NODES, "UNIQUE_ID"), true));
        // The cluster is asked once per call, before the rows are read.
        Set<String> running = getRunningNodeNames();
        JSONArray nodes = new JSONArray();
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        for (Iterator<?> rows = dataObject.getRows(NODES); rows.hasNext();) {
            Row row = (Row) rows.next();
            boolean isRunning = running.contains(String.valueOf(row.get("NODE_NAME")).toLowerCase());
            // STATUS and STATUS_MSG are overwritten on each read, so the table holds the result of
            // the latest check.
            row.set("STATUS", isRunning ? NODE_RUNNING : NODE_NOT_REACHABLE);
            row.set("STATUS_MSG", isRunning ? NODE_SUCCESSFUL : NODE_NOT_REACHABLE_MSG);
            dataObject.updateRow(row);
            JSONObject node = row.getAsJSON();
            node.put("IS_RUNNING", isRunning);
            nodes.put(node);
        }
        // A single update writes all the changed rows after the loop.
        CommonUtil.getPersistence().update(dataObject);
        return nodes;
    }

    /**
     * Every configured node with its state, which is also stored.
     */
    public static JSONArray getConfiguredNodes() throws Exception {
        return readNodes(null);
    }

    /**
     * The nodes named by the request (NODE_NAME).
     */
    public static JSONArray getConfiguredNodes(JSONObject request, boolean refresh) throws Exception {
        // Throws when the request has no NODE_NAME.
        return readNodes(new Criteria(Column.getColumn(NODES, "NODE_NAME"), request.getString("NODE_NAME"), QueryConstants.EQUAL, false));
    }

    /**
     * The node of the repository details given (NODE_NAME) checked now: [{NODE_NAME, STATUS,
     * STATUS_MSG}]; empty when the node is not configured.
     */
    public static JSONArray refreshNode(JSONObject nodeDetails, boolean notify) throws Exception {
        JSONArray nodes = getConfiguredNodes(nodeDetails, true);
        // Notifications run after the node rows are updated; setNotifications queries the cluster
        // again on its own.
        if (notify) {
            ESClusterHealthCheck.setNotifications();
        }
        return nodes;
    }

    /**
     * Per node (by UNIQUE_ID): NODE_NAME, REPOSITORY_ID, REPOSITORY_NAME, STATUS and its DATA_PATHS
     * (with the space now, when getLiveStats); deleted repositories only with includeDeleted.
     */
    public static JSONObject getESRepositories(boolean includeDeleted, boolean getLiveStats) throws Exception {
        JSONObject repositories = new JSONObject();
        // Reads every node row; nothing is written back here.
        for (Iterator<?> rows = CommonUtil.getPersistence().get(NODES, (Criteria) null).getRows(NODES); rows.hasNext();) {
            Row node = (Row) rows.next();
            Long repositoryId = (Long) node.get("REPOSITORY_ID");
            JSONObject repository = repositoryId == null ? null : RepositoryUtil.getRepositoryDetails(repositoryId);
            // Leaves out nodes that have no repository id or whose repository details are not
            // found. Deleted repositories are also left out unless includeDeleted is set.
            if (repository == null || (repository.getBoolean("IS_DELETED") && !includeDeleted)) {
                continue;
            }
            JSONObject entry = node.getAsJSON();
            entry.put("REPOSITORY_NAME", repository.get("REPOSITORY_NAME"));
            entry.put("IS_DELETED", repository.getBoolean("IS_DELETED"));
            JSONArray paths = OnPremStorageUtil.getDataPathsDetails(repositoryId);
            // Without getLiveStats, the paths carry only what getDataPathsDetails returns.
            if (getLiveStats) {
                for (int i = 0; i < paths.length(); i++) {
                    addSpace(paths.getJSONObject(i));
                }
            }
            entry.put("DATA_PATHS", paths);
            // The result is keyed by UNIQUE_ID as a string, for example "3".
            repositories.put(String.valueOf(node.get("UNIQUE_ID")), entry);
        }
        return repositories;
    }

    private static void addSpace(JSONObject path) {
        // getTotalSpace and getUsableSpace return 0 for a path that does not exist, so an
        // unreachable folder shows "0 GB" with STATUS "Not reachable".
        File folder = RepositoryUtil.resolvePath(path.getString("DATA_PATH"));
        path.put("CAPACITY", folder.getTotalSpace() / GB + " GB");
        path.put("FREE_SPACE", folder.getUsableSpace() / GB + " GB");
        path.put("FREE_SPACE_BYTES", folder.getUsableSpace());
        path.put("CAPACITY_BYTES", folder.getTotalSpace());
        path.put("STATUS", folder.isDirectory() ? "Connected" : "Not reachable");
    }

    /**
     * Stores the space now of the data paths of the node (NODE_NAME) and checks the node:
     * {"NODES": [...], "DATA_PATHS": [...]}.
     */
    public static JSONObject updateRepositoryUsage(JSONObject nodeDetails, boolean notify) throws Exception {
        // Checks the named node first, notifying if asked, and then measures each of its data
        // paths.
        JSONArray nodes = refreshNode(nodeDetails, notify);
        JSONArray allPaths = new JSONArray();
        for (int n = 0; n < nodes.length(); n++) {
            JSONObject node = nodes.getJSONObject(n);
            // Data paths are found through the node's UNIQUE_ID as returned by readNodes.
            DataObject paths = CommonUtil.getPersistence().get(PATHS, new Criteria(Column.getColumn(PATHS, "NODE_ID"), node.get("UNIQUE_ID"), QueryConstants.EQUAL));
            for (Iterator<?> rows = paths.getRows(PATHS); rows.hasNext();) {
                Row row = (Row) rows.next();
                JSONObject path = new JSONObject().put("DATA_PATH", row.get("DATA_PATH"));
                addSpace(path);
                // Only the display strings and STATUS are stored; the byte values are returned but
                // not saved.
                row.set("CAPACITY", path.getString("CAPACITY"));
                row.set("FREE_SPACE", path.getString("FREE_SPACE"));
                row.set("STATUS", path.getString("STATUS"));
                paths.updateRow(row);
                allPaths.put(path.put("PATH_ID", row.get("PATH_ID")).put("NODE_ID", row.get("NODE_ID")));
            }
            // One update per node covers all of its paths.
            CommonUtil.getPersistence().update(paths);
        }
        return new JSONObject().put("NODES", nodes).put("DATA_PATHS", allPaths);
    }

    /**
     * The cluster's settings with the notification settings of the module.
     */
    public static JSONObject getClusterSettings() throws Exception {
        JSONObject settings = new JSONObject();
        try {
            settings.put("CLUSTER", ESIndexer.toJSON(ESIndexer.perform("GET", "/_cluster/settings", null)));
        } catch (Exception e) {
            // An unreachable cluster gives an empty CLUSTER object instead of an exception.
            settings.put("CLUSTER", new JSONObject());
            LogWriter.elasticsearch.info("Cluster settings not read: " + e.getMessage());
        }
        String notifications = GeneralUtil.getSystemParamsValue(ESClusterActions.NOTIFICATION_SETTINGS);
        // With no stored row, the defaults are used, as in updateNotificationSettings.
        settings.put("NOTIFICATION_SETTINGS", notifications == null ? ESClusterActions.defaultNotificationSettings() : new JSONObject(notifications));
        return settings;
    }

    /**
     * {"RUNNING_NODES": n, "CONFIGURED_NODES": m}.
     */
    public static JSONObject getRunningNodesCount() throws Exception {
        // Goes through readNodes, so counting also rewrites each node's STATUS.
        JSONArray nodes = getConfiguredNodes();
        int running = 0;
        for (int i = 0; i < nodes.length(); i++) {
            running += nodes.getJSONObject(i).getBoolean("IS_RUNNING") ? 1 : 0;
        }
        return new JSONObject().put("RUNNING_NODES", running).put("CONFIGURED_NODES", nodes.length());
    }
}
