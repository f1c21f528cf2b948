/*
 * Keeps one process-wide registry of O365Account objects in a ConcurrentHashMap keyed by account
 * ID. The registry is created lazily through getCollectionManager. Accounts enter it one at a time
 * or in bulk, and isEnumerationRunning scans their locks. The static fillAuditDetails overloads
 * fill in defaults and hand a JSON audit record to RMPAuditHandler. The defaults are null
 * parameters, the OFFICE_365 module and the current user credential.
 */
package com.calvodex.rmp.office365;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class O365AccountManager {

    private static O365AccountManager instance = null;

    /**
     * Returns the live map, not a copy, so changes made by callers alter the registry itself.
     */
    public ConcurrentHashMap<Long, O365Account> getO365AccountHash() {
        return o365AccountHash;
    }

    private ConcurrentHashMap<Long, O365Account> o365AccountHash = null;

    /**
     * Double-checked creation. The inner null test stops a thread that waited on the class lock
     * from building a second instance.
     */
    public static O365AccountManager getCollectionManager() {
        if (instance == null) {
            synchronized (O365AccountManager.class) {
                if (instance == null) {
                    instance = new O365AccountManager();
                }
            }
        }

        return instance;
    }

    private O365AccountManager() {
        LogWriter.office365.info("API called: O365AccountManager.O365AccountManager()");
        this.o365AccountHash = new ConcurrentHashMap<Long, O365Account>();
    }

    /**
     * Returns null when the ID has not been registered.
     */
    public O365Account getO365tAccountObject(Long accountId) {
        LogWriter.office365.info("API called: O365AccountManager.getO365tAccountObject(" + accountId + ")");
        return o365AccountHash.get(accountId);
    }

    public void registerO365Account(long accountId) throws Exception {
        LogWriter.office365.info("API called: O365AccountManager.registerO365Account(" + accountId + ")");
        // An ID that is already present keeps its existing object, so repeated calls create no new
        // O365Account.
        if (!this.o365AccountHash.containsKey(accountId)) {

            O365Account o365Account = new O365Account(accountId);
            o365AccountHash.put(accountId, o365Account);
        }
    }

    /**
     * Returns true as soon as any registered account's lock reports held, and false for an empty
     * registry. Iterating a ConcurrentHashMap does not throw if entries change during the scan.
     */
    public boolean isEnumerationRunning() {

        for (Map.Entry<Long, O365Account> o365AccountEntry : this.getO365AccountHash().entrySet()) {
            O365Account o365Account = o365AccountEntry.getValue();
            if (o365Account.lock.isLocked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a raw HashMap whose keys must be Long and whose values must be O365Account, or a
     * ClassCastException follows. Unlike registerO365Account, it overwrites existing entries. A
     * null key or value makes ConcurrentHashMap.put throw NullPointerException.
     */
    public void registerAll(HashMap o365AccountHash) throws Exception {
        LogWriter.office365.info("API called: BackupCollectionManager.registerAll()");
        Iterator keySetIterator = o365AccountHash.keySet().iterator();
        while (keySetIterator.hasNext()) {
            Long accountId = (Long)keySetIterator.next();
            O365Account backup = (O365Account)o365AccountHash.get(accountId);
            this.o365AccountHash.put(accountId, backup);
        }
    }

    /**
     * Chains to the full overload with null parameters, the OFFICE_365 module ID and the current
     * user's credential.
     */
    public static long fillAuditDetails(long categoryId, String activityObject, int activityTypeId, String status) {
        return fillAuditDetails(categoryId, activityObject, activityTypeId, status, null,
                RMPAuditHandler.OFFICE_365.longValue(), AuthUtil.getUserCredential());
    }

    public static long fillAuditDetails(long categoryId, String activityObject, int activityTypeId, String status,
            long moduleId) {
        return fillAuditDetails(categoryId, activityObject, activityTypeId, status, null, moduleId,
                AuthUtil.getUserCredential());
    }

    public static long fillAuditDetails(long categoryId, String activityObject, int activityTypeId, String status,
            JSONObject parameters) {
        return fillAuditDetails(categoryId, activityObject, activityTypeId, status, parameters,
                RMPAuditHandler.OFFICE_365.longValue(), AuthUtil.getUserCredential());
    }

    /**
     * Returns 0 when there is no credential or when any step throws. Otherwise it returns whatever
     * RMPAuditHandler.fillAuditDetails returns.
     */
    public static long fillAuditDetails(long categoryId, String activityObject, int activityTypeId, String status,
            JSONObject parameters, long moduleId, Credential credential) {
        try {
            JSONObject auditObject = new JSONObject();
            if (credential == null) {
                return 0L;
            } else {
                auditObject.put("LOGIN_ID", credential.getLoginId());
                auditObject.put("MODULE_ID", moduleId);
                auditObject.put("CATEGORY_ID", categoryId);
                auditObject.put("ACTIVITY_OBJECT", activityObject);
                auditObject.put("ACTIVITY_TYPE_ID", activityTypeId);
                auditObject.put("STATUS", status);
                if (parameters != null) {
                    // Nests the caller's parameters one level down, under AUDIT_PARAMS then
                    // NORMAL.
                    auditObject.put("AUDIT_PARAMS", (new JSONObject()).put("NORMAL", parameters));
                }
                // Domain, technician name and client host are recorded only when the integration
                // flag is set.
                if (GeneralUtil.isRMPIntegratedToOMP()) {
                    auditObject.put("DOMAIN_NAME", credential.getDomainName());
                    auditObject.put("TECHNICIAN_NAME", credential.getLoginName());
                    auditObject.put("CLIENT_IP", credential.getHostName());
                }

                return RMPAuditHandler.fillAuditDetails(auditObject, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0L;
        }
    }
}
