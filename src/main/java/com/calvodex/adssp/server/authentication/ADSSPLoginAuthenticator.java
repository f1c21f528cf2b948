package com.calvodex.adssp.server.authentication;

import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The login module of the product's sign-in (j_security_check). Accounts of the product's own
 * domain are checked against their stored password; a domain user by a bind to the domain's
 * controllers, and is added to the product's users at the first sign-in. Under the rule
 * RSAAuthenticator, the sign-in that the multi-factor check sends when it succeeded, the user
 * passes when the session's check for that user ended in success (the password field then holds
 * the domain name); the success is used up.
 */
public class ADSSPLoginAuthenticator extends ADAuthenticator {

    static final String MFA_RULE = "RSAAuthenticator";

    @Override
    public boolean authenticate() throws LoginException {
        if (loginName == null || domainName == null) {
            return false;
        }
        if (request != null && MFA_RULE.equals(request.getParameter("AUTHRULE_NAME"))) {
            return isMFAVerified(request.getSession());
        }
        if (CommonUtil.isADSSPDomain(domainName)) {
            return super.authenticate();
        }
        Properties status = ADHandler.DomainUserADAuth(null, domainName, loginName, password, null);
        if (!"true".equals(status.getProperty("IsAuthenticated"))) {
            String reason = status.getProperty("Status", status.getProperty("Bind_Error"));
            logger.log(Level.INFO, "Directory refused {0} of {1}: {2}", new Object[] {loginName, domainName, reason});
            throw new FailedLoginException(ADMPADAuthenticator.getLoginStatusMsg(reason));
        }
        if (ADSSPUserHandler.getLoginId(loginName, domainName) == null) {
            try {
                ADSSPUserHandler.addDomainUser(loginName, domainName);
            } catch (Exception e) {
                throw new FailedLoginException(e.getMessage());
            }
        }
        return true;
    }

    /** True when the session's two-factor check of this user ended in success; the success is removed. */
    private boolean isMFAVerified(HttpSession session) {
        JSONObject clientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
        Object token = session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject status = clientProps == null ? null : clientProps.optJSONObject("MFA_STATUS");
        if (status == null || !"SUCCESS".equals(status.optString("STATUS")) || !"TWOFACTOR".equalsIgnoreCase(clientProps.optString("OPERATION"))
                || !(token instanceof EnrollmentToken)) {
            return false;
        }
        EnrollmentToken enrollmentToken = (EnrollmentToken) token;
        if (!loginName.equalsIgnoreCase(enrollmentToken.getLoginName()) || !domainName.equalsIgnoreCase(enrollmentToken.getDomainName())) {
            return false;
        }
        clientProps.remove("MFA_STATUS");
        return true;
    }
}
