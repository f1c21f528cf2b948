package com.calvodex.dsp.fileaudit.objects.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.netapp.NetappCollector;
import com.calvodex.dsp.fileaudit.objects.netapp.NetappVserver;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.fileaudit.objects.server.NetappAuditServer;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It is task class for netapp Health check.
 *
 */
public class NetappHealthCheckTask implements Task {

    private static Logger logger = Logger.getLogger(NetappHealthCheckTask.class.getName());

    /**
     * This is trigger point of the netapp health check task.<br>
     * 1. getting all the audit server IDs.<br>
     * 2. create fpolicy per collector if any fpolicy is missing.<br>
     * 3. enable the fpolicy if it disable.<br>
     * 4. reconnect the fpolicy server collector.
     *
     * @throws com.adventnet.taskengine.TaskExecutionException
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "<< NetappHealthCheckTask >> started");
        //get the audit server IDs
        Long[] serverIDs = FileServerManager.getInstance().getAuditServerIds();
        // Each server is checked across all its collectors. Servers that are not NetApp are
        // skipped inside the check.
        for (Long serverID : serverIDs) {
            checkFpolicyForNetappServer(serverID, null);
        }

        logger.log(Level.INFO, "<< NetappHealthCheckTask >> Ended");

    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Check policy status for each collector server with netapp server
     *
     */
    public static void checkFpolicyForNetappServer(Long serverID, Long collectorServerID) {

        // A null collectorServerID checks every collector; otherwise only the matching one is
        // checked. Failures are logged, not thrown, so one server cannot stop the loop in
        // executeTask.
        AuditServerObject serverObject = FileServerManager.getInstance().getAuditComputerObject(serverID);
        // 13 is the NetApp machine type
        if (serverObject.checkMachineType(13)) {

            try {
                NetappAuditServer netappServer = (NetappAuditServer) serverObject.getMachineTypeObject(13);
                NetappVserver vserverObj = netappServer.getNetappVserverObj();
                // If any required policy event is missing, the whole vserver policy is rebuilt
                // instead of checking collectors.
                Boolean needToDisablePolicy = Boolean.FALSE;
                //check for policy event specific fpolicy policy created  for each policy  event
                ArrayList<String> policyEventName = vserverObj.getPolicyEventName();
                for (String eventName : policyEventName) {
                    if (!vserverObj.hasFpolicyPolicyEvent(eventName)) {
                        needToDisablePolicy = Boolean.TRUE;
                        break;
                    }
                }
                if (needToDisablePolicy) {
                    // The policy is disabled before it is recreated and enabled again afterwards.
                    vserverObj.disableFpolicy();
                    //create policy and policy events external engine 
                    vserverObj.createOrUpdateFpolicy();
                    //enable the policy again
                    vserverObj.enableFpolicy();
                    // The per-collector checks are skipped in this run once the policy has been
                    // rebuilt.
                    return;
                }

                for (NetappCollector collector : vserverObj.getcollectorList()) {
                    Long collectorId = collector.getCollectorServerId();
                    if (collectorServerID != null && !collectorServerID.equals(collectorId)) {
                        continue;
                    }
                    logger.log(Level.INFO, "Going to check fpolicy server status for-" + collector.getServerName());

                    //        create fpolicy
                    //        enable fpolicy
                    //        connect netapp to collector
                    //        get fpolicy status
                    try {
                        //fpolicy already enabled for this collector
                        if (vserverObj.isFpolicyEnableOrDisable(collectorId, Boolean.TRUE)) {
                            logger.log(Level.INFO, "Fpolicy server running fine for collector-" + collector.getServerName());
                        } //if not then create it and enable it
                        else {
                            vserverObj.createOrUpdateFpolicyForCollector(collectorId);
                            vserverObj.enableFpolicyForCollector(collectorId);
                            logger.log(Level.INFO, "Fpolicy server created and enabled for collector-" + collector.getServerName());
                        }
                        //connect Fpolicy server to collector
                        vserverObj.reConnect(collectorId);
                        //check fpolicy server status
                        if (vserverObj.getFpolicyServerStatus(collectorId, "connected") != null) {
                            collector.setStatus("dsp.fileaudit.netapp.netapp_connected_to_fpolicy");
                            logger.log(Level.INFO, "Netapp connected to fpolicy server- {0}:{1}", new Object[]{collector.getIp(), collector.getPort().toString()});
                        } else {
                            collector.setStatus("dsp.fileaudit.netapp.netapp_not_connected_to_policy");
                            logger.log(Level.INFO, "Netapp not connected to fpolicy server- {0}:{1}", new Object[]{collector.getIp(), collector.getPort().toString()});
                        }

                    } catch (Exception ex) {
                        // A failure on one collector is recorded on that collector's status, and
                        // the loop continues with the next one.
                        collector.setStatus(ex);
                        logger.log(Level.SEVERE, "Error while conntecting netapp to collector server", ex);
                    }

                }
            } catch (Exception ex) {

                logger.log(Level.SEVERE, "Exception occured while getting sttaus of the Fpolicy server -" + serverObject.getAuditServerName(), ex);
            }
        }

    }

}
