/*
 * Turns framework audit callbacks into technician audit entries. updateAuditDetails picks a branch
 * by the auditModule string, reads fields from the auditDetails JSON, builds an
 * ELATechnicianAuditEntry and commits it at once. Only IP_RESTRICTION, DATABASE_BACKUP and
 * PASSWORD_POLICY produce an entry, and any other module string records nothing.
 */
package com.calvodex.ela.server.technician.audit;

import com.calvodex.ads.fw.onpremise.audit.AuditInterface;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AuditImpl implements AuditInterface {

    @Override
    public void updateAuditDetails(String auditModule,  HttpServletRequest httpServletRequest, JSONObject auditDetails) {
        if(auditModule.equals("IP_RESTRICTION")){
            // Commits only when the STATUS object has an eSTATUS entry equal to the empty string;
            // IP restriction changes are filed under LOGON_SETTINGS.
            if(auditDetails.getJSONObject("STATUS").has("eSTATUS") && auditDetails.getJSONObject("STATUS").getString("eSTATUS").equals("")){
                ELATechnicianAuditEntry auditEntry = new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOGON_SETTINGS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_LOGON_SETTINGS", "IP Restriction", auditDetails.getString("AUDIT_MESSAGE"));
                auditEntry.commitEntry();
            }
        } else if(auditModule.equals("DATABASE_BACKUP")) {
            // Error audits, where IS_ERROR_AUDIT is true, record nothing.
            if(!auditDetails.getBoolean("IS_ERROR_AUDIT")){
                ELATechnicianAuditEntry.AuditActions actionType = ELATechnicianAuditEntry.AuditActions.getAuditAction(auditDetails.getString("ACTION_TYPE"));
                // Example: ACTION_TYPE "added" matches ADD through its value, which gives
                // operation AUDIT_ADD_DATABASE_BACKUP under module DATABASE_BACKUP.
                ELATechnicianAuditEntry auditEntry = new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.getAuditModule(auditModule), actionType, "AUDIT_" + actionType.name() + "_" + auditModule, auditDetails.getString("RESOURCE_NAME"), "ads.technician_audit.success.message");
                auditEntry.commitEntry();
            }
        } else if(auditModule.equals("PASSWORD_POLICY")) {
            ELATechnicianAuditEntry.AuditActions actionType = ELATechnicianAuditEntry.AuditActions.getAuditAction(auditDetails.getString("ACTION_TYPE"));
            // Password policy changes are always filed under LOGON_SETTINGS, so an UPDATE gives
            // operation AUDIT_UPDATE_LOGON_SETTINGS.
            ELATechnicianAuditEntry auditEntry = new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOGON_SETTINGS, actionType, "AUDIT_" + actionType.name() + "_LOGON_SETTINGS", "Password Policy", "ads.technician_audit.success.message");
            auditEntry.commitEntry();
        }
    }
}
