package com.calvodex.adssp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.db.api.RecordWriter;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.FormatUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler {

    private static final Logger LOGGER =
            Logger.getLogger(ReportHandler.class.getName());

    /**
     * Returns the ADSMReports rows for one report id, or null on any failure.
     */
    public static DataObject getReportDetails(Object reportId) {
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn("ADSMReports", "REPORT_ID");
            // A non-numeric or null reportId throws here; the catch below turns that into a null
            // return.
            Criteria criteria = new Criteria(col, Long.valueOf(Long.parseLong(reportId.toString())), 0);
            dataObj = DBUtil.getPersistence().get("ADSMReports", criteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getReportDetails method :: " + e.getMessage(), e);
        }
        return dataObj;
    }

    /**
     * Upserts one ADSMHomeProps row keyed by domain and property name. Failures are only logged.
     */
    public static void updateResultCount(String domainName, String propertyName, Integer count, Long generationId) {
        try {

            Criteria c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domainName, 0);
            c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "PROPERTY_NAME"), propertyName, 0));
            DataObject obj = DBUtil.getPersistence().get("ADSMHomeProps", c);
            Row r = new Row("ADSMHomeProps");
            r.set("DOMAIN_NAME", domainName);
            r.set("PROPERTY_NAME", propertyName);
            r.set("RESULT_COUNT", count);
            // A null generationId leaves REPORT_GENERATION_ID unset on the row.
            if (generationId != null) {
                r.set("REPORT_GENERATION_ID", generationId);
            }
            // Updates when a row for this domain and property already exists, otherwise adds one.
            if (!obj.isEmpty()) {
                obj.updateRow(r);
            } else {
                obj.addRow(r);
            }
            DBUtil.getPersistence().update(obj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updateResultCount method :: " + e.getMessage(), e);
        }
    }

    /**
     * Sends the scheduled report mail to each address in EMAIL_ID and writes the overall outcome
     * back into mailProps as MAIL_STATUS. isRepAvail must not be null, because it is unboxed
     * below.
     */
    public static void mailToAdmin(JSONObject mailProps, Boolean isRepAvail)
    {
        try {
            // Mail is skipped only when DONT_NOTIFY_IF_NO_REPORT is "true" and no report is
            // available. A missing parameter parses as false, so mail is sent.
            if (!Boolean.valueOf(ADSSPPersUtil.getSyMParameter("DONT_NOTIFY_IF_NO_REPORT")) || isRepAvail) {

                HashMap map = null;
                String[] mailIds = null;

                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String adMailId = (String) mailProps.get("EMAIL_ID");
                // The split keeps invalid entries. They are skipped when sending but still count
                // in mailIds.length for the status summary.
                mailIds = adMailId.split(",");

                int successCount = 0;
                map = new HashMap();

                String sub = (String) mailProps.get("MAIL_SUBJECT");
                String msg = (String) mailProps.get("MAIL_CONTENT");

                String dir = mailProps.optString("DIRECTORY_PATH");
                String attType = "";
                // ATTACHMENT_TYPE is required only when a directory path is given. Without one,
                // get() throws and no mail is sent.
                if (dir != null && !dir.equals("")) {
                    attType = (String) mailProps.get("ATTACHMENT_TYPE");
                }
                String priority = (String) mailProps.get("ADMIN_MAIL_PRIORITY");
                String domainName = mailProps.optString("DOMAIN_NAME", "");
                String reportName = mailProps.optString("SCHEDULE_NAME");
                // With no report, the body becomes a resource key and the attachment is dropped.
                // DIRECTORY_PATH is still passed on.
                if (!isRepAvail) {
                    msg = "adssp.reports.common.scheduler.no_report_available";
                    attType = "";
                }

                JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1L);
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) dateFormatMap.get("simpleDateFormat");
                Date currentdate = new Date(System.currentTimeMillis());
                String scheduleTime = simpleDateFormat.format(currentdate);

                Hashtable keyPairValue = new Hashtable();
                // SCHEDULE_NAME is used as a resource key here, not as display text.
                keyPairValue.put("reportName", rb.getString(reportName));
                keyPairValue.put("dateTime", TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(), dateFormatMap, rb));
                keyPairValue.put("scheduleTime", scheduleTime);

                // Macros are added after the built-in keys, so a macro named reportName, dateTime
                // or scheduleTime replaces the built-in value.
                if (mailProps.has("MACRO_KEY_VALUES")) {
                    JSONObject macroObj = (JSONObject) mailProps.get("MACRO_KEY_VALUES");
                    Iterator macroItr = macroObj.keys();
                    while (macroItr.hasNext()) {
                        String macroKey = (String) macroItr.next();
                        keyPairValue.put(macroKey, String.valueOf(macroObj.get(macroKey)));
                    }
                }

                msg = FormatUtil.getNameFormats(domainName, msg, keyPairValue);
                sub = FormatUtil.getNameFormats(domainName, sub, keyPairValue);

                map.put("MAIL_SUBJECT", sub);
                map.put("MAIL_CONTENT", msg);
                map.put("ATTACHMENT_TYPE", attType);
                map.put("DIRECTORY_PATH", dir);
                map.put("IMG_ATTACHMENT", "true");
                map.put("IMG_CONTENT", mailProps.optString("IMG_CONTENT", "../image_links"));
                map.put("IMG_DIRECTORY_PATH", mailProps.optString("IMG_DIRECTORY_PATH", SendMailAPI.DEFAULT_MAIL_IMAGE_STORAGE_LOCATION));
                map.put("MAIL_PRIORITY", priority);
                map.put("DOMAIN_NAME", (domainName != null) ? domainName : "");
                if (mailProps.has("DOMAIN_LIST")) {
                    map.put("DOMAIN_LIST", mailProps.get("DOMAIN_LIST"));
                } else {
                    map.put("DOMAIN_LIST", "");
                }
                map.put("MAIL_SENT_TIME", System.currentTimeMillis());
                map.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
                map.put("ACTION_NAME", mailProps.optString("actionName","adssp.reports.audit_report.notification_delivery_report.mail_to_admin"));
                map.put("SCHEDULE_NAME", mailProps.optString("scheduleName",""));
                if(mailProps.has("EXPORT_REPORT_NAMES") && mailProps.get("EXPORT_REPORT_NAMES") != null){
                    JSONArray tmp= (JSONArray) mailProps.get("EXPORT_REPORT_NAMES");
                    ArrayList exportReportNames = new ArrayList();
                    for(int i=0; i<tmp.length(); i++){
                        exportReportNames.add(tmp.get(i));
                    }
                    map.put("EXPORT_REPORT_NAMES", exportReportNames);
                }
                String mailStatus = "adssp.common.text.mail_sent_success";
                String distinguishedName = mailProps.optString("DN");
                Object objectGuid = null;
                Object managerName = null;
                boolean isAdmin = true;
                // A DN means the mail goes to a manager instead of the administrator
                if (!"".equalsIgnoreCase(distinguishedName)) {
                    // The DN must have an entry in notifyMgrProps. Otherwise a JSONException
                    // aborts before any mail is sent. Only the first GUID and the first name are
                    // used.
                    JSONObject managerProps = mailProps.getJSONObject("notifyMgrProps");
                    JSONObject managerObj = managerProps.getJSONObject(distinguishedName);
                    objectGuid = ((JSONArray)managerObj.opt("OBJECT_GUID")).get(0);
                    managerName = ((JSONArray)managerObj.opt("NAME")).get(0);
                    isAdmin = false;
                }

                // The same map is reused for every address. MAIL_IDS is replaced each time, so
                // each address gets its own mail.
                for (int i = 0; i < mailIds.length; i++) {
                    Hashtable statusProps = new Hashtable();
                    String mail = mailIds[i];
                    if (StringUtil.isValidEmailID(mail)) {
                        // In admin mode the address itself serves as GUID and name, so statusProps
                        // is looked up by the address below.
                        if (isAdmin) {
                            objectGuid = mail;
                            managerName = mail;
                        }
                        map.put("MAIL_IDS",new String[]{mail});
                        map.put("NAME", managerName);
                        map.put("OBJECT_GUID", objectGuid);
                        Properties mailServerProp = ServerUtil.getMailServerSettings();
                        mailServerProp.put("HTML_FORMAT", "true");
                        JSONObject sentToObject = new JSONObject();
                        mailStatus = SendMailAPI.getInstance().sendMail(map, statusProps, mailServerProp);
                        AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject, mailStatus, mail);
                        if ("adssp.common.text.mail_sent_success".equals(mailStatus)) {
                            ++successCount;
                        } else {
                            // Only the last failure reason is kept.
                            mailProps.put("FAIL_REASON", mailStatus);
                        }
                        // This relies on sendMail having stored a Hashtable in statusProps under
                        // objectGuid. If the entry is missing, the exception ends the loop and
                        // MAIL_STATUS is not set.
                        Hashtable auditProps = (Hashtable)(statusProps.get(objectGuid));
                        auditProps.put("NOTIFICATION_SENT_TO", sentToObject);
                        auditProps.put("NOTIFICATION_CATEGORY", isAdmin ? "adssp.reports.audit_report.notification_delivery_report.category.admin" :
                                "adssp.reports.audit_report.notification_delivery_report.category.manager");
                        AuditAPI.getInstance();
                        AuditAPI.addNotificationAuditLogs(statusProps);
                    }
                }
                if (mailIds.length == 1) {
                    mailProps.put("MAIL_STATUS", mailStatus);
                } else if (successCount < mailIds.length) {
                    mailStatus = MessageFormat.format(rb.getString("adssp.reports.multiple_mails.status"), successCount, mailIds.length);
                    mailProps.put("MAIL_STATUS", mailStatus + "" + mailProps.get("FAIL_REASON"));
                } else {
                    mailProps.put("MAIL_STATUS", "adssp.common.text.mail_sent_success");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in mailToAdmin method :: " + e.getMessage(), e);
        }
    }

    /**
     * Inserts a generation record and returns its REPORT_GENERATION_ID, or null on failure.
     */
    public static Long addReportGenerationDetails(Hashtable reportProps) {
        Long ret = null;
        try {
            DataObject dataObj = DBUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSMObjectGenerationDetails");
            r.set("LOGIN_ID", reportProps.get("LOGIN_ID"));
            r.set("REPORT_ID", reportProps.get("REPORT_ID"));
            r.set("CREATION_TIME", new Long(System.currentTimeMillis()));
            r.set("STATUS", reportProps.get("STATUS"));
            r.set("REPORT_GENERATION_NAME", new Date().toString());
            r.set("DESCRIPTION", reportProps.get("DESCRIPTION"));
            r.set("DOMAIN_NAME", reportProps.get("DOMAIN_NAME"));
            dataObj.addRow(r);
            DBUtil.getPersistence().add(dataObj);
            // The id is read from the row after add(), once persistence has filled it in.
            ret = (Long) r.get("REPORT_GENERATION_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in addReportGenerationDetails method :: " + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Unlike the other methods here, this one does not catch exceptions from the writer.
     */
    public static void addSIDReportResult(Long generationId,String resultTableName,ArrayList guids) {
        RecordWriter writer = new RecordWriter(resultTableName);
        writer.writeData(generationId, guids);
        writer.flush();
    }

    /**
     * Assumes a row exists for generationId. If none does, getRow yields nothing to set, and the
     * resulting exception is only logged.
     */
    public static void updateReportGenerationDetails(Long generationId, int status, String desc, Long loginId) {
        try {
            Column col = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID");
            Criteria criteria = new Criteria(col, generationId, 0);
            DataObject dataObj = DBUtil.getPersistence().get("ADSMObjectGenerationDetails", criteria);
            Row r = dataObj.getRow("ADSMObjectGenerationDetails");
            r.set("STATUS", new Long(status));
            r.set("DESCRIPTION", desc);
            r.set("LOGIN_ID", loginId);
            dataObj.updateRow(r);
            DBUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updateReportGenerationDetails method :: " + e.getMessage(), e);
        }
    }
}
