/*
 * Creates, edits, deletes and switches on or off alert profiles, each stored as a persistence
 * DataObject spanning LACriteria, LAExpression, LACriteria2Expressions, NotificationType, host and
 * group links, mail/SMS configuration and workflow rows. saveAlert copies the request's
 * ALERTDETAILS into instance fields and checks limits, mail content and regex patterns. It then
 * routes to addAlert, which builds a fresh DataObject through addDataObject, or to editAlert,
 * which loads the stored profile and rewrites it through editDataObject; both then refresh
 * IncidentToolConstants and register the profile with NotificationManager. Because later private
 * steps read what saveAlert parsed, an instance holds one request's state, and saveAlert must run
 * before addAlert or editAlert. Deletion removes the profile rows and can also purge stored alerts
 * from Elasticsearch alert indices, LAAlertAudit and the LAAlertAudit_* split tables listed in
 * MetaTable.
 */
package com.calvodex.ela.server.common.alerts;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.METrackerUtil;
import com.adventnet.sa.server.nf.IncidentToolConstants;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.parser.DbUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.webhook.WebhookUtil;
import com.calvodex.ela.server.common.alerts.sigma.handler.SigmaAlertDataHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.compliance.util.ComplianceUtil;
import com.calvodex.ela.server.correlation.config.CorrelationConfigHandler;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.incident.rule.ELAIncidentRuleHandler;
import com.me.tools.zcutil.METrack;
import com.zoho.za.dae.deletion.DeleteFromES;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every field below is written while one request is parsed and read by later private steps,
 * so reusing one object for two requests would carry the first request's values (hosts, groups,
 * SMS text, AS400 fields) into the second; getInstance hands out a new object for that reason.
 */
public class AlertProfileActionHandler {

    private static final Logger LOGGER = Logger.getLogger(AlertProfileActionHandler.class.getName());
    /**
     * NotificationType.TYPE values handled specially: deleteAlert refuses to remove DEFAULT_THREAT
     * and DEFAULT_ALERT_PROFILE profiles, checkBeforeSave filters its name query by
     * DEFAULT_CORR_TYPE, and all four appear in excludedNotifType.
     */
    public static final long DEFAULT_THREAT = -1000;
    public static final long DEFAULT_CORR_TYPE = -1001;
    public static final long ACTIVITY_CORR_RULE_NOTIF_TYPE = -1003;
    public static final long DEFAULT_ALERT_PROFILE = -1004;
    public static final String CORR_STATUS_COLUMN = "STATUS";
    /**
     * Fallback limit for sigma criteria text, used only when the static block cannot read the
     * column's declared maximum length from the table metadata.
     */
    private static final int SIGMA_CRITERIA_MAX_LENGTH = 10000;
    private static int sigmaCriteriaMaxLength;

    /**
     * TYPE values, as strings, for which editDataObject's fallback branch does not rebuild legacy
     * column expressions into a single JSONAlertCrit array. They are compared with
     * NotificationType.TYPE turned into a string, so -1000 must appear here as "-1000".
     */
    private ArrayList<String> excludedNotifType = new ArrayList<>(
            Arrays.asList(String.valueOf(-1L),
                    String.valueOf(DEFAULT_THREAT), String.valueOf(DEFAULT_CORR_TYPE),
                    String.valueOf(-1002L),
                    String.valueOf(ACTIVITY_CORR_RULE_NOTIF_TYPE), String.valueOf(DEFAULT_ALERT_PROFILE),
                    String.valueOf(256L),
                    String.valueOf(257L))
    );

    static {
        try {
            // Reads the declared maximum length of ITSAlertCriteriaExpressions.EXPRESSION_VALUE
            // once per class load, so addAlert and editAlert reject sigma criteria longer than the
            // column can hold. A MetaDataException is logged and the 10000 constant is used
            // instead.
            sigmaCriteriaMaxLength = (MetaDataUtil.getTableDefinitionByName("ITSAlertCriteriaExpressions").getColumnDefinitionByName("EXPRESSION_VALUE").getMaxLength());
        } catch (MetaDataException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            sigmaCriteriaMaxLength = SIGMA_CRITERIA_MAX_LENGTH;
        }
    }

    /**
     * Set by each public entry point (saveAlert, editAlert, deleteAlert, enableOrDisableAlert,
     * updateWorkflowDetails) before use; addAlert and editHostGroup only read it, so they depend
     * on an entry point having set it first.
     */
    private Persistence persistence = null;

    /**
     * The position of the matching word plus one becomes triggerTime: "working" gives 1,
     * "nonworking" 2 and "custom" 3, while 0 means no time range. Only triggerTime 3 also stores a
     * CustomTriggerStartEnd expression built from customHourStart and customHourEnd.
     */
    private String[] timerangeConstants = {"working", "nonworking", "custom"};
    private Integer triggerTime = 0;
    private Integer customHourStart = 1;
    private Integer customHourEnd = 1;
    /**
     * Becomes TABLE_NAME on the expression rows editDataObject writes. saveAlert resets it to
     * "EventLog" and switches it to "SysLog" when the selected hosts and group members have types
     * but none is "Windows".
     */
    private String tableName = "EventLog";

    private boolean isDefaultThreat = false;
    private boolean addHostsDefThreatStatus = false;
    private boolean isCorrelationThreat = false;
    private boolean isDefaultAlertProfile = false;
    private boolean isUEBALogForwarderProfile = false;

    private Long notifid = null;
    private String name = null;
    private String criticality = null;
    private String selectedDevices = null;
    private String selectedGroups = null;
    private String criteria = null;
    private String selectedAlert = null;
    private JSONObject alertText = null;
    private String customCriteria = null;
    private String type = null;
    /**
     * Notification timer settings built in saveAlert (notifstatus, notiftimertype, profiletime
     * and, for custom, notifdays/notifhours/notifminutes). They are stored as the JSONNotifTimer
     * expression, whose EXP_ID is handed to NotificationManager together with this object.
     */
    private JSONObject jsonadvAlert = null;
    private boolean isThreshold = false;
    /**
     * Both arrive as strings from the request: occurance is the event count for threshold
     * profiles, and timeLimit is a period in minutes that is multiplied by 60 before it is written
     * to NOTIFINTERVAL.
     */
    private String occurance = "1";
    private String timeLimit = "1";
    private boolean isTimeRange = false;
    private String timeRange = null;
    /**
     * Parsed from sendNotification: 0 gives timer type "all" with notifstatus false, 1 "day", 2
     * "week", 3 "month" and 4 "custom" with days, hours and minutes; any other number keeps "any"
     * and sets no notifstatus.
     */
    private Integer notificationType = null;
    private String days = null;
    private String hours = null;
    private String minutes = null;


    /*Action/Notification Data Information*/
    private boolean isMail = false;
    private String mailTo = null;
    private String mailSubject = null;
    private String mailBody = null;
    private String mailBodyPlain = null;
    private String mailNotes = null;

    private boolean isSms = false;
    private String number = null;
    private String smsMessage = null;

    private boolean isWorkflow = false;
    private Long templateId = null;
    private JSONObject wfInput = null;

    private String logtypeApp = null;
    private String hosttypeApp = null;

    /**
     * hostIds holds only the ids that HostDetails actually returned, groupIds holds every token
     * from selectedGroups, and impIds holds the report entries whose criteria are copied into
     * JSONAlertCrit rows for selectedAlert "2".
     */
    private ArrayList<Long> hostIds = new ArrayList<>();
    private ArrayList<Long> groupIds = new ArrayList<>();
    private JSONArray impIds = new JSONArray();

    boolean isSeverity = false;
    private String severityString = null;
    private String eventids = null;
    private String logMessageContains = null;
    private String logMessageSource = null;
    private String logMessageUser = null;
    private String excludeEventIds = null;

    private String messageID = null;
    private String jobname = null;

    private String alertMessageType = null;
    private String as400Severity = null;

    /**
     * Stored per profile in AlertProfileAdditionalOptions.FORMAT_MESSAGE. It is replaced only when
     * the request carries a formatMessage key, so without one the default placeholder is saved.
     */
    private String formatMessage = "%MESSAGE%";


    private boolean isAS400 = false;
    private boolean isFim = false;
    private boolean isSigma = false;
    private String sigmaLogTypes = null;
    private String sigmaCriteria = null;
    private String sigmaRuleName = null;

    /**
     * Returns a new object on every call, so state parsed for one request never leaks into another
     * through this factory.
     */
    public static AlertProfileActionHandler getInstance() {
        return (AlertProfileActionHandler) new AlertProfileActionHandler();
    }

