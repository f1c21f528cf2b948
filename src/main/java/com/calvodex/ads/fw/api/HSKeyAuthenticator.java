package com.calvodex.ads.fw.api;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HSKEY_AUTHENTICATOR API of this product (ADSProductAPIs): a server that received a call
 * carrying a HANDSHAKE_KEY posts the key back here, to the server it claims to come from, which
 * answers "SUCCESS" when the key is its own ({@link RestAPIKey}) and "FAILURE" otherwise.
 */
public class HSKeyAuthenticator extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String key = request.getParameter("HANDSHAKE_KEY");
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(key != null && key.equals(RestAPIKey.getKey()) ? "SUCCESS" : "FAILURE");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }
}
