package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.sso.CustomSSOAuthenticator;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * Base of the authenticators for the SSO cookie of integrated products: the ticket was already
 * read and checked for validity by the login module, so what is left to a product is finding and
 * validating the account. NTLM is not used.
 */
public abstract class CookieSSOAuthenticator implements CustomSSOAuthenticator {

    @Override
    public void init(Properties ntlmProperties) {
    }

    @Override
    public boolean authenticate() throws LoginException {
        return true;
    }

    @Override
    public boolean ntlmAuthenticate() throws LoginException {
        return false;
    }

    @Override
    public DataObject getDataObject() {
        return null;
    }

    @Override
    public void setSessionAttributes(HttpServletRequest request) throws LoginException {
    }

    @Override
    public String getAuthenticationUrl() throws Exception {
        return null;
    }
}
