/*
 * Handles the login-name step of sign-in. It reads LOGIN_NAME from the request parameters
 * converted to JSON and stores it in a short-lived cookie. It then answers with a JSON object
 * whose REDIRECT_URL comes from IDMAuthenticationUtil.getBaseLoginRedirectUrl(loginName, true).
 */
package com.calvodex.idmf.fw.authentication;

import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LoginValidationServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(LoginValidationServlet.class.getName());
    private static final String LOGIN_NAME = "LOGIN_NAME";
    private static final String LOGIN_COOKIE_NAME = "_idm_loginname";

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        JSONObject requestJSON = IDMCommonUtil.convertRequestToJSON(req);
        // getString throws if LOGIN_NAME is missing, which ends the request before any cookie is
        // set.
        String loginName = requestJSON.getString(LOGIN_NAME);
        Cookie cookie = new Cookie(LOGIN_COOKIE_NAME,loginName);
        cookie.setPath("/");
        cookie.setSecure(true);
        cookie.setHttpOnly(true);
        // Lifetime is in seconds: 2 * 60 = 120, so the login name is kept for two minutes.
        cookie.setMaxAge(2 * 60);
        try {
            URL url = new URL(IDMAuthenticationUtil.getServiceUrl());
            cookie.setDomain(url.getHost());
        } catch(Exception exception) {
            LOGGER.log(Level.SEVERE,"Exception while getting service URL :: "+exception.getMessage(),exception);
        }
        String loginRedirectUrl = IDMAuthenticationUtil.getBaseLoginRedirectUrl(loginName,true);
        resp.addCookie(cookie);
        JSONObject response = new JSONObject().put("REDIRECT_URL",loginRedirectUrl);
        JSONAPIUtil.setResponseJSON(resp,response);
    }
}
