package com.calvodex.idmf.fw.mfa.backupcode;

import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.idmf.fw.api.json.IDMResources;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton. getInstance is synchronized, so concurrent first calls still create only one
 * instance.
 */
public class BackupVerificationCodeAPI {

    private static Logger logger = Logger.getLogger("IDMFLogger");

    private static BackupVerificationCodeAPI instance = null;

    public static synchronized BackupVerificationCodeAPI getInstance() {
        if (instance == null) {
            instance = new BackupVerificationCodeAPI();
        }
        return instance;
    }

    /**
     * Method to get MFA backup verification code details.
     *
     * @param request request options; "generateNew" forces new codes to be generated
     * @return JSONObject resource object, or null if not allowed or on error.
     */
    public JSONObject getBackupVerificationCode(JSONObject request) {
        try {
            Long loginId = UserHandler.getLoginId();

            if (!BackupVerificationCodeHandler.isBackupVerificationCodeEnabled(loginId))
                return null; // access not allowed to get backup verification code details

            JSONObject backupCodeDetails = new JSONObject();
            // Stored codes are returned unless "generateNew" is true or the user has no enrolled
            // codes; otherwise a new set is generated. optBoolean gives false when the key is
            // absent. The current login ID is passed for both user arguments.
            if (!request.optBoolean("generateNew") && BackupVerificationCodeHandler.isBackupVerificationCodeEnrolled(loginId, loginId, true)) {
                backupCodeDetails = BackupVerificationCodeHandler.getBackupVerificationCodeDetails(loginId);
            } else {
                backupCodeDetails = BackupVerificationCodeHandler.generateBackupVerificationCodeDetails(request, loginId);
            }
            // Set after either branch, so the attributes always carry this flag.
            backupCodeDetails.put("IS_MAIL_CONFIGURED", BackupVerificationCodeHandler.isMailSettingsConfigured()); // No I18N

            JSONObject responseObj = new JSONObject();
            responseObj.put("type", IDMResources.ResourceType.MFA_BACKUP_VERIFICATION_CODE.getResType());
            responseObj.put("attributes", backupCodeDetails);// No I18N
            // Fixed id, because the resource is always the current user's codes.
            responseObj.put("id", "current");
            return JSONAPIUtil.getResourceObject(responseObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getBackupVerificationCode :", e);
        }
        return null;
    }

    /**
     * Method to export MFA backup verification code details.
     *
     * @param request the servlet request
     * @param response the servlet response the export is written to
     * @return always null.
     */
    public String exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long loginId = UserHandler.getLoginId();

            // When codes are disabled, nothing is written to the response. The return value is
            // null in every case.
            if (BackupVerificationCodeHandler.isBackupVerificationCodeEnabled(loginId)) {
                BackupVerificationCodeHandler.exportBackupVerificationCode(request, response, loginId);// No I18N
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in exportBackupVerificationCode:", e);
        }
        return null;
    }

    /**
     * Method to send MFA backup verification code details by email.
     *
     * @param requestObj contains subject and message fo the mail and optional user name to send the mail
     * @return JSONObject result, with an "errors" array on failure.
     * @throws Exception if building the error response fails
     */
    public JSONObject emailBackupVerificationCode(JSONObject requestObj) throws Exception {
        // When codes are disabled, this empty object is returned with no "errors" key.
        JSONObject result = new JSONObject();
        JSONArray errorsArray = new JSONArray();

        try {
            Long loginId = UserHandler.getLoginId();
            if (BackupVerificationCodeHandler.isBackupVerificationCodeEnabled(loginId)) {
                result = BackupVerificationCodeHandler.emailBackupVerificationCode(loginId, requestObj);
                // The handler reports failure through ERROR_MESSAGE. It is wrapped into the
                // "errors" array, and the original key stays in the result.
                if (result.has("ERROR_MESSAGE")) {
                    errorsArray.put(JSONAPIUtil.getBaseErrorObject(result.getString("ERROR_MESSAGE")));
                    result.put("errors", errorsArray);
                }
            }
        } catch (Exception ex) {
            // Any exception maps to one generic message key. A JSON failure while building this
            // error propagates out of the method.
            errorsArray.put(JSONAPIUtil.getBaseErrorObject("idm.mfa.backup.unable_to_send_mail"));
            result.put("errors", errorsArray);
            logger.log(Level.SEVERE, "Exception in emailBackupVerificationCode :", ex);
        }

        return result;
    }

    /**
     * Method to print MFA backup verification code details.
     *
     * @param request the servlet request
     * @param response the servlet response the print content is written to
     * @return always null.
     */
    public String printBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
        try {

            Long loginId = UserHandler.getLoginId();

            if (BackupVerificationCodeHandler.isBackupVerificationCodeEnabled(loginId)) {
                BackupVerificationCodeHandler.printBackupVerificationCode(request, response, loginId);// No I18N
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in printBackupVerificationCode:", e);
        }
        return null;
    }
}
