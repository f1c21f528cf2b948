/*
 * Answers the shared alert module's AlertAdapter callbacks for the log part. Editor option lists
 * are rebuilt on every call from the report data of AlertProfileDataRetriever, the ADSFields
 * tables or LogtypeFieldUtil, and are reshaped into SERVER_VALUE/CLIENT_VALUE pairs without the
 * fields excluded from alerts. Notification details are kept as one JSON string row per profile.
 * The create and update callbacks also add notification type mapping rows to the caller's data
 * object rather than writing them directly. The alert document, detail and threshold callbacks
 * forward to AlertEditAndUpdateHandler and unwrap its response.
 */
package com.calvodex.ela.server.common.alerts.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.LaUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.alerts.AlertProfileDataRetriever;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.itsf.common.alert.adapter.AlertAdapter;
import com.calvodex.itsf.common.alert.configuration.AlertProfile;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The log part's side of the shared alert module: its hosts and host groups as alert sources,
 * its report categories, log types and fields for the profile editor, notification settings kept
 * with the profile, and its alert documents, counts and threshold views.
 */
public class ELAAlertAdapter implements AlertAdapter {

    /**
     * Warnings logged here go with errors that are either turned into a generic status code or
     * swallowed with a fallback value.
     */
    private static final Logger LOGGER = Logger.getLogger(ELAAlertAdapter.class.getName());

    /**
     * Per-profile extra settings: a row is found by ALERT_PROFILE_ID plus CONFIGURATION_NAME and
     * holds its data as a string in CONFIGURATION_VALUE.
     */
    private static final String ADDITIONAL_CONFIGURATIONS = "ITSAlertProfileAdditionalConfigurations";
    /**
     * Link rows between a profile and each notification type it uses, keyed by ALERT_PROFILE_ID
     * and NOTIFICATION_TYPE_ID.
     */
    private static final String NOTIFICATION_MAPPING = "ITSAlertToAvailableNotificationMapping";
    /**
     * Known notification types, looked up by their NOTIFICATION_TYPE name to get the
     * NOTIFICATION_TYPE_ID that the mapping rows store.
     */
    private static final String NOTIFICATION_TYPES = "ITSAvailableNotificationTypes";
    /** Name of the additional configuration row that keeps a profile's notification details. */
    private static final String NOTIFICATION_DETAILS = "NOTIFICATION_DETAILS";
    /**
     * Every option list built here puts the value the server works with under this key and the
     * text shown to the user under VALUE.
     */
    private static final String KEY = "SERVER_VALUE";
    private static final String VALUE = "CLIENT_VALUE";

    /**
     * Together with the group and mapping names below, this tells the shared module that alert
     * sources are hosts, grouped through HostGroupMapping.
     */
    @Override
    public String getDefaultSourceTableName() {
        return "Hosts";
    }

    @Override
    public String getDefaultSourceGroupTableName() {
        return "HostGroup";
    }

    @Override
    public String getDefaultSourceVsGroupMappingTableName() {
        return "HostGroupMapping";
    }

    /**
     * The predefined report data of the log part's own alert editor: categories (logTypeList),
     * report groups of each category (report) and compliance policies (complianceList,
     * complianceReportGroup).
     */
    private static JSONObject getReportData() {
        // The editor's retriever is asked with an empty request and no user, and its reply is
        // collected in a fresh builder each time. Every caller therefore rebuilds the whole report
        // data.
        ResponseBuilder responseBuilder = new ResponseBuilder();
        AlertProfileDataRetriever.getReportData(new JSONObject(), null, responseBuilder);
        JSONObject reportData = responseBuilder.getResponseJson().optJSONObject(ResponseBuilder.RESPONSE);
        // Falling back to an empty object lets every caller use opt lookups without a null check.
        return reportData == null ? new JSONObject() : reportData;
    }

