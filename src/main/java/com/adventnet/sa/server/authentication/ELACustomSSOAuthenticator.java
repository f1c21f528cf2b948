/*
 * Runs one step of a multi-factor login on top of CustomSSOAuthHandler. authenticate gathers
 * credentials through callbacks and checks the request against the user pending in the session. It
 * validates the user through the class named by MULTI_FACTOR_AUTH_IMPL_CLASS and checks the
 * requested auth rule against the current factor before the parent verifies credentials. On
 * success it marks the factor done. If another factor remains, it throws FACTOR_AUTH~ followed by
 * that factor's id; otherwise it builds the account and principal. The HTTP session carries the
 * factor map and pending user between requests.
 */
package com.adventnet.sa.server.authentication;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.sso.CustomSSOAuthHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.authentication.AuthenticationUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ELACustomSSOAuthenticator extends CustomSSOAuthHandler {
    private static final Logger LOGGER = Logger.getLogger(ELACustomSSOAuthenticator.class.getName());

    public HttpSession session = null;
    /**
     * Read once when the class loads. If the parameter is missing, Class.forName(null) throws, and
     * authenticate reports a generic error.
     */
    public static String className = null;
    public String authRule = null;

    static {
        className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");
    }

    /**
     * Stores the subject and callback handler that authenticate needs. sharedState and options are
     * only logged.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        LOGGER.log(Level.FINEST, "intialized with subject : {0}, cbh : {1}, sharedState : {2} & options : {3}", new Object[]{subject, callbackHandler, sharedState, options});
    }

    public boolean authenticate() throws LoginException {
        try {
            if (callbackHandler == null) {
                throw new LoginException("No callbackHandler specified");
            }

            // The order of this array fixes the indices cast below.
            Callback[] callbacks = {
                new NameCallback("Login name : ", "loginname"), new PasswordCallback("Password : ", false), new ServiceCallback(), new ServletCallback(), new DomainCallback()
            };
            try {
                callbackHandler.handle(callbacks);
                loginName = ((NameCallback) callbacks[0]).getName();
                password = new String(((PasswordCallback) callbacks[1]).getPassword());
                serviceName = ((ServiceCallback) callbacks[2]).getServiceName();
                request = ((ServletCallback) callbacks[3]).getHttpServletRequest();
                domainName = ((DomainCallback) callbacks[4]).getDomainName();
                LOGGER.log(Level.FINE, "domainName :: [{0}]", domainName);
                // With no request, the local host name stands in for both the server host and the
                // remote host.
                serverHostName = (request == null) ? AuthUtil.getLocalHostName() : request.getServerName();
                hostName = (request == null) ? serverHostName : request.getRemoteHost();
                LOGGER.log(Level.FINEST, "loginName obtained via callbacks are : {0}", loginName);
            }
            catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Error occured while handling callbacks: ", exp);
                throw new LoginException("Error occured while handling callbacks");
            }

            session = request.getSession();

            // A step after the first must be for the same login and domain, compared ignoring
            // case. A missing attribute counts as a mismatch. On a mismatch, the pending user's
            // names are kept for the failure record, the session is invalidated and the login
            // fails.
            if (session.getAttribute("MULTI_FACTOR_LOGIN_NAME") != null || session.getAttribute("MULTI_FACTOR_DOMAIN_NAME") != null) {
                String sessionLoginName = (String) session.getAttribute("MULTI_FACTOR_LOGIN_NAME"), sessionDomainName = (String) session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");
                if (loginName.equalsIgnoreCase(sessionLoginName) && domainName.equalsIgnoreCase(sessionDomainName)) {
                    ;
                } else {
                    loginName = sessionLoginName;
                    domainName = sessionDomainName;
                    session.invalidate();
                    throw new LoginException("ads.login.session_attrib_differs_exception");
                }
            }

            authRule = request.getParameter("AUTHRULE_NAME");

            //loading the authentication implementation class configured as product parameter
            Class classToInvoke = Class.forName(className);
            // newInstance needs a public no-argument constructor, and a fresh instance is created
            // on every call.
            ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();

            //validating the user
            AuthenticationUtil.isValidUser(authInterface, loginName, domainName, session);

            TreeMap multiFactorAuth = null;
            //taking the auth factors from session.
            if (session.getAttribute("MULTI_FACTOR_AUTH") == null) {
                multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
                session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
            } else {
                multiFactorAuth = (TreeMap) session.getAttribute("MULTI_FACTOR_AUTH");
            }

            //validating the auth rule
            Long currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
            List authDOs = (List) ((JSONObject) multiFactorAuth.get(currentAuthFactor)).get("AUTHDO_LIST");

            // The rule named in the request must be accepted for the current factor's AUTHDO_LIST,
            // or the step fails before credentials are checked.
            if (!ADSAuthenticatorUtil.isValidAuthRule(authDOs, authRule)) {
                throw new LoginException("ads.login.page.invalid_auth_rule");
            }

            boolean authResult = super.authenticate();

            // The parent checked credentials with the raw domain; the session, the principal and
            // the finally block use this mapped name.
            domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
            if (authResult) {
                //setting the status
                ADSAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, currentAuthFactor, Boolean.TRUE);
                //getting the next factor of multi factor
                Long nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, loginName, domainName);
                // *Used during Custom SSO Enabled Scenario for Two Factor Authentication *
                Boolean isCustomTwoFactorAuthenticated = session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") != null ? (Boolean) session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") : false;
                // When custom SSO has already done the second factor, that factor is marked passed
                // and the next factor is recomputed.
                if (isCustomTwoFactorAuthenticated && nextFactorId.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH)) {
                    ADSAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, nextFactorId, Boolean.TRUE);
                    nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, loginName, domainName);
                }
                // These attributes are written before the next-factor check, so a following step
                // request sees the updated statuses and the pending user.
                session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
                session.setAttribute("MULTI_FACTOR_LOGIN_NAME", loginName);
                session.setAttribute("MULTI_FACTOR_DOMAIN_NAME", domainName);
                //set the TFA login and domain names in session
                session.setAttribute("TFA_LOGIN_NAME", loginName);
                session.setAttribute("TFA_DOMAIN_NAME", domainName);
                if (nextFactorId != null) {
                    // Throwing signals that another factor is due. For example, a next factor id
                    // of 2 gives the message FACTOR_AUTH~2.
                    throw new LoginException("FACTOR_AUTH~" + nextFactorId);
                }
                //Fetching user Info
                accountDO = authInterface.createUserPrincipal(request, loginName, serviceName, domainName);
                principal = new UserPrincipal(loginName);
                if (accountDO != null) {
                    Row loginRow = accountDO.getRow("AaaLogin");
                    Long loginId = (Long) loginRow.get("LOGIN_ID");
                    session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);
                }
                // The TFA session attributes are cleared only after the final factor has passed.
                AuthenticationUtil.removeTFASessionAttributes(session);
            }
        } catch (LoginException exp) {
            // Step signals are not recorded as login failures. Every other LoginException updates
            // the login status with its message before it is rethrown.
            if (!exp.getMessage().startsWith("FACTOR_AUTH~")) {
                ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, exp.getMessage());
            }
            throw exp;
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "", exp);
            throw new LoginException("Error occured while authenticating");
        } finally {
            // Adding LOGIN_NAME, DOMAIN_NAME at request level
            request.setAttribute("LOGIN_NAME", loginName);
            request.setAttribute("DOMAIN_NAME", domainName);
        }
        return true;
    }
}
