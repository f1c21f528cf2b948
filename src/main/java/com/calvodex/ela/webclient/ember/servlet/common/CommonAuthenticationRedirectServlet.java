/*
 * Handles a redirect that carries "code" and "state" parameters. It stores the code in
 * CacheHandler under the part of the state before its first hyphen, then returns a small HTML page
 * that closes the window or, if the window stays open, sends it to the root of the same host and
 * port. Any failure while reading or caching is logged, and the page is written anyway.
 */
package com.calvodex.ela.webclient.ember.servlet.common;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommonAuthenticationRedirectServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(CommonAuthenticationRedirectServlet.class.getName());

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        try {
            ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
            String generateToken = clientRequestHandler.getRequestParameter("code");
            String stateValue = clientRequestHandler.getRequestParameter("state");
            // Only the first hyphen-separated segment of the state becomes the cache key, so a
            // state of "abc-123-x" stores the code under "abc"; a state without a hyphen is used
            // whole.
            String[] uuidArr = stateValue.split("-");
            String cacheKey = uuidArr[0];
            CacheHandler.put(cacheKey, generateToken);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error Occurred in CommonAuthenticationRedirectServlet : ", e);
        }
        // This runs after the try block whether or not caching succeeded, so the caller always
        // gets the closing page.
        response.setContentType("text/html");

        PrintWriter out = response.getWriter();
        out.println(
                "<html><body onLoad=\"closeWindow();\"><script>function closeWindow() {window.close();window.location.href = window.location.protocol+ '//' + window.location.hostname + ':' + window.location.port + '/'}</script></body></html>");
    }
}