    /**
     * Report categories as [{SERVER_VALUE: category ID, CLIENT_VALUE: title, LOG_TYPE: key}].
     */
    @Override
    public JSONArray getPredefinedReportCategories(Locale locale) throws Exception {
        JSONArray categories = new JSONArray();
        JSONArray logTypeList = getReportData().optJSONArray("logTypeList");
        // The null test in the loop condition turns a missing logTypeList into an empty result
        // instead of an exception.
        for (int index = 0; logTypeList != null && index < logTypeList.length(); index++) {
            JSONObject category = logTypeList.getJSONObject(index);
            // categoryID is read with get, so a category without one throws a JSONException. A
            // missing title or key becomes an empty string.
            categories.put(new JSONObject().put(KEY, category.get("categoryID")).put(VALUE, category.optString("title"))
                    .put("LOG_TYPE", category.optString("key")));
        }
        return categories;
    }

    @Override
    public JSONArray getLogTypes(Locale locale) throws Exception {
        return LogtypeFieldUtil.getAdsLogTypes(KEY, VALUE, locale);
    }

    /**
     * Report groups of one category as [{SERVER_VALUE: group name, CLIENT_VALUE: display name}].
     */
    @Override
    public JSONArray getPredefinedReportGroups(Long customerId, Locale locale) throws Exception {
        JSONArray groups = new JSONArray();
        JSONObject report = getReportData().optJSONObject("report");
        // The customerId argument is used as the key of the report map, in string form (for
        // example 12 becomes "12"). A null argument or a missing map gives an empty array.
        JSONArray categoryGroups = report == null || customerId == null ? null : report.optJSONArray(String.valueOf(customerId));
        if (categoryGroups != null) {
            for (int index = 0; index < categoryGroups.length(); index++) {
                JSONObject group = categoryGroups.getJSONObject(index);
                // GROUP_NAME is read with opt, and putting a null value into a JSONObject leaves
                // the key out, so a group without a name has no SERVER_VALUE.
                groups.put(new JSONObject().put(KEY, group.opt("GROUP_NAME")).put(VALUE, group.optString("DISPLAY_NAME")));
            }
        }
        return groups;
    }

    /**
     * Predefined compliance policies as [{SERVER_VALUE: policy ID, CLIENT_VALUE: name, GROUPS:
     * [{SERVER_VALUE, CLIENT_VALUE}]}].
     */
    @Override
    public JSONArray getComplianceAlertPolicies(Locale locale) throws Exception {
        JSONObject reportData = getReportData();
        JSONArray complianceList = reportData.optJSONArray("complianceList");
        JSONObject groups = reportData.optJSONObject("complianceReportGroup");
        JSONArray policies = new JSONArray();
        for (int index = 0; complianceList != null && index < complianceList.length(); index++) {
            // Each complianceList entry carries its policies in an option array. Entries without
            // one add nothing.
            JSONArray options = complianceList.getJSONObject(index).optJSONArray("option");
            for (int option = 0; options != null && option < options.length(); option++) {
                JSONObject policy = options.getJSONObject(option);
                JSONArray policyGroups = new JSONArray();
                // A policy's value, as a string, keys its group list in complianceReportGroup:
                // policy value 5 reads the array under "5". A policy with no such entry gets an
                // empty GROUPS array.
                JSONArray components = groups == null ? null : groups.optJSONArray(String.valueOf(policy.get("value")));
                for (int component = 0; components != null && component < components.length(); component++) {
                    JSONObject group = components.getJSONObject(component);
                    policyGroups.put(new JSONObject().put(KEY, group.opt("key")).put(VALUE, group.opt("value")));
                }
                policies.put(new JSONObject().put(KEY, policy.get("value")).put(VALUE, policy.optString("title")).put("GROUPS", policyGroups));
            }
        }
        return policies;
    }

    @Override
    public JSONArray getAllAlertFields(Locale locale) throws BaseStatusCode {
        try {
            JSONObject additionalParams = new JSONObject();
            // The bundle for the caller's locale goes with the request, so the shared utility can
            // resolve field display names.
            additionalParams.put("RESOURCE_BUNDLE", I18N.getInstance().getBundle(locale));
            List<String> serverKeys = new ArrayList<String>();
            serverKeys.add(KEY);
            List<String> clientKeys = new ArrayList<String>();
            clientKeys.add(VALUE);
            final Set<String> ignored = AlertUtil.getAlertExcludeFields();
            // The exclusion set is passed as a predicate through contains, so excluded names are
            // dropped by the shared utility itself.
            return com.calvodex.itsf.common.alert.util.AlertUtil.getAllAlertFields(additionalParams, serverKeys, clientKeys, null, null, null,
                    ignored::contains, new ArrayList<String>(), Boolean.FALSE, null);
        } catch (BaseStatusCode bsc) {
            // Status codes raised inside pass through unchanged. Only other failures are logged
            // and replaced by the generic fetch error.
            throw bsc;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to read the alert fields", exp);
            throw BaseStatusCode.getBaseStatusCode(65535, "itsf.alert.error_fetching_profile_report_data");
        }
    }

