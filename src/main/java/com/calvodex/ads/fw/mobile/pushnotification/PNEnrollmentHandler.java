/*
 * Keeps the push-notification registrations of mobile devices in ADSMobileRegistration and reads
 * them back for sending. enrollDevice deletes every row that matches the device's installation id,
 * its old token or its new token, then adds one fresh row, so a device or token ends up with a
 * single registration. The readers query the same table by device id, login id or app id, mapping
 * the platform name to MAPP_ID through the constants. getRegistrations joins the rows with
 * AaaLogin to add the user's name and domain for SendPushNotification. Most methods log a database
 * failure and return an empty or zero result; getRegistrations throws instead.
 */
package com.calvodex.ads.fw.mobile.pushnotification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The devices registered for push notifications: one ADSMobileRegistration row per device
 * (LOGIN_ID, MAPP_ID, DEVICE_INSTALLATION_ID, DEVICE_TOKEN, DEVICE_MODEL, DEVICE_OS_VERSION,
 * APP_BUNDLE_ID, MAPP_STATUS, REGISTERED_TIME).
 */
public class PNEnrollmentHandler implements PushNotificationConstants {

    private static final Logger LOGGER = Logger.getLogger(PNEnrollmentHandler.class.getName());

    /**
     * Registers the user's device with its new token, replacing the registration of the device
     * or of its old token. The platform is ANDROID or IOS.
     */
    public static boolean enrollDevice(Long loginId, String oldAppToken, String newAppToken, String platform, String deviceId, String deviceModel, String osVersion,
            String appBundleId) {
        // Without a user or a new token nothing is touched and false is returned.
        if (loginId == null || newAppToken == null || newAppToken.isEmpty()) {
            return false;
        }
        try {
            Persistence persistence = CommonUtil.getPersistence();
            // The delete criteria grow as an OR of the device id when given, the old token when
            // given and not the text "null", and always the new token. With only a new token, the
            // delete still removes any earlier row holding that token, even one belonging to
            // another user.
            Criteria criteria = null;
            if (deviceId != null && !deviceId.isEmpty()) {
                criteria = new Criteria(Column.getColumn(REGISTRATION_TABLE, "DEVICE_INSTALLATION_ID"), deviceId, QueryConstants.EQUAL);
            }
            if (oldAppToken != null && !oldAppToken.isEmpty() && !"null".equals(oldAppToken)) {
                Criteria tokenCriteria = new Criteria(Column.getColumn(REGISTRATION_TABLE, "DEVICE_TOKEN"), oldAppToken, QueryConstants.EQUAL);
                criteria = criteria == null ? tokenCriteria : criteria.or(tokenCriteria);
            }
            Criteria newTokenCriteria = new Criteria(Column.getColumn(REGISTRATION_TABLE, "DEVICE_TOKEN"), newAppToken, QueryConstants.EQUAL);
            criteria = criteria == null ? newTokenCriteria : criteria.or(newTokenCriteria);
            // Deleting before adding keeps one row per device and token; if the add then fails,
            // the old registration is already gone and false is returned.
            persistence.delete(criteria);
            Row row = new Row(REGISTRATION_TABLE);
            row.set("LOGIN_ID", loginId);
            // Any platform other than IOS (compared without case), including null, is stored as
            // the Android app.
            row.set("MAPP_ID", PLATFORM_IOS.equalsIgnoreCase(platform) ? IOS_APP_ID : ANDROID_APP_ID);
            row.set("DEVICE_INSTALLATION_ID", deviceId);
            row.set("DEVICE_TOKEN", newAppToken);
            row.set("DEVICE_MODEL", deviceModel);
            row.set("DEVICE_OS_VERSION", osVersion);
            row.set("APP_BUNDLE_ID", appBundleId);
            row.set("MAPP_STATUS", "ENROLLED");
            // REGISTERED_TIME is stored in epoch milliseconds.
            row.set("REGISTERED_TIME", System.currentTimeMillis());
            DataObject dataObject = persistence.constructDataObject();
            dataObject.addRow(row);
            persistence.add(dataObject);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Device not registered for push notifications", e);
            return false;
        }
    }

