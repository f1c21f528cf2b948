/*
 * Handles a standalone machine type whose audit server ID and agent ID are both its own server ID;
 * delete clears server-based configurations before running the shared delete.
 */
package com.calvodex.dsp.fileaudit.objects.server;

public class WorkgroupServer extends MachineTypeObject{
        
    public WorkgroupServer(AuditServerObject auditServerObj) {
        super(auditServerObj);
    }

    @Override
    public int getMachineType() {
        return 7;
    }
    
    @Override
    public Long[] getAuditServerIDs() {
        return new Long[]{auditServerObject.getAuditServerID()};
    }

    @Override
    public Long[] getAgentIDs() {
        return new Long[]{auditServerObject.getAuditServerID()};
    }

    @Override
    public int delete() throws Exception{
        deleteServerBasedConfigurations();
        return super.delete();
    }
}
