/*
 * Holds a fixed snapshot of a signed-in user, built either from explicit values or from a
 * Credential. With a Credential, its login name becomes the user name and its role list decides
 * the admin and operator flags.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.Credential;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in user as the session keeps it (AUTH_OBJECT): ids, names and whether the user is an
 * administrator or operator.
 */
public class AuthObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long userId;
    private final String userName;
    private final String domainName;
    private final boolean admin;
    private final boolean operator;

    public AuthObject(Long userId, String userName, String domainName, boolean admin, boolean operator) {
        this.userId = userId;
        this.userName = userName;
        this.domainName = domainName;
        this.admin = admin;
        this.operator = operator;
    }

    /**
     * The roles are read once here, so later changes to the credential's roles never reach this
     * object.
     */
    public AuthObject(Credential credential) {
        this(credential.getUserId(), credential.getLoginName(), credential.getDomainName(), hasRole(credential, ADSRoleHandler.ADMIN_ROLE),
                hasRole(credential, ADSRoleHandler.OPERATOR_ROLE));
    }

    /**
     * True only when the credential has a role list that contains the role; a null list counts as
     * no roles, so both flags come out false.
     */
    private static boolean hasRole(Credential credential, String role) {
        List<String> roles = credential.getRoles();
        return roles != null && roles.contains(role);
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomainName() {
        return domainName;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isOperator() {
        return operator;
    }
}
