/*
 * Decides whether the current user may create, copy, delete or modify a role, and records what
 * happened after each of those operations. The pre-invoke methods return true only for
 * administrators and refuse changes to built-in roles through isAllowed or an inline check. The
 * post-invoke methods commit technician audit entries and then trigger a host database sync. After
 * a modify that changed the role's actions, every technician holding the role has their cached
 * access cleared and all active sessions invalidated, and may also lose their embed links.
 */
package com.calvodex.ela.server.common.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.delegation.role.RoleListenerImpl;
import com.calvodex.ads.fw.common.layout.EmbedDashboardUtils;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ELAUserRoleListenerImpl extends RoleListenerImpl {

    private static final Logger LOGGER = Logger.getLogger(ELAUserRoleListenerImpl.class.getName());

    @Override
    public boolean preInvokeForCreate(final JSONObject roleDetails) {
        // A new role has no id yet, so -1 is passed and the result rests on the administrator
        // check alone, as long as no built-in role id is -1.
        return isAllowed(-1L, TechnicianUtil.isAdministrator(UserHandler.getUserId()));
    }

    @Override
    public boolean preInvokeForCopy(final JSONObject roleDetails) throws Exception {
        // getLong throws JSONException when ROLE_ID is absent, and that exception propagates to
        // the caller.
        final long roleId = roleDetails.getLong("ROLE_ID");
        // Unlike isAllowed, the operator role may be copied here; only the administrator and guest
        // roles are refused.
        return TechnicianUtil.isAdministrator(UserHandler.getUserId()) && roleId != RoleInfoUtil.getAdministratorRoleId() && roleId != RoleInfoUtil.getGuestRoleId();
 }

    @Override
    public boolean preInvokeForDelete(final JSONObject roleDetails) throws Exception {
        // Deleting any of the three built-in roles is refused, even for an administrator.
        return isAllowed(roleDetails.getLong("ROLE_ID"), TechnicianUtil.isAdministrator(UserHandler.getUserId()));
    }

    @Override
    public boolean preInvokeForModify(final JSONObject roleDetails) throws Exception {
        return isAllowed(roleDetails.getLong("ROLE_ID"), TechnicianUtil.isAdministrator(UserHandler.getUserId()));
    }
   
   @Override
   public void postInvokeForModify(JSONObject roleDetails){
        try {
            // optString with a null default leaves these variables null when the keys are missing.
            String oldName = roleDetails.optString("OLD_ROLE_NAME", null);
            String newName = roleDetails.optString("ROLE_NAME", null);
            // Only a real rename changes the audit text, for example "Auditors" renamed to
            // "Reviewers" logs "Auditors=>Reviewers"; a change only in letter case logs the old
            // name alone.
            if(!oldName.equalsIgnoreCase(newName)) {
                oldName = oldName +"=>"+ newName;
            }
            // The audit entry is committed before the session handling, so a failure in the later
            // steps still leaves the audit record.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.USER_ROLE, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_USER_ROLE", oldName, "ads.technician_audit.success.message").commitEntry();

            if (roleDetails.optBoolean("ARE_ACTIONS_UPDATED")) { /* if actions are updated, then corresponding users are to be forcibly logout */
                    // Loads every delegation row binding a technician to the modified role.
                    DataObject dataObject = CommonUtil.getPersistence().get("ADSTechnicianDelegatedRoles", new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), roleDetails.getLong("ROLE_ID"), QueryConstants.EQUAL));
                    if (!dataObject.isEmpty()) {
                        Set<Long> userIds = new HashSet<Long>();
                        // The embed check below compares against the string form of the action id,
                        // so it matches only when ACTIONS holds ids as strings.
                        List<?> actionIds = roleDetails.getJSONArray("ACTIONS").toList();
                        Iterator<?> associatedTechs = null;
                        associatedTechs = dataObject.getRows("ADSTechnicianDelegatedRoles");
                        // Each bound technician loses their cached access resources and all active
                        // sessions, which forces a new login under the updated actions.
                        associatedTechs.forEachRemaining(techsItr -> {
                            Long userId = (Long) (((Row) techsItr).get("USER_ID"));
                            UserAccessResource.removeUserStaticCache(userId);
                            TechnicianUtil.inValidateAllActiveSessions(userId);
                            userIds.add(userId);
                        });
                        // When the embed dashboard action is no longer among the role's actions,
                        // the embed links of all collected technicians are deleted.
                        if (!actionIds.contains(EmbedDashboardUtils.getEmbedDashboardActionId().toString())) {
                            EmbedDashboardUtils.deleteAllEmbedLinksBasedOnUserIds(userIds);
                        }
                    }
             }
            // Runs whether or not actions changed, but is skipped when an earlier step throws.
            HostDBHandler.synchronizeNow("Modify Role Sync");
        } catch (DataAccessException | JSONException ex) {
               LOGGER.log(Level.INFO, "Exception in postInvokeForModify. Role details- {0}", roleDetails);
       }
    }

 /**
  * True only for an administrator acting on a role that is none of the administrator, operator and
  * guest roles.
  */
 private boolean isAllowed(long roleId, boolean isAdmin) {
        return isAdmin && roleId != RoleInfoUtil.getAdministratorRoleId() && roleId != RoleInfoUtil.getOperatorRoleId() && roleId != RoleInfoUtil.getGuestRoleId();
    }

    @Override
    public void postInvokeForCreate(JSONObject roleDetails) {
        try{
            // optString without a default yields an empty string when ROLE_NAME is missing, so the
            // audit entry is still written.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.USER_ROLE, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_USER_ROLE", roleDetails.optString("ROLE_NAME"), "ads.technician_audit.success.message").commitEntry();
            HostDBHandler.synchronizeNow("Create Role Sync");
        }catch(JSONException ex){
            LOGGER.log(Level.INFO, "Exception in postInvokeForCreate. Role details- {0}", roleDetails);
        }
    }
    @Override
     public void postInvokeForDelete(JSONObject roleDetails) {
        try{
            // Recorded with the DELETE action under the role's name before the sync.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.USER_ROLE, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_ADD_USER_ROLE", roleDetails.optString("ROLE_NAME"), "ads.technician_audit.success.message").commitEntry();
            HostDBHandler.synchronizeNow("Delete Role Sync");
        }catch(JSONException ex){
            LOGGER.log(Level.INFO, "Exception in postInvokeForDelete. Role details- {0}", roleDetails);
        }
    }
    @Override
     public void postInvokeForCopy(JSONObject roleDetails) {
        try{
            // A copy writes two entries: a COPY entry for the source role and an ADD entry for the
            // new role named by COPIED_ROLE_NAME.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.USER_ROLE, ELATechnicianAuditEntry.AuditActions.COPY, "AUDIT_COPY_USER_ROLE", roleDetails.optString("ROLE_NAME"), "ads.technician_audit.success.message").commitEntry();
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.USER_ROLE, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_USER_ROLE", roleDetails.optString("COPIED_ROLE_NAME"), "ads.technician_audit.success.message").commitEntry();
            HostDBHandler.synchronizeNow("Copy Role Sync");
        }catch(JSONException ex){
            LOGGER.log(Level.INFO, "Exception in postInvokeForCopy. Role details- {0}", roleDetails);
        }
    }

}
