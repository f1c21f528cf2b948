/*
 * Checks an Active Directory login name against its domain before sign-in. It looks up the
 * account's attributes and rejects accounts with a lookup error, no resolved domain, several
 * matches or an inactive state, and it flags an expired password. It then requires either a policy
 * permission or a technician match, refuses restricted or disabled users, and records the login id
 * and policy id. On any failure validate() clears isLoginAllowed and stores the exception message,
 * usually a resource key, as the error. Callers read the getters afterwards, because the lookup
 * may replace the login name and domain with resolved values.
 */
package com.calvodex.adssp.server.login.validators;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.LicensedUsersHandler;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.util.GroupUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ADAccountValidator extends AccountValidator
{
    private String domainName;
    private boolean isDefaultLoginAttribute = true;
    private Long policyId;

    /**
     * policyId starts null and is only set when validate passes the permission step.
     */
    public ADAccountValidator(String loginName, String domainName)
    {
        super(loginName);
        this.domainName = domainName;
        this.policyId = null;
    }

    public ADAccountValidator(String loginName, String domainName, String password, boolean isDefaultLoginAttribute)
    {
        this(loginName, domainName);
        this.isDefaultLoginAttribute = isDefaultLoginAttribute;
    }

    @Override
    public void validate()
    {
        if (StringUtil.isEmpty(loginName))
        {
            setErrorMessage("adssp.admin.general.server_settgs.alert_enter_username");
        }
        try
        {
            // The lookup returns the resolved userName and domainName plus a userProp table
            // holding the requested attributes, which the later activity, expiry, group and
            // restriction checks read.
            Hashtable names = UserUtil.getUserNameAndDomainName(loginName, domainName, new String[]{"distinguishedName", "objectGUID", "memberOf", "primaryGroupID", "objectSID", "pwdLastSet", "logonHours", "lockoutTime", "lockoutDuration", "accountExpires", "userAccountControl", "msDS-ResultantPSO", "samAccountName"});
            loginName = (String) names.get("userName");
            domainName = (String) names.get("domainName");
            Boolean isMultipleAccountsMatched = false;
            Properties userObjDetails = (Properties) names.get("userProp");
            if (userObjDetails != null)
            {
                isMultipleAccountsMatched = (Boolean) userObjDetails.get("multipleAccountsMatched");
            }

            // The order sets precedence: a lookup error message wins over an empty domain, which
            // wins over a multiple-match result, and each is thrown so the catch below records it.
            if (userObjDetails.get("ERR_MSG") != null)
            {
                throw new Exception(userObjDetails.getProperty("ERR_MSG"));
            }
            else if ("".equals(domainName) || domainName == null)
            {
                throw new Exception("adssp.login.common.error.no_such_account_for_choosen_domain");
            }
            else if (isMultipleAccountsMatched)
            {
                throw new Exception("adssp.login.common.error.multiple_accounts_matched");
            }

            // Single-valued attributes are unwrapped from their lists; memberOf stays a list
            Properties userProps = new Properties();
            Iterator iterator = userObjDetails.keySet().iterator();
            while (iterator.hasNext())
            {
                Object propName = iterator.next();
                // For example, an attribute held as the list ["value"] is stored as "value", while
                // memberOf keeps its whole list so the primary group can be appended later.
                if ("memberOf".equals(propName)
                        || !(userObjDetails.get(propName) instanceof ArrayList))
                {
                    userProps.put(propName, userObjDetails.get(propName));
                }
                else
                {
                    userProps.put(propName, ((ArrayList) userObjDetails.get(propName)).get(0));
                }
            }

            JSONObject tempJson = new JSONObject();
            // When the account is inactive, isUserAccountActive writes its reason under
            // login_status into tempJson, and that reason becomes the error message, with a fixed
            // text used if none was written.
            if (!com.calvodex.adssp.server.util.UserUtil.isUserAccountActive(new JSONObject().put("DOMAIN_NAME", domainName), tempJson, userProps))
            {
                throw new Exception(tempJson.optString("login_status", "Your Account is not active."));
            }

            // From here a failure clears only isLoginAllowed, so a permission or restriction
            // failure still leaves isAccountValid true.
            this.isAccountValid = true;
            this.isLoginAllowed = true;
            // Expiry is flagged only when the password is not set to never expire, and the flag
            // does not itself block login.
            if ((!com.calvodex.adssp.server.util.UserUtil.isUserPwdNeverExpire(domainName, loginName)) && (com.calvodex.adssp.server.util.UserUtil.isUserPwdExpired(domainName, 1l, userProps)))
            {
                this.isPasswordExpired = true;
            }

            // Permission check
            String userDN = ((String) userProps.get("distinguishedName")).toLowerCase();
            // AD's memberOf omits the primary group, so it is resolved from primaryGroupID and
            // appended to the same list before the permission and technician checks use it.
            ArrayList userGroups = ((ArrayList) userProps.get("memberOf"));
            String primaryGroup = GroupUtil.getPrimaryGroup(domainName, (String) userProps.get("primaryGroupID"));
            if (primaryGroup != null)
            {
                userGroups.add(primaryGroup);
            }
            // tempJson is reused here to hold the permission result, which has a status flag and
            // an optional policyId.
            tempJson = PolicyHandler.checkUserPermission(domainName, userDN, userGroups);
            ArrayList groupGUIDList = GroupUtil.getGroupsGUIDListFromDN(userGroups, domainName);
            boolean isTechUser = (LicensedUsersHandler.isTechnicanUser(loginName, domainName, groupGUIDList)) != null;
            // Either a policy grant or a technician match is enough to continue.
            if ((Boolean) tempJson.get("status") || isTechUser)
            {
                // The login id stays 0 when no local account row is found.
                Long userLoginId = 0l;
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName, "System", domainName);
                if (accountDO != null && !accountDO.isEmpty())
                {
                    Row row = accountDO.getRow("AaaLogin");
                    userLoginId = (Long) row.get("LOGIN_ID");
                }

                String objectGUID = (String) userProps.get("objectGUID");
                if (PolicyHandler.isUserRestricted(objectGUID))
                {
                    this.isLoginAllowed = false;
                    throw new Exception("adssp.common.error.permission_denied_restrict");
                }
                // Only the disabled-user LoginException stops the login; any other LoginException
                // from isValidAccount is dropped, and validation goes on.
                try
                {
                    ADSAuthenticatorUtil.isValidAccount(accountDO);
                }
                catch (javax.security.auth.login.LoginException ex)
                {
                    if (ex.getMessage().equals("ads.login.authentication_error_user_is_disabled"))
                    {
                        this.isLoginAllowed = false;
                        throw ex;
                    }
                }

                this.loginId = userLoginId;
                // policyId is null when the permission result has no policyId key.
                this.policyId = tempJson.has("policyId") ? tempJson.getLong("policyId") : null;
            }
            else
            {
                this.isLoginAllowed = false;
                throw new Exception("adssp.login.common.error.permission_denied");
            }
        }
        catch (Exception e)
        {
            this.isLoginAllowed = false;
            setErrorMessage(e.getMessage());
        }

    }

    public Long getPolicyId()
    {
        return this.policyId;
    }

    public String getLoginName()
    {
        return loginName;
    }
    
    public String getDomainName()
    {
        return domainName;
    }
}
