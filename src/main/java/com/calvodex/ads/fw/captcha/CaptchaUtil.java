package com.calvodex.ads.fw.captcha;

import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;

import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Asks for the captcha on login once a user has failed too often. The text shown to the user is
 * kept in the session (CAPTCHA_TEXT) by the page that draws it; the login form sends the answer
 * as the parameter captcha.
 */
public class CaptchaUtil {

    public static final String SESSION_ATTRIBUTE = "CAPTCHA_TEXT";
    public static final String REQUEST_PARAMETER = "captcha";

    private CaptchaUtil() {
    }

    /** Whether the user has to solve a captcha to log in. */
    public static boolean isCaptchaRequired(String loginName, String domainName) {
        JSONObject settings = CaptchaHandler.getLogonCaptchaSettings();
        if (!settings.optBoolean("IS_ENABLED")) {
            return false;
        }
        long since = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(settings.getInt("RESET_DURATION"));
        return ADSAuthenticatorUtil.getFailedLoginCount(loginName, domainName, since) >= settings.getInt("FAILED_ATTEMPTS");
    }

    /**
     * Refuses the login when a captcha is required and the answer is missing or wrong; the captcha
     * text is used once.
     */
    public static void verifyCaptchaOnLogin(String loginName, String domainName, HttpServletRequest request) throws LoginException {
        if (!isCaptchaRequired(loginName, domainName)) {
            return;
        }
        HttpSession session = request.getSession(false);
        if (session != null && "true".equals(session.getAttribute("EXCLUDE_CAPTCHA"))) {
            return;
        }
        String expected = session == null ? null : (String) session.getAttribute(SESSION_ATTRIBUTE);
        String answer = request.getParameter(REQUEST_PARAMETER);
        if (session != null) {
            session.removeAttribute(SESSION_ATTRIBUTE);
        }
        if (expected == null || answer == null || !expected.equalsIgnoreCase(answer.trim())) {
            throw new LoginException("ads.login.common.error.invalid_captcha");
        }
    }
}
