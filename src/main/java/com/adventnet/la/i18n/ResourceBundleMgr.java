package com.adventnet.la.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.la.util.PersistenceDBUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Resolves the locale of the server, of a user and of a request. The locales the product
 * supports are the rows of EventlogLocaleDetails (LOCALE_ID, LOCALE_LANGUAGE, LOCALE_COUNTRY); a
 * user's choice is the LOCALE_ID of the user's row in EventlogUsersPersonal (by LOGIN_ID).
 */
public class ResourceBundleMgr {

    private static final Logger LOGGER = Logger.getLogger(ResourceBundleMgr.class.getName());

    private static final String LOCALE_TABLE = "EventlogLocaleDetails";
    private static final String USER_TABLE = "EventlogUsersPersonal";

    private static final ResourceBundleMgr INSTANCE = new ResourceBundleMgr();

    private ResourceBundleMgr() {
    }

    public static ResourceBundleMgr getInstance() {
        return INSTANCE;
    }

    /**
     * The locale the server writes its own texts in (mails, logs, exports).
     */
    public Locale getServerLocale() {
        return Locale.getDefault();
    }

    /**
     * The locale of the request the current thread serves, else the server locale.
     */
    public Locale getLocale() {
        Locale locale = LocaleThreadLocal.get();
        return locale != null ? locale : getServerLocale();
    }

    /**
     * The locale kept in the session (USER_LOCALE), else the supported locale nearest to the
     * browser's.
     */
    public Locale getLocale(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute("USER_LOCALE") instanceof Locale) {
            return (Locale) session.getAttribute("USER_LOCALE");
        }
        return resolveWithSupportedLocale(request.getLocale());
    }

    /**
     * The locale the user chose, else the server locale.
     */
    public Locale getUserLocale(Long userId) {
        Long localeId = getUserLocaleID(userId);
        if (localeId != null) {
            try {
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(LOCALE_TABLE,
                        new Criteria(Column.getColumn(LOCALE_TABLE, "LOCALE_ID"), localeId, QueryConstants.EQUAL));
                if (!dataObject.isEmpty()) {
                    return toLocale(dataObject.getFirstRow(LOCALE_TABLE));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Locale " + localeId + " could not be read", e);
            }
        }
        return getServerLocale();
    }

    /**
     * The LOCALE_ID the user chose, null when none.
     */
    public Long getUserLocaleID(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            DataObject login = PersistenceDBUtil.getPersistence().get("AaaLogin",
                    new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
            if (login.isEmpty()) {
                return null;
            }
            Object loginId = login.getFirstValue("AaaLogin", "LOGIN_ID");
            DataObject personal = PersistenceDBUtil.getPersistence().get(USER_TABLE,
                    new Criteria(Column.getColumn(USER_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            if (!personal.isEmpty()) {
                return (Long) personal.getFirstValue(USER_TABLE, "LOCALE_ID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Locale of user " + userId + " could not be read", e);
        }
        return null;
    }

    /**
     * The supported locale equal to the given one, else the first supported one of its
     * language, else the server locale.
     */
    public Locale resolveWithSupportedLocale(Locale locale) {
        if (locale == null) {
            return getServerLocale();
        }
        Locale sameLanguage = null;
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(LOCALE_TABLE, (Criteria) null);
            Iterator<?> rows = dataObject.getRows(LOCALE_TABLE);
            while (rows.hasNext()) {
                Locale supported = toLocale((Row) rows.next());
                if (supported.equals(locale)) {
                    return supported;
                }
                if (sameLanguage == null && supported.getLanguage().equals(locale.getLanguage())) {
                    sameLanguage = supported;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Supported locales could not be read", e);
        }
        return sameLanguage != null ? sameLanguage : getServerLocale();
    }

    private static Locale toLocale(Row row) {
        String language = (String) row.get("LOCALE_LANGUAGE");
        String country = (String) row.get("LOCALE_COUNTRY");
        return country == null ? new Locale(language) : new Locale(language, country);
    }
}
