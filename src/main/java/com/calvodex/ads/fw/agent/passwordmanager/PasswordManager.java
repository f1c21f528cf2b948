package com.calvodex.ads.fw.agent.passwordmanager;

import org.json.JSONObject;

/**
 * The product's part of password synchronisation: the password sync agent on a domain controller
 * reports each password change of a user, with the agent machine as HOST_NAME of remoteAddr.
 */
public interface PasswordManager {

    /**
     * Whether the user's change is to be taken up by the product.
     */
    Boolean isValidUser(String userName, String domainName, JSONObject remoteAddr);

    /**
     * The user's password was changed to the given one.
     */
    void passwordReset(String userName, String password, String domainName, JSONObject remoteAddr);

    boolean isPwdPolicyEnabled(String domainName);

    /**
     * Whether new passwords are checked against breached-password lists.
     */
    boolean isHIBPEnabled();
}