    /**
     * The push tokens of the devices.
     */
    public static JSONArray getDeviceTokensFromDeviceIds(String[] deviceIds) {
        JSONArray tokens = new JSONArray();
        try {
            // The IN criteria matches all given ids in one query. Rows without a stored token are
            // skipped, and on failure the tokens gathered so far are returned.
            DataObject dataObject = CommonUtil.getPersistence().get(REGISTRATION_TABLE,
                    new Criteria(Column.getColumn(REGISTRATION_TABLE, "DEVICE_INSTALLATION_ID"), deviceIds, QueryConstants.IN));
            Iterator<?> rows = dataObject.getRows(REGISTRATION_TABLE);
            while (rows.hasNext()) {
                Object token = ((Row) rows.next()).get("DEVICE_TOKEN");
                if (token != null) {
                    tokens.put(token);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Device tokens not read", e);
        }
        return tokens;
    }

    /**
     * A message to push: {TITLE, BODY, CUSTOM_ATTRIBUTES}.
     */
    public static JSONObject getMessageBody(String subject, String message, JSONObject customAttribs) {
        JSONObject body = new JSONObject();
        // A null subject or message becomes an empty string and null attributes become an empty
        // object, so senders can read every key without checks.
        body.put("TITLE", subject == null ? "" : subject);
        body.put("BODY", message == null ? "" : message);
        body.put("CUSTOM_ATTRIBUTES", customAttribs == null ? new JSONObject() : customAttribs);
        return body;
    }

    /**
     * The number of devices registered on the platform (ANDROID or IOS).
     */
    public static int getPushRegisteredDeviceCount(String platform) {
        try {
            // The count is the number of rows fetched for the platform's MAPP_ID; as in
            // enrollDevice, any platform but IOS counts Android devices.
            return CommonUtil.getPersistence().get(REGISTRATION_TABLE, new Criteria(Column.getColumn(REGISTRATION_TABLE, "MAPP_ID"),
                    PLATFORM_IOS.equalsIgnoreCase(platform) ? IOS_APP_ID : ANDROID_APP_ID, QueryConstants.EQUAL)).size(REGISTRATION_TABLE);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Registered devices not counted", e);
            return 0;
        }
    }

    /**
     * The number of different login ids in the list.
     */
    public static int getUniqueLoginIdCount(ArrayList loginIds) {
        // Ids are compared by their text, so Long 5 and the string "5" count once; nulls are
        // ignored and a null list gives 0.
        Set<String> unique = new HashSet<>();
        if (loginIds != null) {
            for (Object loginId : loginIds) {
                if (loginId != null) {
                    unique.add(String.valueOf(loginId));
                }
            }
        }
        return unique.size();
    }

    public static boolean isUserConfigPN(Long loginId) {
        try {
            // True when the user has at least one registration row.
            return !CommonUtil.getPersistence().get(REGISTRATION_TABLE, new Criteria(Column.getColumn(REGISTRATION_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Push registration not read", e);
            return false;
        }
    }

    /**
     * Removes the device's registration.
     */
    public static void removeOldTokenEntry(String deviceId) {
        try {
            // Failures are only logged, so the caller cannot tell whether a row was removed.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(REGISTRATION_TABLE, "DEVICE_INSTALLATION_ID"), deviceId, QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Push registration not removed", e);
        }
    }

    /**
     * The registrations of the users: {LOGIN_ID, DEVICE_TOKEN, PLATFORM, APP_BUNDLE_ID,
     * DEVICE_MODEL, NAME, DOMAIN_NAME}; only users of the listed domains when domainNames (comma
     * separated) is not empty.
     */
    static List<JSONObject> getRegistrations(Long[] loginIds, String domainNames) throws Exception {
        List<JSONObject> registrations = new ArrayList<>();
        // No login ids gives an empty list without touching the database.
        if (loginIds == null || loginIds.length == 0) {
            return registrations;
        }
        // Domain names are trimmed and lower-cased, so " Corp.Local, ,lab" gives {corp.local,
        // lab}; an empty set turns the domain filter off.
        Set<String> domains = new HashSet<>();
        if (domainNames != null) {
            for (String domain : domainNames.split(",")) {
                if (!domain.trim().isEmpty()) {
                    domains.add(domain.trim().toLowerCase(Locale.ENGLISH));
                }
            }
        }
        // Registrations and logins are each fetched once for all ids and then matched in memory
        // for each registration row.
        DataObject registrationDO = CommonUtil.getPersistence().get(REGISTRATION_TABLE, new Criteria(Column.getColumn(REGISTRATION_TABLE, "LOGIN_ID"), loginIds, QueryConstants.IN));
        DataObject loginDO = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds, QueryConstants.IN));
        Iterator<?> rows = registrationDO.getRows(REGISTRATION_TABLE);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Row login = loginDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), row.get("LOGIN_ID"), QueryConstants.EQUAL));
            String domain = login == null ? null : (String) login.get("DOMAINNAME");
            // With a domain filter, rows whose login is missing or whose domain is not listed are
            // dropped. Without a filter, such rows are kept with an empty NAME and DOMAIN_NAME.
            if (!domains.isEmpty() && (domain == null || !domains.contains(domain.toLowerCase(Locale.ENGLISH)))) {
                continue;
            }
            JSONObject registration = new JSONObject();
            registration.put("LOGIN_ID", row.get("LOGIN_ID"));
            registration.put("DEVICE_TOKEN", row.get("DEVICE_TOKEN"));
            // MAPP_ID 2 (IOS_APP_ID) gives IOS; any other value, or null, gives ANDROID.
            registration.put("PLATFORM", Integer.valueOf(IOS_APP_ID).equals(toInteger(row.get("MAPP_ID"))) ? PLATFORM_IOS : PLATFORM_ANDROID);
            registration.put("APP_BUNDLE_ID", row.get("APP_BUNDLE_ID") == null ? "" : row.get("APP_BUNDLE_ID"));
            registration.put("DEVICE_MODEL", row.get("DEVICE_MODEL") == null ? "" : row.get("DEVICE_MODEL"));
            registration.put("NAME", login == null ? "" : login.get("NAME"));
            registration.put("DOMAIN_NAME", domain == null ? "" : domain);
            registrations.add(registration);
        }
        return registrations;
    }

    private static Integer toInteger(Object value) {
        // The stored number may be any Number type, so it is narrowed to an int before it is
        // compared with the constant.
        return value == null ? null : Integer.valueOf(((Number) value).intValue());
    }
}
