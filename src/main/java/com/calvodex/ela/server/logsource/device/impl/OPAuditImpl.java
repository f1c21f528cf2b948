/*
 * Turns log-source configuration events into technician audit records, each built as an
 * ELATechnicianAuditEntry and written with commitEntry. Host and generic entries go through
 * getResourceType, which maps a resource-type string to an AuditModules value, and addAuditEntry
 * also uses getActionType to map a past-tense verb to an AuditActions value. Listener port and FIM
 * methods use fixed modules and action keys. Only hostAddAudit, hostDeleteAudit and addAuditEntry
 * catch exceptions and print them. The other audit methods let a failure from the entry reach the
 * caller.
 */
package com.calvodex.ela.server.logsource.device.impl;

import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry.AuditModules;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.AuditAdapter;

public class OPAuditImpl  implements AuditAdapter {

    @Override
    public void hostAddAudit(String resDname, String resourceType)
    {
        try
        {
            // Both cloud checks come before the lookup, so "aws cloudtrail" becomes "AWS" and is
            // filed under CLOUD_ACCOUNT_ACTIVITY, not AWS_CT_ACTIVITY. A null resourceType throws
            // here and is caught below.
            if(resourceType.equals("aws cloudtrail"))
            {
                resourceType = "AWS";
            }
            else if(resourceType.equals("sf_eventlog") || resourceType.equals("sf_satlog"))
            {
                resourceType = "SALESFORCE";
            }
            AuditModules moduleCode = getResourceType(resourceType);
            // The action key is built from the module name, so "Windows" gives "AUDIT_ADD_HOST"
            // and a Salesforce event log gives "AUDIT_ADD_CLOUD_ACCOUNT_ACTIVITY".
            ELATechnicianAuditEntry technicianAuditEntry = new ELATechnicianAuditEntry(moduleCode, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_" + moduleCode.name(), resDname, "ads.technician_audit.success.message");
            // Of all the methods here, only the host-add path sets this user name before
            // committing.
            technicianAuditEntry.setUserName("EventLog_System");
            technicianAuditEntry.commitEntry();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void hostDeleteAudit(String resDname, String resourceType) {
        try
        {
            // Unlike the add path, the type is not remapped first, so "aws cloudtrail" maps to
            // AWS_CT_ACTIVITY, and the action key stays "AUDIT_DELETE_HOST" whatever the module
            // is.
            ELATechnicianAuditEntry technicianAuditEntry = new ELATechnicianAuditEntry(getResourceType(resourceType), ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_HOST", resDname, "ads.technician_audit.success.message");
            technicianAuditEntry.commitEntry();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The body is empty, so host updates leave no audit entry.
     */
    @Override
    public void hostUpdateAudit(String resDname) {

    }

    @Override
    public void portAddAudit(int portNo, String protocol) {
        // The description joins protocol and port, so protocol "UDP" with port 514 gives "UDP Port
        // [514]". There is no try block, so a failure reaches the caller.
        new ELATechnicianAuditEntry(AuditModules.LISTENER_PORTS, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_LISTENER_PORTS", protocol + " Port [" + portNo + "]", "ads.technician_audit.success.message").commitEntry();    }

    @Override
    public void portDeleteAudit(int portNo,String protocol) {
        new ELATechnicianAuditEntry(AuditModules.LISTENER_PORTS, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_LISTENER_PORTS", protocol + " Port [" + portNo + "]", "ads.technician_audit.success.message").commitEntry();
    }

    @Override
    public void portEnableAudit(int portNo,String protocol) {
        new ELATechnicianAuditEntry(AuditModules.LISTENER_PORTS, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_LISTENER_PORTS", protocol + " Port [" + portNo + "]", "ads.technician_audit.success.message").commitEntry();
    }

    @Override
    public void portDisableAudit(int portNo,String protocol) {
        new ELATechnicianAuditEntry(AuditModules.LISTENER_PORTS, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_LISTENER_PORTS", protocol + " Port [" + portNo + "]", "ads.technician_audit.success.message").commitEntry();
    }

    @Override
    public void portRestartAudit(int portNo,String protocol) {
        new ELATechnicianAuditEntry(AuditModules.LISTENER_PORTS, ELATechnicianAuditEntry.AuditActions.RESTART, "AUDIT_RESTART_LISTENER_PORTS", protocol + " Port [" + portNo + "]", "ads.technician_audit.success.message").commitEntry();
    }

    @Override
    public void portModifyAudit(int portNo,int newPortNo,String protocol ) {
        // The action is UPDATE but the key says MODIFY, and the description holds both ports, for
        // example "UDP OldPort [514] NewPort [1514]".
        new ELATechnicianAuditEntry(AuditModules.LISTENER_PORTS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_MODIFY_LISTENER_PORTS", protocol + " OldPort [" + portNo + "] NewPort [" + newPortNo + "]" , "ads.technician_audit.success.message").commitEntry();
    }

    @Override
    public void addAuditEntry(String resourceType, String action, String displayName) {
        try {
            // The key joins the string forms of the two looked-up enums. An action outside the
            // five known verbs makes getActionType return null, which is passed on as the action.
            // A null action or type throws in a switch and is caught below.
            new ELATechnicianAuditEntry(getResourceType(resourceType), getActionType(action), "AUDIT_" + getActionType(action) + "_" + getResourceType(resourceType), displayName, "ads.technician_audit.success.message").commitEntry();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The match is exact and case-sensitive, so "added" or "MODIFIED" falls through to null.
     */
    private ELATechnicianAuditEntry.AuditActions getActionType(String action) {
        switch (action) {
            case "ADDED": return ELATechnicianAuditEntry.AuditActions.ADD;
            case "DELETED": return ELATechnicianAuditEntry.AuditActions.DELETE;
            case "UPDATED": return ELATechnicianAuditEntry.AuditActions.UPDATE;
            case "ENABLED": return ELATechnicianAuditEntry.AuditActions.ENABLE;
            case "DISABLED": return ELATechnicianAuditEntry.AuditActions.DISABLE;
        }
        return null;
    }

    /**
     * Public, so other code can reuse this mapping. Several host kinds share HOST, and both "AWS"
     * and "SALESFORCE" map to CLOUD_ACCOUNT_ACTIVITY.
     */
    public AuditModules getResourceType(String resourceType) {
        switch (resourceType) {
            case "Windows":
            case "Syslog Device":
            case "IBM AS/400": return AuditModules.HOST;
            case "aws cloudtrail": return AuditModules.AWS_CT_ACTIVITY;
            case "aws elb": return AuditModules.AWS_ELB_ACTIVITY;
            case "aws s3": return AuditModules.AWS_S3_ACTIVITY;
            case "AWS": return AuditModules.CLOUD_ACCOUNT_ACTIVITY;
            case "sf_eventlog": return AuditModules.SALESFORCE_EVENT_LOG_ACTIVITY;
            case "sf_satlog": return AuditModules.SALESFORCE_SAT_LOG_ACTIVITY;
            case "SALESFORCE": return AuditModules.CLOUD_ACCOUNT_ACTIVITY;
        }
        // Any unlisted or differently cased name, for example "windows", is filed under
        // APPLICATION.
        return AuditModules.APPLICATION;
    }


    @Override
    public void fimAddAudit(String fimName )
    {
        // Each FIM method uses the FIM module, a key of the form "AUDIT_<verb>_FIM" and the FIM
        // name as description, with no exception handling.
        new ELATechnicianAuditEntry(AuditModules.FIM, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_FIM", fimName, "ads.technician_audit.success.message").commitEntry();

    }

    @Override
    public void fimModifyAudit(String fimName ) {
        // The modify event is recorded with the UPDATE action and key "AUDIT_UPDATE_FIM", unlike
        // the port modify key.
        new ELATechnicianAuditEntry(AuditModules.FIM, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_FIM", fimName, "ads.technician_audit.success.message").commitEntry();
    }
    @Override
    public void fimDeleteAudit(String fimName )
    {
        new ELATechnicianAuditEntry(AuditModules.FIM, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_FIM", fimName, "ads.technician_audit.success.message").commitEntry();
    }

    @Override
    public void fimDisableAudit(String fimName )
    {
        new ELATechnicianAuditEntry(AuditModules.FIM, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_FIM", fimName, "ads.technician_audit.success.message").commitEntry();
    }

    @Override
    public void fimEnableAudit(String fimName )
    {
        new ELATechnicianAuditEntry(AuditModules.FIM, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_FIM", fimName, "ads.technician_audit.success.message").commitEntry();
    }
}
