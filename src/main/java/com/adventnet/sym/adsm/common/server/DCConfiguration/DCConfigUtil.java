package com.adventnet.sym.adsm.common.server.DCConfiguration;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;

/**
 * Domain controller settings; the stored controller list comes from the self-service part's
 * DCConfigUtil.
 */
public class DCConfigUtil extends com.calvodex.adssp.server.domain.dcconfiguration.DCConfigUtil {

    /**
     * The controllers a password change is written to or read from: every controller of the list
     * when updateInAllDCs is "1" or "true", else the first (highest priority) one.
     */
    public static JSONArray getDCsToBeUpdated(ArrayList dcList, Hashtable userDetails, String updateInAllDCs) {
        JSONArray dcs = new JSONArray();
        if (dcList == null) {
            return dcs;
        }
        boolean all = updateInAllDCs != null && ("1".equals(updateInAllDCs) || "true".equalsIgnoreCase(updateInAllDCs));
        for (Object dc : dcList) {
            dcs.put(dc);
            if (!all) {
                break;
            }
        }
        return dcs;
    }

    /** True when one of the given controllers is a configured controller of the domain. */
    public static boolean isDCExistInDomain(String domainName, ArrayList dcList) {
        if (dcList == null) {
            return false;
        }
        for (Object configured : getDCNames(domainName)) {
            for (Object dc : dcList) {
                if (dc != null && String.valueOf(dc).equalsIgnoreCase(String.valueOf(configured))) {
                    return true;
                }
            }
        }
        return false;
    }
}
