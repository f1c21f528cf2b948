/*
 * Builds the end-of-life notification JSON from the conditions that currently hold on this server.
 * Each enum constant is one condition with its own check. getEOLNotification walks the constants
 * in declaration order and chains the sub-headings of the matching ones into a resource-bundle
 * key, and the icon names into a CSS class. The bundle is kept in a static field shared by all
 * calls.
 */
package com.calvodex.ela.server.common.notification.eolnotification;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EOLNotificationHandler {

    private static Logger logger = Logger.getLogger(EOLNotificationHandler.class.getName());
    private static ResourceBundle rb = null;

    public static enum EOLNotificationEnum {
        BIT32("32bit", true, "32bit", ""),
        /**
         * The link is read from the product parameter once, when the enum class is initialised,
         * not on each request.
         */
        MYSQL("mysql", true, "mysql-backend", CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));

        String subHeading, iconName, link;
        boolean isNotificationAvailable;

        private EOLNotificationEnum(String subHeading, boolean isNotificationAvailable, String iconName, String link) {
            this.subHeading = subHeading;
            this.isNotificationAvailable = isNotificationAvailable;
            this.iconName = iconName;
            this.link = link;
        }

        public String getSubHeading() {
            return subHeading;
        }

        public String getIconName() {
            return iconName;
        }

        public String getLink() {
            return link;
        }

        /**
         * Dispatches on the argument, not on this. The caller passes the constant itself.
         */
        public boolean getNotifications(EOLNotificationEnum value) {
            switch (value) {
                case BIT32:
                    return EOLNotificationHandler.isProduct32Bit();
                case MYSQL:
                    return EOLNotificationHandler.isDBMysql();
                default:
                    return false;
            }
        }
    }

    /**
     * The bundle is fetched again on every call. A failure is only logged.
     */
    public static JSONObject getEOLNotification() {
        JSONObject params = new JSONObject();
        try {
            rb = I18N.getInstance().getBundle();
        } catch (Exception e) {
            logger.log(Level.SEVERE, " ", e);
        }
        StringBuilder notify = new StringBuilder(""),
                icon = new StringBuilder("");
        String url, link = "";
        boolean showLink = true;
        // Constant order sets key order. With both conditions true, notify becomes "32bit.mysql."
        // and icon becomes "32bit-mysql-backend-".
        for (EOLNotificationEnum notification : EOLNotificationEnum.values()) {
            if (notification.getNotifications(notification)) {
                notify.append(notification.getSubHeading()).append(".");
                icon.append(notification.getIconName()).append("-");
                url = notification.getLink();
                // The first matching entry with an empty link turns showLink off for good. Any
                // non-empty link overwrites link, so the last one wins. With both true, BIT32
                // clears showLink and MYSQL still sets BUTTON_Link to its link.
                if (showLink && StringUtil.isNullOrEmpty(url)) {
                    showLink = false;
                } else if (!StringUtil.isNullOrEmpty(url)) {
                    link = url;
                }
            }
        }
        if (!StringUtil.isNullOrEmpty(notify.toString())) {
            params.put("HEADING", rb.getString("ads.eol_notification.heading"));
            // The key is the prefix, the chained sub-headings with their trailing dot, then the
            // suffix. Example: "ads.eol_notification.32bit.mysql.sub_heading". So every
            // combination needs its own bundle entry.
            params.put("SUB_HEADING", rb.getString("ads.eol_notification." + notify + "sub_heading"));
            // The product title fills placeholder {0} of the message.
            params.put("MESSAGE", MessageFormat.format(rb.getString("ads.eol_notification." + notify + "message"), rb.getString("Product.Title")));
            params.put("IS_LINK_AVAILABLE", showLink);
            params.put("BUTTON_NAME", rb.getString("ads.eol_notification.button"));
            params.put("BUTTON_Link", link);
            // Drops the trailing "-", which is always there because each icon append ends with
            // one.
            params.put("IMAGE_CLASS_NAME", icon.substring(0, icon.length() - 1));
            params.put("IS_NOTIFICATION_AVAILABLE", true);
        } else {
            params.put("IS_NOTIFICATION_AVAILABLE", false);
        }
        return params;
    }

    public static boolean isProduct32Bit() {
        // Reads the JVM data-model system property; any value containing "32" counts.
        return (System.getProperty("sun.arch.data.model").contains("32"));
    }

    public static boolean isDBMysql() {
        return "mysql".equals(CommonUtil.getDBServerName());
    }

}
