package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataObject;

import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * The product's part of the multi-factor login (its class is the product parameter
 * MULTI_FACTOR_AUTH_IMPL_CLASS).
 */
public interface ADSAuthInterface {

    boolean isValidUser(String loginName, String domainName) throws LoginException;

    /** The authenticators of the factor level that the user may use. */
    List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName);

    /** Reads the account of the user once every factor has passed, and sets up the session. */
    DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException;
}
