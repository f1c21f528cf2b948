package com.calvodex.ads.fw.ha;

import java.net.InetAddress;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.ads.fw.util.CommonUtil;

/**
 * High availability: two servers share the product, one of them (the master) serving. Product
 * parameters IS_HA_ENABLED and HA_MASTER_SERVER (the master's host name).
 */
public class HAHandler {

    private static final Logger LOGGER = Logger.getLogger(HAHandler.class.getName());

    public static boolean isHAEnabled() {
        return Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_HA_ENABLED"));
    }

    /**
     * Whether this server is the master; without high availability it is the only server and
     * so the master. With high availability and no master recorded, it is not.
     */
    public static boolean isMasterServer() {
        if (!isHAEnabled()) {
            return true;
        }
        String master = CommonUtil.getProductParamValue("HA_MASTER_SERVER");
        if (master == null || master.trim().isEmpty()) {
            return false;
        }
        try {
            InetAddress local = InetAddress.getLocalHost();
            String name = master.trim().toLowerCase(Locale.ENGLISH);
            return name.equals(local.getHostName().toLowerCase(Locale.ENGLISH)) || name.equals(local.getCanonicalHostName().toLowerCase(Locale.ENGLISH))
                    || name.equals(local.getHostAddress());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Local host not known", e);
            return false;
        }
    }
}
