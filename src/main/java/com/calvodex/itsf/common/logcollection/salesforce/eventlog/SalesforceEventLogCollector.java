/*
 * Turns each JSON line of a Salesforce event log into a normalized record and passes it to the log
 * processor. init tags that processor with the Salesforce module and the sf_eventlog submodule.
 * loadNameIDMap has to supply the id-to-name map before process meets any id of 15 or more
 * characters. process parses the UTC timestamp, builds the record through the static
 * addSFEventLogFields, and returns the event time in epoch milliseconds. addSFEventLogFields
 * renames and decodes the raw Salesforce fields.
 */
package com.calvodex.itsf.common.logcollection.salesforce.eventlog;

import com.calvodex.itsf.common.credential.cloudaccounts.CloudAccountCredentialsManager;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialsManager;
import com.calvodex.itsf.common.log.converters.SalesforceEventLogSeverityConverter;
import com.calvodex.itsf.common.logcollection.BaseAccessLogCollector;
import com.calvodex.itsf.common.logcollection.LogProcessor;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.logcollection.util.LogIndexerUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce.handler.SalesforceAccountHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.CONTENT_TYPE;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.DOCID;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.DOCNAME;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.ENTITYNAME;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.PREFIX;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.QUERY;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.REPORTNAME;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.RULE_ID;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.STATUS_OF_OPERATION;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.TRANSACTION;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.UNRESOLVED;
import static com.calvodex.itsf.common.logcollection.salesforce.constants.SalesforceFieldConstants.VULNSTATUS;

