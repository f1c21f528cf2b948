package com.calvodex.rmp.licensing;

/**
 * The subscription read from the applied licence by LicenseUtil.setLicenseData.
 */
public class ProductSubscriptionInfo {

    /** 0 free, 1 trial, 2 registered. */
    public static int subscriptionType = 0;

    /** Whether the licence carries the backup add-on of the directory management product. */
    public static boolean isADMPBackupAddon = false;
}
