/*
 * Records technician audit details for privacy settings changes by snapshotting the settings
 * before and after the operation and diffing the two snapshots. handlePreOperation stores the
 * current snapshot under OLD_CONFIG in the audit JSON, and handlePostOperation must later receive
 * that same object. It takes a fresh snapshot, compares the export password and three boolean
 * flags, and writes paired oldvalue and newvalue arrays into additionalParams only when something
 * differs. Snapshots come from getPrivacySettingsUpdateDetails, which combines a system property,
 * the user's stored export password and the usage-tracking state.
 */
package com.calvodex.ela.server.technician.audit.handler.settings;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.technicianaudit.adapter.OperationAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;
import com.me.tools.zcutil.METrack;
import com.zoho.za.ela.utils.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacySettingsAuditOperationHandler implements OperationAdapter {

    public static final Logger LOGGER = Logger.getLogger(PrivacySettingsAuditOperationHandler.class.getName());

    /**
     * Returns an empty object unless the user's EventlogUsersPersonal data holds an export
     * password that is not blank and not the literal text null. In that case isEnabled is true,
     * and the password itself is added when isPasswordRequired is true.
     */
    public static JSONObject getExportPasswordProtectionDetails(Long userID, Boolean isPasswordRequired) throws DataAccessException {
        JSONObject exportPasswordProtectionDetails = new JSONObject();
        DataObject exportPasswordDO = Utils.getExportPasswordDO(userID);
        if (exportPasswordDO != null && exportPasswordDO.containsTable("EventlogUsersPersonal")) {
            String exportPassword = (String) exportPasswordDO.getFirstValue("EventlogUsersPersonal", "EXPORT_PASSWORD");
            if (exportPassword != null && !"".equals(exportPassword.trim()) && !"null".equalsIgnoreCase(exportPassword)) {
                exportPasswordProtectionDetails.put("isEnabled", true);
                if (isPasswordRequired) {
                    exportPasswordProtectionDetails.put("password", exportPassword);
                }
            }
        }
        return exportPasswordProtectionDetails;
    }

    public void handlePreOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditJSON, JSONObject additionalParams) {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        // handlePostOperation reads this key back from the same audit JSON; if the key is absent
        // there, no change is recorded.
        auditJSON.put("OLD_CONFIG", getPrivacySettingsUpdateDetails(requestHandler.getUserID()));
    }

    @Override
    public void handlePostOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditJSON, JSONObject additionalParams) {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        JSONObject oldConfig = auditJSON.optJSONObject("OLD_CONFIG");
        JSONArray oldValue = new JSONArray();
        JSONArray newValue = new JSONArray();
        // Without a stored snapshot both arrays stay empty and additionalParams is left untouched.
        if (oldConfig != null) {
            JSONObject newConfig = getPrivacySettingsUpdateDetails(requestHandler.getUserID());
            // Only a status word is logged for the password, never its text. An empty old value
            // with a non-empty new one gives ADDED, a non-empty old value with an empty new one
            // gives REMOVED, and two different non-empty values give UPDATED. The same entry goes
            // into both arrays.
            if (!oldConfig.optString("PASSWORD").equals(newConfig.optString("PASSWORD"))) {
                String status = "UPDATED";
                if (newConfig.optString("PASSWORD").isEmpty()) {
                    status = "REMOVED";
                } else if (oldConfig.optString("PASSWORD").isEmpty()) {
                    status = "ADDED";
                }
                oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("PASSWORD", status, true));
                newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("PASSWORD", status, true));
            }
            String[] keys = new String[]{
                "GDPR_COMPLIANCE_CHECKS",
                "PASSWORD_PROTECTION",
                "COLLECT_USAGE_STATS"
            };
            // Each key goes through checkAndUpdate, which appends to both arrays together so they
            // stay aligned entry by entry.
            for (String key : keys) {
                checkAndUpdate(key, oldConfig, newConfig, oldValue, newValue);
            }
        }
        if(!oldValue.isEmpty() || !newValue.isEmpty()) {
            additionalParams.put("oldvalue", oldValue);
            additionalParams.put("newvalue", newValue);
        }
    }

    /**
     * optBoolean yields false for a missing key. A flag absent from both snapshots counts as
     * unchanged, and one absent from only one side reads as Disabled on that side.
     */
    private void checkAndUpdate(String key, JSONObject oldConfig, JSONObject newConfig, JSONArray oldValueJson, JSONArray newValueJson) {
        Boolean oldValue = oldConfig.optBoolean(key);
        Boolean newValue = newConfig.optBoolean(key);
        if (!oldValue.equals(newValue)) {
            if (oldValue) {
                oldValueJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject(key, "Enabled", true));
            } else {
                oldValueJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject(key, "Disabled", true));
            }
            if (newValue) {
                newValueJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject(key, "Enabled", true));
            } else {
                newValueJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject(key, "Disabled", true));
            }
        }
    }

    public JSONObject getPrivacySettingsUpdateDetails(Long userId) {
        JSONObject resultJson = new JSONObject();
        // System.getProperty returns a string or null, and org.json drops a key put with null.
        // optBoolean later reads the string true as true, and any other string or a missing key as
        // false.
        resultJson.put("GDPR_COMPLIANCE_CHECKS", System.getProperty("GDPRCompliant"));
        try {
            JSONObject exportPasswordProtectionDetails = getExportPasswordProtectionDetails(userId, true);
            resultJson.put("PASSWORD_PROTECTION", exportPasswordProtectionDetails.optBoolean("isEnabled"));
            resultJson.put("PASSWORD", exportPasswordProtectionDetails.optString("password"));
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Exception while getting exported report password protection status");
        }
        resultJson.put("COLLECT_USAGE_STATS", METrack.isEnable());
        return resultJson;
    }

    /**
     * Resolves the localized display name for this audit resource from the current user's bundle.
     */
    public static Object getResourceName() throws Exception {
        return I18N.getInstance().getBundle(UserHandler.getUserId()).getString("settings.admin.privacysettings");
    }

}
