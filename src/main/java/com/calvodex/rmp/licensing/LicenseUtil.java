package com.calvodex.rmp.licensing;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.RmpConstants;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The backup module's view of the applied licence. Counts come from the licence's component
 * sections; a licence that the licensing engine does not accept (the free edition) licenses
 * nothing.
 */
public class LicenseUtil {

    /** Licence section of each module. */
    private static String getSection(Environment environment) {
        switch (environment) {
            case office365:
            case exporttopst:
                return "Office365";
            case rmp_omp:
                return "O365BackupAddon";
            case azure:
                return "AzureAD";
            case windows_server:
                return "WindowsServer";
            case virtual:
                return "VirtualMachines";
            default:
                return environment.name();
        }
    }

    public static String getProductName() {
        return GeneralUtil.getProductName();
    }

    /**
     * 2 registered, 1 trial, 0 free.
     */
    public static int getSubscriptionType() {
        String code = LicenseManager.getLicenseCode();
        return "R".equals(code) ? 2 : "T".equals(code) ? 1 : 0;
    }

    public static void setLicenseData() {
        ProductSubscriptionInfo.subscriptionType = getSubscriptionType();
        ProductSubscriptionInfo.isADMPBackupAddon = LicenseManager.getComponentDetails().has("ADMPBackupAddon");
    }

    public static JSONObject getLicensingLinks() {
        JSONObject links = new JSONObject();
        links.putOpt("PRODUCT_WEBSITE", CommonUtil.getProductDetails().getProperty("product.website"));
        return links;
    }

    public static boolean isDemo() {
        return CommonUtil.isDemo();
    }

    public static int getDaysToExpire() {
        return LicenseManager.getLicenseDetails().optInt("DAYS_TO_EXPIRE", -1);
    }

    /**
     * The number of mailboxes (or, for a tenant-based add-on, tenants) the module is licensed
     * for: -1 when unlimited, 0 when the licence has no such section or is neither registered
     * nor a trial.
     */
    public static int licenseSubscriptionCount(Environment environment) {
        if (getSubscriptionType() == 0) {
            return 0;
        }
        JSONObject section = LicenseManager.getComponentDetails().optJSONObject(getSection(environment));
        if (section == null) {
            String value = LicenseManager.getComponentDetails().optString(getSection(environment), null);
            section = value != null && value.trim().startsWith("{") ? new JSONObject(value) : null;
        }
        if (section == null) {
            return 0;
        }
        for (String key : new String[] {"NumberOfMailboxes", "NumberOfTenants", "NumberOfUsers", "NumberOfObjects"}) {
            if (section.has(key)) {
                String value = section.get(key).toString().trim();
                return "unlimited".equalsIgnoreCase(value) ? -1 : Integer.parseInt(value);
            }
        }
        return 0;
    }

    /**
     * Mailboxes currently backed up (licensed) in this module.
     */
    public static int getEnableUserCount() {
        try {
            return com.calvodex.rmp.office365.MailboxManagerServer.getLicensedMailboxCount(null, -1);
        } catch (Exception e) {
            LogWriter.general.severe("Exception in LicenseUtil.getEnableUserCount: " + LogWriter.getStackTrace(e));
            return 0;
        }
    }

    /**
     * What the host product's add-on licence allows; Long.MAX_VALUE when unlimited.
     */
    public static long getTotalOMPAddonLicenseCount() {
        long count = O365Util.getTotalLicenseCount();
        return count == -1 ? Long.MAX_VALUE : count;
    }

    public static long getCurrentOMPAddonUsage() {
        try {
            return O365Util.getUsedLicenseCount();
        } catch (Exception e) {
            LogWriter.general.severe("Exception in LicenseUtil.getCurrentOMPAddonUsage: " + LogWriter.getStackTrace(e));
            return 0;
        }
    }

    /**
     * Brings the accounts back within the licence after it changed: in a product that holds the
     * module as a tenant-based add-on, accounts beyond the licensed count are disabled.
     */
    public static void checkAndUpdateLicense(Environment environment) {
        try {
            if (environment == Environment.office365 && RmpConstants.ADDON_PRODUCTS_LIST.contains(getProductName())
                    && !O365Util.getAddonLicenseType().equals(O365Constants.MBXS_BASED)
                    && getCurrentOMPAddonUsage() > getTotalOMPAddonLicenseCount()) {
                O365Util.disableTenantsForOMPLicense(getTotalOMPAddonLicenseCount());
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in LicenseUtil.checkAndUpdateLicense: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * The file uploaded in the multipart field of the request; null when there is none.
     */
    public static File getFileFromRequest(HttpServletRequest request, String fieldName) {
        UploadedFileItem item = SecurityRequestWrapper.getInstance(request).getMultipartParameter(fieldName);
        return item == null ? null : item.getUploadedFile();
    }
}
