package com.calvodex.ads.fw.common.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Locale helpers. Locales are rows of LocaleDetails (LOCALE_ID, LOCALE_LANGUAGE,
 * LOCALE_COUNTRY); a user's choice is kept in User_Locale (LOGIN_ID, LOCALE_ID). A locale id of
 * 0 or -1 means no choice.
 */
public class I18NUtil {

    private static final Logger LOGGER = Logger.getLogger(I18NUtil.class.getName());

    private static final String LOCALE_TABLE = "LocaleDetails";
    private static final String USER_LOCALE_TABLE = "User_Locale";
    private static final String CUSTOMER_SUFFIX = "_Customer";

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /**
     * The locale the product formats its own data in.
     */
    public static Locale getProductLocale() {
        return getDefaultLocale();
    }

    /**
     * "en_US" gives en_US, "fr" gives fr; null or an empty text gives the default locale.
     */
    public static Locale getLocale(String localeString) {
        if (localeString == null || localeString.trim().isEmpty()) {
            return getDefaultLocale();
        }
        String[] parts = localeString.trim().split("[_-]");
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /**
     * The locale kept in the session (USER_LOCALE), else the one the request asks for with the
     * parameter "locale", else the browser's.
     */
    public static Locale getLocale(HttpServletRequest request) {
        if (request == null) {
            return getDefaultLocale();
        }
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute("USER_LOCALE") instanceof Locale) {
            return (Locale) session.getAttribute("USER_LOCALE");
        }
        String localeParam = request.getParameter("locale");
        if (localeParam != null && !localeParam.trim().isEmpty()) {
            return getLocale(localeParam);
        }
        return request.getLocale() != null ? request.getLocale() : getDefaultLocale();
    }

    public static Locale getLocale(Long localeId) {
        return getLocale(localeId, getDefaultLocale());
    }

    /**
     * The locale of the id, or the given default when the id is no choice or unknown.
     */
    public static Locale getLocale(Long localeId, Locale defaultLocale) {
        if (localeId == null || localeId <= 0L) {
            return defaultLocale;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn(LOCALE_TABLE, "LOCALE_ID"), localeId, QueryConstants.EQUAL);
            DataObject dataObject = DBHandler.getPersistenceObject().get(LOCALE_TABLE, criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(LOCALE_TABLE);
                String language = (String) row.get("LOCALE_LANGUAGE");
                String country = (String) row.get("LOCALE_COUNTRY");
                return country == null ? new Locale(language) : new Locale(language, country);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Locale " + localeId + " could not be read", e);
        }
        return defaultLocale;
    }

    /**
     * The locale id the user chose, -1 when none.
     */
    public static Long getLocaleId(Long userId) {
        try {
            Long loginId = getLoginId(userId);
            if (loginId != null) {
                Criteria criteria = new Criteria(Column.getColumn(USER_LOCALE_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                DataObject dataObject = DBHandler.getPersistenceObject().get(USER_LOCALE_TABLE, criteria);
                if (!dataObject.isEmpty()) {
                    return (Long) dataObject.getFirstRow(USER_LOCALE_TABLE).get("LOCALE_ID");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Locale of user " + userId + " could not be read", e);
        }
        return -1L;
    }

    /**
     * Keeps the locale id as the user's choice, replacing an earlier one.
     */
    public static void setUserLocale(Long userId, Long localeId) {
        try {
            Long loginId = getLoginId(userId);
            if (loginId == null) {
                return;
            }
            Criteria criteria = new Criteria(Column.getColumn(USER_LOCALE_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = DBHandler.getPersistenceObject().get(USER_LOCALE_TABLE, criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row(USER_LOCALE_TABLE);
                row.set("LOGIN_ID", loginId);
                row.set("LOCALE_ID", localeId);
                dataObject.addRow(row);
            } else {
                Row row = dataObject.getFirstRow(USER_LOCALE_TABLE);
                row.set("LOCALE_ID", localeId);
                dataObject.updateRow(row);
            }
            DBHandler.getPersistenceObject().update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Locale of user " + userId + " could not be set", e);
        }
    }

    private static Long getLoginId(Long userId) throws Exception {
        if (userId == null) {
            return null;
        }
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject dataObject = DBHandler.getPersistenceObject().get("AaaLogin", criteria);
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("AaaLogin").get("LOGIN_ID");
    }

    /**
     * The text of the key in the default locale with the parameters filled in.
     */
    public static String getMessage(String key, String[] params) {
        return I18N.getInstance().getBundle(getDefaultLocale()).handleGetObject(key, params);
    }

    /**
     * The base name of the bundle that holds the customer's own texts for a bundle type
     * (SERVER or CLIENT); its files are kept in ${server.home}/resources.
     */
    public static String getCustomerExtendedBN(String type) {
        String bundleType = type == null ? I18N.TYPE_SERVER : type.toUpperCase(Locale.ENGLISH);
        return I18N.getBaseName(I18N.PRODUCT_BASE_NAME, bundleType) + CUSTOMER_SUFFIX;
    }
}
