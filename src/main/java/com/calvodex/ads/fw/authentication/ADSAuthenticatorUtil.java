/*
 * Builds and walks the multi-factor login state and keeps the failed-login record behind user
 * blocking. getMultiFactorConfig turns the enabled ADSAuthenticators rows into a TreeMap ordered
 * by factor level. The servlet stores that map in the session, and getCurrentAuthFactor,
 * setCurrentAuthFactorStatus and getNextFactorAuth read and change its STATUS flags and
 * AUTHDO_LIST entries in place. updateLoginStatus adds or clears ADSLoginFailures rows, and
 * isUserBlocked counts the recent ones against limits from AuthConfigHandler; names are lowercased
 * on write and read, so matching ignores case.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The multi-factor login and the failed-login bookkeeping. The factors come from the enabled
 * ADSAuthenticators rows (AUTH_ID, NAME, FACTOR_LEVEL, REDIRECT_URL, CONFIG_URL, IS_ENABLED) as a
 * map from factor level to {"AUTHDO_LIST": [ADSAuthDO...], "STATUS": passed or not}. Failed logins
 * are ADSLoginFailures rows.
 */
public class ADSAuthenticatorUtil {

    private static final Logger LOGGER = Logger.getLogger(ADSAuthenticatorUtil.class.getName());

    public static final Long FIRST_FACTOR_AUTH = 1L;
    public static final Long SECOND_FACTOR_AUTH = 2L;
    /**
     * Marker in a login status that is followed by the factor level, as in FACTOR_AUTH~2.
     */
    public static final String FACTOR_AUTH_PREFIX = "FACTOR_AUTH~";

    private ADSAuthenticatorUtil() {
    }

