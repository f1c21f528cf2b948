/*
 * Backs the MFA framework's backup verification code feature: whether it applies to a user, the
 * code length, download, mail and print content, mail sending and auditing. The content methods
 * resolve a locale from the login ID, falling back to the locale of login 1 when the user has
 * none. They then look up the user's name and domain and fill either a resource bundle message or
 * an HTML template. Mail delivery and code generation are each audited using the login and domain
 * of the current authenticated credential. auditBackupCodeGeneration also needs a request bound to
 * the current thread, with a POLICY_ID attribute in its session.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;
import com.calvodex.idmf.fw.mfa.MFADataProviderInterface;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IDMMFADataProviderImpl implements MFADataProviderInterface {
    private static Logger logger = Logger.getLogger("IDMFLogger");
    /**
     * The print template path is resolved from the process working directory (user.dir), going one
     * level up and then into webapps/adssp/html. The file is read again on every print call, so
     * starting the server from another directory makes printing return empty content.
     */
    private static final String PRINT_BACKUPCODE_FILE = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "html" + File.separator + "PrintBackupCode.html";

    /**
     * Mail failures are not rethrown: the exception message becomes the delivery response and
     * false is returned. Either way, one delivery report is written for the TO_ADDRESSES value.
     */
    public boolean sendMail(JSONObject mailProps) throws Exception {
        boolean status = false;
        String mailResponse = "adssp.common.text.success";
        Long start_time =System.currentTimeMillis();
        try {
            MailAction.sendMail(mailProps);
            status = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in sendMail:IDMFMFADataProviderImpl ", e);
            mailResponse = e.getMessage();
        }
        // This runs after the try block, so it reports both success and failure. An exception
        // thrown while reading the credential here is not caught and escapes to the caller.
        AuditAPI.notifyDeliveryReport(AuthUtil.getUserCredential().getLoginName(), AuthUtil.getUserCredential().getDomainName(), mailProps.optString("TO_ADDRESSES"), "adssp.reports.audit_report.notification_delivery_report.backup_code_notificaiton", "adssp.reports.audit_report.notification_delivery_report.category.enduser", "adssp.reports.audit_report.notification_delivery_report.mail", mailResponse, mailProps.optString("TO_ADDRESSES"));
        return status;
    }

    public String getFormattedDate(Long loginId, Long time) throws Exception {
        return TimeZoneUtil.getTimeInCustomFormat(time, loginId, UserHandler.getUserAdapter().getLocale(loginId), true);
    }

    public String getBackupCodeDownloadFileName(Long loginId) throws Exception {
        JSONObject userProps = new JSONObject();
        UserUtil.getUserDetailsFromLoginId(loginId, new String[] {"NAME"}, userProps);
        // For example, product "Product Name" and user "user1" give
        // "Product_Name_user1_Backup_Verification_Codes.txt". Only spaces are replaced. If NAME is
        // absent, optString returns null and the name contains "null".
        return CommonUtil.getProductName().replaceAll(" " , "_") + "_" + userProps.optString("NAME", null) + "_Backup_Verification_Codes.txt";
    }

    /**
     * Passes EXPORT_CONTENT to get plain-text lines; the mail variant below passes MAIL_CONTENT to
     * get HTML lines.
     */
    public String getBackupVerificationCodeExportContent(Long loginId, JSONArray generatedCodes, String generatedTime) throws Exception {
        return getBackupVerificationCodeContent(loginId, generatedCodes, generatedTime, "EXPORT_CONTENT");
    }

    public String getBackupVerificationCodeMailContent(Long loginId, JSONArray generatedCodes, String generatedTime) throws Exception {
        return getBackupVerificationCodeContent(loginId, generatedCodes, generatedTime, "MAIL_CONTENT");
    }

    /**
     * Returns
     *   1. Content for downloading the generated backup verification code as a text file, containing the user name
     *      and domain, generated time and list of generated codes.
     *   2. Content for sending generated backup verification code as an email, containing the user name
     *      and domain, generated time and list of generated codes.
     * @param contentType - "EXPORT_CONTENT"/"MAIL_CONTENT"
     */
    public String getBackupVerificationCodeContent(Long loginId, JSONArray generatedCodes, String generatedTime, String contentType) throws Exception {
        /* Get User locale*/
        Long userLocaleId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
        // A user with no locale (-1) other than login 1 borrows login 1's locale, and a null login
        // ID also takes this branch. Unlike the print path, a -1 that remains is passed to
        // getLocale unchanged.
        if (userLocaleId == -1L && (loginId == null || loginId != 1 )) {
            userLocaleId = ResourceBundleMgr.getInstance().getUserLocaleId(1L);
        }
        Locale locale = ResourceBundleMgr.getInstance().getLocale(userLocaleId);
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        /* Get username and domainname */
        JSONObject userProps = new JSONObject();
        UserUtil.getUserDetailsFromLoginId(loginId, new String[] {"NAME" , "DOMAINNAME"}, userProps);

        StringBuilder codeBuild = new StringBuilder();
        // A null code array gives an empty code list rather than an error.
        if (generatedCodes != null) {
            for(int i = 0; i < generatedCodes.length(); i++) {
                // Export is plain text (spaces, newline) and mail is HTML (&nbsp;, <br>), numbered
                // from 1, e.g. "     1. CODE\n".
                if (contentType.equalsIgnoreCase("EXPORT_CONTENT")) {
                    codeBuild.append("     " + (i + 1)  + ". " + generatedCodes.getString(i) + "\n");
                } else {
                    codeBuild.append("&nbsp;" + (i + 1)  + ". " + generatedCodes.getString(i) + "<br>");
                }
            }
        }
        String content;
        // contentType is compared case-insensitively, and any value other than EXPORT_CONTENT gets
        // the mail format. The argument order differs between the two: export passes the codes as
        // {2} and the time as {3}, while mail passes the time as {2}, the codes as {3} and the
        // product name as {4}. Each bundle message must use the matching indexes.
        if (contentType.equalsIgnoreCase("EXPORT_CONTENT")) {
            content = rb.getString("idm.mfa.backup.backup_verification_code_export_content");
            content = MessageFormat.format(content, userProps.optString("NAME", null), userProps.optString("DOMAINNAME", null), codeBuild.toString(), generatedTime);
        } else {
            String selfProductName = CommonUtil.getProductName();
            content = rb.getString("idm.mfa.backup.backup_verification_code_email_body");
            content = MessageFormat.format(content,userProps.optString("NAME", null), userProps.optString("DOMAINNAME", null), generatedTime, codeBuild.toString(), selfProductName);
        }
        return content;
    }

    /**
     * Returns html content for print backup verification code.
     */
    public StringBuilder getBackupVerificationCodePrintContent(Long loginId, JSONArray generatedCodes, String generatedTime) throws Exception {
        // Every exception in this method is caught and printed, so the caller gets an empty
        // builder on any failure, for example a missing template file.
        StringBuilder bw = new StringBuilder();
        try {
            JSONObject personalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(loginId);
            Long userLocaleId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
            if (userLocaleId == -1L && (loginId == null || loginId !=1)) {
                userLocaleId = ResourceBundleMgr.getInstance().getUserLocaleId(1L);
            }
            Locale locale;
            // If the ID is still negative after the login 1 fallback, the bundle's default locale
            // is used.
            if (userLocaleId >= 0) {
                locale = ResourceBundleMgr.getInstance().getLocale(userLocaleId);
            } else {
                locale = ResourceBundleMgr.getInstance().getDefaultLocale();
            }
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale) ;
            // The personalized TITLE is itself a resource key and defaults to the product title
            // key.
            String browserTitle = rb.getString(personalizeSettings.optString("TITLE", "adssp.common.text.product_title"));

            /* Get username and domainname */
            JSONObject userProps = new JSONObject();
            UserUtil.getUserDetailsFromLoginId(loginId, new String[] {"NAME" , "DOMAINNAME"}, userProps);

            String backupVCTableValue = "";
            // Unlike the text path, a null code array throws here and the method returns empty
            // content. Each row has the form "<tr> <td>1</td> <td>CODE</td> </tr>", with both
            // cells HTML-escaped.
            for(int i = 0; i < generatedCodes.length(); i++) {
                backupVCTableValue +="<tr> <td>"+ StringEscapeUtils.escapeHtml4(Integer.toString((i + 1)))+"</td> <td>"+ StringEscapeUtils.escapeHtml4(generatedCodes.getString(i)) +"</td> </tr>";
            }
            
            // Fill the print template placeholders with localized values.
            String printContent = FileUtil.getFileContent(PRINT_BACKUPCODE_FILE, null);
            // String.replace substitutes every occurrence of each literal placeholder. The table
            // rows are escaped cell by cell above, which is why BACKUP_VC_TABLE_VALUE is inserted
            // without further escaping.
            printContent = printContent.replace("{BROWSER_TITLE}", browserTitle);
            printContent = printContent.replace("{BACKUP_VC_TITLE}", StringEscapeUtils.escapeHtml4(rb.getString("idm.mfa.backup.backup_verification_codes")));
            printContent = printContent.replace("{BACKUP_VC_DESC_HEADING}", StringEscapeUtils.escapeHtml4(rb.getString("idm.mfa.backup.description_heading")));
            printContent = printContent.replace("{BACKUP_VC_DESC}", StringEscapeUtils.escapeHtml4(rb.getString("idm.mfa.backup.backup_verification_code_print_desc")));
            printContent = printContent.replace("{BACKUP_VC_USERNAME_KEY}", StringEscapeUtils.escapeHtml4(rb.getString("idm.mfa.backup.user_name")));
            // If NAME or DOMAINNAME is absent, escapeHtml4 gets null and returns null, replace
            // then throws, and the whole result is empty.
            printContent = printContent.replace("{BACKUP_VC_USERNAME_VALUE}", StringEscapeUtils.escapeHtml4(userProps.optString("NAME", null)));
            printContent = printContent.replace("{BACKUP_VC_DOMAINNAME_KEY}", StringEscapeUtils.escapeHtml4(rb.getString("idm.common.text.domain_name")));
            printContent = printContent.replace("{BACKUP_VC_DOMAINNAME_VALUE}", StringEscapeUtils.escapeHtml4(userProps.optString("DOMAINNAME", null)));
            printContent = printContent.replace("{BACKUP_VC_GENERATED_TIME_KEY}", StringEscapeUtils.escapeHtml4(rb.getString("idm.mfa.backup.generated_time")));
            printContent = printContent.replace("{BACKUP_VC_GENERATED_TIME_VALUE}", StringEscapeUtils.escapeHtml4(generatedTime));
            printContent = printContent.replace("{BACKUP_VC_SER_NO_KEY}", StringEscapeUtils.escapeHtml4(rb.getString("idm.mfa.backup.serial_number")));
            printContent = printContent.replace("{BACKUP_VC_CODE_KEY}", StringEscapeUtils.escapeHtml4(rb.getString("idm.mfa.backup.backup_verification_code")));
            printContent = printContent.replace("{BACKUP_VC_TABLE_VALUE}", backupVCTableValue);
            bw.append(printContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bw;
    }

    public boolean isBackupVerificationCodeEnabled(Long loginId) throws Exception {
        try {
            // ADSSP role users are checked against the technician policy; all other users are
            // checked against their own policy.
            Long policyId = ADSSPRoleHandler.isADSSPUser(loginId) ? PolicyHandler.getTechnicianPolicyID() : PolicyHandler.getPolicyId(loginId);
            String isBackupVCEnabled = MFAUtil.getRequiredPCValue(policyId, "BACKUP_VERIFICATION_CODE_ENABLED", "SSPSecurity");
            // Only the exact string "1" enables the feature. A null value throws here, the
            // exception is caught, and the method returns false.
            if (!isBackupVCEnabled.equals("1")) {
                return false;
            }
            // The feature also requires REGISTRATION_STATUS 1 in SSPUserPropertyMap for this
            // login. When no value is found the result is null, which gives false.
            Integer regStatus = (Integer)DBUtil.getColumnValue("SSPUserPropertyMap","REGISTRATION_STATUS", new Criteria (Column.getColumn("SSPUserPropertyMap","USER_LOGIN_ID"),loginId,0));
            return  regStatus != null && 1 == regStatus;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any error while checking the mail configuration is reported as not configured.
     */
    public boolean isMailSettingsConfigured() throws Exception {
        try {
            return MailHandler.isMailConfigured();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getBackupVerificationCodeLength() throws Exception {
        try {
            String codeLength = ADSSPPersUtil.getSyMParameter("BACKUP_VERIFICATION_CODE_LENGTH");
            // The length comes from the BACKUP_VERIFICATION_CODE_LENGTH parameter and defaults to
            // 12 when it is absent. A non-numeric value throws NumberFormatException, which is
            // caught, and 12 is returned too.
            return codeLength != null ? Integer.parseInt(codeLength) : 12;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 12;
    }

    public void auditBackupCodeGeneration(JSONObject requestObject, Long time, int statusType ) {
        try {
            HttpServletRequest request = IDMThreadLocal.getCurrentRequest();
            // parseRequest fills requestObject from the current request. IP_ADDRESS must be
            // present afterwards, because getString throws when the key is missing.
            MFAUtil.parseRequest(IDMThreadLocal.getCurrentRequest(), requestObject);
            JSONObject reqHostDetails = com.calvodex.adssp.server.util.CommonUtil.getHostDetails(requestObject.getString("IP_ADDRESS"));
            // For self enrollment, the current user is recorded as both actor and target. The
            // policy name comes from the session's POLICY_ID. A statusType of 1 maps to the
            // success text and any other value to the failure text.
            MFAAudit.addMFAEnrollmentAudit(
                    AuthUtil.getUserCredential().getLoginName(),
                    AuthUtil.getUserCredential().getDomainName(),
                    AuthUtil.getUserCredential().getLoginName(),
                    AuthUtil.getUserCredential().getDomainName(),
                    PolicyHandler.getPolicyName((Long)request.getSession().getAttribute("POLICY_ID")),
                    MFAAudit.getMFAAuditTypeId("Enroll"),
                    MFAAudit.getMFAEnrollmentModuleId("SELF_ENROLLMENT", MFAAudit.getMFAAccessEndPointID("PRODUCT")),
                    MFAAudit.getMFAAccessModeId(requestObject),
                    MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID,
                    "audit.action.backup_verification_code",
                    time ,
                    reqHostDetails.optString("ip"),
                    reqHostDetails.optString("host"),
                    requestObject.optString("USER_AGENT"),
                    statusType,
                    statusType == 1 ? "adssp.common.text.success" : "adssp.common.text.failure");
        } catch (Exception e) {
            // Audit errors are only logged and never reach the caller.
            logger.log(Level.SEVERE, "Exception in setBackupCodeGenerationAudit method", e);
        }
    }
}
