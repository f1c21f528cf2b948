/*
 * Reads and writes product alert settings that live in several per-alert notification tables and
 * in the shared ADSProductNotificationSettings table, shaping them as JSON for the client.
 * getProductNotification and setProductNotification choose the same set of alerts from the
 * administrator flag, the admin-server flag and the distributed-setup check, then read each
 * through getNotificationDetails or write each through setNotificationDetails under matching JSON
 * keys. Writers compare each row's string form before and after setting values, so only changed
 * tables are persisted and audited. Recipient addresses are kept per alert row in the shared
 * table, written together by updateAdsMailNotificationsTable and read by
 * getMailIdsforNotification.
 */
package com.calvodex.ela.server.settings.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.EAService;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to return the JSON Response of Product dependent Notification details(Down
 * time Settings, Upgrade Settings etc) to the client
 * and Also class to update the notification details
 */
public class ProductNotificationManager {

    private static final Logger LOGGER = Logger.getLogger(ProductNotificationManager.class.getName());

    /**
     * Administrators also get the shared recipient choice and the admin-only alerts. In a
     * distributed setup the admin server gets upgrade and license expiry while other servers get
     * delay in processing; a standalone setup gets all three. Any failure is logged and turned
     * into status code 7427.
     */
    public static void getProductNotification(ResponseBuilder responseBuilder, boolean isAdministrator, boolean isAdminServer) throws BaseStatusCode {
        JSONObject returnJson = new JSONObject();
        try {
            if (isAdministrator) {
                // The whole table is loaded and the DownTimeNotification row is picked in memory.
                // Its recipients stand for all alerts, because updateAdsMailNotificationsTable
                // writes the same values to every listed row.
                DataObject dataObject = DataAccess.get("ADSProductNotificationSettings", (Criteria) null);
                Row row = dataObject.getRow("ADSProductNotificationSettings", new Criteria(Column.getColumn("ADSProductNotificationSettings", "NOTIFICATION_NAME"), "DownTimeNotification", 0));
                returnJson.put("ALL_ADMINS_SELECTED", row.get("INCLUDE_ALL_ADMINS"));
                returnJson.put("SPECIFIC_MAIL_IDS", row.get("MAIL_IDS"));
                if (ServerDetailsBean.getInstance().isDistributedSetup()) {
                    if (isAdminServer) {
                        returnJson.put("elaUpgrade", getNotificationDetails("ElaUpgradeNotification", true));
                        returnJson.put("licenseExpiry", getNotificationDetails("ADSLicenseExpiration", true));
                    } else {
                        returnJson.put("delayInProcessing", getNotificationDetails("CacheRecordNotification", false));
                    }
                } else {
                    returnJson.put("delayInProcessing", getNotificationDetails("CacheRecordNotification", false));
                    returnJson.put("elaUpgrade", getNotificationDetails("ElaUpgradeNotification", true));
                    returnJson.put("licenseExpiry", getNotificationDetails("ADSLicenseExpiration", true));
                }
                returnJson.put("elaDownTime", getNotificationDetails("ADSDownTimeSettings", true));
            }
            // This check ignores the administrator flag, so any caller on a non-admin server gets
            // the log collector alert.
            if (!isAdminServer) {
                returnJson.put("logCollectorDown", getNotificationDetails("LogCollectorDownNotification", false));
            }
            returnJson.put("lowDiskSpace", getNotificationDetails("LowDiskSpaceNotification", false));
            returnJson.put("archiveIntegrity", getNotificationDetails("ArchiveIntegrityDownNotification", true));
            LOGGER.log(Level.INFO, "Product Notification details send to client: " + returnJson.toString());
            responseBuilder.setResponse(returnJson);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Mirrors getProductNotification key for key, so notifConf must hold an object for every key
     * the role selects. A missing key throws JSONException, which becomes 7427, but tables written
     * before it stay written because each setNotificationDetails call persists on its own.
     */
    public static void setProductNotification(JSONObject reqJsonObject, boolean isAdministrator, boolean isAdminServer) throws BaseStatusCode {
        LOGGER.log(Level.INFO, "Product Notification Update request recieved : " + reqJsonObject.toString());
        try {
            JSONObject notifConf = reqJsonObject.getJSONObject("notifConf");

            if (isAdministrator) {
                if (ServerDetailsBean.getInstance().isDistributedSetup()) {
                    if (isAdminServer) {
                        setNotificationDetails("ElaUpgradeNotification", notifConf.getJSONObject("elaUpgrade"), "settings.admin.alert.upgrade", true);
                        setNotificationDetails("ADSLicenseExpiration", notifConf.getJSONObject("licenseExpiry"), "settings.admin.alert.licenseExpiry", true);
                        // The license expiry flag is also copied as text into the framework
                        // settings. For example, a Boolean true becomes "true".
                        changeNotifStatus(String.valueOf(notifConf.getJSONObject("licenseExpiry").get("IS_ENABLED")));
                    } else {
                        setNotificationDetails("CacheRecordNotification", notifConf.getJSONObject("delayInProcessing"), "settings.admin.alert.delayInProcessing", false);
                    }
                } else {
                    setNotificationDetails("CacheRecordNotification", notifConf.getJSONObject("delayInProcessing"), "settings.admin.alert.delayInProcessing", false);
                    setNotificationDetails("ElaUpgradeNotification", notifConf.getJSONObject("elaUpgrade"), "settings.admin.alert.upgrade", true);
                    setNotificationDetails("ADSLicenseExpiration", notifConf.getJSONObject("licenseExpiry"), "settings.admin.alert.licenseExpiry", true);
                    changeNotifStatus(String.valueOf(notifConf.getJSONObject("licenseExpiry").get("IS_ENABLED")));
                }
                setNotificationDetails("ADSDownTimeSettings", notifConf.getJSONObject("elaDownTime"), "settings.admin.alert.downTime", true);
                // ALL_ADMINS_SELECTED is required, while SPECIFIC_MAIL_IDS falls back to null when
                // absent.
                boolean allSelected = notifConf.getBoolean("ALL_ADMINS_SELECTED");
                String mailIds = notifConf.optString("SPECIFIC_MAIL_IDS", null);
                updateAdsMailNotificationsTable(allSelected, mailIds);
            }

            if (!isAdminServer) {
                setNotificationDetails("LogCollectorDownNotification", notifConf.getJSONObject("logCollectorDown"), "settings.admin.alert.logCollectorDown", false);
            }
            setNotificationDetails("LowDiskSpaceNotification", notifConf.getJSONObject("lowDiskSpace"), "settings.admin.alert.lowDiskSpace", false);
            // Passing false here means THRESHOLD and MAIL_SUBJECT are also applied when the
            // request carries them.
            setNotificationDetails("ArchiveIntegrityDownNotification", notifConf.getJSONObject("archiveIntegrity"), "settings.admin.alert.archiveIntegrity", false);
            LOGGER.log(Level.INFO, "Product Notification is Successfully Updated");
            /* Update in EAService also */
            EAService.getProductNotificationDetails(isAdminServer);

        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Returns the EAService admin address when the alert row includes all admins, otherwise that
     * row's stored MAIL_IDS. The cast expects INCLUDE_ALL_ADMINS to hold a Boolean.
     */
    public static String getMailIdsforNotification(String notificationName) throws Exception {
        DataObject dataObject = DataAccess.get("ADSProductNotificationSettings", (Criteria) null);
        Row row = dataObject.getRow("ADSProductNotificationSettings", new Criteria(Column.getColumn("ADSProductNotificationSettings", "NOTIFICATION_NAME"), notificationName, 0));
        if ((Boolean) row.get("INCLUDE_ALL_ADMINS")) {
            return EAService.getAdminAdress();
        }
        return (String) row.get("MAIL_IDS");
    }

    /**
     * Reads the whole framework settings object and writes it back, so keys other than
     * ENABLE_LICENSE_EXPIRY keep their values.
     */
    private static void changeNotifStatus(String isLicenseExpiryEnabled) throws JSONException {
        JSONObject existingADSSettings = NotificationSettingsHandler.getNotificationSettings();
        existingADSSettings.put("ENABLE_LICENSE_EXPIRY", isLicenseExpiryEnabled);
        NotificationSettingsHandler.updateNotificationSettings(existingADSSettings);

    }

    /**
     * Uses only the table's first row. IS_ENABLED is always returned, and the subject and
     * threshold are added only when getEnableStatusOnly is false. If the table is empty the row is
     * null and row.get throws, which the public entry points map to 7427.
     */
    public static JSONObject getNotificationDetails(String tableName, boolean getEnableStatusOnly) throws Exception {
        JSONObject details = new JSONObject();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
        Row row = getNotificationTableDetails(tableName);
        details.put("IS_ENABLED", row.get("IS_ENABLED"));
        if (!getEnableStatusOnly) {
            String res = (String) row.get("MAIL_SUBJECT");
            if (res != null) {
                // The stored subject is a resource key and is replaced by its text from the
                // current bundle. A null subject is passed through as null.
                res = resourceBundle.getString((String) row.get("MAIL_SUBJECT"));
            }
            details.put("MAIL_SUBJECT", res);
            details.put("THRESHOLD", row.get("THRESHOLD"));
        }
        return details;
    }

    /**
     * Unlike the reader, this updates every row in the table. IS_ENABLED must be present as a
     * boolean. The key is a resource key whose text labels the audit entry.
     */
    public static void setNotificationDetails(String tableName, JSONObject notificationDetails, String key, boolean setEnableStatusOnly) throws Exception {
        boolean rowModified = false;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Persistence persistence = PersistenceDBUtil.getPersistence();
        DataObject dataObject = persistence.get(selectQuery);
        Iterator iterator = dataObject.getRows(tableName);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            // Takes a string snapshot of the row before any set, so a change can be detected by
            // comparing the string forms afterwards.
            String rowDuplicate = String.valueOf(row);

            row.set("IS_ENABLED", notificationDetails.getBoolean("IS_ENABLED"));
            if (!setEnableStatusOnly) {
                if (notificationDetails.has("THRESHOLD")) {
                    row.set("THRESHOLD", notificationDetails.get("THRESHOLD"));
                }
                if (notificationDetails.has("MAIL_SUBJECT")) {
                    row.set("MAIL_SUBJECT", notificationDetails.get("MAIL_SUBJECT"));
                }
            }
            // If IS_ENABLED and the other values already match the request, the two strings are
            // equal and the row is neither marked nor counted.
            if (!rowDuplicate.equals(String.valueOf(row))) { //Row Modified
                dataObject.updateRow(row);
                rowModified = true;

            }
        }

        if (rowModified) {
            // One persistence update covers all marked rows, and one audit entry is written per
            // changed table.
            PersistenceDBUtil.getPersistence().update(dataObject);
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.PRODUCT_NOTIFICATIONS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_PRODUCT_NOTIFICATIONS", I18N.getInstance().getBundle().getString(key), "ads.technician_audit.success.message").commitEntry();
            LOGGER.log(Level.INFO, "Notification Details Updated in : " + tableName);
        } else {
            LOGGER.log(Level.INFO, "Notification Details not Updated in : " + tableName + " as there is no modification");
        }
    }

    /**
     * Applies the shared recipient choice to the seven named alert rows. When all admins are
     * selected, MAIL_IDS is left as stored. Otherwise it is overwritten with mailId, even when
     * that is null.
     */
    public static void updateAdsMailNotificationsTable(boolean isAllAdminsSelected, String mailId) throws DataAccessException {
        boolean rowModified = false;
        String[] params = {"LicenseExpiryNotification", "DownTimeNotification", "CacheRecordNotification", "ElaUpgradeNotification", "LowDiskSpaceNotification", "LogCollectorDownNotification", "ArchiveIntegrityDownNotification"};
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProductNotificationSettings"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Limits the query to rows whose NOTIFICATION_NAME is one of the seven names. Names
        // missing from the table are simply skipped.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSProductNotificationSettings", "NOTIFICATION_NAME"), params, 8));
        Persistence persistence = PersistenceDBUtil.getPersistence();
        DataObject dataObject = persistence.get(selectQuery);
        Iterator iterator = dataObject.getRows("ADSProductNotificationSettings");

        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String rowDuplicate = row.toString();
            row.set("INCLUDE_ALL_ADMINS", isAllAdminsSelected);
            if (!isAllAdminsSelected) {
                row.set("MAIL_IDS", mailId);
            }
            // Same change detection as in setNotificationDetails. For example, sending the already
            // stored choice and list leaves the table untouched and writes no audit entry.
            if (!rowDuplicate.equals(String.valueOf(row))) { //Row Modified
                dataObject.updateRow(row);
                rowModified = true;

            }
        }

        if (rowModified) {
            PersistenceDBUtil.getPersistence().update(dataObject);
            // The audit label is a fixed string rather than a resource key.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.PRODUCT_NOTIFICATIONS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_PRODUCT_NOTIFICATIONS", "Notification Email ID", "ads.technician_audit.success.message").commitEntry();
            LOGGER.log(Level.INFO, "Notification Mail Details Updated in : ADSProductNotificationSettings");
        } else {
            LOGGER.log(Level.INFO, "Notification Mail Details not Updated in : ADSProductNotificationSettings as there is no modification");
        }
    }

    /**
     * Returns null for an empty table or a database error; a database error is logged. A null
     * column value comes back as the text "null" through String.valueOf.
     */
    public static String getProductNotificationDetail(String tableName, String columnName) {
        try {
            Row row = getNotificationTableDetails(tableName);
            if (row == null) {
                return null;
            }
            return String.valueOf(row.get(columnName));
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Loads every row of the table and returns the first one the data object holds, or null when
     * there is none.
     */
    public static Row getNotificationTableDetails(String tableName) throws DataAccessException {
        DataObject keyStoreDO = DataAccess.get(tableName, (Criteria) null);
        if (!keyStoreDO.isEmpty()) {
            Row row = keyStoreDO.getFirstRow(tableName);
            return row;
        } else {
            return null;
        }
    }
}
