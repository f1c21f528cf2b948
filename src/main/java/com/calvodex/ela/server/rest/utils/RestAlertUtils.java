/*
 * Maps alert profile values between the names used in REST requests, the codes stored in the
 * database and localized labels for responses, and builds the alert profile listing. Each enum
 * pairs resolveToServer (request name to stored code, matched on the constant name) with
 * resolveToClient (stored code to localized label). getAlertProfiles runs one joined query over
 * NotificationType and its notification tables. It then filters the fetched rows in memory by the
 * request's type, status and severity arrays and splits them into regular and correlation lists.
 * Every label and JSON key goes through getI18NValue, which falls back to the key itself when
 * lookup fails.
 */
package com.calvodex.ela.server.rest.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.METrackerUtil;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestAlertUtils {
    private static final Logger LOGGER = Logger.getLogger(RestAlertUtils.class.getName());

    /**
     * Constant names are the request values, and severity is the string stored in the
     * NotificationType CRITICALITY column.
     */
    public static enum ESAlertSeverity {
        CRITICAL("High", "ads.alert.severity.critical"),
        TROUBLE("Medium", "ads.alert.severity.trouble"),
        ATTENTION("Low", "ads.alert.severity.attention");

        private String severity;
        private String i18NKey;
        ESAlertSeverity(String severity, String i18NKey) {
            this.severity = severity;
            this.i18NKey = i18NKey;
        }

        public String getSeverity() {
            return this.severity;
        }

        public String getI18N(ADSResourceBundle adsResourceBundle) {
            return getI18NValue(this.i18NKey, adsResourceBundle);
        }

        /**
         * Case-insensitive match on the constant name, so "critical" gives "High"; an unknown or
         * null name gives "-".
         */
        public static String resolveToServer(String severity) {
            ESAlertSeverity[] esSeverities = ESAlertSeverity.class.getEnumConstants();
            for (ESAlertSeverity esSeverity : esSeverities) {
                if (esSeverity.name().equalsIgnoreCase(severity)) {
                    return esSeverity.getSeverity();
                }
            }
            return "-";
        }

        /**
         * Matches the stored value instead, so "medium" gives the localized label of TROUBLE; an
         * unmatched or null value gives "-".
         */
        public static String resolveToClient(String severity, ADSResourceBundle adsResourceBundle) {
            ESAlertSeverity[] esSeverities = ESAlertSeverity.class.getEnumConstants();
            for (ESAlertSeverity esSeverity : esSeverities) {
                if (esSeverity.getSeverity().equalsIgnoreCase(severity)) {
                    return esSeverity.getI18N(adsResourceBundle);
                }
            }
            return "-";
        }
    }

    /**
     * Status codes are kept as strings, "0" to "2", and are resolved the same way as severities.
     */
    public enum ESAlertStatus {
        CLOSED("0", "ads.alert.status.closed"),
        OPEN("1","ads.alert.status.open"),
        INPROGRESS("2","ads.alert.status.in_progress");

        private String status;
        private String i18NKey;
        public String getStatus() {
            return this.status;
        }

        public String getI18N(ADSResourceBundle adsResourceBundle) {
            return getI18NValue(i18NKey, adsResourceBundle);
        }

        ESAlertStatus(String status, String i18NKey) {
            this.status = status;
            this.i18NKey = i18NKey;
        }

        public static String resolveToServer(String status) {
            ESAlertStatus[] esStatusArr = ESAlertStatus.class.getEnumConstants();
            for (ESAlertStatus alertStatus : esStatusArr) {
                if (alertStatus.name().equalsIgnoreCase(status)) {
                    return alertStatus.getStatus();
                }
            }
            return "-";
        }

        public static String resolveToClient(String status, ADSResourceBundle adsResourceBundle) {
            ESAlertStatus[] esStatusArr = ESAlertStatus.class.getEnumConstants();
            for (ESAlertStatus alertStatus : esStatusArr) {
                if (alertStatus.getStatus().equalsIgnoreCase(status)) {
                    return alertStatus.getI18N(adsResourceBundle);
                }
            }
            return "-";
        }
    }

    /**
     * Type holds the numeric NotificationType TYPE code for each category of profile.
     */
    public static enum AlertProfileType {
        PREDEFINED(257L, "Alert.Profile.Predefined"),
        COMPLIANCE(1L, "Alert.Profile.Compliance"),
        CUSTOM(-1L, "Alert.Profile.Custom"),
        CORRELATION(-1002L, "Alert.CorrelationThreat"),
        DEFAULT_THREAT(-1000L, "Alert.Profile.Default");

        private Long type;
        private String i18NKey;

        AlertProfileType(Long type, String i18NKey) {
            this.type = type;
            this.i18NKey = i18NKey;
        }

        public String getI18N(ADSResourceBundle adsResourceBundle) {
            return getI18NValue(this.i18NKey, adsResourceBundle);
        }

        public Long getType() {
            return this.type;
        }

        /**
         * Returns null for an unrecognized or null name, unlike the "-" returned by the severity
         * and status enums.
         */
        public static Long resolveToServer(String type) {
            AlertProfileType[] alertProfileTypes = AlertProfileType.class.getEnumConstants();
            for (AlertProfileType alertProfileType : alertProfileTypes) {
                if (alertProfileType.name().equalsIgnoreCase(type)) {
                    return alertProfileType.getType();
                }
            }
            return null;
        }

        /**
         * Compares with equals on the boxed Long, so a null argument matches no constant and
         * returns null.
         */
        public static String resolveToClient(Long type, ADSResourceBundle adsResourceBundle) {
            AlertProfileType[] alertProfileTypes = AlertProfileType.class.getEnumConstants();
            for (AlertProfileType alertProfileType : alertProfileTypes) {
                if (alertProfileType.getType().equals(type)) {
                    return alertProfileType.getI18N(adsResourceBundle);
                }
            }
            return null;
        }
    }

    /**
     * The stored STATUS is the ordinal, DISABLED being 0 and ENABLED 1, so reordering these
     * constants changes which stored value each one means.
     */
    public enum AlertProfileStatus {
        DISABLED("Disabled"),
        ENABLED("Enabled");

        private String i18NKey;

        AlertProfileStatus(String i18NKey) {
            this.i18NKey = i18NKey;
        }

        public String getI18N(ADSResourceBundle adsResourceBundle) {
            return getI18NValue(this.i18NKey, adsResourceBundle);
        }

        /**
         * "enabled" in any case gives 1; an unknown name gives null.
         */
        public static Integer resolveToServer(String status) {
            AlertProfileStatus[] alertProfileStatuses = AlertProfileStatus.class.getEnumConstants();
            for (AlertProfileStatus alertProfileStatus : alertProfileStatuses) {
                if (alertProfileStatus.name().equalsIgnoreCase(status)) {
                    return alertProfileStatus.ordinal();
                }
            }
            return null;
        }

        /**
         * Looks up the constant whose ordinal equals the stored STATUS; a value other than 0 or 1
         * gives null.
         */
        public static String resolveToClient(int status, ADSResourceBundle adsResourceBundle) {
            AlertProfileStatus[] alertProfileStatuses = AlertProfileStatus.class.getEnumConstants();
            for (AlertProfileStatus alertProfileStatus : alertProfileStatuses) {
                if (alertProfileStatus.ordinal() == status) {
                    return alertProfileStatus.getI18N(adsResourceBundle);
                }
            }
            return null;
        }
    }

    /**
     * Access checks and the resource bundle use the default admin user id, not the id of whoever
     * made the request. If fetching the bundle fails, the error is logged and the bundle stays
     * null, so each getI18NValue call retries the lookup itself.
     */
    public static JSONObject getAlertProfiles(JSONObject reqJSON) throws DataAccessException {
        Long userId = TechnicianUtil.getDefaultAdminuserId();
        ADSResourceBundle adsResourceBundle = null;
        try {
            adsResourceBundle = I18N.getInstance().getBundle(userId);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("NotificationType"));
        selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID"));
        selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFNAME"));
        selectQuery.addSelectColumn(Column.getColumn("NotificationType", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("NotificationType", "TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("NotificationType", "CRITICALITY"));
        selectQuery.addSelectColumn(Column.getColumn("UserToNotificationType", "NOTIFID"));
        selectQuery.addSelectColumn(Column.getColumn("UserToNotificationType", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("NotfnConfiguration", "NOTIFID"));
        selectQuery.addSelectColumn(Column.getColumn("NotfnConfigurationSms", "NOTIFID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAIncidentWFDetails", "NOTIFID"));
        String[] notifId = {"NOTIFID"};
        // The inner join keeps only profiles mapped to at least one user. The left joins keep
        // profiles that have no mail, SMS or workflow configuration, and their rows are checked
        // for separately below.
        selectQuery.addJoin(new Join("NotificationType", "UserToNotificationType", notifId, notifId, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("NotificationType", "NotfnConfiguration", notifId, notifId, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("NotificationType", "NotfnConfigurationSms", notifId, notifId, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("NotificationType", "ELAIncidentWFDetails", notifId, notifId, Join.LEFT_JOIN));

        // Profiles whose TYPE is either of these two codes are always excluded, as are the ids
        // supplied by CorrelationUtil.
        Criteria criteria = new Criteria(Column.getColumn("NotificationType", "TYPE"),new long[]{-1001L,-1003L},QueryConstants.NOT_IN);
        criteria = criteria.and(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), CorrelationUtil.getOmitedAlertProfiles(), QueryConstants.NOT_IN));
        // TYPE -1004 profiles are listed only when the NotificationManager integration flag is
        // set.
        if(!NotificationManager.isIntegratedWithIntegratedSolutions){
            criteria = criteria.and(new Criteria(Column.getColumn("NotificationType", "TYPE"), Long.valueOf(-1004L), QueryConstants.NOT_EQUAL));
        }
        // Without all-alerts view access, only profiles mapped to the default admin user through
        // UserToNotificationType are returned.
        if(!AlertUtil.hasAllAlertsViewAccess(userId)) {
            criteria = criteria.and(new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userId, QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        JSONArray alertList = new JSONArray();
        JSONArray correlationAlertList = new JSONArray();
        JSONObject tempJSON = null;
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        // The request filters are applied to the fetched DataObject rather than the SQL query, and
        // requestCriteria stays null when the request has no filter arrays.
        Criteria requestCriteria = null;
        JSONArray types = reqJSON.optJSONArray("type");
        // For example, ["custom","predefined"] becomes [-1, 257]. Each element must be a String or
        // the cast throws ClassCastException.
        if(types != null && !types.isEmpty()){
            Long[] requestedTypes = new Long[types.length()];
            for(int index = 0; index < types.length(); index++){
                requestedTypes[index] = AlertProfileType.resolveToServer((String)types.get(index));
            }
            requestCriteria = new Criteria(Column.getColumn("NotificationType", "TYPE"),requestedTypes, QueryConstants.IN);
        }
        JSONArray statuses = reqJSON.optJSONArray("status");
        // For example, ["Enabled"] becomes [1]. Filters from different arrays are ANDed through
        // addCriteria.
        if(statuses != null && !statuses.isEmpty()){
            Integer[] requestedStatus = new Integer[statuses.length()];
            for(int index = 0; index < statuses.length(); index++){
                requestedStatus[index] = AlertProfileStatus.resolveToServer((String)statuses.get(index));
            }
            requestCriteria = addCriteria(requestCriteria,new Criteria(Column.getColumn("NotificationType", "STATUS"),requestedStatus, QueryConstants.IN));
        }
        JSONArray severities = reqJSON.optJSONArray("severity");
        // For example, ["critical","attention"] becomes ["High","Low"], matched against
        // CRITICALITY.
        if(severities != null && !severities.isEmpty()){
            String[] requestedSeverity = new String[severities.length()];
            for(int index = 0; index < severities.length(); index++){
                requestedSeverity[index] = ESAlertSeverity.resolveToServer((String)severities.get(index));
            }
            requestCriteria = addCriteria(requestCriteria,new Criteria(Column.getColumn("NotificationType", "CRITICALITY"),requestedSeverity, QueryConstants.IN));
        }
        if (dataObject != null && !dataObject.isEmpty()) {
            // Only NotificationType rows are iterated, and the joined tables are read per row
            // below.
            for (Iterator itr = dataObject.getRows("NotificationType",requestCriteria); itr.hasNext();) {
                tempJSON = new JSONObject();
                final Row row = (Row) itr.next();
                // JSON keys are localized too, so a key missing from the bundle appears in the
                // response as the raw key string.
                tempJSON.put(getI18NValue("ALERTID",adsResourceBundle), row.get("NOTIFID"));
                // The primitive casts unbox, so STATUS must come back as an Integer and TYPE,
                // further down, as a Long. A null in either column throws NullPointerException.
                tempJSON.put(getI18NValue("STATUS", adsResourceBundle),AlertProfileStatus.resolveToClient((int)row.get("STATUS"),adsResourceBundle));
                tempJSON.put(getI18NValue("SEVERITY", adsResourceBundle), ESAlertSeverity.resolveToClient((String)row.get("CRITICALITY"),adsResourceBundle));
                tempJSON.put(getI18NValue("TYPE", adsResourceBundle), AlertProfileType.resolveToClient((long)row.get("TYPE"),adsResourceBundle));
                String notifName = (String) row.get("NOTIFNAME");
                // The profile name is itself looked up as a message key, and getI18NValue returns
                // the stored name unchanged when no such key exists.
                tempJSON.put(getI18NValue("AddAlert.AlertProfileName", adsResourceBundle), getI18NValue(notifName, adsResourceBundle));

                JSONArray notificationTypes = new JSONArray();
                // Searches the already fetched DataObject, with no new query, for a left-joined
                // row with the same NOTIFID. Its presence adds the localized channel label.
                final Row mailNotifRow = dataObject.getRow("NotfnConfiguration",new Criteria(Column.getColumn("NotfnConfiguration", "NOTIFID"), row.get("NOTIFID"), QueryConstants.EQUAL));
                if (mailNotifRow != null)                                                                                                           notificationTypes.put(getI18NValue("NewAlert.MAIL", adsResourceBundle));
                final Row smsNotifRow = dataObject.getRow("NotfnConfigurationSms",new Criteria(Column.getColumn("NotfnConfigurationSms", "NOTIFID"), row.get("NOTIFID"), QueryConstants.EQUAL));
                if (smsNotifRow != null)                                                                                                            notificationTypes.put(getI18NValue("NewAlert.SMS", adsResourceBundle));
                final Row wfNotifRow = dataObject.getRow("ELAIncidentWFDetails",new Criteria(Column.getColumn("ELAIncidentWFDetails", "NOTIFID"), row.get("NOTIFID"), QueryConstants.EQUAL));
                if (wfNotifRow != null)                                                                                                             notificationTypes.put(getI18NValue("NewAlert.WORKFLOW", adsResourceBundle));
                tempJSON.put(getI18NValue("Notification",adsResourceBundle), notificationTypes);
                // -1002 is the CORRELATION type code. Those profiles go into a separate list and
                // are dropped entirely when premium features are not allowed.
                if(((long)(row.get("TYPE"))) != -1002L){
                    alertList.put(tempJSON);
                }else {
                    if (RestAlertUtils.isLicenseNotExpired()) {
                        correlationAlertList.put(tempJSON);
                    }
                }
            }
        }
        JSONObject alertJSON = new JSONObject();
        // The record count covers both lists after the request filters and the license check, not
        // the raw query result.
        alertJSON.put(getI18NValue("NUMBEROFRECORDS",adsResourceBundle), alertList.length() + correlationAlertList.length());
        alertJSON.put(getI18NValue("alert.group.alertprofiles", adsResourceBundle), alertList);
        alertJSON.put(getI18NValue("alert.group.correlationalertprofiles", adsResourceBundle), correlationAlertList);
        // Adds one tracker entry to the ELA actions table on every successful call.
        addAlertAPIMETrackerEntry("ALERT_API_META_DATA");
        return alertJSON;
    }
    /**
     * ANDs a new filter onto the accumulated one; the first filter given becomes the base, so a
     * null base never reaches and().
     */
    private static Criteria addCriteria(Criteria mainCriteria,Criteria andCriteria){
        if(mainCriteria == null){
            mainCriteria = andCriteria;
        }else{
            mainCriteria = mainCriteria.and(andCriteria);
        }
        return  mainCriteria;
    }
    /**
     * Delegates to the cached server details, so the result follows whatever premium permission
     * the server currently holds.
     */
    public static boolean isLicenseNotExpired() {
        return ServerDetailsBean.getInstance().isPremiumFeatureAllowed();
    }

    public static void addAlertAPIMETrackerEntry(String actionName){
        METrackerUtil.getInstance().addMETrackerEntryInELAActionsTable(actionName);
    }

    /**
     * A null bundle is replaced by the default admin user's bundle. Any exception, such as a
     * missing key, is logged at SEVERE and the key itself is returned, so callers never get null
     * from a failed lookup.
     */
    private static String getI18NValue(String key, ADSResourceBundle adsResourceBundle) {
        try {
            if ( adsResourceBundle != null) {
                return adsResourceBundle.getString(key);
            } else {
                return I18N.getInstance().getBundle(TechnicianUtil.getDefaultAdminuserId()).getString(key);
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return key;
        }
    }
}