    /**
     * Rows sharing a FACTOR_LEVEL go into one entry, in the order the rows come back; each new
     * entry starts with STATUS false, so in a fresh map the lowest level is the current factor.
     */
    public static TreeMap<Long, JSONObject> getMultiFactorConfig() throws Exception {
        TreeMap<Long, JSONObject> factors = new TreeMap<Long, JSONObject>();
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSAuthenticators",
                new Criteria(Column.getColumn("ADSAuthenticators", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
        Iterator<?> rows = dataObject.getRows("ADSAuthenticators");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Read through Number so any numeric column type gives the same Long key.
            Long level = ((Number) row.get("FACTOR_LEVEL")).longValue();
            JSONObject factor = factors.get(level);
            if (factor == null) {
                factor = new JSONObject();
                factor.put("AUTHDO_LIST", (Object) new ArrayList<ADSAuthDO>());
                factor.put("STATUS", false);
                factors.put(level, factor);
            }
            getAuthDOs(factor).add(new ADSAuthDO((Long) row.get("AUTH_ID"), (String) row.get("NAME"), level, (String) row.get("REDIRECT_URL"), (String) row.get("CONFIG_URL")));
        }
        return factors;
    }

    @SuppressWarnings("unchecked")
    private static List<ADSAuthDO> getAuthDOs(JSONObject factor) {
        return (List<ADSAuthDO>) factor.get("AUTHDO_LIST");
    }

    /** The first factor not passed yet; null when all have passed. */
    public static Long getCurrentAuthFactor(TreeMap<Long, JSONObject> multiFactorAuth) {
        // TreeMap iterates by ascending level, so with levels 1 and 2 and only 1 passed this
        // returns 2; a missing STATUS reads as false.
        for (Map.Entry<Long, JSONObject> entry : multiFactorAuth.entrySet()) {
            if (!entry.getValue().optBoolean("STATUS")) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The factor named by a login status "FACTOR_AUTH~level". */
    public static Long getCurrentAuthFactor(String loginStatus) {
        // Everything after the prefix, trimmed, is the level: "FACTOR_AUTH~2" gives 2, read from
        // offset 0 plus the prefix's 12 characters. A rest that is not a number throws
        // NumberFormatException.
        int index = loginStatus.indexOf(FACTOR_AUTH_PREFIX);
        return Long.valueOf(loginStatus.substring(index + FACTOR_AUTH_PREFIX.length()).trim());
    }

    public static void setCurrentAuthFactorStatus(TreeMap<Long, JSONObject> multiFactorAuth, Long authFactor, Boolean status) {
        JSONObject factor = multiFactorAuth.get(authFactor);
        if (factor != null) {
            // A null status counts as not passed; an unknown level is ignored.
            factor.put("STATUS", Boolean.TRUE.equals(status));
        }
    }

    /**
     * The next factor after the current one that the user still has to pass, narrowed to the
     * authenticators the product allows the user; null when none is left. A factor whose list
     * comes out empty is skipped.
     */
    public static Long getNextFactorAuth(TreeMap<Long, JSONObject> multiFactorAuth, Long currentAuthFactor, String loginName, String domainName) {
        ADSAuthInterface authInterface = getAuthInterface();
        // Only levels strictly above the current one are considered, in ascending order, and
        // factors already passed are skipped.
        for (Map.Entry<Long, JSONObject> entry : multiFactorAuth.tailMap(currentAuthFactor, false).entrySet()) {
            JSONObject factor = entry.getValue();
            if (factor.optBoolean("STATUS")) {
                continue;
            }
            List<ADSAuthDO> allowed = getAuthDOs(factor);
            // Without a product class from getAuthInterface, every authenticator of the level
            // stays allowed.
            if (authInterface != null) {
                allowed = authInterface.getAuthenticatorsList(entry.getKey(), allowed, loginName, domainName);
            }
            if (allowed == null || allowed.isEmpty()) {
                // The empty factor is marked passed in the shared map, so getCurrentAuthFactor
                // also passes over it later.
                factor.put("STATUS", true);
                continue;
            }
            // The level's list in the shared map is replaced by a copy of the narrowed list, so
            // the servlet later offers only these authenticators.
            factor.put("AUTHDO_LIST", (Object) new ArrayList<ADSAuthDO>(allowed));
            return entry.getKey();
        }
        return null;
    }

    /**
     * Loads the class named by MULTI_FACTOR_AUTH_IMPL_CLASS through its no-argument constructor on
     * every call; a blank parameter or any load or cast failure gives null, which
     * getNextFactorAuth treats as no narrowing.
     */
    private static ADSAuthInterface getAuthInterface() {
        String className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            return (ADSAuthInterface) Class.forName(className.trim()).newInstance();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to load " + className, e);
            return null;
        }
    }

    /** Whether the submitted auth rule names one of the authenticators. */
    public static boolean isValidAuthRule(List<?> authDOs, String authRule) {
        // Names are compared exactly, with case; each element is cast to ADSAuthDO.
        if (authDOs == null || authRule == null) {
            return false;
        }
        for (Object authDO : authDOs) {
            if (authRule.equals(((ADSAuthDO) authDO).getName())) {
                return true;
            }
        }
        return false;
    }

    /** The name under which the domain's accounts are stored (its flat name when known). */
    public static String getAAAMappingDomainName(String domainName) {
        // The product's own domain and null are returned unchanged without a lookup.
        if (domainName == null || domainName.equals(ADSAuthenticator.ADS_AUTHENTICATION)) {
            return domainName;
        }
        try {
            JSONObject details = ADSDomainHandler.getDomainDetails(domainName);
            String flatName = details.optString("DOMAIN_FLAT_NAME", null);
            // A missing or empty DOMAIN_FLAT_NAME, or a failed lookup below, falls back to the
            // name given.
            return flatName == null || flatName.isEmpty() ? domainName : flatName;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Domain " + domainName + " not mapped", e);
            return domainName;
        }
    }

    /**
     * Checks that the account exists with a password and is neither disabled nor locked out.
     */
    public static boolean isValidAccount(DataObject accountDO) throws LoginException {
        try {
            // The checks run in this order and the first that fails picks the error key; an
            // account both disabled and locked reports disabled.
            if (accountDO == null || !accountDO.containsTable("AaaAccount")) {
                throw new LoginException("ads.login.common.error.no_such_account");
            }
            if (!accountDO.containsTable("AaaPassword")) {
                throw new LoginException("ads.login.common.error.no_password");
            }
            if (accountDO.containsTable("AaaUserStatus") && "DISABLED".equalsIgnoreCase((String) accountDO.getFirstValue("AaaUserStatus", "STATUS"))) {
                throw new LoginException("ads.login.common.error.user_disabled");
            }
            if (accountDO.containsTable("AaaPasswordStatus") && "BADLOGIN".equalsIgnoreCase((String) accountDO.getFirstValue("AaaPasswordStatus", "STATUS"))) {
                throw new LoginException("ads.login.common.error.account_locked");
            }
            return true;
        } catch (DataAccessException e) {
            // Read failures surface as a LoginException carrying the original message.
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Records the outcome of a login: a success clears the user's failed logins, anything else
     * adds one.
     */
    public static void updateLoginStatus(String loginName, String domainName, HttpServletRequest request, String status) {
        try {
            // The status is compared ignoring case; a success deletes every ADSLoginFailures row
            // of the user, resetting the count isUserBlocked uses.
            if ("success".equalsIgnoreCase(status)) {
                DBHandler.getPersistenceObject().delete(getUserCriteria(loginName, domainName));
                return;
            }
            DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
            Row row = new Row("ADSLoginFailures");
            // Lowercased to match getUserCriteria, so "Admin" and "admin" share one count.
            row.set("LOGIN_NAME", loginName == null ? null : loginName.toLowerCase());
            row.set("DOMAIN_NAME", domainName == null ? null : domainName.toLowerCase());
            row.set("ATTEMPT_TIME", System.currentTimeMillis());
            row.set("CLIENT_HOST", request == null ? null : request.getRemoteAddr());
            // Any status other than success is stored as given, and getFailedLoginCount counts it
            // without looking at STATUS.
            row.set("STATUS", status);
            dataObject.addRow(row);
            DBHandler.getPersistenceObject().add(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to record the login of " + loginName, e);
        }
    }

    /** The user's failed logins since the time (epoch millis). */
    public static int getFailedLoginCount(String loginName, String domainName, long since) {
        try {
            Criteria criteria = getUserCriteria(loginName, domainName)
                    .and(new Criteria(Column.getColumn("ADSLoginFailures", "ATTEMPT_TIME"), since, QueryConstants.GREATER_EQUAL));
            // Counts rows with ATTEMPT_TIME at or after since; on any error it logs and returns 0.
            return DBHandler.getPersistenceObject().get("ADSLoginFailures", criteria).size("ADSLoginFailures");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to count the failed logins of " + loginName, e);
            return 0;
        }
    }

    /**
     * Whether blocking is on and the user failed FAILED_ATTEMPTS times within the last
     * BLOCK_DURATION minutes.
     */
    public static boolean isUserBlocked(String loginName, String domainName) {
        JSONObject settings = AuthConfigHandler.getBlockUserSettings();
        if (!settings.optBoolean("IS_ENABLED")) {
            return false;
        }
        // With BLOCK_DURATION 30 the window starts 1,800,000 ms before now; with FAILED_ATTEMPTS
        // 5, five failures in that window block the next login, and the block lifts as the oldest
        // ones age out. The settings are read from the database on every call.
        long since = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(settings.getInt("BLOCK_DURATION"));
        return getFailedLoginCount(loginName, domainName, since) >= settings.getInt("FAILED_ATTEMPTS");
    }

    /**
     * Matches the lowercased login and domain names that updateLoginStatus stores.
     */
    private static Criteria getUserCriteria(String loginName, String domainName) {
        return new Criteria(Column.getColumn("ADSLoginFailures", "LOGIN_NAME"), loginName == null ? null : loginName.toLowerCase(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADSLoginFailures", "DOMAIN_NAME"), domainName == null ? null : domainName.toLowerCase(), QueryConstants.EQUAL));
    }
}
