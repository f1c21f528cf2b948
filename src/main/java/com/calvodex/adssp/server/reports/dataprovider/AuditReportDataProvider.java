/*
 * Feeds audit report rows to JasperReports as a data source, built either from an HTTP request
 * JSON with texts in that request's locale, or from a report ID and properties with the default
 * bundle. Each constructor loads a list of JSONObject rows through MFATrustReportHandler for the
 * MFA trust report IDs or AuditReportHandler otherwise, and sets dataAvailable only when the list
 * has rows. The report engine then calls next and getFieldValue for each row and field, while
 * getReportParams supplies labels, the generation time and a title chosen by report ID.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.AuditMgmtUtil;
import com.calvodex.adssp.server.reports.AuditReportHandler;
import com.calvodex.adssp.server.reports.ReportConstants;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.audit.MFATrustReportHandler;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditReportDataProvider extends ReportDataProvider {

    private static Logger logger = Logger.getLogger(AuditReportDataProvider.class.getName());
    private ArrayList list = null;
    /**
     * Starts at -1 so the first next() moves to row 0.
     */
    private int index = -1;
    private String reportId = "";
    ADSSPResourceBundle rb = null;
    SimpleDateFormat simpleDateFormat = null;
    JSONObject customDateFormatMap = new JSONObject();

    public AuditReportDataProvider(JSONObject requestObject, HttpServletRequest request) {
        dataAvailable = false;
        try {
            reportId = requestObject.optString(ReportConstants.REPORT_ID, null);

            JSONObject json = new JSONObject();
            // The MFA trust handler returns the row list directly here, whereas the audit handler
            // returns a JSON holding it under RESULTLIST.
            if (AuditMgmtUtil.MFA_TRUST_REPORT_IDS.contains(reportId)) {
                list = MFATrustReportHandler.getUsersData(requestObject, new JSONObject(), true);
            } else {
                json = AuditReportHandler.getAuditData(requestObject, true);
                list = (ArrayList) json.opt("RESULTLIST");
            }

            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    JSONObject resultRow = (JSONObject) list.get(i);
                    if (resultRow.has("LOGIN_NAME")) {
                        String userName = HtmlUtil.htmlUnescape(resultRow.optString("LOGIN_NAME", null));
                        String tempUserName = "";
                        // rebuild the name from 40-character chunks
                        for (int index =0; index <= userName.length();){

                            tempUserName = tempUserName+userName.substring(index, Math.min(index+40,userName.length()))+"";
                            index+=40;
                        }
                        resultRow.put("LOGIN_NAME", tempUserName);
                    }

                }

                // Set only for a non-empty list; a null or empty list leaves it false.
                dataAvailable = true;
            }

            // Bundle and date format are loaded after the rows, so a failure while loading rows
            // jumps to the catch and leaves rb and the format null.
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            customDateFormatMap = TimeZoneUtil.getCustomDateFormat(requestObject);
            simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
        } catch (Exception e) {
            dataAvailable = false;
            logger.log(Level.SEVERE, " Exception in AuditReportDataProvider", e);
        }
    }

    /**
     * Builds from a report ID and properties with no HTTP request, so the bundle comes from
     * getBundle() with no request and the date format from the fixed argument 1L; both handlers
     * here return a JSON read under RESULTLIST, and the LOGIN_NAME pass of the other constructor
     * is not applied.
     */
    public AuditReportDataProvider(String repId, JSONObject props) {
        dataAvailable = false;
        try {
            reportId = repId;
            JSONObject json = new JSONObject();
            if (AuditMgmtUtil.MFA_TRUST_REPORT_IDS.contains(reportId)) {
                json = MFATrustReportHandler.getUsersData(props);
            } else {
                json = AuditReportHandler.getAuditData(reportId, props);
            }
            list = (ArrayList) json.opt("RESULTLIST");
            if (list != null && list.size() > 0) {
                dataAvailable = true;
            }
            rb = ResourceBundleMgr.getInstance().getBundle();
            customDateFormatMap = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1L));
            simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
        } catch (Exception e) {
            dataAvailable = false;
            logger.log(Level.SEVERE, " Exception in AuditReportDataProvider", e);
        }
    }

    /**
     * Advances before comparing, so with three rows it returns true at 0, 1 and 2 and false at 3;
     * it reads list.size(), so it needs the list loaded by a constructor.
     */
    public boolean next() throws JRException {
        index++;
        return (index < list.size());
    }

    /**
     * The design file is chosen from the report ID string through ReportHandler.
     */
    public String getDesignFileName() {
        return ReportHandler.getExportDesignFileName(reportId);
    }

    /**
     * The provider is itself the data source, so the engine drives it through next and
     * getFieldValue on this object.
     */
    public JRDataSource getJRDataSource() {
        return this;
    }
    /**
     * Holds the IP of the current row for the HOST field; it changes only when IP is read, so HOST
     * sees this row's IP only if IP was read first, otherwise the previous row's value or the
     * empty string.
     */
    private String ip = "";

    public Object getFieldValue(JRField jRField) throws JRException {
        try {
            String fieldname = jRField.getName();
            // Rows are looked up at the index last set by next.
            JSONObject hash = (JSONObject) list.get(index);
            Object value = hash.opt(fieldname);
            // Absent values become the localized NA text, except ERROR_MESSAGE, whose null stands
            // for success below.
            value = ((value == null) && !fieldname.equals("ERROR_MESSAGE")) ? rb.getString("adssp.reports.adreport.status.NA") : value;

            Properties tableColumnNames = new Properties();
            if (fieldname.equals("LOGIN_ID")) {
                // User attempts (111) and MFA trust browser (136) rows carry the name under
                // LOGIN_NAME, other reports under NAME; JSONObject.get throws JSONException for a
                // missing key, which the catch turns into a null field.
                if(reportId.equals(String.valueOf(ReportConstants.USER_ATTEMPTS_REPORT_ID)) || reportId.equals(String.valueOf(ReportConstants.MFA_TRUST_BROWSER_REPORT_ID))) {
                    return (String) hash.get("LOGIN_NAME");
                }
                return (String) hash.get("NAME");

            } else if (fieldname.equals("DOMAIN_NAME")) {
                return value.toString();
            } else if (fieldname.equals("TIME") || fieldname.equalsIgnoreCase("EXPIRY_TIME")) {
                return value.toString();
            } else if (fieldname.equals("IP")) {
                ip = (String) value;
                return ip;
            } else if (fieldname.equals("HOST")) {
                String host = (String) value;
                String hostStr = host;
                if (!ip.equalsIgnoreCase("") && !ip.equals(host)) {
                    hostStr = hostStr + "(" + ip + ")";
                }
                return hostStr;
            } else if (fieldname.equals("ERROR_MESSAGE")) {
                // A null message maps to the success text; any other value is looked up as a
                // bundle key.
                value = (value == null) ? rb.handleGetObject("adssp.common.text.success") : rb.handleGetObject(value.toString());
            } else if (fieldname.equals("TYPE")) {
                // TYPE values are likewise resolved as bundle keys.
                value = rb.getString(value.toString());
            }
            return value;
        } catch (JSONException e) {
            logger.log(Level.SEVERE, " Exception in getFieldValue", e);
            return null;
        }
    }

    public Map getReportParams() {
        try {
            // The title entry uses the lower-case key title.
            String TITLE = "TITLE".toLowerCase();
            Map<String,String> hm = new HashMap<String,String>();

            hm.put("reportGenTimeLabel", rb.getString("adssp.reports.common.text.generated_at"));
            // Generation time is the current time in the format loaded by the constructor; date
            // below reuses the same string.
            hm.put("reportGenTimeValue", ((SimpleDateFormat) customDateFormatMap.get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
            hm.put("domain_Name", rb.getString("adssp.common.text.domain_name"));

            hm.put("reportGenTime", rb.getString("adssp.reports.common.text.generated_at"));
            hm.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
            hm.put("date", hm.get("reportGenTimeValue"));

            // Picks the title by comparing the report ID with each constant's decimal text; an ID
            // matching none, such as 110, leaves the map without a title entry.
            if (reportId.equals(String.valueOf(ReportConstants.RESET_PWD_REPORT_ID))) {
                hm.put(TITLE, rb.getString("adssp.reports.audit_rep.reset_audit.title"));
            } else if (reportId.equals(String.valueOf(ReportConstants.UNLOCK_ACC_REPORT_ID))) {
                hm.put(TITLE, rb.getString("adssp.reports.audit_rep.unlock_audit.title"));
            } else if (reportId.equals(String.valueOf(ReportConstants.AGENT_RESET_PASS_REPORT_ID))) {
                hm.put(TITLE, rb.getString("adssp.reports.audit_rep.agent.reset_audit.title"));
            }else if (reportId.equals(String.valueOf(ReportConstants.AGENT_UNLOCK_ACC_REPORT_ID))) {
                hm.put(TITLE, rb.getString("adssp.reports.audit_rep.agent.unlock_audit.title"));
            } else if (reportId.equals(String.valueOf(ReportConstants.SELF_UPDATE_REPORT_ID))) {
                hm.put(TITLE, rb.getString("adssp.reports.audit_rep.self_update_audit.title"));
            } else if (reportId.equals(String.valueOf(ReportConstants.FAILED_ATTEMPTS_REPORT_ID))) {
                //report title
                hm.put(TITLE, rb.getString("adssp.reports.audit_report.failed_identity_ver"));
            } else if (reportId.equals(String.valueOf(ReportConstants.MFA_FAILURE_REPORT_ID))) {
                //report title
                hm.put(TITLE, rb.getString("adssp.reports.audit_report.mfa_failure"));
            } else if (reportId.equals(String.valueOf(ReportConstants.CHANGE_PWD_REPORT_ID))) {
                hm.put(TITLE, rb.getString("adssp.reports.audit_rep.change_pwd_audit.title"));
            } else if (reportId.equals(String.valueOf(ReportConstants.USER_ATTEMPTS_REPORT_ID))) {
                hm.put(TITLE, rb.getString("adssp.reports.audit_rep.ssp_user_attempts.title"));
            } else if (reportId.equals(String.valueOf(ReportConstants.MFA_ENROLLMENT_REPORT_ID))) {
                //report title
                hm.put(TITLE, rb.getString("adssp.reports.mfa_report.mfa_enrollment"));
            } else if (reportId.equals(String.valueOf(ReportConstants.MFA_USAGE_REPORT_ID))) {
                //report title
                hm.put(TITLE, rb.getString("adssp.reports.mfa_report.mfa_usage_report"));
            } else if (reportId.equals(String.valueOf(ReportConstants.END_POINT_MFA_USAGE_REPORT_ID))) {
                //report title
                hm.put(TITLE, rb.getString("adssp.reports.mfa_report.endpoint_mfa_usage"));
            } else if (reportId.equals(String.valueOf(ReportConstants.MOBILE_MFA_USAGE_REPORT_ID))) {
                //report title
                hm.put(TITLE, rb.getString("adssp.reports.mfa_report.mobile_mfa_usage"));
            } else if (reportId.equals(String.valueOf(ReportConstants.BACKUP_CODE_USAGE_REPORT_ID))) {
                //report title
                hm.put(TITLE, rb.getString("adssp.reports.mfa_report.backup_code_usage"));
            } else if (reportId.equals(String.valueOf(ReportConstants.MFA_TRUST_BROWSER_REPORT_ID))) {
                //report title
                hm.put(TITLE, rb.getString("adssp.reports.mfa_report.trust_browser"));
            } else if (reportId.equals(String.valueOf(ReportConstants.MFA_TRUST_DEVICES_REPORT_ID))) {
                //report title
                hm.put(TITLE, rb.getString("adssp.reports.mfa_report.trust_devices"));
            }
            else if (reportId.equals(String.valueOf(ReportConstants.APPLICATION_ACCESS_REPORT_ID))) {
                hm.put(TITLE, rb.getString("adssp.reports.audit_rep.application_access_report.title"));
                hm.put("date", hm.get("reportGenTimeValue"));

                hm.put("reportGenTime", rb.getString("adssp.reports.common.text.generated_at"));
            } else if (reportId.equals(String.valueOf(ReportConstants.USER_PROVISIONING_REPORT_ID))) {
                hm.put(TITLE, rb.getString("adssp.reports.audit_rep.user_provisioning_report.title"));
                hm.put("date", hm.get("reportGenTimeValue"));

                hm.put("reportGenTime", rb.getString("adssp.reports.common.text.generated_at"));
            }
            return hm;
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in getReportParams", e);
            return null;
        }
    }

    /**
     * Returns the loaded row list itself, typed as Object, or null when no list was loaded.
     */
    public Object getList() {
        return list;
    }
}
