/*
 * Manages one-time backup verification codes for multi-factor sign-in, stored as rows of the
 * IDMFMFABackupCode table keyed by LOGIN_ID. Codes are generated in batches, stored without spaces
 * and handed out grouped in fours; verification strips spaces, finds a matching row and deletes
 * it, so a code is accepted once. Rows whose EXPIRY_AGE is -1 never expire, while others lapse
 * after GENERATED_TIME plus their age, and deleteExpiredBackupCodes runs before enrollment checks
 * and verification so lapsed codes are neither counted nor accepted. Date formatting, code length,
 * mail, print, export content and auditing go through the MFA data provider from IDMAPIFactory,
 * with local fallbacks when it throws.
 */
package com.calvodex.idmf.fw.mfa.backupcode;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.mfa.MFADataProviderInterface;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every method is static and shares only the logger and the backup code
 * table.
 */
public class BackupVerificationCodeHandler extends BackupVerificationCodeConstants {
    
    /**
     * All failures in this class are logged here at SEVERE, and most methods then return false,
     * null or an empty object instead of rethrowing.
     */
    private static Logger logger = Logger.getLogger("IDMFLogger");
    /**
     * Returns true only when a stored code for this login matches; the matched row's GENERATED_BY
     * is copied into requestObj before the row is deleted. A null confirmCode throws inside the
     * try and the method returns false.
     */
    public static boolean verifyCode(Long loginId, String confirmCode, JSONObject requestObj) {
        boolean isValidCode = Boolean.FALSE;
        try {
            //Remove spaces so that codes entered in their grouped display form are accepted
            confirmCode = confirmCode.replaceAll(" ", "");
            //In order to make sure a verification code will never be used after its expiration, delete expired codes before validating.
            deleteExpiredBackupCodes(loginId);

            String tableName = "IDMFMFABackupCode";
            // Comparison 0 is equality, so the lookup is restricted to this login's rows with
            // exactly this code.
            Criteria cr = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
            cr = cr.and(new Criteria(Column.getColumn(tableName, "VERIFICATION_CODE"), confirmCode, 0, true));
            DataObject dObj = CommonUtil.getPersistenceLite().get(tableName, cr);
            if(!dObj.isEmpty()) {
                Iterator it = dObj.getRows(tableName);
                // Only the first matching row is consumed, so one successful check removes one
                // stored code.
                if(it.hasNext()) {
                    Row r = (Row) it.next();
                    isValidCode=true;
                    requestObj.put("GENERATED_BY", r.get("GENERATED_BY"));
                    CommonUtil.getPersistenceLite().delete(r);
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
        return isValidCode;
    }
    /**
     * Returns the user's existing codes of the requested kind, or a freshly generated batch when
     * none exist; on failure the result may be empty or null.
     */
    public static JSONObject getBackupVerificationCodes(Long loginId, Long generatedBy, Long expiryAge, String expiryAgeTimeUnit, int noOfCodesToGenerate) {
        
        JSONObject verificationCodeDetails = new JSONObject();
        try {
            // A positive expiryAge asks for temporary codes; null, zero or a negative value asks
            // for never-expiring ones. For example expiryAge 30 gives isTempCodes true, so the
            // enrollment check looks only at rows whose EXPIRY_AGE is not -1.
            boolean isTempCodes = (expiryAge!=null && expiryAge>0);
            //If no codes of the requested kind (temporary or never expiring) are enrolled, generate new backup codes
            if(!isBackupVerificationCodeEnrolled(loginId, null, (!isTempCodes))) {
                verificationCodeDetails = BackupVerificationCodeHandler.generateBackupVerificationCodes(loginId, expiryAge, expiryAgeTimeUnit, generatedBy, noOfCodesToGenerate);
            }
            // Otherwise, return the previously generated verification codes
            else {
                // For temporary requests only temporary rows are read back; for never-expiring
                // requests the null filter reads every row of the login regardless of expiry.
                verificationCodeDetails = BackupVerificationCodeHandler.getBackupVerificationCodeDetails(loginId, null, isTempCodes);
            }
        }
        catch(Exception e) {
           logger.log(Level.SEVERE, "", e);
        }
        return verificationCodeDetails;
    }

    /**
     * Replaces the user's never-expiring codes with five new ones generated by the user
     * themselves, auditing status 1 on success and 0 otherwise.
     */
    public static JSONObject generateBackupVerificationCodeDetails(JSONObject requestObject, Long loginId) throws Exception {
        try {
            // Delete the existing never-expiring backup codes & generate new codes
            BackupVerificationCodeHandler.removeBackupVerificationCodeEnrollment(loginId, true);
            JSONObject codeDetails = BackupVerificationCodeHandler.generateBackupVerificationCodes(loginId, -1L, "Minutes", loginId, 5);
            // generateBackupVerificationCodes returns an empty object when persisting fails, so an
            // empty result is audited as a failure.
            if(codeDetails.length() > 0){
                setBackupCodeGenerationAudit(requestObject, 1);
            }
            else{
                setBackupCodeGenerationAudit(requestObject, 0);
            }
            return codeDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
            setBackupCodeGenerationAudit(requestObject, 0);
        }
        return null;
    }

    /**
     * Creates noOfCodes random codes sharing one generation time, expiry and generator, inserts
     * them in a single add, and returns the display-formatted list with the batch details.
     */
    public static JSONObject generateBackupVerificationCodes(Long loginId, Long expiryAge, String expiryAgeTimeUnit, Long generatedBy, int noOfCodes) {
        
        JSONObject codeDetails = new JSONObject();
        try {
            Long currentTime = System.currentTimeMillis();
            // The resource bundle is resolved for this login, so the allowed characters can differ
            // per user language.
            ADSResourceBundle rb = I18N.getInstance().getBundle(loginId);
            Row row = null;
            DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
            int codeLength = getBackupVerificationCodeLength();
            // The bundle value is used only when it differs from its own key, which the code
            // treats as the key being unset; otherwise codes draw from lowercase letters and
            // digits.
            String codeChars = (!"idm.mfa.backup.verification_code.allowed_chars".equals(rb.getString("idm.mfa.backup.verification_code.allowed_chars"))) ? rb.getString("idm.mfa.backup.verification_code.allowed_chars") : "abcdefghijklmnopqrstuvwxyz0123456789";
    
            JSONArray codeList = new JSONArray();
            for(int i=0; i<noOfCodes; i++) {
                String verCode = StrUtil.generateUniqueCode(codeLength, codeChars);
                row = new Row("IDMFMFABackupCode");
                row.set("LOGIN_ID", loginId);
                row.set("VERIFICATION_CODE", verCode);
                row.set("GENERATED_TIME", currentTime);
                row.set("EXPIRY_AGE", expiryAge);
                row.set("EXPIRY_AGE_TIME_UNIT", expiryAgeTimeUnit);
                row.set("GENERATED_BY", generatedBy);
                dObj.addRow(row);
                codeList.put(verCode);
            }
            // All rows are inserted together after the loop; if this throws, nothing has been put
            // into codeDetails yet and the caller gets an empty object.
            CommonUtil.getPersistenceLite().add(dObj);
            
            //Format the code for better readability and convenient display
            codeList = formatBackupVerificationCodes(codeList);
            codeDetails.put("VERIFICATION_CODE", codeList);
            
            codeDetails.put("GENERATED_TIME", getFormatedDate(loginId, currentTime));
            codeDetails.put("EXPIRY_AGE", expiryAge);
            codeDetails.put("EXPIRY_AGE_TIME_UNIT", expiryAgeTimeUnit);
            codeDetails.put("IS_BACKUP_CODE_GENERATED",true);
        }
         catch(Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
        return codeDetails;
    }

    /**
     * Streams the user's codes as a plain-text attachment built from the provider's export
     * content.
     */
    public static void exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response, Long loginId) {
        
        try {
            String fileName = getBackupCodeDownloadFileName(loginId);
            // URLEncoder applies form encoding and turns spaces into plus signs, so they are
            // changed to %20 for the header's file name. For example "My Codes.txt" becomes
            // "My%20Codes.txt".
            String encodedFilename = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
            response.setContentType("text/plain");
            response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
            String verificationCodeDetails = getBackupVerificationCodeExportContent(loginId);
            OutputStream out = response.getOutputStream();
            // The text is turned into bytes with the platform default charset.
            out.write(verificationCodeDetails.getBytes());
            out.close();
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception",ex);
        }
    }

    /**
     * Writes the provider's printable page of the user's own codes; if loading the codes or
     * building the page fails, the response text is empty.
     */
    public static void printBackupVerificationCode(HttpServletRequest request, HttpServletResponse response, Long loginId) {
        StringBuilder bw = new StringBuilder();
        try {
            // This overload reads codes generated by the user themselves, of any expiry kind; a
            // null result makes the next call throw and leaves bw empty.
            JSONObject backupCodesDetails = BackupVerificationCodeHandler.getBackupVerificationCodeDetails(loginId);
            MFADataProviderInterface dataProviderInterface = IDMAPIFactory.getInstance().getMFADataProvider();
            bw = dataProviderInterface.getBackupVerificationCodePrintContent(loginId, backupCodesDetails.getJSONArray("VERIFICATION_CODE"), backupCodesDetails.getString("GENERATED_TIME"));
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception",ex);
        }
        CommonUtil.setResponseText(response, bw.toString());
    }

    /**
     * Mails the user's codes to TO_MAILID from queryParams and reports the outcome under
     * SUCCESS_MESSAGE or ERROR_MESSAGE as resource keys, not translated text. A missing TO_MAILID
     * throws and yields an empty result.
     */
    public static JSONObject emailBackupVerificationCode(Long loginId, JSONObject queryParams)
    {
        JSONObject result = new JSONObject();
        try {
            JSONObject mailProps = new JSONObject();
            ADSResourceBundle rb = I18N.getInstance().getBundle(loginId);
            String toMailId = queryParams.getString("TO_MAILID");
            boolean isValidEmailID = StringUtil.isValidEmail(toMailId, new String[0]);

            if (isValidEmailID) {
                String subject = rb.getString("idm.mfa.backup.backup_verification_code_email_subject");
                String message = getBackupVerificationCodeMailContent(loginId);

                mailProps.put("TO_ADDRESSES", toMailId);
                mailProps.put("SUBJECT", subject);
                mailProps.put("MESSAGE", message);
                // The mail body is sent as HTML, so the provider's mail content is expected to be
                // markup.
                mailProps.put("ENABLE_HTML_FORMAT",true);

                if (sendMail(mailProps)) {
                    result.put("SUCCESS_MESSAGE","idm.mfa.backup.successfully_sent_mail");
                }
                else {
                    result.put("ERROR_MESSAGE","idm.mfa.backup.unable_to_send_mail");
                }
            }
            else {
                result.put("ERROR_MESSAGE", "idm.mfa.backup.enter_valid_mail_address");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception",e);
        }
        return result;
    }

    /**
     * Builds mail content from the user's self-generated codes; returns null when the codes or the
     * provider call fail.
     */
    public static String getBackupVerificationCodeMailContent(Long loginId) {
        
        String verificationCodeDetails = null;
        try {
            JSONObject backupCodesDetails = BackupVerificationCodeHandler.getBackupVerificationCodeDetails(loginId);
            MFADataProviderInterface dataProviderInterface = IDMAPIFactory.getInstance().getMFADataProvider();
            verificationCodeDetails = dataProviderInterface.getBackupVerificationCodeMailContent(loginId, backupCodesDetails.getJSONArray("VERIFICATION_CODE"), backupCodesDetails.getString("GENERATED_TIME"));
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception",ex);
        }
        return verificationCodeDetails;
    }

    /**
     * Builds the download text from the user's self-generated codes; returns null on failure,
     * which exportBackupVerificationCode then fails to write.
     */
    public static String getBackupVerificationCodeExportContent(Long loginId) {
        String verificationCodeDetails = null;
        try {
            JSONObject backupCodesDetails = getBackupVerificationCodeDetails(loginId);
            MFADataProviderInterface dataProviderInterface = IDMAPIFactory.getInstance().getMFADataProvider();
            verificationCodeDetails = dataProviderInterface.getBackupVerificationCodeExportContent(loginId, backupCodesDetails.getJSONArray("VERIFICATION_CODE"), backupCodesDetails.getString("GENERATED_TIME"));
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception",ex);
        }
        return verificationCodeDetails;
    }

    /**
     * With the flag set only rows whose EXPIRY_AGE is -1 are deleted; otherwise every code of the
     * login is deleted.
     */
    public static void removeBackupVerificationCodeEnrollment(Long loginId,boolean isNeverExpireCodesOnly) {
        
        try {
            Criteria cr = new Criteria(Column.getColumn("IDMFMFABackupCode","LOGIN_ID"), loginId, 0);
            cr = (isNeverExpireCodesOnly) ? cr.and(new Criteria(Column.getColumn("IDMFMFABackupCode","EXPIRY_AGE"),-1L,0)) : cr;
            CommonUtil.getPersistenceLite().delete(cr);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception",e);
        }
    }

    /**
     * Checks whether the given loginId is enrolled for Backup Verification Code.
     *
     * @param loginId the login id of the user
     * @return true, when the given user has enrolled for Backup Verification Code; false, otherwise.
     */
    public static boolean isBackupVerificationCodeEnrolled(Long loginId) {
        return BackupVerificationCodeHandler.isBackupVerificationCodeEnrolled(loginId, null);
    }

    /**
     * Checks whether the user is enrolled for Backup Verification Code.
     * 
     * @param loginId the login id of the user who's validity need to be checked.
     * @param generatedBy the login id of the person who has generated the verification code
     * @return true, when the given user has enrolled for Backup Verification Code; false, otherwise.
     */
    public static boolean isBackupVerificationCodeEnrolled(Long loginId, Long generatedBy) {
        return BackupVerificationCodeHandler.isBackupVerificationCodeEnrolled(loginId, generatedBy, null);
    }

    /**
     * Counts only codes still valid after expired ones are purged. A null generatedBy matches any
     * generator; isNeverExpireCodesOnly null matches any expiry, true only EXPIRY_AGE -1 and false
     * only other ages. Any failure reports not enrolled.
     */
    public static boolean isBackupVerificationCodeEnrolled(Long loginId, Long generatedBy, Boolean isNeverExpireCodesOnly) {
        boolean isEnrolled = false;
        try {
            //Delete expired codes before checking the validity.
            BackupVerificationCodeHandler.deleteExpiredBackupCodes(loginId);

            DataObject dObj = BackupVerificationCodeHandler.getBackupCodeDO(loginId, generatedBy, isNeverExpireCodesOnly);
            if (!dObj.isEmpty()) {
                isEnrolled = true;
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception",e);
        }
        return isEnrolled;
    }
    
    /**
     * Deletes the backup verification codes that are expired. 
     * 
     * @param loginId the login id of the user who's expired backup verification codes need to be deleted
     * 
     */
    public static void deleteExpiredBackupCodes(Long loginId) {
        
        try {
            // Only temporary rows are loaded, since never-expiring rows can never lapse.
            DataObject dObj = BackupVerificationCodeHandler.getBackupCodeDO(loginId, null, false);

            if (!dObj.isEmpty()) {
                Long currentTime = System.currentTimeMillis();
                Iterator it = dObj.getRows("IDMFMFABackupCode");
                while (it.hasNext()) {
                    Row r = (Row) it.next();

                    // Ages are normalised to minutes: Hours are multiplied by 60, Days by 1440,
                    // and any other unit, such as Minutes, is used as is.
                    String timeUnit = (String) r.get("EXPIRY_AGE_TIME_UNIT");
                    Long expiryAge = (Long) r.get("EXPIRY_AGE");
                    if (("Hours").equalsIgnoreCase(timeUnit)) {
                        expiryAge = expiryAge * 60L;
                    } else if (("Days").equalsIgnoreCase(timeUnit)) {
                        expiryAge = expiryAge * 24L * 60L;
                    }

                    // A code generated at time T with 2 Hours becomes 120 minutes, or 7,200,000
                    // ms, and is removed once T plus 7,200,000 is before now; at exactly that
                    // instant it is still valid.
                    if ((((Long) r.get("GENERATED_TIME")) + (expiryAge * 60L * 1000L)) < currentTime) {
                        dObj.deleteRow(r);
                    }
                }
                // Rows are only marked for deletion inside the DataObject; this update writes
                // those deletions to the table.
                CommonUtil.getPersistenceLite().update(dObj);
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
    }

    /**
     * Returns false when the provider cannot be reached or throws, so callers see one result for
     * both failure and refusal.
     */
    public static boolean sendMail(JSONObject mailProps) throws Exception {
        try {
            MFADataProviderInterface dataProviderInterface = IDMAPIFactory.getInstance().getMFADataProvider();
            return dataProviderInterface.sendMail(mailProps);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
        return false;
    }

    /**
     * Falls back to the raw millisecond value as text when the provider cannot format it.
     */
    public static String getFormatedDate(Long loginId, Long time) throws Exception {
        try {
            MFADataProviderInterface dataProviderInterface = IDMAPIFactory.getInstance().getMFADataProvider();
            return dataProviderInterface.getFormattedDate(loginId, time);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
            return time.toString();
        }
    }

    /**
     * The provider sets the code length; 12 is used when it fails.
     */
    public static int getBackupVerificationCodeLength() throws Exception {
        try {
            MFADataProviderInterface dataProviderInterface = IDMAPIFactory.getInstance().getMFADataProvider();
            return dataProviderInterface.getBackupVerificationCodeLength();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
        return 12;
    }

    /**
     * Treats any provider failure as backup codes being disabled for the user.
     */
    public static boolean isBackupVerificationCodeEnabled(Long loginId) {
        try {
            MFADataProviderInterface dataProviderInterface = IDMAPIFactory.getInstance().getMFADataProvider();
            return dataProviderInterface.isBackupVerificationCodeEnabled(loginId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
            return false;
        }
    }

    /**
     * Changes the expiry of the single row with this UNIQUE_ID; returns true even when no row
     * matches, and false only when an exception occurs.
     */
    public static boolean updateBackupCodeExpiryAge(Long codeUniqueId, Long expiryAge, String expiryAgeTimeUnit) {
        boolean status = true;
        try {
            Criteria criteria = new Criteria(Column.getColumn("IDMFMFABackupCode", "UNIQUE_ID"), codeUniqueId, 0);
            DataObject dObj = CommonUtil.getPersistenceLite().get("IDMFMFABackupCode", criteria);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow("IDMFMFABackupCode");
                r.set("EXPIRY_AGE", expiryAge);
                r.set("EXPIRY_AGE_TIME_UNIT", expiryAgeTimeUnit);
                dObj.updateRow(r);
                CommonUtil.getPersistenceLite().update(dObj);
            }
        } catch (Exception e) {
            status = false;
            logger.log(Level.SEVERE, "Exception", e);
        }
        return status;
    }

    /**
     * Reports mail as unconfigured when the provider fails.
     */
    public static boolean isMailSettingsConfigured() {
        try {
            MFADataProviderInterface dataProviderInterface = IDMAPIFactory.getInstance().getMFADataProvider();
            return dataProviderInterface.isMailSettingsConfigured();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
        return false;
    }
    
    public static String getBackupCodeDownloadFileName(Long loginId) throws Exception {
        try {
            MFADataProviderInterface dataProviderInterface = IDMAPIFactory.getInstance().getMFADataProvider();
            return dataProviderInterface.getBackupCodeDownloadFileName(loginId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
        // Fallback name replaces spaces in the product name with underscores. For example "My
        // Product" gives "My_Product_Backup_Verification_Codes.txt".
        return CommonUtil.getProductName().replaceAll(" ", "_") + "_Backup_Verification_Codes.txt";
    }

    /**
     * Reads codes the user generated for themselves, of any expiry kind.
     */
    public static JSONObject getBackupVerificationCodeDetails(Long loginId) {
        return getBackupVerificationCodeDetails(loginId, loginId, false);
    }

    public static JSONObject getBackupVerificationCodeDetails(Long loginId, Long generatedBy, boolean isTempCodesOnly) {
        try {
            // A true isTempCodesOnly maps to false for getBackupCodeDO, selecting rows whose
            // EXPIRY_AGE is not -1; false maps to null, selecting all rows.
            DataObject dObj = BackupVerificationCodeHandler.getBackupCodeDO(loginId, generatedBy, (isTempCodesOnly) ? Boolean.valueOf(false) : null);
            if(dObj.isEmpty()) {
                return null;
            }
           
            JSONObject codeDetails = new JSONObject();
            JSONArray verificationCodes = new JSONArray();
            // Generation time and expiry come from the first row only, which holds for a batch
            // made in one generateBackupVerificationCodes call since all its rows share these
            // values.
            Row row = dObj.getFirstRow("IDMFMFABackupCode");
            codeDetails.put("GENERATED_TIME", BackupVerificationCodeHandler.getFormatedDate(loginId, ((Long)row.get("GENERATED_TIME"))));
            codeDetails.put("EXPIRY_AGE",  (Long) row.get("EXPIRY_AGE"));
            codeDetails.put("EXPIRY_AGE_TIME_UNIT",  ((String) row.get("EXPIRY_AGE_TIME_UNIT")));
            Iterator it = dObj.getRows("IDMFMFABackupCode");
            while(it.hasNext()) {
                row = (Row) it.next();
                String verCode = (String) row.get("VERIFICATION_CODE");
                verificationCodes.put(verCode);
            }
            codeDetails.put("VERIFICATION_CODE", BackupVerificationCodeHandler.formatBackupVerificationCodes(verificationCodes));
            return codeDetails;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception", ex);
        }
        return null;
    }
    
    /*
    * Formats each verification code in the array by appending a space after every 4 characters of the code.
    */
    private static JSONArray formatBackupVerificationCodes(JSONArray verificationCodes) {
        try {
            for(int i=0;i<verificationCodes.length();i++) {
                String code = verificationCodes.getString(i);
                StringBuilder res = new StringBuilder();
                for(int k=0;k< (code.length()/4); k++) {
                    res.append(code.substring(k*4,(k*4)+4));
                    res.append(" ");
                }
                //If the code length is not divisible by 4, append the remaining characters at the end
                if((code.length()%4) != 0) {
                    // This takes the last length modulo 4 characters, so for length 10 the final
                    // two characters follow the second group.
                    res.append(code.substring(code.length()-(code.length()%4),code.length()));
                }
                verificationCodes.put(i,res.toString());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception",ex);
        }
        return verificationCodes;
    }
    
    /**
     * The boolean is always non-null here, so it picks either never-expiring rows or temporary
     * rows, never both; returns null when none exist or on failure.
     */
    public static String getBackupVerificationCodeGeneratedTime(Long loginId, Long generatedBy, boolean isNeverExpireCodes) {
        try {
            DataObject dObj = BackupVerificationCodeHandler.getBackupCodeDO(loginId, generatedBy, isNeverExpireCodes);

            if (dObj.isEmpty()) {
                return null;
            }
            Row r = dObj.getFirstRow("IDMFMFABackupCode");
            Long time = (Long) r.get("GENERATED_TIME");
            return BackupVerificationCodeHandler.getFormatedDate(loginId, time);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception", ex);
        }
        return null;
    }

    /**
    * Gets the JSON object with required values from the Backup Verification Code Table for the specified fields.
    *
    * @param requiredColumns the list of columns that need to be fetched
    * @param loginId the login id of the user whose backup verification codes are fetched
    * @param generatedBy the login id of the user who generated the backup verification codes; null, for any
    * @param isTempCodesOnly true, if only the temporary backup code's details are to be fetched; false, for all codes
    * @return the JSON object with the required values from the Backup Verification Code Table for the specified fields
    */
    public static JSONObject getRequiredBackupVerificationCodeDetails(String requiredColumns[], Long loginId, Long generatedBy, boolean isTempCodesOnly) {
        JSONObject requiredValues = new JSONObject();
        try {
            DataObject dObj = BackupVerificationCodeHandler.getBackupCodeDO(loginId, generatedBy, (isTempCodesOnly) ? Boolean.FALSE : null);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow("IDMFMFABackupCode");
                for (String colName : requiredColumns) {
                    requiredValues.put(colName, r.get(colName));
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception",e);
        }
        return requiredValues;
    }

    /**
     * Builds the shared lookup used by the enrollment, detail and expiry methods. Criteria
     * comparison 0 is equality and 1 inequality, so true filters EXPIRY_AGE equal to -1 and false
     * filters it not equal. Returns null on failure, which makes callers throw inside their own
     * try blocks.
     */
    private static DataObject getBackupCodeDO(Long loginId, Long generatedBy, Boolean isNeverExpireCodes) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("IDMFMFABackupCode", "LOGIN_ID"), loginId, 0);
            criteria = (generatedBy != null) ? criteria.and(new Criteria(Column.getColumn("IDMFMFABackupCode", "GENERATED_BY"), generatedBy, 0)) : criteria;
            if (isNeverExpireCodes != null) {
                criteria = (isNeverExpireCodes) ? criteria.and(new Criteria(Column.getColumn("IDMFMFABackupCode", "EXPIRY_AGE") , -1L, 0)) : criteria.and(new Criteria(Column.getColumn("IDMFMFABackupCode", "EXPIRY_AGE"), -1L, 1));
            }
            return CommonUtil.getPersistenceLite().get("IDMFMFABackupCode", criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }
    
    /**
     * Callers pass 1 for a successful generation and 0 for a failed one; audit failures are only
     * logged so generation results are unaffected.
     */
    public static void setBackupCodeGenerationAudit(JSONObject requestObject, int statusType) throws Exception{
        try{
            MFADataProviderInterface dataProviderInterface = IDMAPIFactory.getInstance().getMFADataProvider();
            dataProviderInterface.auditBackupCodeGeneration(requestObject, System.currentTimeMillis(), statusType);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception", ex);
        }
    }
}