    /**
     * Entry point for both create and update. It parses ALERTDETAILS into fields, rejects
     * out-of-range or incomplete input by setting a status on responseBuilder and returning,
     * throws BaseStatusCode for the smart-threshold limit and invalid patterns, and finally
     * delegates to addAlert or editAlert and reports their boolean as {"status": ...}. Other
     * exceptions, including a JSONException from a missing boolean key, are printed and swallowed,
     * leaving responseBuilder untouched.
     */
    public void saveAlert(JSONObject reqJsonObject, ResponseBuilder responseBuilder, Long userId, boolean isAdmin, Locale locale) throws BaseStatusCode {
        try {
            persistence = PersistenceDBUtil.getPersistence();

            JSONObject alertDetails = reqJsonObject.getJSONObject("ALERTDETAILS");
            name = alertDetails.optString("name", null);
            // getBoolean throws when the key is absent, so isDefaultThreat, isCorrelationProfile,
            // isThreshold, isTimerange, isMail and isSMS are required keys; addHostsDefaultProfile
            // is required only for default-threat profiles and isDefaultAlertProfile only for the
            // others.
            isDefaultThreat = alertDetails.getBoolean("isDefaultThreat");
            if (isDefaultThreat) {
                addHostsDefThreatStatus = alertDetails.getBoolean("addHostsDefaultProfile");
            }
            isCorrelationThreat = alertDetails.getBoolean("isCorrelationProfile");
            if (!isDefaultThreat) {
                isDefaultAlertProfile = alertDetails.getBoolean("isDefaultAlertProfile");
            }
            isUEBALogForwarderProfile = alertDetails.optBoolean("isUEBALogForwarderProfile");

            if(alertDetails.has("isAS400")){
                isAS400 = alertDetails.getBoolean("isAS400");
            }

            if(alertDetails.has("isFim")){
                isFim = alertDetails.getBoolean("isFim");
            }
            if(alertDetails.has("isSigma")){
                isSigma = alertDetails.getBoolean("isSigma");
            }

            criticality = alertDetails.optString("severity", null);
            selectedDevices = alertDetails.optString("selectedDevice", null);
            selectedGroups = alertDetails.optString("selectedGroups", null);
            selectedAlert = alertDetails.optString("selectedAlert", null);
            // An absent customCriteria key becomes an empty string rather than null, so the
            // isEmpty checks further down treat it the same as an explicitly empty value.
            customCriteria = alertDetails.has("customCriteria") ? alertDetails.optString("customCriteria", null) : "";
            isThreshold = alertDetails.getBoolean("isThreshold");
            occurance = alertDetails.optString("events", null);
            timeLimit = alertDetails.optString("period", null);
            if (isThreshold) {
                // Threshold limits come from system configuration with "99" as the default. With
                // the defaults, events "120" or period "100" sets status 7427 and returns before
                // anything is saved; a non-numeric value throws NumberFormatException, which the
                // outer catch swallows.
                Integer systemThresHoldLimit = Integer.parseInt((String) CommonUtil.optSysConfiguration("THRESHOLD_LIMIT", "99"));
                Integer systemThresHoldDurationLimit = Integer.parseInt((String) CommonUtil.optSysConfiguration("THRESHOLD__DURATION_LIMIT", "99"));

                if (Integer.parseInt(occurance) > systemThresHoldLimit || Integer.parseInt(timeLimit) > systemThresHoldDurationLimit) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                    return;
                }
            }
            // An events value of "-2" makes the smart-threshold profile limit check run. An update
            // passes its own profile id so the limit check can account for it, while a new profile
            // passes -1. When the limit is reached the localized message has
            // %SMART_THRESHOLD_PROFILE_LIMIT% replaced by the configured limit and is thrown as
            // status 7426.
            if (String.valueOf(-2).equalsIgnoreCase(occurance)) {
                boolean isUpdateRequest = reqJsonObject.optString("mTCall").equals("updateAlertProfile");
                Long alertProfileId = -1L;
                if (isUpdateRequest) {
                    alertProfileId = Long.parseLong(alertDetails.optString("notifid", null));
                }
                if (AlertUtil.isSmartThresholdProfileLimitReached(alertProfileId)) {
                    // Limit reached
                    LOGGER.log(Level.WARNING, "Smart threshold max profile limit {0} reached while add/update", new Object[] {AlertUtil.smartThresholdProfileLimit});
                    ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(UserHandler.getUserId());
                    throw BaseStatusCode.getBaseStatusCode(7426, resourceBundle.getString("ela.alert.smart_threshold_profile_limit_exceed").replace("%SMART_THRESHOLD_PROFILE_LIMIT%", String.valueOf(AlertUtil.smartThresholdProfileLimit)));
                }
            }


            isTimeRange = alertDetails.getBoolean("isTimerange");
            timeRange = alertDetails.optString("timeRange", null);

            if(alertDetails.has("formatMessage")){
                this.formatMessage = alertDetails.optString("formatMessage", null);
            }

            // sendNotification must be a numeric string; the later switch and the
            // days/hours/minutes fields depend on it, and a missing key fails here with
            // NumberFormatException.
            notificationType = Integer.parseInt(alertDetails.optString("sendNotification", null));
            if (notificationType == 4) {
                days = alertDetails.optString("days", null);
                hours = alertDetails.optString("hours", null);
                minutes = alertDetails.optString("minutes", null);
            }

            /*Mail Information*/
            isMail = alertDetails.getBoolean("isMail");
            if (isMail) {
                mailTo = alertDetails.optString("emailTo", null);
                mailSubject = alertDetails.optString("emailSubject", null);
                mailBody = alertDetails.optString("emailBody", null);
                // Removes every "<div><br></div>" before the emptiness check, so a body made only
                // of blank editor lines counts as empty: "<div><br></div> " becomes "" and is
                // rejected with 7427. The plain-text body must also be non-blank.
                if (mailBody == null || mailBody.replaceAll("<div><br><\\/div>", "").trim().length() == 0) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                    return;
                }
                mailBodyPlain = alertDetails.optString("emailBodyPlain", null);
                if(mailBodyPlain == null || mailBodyPlain.trim().isEmpty()) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                    return;
                }
                mailNotes = "";
            }

            /*SMS Information*/
            isSms = alertDetails.getBoolean("isSMS");
            if (isSms) {
                number = alertDetails.optString("smsNumber", null);
                // Joins the smsMessage array with commas and no trailing comma: ["a", "b", "c"]
                // becomes "a,b,c". smsMessage starts as null on a fresh instance, which is why the
                // first element is assigned rather than appended.
                JSONArray message = alertDetails.getJSONArray("smsMessage");
                for (int i = 0; i < message.length(); i++) {
                    if (smsMessage == null) {
                        smsMessage = message.optString(i, null);
                    } else {
                        smsMessage = smsMessage + message.optString(i, null);
                    }
                    if (i != message.length() - 1) {
                        smsMessage = smsMessage + ",";
                    }
                }
            }

            // isWorkflow is optional and defaults to false. When it is true, templateId stays null
            // if templateId is absent, and wfInput must parse as a JSON object whose keys are data
            // block ids, as updateIncidentWFInputs expects.
            isWorkflow = alertDetails.has("isWorkflow") ? alertDetails.getBoolean("isWorkflow") : false;
            if (isWorkflow) {
                templateId = alertDetails.has("templateId") ? Long.parseLong(alertDetails.optString("templateId", null)) : null;
                wfInput = new JSONObject(alertDetails.optString("wfInput", null));
            }

            // Collects the TYPE of every selected host and every member host of every selected
            // group; it is used only to choose between EventLog and SysLog.
            ArrayList<String> hosttypelist = new ArrayList<>();
            tableName = "EventLog";

            /*Host Information*/
            if (!"".equals(selectedDevices)) {
                // The comma-separated ids are matched with an IN query, so ids that do not exist
                // in HostDetails are silently dropped from hostIds.
                DataObject hostDO = persistence.get("HostDetails", new Criteria(Column.getColumn("HostDetails", "HOST_ID"), selectedDevices.split(","), QueryConstants.IN));
                Iterator hostItr = hostDO.getRows("HostDetails");
                while (hostItr.hasNext()) {
                    Row hostRow = (Row) hostItr.next();
                    hostIds.add((Long) hostRow.get("HOST_ID"));
                    hosttypelist.add((String) hostRow.get("TYPE"));
                }
            }

            // Every group token is stored in groupIds as a Long, so a non-numeric token throws
            // NumberFormatException. Member hosts contribute only their types; a null result from
            // AlertUtil.getHostIDs is skipped.
            StringTokenizer groupst = new StringTokenizer(selectedGroups, ",");
            while (groupst.hasMoreTokens()) {
                String groupId = groupst.nextToken();
                groupIds.add(new Long(groupId));

                ArrayList temp = AlertUtil.getHostIDs(new Long(groupId));
                if (temp != null) {
                    DataObject hostDO = persistence.get("HostDetails", new Criteria(Column.getColumn("HostDetails", "HOST_ID"), temp.toArray(), QueryConstants.IN));
                    Iterator hostItr = hostDO.getRows("HostDetails");
                    while (hostItr.hasNext()) {
                        Row hostRow = (Row) hostItr.next();
                        hosttypelist.add((String) hostRow.get("TYPE"));
                    }
                }
            }

            // Example: types [Linux, Unix] switch to SysLog, [Linux, Windows] keep EventLog, and
            // no hosts at all also keep EventLog because the list is empty.
            if (hosttypelist != null && hosttypelist.size() > 0 && !hosttypelist.contains("Windows")) {
                tableName = "SysLog";
            }
            jsonadvAlert = new JSONObject();
            Long time = new Date().getTime();

            String notifType = "any";

            switch (notificationType) {
                case 0: {
                    jsonadvAlert.put("notifstatus", false);
                    notifType = "all";
                    break;
                }
                case 1: {
                    jsonadvAlert.put("notifstatus", true);
                    notifType = "day";
                    break;
                }
                case 2: {
                    jsonadvAlert.put("notifstatus", true);
                    notifType = "week";
                    break;
                }
                case 3: {
                    jsonadvAlert.put("notifstatus", true);
                    notifType = "month";
                    break;
                }
                case 4: {
                    jsonadvAlert.put("notifstatus", true);
                    notifType = "custom";
                    jsonadvAlert.put("notifdays", days);
                    jsonadvAlert.put("notifhours", hours);
                    jsonadvAlert.put("notifminutes", minutes);
                    break;
                }
            }

            jsonadvAlert.put("profiletime", time);
            jsonadvAlert.put("notiftimertype", notifType);
            // An unmatched timeRange leaves triggerTime at its current value, which is 0 on a
            // fresh instance. Custom start and end hours are parsed only for triggerTime 3 and
            // must then be numeric strings.
            if (isTimeRange) {
                for (int i = 0; i < timerangeConstants.length; i++) {
                    if (timeRange.equalsIgnoreCase(timerangeConstants[i])) {
                        triggerTime = i + 1;
                    }
                }
                if (triggerTime == 3) {
                    customHourStart = Integer.parseInt(alertDetails.optString("customHourStart", null));
                    customHourEnd = Integer.parseInt(alertDetails.optString("customHourEnd", null));
                }
            } else {
                triggerTime = 0;
            }

            boolean status = false;

            // Validation runs whenever criteria or a non-empty customCriteria is present, and
            // customCriteria wins when both exist. AlertUtil.isValidPatternToCompile records its
            // verdict and the failing field in patternField; a missing isValid counts as valid. On
            // failure, status 5201 is set with %fieldName% replaced by the failing key, and the
            // same code is thrown so the caller stops.
            if (alertDetails.has("criteria") || (customCriteria != null && !customCriteria.isEmpty())) {
                JSONObject criteriaObject = null;

                if (customCriteria != null && !customCriteria.isEmpty()) {
                    criteriaObject = new JSONObject(customCriteria);
                } else {
                    criteriaObject = new JSONObject(alertDetails.optString("criteria", null));
                }
                JSONObject patternField = new JSONObject();

                AlertUtil.isValidPatternToCompile(criteriaObject, patternField, "key", ProductBundle.getInstance());
                if (patternField.optBoolean("isValid", true)) {
                    //All are Valid pattern, No need to show the message to user.
                } else {
                    //One of the pattern not valid, so show the message to the user.
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(5201));
                    String statusMsg = ProductBundle.getInstance().getString(locale, responseBuilder.getResponseJson().optString("STATUS_MSG", null));
                    responseBuilder.setCustomStatusMsg(statusMsg.replaceFirst("%fieldName%", patternField.optString("key", null)));
                    throw BaseStatusCode.getBaseStatusCode(5201);
                }
            }
            // Only mTCall "saveAlertProfile" creates a profile, after checkBeforeSave rejects a
            // name already used by another profile or a correlation rule (status 7938); any other
            // mTCall value edits the profile named by notifid.
            if (reqJsonObject.optString("mTCall", null).equals("saveAlertProfile")) {
                if (checkBeforeSave(name, locale)) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7938));
                    return;
                }
                status = addAlert(alertDetails, userId);
            } else {
                status = editAlert(alertDetails, userId, isAdmin);
            }

            JSONObject returnObject = new JSONObject();
            returnObject.put("status", status);
            responseBuilder.setResponse(returnObject);
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixes the profile TYPE from selectedAlert and the profile flags, builds a complete
     * DataObject with addDataObject and persists it. Then it registers the profile's timer and
     * custom settings with NotificationManager under the NOTIFID generated for the new row. Any
     * exception, including a lookup failure, is printed and turns into false.
     */
    private boolean addAlert(JSONObject alertDetails, Long userID) throws BaseStatusCode {
        try {
            DataObject db = null;
            db = persistence.constructDataObject();
            // selectedAlert "1" gives TYPE 257, or -1005 for a UEBA log forwarder profile. Single
            // quotes in criteria are turned into double quotes, for example {'a':1} becomes
            // {"a":1}, although addDataObject then replaces criteria with the report criteria for
            // the alertText impID.
            if (selectedAlert.equals("1")) {
                type = "257";
                if(isUEBALogForwarderProfile){
                    type = String.valueOf(-1005L);
                }
                criteria = alertDetails.optString("criteria", null);
                criteria = criteria.replaceAll("'", "\"");
                alertText = alertDetails.getJSONObject("alertText");
                logtypeApp = alertText.optString("logtype", null);
                hosttypeApp = alertText.optString("hosttype", null);
                db = addDataObject(db, selectedAlert, "Eventlog", userID);
                persistence.update(db);
                // The usage counter is bumped only for ordinary profiles built from alertText;
                // UEBA log forwarder profiles are not counted.
                if (!isUEBALogForwarderProfile) addMETrackerEntry(alertText);
            } else if (selectedAlert.equals("2")) {
                if(isAS400){
                    if(alertDetails.has("as400MessageID")){
                        this.messageID = alertDetails.optString("as400MessageID", null);
                    }
                    if(alertDetails.has("as400jobname")){
                        this.jobname = alertDetails.optString("as400jobname", null);
                    }
                    if(alertDetails.has("severityString")){
                        this.as400Severity = alertDetails.optString("severityString", null);
                    }
                    // Only non-blank contains/except values are kept, and they are joined as
                    // "contains|except": "foo" and "bar" give "foo|bar", an except value alone
                    // gives "|bar". editDataObject later splits on "|" and reads index 0 as the
                    // contains part and index 1 as the except part.
                    if(alertDetails.has("logMessageContains") && !alertDetails.optString("logMessageContains", null).trim().isEmpty()){
                        this.logMessageContains = alertDetails.optString("logMessageContains", null);
                    }
                    if(alertDetails.has("logMessageExcept") && !alertDetails.optString("logMessageExcept", null).trim().isEmpty()){
                        if(this.logMessageContains == null){
                            this.logMessageContains = "|"+alertDetails.optString("logMessageExcept", null);
                        } else{
                            this.logMessageContains = this.logMessageContains+"|"+alertDetails.optString("logMessageExcept", null);
                        }
                    }
                    if(alertDetails.has("logMessageSource")){
                        this.logMessageSource = alertDetails.optString("logMessageSource", null);
                    }
                    if(alertDetails.has("logMessageUser")){
                        this.logMessageUser = alertDetails.optString("logMessageUser", null);
                    }
                    if(alertDetails.has("excludeEvents")){
                        this.excludeEventIds = alertDetails.optString("excludeEvents", null);
                    }
                    type = "-1";
                    db = addDataObject(db, selectedAlert, "Eventlog", userID);
                    persistence.update(db);
                }
                else{
                    type = String.valueOf(1L);
                    alertText = alertDetails.getJSONObject("alertText");
                    // Adds the compliance policy's layout name to alertText before it is saved as
                    // the JSONAlertTxtVal expression, so the stored text carries the resolved name
                    // next to complianceID.
                    alertText.put("complianceName", ComplianceUtil.getPolicyDetail(alertText.optString("complianceID", null), "CompliancePolicy", "POLICY_ID", "ADSLayout", "LAYOUT_NAME"));
                    impIds = alertText.getJSONArray("impIdList");
                    db = addDataObject(db, selectedAlert, "Eventlog", userID);
                    persistence.update(db);
                }
            } else {
                // The type is chosen by precedence: -1 by default, 256 for FIM, -1006 for sigma,
                // and -1005 for a UEBA log forwarder last, so the last flag that is set wins.
                type = "-1";
                if(isFim){
                    type = "256";
                }
                if(isSigma){
                    type = String.valueOf(-1006L);
                    sigmaLogTypes = alertDetails.optString("sigmaLogTypes", null);
                    sigmaRuleName = alertDetails.optString("selectedReport", null);
                    sigmaCriteria = alertDetails.optString("sigmaCriteria");
                    // The length is checked against the column limit read in the static block;
                    // text longer than that raises status 1002008 with the unsupported-length
                    // message key instead of being saved.
                    if(sigmaCriteria.length()>sigmaCriteriaMaxLength){
                        throw BaseStatusCode.getBaseStatusCode(1002008, "itsf.alert.sigma.unsupported_criteria_length_exceeded");
                    }
                }
                if(isUEBALogForwarderProfile){
                    type = String.valueOf(-1005L);
                }
                db = addDataObject(db, selectedAlert, "Eventlog", userID);
                persistence.update(db);
            }

            // The NotificationType row's NOTIFID is read only after persistence.update, which is
            // when the stored id is available; getExpId then finds the EXP_ID of the
            // JSONNotifTimer expression for the scheduler.
            Row r = db.getRow("NotificationType");
            Long notifId = (Long) r.get("NOTIFID");
            Long expid = getExpId(db);

            IncidentToolConstants.getInstance().refreshToolSettings();
            NotificationManager.getInstance().addProfile(notifId, expid, jsonadvAlert);
            NotificationManager.getInstance().addCustomAlertProfile(db, r);
            // The new NOTIFID is written back into alertDetails, and the sigma file handler is
            // called for every type with saveFileLocation, which is an empty string when the key
            // is absent.
            alertDetails.put("notifid", notifId);
            new SigmaAlertDataHandler().saveSigmaPermanentFile(alertDetails.optString("saveFileLocation"), notifId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the stored profile, rejects users who may not change it, recomputes TYPE and criteria
     * from the request much as addAlert does, then rewrites the DataObject with editDataObject and
     * persists it. The stored NOTIFNAME replaces the name parsed by saveAlert, so an edit keeps
     * the profile's existing name. It returns false on a failed ownership check or any exception.
     */
    private boolean editAlert(JSONObject alertDetails, Long userId, boolean isAdmin) {
        persistence = PersistenceDBUtil.getPersistence();
        boolean status = false;
        try {
            notifid = Long.parseLong(alertDetails.optString("notifid", null));
            DataObject db = AlertUtil.getDOForProfileID(notifid);
            Row typeRow = db.getRow("NotificationType");
            this.name = (String) typeRow.get("NOTIFNAME");
            if (!AlertUtil.validateProfiles(notifid, userId, isAdmin)) return false;

            Long expid = null;
            ArrayList<Long> dbHosts = new ArrayList<>();
            Iterator iterator;

            for (iterator = db.getRows("HostNotification"); iterator.hasNext(); ) {
                Row hRow = (Row) iterator.next();
                dbHosts.add((Long) hRow.get("HOSTID"));
            }

            for (iterator = db.getRows("HostGroupNotification"); iterator.hasNext(); ) {
                Row hRow = (Row) iterator.next();
                ArrayList hosts = AlertUtil.getHostIDs((Long) hRow.get("GROUPID"));
                for (Iterator iterator1 = hosts.iterator(); iterator1.hasNext(); ) {
                    dbHosts.add((Long) iterator1.next());
                }
            }

            if (selectedAlert.equals("1")) {
                type = "257";
                if(isUEBALogForwarderProfile){
                    type = String.valueOf(-1005L);
                }
                alertText = alertDetails.getJSONObject("alertText");
                criteria = alertDetails.optString("criteria", null);
                criteria = criteria.replaceAll("'", "\"");
                // When alertText carries an impID, the criteria sent by the client is replaced by
                // the criteria stored for that report; optString with a null default yields null
                // only when impID is absent.
                String impID = alertText.optString("impID", null);
                if (impID != null) {
                    criteria = AlertUtil.getAlertCriteriaFromReports(impID);
                }

                alertText = alertDetails.getJSONObject("alertText");
                logtypeApp = alertText.optString("logtype", null);
                hosttypeApp = alertText.optString("hosttype", null);

            } else if (selectedAlert.equals("2")) {
                if (isAS400) {
                    type = "-1";
                    if(alertDetails.has("as400MessageID")){
                        this.messageID = alertDetails.optString("as400MessageID", null);
                    }
                    if(alertDetails.has("as400jobname")){
                        this.jobname = alertDetails.optString("as400jobname", null);
                    }
                    if(alertDetails.has("severityString")){
                        this.as400Severity = alertDetails.optString("severityString", null);
                    }
                    if(alertDetails.has("logMessageContains") && !alertDetails.optString("logMessageContains", null).trim().isEmpty()){
                        this.logMessageContains = alertDetails.optString("logMessageContains", null);
                    }
                    if(alertDetails.has("logMessageExcept") && !alertDetails.optString("logMessageExcept", null).trim().isEmpty()){
                        if(this.logMessageContains == null){
                            this.logMessageContains = "|"+alertDetails.optString("logMessageExcept", null);
                        } else{
                            this.logMessageContains = this.logMessageContains+"|"+alertDetails.optString("logMessageExcept", null);
                        }
                    }
                    if(alertDetails.has("logMessageSource")){
                        this.logMessageSource = alertDetails.optString("logMessageSource", null);
                    }
                    if(alertDetails.has("logMessageUser")){
                        this.logMessageUser = alertDetails.optString("logMessageUser", null);
                    }
                    if(alertDetails.has("excludeEvents")){
                        this.excludeEventIds = alertDetails.optString("excludeEvents", null);
                    }
                }
                else{
                    type = String.valueOf(1L);
                    alertText = alertDetails.getJSONObject("alertText");
                    alertText.put("complianceName", ComplianceUtil.getPolicyDetail(alertText.optString("complianceID", null), "CompliancePolicy", "POLICY_ID", "ADSLayout", "LAYOUT_NAME"));
                    impIds = alertText.getJSONArray("impIdList");
                }
            } else {
                type = "-1";
                if(isFim){
                    type = "256";
                }
                // For types other than "1" and "2", criteria is taken from customCriteria;
                // editDataObject's generic branch stores it as the JSONAlertCrit value when it is
                // non-empty.
                criteria = alertDetails.has("customCriteria") ? alertDetails.optString("customCriteria", null):"";
                if(isSigma){
                    type = String.valueOf(-1006L);
                    sigmaRuleName = alertDetails.optString("selectedReport", null);
                    sigmaCriteria = alertDetails.optString("sigmaCriteria");
                    sigmaLogTypes = alertDetails.optString("sigmaLogTypes", null);
                    if(sigmaCriteria.length()>sigmaCriteriaMaxLength){
                        throw BaseStatusCode.getBaseStatusCode(1002008, "itsf.alert.sigma.unsupported_criteria_length_exceeded");
                    }
                }
            }

            // Uses the tableName field, which saveAlert set to EventLog or SysLog from the
            // selected hosts. editDataObject already persists the DataObject once inside
            // editHostGroup; this update writes the remaining changes.
            db = editDataObject(db, tableName);
            persistence.update(db);

            expid = getExpId(db);

            IncidentToolConstants.getInstance().refreshToolSettings();
            // updateProfile receives the same timer JSON written to JSONNotifTimer.
            // IS_SMART_THRESHOLD_REINIT is passed through to addCustomAlertProfile, and it
            // defaults to false when the request omits it.
            NotificationManager.getInstance().updateProfile(notifid, expid, jsonadvAlert);
            JSONObject additionDetails = new JSONObject();
            additionDetails.put("IS_SMART_THRESHOLD_REINIT", alertDetails.optBoolean("IS_SMART_THRESHOLD_REINIT"));
            NotificationManager.getInstance().addCustomAlertProfile(db, db.getRow("NotificationType"), additionDetails);
            status = true;
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rewrites a loaded profile's DataObject. First exactly one branch updates the criteria
     * expressions, chosen in this order: TYPE 257 or -1005, TYPE 1, default threat, correlation,
     * default alert profile, TYPE -1006, any other TYPE with non-empty criteria, and last a
     * rebuild of column-based expressions. Then common steps refresh the timer expression,
     * excluded event ids, the NotificationType columns, host and group links, mail/SMS
     * configuration, workflow rows and the format message. The flag checks come before the sigma
     * check, so a default or correlation profile never reaches the sigma branch.
     */
    private DataObject editDataObject(DataObject db, String tableName) throws Exception {
        Row lcRow = db.getRow("LACriteria");
        Iterator iter = null;
        boolean isLAExpUpdated = false;
        if (type.equalsIgnoreCase(String.valueOf(257L)) || type.equals(String.valueOf(-1005L))) {
            // The criteria and alert-text expressions are only updated when they already exist,
            // but JSONAlertCritCustom is created and linked to CRIT_ID with MATCH_ALL true when
            // missing, so older profiles gain a custom criteria row on their first edit.
            Row jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertCrit", QueryConstants.EQUAL));
            if (jsonStrRow != null) {
                jsonStrRow.set("VALUE", criteria);
                db.updateRow(jsonStrRow);
            }

            jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertCritCustom", QueryConstants.EQUAL));
            if (jsonStrRow != null) {
                jsonStrRow.set("VALUE", customCriteria);
                db.updateRow(jsonStrRow);
            } else {
                jsonStrRow = new Row("LAExpression");
                jsonStrRow.set("TABLE_NAME", tableName);
                jsonStrRow.set("COLUMN_NAME", "JSONAlertCritCustom");
                jsonStrRow.set("COMPARATOR", "=");
                jsonStrRow.set("VALUE", customCriteria);
                db.addRow(jsonStrRow);

                Row row2 = new Row("LACriteria2Expressions");
                row2.set("CRIT_ID", lcRow.get("CRIT_ID"));
                row2.set("EXP_ID", jsonStrRow.get("EXP_ID"));
                row2.set("MATCH_ALL", Boolean.valueOf(true));
                db.addRow(row2);
            }

            jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertTxtVal", QueryConstants.EQUAL));
            if (jsonStrRow != null) {
                jsonStrRow.set("VALUE", alertText);
                db.updateRow(jsonStrRow);
            }

            // Only for application hosts: the log type is mapped to a format id through DbUtil,
            // and an existing JSONAlertFormat row is overwritten with it.
            if (hosttypeApp != null && "app".equals(hosttypeApp)) {
                Long formatId = DbUtil.get_instance().getFormatId(logtypeApp);
                jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertFormat", QueryConstants.EQUAL));
                if (jsonStrRow != null) {
                    jsonStrRow.set("VALUE", formatId.toString());
                    db.updateRow(jsonStrRow);
                }
            }
        } else if (type.equalsIgnoreCase(String.valueOf(1L))) {
            // Every JSONAlertCrit row is removed first, so the lookup that follows finds none and
            // one new JSONAlertCrit row is added per impIds entry, each holding that report's
            // criteria. This keeps the stored rows matching the current report list rather than
            // merging with old ones.
            db.deleteRows("LAExpression", new Criteria(new Column("LAExpression", "COLUMN_NAME"), "JSONAlertCrit", QueryConstants.EQUAL));
            Row jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertCrit", QueryConstants.EQUAL));
            if (jsonStrRow == null) {
                for (int i = 0; i < impIds.length(); i++) {
                    criteria = AlertUtil.getAlertCriteriaFromReports(String.valueOf(impIds.get(i)));
                    addToExpressionTables(db, lcRow.get("CRIT_ID"), "JSONAlertCrit", "=", criteria, true, tableName);
                }
            }

            jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertTxtVal", QueryConstants.EQUAL));
            if (jsonStrRow != null) {
                jsonStrRow.set("VALUE", alertText);
                db.updateRow(jsonStrRow);
            }
        } else if (isDefaultThreat) {
            Row defThreatRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "EnableHostsStatus", QueryConstants.EQUAL));
            if (defThreatRow != null) {
                defThreatRow.set("VALUE", Boolean.valueOf(addHostsDefThreatStatus));
                db.updateRow(defThreatRow);
            }
        } else if(isCorrelationThreat) {
            type = "-1002";
        } else if (isDefaultAlertProfile) {
            type = String.valueOf(DEFAULT_ALERT_PROFILE);
        } else if (type.equals(String.valueOf(-1006L))) {
            // Sigma profiles update their four stored values (custom criteria, rule name, log
            // types and criteria text) only where a row already exists; no rows are added here.
            Row jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertCritCustom", QueryConstants.EQUAL));
            if (jsonStrRow != null) {
                jsonStrRow.set("VALUE", customCriteria);
                db.updateRow(jsonStrRow);
            }

            jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "SigmaRuleName", QueryConstants.EQUAL));
            if (jsonStrRow != null) {
                jsonStrRow.set("VALUE", sigmaRuleName);
                db.updateRow(jsonStrRow);
            }

            jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "sigmaLogTypes", QueryConstants.EQUAL));
            if (jsonStrRow != null) {
                jsonStrRow.set("VALUE", sigmaLogTypes);
                db.updateRow(jsonStrRow);
            }

            jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "SigmaCriteria", QueryConstants.EQUAL));
            if (jsonStrRow != null) {
                jsonStrRow.set("VALUE", sigmaCriteria);
                db.updateRow(jsonStrRow);
            }
        }  else if (!type.equals("257") && criteria != null && !criteria.isEmpty()) {
            Row jsonStrRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertCrit", QueryConstants.EQUAL));
            if (jsonStrRow != null) {
                jsonStrRow.set("VALUE", criteria);
                db.updateRow(jsonStrRow);
            } else {
                iter = db.getRows("LAExpression");
                while (iter.hasNext()) {
                    Row rem = (Row) iter.next();
                    iter.remove();
                }
                jsonStrRow = new Row("LAExpression");
                jsonStrRow.set("TABLE_NAME", tableName);
                jsonStrRow.set("COLUMN_NAME", "JSONAlertCrit");
                jsonStrRow.set("COMPARATOR", "=");
                jsonStrRow.set("VALUE", criteria);
                db.addRow(jsonStrRow);

                Row row2 = new Row("LACriteria2Expressions");
                row2.set("CRIT_ID", lcRow.get("CRIT_ID"));
                row2.set("EXP_ID", jsonStrRow.get("EXP_ID"));
                row2.set("MATCH_ALL", Boolean.valueOf(true));
                db.addRow(row2);
            }
        }  else {
            iter = db.getRows("LAExpression");
            int count = db.size("LAExpression");
            if (isSeverity && severityString != null) {
                String[] sev = severityString.split(",");
                int i = 0;
                for (i = 0; i < sev.length; i++) {
                    if (iter.hasNext()) {
                        Row expRow = (Row) iter.next();
                        expRow.set("TABLE_NAME", tableName);
                        expRow.set("COLUMN_NAME", "SEVERITY");
                        expRow.set("COMPARATOR", "=");
                        expRow.set("VALUE", sev[i].trim());
                        db.updateRow(expRow);
                        Row c2eRow = new Row("LACriteria2Expressions");
                        c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
                        c2eRow.set("EXP_ID", expRow.get("EXP_ID"));
                        c2eRow.set("MATCH_ALL", sev.length < count ? (i < sev.length - 1 ? Boolean.valueOf(false) : Boolean.valueOf(true)) : Boolean.valueOf(false));
                        db.updateRow(c2eRow);
                    } else {
                        Row expRow = new Row("LAExpression");
                        expRow.set("TABLE_NAME", tableName);
                        expRow.set("COLUMN_NAME", "SEVERITY");
                        expRow.set("COMPARATOR", "=");
                        expRow.set("VALUE", sev[i].trim());
                        db.addRow(expRow);
                        Row c2eRow = new Row("LACriteria2Expressions");
                        c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
                        c2eRow.set("EXP_ID", expRow.get("EXP_ID"));
                        c2eRow.set("MATCH_ALL", i < sev.length - 1 ? Boolean.valueOf(false) : Boolean.valueOf(true));
                        db.addRow(c2eRow);
                    }
                }
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    iter.remove();
                }
                isLAExpUpdated = true;
            } else if (this.eventids != null) {
                Row expRow = (Row) iter.next();
                expRow.set("TABLE_NAME", tableName);
                expRow.set("COLUMN_NAME", "EVENTID");
                expRow.set("COMPARATOR", "=");
                expRow.set("VALUE", eventids);
                db.updateRow(expRow);
                isLAExpUpdated = true;
            }
            String notifType = db.getFirstRow("NotificationType").get("TYPE").toString();
            ArrayList<String> columnNames = new ArrayList<>();
            for (Iterator<Row> it1 = db.getRows("LAExpression"); it1.hasNext(); ) {
                Row r = it1.next();
                columnNames.add(r.get("COLUMN_NAME").toString());
            }
            // Converts legacy column expressions into one JSON criteria array when selectedAlert
            // is "3", the stored TYPE is not in excludedNotifType and no expression is named
            // "jsonCritArr". SEVERITY, EVENTID, SOURCE and USERNAME become condi 1, EXCLUDEEVENTID
            // condi 2 with type 101, and MESSAGE is split on "|". For example "fail|timeout" gives
            // timeout with condi 9 and fail with condi 4, "|bar" gives only bar with condi 9, and
            // "foo|" gives foo with condi 4 because split drops the trailing empty part.
            if (selectedAlert.equals("3") && !(excludedNotifType.contains(notifType)) && columnNames != null && !columnNames.contains("jsonCritArr")) {
                JSONArray jsonCritArr = new JSONArray();
                Iterator it;
                for (it = db.getRows("LAExpression"); it.hasNext(); ) {
                    Row r = (Row) it.next();
                    String columnName = r.get("COLUMN_NAME").toString();
                    String value = r.get("VALUE").toString();
                    if (columnName.equals("SEVERITY") || columnName.equals("EVENTID") || columnName.equals("SOURCE") || columnName.equals("USERNAME")) {
                        int critType = columnName.equalsIgnoreCase("EVENTID") ? 101 : getCriteriaType(value);
                        jsonCritArr.put(prepareJSONObject(columnName, value, 1, critType));
                    }
                    if (columnName.equals("EXCLUDEEVENTID")) {
                        jsonCritArr.put(prepareJSONObject(columnName, value, 2, 101));
                    }
                    if (columnName.equals("MESSAGE")) {
                        String[] arr = value.split("\\|");
                        if (arr.length == 1) {
                            jsonCritArr.put(prepareJSONObject(columnName, arr[0], 4, getCriteriaType(arr[0])));
                        } else {
                            jsonCritArr.put(prepareJSONObject(columnName, arr[1], 9, getCriteriaType(arr[1])));
                            if (!arr[0].trim().isEmpty()) {
                                jsonCritArr.put(prepareJSONObject(columnName, arr[0], 4, getCriteriaType(arr[0])));
                            }
                        }
                    }
                }
                try {
                    // All expression and link rows are dropped and replaced by one JSONAlertCrit
                    // expression holding
                    // {"isArr":true,"crit":[...],"logic":111,"sameGroup":false}. The profile then
                    // becomes TYPE -1 and loses its AS400 flag, so its AS400-only expressions are
                    // removed further down.
                    db.deleteRows("LAExpression", (Criteria) null);
                    db.deleteRows("LACriteria2Expressions", (Criteria) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JSONObject job = new JSONObject();
                job.put("isArr", true);
                job.put("crit", jsonCritArr);
                job.put("logic", 111);
                job.put("sameGroup", false);
                Row ex = new Row("LAExpression");
                ex.set("TABLE_NAME", tableName);
                ex.set("COLUMN_NAME", "JSONAlertCrit");
                ex.set("COMPARATOR", "=");
                ex.set("VALUE", job);
                db.addRow(ex);
                Row c2E = new Row("LACriteria2Expressions");
                c2E.set("CRIT_ID", lcRow.get("CRIT_ID"));
                c2E.set("EXP_ID", ex.get("EXP_ID"));
                c2E.set("MATCH_ALL", Boolean.valueOf(true));
                db.addRow(c2E);
                this.type = "-1";
                this.isAS400 = false;
            } else {
                try {
                    // When no conversion applies, every expression and link row is dropped. The
                    // blocks that follow re-add only the values present in the current request, so
                    // this branch rebuilds the criteria from scratch.
                    db.deleteRows("LAExpression", (Criteria) null);
                    db.deleteRows("LACriteria2Expressions", (Criteria) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // From here isLAExpUpdated is true, so the MESSAGE, SOURCE and USERNAME blocks below
            // each add a new expression and link row rather than taking the reuse-first-row path.
            isLAExpUpdated = true;

            // logMessageContains holds the "contains|except" string built in addAlert or editAlert
            // and is stored whole as one MESSAGE expression.
            if (this.logMessageContains != null && logMessageContains.length() != 0) {
                Row expRow2 = null;
                Row c2eRow2 = null;
                if (isLAExpUpdated) {
                    expRow2 = new Row("LAExpression");
                    expRow2.set("TABLE_NAME", tableName);
                    expRow2.set("COLUMN_NAME", "MESSAGE");
                    expRow2.set("COMPARATOR", "=");
                    expRow2.set("VALUE", logMessageContains);
                    db.addRow(expRow2);
                    c2eRow2 = new Row("LACriteria2Expressions");
                    c2eRow2.set("CRIT_ID", lcRow.get("CRIT_ID"));
                    c2eRow2.set("EXP_ID", expRow2.get("EXP_ID"));
                    c2eRow2.set("MATCH_ALL", Boolean.valueOf(true));
                    db.addRow(c2eRow2);
                } else {
                    iter = db.getRows("LAExpression");
                    expRow2 = (Row) iter.next();
                    expRow2.set("COLUMN_NAME", "MESSAGE");
                    expRow2.set("COMPARATOR", "=");
                    expRow2.set("VALUE", logMessageContains);
                    db.updateRow(expRow2);
                    c2eRow2 = db.getRow("LACriteria2Expressions");
                    c2eRow2.set("CRIT_ID", lcRow.get("CRIT_ID"));
                    c2eRow2.set("EXP_ID", expRow2.get("EXP_ID"));
                    c2eRow2.set("MATCH_ALL", Boolean.valueOf(true));
                    db.updateRow(c2eRow2);
                    while (iter.hasNext()) {
                        expRow2 = (Row) iter.next();
                        iter.remove();
                    }
                }
                isLAExpUpdated = true;
            }

            if (this.logMessageSource != null && logMessageSource.length() != 0) {
                Row expRow4 = null;
                Row c2eRow4 = null;
                if (!isLAExpUpdated) {
                    iter = db.getRows("LAExpression");
                    expRow4 = (Row) iter.next();
                    expRow4.set("TABLE_NAME", tableName);
                    expRow4.set("COLUMN_NAME", "SOURCE");
                    expRow4.set("COMPARATOR", "=");
                    expRow4.set("VALUE", logMessageSource);
                    db.updateRow(expRow4);
                    c2eRow4 = db.getRow("LACriteria2Expressions");
                    c2eRow4.set("CRIT_ID", lcRow.get("CRIT_ID"));
                    c2eRow4.set("EXP_ID", expRow4.get("EXP_ID"));
                    c2eRow4.set("MATCH_ALL", Boolean.valueOf(true));
                    db.updateRow(c2eRow4);
                    while (iter.hasNext()) {
                        expRow4 = (Row) iter.next();
                        iter.remove();
                    }
                } else {
                    expRow4 = new Row("LAExpression");
                    expRow4.set("TABLE_NAME", tableName);
                    expRow4.set("COLUMN_NAME", "SOURCE");
                    expRow4.set("COMPARATOR", "=");
                    expRow4.set("VALUE", logMessageSource);
                    db.addRow(expRow4);
                    c2eRow4 = new Row("LACriteria2Expressions");
                    c2eRow4.set("CRIT_ID", lcRow.get("CRIT_ID"));
                    c2eRow4.set("EXP_ID", expRow4.get("EXP_ID"));
                    c2eRow4.set("MATCH_ALL", Boolean.valueOf(true));
                    db.addRow(c2eRow4);
                }
                isLAExpUpdated = true;
            }

            if (this.logMessageUser != null && logMessageUser.length() != 0) {
                Row expRow7 = null;
                Row c2eRow7 = null;
                if (!isLAExpUpdated) {
                    iter = db.getRows("LAExpression");
                    expRow7 = (Row) iter.next();
                    expRow7.set("TABLE_NAME", tableName);
                    expRow7.set("COLUMN_NAME", "USERNAME");
                    expRow7.set("COMPARATOR", "=");
                    expRow7.set("VALUE", logMessageUser);
                    db.updateRow(expRow7);
                    c2eRow7 = db.getRow("LACriteria2Expressions");
                    c2eRow7.set("CRIT_ID", lcRow.get("CRIT_ID"));
                    c2eRow7.set("EXP_ID", expRow7.get("EXP_ID"));
                    c2eRow7.set("MATCH_ALL", Boolean.valueOf(true));
                    db.updateRow(c2eRow7);
                    while (iter.hasNext()) {
                        expRow7 = (Row) iter.next();
                        iter.remove();
                    }
                } else {
                    expRow7 = new Row("LAExpression");
                    expRow7.set("TABLE_NAME", tableName);
                    expRow7.set("COLUMN_NAME", "USERNAME");
                    expRow7.set("COMPARATOR", "=");
                    expRow7.set("VALUE", logMessageUser);
                    db.addRow(expRow7);
                    c2eRow7 = new Row("LACriteria2Expressions");
                    c2eRow7.set("CRIT_ID", lcRow.get("CRIT_ID"));
                    c2eRow7.set("EXP_ID", expRow7.get("EXP_ID"));
                    c2eRow7.set("MATCH_ALL", Boolean.valueOf(true));
                    db.addRow(c2eRow7);
                }
                isLAExpUpdated = true;
            }

            // With excluded event ids a new EXCLUDEEVENTID expression and link are added; without
            // them any existing EXCLUDEEVENTID row is deleted so the exclusion no longer applies.
            if (this.excludeEventIds != null && excludeEventIds.length() != 0) {
                Row editeventidRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "EXCLUDEEVENTID", QueryConstants.EQUAL));
                editeventidRow = new Row("LAExpression");
                editeventidRow.set("TABLE_NAME", tableName);
                editeventidRow.set("COLUMN_NAME", "EXCLUDEEVENTID");
                editeventidRow.set("COMPARATOR", "=");
                editeventidRow.set("VALUE", excludeEventIds);
                db.addRow(editeventidRow);
                Row c2eRow = new Row("LACriteria2Expressions");
                c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
                c2eRow.set("EXP_ID", editeventidRow.get("EXP_ID"));
                c2eRow.set("MATCH_ALL", Boolean.valueOf(true));
                db.addRow(c2eRow);
            } else {
                Row editeventidRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "EXCLUDEEVENTID", QueryConstants.EQUAL));
                if (editeventidRow != null) {
                    db.deleteRow(editeventidRow);
                }

            }
            // AS400 severity, message id and job name each follow the same pattern: update the
            // existing row, add and link a new one when missing, or delete the row when the
            // request no longer carries a value. Severity is tested only for null, while message
            // id and job name must also be non-empty.
            if(as400Severity!=null){
                Row expRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "AS400SEVERITY", QueryConstants.EQUAL));
                if(expRow!=null){
                    expRow.set("VALUE", this.as400Severity);
                    db.updateRow(expRow);
                }else{
                    expRow = new Row("LAExpression");
                    expRow.set("TABLE_NAME", tableName);
                    expRow.set("COLUMN_NAME", "AS400SEVERITY");
                    expRow.set("COMPARATOR", "=");
                    expRow.set("VALUE", this.as400Severity);
                    db.addRow(expRow);
                    Row c2eRow = new Row("LACriteria2Expressions");
                    c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
                    c2eRow.set("EXP_ID", expRow.get("EXP_ID"));
                    c2eRow.set("MATCH_ALL", Boolean.valueOf(true));
                    db.addRow(c2eRow);
                }

            } else {
                Row expRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "AS400SEVERITY", QueryConstants.EQUAL));
                if(expRow!=null){
                    db.deleteRow(expRow);
                }
            }

            if(messageID!=null && messageID.length()!=0){
                Row expRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "MESSAGEID", QueryConstants.EQUAL));
                if(expRow!=null){
                    expRow.set("VALUE", this.messageID);
                    db.updateRow(expRow);
                }else{
                    expRow = new Row("LAExpression");
                    expRow.set("TABLE_NAME", tableName);
                    expRow.set("COLUMN_NAME", "MESSAGEID");
                    expRow.set("COMPARATOR", "=");
                    expRow.set("VALUE", this.messageID);
                    db.addRow(expRow);
                    Row c2eRow = new Row("LACriteria2Expressions");
                    c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
                    c2eRow.set("EXP_ID", expRow.get("EXP_ID"));
                    c2eRow.set("MATCH_ALL", Boolean.valueOf(true));
                    db.addRow(c2eRow);
                }

            } else {
                Row expRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "MESSAGEID", QueryConstants.EQUAL));
                if(expRow!=null){
                    db.deleteRow(expRow);
                }
            }

            if(jobname!=null && jobname.length()!=0){
                Row expRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JOBNAME", QueryConstants.EQUAL));
                if(expRow!=null){
                    expRow.set("VALUE", this.jobname);
                    db.updateRow(expRow);
                }else{
                    expRow = new Row("LAExpression");
                    expRow.set("TABLE_NAME", tableName);
                    expRow.set("COLUMN_NAME", "JOBNAME");
                    expRow.set("COMPARATOR", "=");
                    expRow.set("VALUE", this.jobname);
                    db.addRow(expRow);
                    Row c2eRow = new Row("LACriteria2Expressions");
                    c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
                    c2eRow.set("EXP_ID", expRow.get("EXP_ID"));
                    c2eRow.set("MATCH_ALL", Boolean.valueOf(true));
                    db.addRow(c2eRow);
                }

            } else {
                Row expRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JOBNAME", QueryConstants.EQUAL));
                if(expRow!=null){
                    db.deleteRow(expRow);
                }
            }
        }

        // Keeps exactly one JSONNotifTimer expression holding the timer JSON from saveAlert: it is
        // added and linked if the branches above removed it or it never existed, otherwise its
        // value is replaced.
        if (jsonadvAlert != null) {
            Row alertRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONNotifTimer", QueryConstants.EQUAL));
            if (alertRow == null) {
                Row expalertRow = new Row("LAExpression");
                expalertRow.set("TABLE_NAME", tableName);
                expalertRow.set("COLUMN_NAME", "JSONNotifTimer");
                expalertRow.set("COMPARATOR", "=");
                expalertRow.set("VALUE", jsonadvAlert.toString());
                db.addRow(expalertRow);
                Row c2ealertRow = new Row("LACriteria2Expressions");
                c2ealertRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
                c2ealertRow.set("EXP_ID", expalertRow.get("EXP_ID"));
                c2ealertRow.set("MATCH_ALL", Boolean.valueOf(true));
                db.addRow(c2ealertRow);
            } else {
                alertRow.set("VALUE", jsonadvAlert.toString());
                db.updateRow(alertRow);
            }
        }

        // Ordinary profiles, meaning not default threat, correlation or default alert profile, get
        // their EXCLUDEEVENTID expression kept when ids were sent and removed when none were.
        if (!isDefaultThreat && !isCorrelationThreat && !isDefaultAlertProfile){
            if (excludeEventIds != null && excludeEventIds.length() != 0) {
                Row editeventidRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "EXCLUDEEVENTID", QueryConstants.EQUAL));
                if (editeventidRow != null) {
                    db.updateRow(editeventidRow);
                } else {
                    editeventidRow = new Row("LAExpression");
                    editeventidRow.set("TABLE_NAME", tableName);
                    editeventidRow.set("COLUMN_NAME", "EXCLUDEEVENTID");
                    editeventidRow.set("COMPARATOR", "=");
                    editeventidRow.set("VALUE", excludeEventIds);
                    db.addRow(editeventidRow);
                    Row c2eRow = new Row("LACriteria2Expressions");
                    c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
                    c2eRow.set("EXP_ID", editeventidRow.get("EXP_ID"));
                    c2eRow.set("MATCH_ALL", Boolean.valueOf(true));
                    db.addRow(c2eRow);
                }
            } else {
                Row editeventidRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "EXCLUDEEVENTID", QueryConstants.EQUAL));
                if (editeventidRow != null) {
                    db.deleteRow(editeventidRow);
                }
            }
        }

        // NOTIFID is set from CRIT_ID because a profile's LACriteria and NotificationType rows
        // share one id, as addDataObject establishes. Editing always sets STATUS to 1, so saving a
        // profile also enables it.
        Row ntRow = db.getRow("NotificationType");
        ntRow.set("NOTIFID", lcRow.get("CRIT_ID"));
        ntRow.set("NOTIFNAME", this.name);
        ntRow.set("CRITICALITY", this.criticality);
        ntRow.set("TRIGGERTIME", this.triggerTime);
        // The custom window is stored as "start,end", for example hours 9 and 17 become "9,17"; it
        // is updated in place or added and linked to CRIT_ID.
        if (this.triggerTime == 3) {
            Row customTriggerRow = db.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "CustomTriggerStartEnd", QueryConstants.EQUAL));
            if (customTriggerRow != null) {
                customTriggerRow.set("VALUE", customHourStart + "," + customHourEnd);
                db.updateRow(customTriggerRow);
            } else {
                addToExpressionTables(db, lcRow.get("CRIT_ID"), "CustomTriggerStartEnd", "=", customHourStart + "," + customHourEnd, true, tableName);
            }
        }
        ntRow.set("STATUS", Integer.valueOf(1));
         // TYPE and the threshold columns are written only for ordinary profiles. A threshold
         // profile with events "5" and period "10" gets NOOFOCCURRENCE 5 and NOTIFINTERVAL 600
         // seconds; a non-threshold profile is reset to 1 occurrence and interval 0.
         if(!(isDefaultThreat) && !isCorrelationThreat && !isDefaultAlertProfile){
            ntRow.set("TYPE", new Long(type));
                if (isThreshold) {
                    ntRow.set("NOOFOCCURRENCE", Integer.valueOf(this.occurance));
                    if (timeLimit.length() != 0) {
                        int timeInMinutes = (Integer.valueOf(timeLimit)).intValue();
                        int timeInSeconds = timeInMinutes * 60;
                        ntRow.set("NOTIFINTERVAL", timeInSeconds);
                    }
                } else {
                    ntRow.set("NOOFOCCURRENCE", Integer.valueOf(1));
                    ntRow.set("NOTIFINTERVAL", Integer.valueOf(0));
                }
        }
        db.updateRow(ntRow);

        // Host and group links are reconciled separately against the lists from the request;
        // editHostGroup also persists the DataObject, so everything above is written at that
        // point.
        ArrayList DOhostlist = new ArrayList();
        Iterator hIt = db.getRows("HostNotification");
        while (hIt.hasNext()) {
            Row hRow = (Row) hIt.next();
            DOhostlist.add(hRow.get("HOSTID"));
        }
        int UIhostlength = this.hostIds.size();
        int DOhostlength = DOhostlist.size();
        editHostGroup(db, "HostNotification", "HOSTID", UIhostlength, DOhostlength, this.hostIds, ntRow);


        ArrayList DOgrouplist = new ArrayList();
        Iterator hgIt = db.getRows("HostGroupNotification");
        while (hgIt.hasNext()) {
            Row hgRow = (Row) hgIt.next();
            DOgrouplist.add(hgRow.get("GROUPID"));
        }
        int UIgrouplength = this.groupIds.size();
        int DOgrouplength = DOgrouplist.size();
        editHostGroup(db, "HostGroupNotification", "GROUPID", UIgrouplength, DOgrouplength, this.groupIds, ntRow);

        Row nctRow = null;
        // Brings the mail/SMS rows in line with the chosen channels and records the choice in
        // NotfnConfigType as "MAIL,SMS", "MAIL", "SMS" or "POPUP". Channels no longer selected
        // have their rows deleted, and POPUP removes both. The outer test decides whether the
        // existing NotfnConfigType row is updated or a new one is added.
        if (db.containsTable("NotfnConfigType")) {
            nctRow = db.getRow("NotfnConfigType");
            if (isMail && isSms) {
                Row ncRow = null;
                Row ncRows = null;
                if (db.containsTable("NotfnConfiguration") && db.containsTable("NotfnConfigurationSms")) {
                    ncRow = db.getRow("NotfnConfiguration");
                    ncRows = db.getRow("NotfnConfigurationSms");
                    ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                    ncRow.set("MAILID", this.mailTo);
                    ncRow.set("MAIL_SUBJECT", this.mailSubject);
                    ncRow.set("MAIL_DESCRIPTION", this.mailNotes);
                    ncRow.set("MAIL_CONTENT", this.mailBody);
                    ncRow.set("MAIL_CONTENT_PLAIN", this.mailBodyPlain);
                    ncRows.set("NOTIFID", lcRow.get("CRIT_ID"));
                    ncRows.set("SMSID", this.number);
                    ncRows.set("SMS_DESCRIPTION", this.smsMessage);
                    db.updateRow(ncRow);
                    db.updateRow(ncRows);
                } else {
                    ncRow = new Row("NotfnConfiguration");
                    ncRows = new Row("NotfnConfigurationSms");
                    ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                    ncRow.set("MAILID", this.mailTo);
                    ncRow.set("MAIL_SUBJECT", this.mailSubject);
                    ncRow.set("MAIL_DESCRIPTION", this.mailNotes);
                    ncRow.set("MAIL_CONTENT", this.mailBody);
                    ncRow.set("MAIL_CONTENT_PLAIN", this.mailBodyPlain);
                    ncRows.set("NOTIFID", lcRow.get("CRIT_ID"));
                    ncRows.set("SMSID", this.number);
                    ncRows.set("SMS_DESCRIPTION", this.smsMessage);
                    // When the DataObject lacks either configuration table, any stored rows for
                    // this NOTIFID are deleted before fresh mail and SMS rows are added, so
                    // neither table ends up with two rows for one profile.
                    db.deleteRows("NotfnConfigurationSms", new Criteria(Column.getColumn("NotfnConfigurationSms", "NOTIFID"), new Long(String.valueOf(lcRow.get("CRIT_ID"))), QueryConstants.EQUAL));
                    db.deleteRows("NotfnConfiguration", new Criteria(Column.getColumn("NotfnConfiguration", "NOTIFID"), new Long(String.valueOf(lcRow.get("CRIT_ID"))), QueryConstants.EQUAL));
                    db.addRow(ncRow);
                    db.addRow(ncRows);
                }
                nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                nctRow.set("NOTIFTYPE", "MAIL,SMS");
                db.updateRow(nctRow);
            } else if (this.isMail) {
                Row ncRow = null;
                if (db.containsTable("NotfnConfiguration")) {
                    ncRow = db.getRow("NotfnConfiguration");
                    ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                    ncRow.set("MAILID", this.mailTo);
                    ncRow.set("MAIL_SUBJECT", this.mailSubject);
                    ncRow.set("MAIL_DESCRIPTION", this.mailNotes);
                    ncRow.set("MAIL_CONTENT", this.mailBody);
                    ncRow.set("MAIL_CONTENT_PLAIN", this.mailBodyPlain);
                    db.updateRow(ncRow);
                    if (db.containsTable("NotfnConfigurationSms")) {
                        db.deleteRows("NotfnConfigurationSms", new Criteria(Column.getColumn("NotfnConfigurationSms", "NOTIFID"), new Long(String.valueOf(lcRow.get("CRIT_ID"))), QueryConstants.EQUAL));
                    }
                } else {
                    ncRow = new Row("NotfnConfiguration");
                    ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                    ncRow.set("MAILID", this.mailTo);
                    ncRow.set("MAIL_SUBJECT", this.mailSubject);
                    ncRow.set("MAIL_DESCRIPTION", this.mailNotes);
                    ncRow.set("MAIL_CONTENT", this.mailBody);
                    ncRow.set("MAIL_CONTENT_PLAIN", this.mailBodyPlain);
                    db.addRow(ncRow);
                    if (db.containsTable("NotfnConfigurationSms")) {
                        db.deleteRows("NotfnConfigurationSms", new Criteria(Column.getColumn("NotfnConfigurationSms", "NOTIFID"), new Long(String.valueOf(lcRow.get("CRIT_ID"))), QueryConstants.EQUAL));
                    }
                }
                nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                nctRow.set("NOTIFTYPE", "MAIL");
                db.updateRow(nctRow);
            } else if (this.isSms) {
                Row ncRow = null;
                if (db.containsTable("NotfnConfigurationSms")) {
                    ncRow = db.getRow("NotfnConfigurationSms");
                    ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                    ncRow.set("SMSID", this.number);
                    ncRow.set("SMS_DESCRIPTION", this.smsMessage);
                    db.updateRow(ncRow);
                    if (db.containsTable("NotfnConfiguration")) {
                        db.deleteRows("NotfnConfiguration", new Criteria(Column.getColumn("NotfnConfiguration", "NOTIFID"), new Long(String.valueOf(lcRow.get("CRIT_ID"))), QueryConstants.EQUAL));
                    }
                } else {
                    ncRow = new Row("NotfnConfigurationSms");
                    ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                    ncRow.set("SMSID", this.number);
                    ncRow.set("SMS_DESCRIPTION", this.smsMessage);
                    db.addRow(ncRow);
                    if (db.containsTable("NotfnConfiguration")) {
                        db.deleteRows("NotfnConfiguration", new Criteria(Column.getColumn("NotfnConfiguration", "NOTIFID"), new Long(String.valueOf(lcRow.get("CRIT_ID"))), QueryConstants.EQUAL));
                    }
                }
                nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                nctRow.set("NOTIFTYPE", "SMS");
                db.updateRow(nctRow);
            } else {
                Row ncRow = null;
                Row ncRows = null;
                if (db.containsTable("NotfnConfiguration") && db.containsTable("NotfnConfigurationSms")) {
                    ncRow = db.getRow("NotfnConfiguration");
                    ncRows = db.getRow("NotfnConfigurationSms");
                    db.deleteRow(ncRow);
                    db.deleteRow(ncRows);
                }
                if (db.containsTable("NotfnConfiguration")) {
                    ncRow = db.getRow("NotfnConfiguration");
                    db.deleteRow(ncRow);
                }
                if (db.containsTable("NotfnConfigurationSms")) {
                    ncRows = db.getRow("NotfnConfigurationSms");
                    db.deleteRow(ncRows);
                }
                nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                nctRow.set("NOTIFTYPE", "POPUP");
                db.updateRow(nctRow);
            }
        } else {
            nctRow = new Row("NotfnConfigType");
            if (isMail && isSms) {
                Row ncRow = new Row("NotfnConfiguration");
                Row ncRows = new Row("NotfnConfigurationSms");
                ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                ncRow.set("MAILID", this.mailTo);
                ncRow.set("MAIL_SUBJECT", this.mailSubject);
                ncRow.set("MAIL_DESCRIPTION", this.mailNotes);
                ncRow.set("MAIL_CONTENT", this.mailBody);
                ncRow.set("MAIL_CONTENT_PLAIN", this.mailBodyPlain);
                ncRows.set("NOTIFID", lcRow.get("CRIT_ID"));
                ncRows.set("SMSID", this.number);
                ncRows.set("SMS_DESCRIPTION", this.smsMessage);
                db.addRow(ncRow);
                db.addRow(ncRows);
                nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                nctRow.set("NOTIFTYPE", "MAIL,SMS");
                db.addRow(nctRow);
            } else if (this.isMail) {
                Row ncRow = new Row("NotfnConfiguration");
                ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                ncRow.set("MAILID", this.mailTo);
                ncRow.set("MAIL_SUBJECT", this.mailSubject);
                ncRow.set("MAIL_DESCRIPTION", this.mailNotes);
                ncRow.set("MAIL_CONTENT", this.mailBody);
                ncRow.set("MAIL_CONTENT_PLAIN", this.mailBodyPlain);
                db.addRow(ncRow);
                if (db.containsTable("NotfnConfigurationSms")) {
                    db.deleteRows("NotfnConfigurationSms", new Criteria(Column.getColumn("NotfnConfigurationSms", "NOTIFID"), new Long(String.valueOf(lcRow.get("CRIT_ID"))), QueryConstants.EQUAL));
                }
                nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                nctRow.set("NOTIFTYPE", "MAIL");
                db.addRow(nctRow);
            } else if (this.isSms) {
                Row ncRow = new Row("NotfnConfigurationSms");
                ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                ncRow.set("SMSID", this.number);
                ncRow.set("SMS_DESCRIPTION", this.smsMessage);
                db.addRow(ncRow);
                if (db.containsTable("NotfnConfiguration")) {
                    db.deleteRows("NotfnConfiguration", new Criteria(Column.getColumn("NotfnConfiguration", "NOTIFID"), new Long(String.valueOf(lcRow.get("CRIT_ID"))), QueryConstants.EQUAL));
                }
                nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                nctRow.set("NOTIFTYPE", "SMS");
                db.addRow(nctRow);
            } else {
                Row ncRow = null;
                Row ncRows = null;
                if (db.containsTable("NotfnConfiguration") && db.containsTable("NotfnConfigurationSms")) {
                    ncRow = db.getRow("NotfnConfiguration");
                    ncRows = db.getRow("NotfnConfigurationSms");
                    db.deleteRow(ncRow);
                    db.deleteRow(ncRows);
                }
                if (db.containsTable("NotfnConfiguration")) {
                    ncRow = db.getRow("NotfnConfiguration");
                    db.deleteRow(ncRow);
                }
                if (db.containsTable("NotfnConfigurationSms")) {
                    ncRows = db.getRow("NotfnConfigurationSms");
                    db.deleteRow(ncRows);
                }
                nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                nctRow.set("NOTIFTYPE", "POPUP");
                db.addRow(nctRow);
            }
        }
        // A workflow request replaces the template and inputs through updateWorkflowDetails;
        // otherwise an existing ELAIncidentWFDetails row is removed so the profile no longer
        // starts a workflow.
        if (isWorkflow) {
            db = updateWorkflowDetails(db, new Long(String.valueOf(lcRow.get("CRIT_ID"))));
        } else if (db.containsTable("ELAIncidentWFDetails")) {
            Row wfRow = db.getRow("ELAIncidentWFDetails");
            db.deleteRow(wfRow);
        }

        updateAlertFormatMessage(db, this.formatMessage, lcRow.get("CRIT_ID"));

        return db;
    }

    /**
     * Each key of wfInput is a numeric data block id mapped to an array of input objects, and each
     * object becomes one ELAIncidentWFInputs row for this profile and templateId. For example
     * {"12":[{"ID":3,"VALUE":"x"}]} gives DATA_BLOCK_ID 12, INPUT_TYPE_ID 3 and ATTRIB_VALUE "x".
     * A non-numeric key throws NumberFormatException to the caller.
     */
    private DataObject updateIncidentWFInputs(DataObject db, JSONObject wfInput, Object notifid) throws Exception {
        Iterator<String> keys = wfInput.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray inputJsonArr = wfInput.getJSONArray(key);
            for (int i = 0; i < inputJsonArr.length(); i++) {
                JSONObject inputJson = inputJsonArr.getJSONObject(i);
                Row inputRow = new Row("ELAIncidentWFInputs");
                inputRow.set("NOTIFID", notifid);
                inputRow.set("INPUT_TYPE_ID", inputJson.get("ID"));
                inputRow.set("IM_WF_TEMPLATE_ID", templateId);
                inputRow.set("DATA_BLOCK_ID", Long.parseLong(key));
                // Webhook inputs are saved as webhook templates first, and the row stores the ID
                // read from the webhook details afterwards instead of the details themselves.
                // Other inputs store VALUE, with JSON object values turned into their string form.
                if (inputJson.has("WEBHOOK_DETAILS")) {
                    JSONObject response = new JSONObject();
                    JSONObject webhookDetails = inputJson.getJSONObject("WEBHOOK_DETAILS");
                    WebhookUtil.saveWebhookTemplate(webhookDetails, new JSONObject());
                    inputRow.set("ATTRIB_VALUE", webhookDetails.get("ID"));
                } else {
                    Object value = inputJson.get("VALUE");
                    if (value instanceof JSONObject) {
                        value = value.toString();
                    }
                    inputRow.set("ATTRIB_VALUE", value);
                }

                db.addRow(inputRow);
            }
        }
        return db;
    }

    /**
     * Builds one leaf entry of the JSON criteria array:
     * {"isArr":false,"key":key,"value":val,"condi":condition,"type":critType}. The condition and
     * type codes are set by the caller in editDataObject.
     */
    private static JSONObject prepareJSONObject(String key, String val, int condition, int critType) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("isArr", false);
            obj.put("key", key).put("value", val).put("condi", condition).put("type", critType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns 101 when the value parses as a long and 102 otherwise: "4625" gives 101, while
     * "admin", "" and null give 102 because parseLong throws NumberFormatException for each of
     * them.
     */
    private static int getCriteriaType(String val) {
        try {
            Long.parseLong(val);
            return 101;
        } catch (NumberFormatException nfe) {
            return 102;
        }
    }

    /**
     * Makes the link rows in rowname match list. If the DataObject has none, every listed id is
     * added; otherwise ids missing from the DataObject are added and stored ids no longer listed
     * are deleted. Ids are compared by long value. The method ends by persisting the whole
     * DataObject, so it requires persistence to be set.
     */
    private void editHostGroup(DataObject db, String rowname, String columnname, int uLength, int dataLength, ArrayList list, Row ntRow) throws Exception {
        if (dataLength == 0) {
            if (uLength > 0) {
                for (int i = 0; i < uLength; i++) {
                    Long UIId = (Long) list.get(i);
                    Row aRow = new Row(rowname);
                    aRow.set(columnname, UIId);
                    aRow.set("NOTIFID", ntRow.get("NOTIFID"));
                    db.addRow(aRow);
                }

            }
        } else {
            for (int i = 0; i < uLength; i++) {
                Long UIId = (Long) list.get(i);
                boolean addRow = true;
                Iterator aIt = db.getRows(rowname, new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifid, QueryConstants.EQUAL));
                while (aIt.hasNext()) {
                    Row rRow = (Row) aIt.next();
                    Long DOId = (Long) rRow.get(columnname);
                    if (UIId.longValue() == DOId.longValue()) {
                        addRow = false;
                    }
                }
                if (addRow == true) {
                    Row aRow = new Row(rowname);
                    aRow.set(columnname, UIId);
                    aRow.set("NOTIFID", ntRow.get("NOTIFID"));
                    db.addRow(aRow);
                }

            }
            Iterator dIt = db.getRows(rowname, new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifid, QueryConstants.EQUAL));
            while (dIt.hasNext()) {
                Row dRow = (Row) dIt.next();
                Long DOId = (Long) dRow.get(columnname);
                if (!list.contains(DOId)) {
                    db.deleteRow(dRow);
                }
            }
        }
        persistence.update(db);
    }

    /**
     * Returns true when profileName matches, ignoring case, a NotificationType name selected by
     * the TYPE criterion against DEFAULT_CORR_TYPE, or when a correlation rule with that name
     * exists. Names flagged ISRESOLVENEEDED are resource keys and are resolved in the server
     * locale before comparing. Any exception is printed and yields false, which lets the save go
     * ahead.
     */
    public static boolean checkBeforeSave(String profileName, Locale locale) {
        boolean result = false;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("NotificationType"));
            query.addSelectColumn(Column.getColumn("NotificationType", "*"));
            Criteria criteria = new Criteria(Column.getColumn("NotificationType", "TYPE"), Long.valueOf(DEFAULT_CORR_TYPE), 1);
            query.setCriteria(criteria);
            DataObject doo = PersistenceDBUtil.getPersistence().get(query);
            Iterator it = doo.getRows("NotificationType");
            boolean duplicateName = false;
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Boolean isResolveNeeded = (Boolean) r.get("ISRESOLVENEEDED");
                String notifName = (String) r.get("NOTIFNAME");
                if (isResolveNeeded != null && isResolveNeeded) {
                    notifName = ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(), notifName);
                }
                if (notifName.equalsIgnoreCase(profileName)) {
                    duplicateName = true;
                    break;
                }
            }
            if (duplicateName || CorrelationUtil.checkIfRuleAvailable(profileName, locale)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds every row of a new profile in the given DataObject without persisting it. The CRIT_ID
     * taken from the new LACriteria row is reused as NOTIFID and as the link key for every
     * expression, host, group, user, notification, workflow and format row, which is how the parts
     * of one profile stay tied together.
     */
    private DataObject addDataObject(DataObject db, String alertType, String tableName, Long userId) throws Exception {
        Row lcRow = new Row("LACriteria");
        lcRow.set("CRITERIA_NAME", name);
        db.addRow(lcRow);
        Object critId = lcRow.get("CRIT_ID");

        if (jsonadvAlert != null) {
            addToExpressionTables(db, critId, "JSONNotifTimer", "=", jsonadvAlert.toString(), true, tableName);
        }

        // Type-specific criteria: "1" stores the impID report's criteria, the custom criteria, the
        // alert text and, for app hosts, the format id; "2" without AS400 stores one criteria row
        // per impIds entry plus the alert text; "3" without sigma stores the custom criteria as
        // JSONAlertCrit. Other combinations add nothing here and rely on the rows added below.
        if (alertType.equals("1")) {
            criteria = AlertUtil.getAlertCriteriaFromReports(alertText.optString("impID", null));
            addToExpressionTables(db, critId, "JSONAlertCrit", "=", criteria, true, tableName);
            addToExpressionTables(db, critId, "JSONAlertCritCustom", "=", customCriteria, true, tableName);
            addToExpressionTables(db, critId, "JSONAlertTxtVal", "=", alertText.toString(), true, tableName);
            if (hosttypeApp != null && "app".equals(hosttypeApp)) {
                Long formatId = DbUtil.get_instance().getFormatId(logtypeApp);
                addToExpressionTables(db, critId, "JSONAlertFormat", "=", formatId.toString(), true, tableName);
            }
        } else if (alertType.equals("2") && !isAS400) {
            for (int i = 0; i < impIds.length(); i++) {
                criteria = AlertUtil.getAlertCriteriaFromReports(String.valueOf(impIds.get(i)));
                addToExpressionTables(db, critId, "JSONAlertCrit", "=", criteria, true, tableName);
            }
            addToExpressionTables(db, critId, "JSONAlertTxtVal", "=", alertText.toString(), true, tableName);
        } else if (alertType.equals("3") && !isSigma) {
            addToExpressionTables(db, critId, "JSONAlertCrit", "=", customCriteria, true, tableName);
        }

        // Sigma log types are converted to stored log type ids by the sigma-side AlertUtil, and
        // the criteria text, rule name and custom criteria are stored next to them.
        if(isSigma){
            addToExpressionTables(db, critId, "sigmaLogTypes","=", com.calvodex.itsf.common.alert.util.AlertUtil.getADSLogTypeIds(sigmaLogTypes),true, tableName);
            addToExpressionTables(db, critId, "SigmaCriteria","=",sigmaCriteria,true, tableName);
            addToExpressionTables(db, critId, "SigmaRuleName","=",sigmaRuleName,true, tableName);
            addToExpressionTables(db, critId, "JSONAlertCritCustom", "=", customCriteria, true, tableName);

        }

        // Each optional filter (source, message, user, AS400 severity, message id, job name,
        // excluded event ids) adds one expression and one MATCH_ALL link only when a value was
        // parsed, so a profile carries only the filters that were supplied.
        if(logMessageSource!=null && logMessageSource.length()!=0){
            Row expRow4 = new Row("LAExpression");
            expRow4.set("TABLE_NAME", tableName);
            expRow4.set("COLUMN_NAME", "SOURCE");
            expRow4.set("COMPARATOR", "=");
            expRow4.set("VALUE", logMessageSource);
            db.addRow(expRow4);
            Row c2eRow4 = new Row("LACriteria2Expressions");
            c2eRow4.set("CRIT_ID", lcRow.get("CRIT_ID"));
            c2eRow4.set("EXP_ID", expRow4.get("EXP_ID"));
            c2eRow4.set("MATCH_ALL", Boolean.valueOf(true));
            db.addRow(c2eRow4);
        }

        if(logMessageContains!=null && logMessageContains.length()!=0){
            Row expRow4 = new Row("LAExpression");
            expRow4.set("TABLE_NAME", tableName);
            expRow4.set("COLUMN_NAME", "MESSAGE");
            expRow4.set("COMPARATOR", "1");
            expRow4.set("VALUE", logMessageContains);
            db.addRow(expRow4);
            Row c2eRow4 = new Row("LACriteria2Expressions");
            c2eRow4.set("CRIT_ID", lcRow.get("CRIT_ID"));
            c2eRow4.set("EXP_ID", expRow4.get("EXP_ID"));
            c2eRow4.set("MATCH_ALL", Boolean.valueOf(true));
            db.addRow(c2eRow4);
        }

        if(logMessageUser!=null && logMessageUser.length()!=0){
            Row expRow7 = new Row("LAExpression");
            expRow7.set("TABLE_NAME", tableName);
            expRow7.set("COLUMN_NAME", "USERNAME");
            expRow7.set("COMPARATOR", "=");
            expRow7.set("VALUE", logMessageUser);
            db.addRow(expRow7);
            Row c2eRow7 = new Row("LACriteria2Expressions");
            c2eRow7.set("CRIT_ID", lcRow.get("CRIT_ID"));
            c2eRow7.set("EXP_ID", expRow7.get("EXP_ID"));
            c2eRow7.set("MATCH_ALL", Boolean.valueOf(true));
            db.addRow(c2eRow7);
        }
        if(alertMessageType!=null && alertMessageType.length()!=0){
            Row expRow5 = new Row("LAExpression");
            expRow5.set("TABLE_NAME", tableName);
            expRow5.set("COLUMN_NAME", "AlertMsgType");
            expRow5.set("COMPARATOR", "=");
            expRow5.set("VALUE", alertMessageType);
            db.addRow(expRow5);
            Row c2eRow5 = new Row("LACriteria2Expressions");
            c2eRow5.set("CRIT_ID", lcRow.get("CRIT_ID"));
            c2eRow5.set("EXP_ID", expRow5.get("EXP_ID"));
            c2eRow5.set("MATCH_ALL", Boolean.valueOf(true));
            db.addRow(c2eRow5);
        }
        if(as400Severity!=null){
            Row expRow = new Row("LAExpression");
            expRow.set("TABLE_NAME", tableName);
            expRow.set("COLUMN_NAME", "AS400SEVERITY");
            expRow.set("COMPARATOR", "=");
            expRow.set("VALUE", this.as400Severity);
            db.addRow(expRow);
            Row c2eRow = new Row("LACriteria2Expressions");
            c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
            c2eRow.set("EXP_ID", expRow.get("EXP_ID"));
            c2eRow.set("MATCH_ALL", Boolean.valueOf(true));
            db.addRow(c2eRow);
        }

          if(messageID!=null && messageID.length()!=0){
            Row expRow = new Row("LAExpression");
            expRow.set("TABLE_NAME", tableName);
            expRow.set("COLUMN_NAME", "MESSAGEID");
            expRow.set("COMPARATOR", "=");
            expRow.set("VALUE", this.messageID);
            db.addRow(expRow);
            Row c2eRow = new Row("LACriteria2Expressions");
            c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
            c2eRow.set("EXP_ID", expRow.get("EXP_ID"));
            c2eRow.set("MATCH_ALL", Boolean.valueOf(true));
            db.addRow(c2eRow);
        }
        if(jobname!=null && jobname.length()!=0){
            Row expRow = new Row("LAExpression");
            expRow.set("TABLE_NAME", tableName);
            expRow.set("COLUMN_NAME", "JOBNAME");
            expRow.set("COMPARATOR", "=");
            expRow.set("VALUE", this.jobname);
            db.addRow(expRow);
            Row c2eRow = new Row("LACriteria2Expressions");
            c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
            c2eRow.set("EXP_ID", expRow.get("EXP_ID"));
            c2eRow.set("MATCH_ALL", Boolean.valueOf(true));
            db.addRow(c2eRow);
        }

        if(excludeEventIds!=null && excludeEventIds.length()!=0){
            Row expeventid = new Row("LAExpression");
            expeventid.set("TABLE_NAME", tableName);
            expeventid.set("COLUMN_NAME", "EXCLUDEEVENTID");
            expeventid.set("COMPARATOR", "=");
            expeventid.set("VALUE", excludeEventIds);
            db.addRow(expeventid);
            Row criteventid = new Row("LACriteria2Expressions");
            criteventid.set("CRIT_ID", lcRow.get("CRIT_ID"));
            criteventid.set("EXP_ID", expeventid.get("EXP_ID"));
            criteventid.set("MATCH_ALL", Boolean.valueOf(true));
            db.addRow(criteventid);
        }
        Row ntRow = new Row("NotificationType");
        ntRow.set("NOTIFID", lcRow.get("CRIT_ID"));
        ntRow.set("NOTIFNAME", this.name);
        ntRow.set("CRITICALITY", this.criticality);
        ntRow.set("TRIGGERTIME", this.triggerTime);
        if (this.triggerTime == 3) {
            addToExpressionTables(db, critId, "CustomTriggerStartEnd", "=", customHourStart + "," + customHourEnd, true, tableName);
        }
        ntRow.set("STATUS", Integer.valueOf(1));
        // The interval is stored in seconds: period "15" becomes NOTIFINTERVAL 900. TYPE must be a
        // numeric string at this point, because new Long throws otherwise.
        if (isThreshold) {
            ntRow.set("NOOFOCCURRENCE", Integer.valueOf(this.occurance));
            if (timeLimit.length() != 0) {
                int timeInMinutes = (Integer.valueOf(timeLimit)).intValue();
                int timeInSeconds = timeInMinutes * 60;
                ntRow.set("NOTIFINTERVAL", timeInSeconds);
            }
        }
        ntRow.set("TYPE", new Long(type));
        db.addRow(ntRow);

        Row userTonf = new Row("UserToNotificationType");
        userTonf.set("NOTIFID", ntRow.get("NOTIFID"));

        // The owner link is added only when a user id is known; without it no
        // UserToNotificationType row is created.
        if (userId != null) {
            userTonf.set("USER_ID", userId);
            db.addRow(userTonf);
        }

        if (hostIds != null) {
            for (int i = 0; i < hostIds.size(); i++) {
                Row hnRow = new Row("HostNotification");
                hnRow.set("HOSTID", (Long) hostIds.get(i));
                hnRow.set("NOTIFID", ntRow.get("NOTIFID"));
                db.addRow(hnRow);
            }
        }

        if (groupIds != null) {
            for (int i = 0; i < groupIds.size(); i++) {
                Row hgnRow = new Row("HostGroupNotification");
                hgnRow.set("GROUPID", (Long) groupIds.get(i));
                hgnRow.set("NOTIFID", ntRow.get("NOTIFID"));
                db.addRow(hgnRow);
            }
        }
        Row nctRow = new Row("NotfnConfigType");
        // Mail plus SMS is stored only when mailTo is non-empty and number is neither "0" nor
        // empty; otherwise none of the configuration rows and no NotfnConfigType row is added for
        // the profile.
        if (isMail && isSms) {
            if (!mailTo.equals("") && !number.equals("0") && !number.equals("")) {
                Row ncRow = new Row("NotfnConfiguration");
                Row ncRows = new Row("NotfnConfigurationSms");
                ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                ncRow.set("MAILID", this.mailTo);
                ncRow.set("MAIL_SUBJECT", this.mailSubject);
                ncRow.set("MAIL_DESCRIPTION", this.mailNotes);
                ncRow.set("MAIL_CONTENT", this.mailBody);
                ncRow.set("MAIL_CONTENT_PLAIN", this.mailBodyPlain);
                ncRows.set("NOTIFID", lcRow.get("CRIT_ID"));
                ncRows.set("SMSID", this.number);
                ncRows.set("SMS_DESCRIPTION", this.smsMessage);
                db.addRow(ncRow);
                db.addRow(ncRows);
                nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
                nctRow.set("NOTIFTYPE", "MAIL,SMS");
                db.addRow(nctRow);
            }
        } else if (this.isMail) {
            Row ncRow = new Row("NotfnConfiguration");
            ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
            ncRow.set("MAILID", this.mailTo);
            ncRow.set("MAIL_SUBJECT", this.mailSubject);
            ncRow.set("MAIL_DESCRIPTION", this.mailNotes);
            ncRow.set("MAIL_CONTENT", this.mailBody);
            ncRow.set("MAIL_CONTENT_PLAIN", this.mailBodyPlain);
            db.addRow(ncRow);
            nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
            nctRow.set("NOTIFTYPE", "MAIL");
            db.addRow(nctRow);
        } else if (this.isSms) {
            Row ncRow = new Row("NotfnConfigurationSms");
            ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
            ncRow.set("SMSID", this.number);
            ncRow.set("SMS_DESCRIPTION", this.smsMessage);
            db.addRow(ncRow);
            nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
            nctRow.set("NOTIFTYPE", "SMS");
            db.addRow(nctRow);
        } else {
            nctRow.set("NOTIFID", lcRow.get("CRIT_ID"));
            nctRow.set("NOTIFTYPE", "POPUP");
            db.addRow(nctRow);
        }

        // The workflow row stores the template id, and updateIncidentWFInputs then adds one input
        // row per entry in wfInput under the same NOTIFID.
        if (isWorkflow) {
            Row wfRow = new Row("ELAIncidentWFDetails");
            wfRow.set("NOTIFID", lcRow.get("CRIT_ID"));
            wfRow.set("IM_WF_TEMPLATE_ID", templateId);
            db.addRow(wfRow);
            db = updateIncidentWFInputs(db, wfInput, lcRow.get("CRIT_ID"));
        }

        updateAlertFormatMessage(db, this.formatMessage, lcRow.get("CRIT_ID"));

        return db;
    }

    /**
     * Keeps at most one AlertProfileAdditionalOptions row per profile: if the DataObject already
     * holds one, a row with the same NOTIFID and the new format message is written as an update,
     * otherwise it is added.
     */
    private void updateAlertFormatMessage(DataObject db, String formatMessage, Object notifid) throws DataAccessException {
        Row row = new Row("AlertProfileAdditionalOptions");
        row.set("NOTIFID", notifid);
        row.set("FORMAT_MESSAGE", formatMessage);
        if (db.getRows("AlertProfileAdditionalOptions").hasNext()) {
            db.updateRow(row);
        } else {
            db.addRow(row);
        }
    }

    private DataObject compLAExpression(DataObject db, Object critId, String tableName) throws Exception {
        String compEvtid = "529,612,628,629,517,4625,4719,4724,4725,1102";
        Row compExpRow1 = new Row("LAExpression");
        compExpRow1.set("TABLE_NAME", tableName);
        compExpRow1.set("COLUMN_NAME", "EVENTID");
        compExpRow1.set("COMPARATOR", "=");
        compExpRow1.set("VALUE", compEvtid);
        db.addRow(compExpRow1);
        Row c2eRow = new Row("LACriteria2Expressions");
        c2eRow.set("CRIT_ID", critId);
        c2eRow.set("EXP_ID", compExpRow1.get("EXP_ID"));
        c2eRow.set("MATCH_ALL", Boolean.valueOf(true));
        db.addRow(c2eRow);
        return db;
    }

    /**
     * Adds one LAExpression row and one LACriteria2Expressions row linking it to critId, which is
     * the pairing every expression in a profile needs in order to belong to that profile's
     * criteria.
     */
    private static void addToExpressionTables(DataObject db, Object critId, String columnName, String comparatorStr, String value, boolean matchAllCrit, String tableName) throws Exception {
        Row expRow = new Row("LAExpression");
        expRow.set("TABLE_NAME", tableName);
        expRow.set("COLUMN_NAME", columnName);
        expRow.set("COMPARATOR", comparatorStr);
        expRow.set("VALUE", value);
        db.addRow(expRow);
        Row c2eRow = new Row("LACriteria2Expressions");
        c2eRow.set("CRIT_ID", critId);
        c2eRow.set("EXP_ID", expRow.get("EXP_ID"));
        c2eRow.set("MATCH_ALL", Boolean.valueOf(matchAllCrit));
        db.addRow(c2eRow);
    }

    /**
     * Returns the EXP_ID of the JSONNotifTimer expression, or null when the DataObject has none or
     * the lookup fails; NotificationManager receives this id as the profile's timer key.
     */
    private static Long getExpId(DataObject dobj) {
        Long expid = null;
        try {
            Criteria jsontimeralertCrit = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONNotifTimer", QueryConstants.EQUAL);
            Row jsonadvrow = dobj.getRow("LAExpression", jsontimeralertCrit);
            if (jsonadvrow != null) {
                expid = (Long) jsonadvrow.get("EXP_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return expid;
    }

    /**
     * Deletes one profile and returns whether it did. Default threat and default alert profiles,
     * TYPE -1002 and DEFAULT_CORR_TYPE are refused with false. Otherwise the host links are
     * removed, or the group links when no host links exist, followed by the LACriteria row whose
     * CRIT_ID equals the profile id and the notification configuration rows. NotificationManager,
     * the incident rules and the tool settings are refreshed last.
     */
    public boolean deleteAlert(Long notifID) throws JSONException, DataAccessException {
        persistence = PersistenceDBUtil.getPersistence();
        DataObject doo = AlertUtil.getDOForProfileID(notifID);
        Long tempLogtype = (Long) doo.getFirstValue("NotificationType", "TYPE");
        if (tempLogtype.longValue() == DEFAULT_THREAT || tempLogtype.longValue() == DEFAULT_ALERT_PROFILE) return false;
        if (tempLogtype.longValue() != -1002L && tempLogtype.longValue() != DEFAULT_CORR_TYPE) {
            if (doo.containsTable("HostNotification")) {
                Iterator itr = doo.getRows("HostNotification");
                while (itr.hasNext()) {
                    Row r1 = (Row) itr.next();
                    persistence.delete(r1);
                }
            } else if (doo.containsTable("HostGroupNotification")) {
                Iterator itr = doo.getRows("HostGroupNotification");
                while (itr.hasNext()) {
                    Row r1 = (Row) itr.next();
                    persistence.delete(r1);
                }
            }

            Row r2 = new Row("LACriteria");
            r2.set("CRIT_ID", notifID);
            persistence.delete(r2);

            SelectQueryImpl sql2 = new SelectQueryImpl(Table.getTable("NotfnConfigType"));
            Column col2 = Column.getColumn("NotfnConfigType", "NOTIFID");
            Criteria cri2 = new Criteria(col2, notifID, QueryConstants.EQUAL);
            sql2.setCriteria(cri2);
            sql2.addSelectColumn(Column.getColumn("NotfnConfigType", "*"));
            DataObject doo2 = persistence.get(sql2);
            Iterator itr2 = doo2.getRows("NotfnConfigType");
            while (itr2.hasNext()) {
                Row r4 = (Row) itr2.next();
                persistence.delete(r4);
            }
            Row r3 = new Row("NotfnConfiguration");
            Row rs3 = new Row("NotfnConfigurationSms");
            r3.set("NOTIFID", notifID);
            rs3.set("NOTIFID", notifID);
            persistence.delete(r3);
            persistence.delete(rs3);

            NotificationManager.getInstance().deleteProfile(notifID);
            ELAIncidentRuleHandler.refreshIncidentRules();
            IncidentToolConstants.getInstance().refreshToolSettings();
            return true;
        }
        return false;
    }

    /**
     * Deletes each id in LIST in order and collects them as "(5,7)" for the SQL cleanup, with the
     * trailing comma removed by deleteCharAt. A profile that cannot be deleted sets status 7426
     * and returns at once, leaving earlier ids already deleted and skipping the DELETE_ALERTS
     * cleanup. Other per-id exceptions only mark the result as "failure" and the loop goes on.
     */
    public void deleteAlert(JSONObject reqJsonObject, ResponseBuilder responseBuilder, Long userId, boolean isAdmin) throws JSONException, DataAccessException {
        List<Long> notifIDList = new ArrayList<>();
        JSONArray notifIds = reqJsonObject.getJSONArray("LIST");
        StringBuilder notifIDString = new StringBuilder();
        notifIDString.append("(");
        boolean deleteAlerts = reqJsonObject.optBoolean("DELETE_ALERTS");
        String status = "success";
        for (int i = 0; i < notifIds.length(); i++) {
            try {
                Long nid = notifIds.getLong(i);
                notifIDList.add(nid);
                notifIDString.append(String.valueOf(nid));
                notifIDString.append(",");
                if (!deleteAlert(nid)) {
                    responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(7426));
                    return;
                }
            } catch (Exception e) {
                status = "failure";
                e.printStackTrace();
            }
        }
        notifIDString.deleteCharAt(notifIDString.length() - 1);
        notifIDString.append(")");
        if (deleteAlerts) {
            deleteAlertsforProfile(notifIDString, notifIDList);
        }
        JSONObject result = new JSONObject();
        result.put("status", status);
        responseBuilder.setResponse(result);
    }

    /**
     * For each profile id, stored alerts are deleted from Elasticsearch where NF_ID or
     * alert_integration_nf_id matches, limited to indices starting with "alerts_" when any exist.
     * A validation exception, logged as an empty profile, is not an error. Then LAAlertAudit rows
     * for all ids are deleted, with failures ignored, followed by the split tables.
     */
    public void deleteAlertsforProfile(StringBuilder notifIDString, List<Long> notifIDList) throws DataAccessException {
        for (int i = 0; i < notifIDList.size(); i++) {
            Long notif_id = (Long) notifIDList.get(i);
            BoolQueryBuilder finalBoolQuery = new BoolQueryBuilder();
            HashSet<String> alertIndices = ElasticUtils.getIndicesSet(Node.getClient(), "alerts_");
            BoolQueryBuilder resultQuery = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("NF_ID", notif_id)).should(QueryBuilders.matchQuery("alert_integration_nf_id", notif_id));
            finalBoolQuery.must(resultQuery);
            if (alertIndices.size() > 0) {
                TermsQueryBuilder alertIndicesQuery = QueryBuilders.termsQuery("_index", alertIndices.toArray(new String[alertIndices.size()]));
                finalBoolQuery.must(alertIndicesQuery);
            }
            try {
                new DeleteFromES().deleteByQuery(finalBoolQuery);
            } catch (ActionRequestValidationException e) {
                LOGGER.log(Level.FINE, "Alerts empty for selected profile");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("LAAlertAudit");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("LAAlertAudit", "NF_ID"), notifIDList.toArray(), 8));
            PersistenceDBUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {}
        deleteAlertFromSplitTables(notifIDString);
    }

    /**
     * Finds every table whose LOOKUP_TABLENAME matches the pattern "LAAlertAudit_*" and deletes
     * the given profiles from each in one JDBC batch. Example: tables LAAlertAudit_1 and
     * LAAlertAudit_2 with "(5,7)" give "Delete from LAAlertAudit_1 Where NF_ID IN (5,7)" and the
     * same for LAAlertAudit_2. The batch is committed only after every statement has run; failures
     * are printed and the method returns.
     */
    private void deleteAlertFromSplitTables(StringBuilder notifIDString) throws DataAccessException {
        Connection conn = null;
        Statement stat = null;
        StringBuilder deleteQuery1 = new StringBuilder();
        ArrayList<String> tableList = new ArrayList<>();
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("MetaTable"));
        sql.addSelectColumn(Column.getColumn("MetaTable", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("MetaTable", "LOOKUP_TABLENAME"), "LAAlertAudit_*", 2));
        DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
        Iterator itr = dobj.getRows("MetaTable");
        try {
            String deleteQuery = null;
            String finalQuery = null;
            conn = RelationalAPI.getInstance().getConnection();
            stat = conn.createStatement();
            // Auto-commit is switched off so the batched deletes across all split tables are
            // committed together by the single commit below.
            conn.setAutoCommit(false);
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                String table = (String) r.get("LOOKUP_TABLENAME");
                deleteQuery = new String("Delete from " + table + " Where NF_ID IN " + notifIDString.toString());
                stat.addBatch(deleteQuery);
            }
            stat.executeBatch();
            conn.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if (stat != null) {
                    stat.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {}
            stat = null;
        }
    }

    /**
     * ACTION "ENABLEALERT" enables every profile in LIST and any other action disables them.
     * Correlation profiles (TYPE -1002) are switched through their correlation rule, and the rest
     * have NotificationType.STATUS set to 1 or 0 and NotificationManager told. The response
     * carries status and a message key; a failed ownership check returns early with 7426.
     */
    public void enableOrDisableAlert(JSONObject reqJsonObject, ResponseBuilder responseBuilder, Long userId, boolean isAdmin, Locale locale) {
        String status = "success";
        String message = "";
        this.persistence = PersistenceDBUtil.getPersistence();
        try {
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(UserHandler.getUserId());
            JSONArray profiles = reqJsonObject.getJSONArray("LIST");

            if (reqJsonObject.optString("ACTION", null).equals("ENABLEALERT")) {
                Long[] profileIdArr = new Long[profiles.length()];
            	for (int i = 0; i < profiles.length(); i++) {
                    // Enabling needs the whole list before any change so the smart-threshold limit
                    // can be checked for the set at once. Entries must be JSON strings here
                    // because each is cast to String, while the main loop reads them with
                    // optString and also accepts numbers.
                    profileIdArr[i] = Long.parseLong((String) profiles.get(i));
                }
            	if(AlertUtil.isSmartThresholdProfileLimitReached(profileIdArr)) {
            		// Limit reached
            		LOGGER.log(Level.WARNING, "Smart threshold max profile limit {0} reached while enable", new Object[] {AlertUtil.smartThresholdProfileLimit});
                    BaseStatusCode baseStatusCode = BaseStatusCode.getBaseStatusCode(7426, resourceBundle.getString("ela.alert.smart_threshold_profile_limit_exceed").replace("%SMART_THRESHOLD_PROFILE_LIMIT%", String.valueOf(AlertUtil.smartThresholdProfileLimit)));
            		responseBuilder.setStatus(baseStatusCode);
            		throw baseStatusCode;
            	}
            }

            for (int i = 0; i < profiles.length(); i++) {
                Long notifId = new Long(profiles.optString(i));

                Table t = Table.getTable("NotificationType");
                SelectQueryImpl sql = new SelectQueryImpl(t);
                Column col = Column.getColumn("NotificationType", "NOTIFID");
                Criteria cri = new Criteria(col, notifId, 0);
                sql.setCriteria(cri);
                sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
                sql.addSelectColumn(Column.getColumn("HostNotification", "*"));
                sql.addSelectColumn(Column.getColumn("HostGroupNotification", "*"));
                sql.addSelectColumn(Column.getColumn("CorrNotificationMapping", "*"));
                Join j = new Join(t, Table.getTable("HostNotification"), new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1);
                Join j1 = new Join(t, Table.getTable("HostGroupNotification"), new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1);
                Join j2 = new Join(t, Table.getTable("CorrNotificationMapping"), new Criteria(Column.getColumn("CorrNotificationMapping", "NOTIFID"), notifId, 0), 1);
                sql.addJoin(j);
                sql.addJoin(j1);
                sql.addJoin(j2);

                DataObject doo = persistence.get(sql);
                Row r = doo.getFirstRow("NotificationType");
                Long tempLogtype = (Long) doo.getFirstValue("NotificationType", "TYPE");
                if (!AlertUtil.validateProfiles(notifId, userId, isAdmin)) {
                    responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(7426));
                    return;
                }
                // A correlation profile cannot be enabled or disabled while its rule is disabled:
                // the response then gets status "failure" with the
                // ember_profile_correlation_enable_failure key, and the remaining profiles in the
                // list are skipped.
                if (tempLogtype.longValue() == -1002L) {
                    Long ruleId = (Long) doo.getFirstValue("CorrNotificationMapping", "RULE_ID");
                    DataObject corrdoo = CorrelationUtil.getCorrelationRuleInfoDO(ruleId);
                    Long corrStatus = (Long) corrdoo.getFirstValue("CorrRuleInfo", CORR_STATUS_COLUMN);
                    if (corrStatus.equals(CorrelationStatus.DISABLE.getValue())) {
                        status = "failure";
                        message = "ember_profile_correlation_enable_failure";
                        break;
                    }
                    if (reqJsonObject.optString("ACTION", null).equals("ENABLEALERT")) {
                        CorrelationConfigHandler.enableDisableCorrelationNotification(AlertUtil.getRuleIDForNotifID(notifId), true, locale);
                    } else {
                        CorrelationConfigHandler.enableDisableCorrelationNotification(AlertUtil.getRuleIDForNotifID(notifId), false, locale);
                    }
                } else {
                    Integer newStatusInt = null;
                    if (reqJsonObject.optString("ACTION", null).equals("ENABLEALERT")) {
                        newStatusInt = new Integer(1);
                    } else {
                        newStatusInt = new Integer(0);
                    }
                    // The row is changed in memory, NotificationManager is told the new status,
                    // and the DataObject is persisted, so the notification status and the stored
                    // STATUS agree after a successful call.
                    r.set("STATUS", newStatusInt);
                    doo.updateRow(r);
                    NotificationManager.getInstance().changeNotificationStatus(notifId, newStatusInt);
                    this.persistence.update(doo);
                    // Enabling a profile that has no host and no group link still succeeds, but
                    // status 10650 is set so the caller can report that it applies to no devices.
                    if (reqJsonObject.getString("ACTION").equals("ENABLEALERT")) {
                        Row device = doo.getRow("HostNotification");
                        Row group = doo.getRow("HostGroupNotification");
                        if (device == null && group == null) {
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(10650));
                        }
                    }
                }
            }
        } catch (Exception e) {
            status = "failure";
            e.printStackTrace();
        }
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("status", status);
            returnJson.put("message", message);
            responseBuilder.setResponse(returnJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts one use of a predefined alert in METrackerPredefinedAlerts, keyed by the alert text's
     * gType as GROUP_NAME and niname as ALERT_NAME, only when tracking is enabled.
     */
    private void addMETrackerEntry(JSONObject alertText) {
        if (alertText != null && METrack.isEnable()) {
            HashMap<String, String> rowData = new HashMap<>();
            rowData.put("GROUP_NAME", alertText.optString("gType"));
            rowData.put("ALERT_NAME", alertText.optString("niname"));
            METrackerUtil.getInstance().updateCount(rowData, "METrackerPredefinedAlerts", "COUNT");
        }
    }

    /**
     * Standalone workflow update: PROFILE_ID is required and must belong to the user unless
     * isAdmin allows it, TEMPLATE_ID is optional and becomes null when absent, and CUSTOM_INPUT
     * must be a JSON object of data block ids. The fields are set before the shared
     * updateWorkflowDetails runs because that method reads templateId and wfInput from the
     * instance.
     */
    public Boolean updateWorkflowDetails(JSONObject reqJsonObject, Long userId, boolean isAdmin) throws Exception {
        notifid = Long.parseLong(reqJsonObject.optString("PROFILE_ID", null));
        if (!AlertUtil.validateProfiles(notifid, userId, isAdmin)) return false;

        templateId = reqJsonObject.has("TEMPLATE_ID") ? reqJsonObject.getLong("TEMPLATE_ID") : null;
        wfInput = new JSONObject(reqJsonObject.optString("CUSTOM_INPUT", null));

        persistence = PersistenceDBUtil.getPersistence();
        DataObject db = AlertUtil.getDOForProfileID(notifid);

        db = updateWorkflowDetails(db, notifid);

        persistence.update(db);
        return true;
    }

    /**
     * Upserts the ELAIncidentWFDetails row for notifid, then deletes every ELAIncidentWFInputs row
     * of that profile and adds the current inputs, so the stored inputs are replaced rather than
     * merged. It reads templateId and wfInput from the fields, which the caller must have set.
     */
    public DataObject updateWorkflowDetails(DataObject db, Long notifid) throws Exception {
        if (db.containsTable("ELAIncidentWFDetails")) {
            Row wfRow = db.getRow("ELAIncidentWFDetails");
            wfRow.set("NOTIFID", notifid);
            wfRow.set("IM_WF_TEMPLATE_ID", templateId);
            db.updateRow(wfRow);
        } else {
            Row wfRow = new Row("ELAIncidentWFDetails");
            wfRow.set("NOTIFID", notifid);
            wfRow.set("IM_WF_TEMPLATE_ID", templateId);
            db.addRow(wfRow);
        }
        Criteria delCrit = new Criteria(Column.getColumn("ELAIncidentWFInputs", "NOTIFID"), notifid, QueryConstants.EQUAL);
        db.deleteRows("ELAIncidentWFInputs", (Criteria) delCrit);

        db = updateIncidentWFInputs(db, wfInput, notifid);

        return db;
    }
}
