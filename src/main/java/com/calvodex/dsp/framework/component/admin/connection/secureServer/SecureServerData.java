/*
 * Loads every DspSecureServerParams row at construction and copies the values of known parameter
 * names into string fields for callers to read. One query fetches the whole table, and a switch on
 * PARAM_NAME routes each value to its setter. Names the switch does not list are ignored, and
 * fields whose parameter has no row stay null. Values are kept exactly as stored; for example,
 * sgsKey is not decoded, unlike SecureServerConnectionUtil.getSGSkeyFromDB.
 */
package com.calvodex.dsp.framework.component.admin.connection.secureServer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecureServerData {

    private static final Logger LOGGER = Logger.getLogger("AdminLogger");
    private String installedStatus;
    private String installationTime;
    private String sgsKey;
    private String lastSyncTime;
    private String natPort;
    private String natServer;
    private String syncTime;
    private String secureServerName;
    private String buildNum;
    private String isUIEnable;

    /**
     * Loading happens here, so every new instance reflects the table at that moment. Call
     * setSecureServerDataFromDB again to refresh an existing instance.
     */
    public SecureServerData() {
        setSecureServerDataFromDB();
    }

    /**
     * Fields are only overwritten, never cleared, so after a refresh a parameter whose row was
     * deleted keeps its old value. If a name appears in several rows, the last row iterated wins.
     * Exceptions are logged and stop the loop, leaving the rows already read in place.
     */
    public void setSecureServerDataFromDB() {
        try {
            SelectQuery sysParamQuery = new SelectQueryImpl(Table.getTable("DspSecureServerParams"));
            sysParamQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject sysParamObject = CommonUtil.getPersistence().get(sysParamQuery);
            if (!sysParamObject.isEmpty()) {
                Iterator<Row> ruleRow = sysParamObject.getRows("DspSecureServerParams");
                while (ruleRow.hasNext()) {
                    Row row = ruleRow.next();
                    String paramName = row.getString("PARAM_NAME");
                    // A switch on a String throws NullPointerException when PARAM_NAME is null.
                    // The catch below handles it, so no further rows are loaded after that point.
                    switch (paramName) {
                        case "NatServer":
                            setNatServer(row.getString("PARAM_VALUE"));
                            break;
                        case "NatPort":
                            setNatPort(row.getString("PARAM_VALUE"));
                            break;
                        case "sgskey":
                            setSgsKey(row.getString("PARAM_VALUE"));
                            break;
                        // The stored "installedHostName" value fills secureServerName.
                        case "installedHostName":
                            setSecureServerName(row.getString("PARAM_VALUE"));
                            break;
                        case "buildNumber":
                            setBuildNum(row.getString("PARAM_VALUE"));
                            break;
                        case "IsSecureServerInstalled":
                            setInstalledStatus(row.getString("PARAM_VALUE"));
                            break;
                        case "Time_of_Installation":
                            setInstallationTime(row.getString("PARAM_VALUE"));
                            break;
                        case "LastSyncTime":
                            setLastSyncTime(row.getString("PARAM_VALUE"));
                            break;
                        case "isUIEnable":
                            setIsUIEnable(row.getString("PARAM_VALUE"));
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting Auth token for Proxy Server", ex);
        }
    }

    public String getInstalledStatus() {
        return installedStatus;
    }

    public String getInstallationTime() {
        return installationTime;
    }

    public String getSgsKey() {
        return sgsKey;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public String getNatPort() {
        return natPort;
    }

    public String getNatServer() {
        return natServer;
    }

    /**
     * No case in setSecureServerDataFromDB sets this field, so it is non-null only after
     * setSyncTime is called.
     */
    public String getSyncTime() {
        return syncTime;
    }

    public String getSecureServerName() {
        return secureServerName;
    }

    public String getBuildNum() {
        return buildNum;
    }

    public String getIsUIEnable() {
        return isUIEnable;
    }

    public void setInstalledStatus(String installedStatus) {
        this.installedStatus = installedStatus;
    }

    public void setInstallationTime(String installationTime) {
        this.installationTime = installationTime;
    }

    public void setSgsKey(String sgsKey) {
        this.sgsKey = sgsKey;
    }

    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setNatPort(String natPort) {
        this.natPort = natPort;
    }

    public void setNatServer(String natServer) {
        this.natServer = natServer;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }

    public void setSecureServerName(String secureServerName) {
        this.secureServerName = secureServerName;
    }

    public void setBuildNum(String buildNum) {
        this.buildNum = buildNum;
    }

    public void setIsUIEnable(String isUIEnable) {
        this.isUIEnable = isUIEnable;
    }
}
