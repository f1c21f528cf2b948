/*
 * Forwards servlet requests to mapped targets. getForwardURLPath turns one of four fixed .do paths
 * into a mapping name, and forwardToURLPath asks the shared ServletForwardHandler for a target URL
 * built from the request path and that name, then dispatches to it. A null name, which any other
 * path produces, makes forwardToURLPath do nothing.
 */
package com.calvodex.ela.server.common.util;

import com.calvodex.ads.fw.common.servlet.ServletForwardHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletRequestForwardHandler {

    public static final Logger LOGGER = Logger.getLogger(ServletRequestForwardHandler.class.getName());
    private static final ServletForwardHandler FORWARD_HANDLER = new ServletForwardHandler();
    private static final HashSet<String> FORWARD_URL_PATH = new HashSet<>(Arrays.asList(
            new String[]{
                "/new_schedule.do",
                "/index2.do",
                "/index.do",
                "/updateSysConf.do"
    }));

    public static void forwardToURLPath(HttpServletRequest request, HttpServletResponse response, String urlPath, String forwardURLPath) {
        if (forwardURLPath != null) {
            String forwardURL = FORWARD_HANDLER.getforwardURL(urlPath, forwardURLPath);
            try {
                if (forwardURL != null) {
                    // Once the response is committed, the servlet API rejects forward with
                    // IllegalStateException, so the target is included into the output already
                    // written.
                    if (response.isCommitted()) {
                        request.getServletContext().getRequestDispatcher(forwardURL).include(request, response);
                    } else {
                        request.getServletContext().getRequestDispatcher(forwardURL).forward(request, response);
                    }
                }
            } catch (ServletException | IOException e) {
                // Errors are logged and not rethrown, so the caller cannot tell whether dispatch
                // happened.
                LOGGER.log(Level.SEVERE, "Exception when forwarding URL", e);
            }
        }
    }

    public static String getForwardURLPath(String urlPath) {
        String mapping = null;
        if (FORWARD_URL_PATH.contains(urlPath)) {
            // Strips the leading slash and the .do suffix, so "/index2.do" becomes "index2".
            mapping = urlPath.substring(1, urlPath.indexOf(".do"));
        }

        return mapping;
    }
}
