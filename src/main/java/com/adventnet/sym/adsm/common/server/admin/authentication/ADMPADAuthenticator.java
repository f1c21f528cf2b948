package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.adssp.server.util.GroupUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.security.auth.login.LoginException;

/**
 * Checks of domain users against the directory and the policies.
 */
public class ADMPADAuthenticator {

    /**
     * The policy that governs the domain user (policyId, status) with the user's groups
     * (userGroups, DNs including the primary group). Throws USER_NOT_FOUND when the directory has
     * no such user and the permission-denied key when no policy covers it.
     */
    public static Hashtable isValidDomainUser(String loginName, String domainName) throws LoginException {
        Properties user = UserUtil.getUserObjectDetails(loginName, domainName, new String[]{"distinguishedName", "objectGUID", "memberOf", "primaryGroupID"}, true);
        ArrayList dn = user == null ? null : (ArrayList) user.get("distinguishedName");
        if (dn == null || dn.isEmpty()) {
            throw new LoginException(user != null && user.getProperty("ERR_MSG") != null ? user.getProperty("ERR_MSG") : "USER_NOT_FOUND");
        }
        ArrayList groups = user.get("memberOf") == null ? new ArrayList() : new ArrayList((ArrayList) user.get("memberOf"));
        ArrayList primary = (ArrayList) user.get("primaryGroupID");
        if (primary != null && !primary.isEmpty()) {
            String primaryGroup = GroupUtil.getPrimaryGroup(domainName, (String) primary.get(0));
            if (primaryGroup != null) {
                groups.add(primaryGroup);
            }
        }
        Hashtable result = PolicyHandler.toHashtable(com.calvodex.adssp.server.configuration.policy.PolicyHandler.checkUserPermission(domainName, ((String) dn.get(0)).toLowerCase(), groups));
        if (!Boolean.TRUE.equals(result.get("status"))) {
            throw new LoginException("adssp.login.common.error.permission_denied");
        }
        result.put("userGroups", groups);
        return result;
    }

    /**
     * The message key for AD's reason that a bind was refused (the "data" code of the LDAP
     * result) or for an LDAP result code.
     */
    public static String getLoginStatusMsg(String status) {
        String s = status == null ? "" : status.toLowerCase();
        if (s.equals("525") || s.equals("52e") || s.equals("49")) {
            return "adssp.login.common.error.invalid_login";
        }
        if (s.equals("530") || s.equals("531")) {
            return "adssp.login.common.error.acc_has_restricted";
        }
        if (s.equals("533")) {
            return "adssp.login.common.error.acc_has_disabled";
        }
        if (s.equals("701")) {
            return "adssp.login.common.error.acc_has_expired";
        }
        if (s.equals("775")) {
            return "adssp.login.common.error.acc_has_locked";
        }
        if (s.equals("81") || s.equals("91") || s.equals("52")) {
            return "adssp.error.native.domainutil.servers_not_operational";
        }
        return "adssp.login.ad.error.authentication_failed";
    }
}
