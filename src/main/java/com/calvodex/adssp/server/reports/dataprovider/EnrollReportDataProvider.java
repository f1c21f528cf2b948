/*
 * Feeds several enrollment-style reports to JasperReports, choosing the row source by report id.
 * Id 107 uses LicenseReportHandler, 116 uses OfflineMFAReportHandler, 117 uses
 * FIDOCredentialsReportHandler, and every other id uses EnrollmentReportHandler. A constructor
 * loads the rows into list together with the resource bundle and date format. next() and
 * getFieldValue() then walk the rows as JSONObjects, localizing some status values on the way.
 * getReportParams() builds the headers, title and generation time for the same id; it relies on
 * the rb and customDateFormatMap that the constructor set.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.adventnet.sym.adsm.common.server.reports.LicensedUsersHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.enrollment.EnrollmentReportHandler;
import com.calvodex.adssp.server.reports.enrollment.FIDOCredentialsReportHandler;
import com.calvodex.adssp.server.reports.enrollment.OfflineMFAReportHandler;
import com.calvodex.adssp.server.reports.license.LicenseReportHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONObject;

public class EnrollReportDataProvider extends ReportDataProvider {

    private ArrayList list = null;
    private int index = -1;
    /**
     * Selects both the row source and the parameters; a request without REPORT_ID gives "", which
     * falls to the EnrollmentReportHandler branch.
     */
    private String reportId = "";
    ADSSPResourceBundle rb = null;
    SimpleDateFormat simpleDateFormat=null;
    /**
     * Starts empty; if a constructor fails before replacing it, getReportParams cannot find
     * simpleDateFormat and returns null.
     */
    JSONObject customDateFormatMap=new JSONObject();
    private int licUserCount = 0;
    public static final String LICENSE_REPORT = "107";

    public EnrollReportDataProvider(org.json.JSONObject requestObj, HttpServletRequest request) {
        dataAvailable = false;
        try {
            reportId = requestObj.optString("REPORT_ID");
            // domainName is null when the key is absent; when CommonUtil.isADSSPDomain accepts the
            // name, no fetch happens, list stays null and dataAvailable stays false.
            String domainName = requestObj.has("DOMAIN_NAME") ? requestObj.optString("DOMAIN_NAME", null) : null;
            if (!CommonUtil.isADSSPDomain(domainName)) {
                if (reportId.equals("107")) {
                    list = LicenseReportHandler.getUsersData(request, requestObj, new JSONObject(), true);
                } else if (reportId.equals("116")) {
                    list = OfflineMFAReportHandler.getReportData(requestObj, new JSONObject(), true);
                } else if (reportId.equals("117")) {
                    list = FIDOCredentialsReportHandler.getCredentials(request, requestObj, new JSONObject(), true);
                } else {
                    // Every id other than 107, 116 and 117, including 104, 105 and 115, takes this
                    // branch.
                    list = EnrollmentReportHandler.getUsersData(request, requestObj, new JSONObject(), true);
                }
            }
            if (list != null) {
                if (!list.isEmpty()) {
                    dataAvailable = true;
                }
            }
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            customDateFormatMap     = TimeZoneUtil.getCustomDateFormat(requestObj);
            simpleDateFormat        = (SimpleDateFormat)customDateFormatMap.get("simpleDateFormat");
        } catch (Exception e) {
            // A failure in any step, even after rows were loaded, reports no data.
            dataAvailable = false;
            e.printStackTrace();
        }
    }
    
    /**
     * Request-free variant: the rows come from props, and the bundle and date format come from the
     * defaults getBundle() and getCustomDateFormat(1L).
     */
    public EnrollReportDataProvider(String repId, JSONObject props){
        dataAvailable = false;
        try {
            reportId = repId;
            // The numeric comparison means an id such as "0107" also selects the license report,
            // while a non-numeric id throws NumberFormatException, which the catch turns into no
            // data.
            if(Long.parseLong(reportId)==107){
                list = LicenseReportHandler.getUsers(props);
            }else if(reportId.equals("116")){
                list = OfflineMFAReportHandler.getUsers(props);
            }else if(reportId.equals("117")) {
                list = FIDOCredentialsReportHandler.getCredentials(props);
            }else{
                list = EnrollmentReportHandler.getUsers(props);
            }
            if(list!=null) {
                if (!list.isEmpty()) {
                    dataAvailable = true;
                }
            }
            rb = ResourceBundleMgr.getInstance().getBundle();
            customDateFormatMap     = TimeZoneUtil.getCustomDateFormat(1L);
            simpleDateFormat        = (SimpleDateFormat)customDateFormatMap.get("simpleDateFormat");
        }catch (Exception e) {
            dataAvailable = false;
            e.printStackTrace();
        }
    }

    @Override
    public Map getReportParams() {
        try{
            // Column keys that pair by position with
            // EnrollmentReportHandler.PUSH_REG_DEVICE_COLUMNS_DISPLAY for report 115; that array
            // must not be longer than these seven keys.
            String[] reportParamsKeys={"samAccountName","userdomainName","osVersion","deviceModel","mobileAppStatus","platform","deviceUniqueId"};
            String TITLE = "TITLE";
            HashMap hm = new HashMap();
            hm.put("samAccountName",rb.getString("adssp.reports.common.text.sam_name"));
            hm.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
            hm.put("reportGenTimeLabel", rb.getString("adssp.reports.common.text.generated_at"));
            // Reads the format from the map rather than the simpleDateFormat field; both were set
            // in the same constructor step.
            hm.put("reportGenTimeValue", ((SimpleDateFormat) customDateFormatMap.get("simpleDateFormat")).format(new java.util.Date(System.currentTimeMillis())));
            if(reportId.equals("115")){
                hm.put("TITLE", rb.getString("adssp.reports.audit_rep.ssp_push_registerd_device"));
                int len=EnrollmentReportHandler.PUSH_REG_DEVICE_COLUMNS_DISPLAY.length;
                // Counts down from the last label to index 0, so with three labels it fills
                // reportParamsKeys[2], then [1], then [0].
                while(len-- > 0) {
                    hm.put(reportParamsKeys[len], rb.getString(EnrollmentReportHandler.PUSH_REG_DEVICE_COLUMNS_DISPLAY[len]));
                }
            }    else if(reportId.equals("116")){
                hm.put("TITLE", rb.getString("adssp.reports.audit_rep.offline_mfa_enrolled_device"));
                hm.put("COMPUTER_NAME",rb.getString("adssp.reports.offlinemfa.text.machine_name"));
                hm.put("OS" , rb.getString("adssp.common.text.operating_system"));
                hm.put("NAME" , rb.getString("adssp.reports.common.text.sam_name"));
                hm.put("ENROLLED_TIME", rb.getString("adssp.reports.enroll_rep.enroll.head_enrolled_time"));
                hm.put("LAST_SYNCED_TIME", rb.getString("adssp.reports.offlinemfa.text.last_synced_time"));
            }    else if(reportId.equals("117")){
                hm.put("TITLE", rb.getString("adssp.reports.audit_rep.fido_credentials"));
                hm.put("NAME" , rb.getString("adssp.reports.common.text.audit_login_name"));
                hm.put("FIDO_TYPE", rb.getString("adssp.reports.fido.credential_type"));
                hm.put("ENROLLED_CLIENT_USER_AGENT", rb.getString("adssp.reports.fido.registered_device_type"));
                hm.put("IS_BACKUP_ELIGIBLE", rb.getString("adssp.reports.fido.passkey"));
                hm.put("ENROLLED_TIME", rb.getString("adssp.reports.fido.enrolled_time"));
                hm.put("LAST_USED_TIME", rb.getString("adssp.reports.fido.last_used_time"));
                hm.put("LAST_USED_CLIENT_USER_AGENT",rb.getString("adssp.reports.fido.last_used_device_type"));
            }  else {
                // All ids other than 115, 116 and 117 share the display-name and OU headers.
                hm.put("displayName", rb.getString("adssp.reports.common.text.display_name_txt"));
                hm.put("ouName",  rb.getString("adssp.common.text.ou_name"));
                if(reportId.equals("107")){
                    JSONObject disclaimerSettings = ADSSPPersUtil.getUserDisclaimerSettings();
                    boolean isDisclaimerEnabled = disclaimerSettings.optBoolean("USER_DISCLAIMER_ENABLE_STATUS", false);
                    if(isDisclaimerEnabled){
                        // rb.getString is given the literal keys "true" or "false" to produce the
                        // localized flag.
                        hm.put("isDisclaimerEnabled",rb.getString("true"));
                    }else{
                        hm.put("isDisclaimerEnabled",rb.getString("false"));
                    }
                    hm.put("disclaimerStatus",rb.getString("adssp.reports.lincensedUsers.Disclaimer_status"));
                    hm.put("enrollStatus",rb.getString("adssp.reports.audit.licensedusers.table_enroll_status"));
                    hm.put("emfaLicenseStatus", rb.getString("adssp.reports.audit.licensedusers.text_emfa_license_consumed"));
                    hm.put(TITLE, rb.getString("adssp.reports.audit.licensedUsers"));
                    hm.put("licCountLabel", rb.getString("adssp.reports.audit.licensedUsers.export.lice_count"));
                    hm.put("emfaLicenseCountLabel",rb.getString("adssp.reports.audit.licensedUsers.export.emfa_lice_count"));
                    hm.put("licCountNoteLabel", rb.getString("adssp.reports.audit.licensedUsers.export.lic_count_note"));
                    int usedLicenseCount = LicensedUsersHandler.getUsedSSPRLicenseCount();
                    int totalLicense = LicenseUtil.getPurchasedUserCountForSSPR();
                    int usedUsersCountForEMFA = LicenseComponentUtil.getUsedLicenseCountForComponent(LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
                    int purchaseCountForEMFA = LicenseUtil.getPurchasedUserCountforEMFA();

                    // Builds text such as "40 of 100"; a purchased count of 1000000 or more shows
                    // the unlimited-license label instead of the number.
                    hm.put("licCountLabelValue", usedLicenseCount+" "+rb.getString("adssp.common.text.of")+" "+((totalLicense>=1000000)?rb.getString("adssp.tab.license.text.unlimited_license"):totalLicense));
                    // The same "used of purchased" text and the same 1000000 threshold are applied
                    // to the endpoint MFA component counts.
                    hm.put("emfaLicenseCountLabelValue", usedUsersCountForEMFA+" "+rb.getString("adssp.common.text.of")+" "+((purchaseCountForEMFA>=1000000)?rb.getString("adssp.tab.license.text.unlimited_license"):purchaseCountForEMFA));
                }else{
                    // Non-license reports get a generation-time label and a "date" copy of the
                    // formatted time instead of the license counts.
                    hm.put("reportGenTime", rb.getString("adssp.reports.common.text.generated_at"));
                    hm.put("date", hm.get("reportGenTimeValue"));
                }
                 // 104 and 105 store their titles under lowercase "title", unlike 107, 115, 116
                 // and 117, which use "TITLE".
                 if (reportId.equals("104")) {
                    hm.put(TITLE.toLowerCase(), rb.getString("adssp.reports.enroll_rep.enroll.heading"));
                }else if (reportId.equals("105")) {
                    hm.put(TITLE.toLowerCase(), rb.getString("adssp.common.text.non_enrolled_users"));
                }
            }
            return hm;
        }catch(Exception e){
            e.printStackTrace();
            // Any missing bundle key or lookup error yields null in place of the whole map.
            return null;
        }
    }

    @Override
    public JRDataSource getJRDataSource() {

        return this;
    }

    public java.lang.Object getFieldValue(JRField jRField) throws JRException {
        try {
            String fieldname = jRField.getName();

            // Uses the row selected by the last next(); index is -1 until the first call.
            JSONObject userObj = (JSONObject) list.get(index);
            Object value = userObj.opt(fieldname);
            // For report 104, time fields holding the untranslated NA key are replaced by its
            // localized text; a non-string value there makes the cast throw, and the catch returns
            // null.
            if(reportId.equals("104") && (fieldname.equalsIgnoreCase("ENROLLED_TIME") || fieldname.equalsIgnoreCase("MODIFIED_TIME")) && ((String)value).equalsIgnoreCase("adssp.reports.adreport.status.NA")){
                return rb.getString("adssp.reports.adreport.status.NA");
            }
            if(reportId.equals("115") && fieldname.equals("MAPP_STATUS")){
                // For report 115 the stored MAPP_STATUS is itself a bundle key, so it is looked up
                // rather than shown raw.
                value = rb.getString((String)userObj.get("MAPP_STATUS"));
            }
            // These status fields hold bundle keys in every report and are translated before
            // display; a null value is passed through unchanged.
            if(value != null && (fieldname.equalsIgnoreCase("DISCLAIMER_STATUS") || fieldname.equalsIgnoreCase("EMFA_LICENSE_STATUS") || fieldname.equalsIgnoreCase("REGISTRATION_STATUS"))){
                value = rb.getString(value.toString());
            }
            return value;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public java.lang.Object getList() {
        return list;
    }

    public boolean next() throws JRException {
        // Pre-increments, so the first call moves from -1 to row 0; list must be non-null by the
        // time this runs.
        index++;
        return index < list.size();
    }

    @Override
    public String getDesignFileName() {
        // The design file is looked up by the same id that chose the rows and parameters.
        return ReportHandler.getExportDesignFileName(reportId);
    }
}
