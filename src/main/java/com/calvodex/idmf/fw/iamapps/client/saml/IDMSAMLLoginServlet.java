package com.calvodex.idmf.fw.iamapps.client.saml;

import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLRequestHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The identity provider's login URL of an application, &lt;servlet path&gt;/&lt;app name&gt;/&lt;config
 * identifier&gt;: a service provider's SAMLRequest, or an IdP-initiated request, is checked and
 * stored, its id kept in the SAML_REQ_ID cookie, and the browser sent to the product to sign in;
 * {@link IDMSAMLAuthenticationServlet} answers the stored request for the signed-in user. A
 * request that cannot be served gets the error page.
 */
public class IDMSAMLLoginServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(IDMSAMLLoginServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        IDMApplicationsInterface applicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
        JSONObject samlSSOAttribs = new JSONObject();
        if (SSOSAMLRequestHandler.isValidToSAMLLogin(req, samlSSOAttribs)) {
            Cookie cookie = new Cookie("SAML_REQ_ID", (String) req.getAttribute("SAML_REQ_ID"));
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            cookie.setSecure(req.isSecure());
            resp.addCookie(cookie);
            resp.sendRedirect(applicationsInterface.getProductAccessURL());
            return;
        }
        LOGGER.log(Level.INFO, "SAML login refused: {0}", req.getAttribute("saml_error"));
        resp.setContentType("text/html");
        req.getRequestDispatcher(applicationsInterface.getSSORediectUrls().optString("SAML_RESP_ERROR_JSP_PATH", null)).include(req, resp);
    }
}
