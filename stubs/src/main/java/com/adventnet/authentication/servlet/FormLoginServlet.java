/* Stand-in for the platform's form login (j_security_check): runs the JAAS login module that ${server.home}/conf/jaas.conf names for the submitted auth rule, then the user's second factor. */
package com.adventnet.authentication.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.URIParameter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Form fields: j_username, j_password, domainName and AUTHRULE_NAME (the JAAS entry). The login
 * module keeps the credential in the session; a signed-in user is sent to the context root, a
 * refused one gets 401. A user with an enabled second factor (AaaUserTwoFactorDetails: the class
 * TWOFACTORAUTHIMPL, with handle and validate) is not signed in yet: the session holds
 * 2FactorUserId and 2FactorPrincipal, handle prepares the step (false when the browser is trusted
 * and none is needed) and the answer is 200 with what the step shows (TWO_FACTOR_REQUIRED, and
 * while the user has not enrolled, the TOTP secret and its QR image); a second post of
 * 2factor_password signs the user in when validate accepts it, else gets 401.
 */
public class FormLoginServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(FormLoginServlet.class.getName());
    private static final String SERVICE_NAME = "System";
    private static final String SECOND_FACTOR_CODE = "2factor_password";
    private static final String SECOND_FACTOR_CREDENTIAL = "2FactorCredential";

    private transient Configuration configuration;

    @Override
    public void init() throws ServletException {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "jaas.conf");
        try {
            configuration = Configuration.getInstance("JavaLoginConfig", new URIParameter(file.toURI()));
        } catch (NoSuchAlgorithmException e) {
            throw new ServletException("Unable to read " + file, e);
        }
    }

    @Override
    protected void doPost(final HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpSession session = request.getSession();
        if (request.getParameter(SECOND_FACTOR_CODE) != null && session.getAttribute(SECOND_FACTOR_CREDENTIAL) != null) {
            validateSecondFactor(request, response, session);
            return;
        }
        String authRule = request.getParameter("AUTHRULE_NAME");
        try {
            new LoginContext(authRule == null ? "" : authRule, new Subject(), callbacks -> {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(request.getParameter("j_username"));
                    } else if (callback instanceof PasswordCallback) {
                        String password = request.getParameter("j_password");
                        ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
                    } else if (callback instanceof ServiceCallback) {
                        ((ServiceCallback) callback).setServiceName(SERVICE_NAME);
                    } else if (callback instanceof ServletCallback) {
                        ((ServletCallback) callback).setHttpServletRequest(request);
                    } else if (callback instanceof DomainCallback) {
                        ((DomainCallback) callback).setDomainName(request.getParameter("domainName"));
                    } else {
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            }, configuration).login();
            if (startSecondFactor(request, response, session)) {
                return;
            }
            response.sendRedirect(request.getContextPath() + "/");
        } catch (LoginException e) {
            LOGGER.log(Level.INFO, "Login of {0} refused: {1}", new Object[] {request.getParameter("j_username"), e.getMessage()});
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Second factor of " + request.getParameter("j_username") + " could not be started", e);
            session.removeAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * True when the signed-in user has a second factor to pass: the credential is held back until
     * then and the step is answered.
     */
    private boolean startSecondFactor(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception {
        Credential credential = (Credential) session.getAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE);
        Object handler = credential == null ? null : getSecondFactor(credential.getUserId());
        if (handler == null) {
            return false;
        }
        session.removeAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE);
        session.setAttribute(SECOND_FACTOR_CREDENTIAL, credential);
        session.setAttribute("2FactorUserId", credential.getUserId());
        session.setAttribute("2FactorPrincipal", new UserPrincipal(credential.getLoginName()));
        boolean needed = (Boolean) handler.getClass().getMethod("handle", Long.class, ServletRequest.class, ServletResponse.class)
                .invoke(handler, credential.getUserId(), request, response);
        if (!needed) {
            signIn(session);
            return false;
        }
        JSONObject step = new JSONObject().put("TWO_FACTOR_REQUIRED", true);
        for (String name : new String[] {"totpAppNotConfigured", "totp_secret", "CONFIG_QR", "TOTP_LABEL", "lockTimeout"}) {
            if (session.getAttribute(name) != null) {
                step.put(name, session.getAttribute(name));
            }
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(step.toString());
        return true;
    }

    private void validateSecondFactor(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException {
        Credential credential = (Credential) session.getAttribute(SECOND_FACTOR_CREDENTIAL);
        try {
            Object handler = getSecondFactor(credential.getUserId());
            if (handler != null && (Boolean) handler.getClass().getMethod("validate", Long.class, HttpServletRequest.class, HttpServletResponse.class)
                    .invoke(handler, credential.getUserId(), request, response)) {
                signIn(session);
                response.sendRedirect(request.getContextPath() + "/");
                return;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Second factor of " + credential.getLoginName() + " refused", e);
        }
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private static void signIn(HttpSession session) {
        session.setAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE, session.getAttribute(SECOND_FACTOR_CREDENTIAL));
        session.removeAttribute(SECOND_FACTOR_CREDENTIAL);
        session.removeAttribute("2FactorUserId");
        session.removeAttribute("2FactorPrincipal");
    }

    /** A new instance of the user's enabled second factor; null when the user has none. */
    private static Object getSecondFactor(Long userId) throws Exception {
        DataObject details = DataAccess.get("AaaUserTwoFactorDetails", new Criteria(Column.getColumn("AaaUserTwoFactorDetails", "USER_ID"), userId, QueryConstants.EQUAL));
        if (details.isEmpty() || !Boolean.TRUE.equals(details.getFirstValue("AaaUserTwoFactorDetails", "ENABLED"))) {
            return null;
        }
        Object className = details.getFirstValue("AaaUserTwoFactorDetails", "TWOFACTORAUTHIMPL");
        return className == null ? null : Class.forName(className.toString()).newInstance();
    }
}
