/*
 * Reads and saves product configuration settings that live in two places: rows of the
 * ProductConfigurations table (CONF_NAME, CONF_VALUE, DEFAULT_CONF_VALUE) and JVM system
 * properties of the same names. The client-facing getter builds its JSON from system properties
 * with built-in defaults. The setter writes changed values to the table and then copies them into
 * system properties, so later reads through the getter see them. A reset first replaces the
 * request with each row's default and then runs the same save path. Which keys are read or written
 * depends on whether this server is the admin server and whether the caller is an administrator;
 * on the admin server only the display date format and the patch updater schedule are handled,
 * while smaller helpers read or write single values directly against the table.
 */
package com.calvodex.ela.server.settings.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.nf.NotifierUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.export.utils.ExportUtil;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.customparser.MitreToggle;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static, and the only shared state is the table and the
 * system properties that the methods read and set.
 */
public class ProductConfigurationManager {

    private static final Logger LOGGER = Logger.getLogger(ProductConfigurationManager.class.getName());

    /**
     * Fills the response with the current settings, most taken from system properties with a
     * hard-coded fallback when unset. Choice fields are wrapped as {"selected": value} while
     * others are bare strings or booleans, so the client must read each key in its own shape. Any
     * exception is logged and rethrown as status 7427; isLinux is not read here.
     */
    public static void getProductConfiguration(ResponseBuilder responseBuilder, boolean isAdministrator, boolean isLinux) throws BaseStatusCode {
        try {
            String EC_reportSavePath = "reports";
            JSONObject configDetails = new JSONObject();
            if (!ServerDetailsBean.getInstance().isAdminServer()) {
                configDetails.put("EC_range", new JSONObject().put("selected", System.getProperty("EC_range", "10")));
                configDetails.put("EC_pdfCompliance", System.getProperty("EC_pdfCompliance", "500"));
                configDetails.put("EC_pdfDirect", System.getProperty("EC_pdfDirect", "20000"));
                configDetails.put("EC_pdfReport", new JSONObject().put("selected", System.getProperty("EC_pdfReport", "false")));
                configDetails.put("EC_showRowsTopN", System.getProperty("EC_showRowsTopN", "10"));
                configDetails.put("EC_reportTimeOut", System.getProperty("EC_reportTimeOut", "25"));
                configDetails.put("EC_dailyMailLimit", System.getProperty("EC_dailyMailLimit", "500"));
                configDetails.put("EC_dailySMSLimit", System.getProperty("EC_dailySMSLimit", "50"));
                configDetails.put("EC_ReportSave", new JSONObject().put("selected", System.getProperty("EC_ReportSave", "Mail")));

                configDetails.put("EMPTY_REPORT_MAIL_OPTIONS", new JSONObject().put("selected", System.getProperty("EMPTY_REPORT_MAIL_OPTIONS", ExportUtil.EmptyReportMailOptions.MAIL_WITHOUT_ATTACHMENT.getValue())));

                // When the save path is unset or still the bare relative "reports" (in any case),
                // it is rewritten as an absolute path under server.dir and stored back into the
                // system property, so this getter also changes the property for later readers;
                // with server.dir D the property becomes D + separator + "reports".
                if (EC_reportSavePath.equalsIgnoreCase(System.getProperty("EC_reportSavePath", EC_reportSavePath))) {
                    System.setProperty("EC_reportSavePath", System.getProperty("server.dir") + File.separator + EC_reportSavePath);
                }
                
                configDetails.put("EC_reportSavePath", System.getProperty("EC_reportSavePath", System.getProperty("server.dir") + File.separator + EC_reportSavePath));
                configDetails.put("EC_AlertMailFormat", new JSONObject().put("selected", System.getProperty("EC_AlertMailFormat", "HTML")));
                configDetails.put("EC_Attachment", Boolean.parseBoolean(System.getProperty("EC_Attachment", "true")));
                // The flag is true only for the exact, case-sensitive value disableComplete; the
                // default "disable" and any other value give false.
                if(System.getProperty("mailLimitStatus", "disable").equals("disableComplete")){
                    configDetails.put("mailLimitStatus",true);
                }else{
                     configDetails.put("mailLimitStatus",false);
                }
                // Only administrators receive the run-query switch and the list of date formats.
                if (isAdministrator) {
                    configDetails.put("EC_RunQuery", new JSONObject().put("selected", System.getProperty("EC_RunQuery", "Enabled")));
                    configDetails.put("displaytimeformatList", getDateAndTimeFormatDetailsJSON());
                }
                configDetails.put("EC_MitreParserEnabled", new JSONObject().put("selected", System.getProperty("EC_MitreParserEnabled", "Disabled")));
                configDetails.put("ALERT_CREATION_LIMIT_PER_PROFILE", System.getProperty("ALERT_CREATION_LIMIT_PER_PROFILE", "10000"));
                
            } 
            else {
                configDetails.put("displaytimeformatList", getDateAndTimeFormatDetailsJSON());
            }
            // The patch updater state is read from the schedule itself rather than from a
            // property, on both server types.
            if (ScheduleUtil.isScheduleEnabled("PatchUpdateSchedule", "PatchUpdateTask")) {
                configDetails.put("PATCH_UPDATER", new JSONObject().put("selected", "Enabled"));
            } else {
                configDetails.put("PATCH_UPDATER", new JSONObject().put("selected", "Disabled"));
            }

            responseBuilder.setResponse(configDetails);
            LOGGER.log(Level.INFO, "Product Configuration details send to client: " + configDetails.toString());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

    }

    /**
     * Applies a settings update, or with isReset a reset to the table's defaults, and reports
     * failure through the response status instead of throwing: any exception sets status 7427. On
     * a non-admin server the request must hold EMPTY_REPORT_MAIL_OPTIONS and
     * EC_MitreParserEnabled, because getString throws when either key is missing.
     */
    public static void setProductConfiguration(ResponseBuilder responseBuilder, JSONObject reqJsonObject, boolean isAdministrator, boolean isLinux, boolean isReset) {
        try {
            if (isReset) {
                LOGGER.log(Level.INFO, "Reset request recieved for Product Configuration");
                // The incoming request is replaced, so a reset ignores whatever values the client
                // sent.
                reqJsonObject = getResetProductConfigurationDetails();
            }
            LOGGER.log(Level.INFO, "Product Configuration Update request recieved : " + reqJsonObject.toString());
            // Only an administrator can change the patch updater; the schedule is toggled only
            // when the requested state differs from the current one, and values other than Enabled
            // or Disabled (in any case) leave it untouched.
            if (isAdministrator && !(reqJsonObject.isNull("PATCH_UPDATER"))) {
                String isPatchUpdaterEnabled = String.valueOf(reqJsonObject.get("PATCH_UPDATER"));
                Boolean existingStatus = ScheduleUtil.isScheduleEnabled("PatchUpdateSchedule", "PatchUpdateTask");
                if ("Enabled".equalsIgnoreCase(isPatchUpdaterEnabled)) {
                    if (!existingStatus) {
                        ScheduleUtil.enableDisableSchedule("PatchUpdateSchedule", "PatchUpdateTask", true);
                    }
                } else if ("Disabled".equalsIgnoreCase(isPatchUpdaterEnabled)) {
                    if (existingStatus) {
                        ScheduleUtil.enableDisableSchedule("PatchUpdateSchedule", "PatchUpdateTask", false);
                    }
                }

            }
            if (!ServerDetailsBean.getInstance().isAdminServer()) {

                // Keys the client may save on a non-admin server; any other keys in the request
                // are not written to the table.
                List<String> parameters = new ArrayList<String>(Arrays.asList(new String[]{"EC_range", "EC_showRowsTopN", "EC_pdfCompliance", "EC_pdfDirect", "EC_pdfReport", "EC_reportTimeOut", "EC_dailyMailLimit", "EC_dailySMSLimit", "EC_ReportSave", "EC_reportSavePath", "EC_AlertMailFormat", "mailLimitStatus", "EC_Attachment", "EMPTY_REPORT_MAIL_OPTIONS", "EC_MitreParserEnabled","ALERT_CREATION_LIMIT_PER_PROFILE"}));

                Persistence persistence = PersistenceDBUtil.getPersistence();
                DataObject updateDO = null;
                    if (isAdministrator) {
                        parameters.add("EC_RunQuery");
                        // handleDateFormatUpdate returns false both for an invalid format and when
                        // neither date format key is present, so an administrator request without
                        // a date format stops here with nothing saved; in the absent case no
                        // status is set on the response.
                        if (!handleDateFormatUpdate(reqJsonObject, responseBuilder)) {
                            return;
                        }
                   
                    }
                    validateEmptyReportMailOptions(reqJsonObject);
                    // Mitre rules are switched on only for "Enabled" in any case; every other
                    // value switches them off. The toggle runs before the table is read or
                    // written.
                    boolean mitreToggleCurrentValue = (reqJsonObject.getString("EC_MitreParserEnabled").equalsIgnoreCase("Enabled"));
                    MitreToggle mToggle = new MitreToggle();
                    mToggle.toggleMitreRules(mitreToggleCurrentValue);
                    String[] params = parameters.toArray(new String[parameters.size()]);
                    HashMap elaConfigValues = new HashMap();
                    // Collects only keys present with a non-null value; optString turns numbers
                    // and booleans into their string form, so a client sending 10 and one sending
                    // "10" store the same text.
                    for (int i = 0; i < params.length; i++) {
                        String confValue = reqJsonObject.optString(params[i], null);
                        if (confValue != null) {
                            elaConfigValues.put(params[i], reqJsonObject.optString(params[i], null));
                        }
                    }
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProductConfigurations"));
                    sql.addSelectColumn(Column.getColumn("ProductConfigurations", "*"));
                    updateDO = persistence.get(sql);
                    String cn = null, cv = null;
                    // Walks only the rows selected by this CONF_NAME criterion over params. A row
                    // changes only when a new value was sent and it differs ignoring case, so a
                    // case-only edit such as html to HTML is not saved. Each changed row gets an
                    // audit entry labelled by the i18n text for its name, and its system property
                    // is updated so the getter reflects the new value.
                    Iterator itr = updateDO.getRows("ProductConfigurations", new Criteria(Column.getColumn("ProductConfigurations", "CONF_NAME"), params, 8));
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        cn = (String) row.get("CONF_NAME");
                        cv = (String) elaConfigValues.get(cn);
                        if (cv != null && !cv.equalsIgnoreCase((String) row.get("CONF_VALUE"))) {
                            row.set("CONF_VALUE", cv);
                            updateDO.updateRow(row);
                            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.PRODUCT_CONFIGURATIONS,
                                    ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_PRODUCT_CONFIGURATIONS",
                                    I18N.getInstance().getBundle().getString(cn), "ads.technician_audit.success.message").commitEntry();
                            System.setProperty(cn, cv);
                        }
                    }
                // All changed rows are written in one update after the loop; rows that were not
                // changed are left as read.
                persistence.update(updateDO);
                NotifierUtil.init();
                
                
                //to change the notification limit for a profile
                
                NotificationManager.getInstance().changeAlertLimitPerProfile();
              
            } else {
                // On the admin server only the date format is saved, and the same early return
                // applies when it is invalid or absent.
                if (!handleDateFormatUpdate(reqJsonObject, responseBuilder)) {
                    return;
                }
            }
            // Only a reset writes the fresh settings into the response; a normal successful update
            // leaves the response untouched here.
            if (isReset) {
                getProductConfiguration(responseBuilder, isAdministrator, isLinux);
            }
            LOGGER.log(Level.INFO, "Product Configuration is Successfully Updated");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));

        }
    }

    /**
     * Replaces the client's empty-report option with the value EmptyReportMailOptions.getOption
     * returns for it; a missing key throws JSONException, which the caller turns into status 7427.
     */
    private static void validateEmptyReportMailOptions(JSONObject requestJson) throws JSONException {
        requestJson.put("EMPTY_REPORT_MAIL_OPTIONS", ExportUtil.EmptyReportMailOptions.getOption(requestJson.getString("EMPTY_REPORT_MAIL_OPTIONS")));
    }

    /**
     * Maps every CONF_NAME in the table to its DEFAULT_CONF_VALUE. org.json's put removes a key
     * when given null, so a row without a default is left out and the save loop keeps its current
     * value. Keys such as PATCH_UPDATER or a date format key are present only if the table has
     * rows by those names.
     */
    private static JSONObject getResetProductConfigurationDetails() throws DataAccessException, JSONException {
        JSONObject defaultConfigValue = new JSONObject();

        Persistence persistence = PersistenceDBUtil.getPersistence();
        DataObject updateDO = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProductConfigurations"));
        sql.addSelectColumn(Column.getColumn("ProductConfigurations", "*"));
        updateDO = persistence.get(sql);
        String cn = null, cv = null;
        Iterator itr = updateDO.getRows("ProductConfigurations");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            cn = (String) row.get("CONF_NAME");
            cv = (String) row.get("DEFAULT_CONF_VALUE");
            defaultConfigValue.put(cn, cv);
        }
        return defaultConfigValue;
    }

    /**
     * Checks displaytimeformat first and DISPLAY_DATE_FORMAT only if the first is absent or JSON
     * null; when both are present only the first is used. Returns false when neither yields a
     * value, as well as when the value is rejected.
     */
    private static boolean handleDateFormatUpdate(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws JSONException {
        boolean isValidDateFormat = false;
        if (reqJsonObject.has("displaytimeformat") && reqJsonObject.optString("displaytimeformat", null) != null) {
            String confValue = reqJsonObject.optString("displaytimeformat", null);
            isValidDateFormat = updateDateFormat(confValue, responseBuilder);
        } else if (reqJsonObject.has("DISPLAY_DATE_FORMAT") && reqJsonObject.optString("DISPLAY_DATE_FORMAT", null) != null) {
            String confValue = reqJsonObject.optString("DISPLAY_DATE_FORMAT", null);
            isValidDateFormat = updateDateFormat(confValue, responseBuilder);
        }
        return isValidDateFormat;
    }

    /**
     * A STATUS_CODE of 1 from DateFormatUtil.isValidDate is treated as rejection and sets status
     * 51001; any other code stores the value, passed as both arguments of selectDateFormats.
     */
    private static boolean updateDateFormat(String confValue, ResponseBuilder responseBuilder) throws JSONException {
        JSONObject result = DateFormatUtil.isValidDate(confValue);
        if (result.getInt("STATUS_CODE") == 1) {
            LOGGER.log(Level.INFO, "Wrong Date format received. Received date: " + confValue);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(51001));
            return false;
        } else {
            DateFormatUtil.selectDateFormats(confValue, confValue);
            return true;
        }
    }

    /**
     * Builds {"DATETIME_FORMAT": {"option": [{format, example}, ...], "selected": current}} from
     * the stored formats. One Date is taken before the loop, so every example shows the same
     * instant in its own pattern. A pattern that SimpleDateFormat rejects throws
     * IllegalArgumentException out of this method.
     */
    public static JSONObject getDateAndTimeFormatDetailsJSON() throws DataAccessException, JSONException {
        JSONObject dateDetails = new JSONObject();
        DataObject dobj = DateFormatUtil.getAllDateFormats();
        JSONObject inputData = new JSONObject();
        JSONObject keyValue;
        JSONArray option = new JSONArray();
        Iterator<?> iter = null;
        iter = dobj.getRows("ELADateTimeFormats");
        Date date1 = new Date();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            keyValue = new JSONObject();
            keyValue.put("format", row.get("FORMAT_STRING").toString());
            SimpleDateFormat ft1 = new SimpleDateFormat((String) row.get("FORMAT_STRING"));
            keyValue.put("example", ft1.format(date1));
            option.put(keyValue);
        }
        inputData.put("option", option);
        inputData.put("selected", DateFormatUtil.getDisplayDateformat());
        dateDetails.put("DATETIME_FORMAT", inputData);
        return dateDetails;
    }

    /**
     * Reads one stored value straight from the table, bypassing system properties. Returns null
     * both when no row matches and when the lookup throws, so callers cannot tell the two apart;
     * with several matches the first row is used.
     */
    public static Object getProductConfiguration(String parameter) {
        try {

            Criteria criteria = new Criteria(Column.getColumn("ProductConfigurations", "CONF_NAME"), parameter, 0);
            DataObject keyStoreDO = DataAccess.get("ProductConfigurations", criteria);
            if (keyStoreDO.isEmpty()) {
                return null;
            } else {
                return keyStoreDO.getFirstRow("ProductConfigurations").get("CONF_VALUE");

            }

        } catch (Exception exp) {
            LOGGER.log(Level.INFO, exp.getMessage(), exp);
            return null;
        }

    }

    /**
     * Updates the stored value for one name and mirrors it into the system property, without an
     * audit entry. If no row has that name, no row is added, yet the property is still set. Only
     * DataAccessException is caught.
     */
    public static void setProductConfiguration(String confName, String confValue) {
        try {
            UpdateQueryImpl query = new UpdateQueryImpl("ProductConfigurations");
            query.setCriteria(new Criteria(Column.getColumn("ProductConfigurations", "CONF_NAME"), confName, 0));
            query.setUpdateColumn("CONF_VALUE", confValue);
            DataAccess.update(query);
            System.setProperty(confName, confValue);
            NotifierUtil.init();
            LOGGER.log(Level.INFO, "Updating " + confValue + " to " + confName + " in Product Configurations.");
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, " Exception caught : {0}", e);
        }
    }

    /**
     * Returns a name-to-value map of the requested names found in the table; names without a row
     * are simply absent. On an exception it logs and returns what was gathered so far, which may
     * be empty.
     */
    public static Map<String, String> getProductConfigurations(String[] parameters) {
        Map<String, String> result = new HashMap<String, String>();
        try {

            Criteria criteria = new Criteria(Column.getColumn("ProductConfigurations", "CONF_NAME"), parameters, 8);
            DataObject keyStoreDO = DataAccess.get("ProductConfigurations", criteria);
            Iterator<?> itr = keyStoreDO.getRows("ProductConfigurations");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                result.put((String) row.get("CONF_NAME"), (String) row.get("CONF_VALUE"));

            }

        } catch (Exception exp) {
            LOGGER.log(Level.INFO, exp.getMessage(), exp);
        }
        return result;
    }
}
