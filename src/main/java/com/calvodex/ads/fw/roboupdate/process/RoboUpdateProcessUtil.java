package com.calvodex.ads.fw.roboupdate.process;

import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Facts the update process needs about the installed product.
 */
public class RoboUpdateProcessUtil {

    /**
     * The running build number (product.build_number of product.conf), "0" when unknown.
     */
    public static String getBuildNumber() {
        String build = CommonUtil.getBuildNumber();
        if (build == null || !build.trim().matches("\\d+")) {
            return "0";
        }
        return build.trim();
    }
}
