/*
 * Tomcat valve that sets UTF-8 request decoding, parses parameters early for one path, then hands
 * the request down the pipeline, logging rather than rethrowing any exception.
 */
package com.calvodex.ela.webclient.valves;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class Log360ResponseHeaderValve extends ValveBase {
    private static final Logger LOGGER = Logger.getLogger(Log360ResponseHeaderValve.class.getName());

    @Override
    public void invoke(Request request, Response response) throws ServletException, IOException {
        try {
            // This only takes effect if nothing has read the parameters or body yet.
            request.setCharacterEncoding("UTF-8");
            // The URI excludes the query string, and the match ignores case.
            if (request.getRequestURI().equalsIgnoreCase("/event/AppsHome.do")) {
                // Parse the parameters now, using the encoding set above
                request.getParameterMap();
            }
            // Exceptions from later valves are also caught below.
            getNext().invoke(request, response);
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "Exception in Log360ResponseHeaderValve: invoke():", e);
        }
    }
}
