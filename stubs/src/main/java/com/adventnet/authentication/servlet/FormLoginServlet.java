/* Stand-in for the platform's form login (j_security_check): runs the JAAS login module that ${server.home}/conf/jaas.conf names for the submitted auth rule. */
package com.adventnet.authentication.servlet;

import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;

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
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form fields: j_username, j_password, domainName and AUTHRULE_NAME (the JAAS entry). The login
 * module keeps the credential in the session; a signed-in user is sent to the context root, a
 * refused one gets 401.
 */
public class FormLoginServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(FormLoginServlet.class.getName());
    private static final String SERVICE_NAME = "System";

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
            response.sendRedirect(request.getContextPath() + "/");
        } catch (LoginException e) {
            LOGGER.log(Level.INFO, "Login of {0} refused: {1}", new Object[] {request.getParameter("j_username"), e.getMessage()});
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
