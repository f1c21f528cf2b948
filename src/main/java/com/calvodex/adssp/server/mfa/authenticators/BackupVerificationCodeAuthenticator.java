/*
 * Verifies a backup verification code in an MFA step for the login held in the session's
 * enrollment token, using the session's MFA_PROPS for the captcha mask and the pending mobile
 * request. It accepts a code only when the captcha is hidden or passes, then checks it with
 * BackupVerificationCodeHandler. On success it cancels any pending mobile request, clears
 * AUTH_FACTOR_TOKEN, audits, and signals success by throwing an ADSSPException. On failure it
 * audits and may apply enrollment blocking, writing the message under eSTATUS.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.sym.adsm.common.server.tfa.MobileOneAuthHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.idmf.fw.mfa.backupcode.BackupVerificationCodeHandler;

import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupVerificationCodeAuthenticator
{
    private static Logger logger = Logger.getLogger(BackupVerificationCodeAuthenticator.class.getName());

    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        // These keys are set before verifyCode because the whole requestObject is passed along to
        // it.
        requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
        requestObject.put("CURR_AUTH_ID", MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID);
        Long captchaBitValueForBackupCode = MFAUtil.getDefaultCaptchaBitValues().getLong("BACKUP_CODE_VERIFICATION_AUTHENTICATOR");
        // Short-circuit order matters: validateCaptcha runs only when the backup-code bit is clear
        // in HIDE_CAPTCHA. For example, with HIDE_CAPTCHA 6 and a bit value of 2, 6 & 2 = 2, so
        // the captcha is skipped. A request without a code takes the else branch and reloads the
        // page.
        if (requestObject.has("BACKUP_VERIFICATION_CODE") && ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForBackupCode) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject)))
        {
            JSONObject result = new JSONObject();
            boolean isValid = BackupVerificationCodeHandler.verifyCode(enrollmentToken.getLoginId(), requestObject.optString("BACKUP_VERIFICATION_CODE"), requestObject);
            if (isValid)
            {
                result.put("STATUS", "success");
                result.put("MESSAGE", "adssp.common.text.success");
            }
            else
            {
                result.put("STATUS", "error");
                result.put("MESSAGE", "idm.mfa.backup.invalid_backup_code");
            }
            // STATUS is always set just above, so this lookup never sees null; "success" matches
            // "SUCCESS" because the comparison ignores case.
            if (result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"))
            {
                String requestId = mfaProps.optString("REQUEST_ID", null);
                if (requestId != null)
                {
                    // The pending mobile one-auth request is deleted and its ID dropped from
                    // MFA_PROPS, so a later step cannot act on it.
                    MobileOneAuthHandler.deleteRequest(requestId);
                    mfaProps.remove("REQUEST_ID");
                }
                mfaProps.put("AUTH_FACTOR_TOKEN", new JSONArray());
                responseObject.put("sSTATUS", result.optString("MESSAGE", null));

                MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID, "audit.action.backup_verification_code", 1, "adssp.common.text.success");
                // If IS_MODULE_BLOCKING_ENABLED is absent from the session, blocking is treated as
                // enabled.
                Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
                // The session must hold an Integer under BLOCKING_MODULE_TYPE, since it is cast
                // and compared directly.
                if (((Integer) session.getAttribute("BLOCKING_MODULE_TYPE")).equals(MFAConstants.BlockingModule.EPVPN_MFA.getBitValue()) && isModuleEnabled)
                {
                    Long mfaAccessAuditId = (Long) session.getAttribute("MFA_ACCESS_AUDIT_ID");
                    try
                    {
                        MFAAudit.deletePreviousVPNMFAAudit("SSPAuthenticatorAudit", mfaAccessAuditId);
                    }
                    catch (Exception e)
                    {
                        // When NO_ROWS_FOUND is reported, the delete is retried on the table named
                        // by the metatable lookup. Any other failure is only logged, so the
                        // success path still completes.
                        if (e.getMessage().equalsIgnoreCase("NO_ROWS_FOUND"))
                        {
                            String tableName = MFAAudit.getLastLookupTableNameFromMetatable("SSPAuthenticatorAudit");
                            try
                            {
                                MFAAudit.deletePreviousVPNMFAAudit(tableName, mfaAccessAuditId);
                            }
                            catch (Exception exception)
                            {
                                logger.severe("Exception in deleting PreviousVPNMFAAudit from Backup:" + exception.getMessage());
                            }
                        }
                        else
                        {
                            logger.severe("Exception in deleting PreviousVPNMFAAudit:" + e.getMessage());
                        }

                    }
                }
                // Success is reported by this throw after sSTATUS and the audit are written. On
                // this path eSTATUS and CAPTCHA below are never set.
                throw new ADSSPException("BACKUP_CODE_VERIFICATION_SUCCESS");
            }
            else
            {
                Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
                // The failure audit is skipped for the VPN blocking module. Otherwise it records
                // status 2 when blocking is enabled and 6 when it is not.
                if (!((Integer) session.getAttribute("BLOCKING_MODULE_TYPE")).equals(MFAConstants.BlockingModule.EPVPN_MFA.getBitValue()))
                {
                    String tfaAuditStatus = result.optString("MESSAGE", null);
                    // The handler's invalid-code message key is swapped for the key the audit
                    // uses.
                    if (tfaAuditStatus.equalsIgnoreCase("idm.mfa.backup.invalid_backup_code"))
                    {
                        tfaAuditStatus = "adssp.login.yubikey.tfa.audit_invalid_verification_code";
                    }
                    MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID, "audit.action.backup_verification_code", (isModuleEnabled ? 2 : 6), tfaAuditStatus);
                }
                if (isModuleEnabled)
                {
                    // The success flag passed here is always false, because this branch runs only
                    // after a failed verification.
                    JSONObject prop = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"), requestObject);
                    // A blocked account on a native app that supports the feature reloads the
                    // authenticator page.
                    if (prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked") && requestObject.optBoolean("IS_NATIVE_APP") && MobileUtil.isThisFeatureSupported(requestObject, Long.valueOf(171L), Long.valueOf(165L)))
                    {
                        responseObject.put("LOAD", "authenticators/backup-verificationcode-authenticator");
                    }
                }
            }
            responseObject.put("eSTATUS", result.optString("MESSAGE", null));
        }
        else
        {
            // A missing code or a failed captcha reloads the authenticator page.
            responseObject.put("LOAD", "authenticators/backup-verificationcode-authenticator");
        }
        // CAPTCHA is true exactly when the backup-code bit is clear. For example, with
        // HIDE_CAPTCHA 4 and a bit value of 2, 4 & 2 = 0, so the captcha is shown.
        responseObject.put("CAPTCHA", !((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForBackupCode) != 0));
    }
}
