/*
 * Raises a critical notification when the AMS period or the license itself is close to expiry or
 * past it. isNotificationAvailable reads the license details and picks at most one message in a
 * fixed order of precedence. It then either stores a fully populated object under key "0" of the
 * inherited notifications map, or marks the existing entry disabled.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseExpiryNotifier extends ELANotifier {

    private static String notificationName = "LICENSE_EXPIRY_NOTIFIER";
    private static final String LICENSE_STATUS = "0";
    private static Logger logger = Logger.getLogger(LicenseExpiryNotifier.class.getName());

    public LicenseExpiryNotifier() {
        try {
            notifications.put(LICENSE_STATUS, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: LicenseExpiryNotifier " + e.getMessage());
        }
    }


    public Boolean isNotificationAvailable(Long userID) throws Exception {
        Boolean isNotificationAvailable = false;
        // In demo mode the entry is disabled and false is returned before any license details are
        // read.
        if ("true".equals(System.getProperty("demo"))) {
            notifications.getJSONObject(LICENSE_STATUS).put("IS_ENABLED", false);
            return isNotificationAvailable;
        }
        LicenseHandler details = LicenseHandler.getInstance();
        JSONObject obj = new JSONObject();
        boolean isDS = "DS".equals(System.getProperty("server.type"));
        ProductBundle bundle = ProductBundle.getInstance();
        // If the license lookup throws, the defaults of type R and 365 days keep every branch
        // below from firing.
        String licenseUser = "R";
        long remainingDays = 365;
        String amsExpiryDate = null;
        long amsRemDays = 365;
        String expiryDate = null;
        try {
            licenseUser = details.getLicenseType().getLicenseCode();
            remainingDays = details.getRemainingDays();
            expiryDate = details.getExpiryDateString();
            amsExpiryDate = details.getAMSExpiryDateString();
            // AMS remaining days are computed only when the expiry string is "never"; otherwise
            // amsRemDays stays at 365. Dividing by milliseconds per day truncates, so 15.9 days
            // left gives 15.
            if (expiryDate != null && expiryDate.equals("never")) {
                Date dt = details.getAMSExpiryDate();
                if (dt != null) {
                    amsRemDays = (long) (dt.getTime() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        if (!isDS) {
            // Order of precedence: AMS within 0 to 15 days comes first, then an expired type R
            // license, then type R within 1 to 15 days, then type T within 0 to 5 days. A type R
            // license at exactly 0 days matches no branch.
            if (amsExpiryDate != null && amsRemDays >= 0 && amsRemDays <= 15) {
                isNotificationAvailable = true;
                obj.put("MESSAGE", bundle.getString("NewTop.alert14") + " " + amsRemDays + " " + bundle.getString("NewTop.alert15"));
            } else if (remainingDays < 0 && licenseUser.equals("R")) {
                isNotificationAvailable = true;
                obj.put("MESSAGE", bundle.getString("NewTop.alert9"));
            } else if (remainingDays > 0 && remainingDays <= 15 && licenseUser.equals("R")) {
                isNotificationAvailable = true;
                obj.put("MESSAGE", bundle.getString("NewTop.alert10") + " " + remainingDays + " " + bundle.getString("NewTop.alert11"));
            } else if (remainingDays >= 0 && remainingDays <= 5 && licenseUser.equals("T")) {
                isNotificationAvailable = true;
                obj.put("MESSAGE", bundle.getString("NewTop.alert12") + " " + remainingDays + " " + bundle.getString("NewTop.alert13"));
            }
        }
        if (isNotificationAvailable) {
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            obj.put("ACTION_TEXT", "");
            obj.put("ACTION", "configureAdminCredentials");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);
            obj.put("IS_CRITICAL", true);
            notifications.put(LICENSE_STATUS, obj);
        } else {
            // When nothing matches, the stored entry is kept but disabled instead of removed.
            notifications.getJSONObject(LICENSE_STATUS).put("IS_ENABLED", false);
        }
        return isNotificationAvailable;
}
}
