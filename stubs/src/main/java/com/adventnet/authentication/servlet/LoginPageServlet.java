/* Stand-in for the platform's sign-in page at the context root: a signed-in user gets the start page, anyone else the sign-in form, marked with the isLoginPage header that the product's servers look for. */
package com.adventnet.authentication.servlet;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginPageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (AuthUtil.getUserCredential() == null) {
            writeLoginPage(request, response);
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
