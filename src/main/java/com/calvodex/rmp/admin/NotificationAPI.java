package com.calvodex.rmp.admin;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.constants.ArchiveConstants;

/**
 * Notifications of the backup module for the administrator (RMPNotifications), shown until they
 * are read.
 */
public class NotificationAPI {

    private static void notify(String module, long objectId, String messageKey, String detail) {
        String message = ResourceBundleMgr.getInstance().getBundle().getString(messageKey) + (detail == null ? "" : ": " + detail);
        LogWriter.general.info("Notification [" + module + ":" + objectId + "] " + message);
        try {
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("RMPNotifications");
            row.set("MODULE", module);
            row.set("OBJECT_ID", objectId);
            row.set("MESSAGE", message);
            row.set("CREATED_TIME", System.currentTimeMillis());
            row.set("IS_READ", false);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            LogWriter.general.severe("Notification not stored: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * An archive or archive restore of a domain (or, with isAzure, a tenant) that did not succeed.
     */
    public static void notifyArchive(long id, boolean isAzure, ArchiveConstants.Status status, String detail) {
        notify(isAzure ? "AZURE_ARCHIVE" : "AD_ARCHIVE", id, "rmp.notification.archive." + status.name().toLowerCase(), detail);
    }

    /**
     * An Elasticsearch node that stopped answering or is short of space.
     */
    public static void notifyNode(long nodeId, String messageKey, String nodeName) {
        notify("ES_NODE", nodeId, messageKey, nodeName);
    }
}
