/*
 * Looks up a technician by login name, and also by domain when one is given, and reports the login
 * and user ids, whether the account is active, and the role, as three maps that are returned
 * whether or not a match is found.
 */
package com.calvodex.fap.secureserverapi.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;

import java.util.HashMap;

/**
 * What the secure gateway needs to know of a technician who signs in through it.
 */
public final class ProxyUserCredentials {

    private ProxyUserCredentials() {
    }

    /**
     * The technician of the login name in the domain: auth_data {LOGIN_ID, USER_ID},
     * user_data {user_status, user_name, domain_name, USER_ID} and user_permissions {ROLE_ID,
     * role_name}. user_status is false when there is no such active technician.
     */
    public static HashMap<String, HashMap> getLoginDataForUser(String userName, String domainName) {
        HashMap<String, HashMap> loginData = new HashMap<String, HashMap>();
        HashMap<String, Object> authData = new HashMap<String, Object>();
        HashMap<String, Object> userData = new HashMap<String, Object>();
        HashMap<String, Object> permissions = new HashMap<String, Object>();
        // Starts inactive and echoes the names given, so a caller gets the same keys when the name
        // is null or matches no one.
        userData.put("user_status", Boolean.FALSE);
        userData.put("user_name", userName);
        userData.put("domain_name", domainName);
        if (userName != null) {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, false);
            // Without a domain, a login of that name in any domain can match.
            if (domainName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
            }
            DataObject users = TechnicianHandler.getUsersDO(criteria);
            try {
                if (users != null && !users.isEmpty()) {
                    // When several logins match, only the first login, status and role rows are
                    // read.
                    Row login = users.getFirstRow("AaaLogin");
                    Row status = users.getFirstRow("AaaUserStatus");
                    Row role = users.getFirstRow("AaaRole");
                    authData.put("LOGIN_ID", login.get("LOGIN_ID"));
                    authData.put("USER_ID", login.get("USER_ID"));
                    userData.put("USER_ID", login.get("USER_ID"));
                    // A user with no status row counts as active; otherwise STATUS must read
                    // ACTIVE in any letter case, and any other value gives false.
                    userData.put("user_status", status == null || "ACTIVE".equalsIgnoreCase(String.valueOf(status.get("STATUS"))));
                    if (role != null) {
                        permissions.put("ROLE_ID", role.get("ROLE_ID"));
                        permissions.put("role_name", role.get("NAME"));
                    }
                }
            } catch (Exception ex) {
                // A failed read marks the user inactive, while any ids already put in auth_data
                // stay.
                userData.put("user_status", Boolean.FALSE);
            }
        }
        loginData.put("auth_data", authData);
        loginData.put("user_data", userData);
        loginData.put("user_permissions", permissions);
        return loginData;
    }
}
