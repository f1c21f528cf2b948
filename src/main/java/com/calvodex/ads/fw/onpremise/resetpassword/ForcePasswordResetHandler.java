package com.calvodex.ads.fw.onpremise.resetpassword;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

/**
 * Tells whether the default administrator still logs in with the password the product ships with.
 * The default administrator is the "admin" login created first (lowest user id); its shipped
 * password is "admin".
 */
public class ForcePasswordResetHandler {

    private static final Logger LOGGER = Logger.getLogger(ForcePasswordResetHandler.class.getName());

    public static final String DEFAULT_ADMIN_LOGIN_NAME = "admin";
    static final String DEFAULT_ADMIN_PASSWORD = "admin";
    public static final String FEATURE_NAME = "FORCE_DEFAULT_PASSWORD_RESET";

    /**
     * Whether the product raises the change-default-password alert at all.
     */
    public static boolean isAlertAvailable() {
        try {
            return FeatureUtil.isFeatureEnabled(FEATURE_NAME);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Feature " + FEATURE_NAME + " could not be read", e);
            return false;
        }
    }

    /**
     * True only when the stored password of the default admin no longer matches the shipped one.
     * When the account or its password cannot be read the password counts as unchanged, so the
     * reset is still asked for.
     */
    public static boolean isDefaultAdminPasswordChanged() {
        try {
            Row login = getDefaultAdminLogin();
            if (login == null) {
                LOGGER.log(Level.WARNING, "Default admin account not found");
                return false;
            }
            DataObject passwordDO = CommonUtil.getPersistence().get(java.util.Arrays.asList("AaaUser", "AaaLogin", "AaaAccount", "AaaAccPassword", "AaaPassword"),
                    new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), login.get("LOGIN_ID"), QueryConstants.EQUAL));
            Row password = passwordDO.getFirstRow("AaaPassword");
            return password != null && !isDefaultPassword((String) password.get("PASSWORD"), (String) password.get("SALT"), (String) password.get("ALGORITHM"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Default admin password state could not be read", e);
            return false;
        }
    }

    static boolean isDefaultPassword(String storedHash, String salt, String algorithm) {
        if (storedHash == null) {
            return false;
        }
        String hash = AuthUtil.getEncryptedPassword(DEFAULT_ADMIN_PASSWORD, salt, algorithm == null || algorithm.isEmpty() ? "MD5" : algorithm);
        return storedHash.equals(hash);
    }

    /**
     * Whether the login of the domain is the default admin. A null or empty domain matches the
     * default admin's own domain.
     */
    public static boolean isDefaultAdmin(String loginName, String domainName) {
        if (loginName == null || !DEFAULT_ADMIN_LOGIN_NAME.equalsIgnoreCase(loginName)) {
            return false;
        }
        try {
            Row login = getDefaultAdminLogin();
            if (login == null) {
                return false;
            }
            String adminDomain = (String) login.get("DOMAINNAME");
            if (domainName == null || domainName.isEmpty() || "-".equals(domainName)) {
                return adminDomain == null || adminDomain.isEmpty() || "-".equals(adminDomain);
            }
            return domainName.equalsIgnoreCase(adminDomain);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Default admin could not be read", e);
            return false;
        }
    }

    /**
     * The AaaLogin row named "admin" with the lowest user id, or null.
     */
    static Row getDefaultAdminLogin() throws Exception {
        DataObject loginDO = CommonUtil.getPersistence().get("AaaLogin",
                new Criteria(Column.getColumn("AaaLogin", "NAME"), DEFAULT_ADMIN_LOGIN_NAME, QueryConstants.EQUAL, false));
        Row first = null;
        Iterator<?> rows = loginDO.getRows("AaaLogin");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (first == null || ((Long) row.get("USER_ID")) < ((Long) first.get("USER_ID"))) {
                first = row;
            }
        }
        return first;
    }
}
