package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

/**
 * The product's login module. Accounts of the product's own domain ({@link #ADS_AUTHENTICATION},
 * the application domain name) are checked against their stored password, domain users by a bind
 * to one of their domain's controllers. A user blocked for failed logins is refused either way.
 */
public class ADSAuthenticator extends ADAuthenticator {

    /** The domain name under which the product's own accounts are stored. */
    public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();

    /** The session of the request being signed in, for subclasses that replace authenticate(). */
    protected HttpSession session = SecurityUtil.getCurrentRequest() == null ? null : SecurityUtil.getCurrentRequest().getSession();

    @Override
    public boolean authenticate() throws LoginException {
        if (request != null) {
            session = request.getSession();
        }
        if (domainName == null || domainName.equals(ADS_AUTHENTICATION)) {
            return productAuthenticate();
        }
        return activeDirectoryAuthenticate();
    }

    protected boolean productAuthenticate() throws LoginException {
        if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
            throw new LoginException("ads.login.common.error.invalid_login");
        }
        boolean result = super.authenticate();
        ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, result ? "success" : "failure");
        return result;
    }

    /** Binds as the user to the domain's controllers in turn until one answers. */
    protected boolean activeDirectoryAuthenticate() throws LoginException {
        if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
            throw new LoginException("ads.login.common.error.invalid_login");
        }
        List<String> controllers;
        boolean useSSL = false;
        try {
            controllers = ADSDomainHandler.getDCList(domainName);
            useSSL = ADSDomainHandler.getDomainDetails(domainName).optBoolean("IS_SSL_ENABLED", false);
        } catch (Exception e) {
            logger.log(Level.WARNING, "No domain controllers known for " + domainName, e);
            throw new LoginException("ads.login.common.error.invalid_domain");
        }
        for (String controller : controllers) {
            try {
                boolean result = authenticateUser(controller, domainName, loginName, password, useSSL);
                ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, result ? "success" : "failure");
                return result;
            } catch (LoginException e) {
                logger.log(Level.INFO, "Domain controller " + controller + " not reachable", e);
            }
        }
        throw new LoginException("ads.login.common.error.domain_unreachable");
    }

    /** Besides the credential, the session keeps the signed-in user as AUTH_OBJECT. */
    @Override
    public boolean commit() throws LoginException {
        boolean result = super.commit();
        if (result && request != null) {
            request.getSession().setAttribute("AUTH_OBJECT", new AuthObject((Credential) request.getSession().getAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE)));
        }
        return result;
    }

    /** Records a failed login of the user at the time (epoch millis). */
    protected void createFailedLogin(Long time) {
        ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, "failure");
    }

    protected Long getAccountId() throws Exception {
        Row accountRow = accountDO == null ? null : accountDO.getFirstRow("AaaAccount");
        return accountRow == null ? null : (Long) accountRow.get("ACCOUNT_ID");
    }
}
