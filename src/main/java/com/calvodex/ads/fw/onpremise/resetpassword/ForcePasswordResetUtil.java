package com.calvodex.ads.fw.onpremise.resetpassword;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Parameters of the forced default-password reset. They are kept as product parameters
 * (ADSProductParams): per product FORCE_LOGIN_CHANGE_PASSWORD and ACCESS_TO_PRODUCT_DISABLED, and
 * for the running product SCHEDULER_NAME, REDIRECT_URL and PASSWORD_POLICY_NAME.
 */
public class ForcePasswordResetUtil {

    private static final Logger LOGGER = Logger.getLogger(ForcePasswordResetUtil.class.getName());

    public static final String[] PARAM_NAMES = { "FORCE_LOGIN_CHANGE_PASSWORD", "ACCESS_TO_PRODUCT_DISABLED", "SCHEDULER_NAME", "REDIRECT_URL", "PASSWORD_POLICY_NAME" };

    static final String DEFAULT_REDIRECT_URL = "/ForceLoginChangePassword.jsp";

    /**
     * The value for the running product, or null when unset (REDIRECT_URL defaults to the
     * force-change page).
     */
    public static String getResetPasswordParamValue(String paramName) {
        String value = CommonUtil.getProductParamValue(paramName);
        if (value == null && "REDIRECT_URL".equals(paramName)) {
            return DEFAULT_REDIRECT_URL;
        }
        return value;
    }

    public static String getResetPasswordParamValue(String paramName, String defaultValue) {
        String value = getResetPasswordParamValue(paramName);
        return value == null ? defaultValue : value;
    }

    public static void setResetPasswordParamValue(String productId, String paramName, String value) {
        CommonUtil.setProductParamValue(productId, paramName, value);
    }

    /**
     * {"productId": {param: value}} with the reset parameters that are set for the product.
     */
    public static JSONObject getResetPasswordParams(Long productId) {
        JSONObject all = CommonUtil.getProductParamValue(productId);
        JSONObject params = new JSONObject();
        for (String name : PARAM_NAMES) {
            if (all.has(name)) {
                params.put(name, all.get(name));
            }
        }
        JSONObject result = new JSONObject();
        result.put(String.valueOf(productId), params);
        return result;
    }

    /**
     * Mails the administrator that the default admin password is still in use. Sends nothing once
     * it has been changed or when no mail server or admin address is configured.
     */
    public static void sendPasswordChangeMailAlert() {
        try {
            if (ForcePasswordResetHandler.isDefaultAdminPasswordChanged()) {
                return;
            }
            JSONObject mailSettings = MailHandler.getMailSettings();
            String to = mailSettings.optString("ADMIN_MAIL_ID", "");
            if (to.isEmpty() || mailSettings.optString("SERVER_NAME", "").isEmpty()) {
                LOGGER.log(Level.INFO, "Default admin password unchanged; no mail server or admin address to alert");
                return;
            }
            String product = CommonUtil.getProductName();
            JSONObject mail = new JSONObject();
            mail.put("TO_ADDRESSES", to);
            mail.put("SUBJECT", product + ": change the default admin password");
            mail.put("MESSAGE", "The default administrator of " + product + " still uses the password it was installed with. "
                    + "Log in as admin and change the password; until then technicians may be denied access to the product.");
            MailAction.sendMail(mail, mailSettings);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Password change alert could not be sent", e);
        }
    }
}
