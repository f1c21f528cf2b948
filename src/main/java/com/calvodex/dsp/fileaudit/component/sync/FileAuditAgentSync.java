/*
 * A singleton worker thread that queues configuration sync requests and pushes them to file audit
 * agents one at a time. addSyncInfo turns each request into one entry per agent id of the
 * requested server. It drops an entry if an equal one is already pending, and merges it into a
 * pending entry for the same agent. run takes entries off the front of the list and calls
 * syncAgent on the audit object found for each entry's id, sleeping when the list is empty. Both
 * sides share the list and use it as their lock.
 */
package com.calvodex.dsp.fileaudit.component.sync;

import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAuditAgentSync extends Thread {

    private static final Logger log = Logger.getLogger(FileAuditAgentSync.class.getName());
    private static volatile FileAuditAgentSync instance = null;

    public static FileAuditAgentSync getInstance() {
        if (instance == null) {
            synchronized (FileAuditAgentSync.class) {
                if (instance == null) {
                    instance = new FileAuditAgentSync();
                }
            }
        }
        return instance;
    }
    /**
     * Static but assigned only in the constructor, so it is null until getInstance has run once.
     */
    private static ArrayList<AuditConfigurationSyncQuery> syncQueue = null;

    /**
     * The thread is started inside the constructor, so the first getInstance call also begins
     * polling.
     */
    private FileAuditAgentSync() {
        syncQueue = new ArrayList<AuditConfigurationSyncQuery>();
        setName("FileAudit Sync Thread");
        start();
        log.info("<< FILE AUDIT SYNC >> - initialized");
    }

    @Override
    public void run() {
        // Declared outside the loop so the catch block can name the request that failed.
        AuditConfigurationSyncQuery syncInfo = null;
        while (true) {
            syncInfo = removeSyncInfo();
            try {
                if (syncInfo != null) {
                    // Queued entries carry an agent id in place of the server id (see withServerID
                    // below), so the lookup here uses that agent id.
                    AuditServerObject serverObject = FileServerManager.getInstance().getAuditComputerObject(syncInfo.getServerID());
                    if (serverObject != null) {
                        log.info(" << FILE AUDIT SYNC >> - Going to sync this request -" + syncInfo.toString());
                        if (serverObject.syncAgent(syncInfo)) {
                            log.fine("<< FILE AUDIT SYNC >> - Configuration sync successfully for given sync info-" + syncInfo.toString());
                        } else {
                            log.warning(" << FILE AUDIT SYNC >> - Sync failed for given details -" + syncInfo.toString());
                        }
                    } else {
                        log.warning(" << FILE AUDIT SYNC >> - Given serverID is not configured-" + syncInfo.toString());
                    }
                } else {
                    // Sleeps 2 seconds only when nothing is pending; otherwise the next entry is
                    // taken straight away.
                    sleep(2000);
                }
            } catch (Exception ex) {
                log.log(Level.SEVERE, "<< FILE AUDIT SYNC >> - sync failed for sync Info -" + syncInfo, ex);
            }
        }
    }

    /**
     * Removes and returns the oldest entry, or null when the list is empty, giving first-in,
     * first-out order.
     */
    private AuditConfigurationSyncQuery removeSyncInfo() {
        synchronized(syncQueue){
            AuditConfigurationSyncQuery query = null;
            if (!syncQueue.isEmpty()) {
                query = syncQueue.remove(0);
            }
            return query;
        }
    }

    /**
     * A null request is ignored; any other request's server id must be known to FileServerManager,
     * because its agent id list is read without a null check.
     */
    public void addSyncInfo(AuditConfigurationSyncQuery syncInfo) {
        synchronized (syncQueue) {
            if(syncInfo == null){
                return;
            }
            Long serverID = syncInfo.getServerID();
            AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
            Long[] agentIds = serverObj.getAgentIdList();
            for (int index = 0; index < agentIds.length; index++) {
                Long agentID = agentIds[index];
                // One copy per agent, with the server id swapped for the agent id; a server with
                // agents 11 and 12 yields two entries.
                AuditConfigurationSyncQuery agentSyncInfo = syncInfo.withServerID(agentID);
                Boolean allDoQueue = Boolean.TRUE;
                for (AuditConfigurationSyncQuery info : syncQueue) {
                    // An identical pending entry means nothing new is needed. An entry for the
                    // same agent with other flags is widened instead: pending {audit} plus new
                    // {shares} becomes pending {audit, shares}, and nothing is appended.
                    if (info.equals(agentSyncInfo)) {
                        log.fine("sync info already present -" + info.toString());
                        allDoQueue = Boolean.FALSE;
                        break;
                    }
                    // merge the requested sections into the pending request for the same agent
                    if (info.getServerID().equals(agentSyncInfo.getServerID())) {
                        info.setAlertProfile(info.getAlertProfile() || agentSyncInfo.getAlertProfile());
                        info.setAuditProfile(info.getAuditProfile() || agentSyncInfo.getAuditProfile());
                        info.setExcludeConfiguration(info.getExcludeConfiguration() || agentSyncInfo.getExcludeConfiguration());
                        info.setServerInfo(info.getServerInfo() || agentSyncInfo.getServerInfo());
                        info.setShareList(info.getShareList() || agentSyncInfo.getShareList());
                        log.fine("sync info already present and updated values in it -" + info.toString());
                        allDoQueue = Boolean.FALSE;
                        break;
                    }
                   
                }
                // Appended only when no pending entry for this agent was found, so the list holds
                // at most one entry per agent.
                if (allDoQueue) {
                    syncQueue.add(agentSyncInfo);
                }
            }
        }
    }
}
