package com.calvodex.ads.fw.common.security;

import java.net.URI;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Forwards a request only to paths of the web application under an allowed prefix.
 */
public class WhiteListedRequestUtil {

    /**
     * The dispatcher of the path, which after "." and ".." are resolved must start with the
     * allowed prefix.
     */
    public RequestDispatcher getRequestDispatcher(HttpServletRequest request, String path, String allowedPrefix) throws ServletException {
        if (path == null) {
            throw new ServletException("No path to forward to");
        }
        String query = path.contains("?") ? path.substring(path.indexOf('?')) : "";
        String pathOnly = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        String normalized = URI.create(pathOnly.startsWith("/") ? pathOnly : "/" + pathOnly).normalize().getPath();
        if (normalized.startsWith("/..") || (allowedPrefix != null && !normalized.startsWith(allowedPrefix))) {
            throw new ServletException("Forwarding to " + path + " is not allowed");
        }
        return request.getRequestDispatcher(normalized + query);
    }
}
