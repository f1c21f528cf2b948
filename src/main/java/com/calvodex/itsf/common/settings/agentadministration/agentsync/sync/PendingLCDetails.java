/*
 * Holds the host name, IP address, FQDN, status and machine UUID of a pending entry. It can be
 * filled field by field, or from a NetworkNodeInfo, which sets only the name, IP address and FQDN
 * and leaves status and UUID null. It can also be filled from a database row, which sets all five.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.sync;

import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PendingLCDetails {
    
    private static final Logger LOGGER=Logger.getLogger(PendingLCDetails.class.getName());

    private String hostName;
    private String ipAddress;
    private String fqdn;
    private Integer status;
    private String machineUUID;

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return this.hostName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getFqdn() {
        return this.fqdn;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMachineUUID() {
        return machineUUID;
    }

    public void setMachineUUID(String machineUUID) {
        this.machineUUID = machineUUID;
    }

    /**
     * Any exception while reading the node, including one from a null networkNodeInfo, is logged
     * at INFO and turns into a null result, so callers must check for null.
     */
    public static PendingLCDetails getPendingDetailsFromNodeInfo(NetworkNodeInfo networkNodeInfo) {
        try {
            PendingLCDetails pendingLCDetails = new PendingLCDetails();
            pendingLCDetails.setHostName(networkNodeInfo.getName());
            pendingLCDetails.setIpAddress(networkNodeInfo.getIpaddress());
            pendingLCDetails.setFqdn(networkNodeInfo.getFqdn());
            return pendingLCDetails;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while loading pending agent details from device info {0}",new Object[]{e});
            return null;
        }
    }

    /**
     * Every column read must be non-null, because toString or unboxing a null throws
     * NullPointerException, which is not caught here. STATUS must also hold an Integer, or the
     * cast fails with ClassCastException. Fields are assigned in order, so a failure leaves the
     * earlier ones already overwritten.
     */
    public void setPendingDetailsFromRow(Row pendingColRow) {
        this.hostName = pendingColRow.get("NAME").toString();
        this.fqdn = pendingColRow.get("FQDN").toString();
        this.ipAddress = pendingColRow.get("IPADDRESS").toString();
        this.status = (int) pendingColRow.get("STATUS");
        this.machineUUID = pendingColRow.get("MACHINE_UUID").toString();
    }
}
