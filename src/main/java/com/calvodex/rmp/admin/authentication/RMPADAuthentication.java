package com.calvodex.rmp.admin.authentication;

/**
 * Remembers whether a sign-in has already been reported to the client since the server started.
 */
public class RMPADAuthentication {

    private static volatile boolean ifLogin = false;

    public boolean isIfLogin() {
        return ifLogin;
    }

    public void setIfLogin() {
        ifLogin = true;
    }
}
