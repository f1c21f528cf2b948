package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.util.AuthDBUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;

/**
 * The login module that accepts the SSO ticket of an integrated product: a request carrying a
 * valid ticket cookie signs in as the ticket's user once the product's
 * {@link CustomSSOAuthenticator} (CUSTOM_SSO_AUTHENTICATOR_CLASS) accepts the account; any other
 * request is checked as a normal login.
 */
public class CustomSSOAuthHandler extends ADSAuthenticator {

    @Override
    public boolean authenticate() throws LoginException {
        Ticket ticket = request == null ? null : Ticket.fromRequest(request);
        if (ticket == null) {
            return super.authenticate();
        }
        if (!ticket.isValidTicket) {
            throw new LoginException("ads.login.sso.invalid_ticket");
        }
        String className = CommonUtil.getProductParamValue("CUSTOM_SSO_AUTHENTICATOR_CLASS");
        if (className == null) {
            throw new LoginException("ads.login.sso.not_configured");
        }
        try {
            CustomSSOAuthenticator authenticator = (CustomSSOAuthenticator) Class.forName(className.trim()).newInstance();
            authenticator.init(ticket);
            if (!authenticator.isValidAccount() || !authenticator.authenticate()) {
                return false;
            }
            loginName = ticket.loginName;
            serviceName = ticket.serviceName != null ? ticket.serviceName : serviceName;
            domainName = ticket.isDomainAuthentication ? ticket.domainName : ADS_AUTHENTICATION;
            accountDO = authenticator.getDataObject() != null ? authenticator.getDataObject() : AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            authenticator.setSessionAttributes(request);
            principal = new UserPrincipal(loginName);
            return true;
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "SSO sign-in failed", e);
            throw new LoginException("ads.login.sso.failed");
        }
    }
}
