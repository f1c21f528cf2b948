package com.adventnet.sym.adsm.common.server.admin;

import com.calvodex.adssp.server.util.UserUtil;

import java.util.Hashtable;

/**
 * Self-service limits and identities.
 */
public class SelfServiceHandler {

    /**
     * Verification methods that logon agents offer for reset and unlock only on some operating
     * systems or from some agent version: method id to a map of OS name to IS_SUPPORTED and
     * version. Methods not listed are offered by every agent.
     */
    public static final Hashtable<Long, Object> SSPR_MFA_SUPPORTED_AUTHS_MAP = new Hashtable<Long, Object>();

    public static Long getUserId(Long loginId) throws Exception {
        return UserUtil.getUserId(loginId);
    }

    public static boolean isPSSLimitExceeded(String samAccountName, String domainName, String auditType, Long policyId) {
        return UserUtil.isPSSLimitExceeded(samAccountName, domainName, auditType, policyId);
    }
}
