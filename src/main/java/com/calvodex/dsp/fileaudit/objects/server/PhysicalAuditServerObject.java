/*
 * Models an audit server on one physical machine whose agent is identified by its own server ID.
 * Deletion depends on getMachineType: above 1, the server is kept and its agent is resynced with
 * profiles, excludes, server info and shares; otherwise its agent module and DspServerConfig rows
 * are removed. getConfiguredServerIds gathers, without duplicates, the audit server IDs held by
 * each physical machine-type object this server has.
 */
package com.calvodex.dsp.fileaudit.objects.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class PhysicalAuditServerObject extends AuditServerObject{
    
    public PhysicalAuditServerObject(Row computerRow) {
        super(computerRow);
    }
    
    @Override
    public Long[] getAgentIdList() {
        // The agent list is only this server's own ID, so agent and server share one identifier.
        return new Long[]{getAuditServerID()};
    }
    
    @Override
    protected int deleteServer() throws Exception {
        // Both branches leave status at 1; problems show up only as thrown exceptions.
        int status = 1;
        if(getMachineType()>1){//This computer is Associated with other machine type.
            logger.log(Level.INFO, "This server is Associated with other machine type. So we can't delete this server- {0}", new String[]{getAuditServerName()}); // NO I18N
            // Instead of deleting, every part of the configuration sync is requested so the agent
            // reloads its alert and audit profiles, excludes, server info and share list.
            AuditConfigurationSyncQuery query = AuditConfigurationSyncQuery.builder(getAuditServerID()).alertProfile(Boolean.TRUE).auditProfile(Boolean.TRUE)
                .excludeConfiguration(Boolean.TRUE).serverInfo(Boolean.TRUE).shareList(Boolean.TRUE).build();
            syncAgent(query);
        }else{//Not associated with any group so delete directly
            AgentManager.getInstance().deleteModule(getAuditServerID(), moduleID);
            // Removes every DspServerConfig row whose FILE_SERVER_ID equals this server's ID.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), getAuditServerID(), 0)); // NO I18N
        }
        return status;
    }

    @Override
    public Boolean isPhysicalServer(){
        return Boolean.TRUE;
    }
    
    @Override
    public Long[] getConfiguredServerIds() {
        // A set, so an ID reported by more than one machine type appears once.
        Set<Long> serverIds = new HashSet<Long>();
        int[] machineTypes = ServerConfigConstants.getAllPhysicalServerMachineTypes();
        for(int machineType:machineTypes){
            // The try sits inside the loop: a failing machine type is logged and skipped, and IDs
            // from the others are still returned.
            try {
                if(hasMachineTypeObject(machineType)){
                    MachineTypeObject obj = getMachineTypeObject(machineType);
                    Collections.addAll(serverIds, obj.getAuditServerIDs());
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception  while getting server id from machine object", ex); // NO I18N
            }
        }
        return serverIds.toArray(new Long[0]);
    }
}
