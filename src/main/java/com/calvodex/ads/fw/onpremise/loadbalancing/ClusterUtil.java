package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The load-balanced cluster of this product: its nodes (ADSClusterNodes: NODE_NAME, HOST_NAME,
 * PROTOCOL, PORT, IS_PRIMARY, IS_SCHEDULER_NODE), whether clustering is on (product param
 * IS_CLUSTERING_ENABLED), and the load balancer addresses (LOAD_BALANCER_IPS, comma separated).
 * This node is the one named by the system property ads.cluster.node.name, else by its host
 * name. Files are edited on the primary node and pushed to the others.
 */
public class ClusterUtil {

    private static final Logger LOGGER = Logger.getLogger(ClusterUtil.class.getName());

    public static boolean isClusteringEnabled() {
        try {
            return "true".equalsIgnoreCase(CommonUtil.getProductParamValue("IS_CLUSTERING_ENABLED"));
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Clustering state not available", e);
            return false;
        }
    }

    /**
     * Clustering is on and this node is connected to at least one other node.
     */
    public static boolean isClusteringEnabledAndActive() {
        return isClusteringEnabled() && ClusterManager.getInstance().getMemberCount() > 1;
    }

    public static String getCurrNodeName() {
        String nodeName = System.getProperty("ads.cluster.node.name");
        if (nodeName != null && !nodeName.isEmpty()) {
            return nodeName;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * Every node, as a map of its ADSClusterNodes columns, primary first.
     */
    public static List<Map<String, Object>> getAllNodeDetails() {
        List<Map<String, Object>> nodes = new ArrayList<>();
        try {
            DataObject nodesDO = CommonUtil.getPersistence().get("ADSClusterNodes", (Criteria) null);
            Iterator<?> rows = nodesDO.getRows("ADSClusterNodes");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Map<String, Object> node = new HashMap<>();
                for (Object column : row.getColumns()) {
                    node.put(column.toString(), row.get(column.toString()));
                }
                if (Boolean.TRUE.equals(node.get("IS_PRIMARY"))) {
                    nodes.add(0, node);
                } else {
                    nodes.add(node);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the cluster nodes", e);
        }
        return nodes;
    }

    public static List<Map<String, Object>> getSecondaryNodeDetails() {
        List<Map<String, Object>> secondaryNodes = new ArrayList<>();
        for (Map<String, Object> node : getAllNodeDetails()) {
            if (!Boolean.TRUE.equals(node.get("IS_PRIMARY"))) {
                secondaryNodes.add(node);
            }
        }
        return secondaryNodes;
    }

    public static List<String> getAllNodeNames() {
        return getNodeColumn("NODE_NAME");
    }

    public static List<String> getAllNodeHostNames() {
        return getNodeColumn("HOST_NAME");
    }

    private static List<String> getNodeColumn(String column) {
        List<String> values = new ArrayList<>();
        for (Map<String, Object> node : getAllNodeDetails()) {
            if (node.get(column) != null) {
                values.add(node.get(column).toString());
            }
        }
        return values;
    }

    private static Map<String, Object> getNode(String flagColumn) {
        for (Map<String, Object> node : getAllNodeDetails()) {
            if (Boolean.TRUE.equals(node.get(flagColumn))) {
                return node;
            }
        }
        return null;
    }

    /**
     * Without clustering, the only node is the primary.
     */
    public static boolean isPrimaryNode() {
        if (!isClusteringEnabled()) {
            return true;
        }
        Map<String, Object> primary = getNode("IS_PRIMARY");
        return primary != null && getCurrNodeName().equalsIgnoreCase(String.valueOf(primary.get("NODE_NAME")));
    }

    public static String getPrimaryUrl() {
        Map<String, Object> primary = getNode("IS_PRIMARY");
        if (primary == null) {
            return null;
        }
        return primary.get("PROTOCOL") + "://" + primary.get("HOST_NAME") + ":" + primary.get("PORT");
    }

    /**
     * The node that runs scheduled tasks: the one flagged IS_SCHEDULER_NODE, else the primary.
     */
    public static String getSchedulerNode() {
        Map<String, Object> scheduler = getNode("IS_SCHEDULER_NODE");
        if (scheduler == null) {
            scheduler = getNode("IS_PRIMARY");
        }
        return scheduler == null ? getCurrNodeName() : String.valueOf(scheduler.get("NODE_NAME"));
    }

    public static boolean isSchedulerNode() {
        return !isClusteringEnabled() || getCurrNodeName().equalsIgnoreCase(getSchedulerNode());
    }

    /**
     * Shared files may be changed only on the primary node, which then pushes them.
     */
    public static boolean isFileUpdateAllowed() {
        return !isClusteringEnabled() || isPrimaryNode();
    }

    public static boolean isRequestFromLoadBalancer(HttpServletRequest request) {
        try {
            String balancers = CommonUtil.getProductParamValue("LOAD_BALANCER_IPS");
            if (balancers == null || request == null) {
                return false;
            }
            for (String address : balancers.split(",")) {
                if (address.trim().equals(request.getRemoteAddr())) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Load balancer addresses not available", e);
        }
        return false;
    }

    /**
     * The usage summary sent with product statistics: whether clustering is on and how many nodes
     * there are.
     */
    public static String getMETrackAudit() {
        return new JSONObject().put("ENABLED", isClusteringEnabled()).put("NODES", getAllNodeDetails().size()).toString();
    }

    /**
     * A cluster message of the given type (OPERATION), to which the sender adds its data.
     */
    public static HashMap<String, Object> constructData(String messageType) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("OPERATION", messageType);
        data.put("SENDER", getCurrNodeName());
        return data;
    }

    /**
     * Records when a file (relative to the server directory) was last pushed to the nodes.
     */
    public static void setFileLastModifiedTime(String filePath, long lastModifiedTime) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject fileDO = persistence.get("ADSClusterFileDetails", new Criteria(Column.getColumn("ADSClusterFileDetails", "FILE_PATH"), filePath, QueryConstants.EQUAL));
            Row row = fileDO.getFirstRow("ADSClusterFileDetails");
            if (row == null) {
                row = new Row("ADSClusterFileDetails");
                row.set("FILE_PATH", filePath);
                row.set("LAST_MODIFIED_TIME", lastModifiedTime);
                fileDO.addRow(row);
                persistence.add(fileDO);
            } else {
                row.set("LAST_MODIFIED_TIME", lastModifiedTime);
                fileDO.updateRow(row);
                persistence.update(fileDO);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to record the push of " + filePath, e);
        }
    }

    public static Long getFileLastModifiedTime(String filePath) {
        try {
            DataObject fileDO = CommonUtil.getPersistence().get("ADSClusterFileDetails", new Criteria(Column.getColumn("ADSClusterFileDetails", "FILE_PATH"), filePath, QueryConstants.EQUAL));
            Row row = fileDO.getFirstRow("ADSClusterFileDetails");
            return row == null ? null : (Long) row.get("LAST_MODIFIED_TIME");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the push time of " + filePath, e);
            return null;
        }
    }
}
