package com.adventnet.sym.adsm.common.server.util.licensing;

import java.util.ArrayList;

/**
 * Licence helpers of the older library.
 */
public class LicenseUtil {

    /**
     * The report ids the applied licence limits the product to (its Reports/ReportIds property, a
     * comma-separated list); empty when the licence names none.
     */
    public static ArrayList getPurchasedComponentReports() {
        ArrayList ids = new ArrayList();
        String value = LicenseManager.getInstance().getLicenseProperty("Reports", "ReportIds");
        if (value != null) {
            for (String id : value.split(",")) {
                if (id.trim().matches("\\d+")) {
                    ids.add(Integer.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }
}
