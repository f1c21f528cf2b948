package com.adventnet.sym.adsm.common.webclient.api.passwordselfservice;

import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;

import org.json.JSONObject;

/**
 * Password self-service replies of the mobile app's API.
 */
public class PSSUtil {

    /** The password policy (rules) that applies to the domain user, for display before a reset. */
    public static JSONObject getPasswordPolicy(String domainName, long loginId, String userName, JSONObject requestObject) throws Exception {
        JSONObject policy = new JSONObject();
        Long policyId = PolicyHandler.getPolicyId(domainName, userName);
        if (policyId != null) {
            PPEHandler.getPasswordPolicyDetails(policyId, policy);
        }
        return policy;
    }
}
