package com.calvodex.ela.server.technician.audit.util;

import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELATechnicianAuditUtil {

    public static final Logger LOGGER = Logger.getLogger(ELATechnicianAuditUtil.class.getName());
    
    /**
     * This is shared by all callers and filled lazily by getIncidentSeverity.
     */
    private static JSONObject incidentSeverityObj = null;

    /**
     * Method to Convert resource name to Correct i18n Format
     *
     * @param resourceName              = Audit Resource Name which may need translation
     * @param resourceBundle            = ADSResourceBundle object
     * @return Resolved Resource Name
     */
    public static String getResolvedAuditResourceName(String resourceName, ADSResourceBundle resourceBundle) {

        StringBuilder resolvedResourceName = new StringBuilder();
        String[] resourceNameArr = resourceName.split(",");
        for (String singleResourceName : resourceNameArr) {
            if (singleResourceName.startsWith("<i18N>")) {
                // Only parts carrying the "<i18N>" prefix are looked up. For example,
                // "<i18N>k1,Plain" gives the translation of "k1" followed by ",Plain".
                singleResourceName = resourceBundle.getString(singleResourceName.replace("<i18N>", ""));
            }
            resolvedResourceName.append(singleResourceName).append(",");
        }

        // This drops the trailing comma. An empty name splits to one empty part, giving "," and
        // then "".
        return resolvedResourceName.substring(0, resolvedResourceName.length() - 1);
    }

    /**
     * Method to get Transformed value for the given Audit Information
     *
     * @param key               = Key of the Audit
     * @param value             = Value of the Audit
     * @param resourceBundle    = ADSResourceBundle Object
     * @param timeZone          = TimeZone Object
     * @param additionalArgs    = Map containing additional Arguments, depending on key value
     * @return Transformed Audit Value
     */
    public static Object getTransformedAuditValue(String key, Object value, ADSResourceBundle resourceBundle, TimeZone timeZone, Map<Object, Object> additionalArgs) {
        // This "-" is returned when the value is null, when the key is not listed below, or when
        // the value itself is "-".
        String resultValue = "-";
        if (value != null) {
            switch (key) {
                case "SEVERITY":
                    if (!value.toString().equalsIgnoreCase("-")) {
                        resultValue = AlertUtil.getSeverityValue(value.toString(), resourceBundle);
                    }
                    break;
                case "STATUS":
                    if (!value.toString().equalsIgnoreCase("-")) {
                        try {
                            resultValue = AlertUtil.getStatusValue(Integer.parseInt(value.toString()), resourceBundle);

                        } catch (NumberFormatException e) {
                            // A non-numeric status is treated as a comma-separated list of
                            // resource names. For example, "<i18N>a,b" becomes the translation of
                            // "a" followed by ",b".
                            resultValue = ELATechnicianAuditUtil.getResolvedAuditResourceName(value.toString(), resourceBundle);
                        }
                    }
                    break;
                case "DUE_DATE":
                    if(!value.toString().equalsIgnoreCase("-")) {
                        // The DUE_DATE value must parse as a long timestamp. A non-numeric value
                        // other than "-" throws NumberFormatException to the caller.
                        resultValue = DateFormatUtil.convertTimeStampToDate(Long.valueOf(Long.parseLong(value.toString())),
                                DateFormatUtil.getDisplayDateformat(), timeZone);
                    }
                    break;
                case "USER_NAME":
                    // For the USER_NAME key, additionalArgs must not be null. Its "USERNAME" entry
                    // is the fallback name used when the id cannot be resolved.
                    resultValue = getUserName(value, (String) additionalArgs.get("USERNAME"), resourceBundle);
                    break;
                case "INCIDENT_SEVERITY":
                    if(!value.toString().equalsIgnoreCase("-")) {
                        resultValue = getIncidentSeverity(value.toString(), resourceBundle);
                    }
                    break;
            }
        }
        return resultValue;
    }
    
    private static String getIncidentSeverity(String severity, ADSResourceBundle resourceBundle){
        String incidentSeverity = "-";
        if (!severity.isEmpty()) {
            try {
                // The severity object is loaded once and kept for every later call. If loading
                // throws, the field stays null and the next call retries.
                if (incidentSeverityObj == null) {
                    incidentSeverityObj = IncidentDBUtil.getSeverityObj(null);
                }
                // A severity code missing from the cached object makes getString throw. That
                // exception is logged and "-" is returned instead.
                incidentSeverity = resourceBundle.getString(incidentSeverityObj.getString(severity));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting incident severity object", e);
            }
        }
        return incidentSeverity;
    }

    private static String getUserName(Object userIdObj, String userName, ADSResourceBundle resourceBundle) {
        if (userIdObj != null) {
            String userIdStr = userIdObj.toString();

            if (!userIdStr.isEmpty() && !userIdStr.equals("-")) {
                // The user id must be numeric, empty or "-". Any other text throws
                // NumberFormatException, which is not caught here and reaches the caller.
                long userId = Long.parseLong(userIdStr);
                // An id of -1 marks an unassigned item, so the localized "unassigned" label is
                // used instead of a user lookup.
                if (userId == -1L) {
                    userName = resourceBundle.getString("ads.incident.unassigned");
                } else {
                    String userDisplayName = null;
                    try {
                        userDisplayName = UserHandler.getUserDisplayName(userId);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Exception occurred while getting userName", e);
                    }
                    if (userDisplayName != null) {
                        userName = userDisplayName;
                    }
                }
            }
        }

        // This fallback runs whenever neither the id lookup nor the supplied name gave a usable
        // value. That covers a null, empty or "-" name.
        if (userName == null || userName.isEmpty() || userName.equals("-")) {
            userName = resourceBundle.getString("ads.technician_audit.unknown_user");
        }

        return userName;
    }

    /**
     * Method to get New Module Name for the Corresponding Old ModuleName
     *
     * @param oldModuleName = Old Module Name
     * @return New Module Name
     */
    public static String[] getNewModuleName(String oldModuleName) {
        switch (oldModuleName) {
            case "MAIL NOTIFICATION":
                return new String[]{ELATechnicianAuditEntry.AuditModules.MAIL_NOTIFICATION.name()};
            case "ADMIN SETTINGS":
                // One old module maps to three new ones. Callers must expect more than one entry.
                return new String[]{ELATechnicianAuditEntry.AuditModules.RETENTION_SETTINGS.name(),
                        ELATechnicianAuditEntry.AuditModules.DEVICE_DOWN_ALERT.name(),
                        ELATechnicianAuditEntry.AuditModules.DOMAIN_OPERATION.name()};
            case "SYSTEM SETTINGS":
                return new String[]{ELATechnicianAuditEntry.AuditModules.SYSTEM_SETTINGS.name()};
            case "CORRELATION RULE":
                return new String[]{ELATechnicianAuditEntry.AuditModules.CORRELATION_RULE.name()};
            case "CORRELATION ACTION":
                return new String[]{ELATechnicianAuditEntry.AuditModules.CORRELATION_ACTION.name()};
            case "ACTIVITY RULE":
                return new String[]{ELATechnicianAuditEntry.AuditModules.CORRELATION_ACTIVITY.name()};
            case "MYSQL SERVER":
                return new String[]{ELATechnicianAuditEntry.AuditModules.MYSQL_SERVER.name()};
            case "LOGON SETTINGS":
                return new String[]{ELATechnicianAuditEntry.AuditModules.LOGON_SETTINGS.name()};
            case "CLOUD ACCOUNT ACTIVITY":
                return new String[]{ELATechnicianAuditEntry.AuditModules.CLOUD_ACCOUNT_ACTIVITY.name()};
            case "AWS CT ACTIVITY":
                return new String[]{ELATechnicianAuditEntry.AuditModules.AWS_CT_ACTIVITY.name()};
            case "AWS S3 ACTIVITY":
                return new String[]{ELATechnicianAuditEntry.AuditModules.AWS_S3_ACTIVITY.name()};
            case "AWS ELB ACTIVITY":
                return new String[]{ELATechnicianAuditEntry.AuditModules.AWS_ELB_ACTIVITY.name()};
            case "ALERT":
                return new String[]{ELATechnicianAuditEntry.AuditModules.ALERT_PROFILE.name()};
            case "DATABASE BACKUP":
                return new String[]{ELATechnicianAuditEntry.AuditModules.DATABASE_BACKUP.name()};
            default:
                // Unknown module names pass through unchanged as a one-element array, so callers
                // can treat every result as a list.
                return new String[]{oldModuleName};

        }
    }

    /**
     * Method to get New Action Name for the Corresponding Old ActionName
     *
     * @param oldActionName = Old Action Name
     * @return New Action Name
     */
    public static String getNewActionName(String oldActionName) {
        switch (oldActionName) {
            case "ADDED":
                return ELATechnicianAuditEntry.AuditActions.ADD.name();
            case "MODIFIED":
            // Both old spellings collapse to the same UPDATE action.
            case "UPDATED":
                return ELATechnicianAuditEntry.AuditActions.UPDATE.name();
            case "DELETED":
                return ELATechnicianAuditEntry.AuditActions.DELETE.name();
            case "ENABLED":
                return ELATechnicianAuditEntry.AuditActions.ENABLE.name();
            case "DISABLED":
                return ELATechnicianAuditEntry.AuditActions.DISABLE.name();
            case "REJECTED":
                return ELATechnicianAuditEntry.AuditActions.REJECT.name();
            case "SHARED":
                return ELATechnicianAuditEntry.AuditActions.SHARE.name();
            case "COPIED":
                return ELATechnicianAuditEntry.AuditActions.COPY.name();
            case "LOGIN_FAILED":
                return ELATechnicianAuditEntry.AuditActions.LOGIN_FAIL.name();
            case "TRIGGERED":
                return ELATechnicianAuditEntry.AuditActions.TRIGGER.name();
            case "DOWNLOADED":
                return ELATechnicianAuditEntry.AuditActions.DOWNLOAD.name();
            case "CONFIGURED":
                return ELATechnicianAuditEntry.AuditActions.CONFIGURE.name();
            case "STARTED":
                return ELATechnicianAuditEntry.AuditActions.START.name();
            case "ERROR":
                return ELATechnicianAuditEntry.AuditActions.ERROR.name();
            case "IMPORT":
                return ELATechnicianAuditEntry.AuditActions.IMPORT.name();
        }
        // Any unlisted action name returns null, which callers must handle.
        return null;
    }

    /**
     * Method to Construct Change Log Audit Object with neither i18N or Transformation required
     *
     * @param key   = Key of the Changelog to display
     * @param value = Value of the Changelog to display
     * @return ChangeLog Audit Object
     */
    public static JSONObject getChangeLogAuditObject(String key, Object value) {
        return getChangeLogAuditObject(key, value, false);
    }

    /**
     * Method to Construct Change Log Audit Object with or without i18N
     *
     * @param key               = Key of the Changelog to display
     * @param value             = Value of the Changelog to display
     * @param isTranslationNeeded = {true/false} translation needed for the audit value
     * @return ChangeLog Audit Object
     */
    public static JSONObject getChangeLogAuditObject(String key, Object value, Boolean isTranslationNeeded) {
        // A null transformer here means no TRANSFORMER entry is written.
        return getChangeLogAuditObject(key, value, isTranslationNeeded, null);
    }

    /**
     * Method to Construct Change Log Audit Object with Transformation Needed
     *
     * @param key               = Key of the Changelog to display
     * @param value             = Value of the Changelog to display
     * @param transformer       = Transformer to be used, null if not needed
     * @return ChangeLog Audit Object
     */
    public static JSONObject getChangeLogAuditObject(String key, Object value, String transformer) {
        return getChangeLogAuditObject(key, value, false, transformer);
    }

    /**
     * Method to Construct Change Log Audit Object with or without i18N & Transformation
     *
     * @param key               = Key of the Changelog to display
     * @param value             = Value of the Changelog to display
     * @param isTranslationNeeded = {true/false} translation needed for the audit value
     * @param transformer       = Transformer to be used, null if not needed
     * @return ChangeLog Audit Object
     */
    public static JSONObject getChangeLogAuditObject(String key, Object value, Boolean isTranslationNeeded, String transformer) {
        JSONObject changeLogAuditObject = new JSONObject();
        changeLogAuditObject.put("KEY", key);
        changeLogAuditObject.put("VALUE", value);
        // This unboxes the Boolean, so a null isTranslationNeeded throws NullPointerException.
        if (isTranslationNeeded) {
            changeLogAuditObject.put("I18N", true);
        }
        // A null or empty transformer leaves out the TRANSFORMER key, and formatChangeLogAudit
        // then takes the plain or I18N path.
        if(!StringUtil.isNullOrEmpty(transformer)) {
            changeLogAuditObject.put("TRANSFORMER", transformer);
        }
        return changeLogAuditObject;
    }

    /**
     * Method to Format ChangeLog Audit Information
     *
     * @param jsonArray         = JSONArray Containing ChangeLog Information before Formatting
     * @param resourceBundle    = ADSResourceBundle object
     * @param timeZone          = TimeZone object
     * @param additionalArgs    = Map containing additional Arguments, depending on key value
     * @return ChangeLog Information with correct i18n and transformations
     */
    public static JSONArray formatChangeLogAudit(JSONArray jsonArray, ADSResourceBundle resourceBundle, TimeZone timeZone, Map<Object, Object> additionalArgs) {
        JSONArray resultArray = new JSONArray();
        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject jsonObject = jsonArray.getJSONObject(j);
            JSONObject resultJson = new JSONObject();
            // The key is always passed through the resource bundle, so every stored KEY must be a
            // bundle key.
            resultJson.put("KEY", resourceBundle.getString(jsonObject.optString("KEY")));
            String transformer = jsonObject.optString("TRANSFORMER");
            if (!StringUtil.isNullOrEmpty(transformer)) {
                // When a transformer is set it decides the displayed value, and any I18N flag on
                // the entry is ignored.
                resultJson.put("VALUE", ELATechnicianAuditUtil.getTransformedAuditValue(transformer, jsonObject.get("VALUE"), resourceBundle, timeZone, additionalArgs));
            } else {
                boolean isTranslationNeeded = jsonObject.optBoolean("I18N");
                Object value = jsonObject.get("VALUE");
                if (value instanceof JSONArray) {
                    StringBuilder sb = new StringBuilder();
                    for (Object element : ((JSONArray) value)) {
                        // When translating, every array element must be a String key, because of
                        // the cast.
                        sb.append((isTranslationNeeded) ? resourceBundle.getString((String) element) : element).append(",");
                    }
                    value = sb.substring(0, sb.length() - 1);
                } else if (isTranslationNeeded) {
                    value = resourceBundle.getString(value.toString());
                }
                resultJson.put("VALUE", value);
            }
            resultArray.put(resultJson);
        }
        // Sorting happens after translation, so the row order follows the localized key labels.
        JSONUtil.sortStringArray(resultArray, "KEY", true);
        return resultArray;
    }
}
