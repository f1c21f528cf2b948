package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Login checks of the web client.
 */
public class LoginUtil {

    /**
     * The permissions of the policy that governs the domain user with the DN and groups, with its
     * id under POLICY_ID (null when no policy covers the user).
     */
    public static JSONObject getUserPermissions(Long loginId, String userDN, ArrayList<String> groups) {
        Properties login = ADAuthHandler.getLoginUserDetails(loginId);
        JSONObject permission = PolicyHandler.checkUserPermission(login.getProperty("LOGIN_DOMAIN_NAME"), userDN == null ? null : userDN.toLowerCase(), groups == null ? new ArrayList() : groups);
        Long policyId = permission.optBoolean("status") ? (Long) permission.opt("policyId") : null;
        JSONObject result = policyId == null ? new JSONObject() : PolicyHandler.getUserPermissionsfromPId(policyId, loginId);
        result.put("POLICY_ID", policyId == null ? JSONObject.NULL : policyId);
        return result;
    }

    /** True when the request comes from an address the IP restriction of the admin pages allows. */
    public static Boolean isUserAllowedToAccessAdminPage(HttpServletRequest request, String address) {
        return address != null ? IPRestrictionHandler.isAddressAllowed(address) : IPRestrictionHandler.isRequestAllowed(request);
    }
}
