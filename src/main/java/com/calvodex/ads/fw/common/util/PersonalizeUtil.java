/*
 * Reads personal display settings from the ADSPersonalizeSettings table and builds date-time
 * format descriptions from them. read turns the first matching row into a JSON object, and
 * getPersonalizeSettings lays the user's row over the defaults from getDefaultSettings. Every
 * getDateTimeFormat overload ends in the three-argument form, which adds the time zone and the
 * locale.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The users' personal settings, rows of ADSPersonalizeSettings (USER_ID, DATE_TIME_FORMAT); the
 * row without a user holds the product's defaults.
 */
public class PersonalizeUtil {

    private static final Logger LOGGER = Logger.getLogger(PersonalizeUtil.class.getName());
    private static final String TABLE = "ADSPersonalizeSettings";
    private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Never returns null: when no row matches or the query throws, the object comes back empty, so
     * callers can read keys without checks.
     */
    private static JSONObject read(Criteria criteria) {
        JSONObject settings = new JSONObject();
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(TABLE);
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    // Null columns are skipped, so a user row whose DATE_TIME_FORMAT is null
                    // leaves the default "yyyy-MM-dd HH:mm:ss" in place after the overlay in
                    // getPersonalizeSettings.
                    if (value != null) {
                        settings.put((String) column, value);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Personal settings could not be read", e);
        }
        return settings;
    }

    /**
     * The product's default settings, with at least a DATE_TIME_FORMAT.
     */
    public static JSONObject getDefaultSettings() {
        JSONObject settings = read(new Criteria(Column.getColumn(TABLE, "USER_ID"), null, QueryConstants.EQUAL));
        if (!settings.has("DATE_TIME_FORMAT")) {
            settings.put("DATE_TIME_FORMAT", DEFAULT_DATE_TIME_FORMAT);
        }
        return settings;
    }

    /**
     * The user's settings, the product's defaults for what the user has not set.
     */
    public static JSONObject getPersonalizeSettings(Long userId) {
        JSONObject settings = getDefaultSettings();
        // A null user gets only the defaults, and no second query is made.
        if (userId != null) {
            JSONObject own = read(new Criteria(Column.getColumn(TABLE, "USER_ID"), userId, QueryConstants.EQUAL));
            // User values replace defaults key by key. Every non-null column of the user's row is
            // copied, including USER_ID.
            for (String key : own.keySet()) {
                settings.put(key, own.get(key));
            }
        }
        return settings;
    }

    public static JSONObject getDateTimeFormat(Long userId) {
        return getDateTimeFormat(userId, Locale.getDefault(), null);
    }

    public static JSONObject getDateTimeFormat(Long userId, Locale locale) {
        return getDateTimeFormat(userId, locale, null);
    }

    /**
     * The user's date-time format as TIME_FORMAT, with the time zone (the given one, else the
     * server's) as TIME_ZONE_STRING and TIMEZONE, and the locale as LOCALE.
     */
    public static JSONObject getDateTimeFormat(Long userId, Locale locale, String timeZone) {
        JSONObject format = new JSONObject();
        format.put("TIME_FORMAT", getPersonalizeSettings(userId).optString("DATE_TIME_FORMAT", DEFAULT_DATE_TIME_FORMAT));
        // The same zone ID goes under both keys below. A null timeZone falls back to the server's
        // default zone.
        String zone = timeZone != null ? timeZone : TimeZone.getDefault().getID();
        format.put("TIME_ZONE_STRING", zone);
        format.put("TIMEZONE", zone);
        // The Locale object itself is stored, not its text.
        format.put("LOCALE", locale != null ? locale : Locale.getDefault());
        return format;
    }

    /**
     * The format of the user of the request.
     */
    public static JSONObject getDateTimeFormat(HttpServletRequest request) {
        Long userId = null;
        // The user comes from the current credential, not from the request. When the lookup fails,
        // it is logged at FINE and treated as no user, so the defaults apply.
        try {
            Credential credential = AuthUtil.getUserCredential();
            userId = credential == null ? null : credential.getUserId();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No credential for the request", e);
        }
        // Only the locale is taken from the request. Passing null for the zone always gives the
        // server's time zone.
        return getDateTimeFormat(userId, com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(request), null);
    }
}
