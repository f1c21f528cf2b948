/* Stand-in for the platform's sign-in page at the context root: anyone not signed in gets the sign-in form, marked with the isLoginPage header that the product's servers look for; a user who has just signed in gets the answer to the request kept before the sign-in (FormAuthenticationFilter), else the start page. */
package com.adventnet.authentication.servlet;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginPageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (AuthUtil.getUserCredential() == null) {
            writeLoginPage(request, response);
            return;
        }
        HttpSession session = request.getSession(false);
        FormAuthenticationFilter.SavedRequest saved = session == null ? null : (FormAuthenticationFilter.SavedRequest) session.getAttribute(FormAuthenticationFilter.SAVED_REQUEST);
        if (saved != null) {
            session.removeAttribute(FormAuthenticationFilter.SAVED_REQUEST);
            request.getRequestDispatcher(saved.path).forward(saved.replay(request), response);
            return;
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><body>Signed in as " + AuthUtil.getUserCredential().getLoginName().replaceAll("[<>&\"']", "") + "</body></html>");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /** The sign-in form, posted to j_security_check (FormLoginServlet) in the session that the page opens. */
    static void writeLoginPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.getSession();
        response.setHeader("isLoginPage", "true");
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><body><form method=\"post\" action=\"" + request.getContextPath() + "/j_security_check\">"
                + "<input name=\"j_username\"/><input type=\"password\" name=\"j_password\"/>"
                + "<input type=\"hidden\" name=\"domainName\" value=\"EventLog Authentication\"/>"
                + "<input type=\"hidden\" name=\"AUTHRULE_NAME\" value=\"Authenticator\"/>"
                + "<input type=\"submit\"/></form></body></html>");
    }
}
