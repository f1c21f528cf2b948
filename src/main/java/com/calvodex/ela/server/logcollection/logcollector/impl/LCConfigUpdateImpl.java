/*
 * Handles an agent configuration change by applying the JSON through AgentUtil and then recording
 * technician audit entries. The audit step looks only at which keys are present. Each of
 * DATA_FOLDER_SIZE, AGENT_AUTO_UPGRADE and ACCESS_LEVEL that appears adds one UPDATE entry for the
 * agent module.
 */
package com.calvodex.ela.server.logcollection.logcollector.impl;

import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.settings.agentadministration.adapter.LCConfigUpdateAdapter;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;

import org.json.JSONObject;

public class LCConfigUpdateImpl implements LCConfigUpdateAdapter {

	@Override
	public void processAgentConfiguration(JSONObject jsonObject) {
		AgentUtil.updateAgentConfiguration(jsonObject);
                // Runs only after the update returns, so if the update throws, no audit entry is
                // written.
                auditAgentConfiguration(jsonObject);
	}
        
         void auditAgentConfiguration(JSONObject jsonObject) {
           // The checks are independent and ignore values: a JSON holding DATA_FOLDER_SIZE and
           // ACCESS_LEVEL commits two entries, labelled Folder Size and Integration Type.
           if(jsonObject.has("DATA_FOLDER_SIZE")) { //No I18N
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.AGENT,
                     ELATechnicianAuditEntry.AuditActions.UPDATE,"AUDIT_UPDATE_AGENT", "Folder Size", "ads.technician_audit.success.message").commitEntry(); //No I18N
                }
                if(jsonObject.has("AGENT_AUTO_UPGRADE")) { //No I18N
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.AGENT,
                     ELATechnicianAuditEntry.AuditActions.UPDATE,"AUDIT_UPDATE_AGENT", "Auto Upgrade", "ads.technician_audit.success.message").commitEntry(); //No I18N
                }
                if(jsonObject.has("ACCESS_LEVEL")) { //No I18N
                     new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.AGENT,
                     ELATechnicianAuditEntry.AuditActions.UPDATE,"AUDIT_UPDATE_AGENT", "Integration Type", "ads.technician_audit.success.message").commitEntry(); //No I18N
                }
        
        }
	
	
}
