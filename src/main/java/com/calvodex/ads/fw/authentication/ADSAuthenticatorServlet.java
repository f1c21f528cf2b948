/*
 * Picks and shows the login-factor page for a request with no signed-in user. The factor map from
 * ADSAuthenticatorUtil.getMultiFactorConfig is built once and kept in the session as
 * MULTI_FACTOR_AUTH, so STATUS flags set during the login carry over between requests. The chosen
 * factor's authenticators go on the request as CURRENT_AUTHDOS before forwarding to a page of the
 * first one.
 */
package com.calvodex.ads.fw.authentication;

import java.io.IOException;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Shows a user who is not signed in yet the page of the login factor due: the factor a
 * "FACTOR_AUTH~level" login status names, else the first factor not passed.
 */
public class ADSAuthenticatorServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ADSAuthenticatorServlet.class.getName());

    @Override
    @SuppressWarnings("unchecked")
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A signed-in user gets an empty response and no factor page.
        if (request.getUserPrincipal() != null) {
            return;
        }
        try {
            HttpSession session = request.getSession();
            TreeMap<Long, JSONObject> multiFactorAuth = (TreeMap<Long, JSONObject>) session.getAttribute("MULTI_FACTOR_AUTH");
            if (multiFactorAuth == null) {
                multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
                session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
            }
            // login_status is read from the request and then removed, so the forwarded page does
            // not see it again.
            String loginStatus = (String) request.getAttribute("login_status");
            Long currentAuthFactor;
            if (loginStatus != null && loginStatus.contains(ADSAuthenticatorUtil.FACTOR_AUTH_PREFIX)) {
                currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(loginStatus);
                request.removeAttribute("login_status");
            } else {
                currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
            }
            // No factor left, or a level missing from the map (e.g. FACTOR_AUTH~3 when only levels
            // 1 and 2 are enabled), ends with no page.
            if (currentAuthFactor == null || multiFactorAuth.get(currentAuthFactor) == null) {
                return;
            }
            List<ADSAuthDO> authDOs = (List<ADSAuthDO>) multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");
            if (authDOs.isEmpty()) {
                return;
            }
            request.setAttribute("CURRENT_AUTHDOS", authDOs);
            // One authenticator forwards to its CONFIG_URL; with several, to the REDIRECT_URL of
            // the first, in the row order of getMultiFactorConfig.
            String url = authDOs.size() == 1 ? authDOs.get(0).getConfigURL() : authDOs.get(0).getRedirectURL();
            RequestDispatcher dispatcher = request.getRequestDispatcher(url);
            response.setContentType("text/html");
            dispatcher.forward(request, response);
        } catch (ServletException | IOException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Login factor page not shown", e);
        }
    }
}
