package com.calvodex.adssp.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Login and account details of the product's users. The login details by id and the domain
 * details come from the older library's ADAuthHandler.
 */
public class ADAuthHandler extends com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler {

    private static final Logger LOGGER = Logger.getLogger(ADAuthHandler.class.getName());

    /**
     * The rows of the login's account for the service (AaaLogin, AaaUser, AaaAccount and their
     * statuses); empty when the login has no such account.
     */
    public static DataObject getAccountDO(String loginName, String domainName, String serviceName) throws Exception {
        return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
    }

    /**
     * Finds the user with the user principal name in the directory, in the preferred domain first
     * and then in the other configured domains. Gives DOMAIN_NAME and SAM_ACCOUNT_NAME of the
     * first match; empty when no domain has the user.
     */
    public static Properties getLoginUserDetails(String userPrincipalName, String preferredDomainName) {
        Properties userDetails = new Properties();
        List<String> domainNames = new ArrayList<String>();
        if (preferredDomainName != null && preferredDomainName.trim().length() > 0) {
            domainNames.add(preferredDomainName);
        }
        for (Object domain : DomainHandler.getDomainList()) {
            String domainName = (String) ((Properties) domain).get("DOMAIN_NAME");
            if (domainName != null && !domainNames.contains(domainName)) {
                domainNames.add(domainName);
            }
        }
        ArrayList attributes = new ArrayList();
        attributes.add("sAMAccountName");
        String filter = "(&(objectCategory=person)(objectClass=user)(userPrincipalName=" + ADHandler.escapeFilterValue(userPrincipalName) + "))";
        for (String domainName : domainNames) {
            try {
                Properties domainDetails = DomainHandler.getConfiguredValues(domainName, 1L);
                ArrayList users = ADHandler.getObjectsWithOutListener(domainDetails, DomainHandler.getDefaultNamingContext(domainName), attributes, filter);
                if (!users.isEmpty()) {
                    List samAccountName = (List) ((Properties) users.get(0)).get("sAMAccountName");
                    userDetails.put("DOMAIN_NAME", domainName);
                    if (samAccountName != null && !samAccountName.isEmpty()) {
                        userDetails.put("SAM_ACCOUNT_NAME", samAccountName.get(0));
                    }
                    return userDetails;
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "User " + userPrincipalName + " not searched in " + domainName + ": " + e);
            }
        }
        return userDetails;
    }
}