public class SalesforceEventLogCollector extends BaseAccessLogCollector {
    /**
     * Single-letter REQUEST_STATUS codes, compared case-insensitively in addSFEventLogFields. N is
     * never compared: any code other than S, F, U, A or R becomes "Not Found".
     */
    public static final String S = "S";
    public static final String F = "F";
    public static final String U = "U";
    public static final String A = "A";
    public static final String R = "R";
    public static final String N = "N";
    public static final String SF_EVENTLOG = "sf_eventlog";
    /**
     * SUCCESSFUL and FAILED are the VULNSTATUS values chosen from LOGIN_STATUS.
     */
    public static final String SUCCESSFUL = "Successful";
    public static final String FAILED = "Failed";
    private static final Logger LOGGER = Logger.getLogger(SalesforceEventLogCollector.class.getName());
    /**
     * Keyed by the first 15 characters of a Salesforce id and holding display names. The reference
     * passed to loadNameIDMap is kept as is, so later changes to that map are visible here.
     */
    private HashMap<String, String> idMap;
    /**
     * Needs millisecond precision and a literal Z suffix. Input that does not fit makes parse
     * throw, and process then returns null.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public SalesforceEventLogCollector() {
        // The pattern quotes Z as a literal, so without this zone the timestamp would be read in
        // the JVM's default time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void init(CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig, JSONObject params) throws Exception {
        // The base initialization runs first, before logProcessor is given this collector's module
        // and submodule names.
        super.init(cloudSourcesFileReaderConfig, params);
        logProcessor.setSubModule(SF_EVENTLOG);
        logProcessor.setModule(DeviceCategory.SALESFORCE.getCategoryName());
    }

    public void loadNameIDMap(HashMap<String, String> map) {
        idMap = map;
    }

    @Override
    public Long process(String line) throws Exception {
        try {
            JSONObject logs = new JSONObject(line);
            String datetime = logs.get("TIMESTAMP_DERIVED").toString();
            Date msgTime = dateFormat.parse(datetime);
            // If addSFEventLogFields fails it returns null, and that null is what gets handed to
            // processLog.
            JSONObject log = addSFEventLogFields(logs, msgTime, cloudSourcesFileReaderConfig.getCloudAccountName(),
                    hostId, cloudSourcesFileReaderConfig.getSource(), cloudSourcesFileReaderConfig.getAccountId(), logProcessor, collectionConfigId, idMap);
            if (logProcessor.processLog(log) == false) {
                throw new RuntimeException("Log is not getting indexed, Stopping the current process");
            }
            return msgTime.getTime();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing salesforce event logs", e);
        }
        return null;
    }

    @Override
    public void validateCloudAccount(String hostId, CloudAccountCredentialsManager cloudAccountCredentialsManager) throws Exception {
        // Stores the inverse of the validation result. The cast throws if a credentials manager of
        // another type is passed.
        connectionFailed = !SalesforceAccountHandler.validateCloudAccount(hostId, (SalesforceCredentialsManager) cloudAccountCredentialsManager);
    }

    /**
     * Builds on the base record from setRequiredFields, adds names looked up in idMap, then copies
     * and renames the raw fields. Any exception, such as a non-numeric CPU_TIME or a null idMap
     * during a lookup, is logged and yields null.
     */
    public static JSONObject addSFEventLogFields(JSONObject obj, Date eventTime, String cloudAccountName, String hostId, String source, String sfAccountId, LogProcessor logProcessor, String collectionConfigId, HashMap<String, String> idMap) {
        try {
            JSONObject log = logProcessor.setRequiredFields(cloudAccountName, eventTime, LogFormats.SALESFORCE_EVENT_LOG.getFormatName(), LogIndexerUtil.extractMessageFieldFromJson(obj), source, hostId, sfAccountId, collectionConfigId);
            String userId = obj.optString("USER_ID");
            String reportId = obj.optString("REPORT_ID");
            String masterReportId = obj.optString("MASTER_REPORT_ID");
            String relatedEntityId = obj.optString("RELATED_ENTITY_ID");
            String docId = obj.optString("DOCID");

            // Ids are matched on their first 15 characters, so an 18-character id is looked up by
            // its 15-character prefix. Shorter or missing ids are skipped, because optString
            // returns "" for a missing key. Only the user lookup falls back to UNRESOLVED.
            if (userId.length() >= 15) {
                String userName = idMap.getOrDefault(userId.substring(0, 15), UNRESOLVED);
                log.put("USERNAME", userName);
                log.put("CALLER", userName);
            }
            if (reportId.length() >= 15) {
                String reportName = idMap.get(reportId.substring(0, 15));
                log.put(REPORTNAME, reportName);
            }
            // This runs after the REPORT_ID lookup. When both ids are present, the master report
            // lookup decides REPORTNAME, and with org.json, putting a null removes the key.
            if (masterReportId.length() >= 15) {
                String reportName = idMap.get(masterReportId.substring(0, 15));
                log.put(REPORTNAME, reportName);
            }
            if (relatedEntityId.length() >= 15) {
                String reportName = idMap.get(relatedEntityId.substring(0, 15));
                log.put(ENTITYNAME, reportName);
            }
            // This reads the incoming DOCID field, which is separate from DOCUMENT_ID. DOCUMENT_ID
            // is copied below under the DOCID key.
            if (docId.length() >= 15) {
                String reportName = idMap.get(docId.substring(0, 15));
                log.put(DOCNAME, reportName);
            }

            //Setting time taken field
            Object backEndProcessingTime = obj.opt("CPU_TIME");
            Object requestProcessingTime = obj.opt("RUN_TIME");

            // Empty strings are skipped so that parseLong does not throw on them. For example, a
            // CPU_TIME of "25" is stored as 25000.
            if (backEndProcessingTime != null && !backEndProcessingTime.toString().equals("")) {
                log.put("BACKEND_PROCESSING_TIME", Long.parseLong(backEndProcessingTime.toString()) * 1000L);
            }
            if (requestProcessingTime != null && !requestProcessingTime.toString().equals("")) {
                log.put("REQUEST_PROCESSING_TIME", Long.parseLong(requestProcessingTime.toString()) * 1000L);
            }

            // Keeps the full original event as text next to the normalized fields.
            log.put("RAWLOG_NS", obj.toString());
            log.put("SEVERITY", new SalesforceEventLogSeverityConverter().convert(obj.optString("REQUEST_STATUS")));
            // Passing null as the default makes absent source fields yield null. org.json's put
            // then omits those keys instead of storing empty strings.
            log.put("CLIENTIP", obj.optString("CLIENT_IP", null));
            log.put("INFORMATION", obj.optString("CLIENT_INFO", null));
            log.put("ACTION", obj.optString("ACTION", null));
            log.put("TYPE", obj.optString("FILE_PREVIEW_TYPE", null));
            log.put("EVENT_TYPE", obj.optString("EVENT_TYPE", null));
            log.put("TOTAL_SIZE", obj.opt("SIZE_BYTES"));
            log.put("IPADDRESS", obj.optString("SOURCE_IP", null));
            log.put("STATUS", obj.optString("LOGIN_STATUS", null));
            log.put("LOGGED_IN_USERNAME", obj.optString("DELEGATED_USER_NAME", null));
            log.put("REPORT_PROFILE", obj.optString("REPORT_DESCRIPTION", null));
            log.put("OBJECTNAME", obj.optString("ENTITY_NAME", null));
            log.put("COUNT_I", obj.opt("ROW_COUNT"));
            log.put("SIZE_I", obj.opt("AVERAGE_ROW_SIZE"));
            log.put("EVENT_COUNT_I", obj.opt("DB_BLOCKS"));
            log.put(CONTENT_TYPE, obj.optString("RENDERING_TYPE", null));
            log.put("LOCATION", obj.optString("DELIVERY_LOCATION", null));
            log.put(DOCID, obj.optString("DOCUMENT_ID", null));
            log.put("FILETYPE", obj.optString("FILE_TYPE", null));
            log.put(TRANSACTION, obj.optString("TRANSACTION_TYPE", null));
            log.put("OBJECT", obj.optString("ENTITY_ID", null));
            log.put(QUERY, obj.optString("SEARCH_QUERY", null));
            log.put(PREFIX, obj.optString("PREFIXES_SEARCHED", null));
            log.put("MATCH_COUNT_I", obj.opt("NUM_RESULTS"));
            log.put(RULE_ID, obj.optString("QUERY_ID", null));
            log.put("RECORDNAME", obj.optString("CLICKED_RECORD_ID", null));
            log.put("RANK", obj.opt("RANK"));
            log.put("CONNECT_URI", obj.optString("URI_ID_DERIVED", null));
            // Convert REQUEST_STATUS
            String reqStatus = obj.optString("REQUEST_STATUS", null);
            if (reqStatus != null) {
                if (reqStatus.equalsIgnoreCase(S)) {
                    reqStatus = "Success";
                } else if (reqStatus.equalsIgnoreCase(F)) {
                    reqStatus = "Failure";
                } else if (reqStatus.equalsIgnoreCase(U)) {
                    reqStatus = "Undefined";
                } else if (reqStatus.equalsIgnoreCase(A)) {
                    reqStatus = "Authorization Error";
                } else if (reqStatus.equalsIgnoreCase(R)) {
                    reqStatus = "Redirect";
                } else {
                    reqStatus = "Not Found";
                }
                log.put(STATUS_OF_OPERATION, reqStatus);
            }
            // Convert LOGIN_STATUS
            String loginStatus = obj.optString("LOGIN_STATUS", null);
            // "LOGIN_NO_ERROR" in any case maps to Successful. Any other present value, including
            // an empty one, maps to Failed. A missing LOGIN_STATUS sets neither field.
            if ("login_no_error".equalsIgnoreCase(loginStatus)) {
                log.put(VULNSTATUS, SUCCESSFUL);
                log.put("COMMON_REPORT_NAME", "successful cloud logon");
            } else {
                if (loginStatus != null) {
                    log.put(VULNSTATUS, FAILED);
                    log.put("COMMON_REPORT_NAME", "failed cloud logon");
                }
            }
            // This check runs after the login status mapping, so a LoginAs event always ends with
            // COMMON_REPORT_NAME set to "login as".
            if ("loginas".equalsIgnoreCase(obj.optString("EVENT_TYPE"))) {
                log.put("COMMON_REPORT_NAME", "login as");
            }
            return log;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while parsing Salesforce Event Log JSON", ex);
        }
        return null;
    }
}
