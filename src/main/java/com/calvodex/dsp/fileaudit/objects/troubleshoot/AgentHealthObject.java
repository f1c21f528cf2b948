package com.calvodex.dsp.fileaudit.objects.troubleshoot;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * Health snapshot for one agent. Every check field gets a HealthObject during construction, so
 * none is null unless a setter later replaces it with null.
 */
@Getter
@ToString
public class AgentHealthObject {

    private Long agentID;
    private boolean isCluster;

    @Setter
    private HealthObject runningStatus;// Agent service Status: running / stopped / Installing / Not installed
    @Setter
    private HealthObject rpcStatus;// Agent rpc server status: running / Not running
    @Setter
    private HealthObject httpStatus;// Agent http server status: running / not running
    @Setter
    private HealthObject buildNumber;// Agent build number

    @Setter
    private HealthObject driverRunningStatus;// Driver loaded status: running / stopped
    @Setter
    private HealthObject driverTotalInstance;// Total instance monitored by Driver.

    @Setter
    private HealthObject agentRawDump;// Agent Raw event dump folder size
    @Setter
    private HealthObject agentEventDump;// Agent backlog audit event dump size.
    @Setter
    private HealthObject clusterDriveMountedServer;//Mounted node server details for Cluster Server.
    @Setter
    private HealthObject lastEventFromDriver;
    @Setter
    private HealthObject agentLastSyncResult;

    public AgentHealthObject(@NonNull Long agentID, @NonNull boolean isCluster) {
        this.agentID = agentID;
        this.isCluster = isCluster;
        initialize();
    }

    /**
     * Each HealthObject is created with a message key, not display text, which is why the lines
     * are marked NO I18N.
     */
    private void initialize() {
        runningStatus = new HealthObject("dsp.fileaudit.health.agent.running"); // NO I18N
        rpcStatus = new HealthObject("dsp.fileaudit.health.agent.rpc"); // NO I18N
        httpStatus = new HealthObject("dsp.fileaudit.health.agent.http"); // NO I18N
        buildNumber = new HealthObject("dsp.fileaudit.health.agent.build"); // NO I18N
        driverRunningStatus = new HealthObject("dsp.fileaudit.health.agent.driver_running_key"); // NO I18N
        driverTotalInstance = new HealthObject("dsp.fileaudit.health.agent.driver_instance"); // NO I18N

        agentRawDump = new HealthObject("dsp.fileaudit.health.agent.raw_event_dump"); // NO I18N
        agentEventDump = new HealthObject("dsp.fileaudit.health.agent.event_temp"); // NO I18N
        
        // Created for every agent, cluster or not; isCluster is not consulted here.
        clusterDriveMountedServer = new HealthObject("dsp.fileaudit.health.agent.cluster_share_detail"); // NO I18N
        
        /*
        Either Last audit event date or Last eventInserted Tables
         */
        lastEventFromDriver = new HealthObject("dsp.fileaudit.health.agent.last_driver_event"); // NO I18N

        /*
        Associated with AuditSync table.
         */
        agentLastSyncResult = new HealthObject("dsp.fileaudit.health.agent.last_sync_detail"); // NO I18N
    }

}
