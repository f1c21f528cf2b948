package com.calvodex.ads.fw.sso;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.sso.cookie.Ticket;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * The product's check of a single sign-on: given the ticket (or NTLM settings), it finds and
 * validates the account and fills the session. Its class is the product parameter
 * CUSTOM_SSO_AUTHENTICATOR_CLASS.
 */
public interface CustomSSOAuthenticator {

    void init(Ticket ticket);

    void init(Properties ntlmProperties);

    boolean isValidAccount() throws LoginException;

    boolean authenticate() throws LoginException;

    boolean ntlmAuthenticate() throws LoginException;

    /** The account found for the ticket, null when the caller should look it up. */
    DataObject getDataObject();

    void setSessionAttributes(HttpServletRequest request) throws LoginException;

    /** Where a browser is sent to sign in, null when nowhere. */
    String getAuthenticationUrl() throws Exception;
}
