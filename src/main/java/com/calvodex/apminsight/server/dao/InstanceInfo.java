package com.calvodex.apminsight.server.dao;

/**
 * An instance of an application: one agent reporting from one host. The server id is the
 * monitored server the instance runs on, or -1.
 */
public class InstanceInfo {

    private long instanceId;
    private long applicationId;
    private String applicationName;
    private String instanceName;
    private String host;
    private InstanceType iType;
    private long serverId = -1;

    private InstanceInfo() {
    }

    public InstanceInfo(long instanceId, long applicationId, String applicationName, String instanceName, String host, InstanceType iType, long serverId) {
        this.instanceId = instanceId;
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.instanceName = instanceName;
        this.host = host;
        this.iType = iType;
        this.serverId = serverId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getHost() {
        return host;
    }

    public InstanceType getiType() {
        return iType;
    }

    public Long getServerId() {
        return serverId;
    }
}
