package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Policy lookups in the older form (Hashtables); the rules are those of the self-service part's
 * PolicyHandler.
 */
public class PolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(PolicyHandler.class.getName());

    /** The JSON object's entries as a Hashtable (null values left out). */
    public static Hashtable toHashtable(JSONObject json) {
        Hashtable h = new Hashtable();
        for (String key : json.keySet()) {
            Object v = json.opt(key);
            if (v != null && v != JSONObject.NULL) {
                h.put(key, v);
            }
        }
        return h;
    }

    /** The policy governing the domain user: status and policyId, or eSTATUS. */
    public static Hashtable checkPermission(String domainName, String samAccName) {
        return toHashtable(com.calvodex.adssp.server.configuration.policy.PolicyHandler.checkPermission(domainName, samAccName));
    }

    /** The policy governing a user with the DN and groups: status and policyId. */
    public static Hashtable checkUserPermission(String domainName, String userDN, ArrayList groupsDN) {
        return toHashtable(com.calvodex.adssp.server.configuration.policy.PolicyHandler.checkUserPermission(domainName, userDN, groupsDN));
    }

    public static String getPolicyName(Long policyId) {
        return com.calvodex.adssp.server.configuration.policy.PolicyHandler.getPolicyName(policyId);
    }

    public static boolean isEnrollAllowed(Long policyId) {
        return com.calvodex.adssp.server.configuration.policy.PolicyHandler.isEnrollAllowed(policyId);
    }

    /** DomainName and SamAccountName of a product login. */
    public static Hashtable getProps(Long loginId) {
        Hashtable h = new Hashtable();
        java.util.Properties p = com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler.getLoginUserDetails(loginId);
        if (p.getProperty("LOGIN_DOMAIN_NAME") != null) {
            h.put("DomainName", p.getProperty("LOGIN_DOMAIN_NAME"));
        }
        if (p.getProperty("LOGIN_NAME") != null) {
            h.put("SamAccountName", p.getProperty("LOGIN_NAME"));
        }
        return h;
    }

    /**
     * The containers of the policy: OU (their DNs) and GROUP (their GUIDs) lists of the
     * PolicyCriteria rows.
     */
    public static Hashtable getPolicyCriteria(Long policyId, String domainName) {
        Hashtable h = new Hashtable();
        ArrayList ous = new ArrayList();
        ArrayList groups = new ArrayList();
        try {
            DataObject dobj = CommonUtil.getPersistence().get("PolicyCriteria", new Criteria(Column.getColumn("PolicyCriteria", "POLICY_ID"), policyId, QueryConstants.EQUAL));
            for (Iterator it = dobj.getRows("PolicyCriteria"); it.hasNext();) {
                Row r = (Row) it.next();
                if ("OU".equalsIgnoreCase((String) r.get("OBJECT_CLASS"))) {
                    ous.add(r.get("DISTINGUISHED_NAME"));
                } else {
                    groups.add(r.get("OBJECT_GUID"));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Criteria of policy " + policyId + " not read", e);
        }
        h.put("OU", ous);
        h.put("GROUP", groups);
        return h;
    }

    /** The built-in security questions (SSPBuildInQ rows). */
    public static DataObject getDefaultQuestions() throws Exception {
        return CommonUtil.getPersistence().get("SSPBuildInQ", (Criteria) null);
    }

    public static ArrayList getMFAADSecurityQuestions(Long policyId, com.calvodex.adssp.server.i18n.ADSSPResourceBundle rb) {
        return ADQuestionsAuthenticator.getMFAADSecurityQuestions(policyId, rb);
    }

    /** True when the account is restricted from the product (listed in the StaleAccountUsers rows given). */
    public static boolean isAccountRestricted(DataObject staleAccounts, String objectGuid) throws Exception {
        return staleAccounts != null && staleAccounts.getRow("StaleAccountUsers", new Criteria(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL, false)) != null;
    }
}
