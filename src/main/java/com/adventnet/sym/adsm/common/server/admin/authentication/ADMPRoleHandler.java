package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;

/**
 * Roles of product logins; kept by the self-service part's ADSSPRoleHandler.
 */
public class ADMPRoleHandler {

    /** True for a domain user of the self-service portal (not an administrator or technician). */
    public static boolean isADSSPUser(Long loginId) {
        return ADSSPRoleHandler.isADSSPUser(loginId);
    }
}
