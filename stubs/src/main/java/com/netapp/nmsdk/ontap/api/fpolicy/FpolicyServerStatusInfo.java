/* Stand-in for the NetApp Manageability SDK (ONTAPI) record FpolicyServerStatusInfo: the connection of an FPolicy server to a node. */
package com.netapp.nmsdk.ontap.api.fpolicy;

public class FpolicyServerStatusInfo {

    private String policyName;
    private String vserver;
    private String fpolicyServer;
    private String node;
    private String serverStatus;
    private Long connectedSince;
    private String disconnectReason;
    private Long disconnectedSince;

    public FpolicyServerStatusInfo withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public FpolicyServerStatusInfo withVserver(String vserver) {
        this.vserver = vserver;
        return this;
    }

    public FpolicyServerStatusInfo withFpolicyServer(String fpolicyServer) {
        this.fpolicyServer = fpolicyServer;
        return this;
    }

    public void setFpolicyServer(String fpolicyServer) {
        this.fpolicyServer = fpolicyServer;
    }

    public String getFpolicyServer() {
        return fpolicyServer;
    }

    public FpolicyServerStatusInfo withNode(String node) {
        this.node = node;
        return this;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getNode() {
        return node;
    }

    public void setServerStatus(String serverStatus) {
        this.serverStatus = serverStatus;
    }

    public String getServerStatus() {
        return serverStatus;
    }

    public void setConnectedSince(Long connectedSince) {
        this.connectedSince = connectedSince;
    }

    public Long getConnectedSince() {
        return connectedSince;
    }

    /**
     * In this stub no setter or with-method fills disconnectReason or disconnectedSince, so both
     * getters always give null, and policyName and vserver can be set but not read back; in the
     * SDK the record is filled from the ONTAPI reply.
     */
    public String getDisconnectReason() {
        return disconnectReason;
    }

    public Long getDisconnectedSince() {
        return disconnectedSince;
    }
}
