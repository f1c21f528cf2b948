/*
 * Pairs the live node and storage checks with flags kept on each node row. The method reads the
 * settings (or the defaults), the running node names from ESClusterDetails and every node row. For
 * each node it notifies and sets a flag when a problem is new, and clears the flag when the
 * problem is gone. All rows are then written in one update. The method is synchronized, so two
 * concurrent runs cannot both see an unset flag and notify twice.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Tells the administrator, once, about a node that stopped answering or is short of space; the
 * flags NOTIFIED_FOR_STATUS and NOTIFIED_FOR_STORAGE are cleared again when the node recovers.
 */
public class ESClusterHealthCheck {

    public static synchronized void setNotifications() throws Exception {
        String stored = GeneralUtil.getSystemParamsValue(ESClusterActions.NOTIFICATION_SETTINGS);
        JSONObject settings = stored == null ? ESClusterActions.defaultNotificationSettings() : new JSONObject(stored);
        Set<String> running = ESClusterDetails.getRunningNodeNames();
        DataObject nodes = CommonUtil.getPersistence().get(ESClusterDetails.NODES, (Criteria) null);
        for (Iterator<?> rows = nodes.getRows(ESClusterDetails.NODES); rows.hasNext();) {
            Row node = (Row) rows.next();
            String name = String.valueOf(node.get("NODE_NAME"));
            long nodeId = ((Number) node.get("UNIQUE_ID")).longValue();
            boolean isRunning = running.contains(name.toLowerCase());
            // The flag is read through its string form, so a null column counts as false.
            boolean notifiedStatus = Boolean.parseBoolean(String.valueOf(node.get("NOTIFIED_FOR_STATUS")));
            // When NOTIFY_NODE_DOWN is disabled, the flag is left unset, so enabling the setting
            // later still notifies for a node that is already down.
            if (!isRunning && !notifiedStatus && settings.optBoolean("NOTIFY_NODE_DOWN", true)) {
                NotificationAPI.notifyNode(nodeId, "rmp.notification.es.node_down", name);
                node.set("NOTIFIED_FOR_STATUS", true);
            } else if (isRunning && notifiedStatus) {
                node.set("NOTIFIED_FOR_STATUS", false);
            }
            // Storage is checked for every node, whether it is running or not.
            boolean lowStorage = isLowOnStorage(nodeId, settings.optInt("LOW_STORAGE_PERCENT", 10));
            boolean notifiedStorage = Boolean.parseBoolean(String.valueOf(node.get("NOTIFIED_FOR_STORAGE")));
            if (lowStorage && !notifiedStorage && settings.optBoolean("NOTIFY_LOW_STORAGE", true)) {
                NotificationAPI.notifyNode(nodeId, "rmp.notification.es.low_storage", name);
                node.set("NOTIFIED_FOR_STORAGE", true);
            } else if (!lowStorage && notifiedStorage) {
                node.set("NOTIFIED_FOR_STORAGE", false);
            }
            // The row is marked as updated on every pass, whether or not a flag changed.
            nodes.updateRow(node);
        }
        CommonUtil.getPersistence().update(nodes);
    }

    /**
     * Returns true as soon as any existing data path falls below the threshold. Errors are logged
     * and count as not low.
     */
    private static boolean isLowOnStorage(long nodeId, int percent) {
        try {
            DataObject paths = CommonUtil.getPersistence().get(ESClusterDetails.PATHS, new Criteria(Column.getColumn(ESClusterDetails.PATHS, "NODE_ID"), nodeId, QueryConstants.EQUAL));
            for (Iterator<?> rows = paths.getRows(ESClusterDetails.PATHS); rows.hasNext();) {
                File folder = RepositoryUtil.resolvePath(String.valueOf(((Row) rows.next()).get("DATA_PATH")));
                // Compared in whole numbers without division. At 10 percent, 50 GB free of 600 GB
                // gives 5000 < 6000, so the path is low. A missing folder or a zero total is never
                // counted as low.
                if (folder.isDirectory() && folder.getTotalSpace() > 0 && folder.getUsableSpace() * 100 < folder.getTotalSpace() * percent) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogWriter.elasticsearch.severe("Data paths of node " + nodeId + " not checked: " + e.getMessage());
        }
        return false;
    }
}
