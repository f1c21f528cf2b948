package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A second login factor. handle prepares the second step of a login (false when the browser is
 * trusted and no code is needed); validate checks the code the user entered. A browser that
 * passed the second step is trusted for the days of TFAConfig.COOKIE_VALIDITY, by a cookie
 * ITOM-TFA-userId whose token is kept in TFATokenDetails (USER_ID, TOKEN, CREATED_TIME).
 */
public abstract class ITOMTwoFactorAuth {

    private static final Logger LOGGER = Logger.getLogger(ITOMTwoFactorAuth.class.getName());

    public abstract boolean handle(Long userId, ServletRequest request, ServletResponse response) throws Exception;

    public abstract boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * True when the browser carries a valid trust cookie of the user.
     */
    protected boolean checkBrowserTrust(Long userId, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return false;
        }
        try {
            for (Cookie cookie : cookies) {
                if ((TFAUtil.COOKIE_PREFIX + userId).equals(cookie.getName())) {
                    Criteria criteria = new Criteria(Column.getColumn("TFATokenDetails", "USER_ID"), userId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("TFATokenDetails", "TOKEN"), cookie.getValue(), QueryConstants.EQUAL));
                    DataObject token = PersistenceDBUtil.getPersistence().get("TFATokenDetails", criteria);
                    if (!token.isEmpty()) {
                        long created = ((Number) token.getFirstValue("TFATokenDetails", "CREATED_TIME")).longValue();
                        return created + getCookieValidityDays() * 24L * 60 * 60 * 1000 > System.currentTimeMillis();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Browser trust of user " + userId + " could not be checked", e);
        }
        return false;
    }

    /**
     * Trusts the browser: a new token is kept and set as the user's cookie. Nothing when trust is
     * not configured (a validity of 0 days).
     */
    protected void setBrowserTrustCookie(HttpServletRequest request, HttpServletResponse response) throws Exception {
        int days = getCookieValidityDays();
        Object userId = request.getSession().getAttribute("2FactorUserId");
        if (days <= 0 || userId == null) {
            return;
        }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();
        Row row = new Row("TFATokenDetails");
        row.set("USER_ID", Long.valueOf(userId.toString()));
        row.set("TOKEN", token);
        row.set("CREATED_TIME", System.currentTimeMillis());
        dataObject.addRow(row);
        PersistenceDBUtil.getPersistence().add(dataObject);
        Cookie cookie = new Cookie(TFAUtil.COOKIE_PREFIX + userId, token);
        cookie.setMaxAge(days * 24 * 60 * 60);
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        response.addCookie(cookie);
    }

    /**
     * Marks the second step as failed for the page that asks for the code again (request
     * attribute verification); while the user is locked, the session holds lockTimeout, the
     * seconds left.
     */
    protected void retryTFA(HttpServletRequest request, HttpServletResponse response) {
        request.setAttribute("verification", "failed");
        HttpSession session = request.getSession();
        Object userId = session.getAttribute("2FactorUserId");
        long remaining = userId == null ? 0L : TFAAccountLockManager.getRemainingLockTime(Long.valueOf(userId.toString()));
        if (remaining > 0) {
            session.setAttribute("lockTimeout", (remaining + 999) / 1000);
        } else {
            session.removeAttribute("lockTimeout");
        }
    }

    private static int getCookieValidityDays() {
        Map<String, Object> config = TFAUtil.getTFAConfig();
        Object days = config.get("cookieValidity");
        return days == null ? 0 : ((Number) days).intValue();
    }
}
