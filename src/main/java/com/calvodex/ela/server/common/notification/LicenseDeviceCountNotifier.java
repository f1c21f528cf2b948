/*
 * Raises a critical notification when the number of configured licensed log sources exceeds the
 * licensed count, and picks the message by the user's role and the license type. The constructor
 * seeds the inherited notifications map with an empty entry under key "0". isNotificationAvailable
 * replaces that entry with a populated object when the limit is exceeded.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseDeviceCountNotifier extends ELANotifier {


    private static String notificationName = "LICENSE_DEVICE_COUNT_NOTIFIER";
    /**
     * Key of the single entry this notifier keeps in the inherited notifications map.
     */
    private static final String LICENSE_STATUS = "0";
    private static Logger logger = Logger.getLogger(DefaultCredentialsNotifier.class.getName());

    public LicenseDeviceCountNotifier() {
        try {
            notifications.put(LICENSE_STATUS, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: LicenseDeviceNotifier " + e.getMessage());
        }
    }

    public Boolean isNotificationAvailable(Long userID) throws Exception {
        Boolean isNotificationAvailable = false;
        // In demo mode the entry is disabled and false is returned without any license lookup.
        if ("true".equals(System.getProperty("demo"))) {
            notifications.getJSONObject(LICENSE_STATUS).put("IS_ENABLED", false);
            return isNotificationAvailable;
        }
        LicenseHandler details = LicenseHandler.getInstance();
        JSONObject obj = new JSONObject();
        boolean isDS = "DS".equals(System.getProperty("server.type"));
        ProductBundle bundle = ProductBundle.getInstance();
        // These defaults apply if the license lookup throws: 1001 licenses, type R and 0 hosts.
        // With 0 hosts the limit check below cannot fire.
        int noOfLicense = 1001;
        String licenseUser = "R";
        int noOfHosts = 0;
        try {
            noOfLicense = details.getTotalLicensesForOldCheck();
            licenseUser = details.getLicenseType().getLicenseCode();
            noOfHosts = details.getTotalConfiguredLicensedLogSources();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        // Skipped when the server type is DS. For example, 120 hosts against 100 licenses raises
        // the alert, while 100 against 100 does not.
        if (!isDS && noOfHosts > noOfLicense) {
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            obj.put("ACTION_TEXT", "");
            obj.put("ACTION", "configureAdminCredentials");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);
            obj.put("IS_CRITICAL", true);
            // Administrators and operators get different closing message keys, and license type F
            // gets a message without the licensed count. A user who is neither gets an object with
            // no MESSAGE, yet the method still returns true.
            if (TechnicianUtil.isAdministrator(userID)) {
                if ("F".equals(licenseUser)) {
                    obj.put("MESSAGE", bundle.getString("NewTop.alert2") + " [" + noOfHosts + "] " + bundle.getString("NewTop.alert3"));
                } else {
                    obj.put("MESSAGE", bundle.getString("NewTop.alert4") + " [" + noOfHosts + "] " + bundle.getString("NewTop.alert5") + " [" + noOfLicense + "]. " + bundle.getString("NewTop.alert6"));
                }
            } else if (TechnicianUtil.isOperator(userID)) {
                if ("F".equals(licenseUser)) {
                    obj.put("MESSAGE", bundle.getString("NewTop.alert2") + " [" + noOfHosts + "] " + bundle.getString("NewTop.alert7"));
                } else {
                    obj.put("MESSAGE", bundle.getString("NewTop.alert4") + " [" + noOfHosts + "] " + bundle.getString("NewTop.alert5") + " [" + noOfLicense + "]. " + bundle.getString("NewTop.alert8"));
                }
            }
            isNotificationAvailable = true;
            notifications.put(LICENSE_STATUS, obj);
        }
        return isNotificationAvailable;
    }
}
