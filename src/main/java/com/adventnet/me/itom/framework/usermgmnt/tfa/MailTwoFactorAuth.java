/*
 * Two calls make up the second step: handle stores a fresh code in a per-user in-memory cache and
 * mails it, and validate later checks the request parameter 2factor_password against that cache.
 * Both pass wrong codes and locked requests to TFAAccountLockManager and retryTFA, so every
 * failure counts against the user's lock.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The second factor by mail: a six-digit code is sent to the user's mail address
 * (ContactDetails.EMAILID) and holds for 5 minutes.
 */
public class MailTwoFactorAuth extends ITOMTwoFactorAuth {

    /**
     * 300,000 ms; a code issued at time t is accepted up to t + 299,999, since validate needs the
     * stored expiry to be strictly later than now.
     */
    static final long CODE_VALIDITY = 5L * 60 * 1000;

    /**
     * Per user, {code, expiry millis as a string}; each handle call replaces the earlier entry, so
     * only the last mailed code is accepted.
     */
    private static final Map<Long, String[]> MAIL_OTP_CACHE = new ConcurrentHashMap<Long, String[]>();

    public static void clearMailOTPCache() {
        MAIL_OTP_CACHE.clear();
    }

    @Override
    public boolean handle(Long userId, ServletRequest request, ServletResponse response) throws Exception {
        if (checkBrowserTrust(userId, (HttpServletRequest) request)) {
            return false;
        }
        // While locked, no code is mailed; the request still counts as an attempt, and the retry
        // page gets the seconds left.
        if (TFAAccountLockManager.isAccountLocked(userId)) {
            TFAAccountLockManager.recordAttempt(userId, (HttpServletRequest) request);
            retryTFA((HttpServletRequest) request, (HttpServletResponse) response);
            return true;
        }
        String code = TFAUtil.generateRandomPassword();
        MAIL_OTP_CACHE.put(userId, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_VALIDITY)});
        DataObject contact = PersistenceDBUtil.getPersistence().get("ContactDetails",
                new Criteria(Column.getColumn("ContactDetails", "USERID"), userId, QueryConstants.EQUAL));
        String mail = contact.isEmpty() ? null : (String) contact.getFirstValue("ContactDetails", "EMAILID");
        new Mailer(mail, "Verification code", "Your verification code is " + code + ". It holds for 5 minutes.", false).sendMail();
        return true;
    }

    @Override
    public boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] expected = MAIL_OTP_CACHE.get(userId);
        String entered = request.getParameter("2factor_password");
        // A missing cache entry or a missing parameter gives false rather than an exception.
        boolean result = expected != null && Long.parseLong(expected[1]) > System.currentTimeMillis() && expected[0].equals(entered);
        // Removing the code keeps it from being used twice; unlocking resets the failure count.
        if (result) {
            MAIL_OTP_CACHE.remove(userId);
            setBrowserTrustCookie(request, response);
            TFAAccountLockManager.unlockAccount(userId);
        } else {
            TFAAccountLockManager.recordAttempt(userId, request);
            retryTFA(request, response);
        }
        return result;
    }
}
