/*
 * Reads and writes the secure server's settings, which live as name/value rows in the
 * DspSecureServerParams table (PARAM_NAME, PARAM_VALUE). Each reader builds a select on one
 * parameter name, takes the first matching row and returns its value as text, or null or false if
 * the row is missing or the query fails. Each writer deletes every row with its parameter name and
 * then adds one new row, so a successful write leaves a single row for that name. The delete and
 * add are separate persistence calls, so if the add fails after the delete, that name has no row
 * and readers fall back to their defaults. updateSecureServerInstallStatus also chains to the
 * install-time writer or to handleUIEnable, depending on the status.
 */
package com.calvodex.dsp.framework.component.admin.connection.secureServer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecureServerConnectionUtil {

    private static final Logger LOGGER = Logger.getLogger("AdminLogger");

    /**
     * Returns the "sgskey" value after passing the stored text through
     * AESEncryptionUtil.decodeAndDecrypt, so callers get the decoded form rather than the raw
     * column. It returns null when no row exists or when the query or decoding throws, because the
     * exception is logged and not rethrown.
     */
    public static String getSGSkeyFromDB() {
        String sgskey = null;
        try {
            SelectQuery sysParamQuery = new SelectQueryImpl(Table.getTable("DspSecureServerParams"));
            sysParamQuery.addSelectColumn(Column.getColumn(null, "*"));
            sysParamQuery.setCriteria(new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "sgskey", QueryConstants.EQUAL));
            DataObject sysParamObject = CommonUtil.getPersistence().get(sysParamQuery);
            if (!sysParamObject.isEmpty()) {
                // If several rows share the name, only the first one the persistence layer returns
                // is used.
                Row sysParamRow = sysParamObject.getFirstRow("DspSecureServerParams");
                String sgskey1 = sysParamRow.get("PARAM_VALUE").toString();
                AESEncryptionUtil encryptDecryptUtil = AESEncryptionUtil.getInstance();
                sgskey = encryptDecryptUtil.decodeAndDecrypt(sgskey1);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting Auth token for Proxy Server", ex);
        }
        return sgskey;
    }

    /**
     * Stores the UI flag by replacing any existing "isUIEnable" rows. Unlike the other writers it
     * rethrows after logging, so callers must handle the failure; updateSecureServerInstallStatus
     * catches it in its own handler.
     */
    protected static void handleUIEnable(boolean isUIEnable) throws Exception {
        try {
            Criteria inetCriteria = new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "isUIEnable", QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(inetCriteria);
            Row inetRow = new Row("DspSecureServerParams");
            inetRow.set("PARAM_NAME", "isUIEnable");
            inetRow.set("PARAM_VALUE", isUIEnable);
            DataObject inetDO = new WritableDataObject();
            inetDO.addRow(inetRow);
            CommonUtil.getPersistence().add(inetDO);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while setting the UIEnable/Disable for proxy Config", ex);
            throw ex;
        }
    }

    /**
     * Boolean.parseBoolean gives true only for the text "true" in any letter case, so a missing
     * row (null), "false" or any other text yields false. Errors are logged and also give false.
     */
    public static Boolean getIsUIEnableFromDB() {
        String isUIEnable = null;
        boolean isEnable = false;
        try {
            SelectQuery sysParamQuery = new SelectQueryImpl(Table.getTable("DspSecureServerParams"));
            sysParamQuery.addSelectColumn(Column.getColumn(null, "*"));
            sysParamQuery.setCriteria(new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "isUIEnable", QueryConstants.EQUAL));
            DataObject sysParamObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(sysParamQuery);
            if (!sysParamObject.isEmpty()) {
                Row sysParamRow = sysParamObject.getFirstRow("DspSecureServerParams");
                isUIEnable = sysParamRow.get("PARAM_VALUE").toString();
            }
            // Runs even when no row was found; parseBoolean(null) returns false rather than
            // throwing.
            isEnable = Boolean.parseBoolean(isUIEnable);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting internet address ", ex);
        }
        return isEnable;
    }

    /**
     * Returns the stored NAT port as text, not parsed as a number, or null if it is absent or the
     * query fails.
     */
    public static String getNatPortFromDB() {
        String natPort = null;
        try {
            SelectQuery sysParamQuery = new SelectQueryImpl(Table.getTable("DspSecureServerParams"));
            sysParamQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria sysParamCriteria = new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "NatPort", QueryConstants.EQUAL);
            // The second condition skips rows whose value is the empty string, so an empty saved
            // port reads as null, the same as no row.
            sysParamCriteria = sysParamCriteria.and(new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_VALUE"), "", QueryConstants.NOT_EQUAL));
            sysParamQuery.setCriteria(sysParamCriteria);
            DataObject sysParamObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(sysParamQuery);
            if (!sysParamObject.isEmpty()) {
                Row sysParamRow = sysParamObject.getFirstRow("DspSecureServerParams");
                natPort = sysParamRow.get("PARAM_VALUE").toString();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting internet address ", ex);
        }
        return natPort;
    }

    /**
     * Same lookup as getNatPortFromDB but for "NatServer": rows with an empty value are excluded,
     * so the result is either non-empty text or null.
     */
    public static String getNatServerFromDB() {
        String natServer = null;
        try {
            SelectQuery sysParamQuery = new SelectQueryImpl(Table.getTable("DspSecureServerParams"));
            sysParamQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria sysParamCriteria = new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "NatServer", QueryConstants.EQUAL);
            sysParamCriteria = sysParamCriteria.and(new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_VALUE"), "", QueryConstants.NOT_EQUAL));
            sysParamQuery.setCriteria(sysParamCriteria);
            DataObject sysParamObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(sysParamQuery);
            if (!sysParamObject.isEmpty()) {
                Row sysParamRow = sysParamObject.getFirstRow("DspSecureServerParams");
                natServer = sysParamRow.get("PARAM_VALUE").toString();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting internet address ", ex);
        }
        return natServer;
    }

    /**
     * Records the current time as whole seconds since the epoch under "LastSyncTime". Failures are
     * only logged, so the caller gets no signal that the timestamp was not written.
     */
    protected static void updateSecureServerSyncTime() {
        try {
            Criteria inetCriteria = new Criteria(Column.getColumn("dspsecureserverparams", "PARAM_NAME"), "LastSyncTime", QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(inetCriteria);
            Row inetRow = new Row("dspsecureserverparams");
            inetRow.set("PARAM_NAME", "LastSyncTime");
            // Integer division drops the milliseconds; for example, 12345 ms is stored as 12.
            inetRow.set("PARAM_VALUE", System.currentTimeMillis() / 1000);
            DataObject inetDO = new WritableDataObject();
            inetDO.addRow(inetRow);
            CommonUtil.getPersistence().add(inetDO);
            LOGGER.log(Level.INFO, "LastSyncTime for proxy Server has been updated successfully.");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while setting the LastSyncTime for proxy Server ", ex);
        }
    }

    /**
     * Replaces "IsSecureServerInstalled" with the given flag. When true it also stamps the install
     * time; when false it forces the UI flag to false. The follow-up step runs only after the add
     * succeeds, and any exception, including one rethrown by handleUIEnable, is logged and
     * swallowed here.
     */
    protected static void updateSecureServerInstallStatus(boolean status) {
        try {

            Criteria inetCriteria = new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "IsSecureServerInstalled", QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(inetCriteria);
            Row inetRow = new Row("DspSecureServerParams");
            inetRow.set("PARAM_NAME", "IsSecureServerInstalled");
            inetRow.set("PARAM_VALUE", status);
            DataObject inetDO = new WritableDataObject();
            inetDO.addRow(inetRow);
            CommonUtil.getPersistence().add(inetDO);
            if (status) {
                updateSecureServerInstallTime();
            } else {
                handleUIEnable(false);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while setting the IsSecureServerInstalled ", ex);
        }
    }

    /**
     * Stores the install moment in whole seconds, the same unit as LastSyncTime. It is called only
     * from updateSecureServerInstallStatus(true).
     */
    private static void updateSecureServerInstallTime() {
        try {
            Criteria inetCriteria = new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "Time_of_Installation", QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(inetCriteria);
            Row inetRow = new Row("DspSecureServerParams");
            inetRow.set("PARAM_NAME", "Time_of_Installation");
            inetRow.set("PARAM_VALUE", System.currentTimeMillis() / 1000);
            DataObject inetDO = new WritableDataObject();
            inetDO.addRow(inetRow);
            CommonUtil.getPersistence().add(inetDO);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while setting the Time_of_Installation for proxy Server ", ex);
        }
    }

    /**
     * True only when both NAT server and port read back as non-null, non-empty text. Each value
     * comes from a separate query, and a failed query reads as null, which makes the result false.
     */
    public static boolean isnatSaved() {
        Boolean isnatSaved = false;
        String natServer = SecureServerConnectionUtil.getNatServerFromDB();
        String natPort = SecureServerConnectionUtil.getNatPortFromDB();
        if (!(natServer == null || natServer.length() <= 0) && !(natPort == null || natPort.length() <= 0)) {
            isnatSaved = true;
        }

        return isnatSaved;
    }

    /**
     * Replaces the "buildNumber" row with the given text. Errors are logged and not rethrown.
     */
    protected static void updateSecureServerBuildNumber(String buildNum) {
        try {
            Criteria inetCriteria = new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "buildNumber", QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(inetCriteria);
            Row inetRow = new Row("DspSecureServerParams");
            inetRow.set("PARAM_NAME", "buildNumber");
            inetRow.set("PARAM_VALUE", buildNum);
            DataObject inetDO = new WritableDataObject();
            inetDO.addRow(inetRow);
            CommonUtil.getPersistence().add(inetDO);

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while setting the BUILD NUMBER FOR SECURE SERVER for proxy Config", ex);
        }
    }

    /**
     * Stores the argument under the parameter name "installedHostName", the same name
     * SecureServerData reads into secureServerName. Errors are logged and not rethrown.
     */
    protected static void updateSecureServerInstallHome(String secureServerHome) {
        try {
            Criteria inetCriteria = new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "installedHostName", QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(inetCriteria);
            Row inetRow = new Row("DspSecureServerParams");
            inetRow.set("PARAM_NAME", "installedHostName");
            inetRow.set("PARAM_VALUE", secureServerHome);
            DataObject inetDO = new WritableDataObject();
            inetDO.addRow(inetRow);
            CommonUtil.getPersistence().add(inetDO);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while setting the SECURE SERVER HOME for proxy Config", ex);
        }
    }

}