    /**
     * The fields of the reports of one report category, each once, in name order.
     */
    @Override
    public JSONArray getCategorisedAlertFields(Locale locale, Long customerId) throws BaseStatusCode {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSFields"));
            // The joins lead from each field, through its report, to the report's group, so the
            // category test on the group selects the fields used by any report of that category.
            query.addJoin(new Join("ADSFields", "FwReportsVsADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FwReportsVsADSFields", "FwReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADSFields", "*"));
            // The customerId argument is compared with CATEGORY_ID, so it must carry the category
            // ID.
            query.setCriteria(new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), customerId, QueryConstants.EQUAL));
            DataObject fieldsDO = DBHandler.getPersistenceObject().get(query);
            ADSResourceBundle bundle = I18N.getInstance().getBundle(locale);
            Set<String> ignored = AlertUtil.getAlertExcludeFields();
            // The TreeMap gives the name order and keeps one entry per field name.
            Map<String, String> fields = new java.util.TreeMap<String, String>();
            Iterator<?> rows = fieldsDO.getRows("ADSFields");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String name = (String) row.get("NAME");
                if (!ignored.contains(name)) {
                    String displayName = (String) row.get("DISPLAY_NAME");
                    // DISPLAY_NAME holds a bundle key that is resolved for the locale. A field
                    // without one shows its raw name.
                    fields.put(name, displayName == null ? name : bundle.getString(displayName));
                }
            }
            JSONArray result = new JSONArray();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                result.put(new JSONObject().put(KEY, field.getKey()).put(VALUE, field.getValue()));
            }
            return result;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to read the fields of report category " + customerId, exp);
            throw BaseStatusCode.getBaseStatusCode(65535, "itsf.alert.error_fetching_profile_report_data");
        }
    }

    /**
     * The custom (not predefined) fields, each once, with the log types they belong to under
     * LOGTYPES_OF_FIELD.
     */
    @Override
    public JSONArray getCustomFields(Locale locale) throws Exception {
        JSONObject fieldsVsLogTypes = LogtypeFieldUtil.getAdsFieldsVsLogTypes(KEY, VALUE, locale);
        // Insertion order keeps fields in the order first met, and the map merges fields of the
        // same name. For example, a field listed under log types A and B gives one entry with
        // LOGTYPES_OF_FIELD ["A","B"].
        Map<String, JSONObject> fields = new LinkedHashMap<String, JSONObject>();
        for (String logType : fieldsVsLogTypes.keySet()) {
            JSONArray logTypeFields = fieldsVsLogTypes.getJSONArray(logType);
            for (int index = 0; index < logTypeFields.length(); index++) {
                JSONObject field = logTypeFields.getJSONObject(index);
                String name = field.getString(KEY);
                JSONObject entry = fields.get(name);
                if (entry == null) {
                    // A field without a display text shows its name.
                    entry = new JSONObject().put(KEY, name).put(VALUE, field.optString(VALUE, name)).put("LOGTYPES_OF_FIELD", new JSONArray());
                    fields.put(name, entry);
                }
                entry.getJSONArray("LOGTYPES_OF_FIELD").put(logType);
            }
        }
        return new JSONArray(fields.values());
    }

    @Override
    public JSONArray getLogTypeList(Locale locale) throws Exception {
        return LogtypeFieldUtil.getAdsLogTypes(KEY, VALUE, locale);
    }

    /**
     * The mail body a new profile starts with, in the configured alert mail format.
     */
    @Override
    public JSONObject getDefaultNotificationData(Locale locale) throws Exception {
        // The format setting is compared case-insensitively. Any value other than html, including
        // null, gives plain text.
        boolean isHtml = "html".equalsIgnoreCase(AlertUtil.getAlertMailFormat());
        JSONObject notificationData = new JSONObject();
        notificationData.put("DEFAULT_MAIL_CONTENT", AlertUtil.getDefaultAlertMailContent(null, isHtml));
        notificationData.put("IS_HTML", isHtml);
        return notificationData;
    }

    /**
     * The stored notification details of the profile, by notification type: {"MAIL": {...},
     * "SMS": {...}}; empty when none are stored.
     */
    @Override
    public JSONObject getNotificationConfiguration(Long alertProfileId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(ADDITIONAL_CONFIGURATIONS, "ALERT_PROFILE_ID"), alertProfileId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(ADDITIONAL_CONFIGURATIONS, "CONFIGURATION_NAME"), NOTIFICATION_DETAILS, QueryConstants.EQUAL));
        // getRow returns null when the profile has no details row, and the result is then an empty
        // object.
        Row row = DBHandler.getPersistenceObject().get(ADDITIONAL_CONFIGURATIONS, criteria).getRow(ADDITIONAL_CONFIGURATIONS);
        JSONObject configuration = new JSONObject();
        if (row != null && row.get("CONFIGURATION_VALUE") != null) {
            // The stored value is the JSON array string written by the create and update callbacks
            // below.
            JSONArray details = new JSONArray((String) row.get("CONFIGURATION_VALUE"));
            for (int index = 0; index < details.length(); index++) {
                JSONObject detail = details.getJSONObject(index);
                // A detail without NOTIFICATION_TYPE counts as MAIL. For example,
                // [{"NOTIFICATION_TYPE":"sms"}] becomes {"SMS":{...}}. When two details have the
                // same type, the later one wins.
                configuration.put(detail.optString("NOTIFICATION_TYPE", "MAIL").toUpperCase(Locale.ENGLISH), detail);
            }
        }
        return configuration;
    }

    @Override
    public void createNewNotificationConfiguration(AlertProfile alertProfile, Row alertConfigurationRow, DataObject relatedDataObject)
            throws BaseStatusCode, DataAccessException {
        JSONArray details = alertProfile.getNotificationDetails();
        // Without details, neither a details row nor any mapping is added.
        if (details == null || details.length() == 0) {
            return;
        }
        // The ID comes from the configuration row being created, so the new rows point at the same
        // profile the caller saves.
        Object alertProfileId = alertConfigurationRow.get("ALERT_PROFILE_ID");
        Row detailsRow = new Row(ADDITIONAL_CONFIGURATIONS);
        detailsRow.set("ALERT_PROFILE_ID", alertProfileId);
        detailsRow.set("CONFIGURATION_NAME", NOTIFICATION_DETAILS);
        detailsRow.set("CONFIGURATION_VALUE", details.toString());
        // The row is only added to the caller's data object. It is written when the caller commits
        // that object.
        relatedDataObject.addRow(detailsRow);
        addNotificationTypeMappings(details, alertProfileId, relatedDataObject);
    }

    /**
     * Replaces the stored notification details of the profile with those of the request; a
     * request without any leaves them as they are.
     */
    @Override
    public void updateNotificationConfiguration(AlertProfile alertProfile, DataObject relatedDataObject) throws DataAccessException, BaseStatusCode {
        JSONArray details = alertProfile.getNotificationDetails();
        // Null means the request carried no details. An empty array is still stored and replaces
        // the old value with "[]", while adding no mappings.
        if (details == null) {
            return;
        }
        Long alertProfileId = alertProfile.getAlertProfileId();
        Criteria criteria = new Criteria(Column.getColumn(ADDITIONAL_CONFIGURATIONS, "ALERT_PROFILE_ID"), alertProfileId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(ADDITIONAL_CONFIGURATIONS, "CONFIGURATION_NAME"), NOTIFICATION_DETAILS, QueryConstants.EQUAL));
        // The row is looked for in the caller's data object. When that object does not hold it, a
        // new row is added instead of an update.
        Row detailsRow = relatedDataObject.getRow(ADDITIONAL_CONFIGURATIONS, criteria);
        if (detailsRow == null) {
            detailsRow = new Row(ADDITIONAL_CONFIGURATIONS);
            detailsRow.set("ALERT_PROFILE_ID", alertProfileId);
            detailsRow.set("CONFIGURATION_NAME", NOTIFICATION_DETAILS);
            detailsRow.set("CONFIGURATION_VALUE", details.toString());
            relatedDataObject.addRow(detailsRow);
        } else {
            detailsRow.set("CONFIGURATION_VALUE", details.toString());
            relatedDataObject.updateRow(detailsRow);
        }
        // Mappings are only added here and never removed, so a type left out of the new details
        // keeps its mapping.
        addNotificationTypeMappings(details, alertProfileId, relatedDataObject);
    }

    /**
     * Maps the profile to each notification type of the details that is a known type and is not
     * mapped yet.
     */
    private static void addNotificationTypeMappings(JSONArray details, Object alertProfileId, DataObject dataObject) throws DataAccessException {
        // All known types are loaded once per call, and each detail is then matched against this
        // in-memory copy.
        DataObject typesDO = DBHandler.getPersistenceObject().get(NOTIFICATION_TYPES, (Criteria) null);
        for (int index = 0; index < details.length(); index++) {
            JSONObject detail = details.optJSONObject(index);
            // Entries that are not objects, or that have no NOTIFICATION_TYPE, get a null type and
            // are skipped with a FINE log entry.
            String type = detail == null ? null : detail.optString("NOTIFICATION_TYPE", null);
            Row typeRow = type == null ? null : typesDO.getRow(NOTIFICATION_TYPES, new Criteria(Column.getColumn(NOTIFICATION_TYPES, "NOTIFICATION_TYPE"), type, QueryConstants.EQUAL, false));
            if (typeRow == null) {
                LOGGER.log(Level.FINE, "No notification type {0}", type);
                continue;
            }
            Criteria mapped = new Criteria(Column.getColumn(NOTIFICATION_MAPPING, "ALERT_PROFILE_ID"), alertProfileId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(NOTIFICATION_MAPPING, "NOTIFICATION_TYPE_ID"), typeRow.get("NOTIFICATION_TYPE_ID"), QueryConstants.EQUAL));
            // The check uses the same data object the new rows go into, so a type listed twice in
            // the details is mapped only once.
            if (dataObject.getRow(NOTIFICATION_MAPPING, mapped) == null) {
                Row mapping = new Row(NOTIFICATION_MAPPING);
                mapping.set("ALERT_PROFILE_ID", alertProfileId);
                mapping.set("NOTIFICATION_TYPE_ID", typeRow.get("NOTIFICATION_TYPE_ID"));
                dataObject.addRow(mapping);
            }
        }
    }

    /**
     * Alert admins are the log part's administrators, as in its own alert pages.
     */
    @Override
    public boolean isAlertAdmin(Long userId) throws Exception {
        if (userId == null) {
            // A missing user is never an admin, and no role lookup is made.
            return false;
        }
        return UserAccessResource.getUserAccessResource(userId).isUserInRole(RoleInfoUtil.getAdministratorRoleId());
    }

    /**
     * The log part's alert engine keeps its own profiles, so nothing follows a shared profile's
     * save.
     */
    @Override
    public void postAlertProfileCreateOrUpdateAction(AlertProfile alertProfile, Row alertConfigurationRow, DataObject relatedDataObject,
            boolean isNewAlertCreated) throws DataAccessException, BaseStatusCode {
        LOGGER.log(Level.FINE, "Alert profile {0} saved", alertProfile.getAlertProfileName());
    }

    @Override
    public void postAlertAction(Long customerId, String actionHandlerName) throws BaseStatusCode {
        // Only writes a FINE log entry; no other work is done.
        LOGGER.log(Level.FINE, "Alert action {0} done by {1}", new Object[]{actionHandlerName, customerId});
    }

    private static Long getUserId(HashMap<String, Object> additionalParamsMap) {
        Object userId = additionalParamsMap == null ? null : additionalParamsMap.get("USER_ID");
        // Any value whose string form is a whole number is accepted. A non-numeric USER_ID throws
        // a NumberFormatException, and a null map or missing key gives a null user.
        return userId == null ? null : Long.valueOf(userId.toString());
    }

    /**
     * The alert document (uniqueId as "index###id") with its values resolved for display.
     */
    @Override
    public JSONObject getAlert(String alertCategory, Long alertId, Long sourceId, Locale locale, TimeZone timeZone, String actionHandlerName,
            HashMap<String, Object> additionalParamsMap) throws Exception {
        JSONObject request = new JSONObject();
        // The handler reads these request keys: alertCategory goes under ALERTID, alertId under
        // startTime and sourceId under endTime.
        request.put("ALERTID", alertCategory);
        request.put("startTime", alertId);
        request.put("endTime", sourceId);
        return AlertEditAndUpdateHandler.getAlertDocData(getUserId(additionalParamsMap), request, timeZone, actionHandlerName, locale);
    }

    @Override
    public JSONObject getMoreDetails(JSONObject alertInformationJSONObject, String alertCategory, Long alertId, String eventInformation, Long sourceId,
            Long epoch, Locale locale, TimeZone timeZone, String actionHandlerName, HashMap<String, Object> additionalParamsMap) throws Exception {
        // A JSON object from the caller is filled in place, not copied.
        JSONObject request = alertInformationJSONObject == null ? new JSONObject() : alertInformationJSONObject;
        // An ALERTID already in the caller's object is kept over the alertCategory argument.
        if (!request.has("ALERTID") && alertCategory != null) {
            request.put("ALERTID", alertCategory);
        }
        ResponseBuilder responseBuilder = new ResponseBuilder();
        AlertEditAndUpdateHandler.getMoreDetails(getUserId(additionalParamsMap), request, responseBuilder, timeZone, actionHandlerName, locale);
        return getResponse(responseBuilder);
    }

    private static JSONObject getResponse(ResponseBuilder responseBuilder) {
        JSONObject response = responseBuilder.getResponseJson();
        if (response == null) {
            return new JSONObject();
        }
        JSONObject inner = response.optJSONObject("response");
        // Handler replies wrap their payload under "response". A reply without that key is
        // returned whole, and a missing reply gives an empty object.
        return inner != null ? inner : response;
    }

    /**
     * Alert counts of the profiles in the criteria (a JSON array of profile IDs, or an object
     * whose values are profile IDs) between the two times: [{NOTIFID, _ALERT_COUNT}].
     */
    @Override
    public JSONArray getCategoryBasedCount(String alertCategory, Long alertId, Long sourceId, TimeZone timeZone, Long epoch,
            HashMap<String, Object> additionalParamsMap) throws Exception {
        List<Long> profileIds = new ArrayList<Long>();
        String criteria = alertCategory == null ? "" : alertCategory.trim();
        // "[3,7]" gives profiles 3 and 7, and {"a":3} gives 3. Any other text, including an empty
        // or null category, gives no profiles and an empty result. A non-numeric ID throws a
        // NumberFormatException.
        if (criteria.startsWith("[")) {
            JSONArray ids = new JSONArray(criteria);
            for (int index = 0; index < ids.length(); index++) {
                profileIds.add(Long.parseLong(ids.get(index).toString()));
            }
        } else if (criteria.startsWith("{")) {
            JSONObject ids = new JSONObject(criteria);
            for (String key : ids.keySet()) {
                profileIds.add(Long.parseLong(ids.get(key).toString()));
            }
        }
        JSONArray result = new JSONArray();
        for (Long profileId : profileIds) {
            // One count lookup is made per profile, with alertId and sourceId passed through as
            // the two bounds.
            result.put(new JSONObject().put("NOTIFID", profileId).put("_ALERT_COUNT", AlertUtil.getAlertCount(profileId, alertId, sourceId)));
        }
        return result;
    }

    @Override
    public JSONObject getThresholdData(JSONObject alertInformationJSON, Long alertId, TimeZone timeZone, Locale locale, String thresholdType) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // The threshold type is passed through unchanged, and the reply is unwrapped like the
        // other handler calls.
        AlertEditAndUpdateHandler.getThresholdAlerts(alertInformationJSON, timeZone, thresholdType, responseBuilder, locale);
        return getResponse(responseBuilder);
    }

    private static UploadedFileItem getUploadedFile(HttpServletRequest request) throws Exception {
        for (UploadedFileItem item : SecurityRequestWrapper.getInstance(request).getMultipartFiles()) {
            // Plain form fields, and items without a disk item, are skipped, so the first real
            // file part is returned.
            if (item.getDiskFileItem() != null && !item.getDiskFileItem().isFormField()) {
                return item;
            }
        }
        return null;
    }

    /**
     * The first file uploaded with the request; null when none was.
     */
    @Override
    public InputStream getInputStreamFromImportFile(HttpServletRequest request) throws Exception {
        UploadedFileItem item = getUploadedFile(request);
        // The same lookup as getFileNameFromImportFile, so the stream and the name come from the
        // same uploaded item.
        return item == null ? null : item.getDiskFileItem().getInputStream();
    }

    /**
     * The name of the uploaded file without any folder part.
     */
    @Override
    public String getFileNameFromImportFile(HttpServletRequest request) throws Exception {
        UploadedFileItem item = getUploadedFile(request);
        if (item == null || item.getFileName() == null) {
            return null;
        }
        String fileName = item.getFileName();
        // Cuts after the last slash of either kind: "C:\dir\a.csv" gives "a.csv". With no slash,
        // lastIndexOf gives -1 for both, so the cut starts at 0 and "a.csv" stays whole.
        return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    }

    /**
     * A threshold needs an occurrence count from 1 to the system threshold limit (THRESHOLD_LIMIT)
     * and a positive interval.
     */
    @Override
    public boolean isValidThresholdProfile(AlertProfile alertProfile) {
        Integer occurrence = alertProfile.getThresholdOccurrence();
        Integer interval = alertProfile.getThresholdInterval();
        // A null occurrence or interval is invalid. With a limit of 10, occurrence 10 with
        // interval 1 passes, while 11, or occurrence 0, fails. The limit is read again on each
        // call.
        return occurrence != null && interval != null && occurrence > 0 && occurrence <= getMaxThresholdCount() && interval > 0;
    }

    @Override
    public void postDeleteAction(Long[] alertIds) throws BaseStatusCode {
        // Only the number of deleted profiles is logged, with 0 for a null array.
        LOGGER.log(Level.FINE, "{0} alert profiles deleted", alertIds == null ? 0 : alertIds.length);
    }

    @Override
    public Integer getMaxThresholdCount() {
        return AlertUtil.getSystemThresHoldLimit();
    }

    /**
     * Leaves the fields excluded from alerts (ALERT_EXCLUDE_FIELDS) out of the field query.
     */
    @Override
    public void addCustomCriteria(SelectQuery sq) {
        String[] ignored = getAlertIgnoredFields();
        // With no excluded fields, the query is left untouched.
        if (ignored.length == 0) {
            return;
        }
        Criteria exclusion = new Criteria(Column.getColumn("ADSFields", "NAME"), ignored, QueryConstants.NOT_IN);
        // The exclusion is ANDed onto any criteria the query already has, so the caller's
        // conditions stay in force.
        sq.setCriteria(sq.getCriteria() == null ? exclusion : sq.getCriteria().and(exclusion));
    }

    @Override
    public String[] getAlertIgnoredFields() {
        List<String> fields = new ArrayList<String>();
        try {
            for (String field : AlertUtil.getAlertExcludeFields()) {
                // Names are trimmed, and blank ones are dropped.
                if (field != null && !field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        } catch (Exception exp) {
            // If reading fails, the names gathered so far, possibly none, are returned, so
            // addCustomCriteria then excludes fewer fields or none.
            LOGGER.log(Level.WARNING, "Unable to read the alert exclude fields", exp);
        }
        return fields.toArray(new String[0]);
    }

    /**
     * The report criteria of an application report gets the LOGTYPE condition of its log type
     * (the first argument); other criteria are returned as they are.
     */
    @Override
    public String updateReportCriteria(String reportCriteria, String category) {
        // The first parameter is taken as the log type and the second as the criteria text,
        // whatever their names say.
        String logType = reportCriteria;
        String criteria = category;
        if (logType == null || criteria == null) {
            return criteria;
        }
        String formatId = LaUtil.getappHostFormatId(logType);
        // A null or "0" format ID, or the SNMP Trap log type, leaves the criteria as given.
        if (formatId == null || "0".equals(formatId) || "SNMP Trap".equals(logType)) {
            return criteria;
        }
        try {
            // Single quotes in the criteria become double quotes before the format ID is appended.
            // If that fails, the original text is returned with its quotes unchanged.
            return AlertUtil.appendFormatIDinReportCriteria(criteria.replace('\'', '"'), formatId);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to add the log type to the criteria of " + logType, exp);
            return criteria;
        }
    }
}
