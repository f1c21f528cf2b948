package com.adventnet.sym.adsm.common.server.security;

import javax.servlet.http.HttpServletResponse;

/**
 * Security headers of the product's responses.
 */
public class SecurityManager {

    private static final SecurityManager INSTANCE = new SecurityManager();

    public static SecurityManager getInstance() {
        return INSTANCE;
    }

    /** Sets the headers that keep responses from being framed, sniffed or cached. */
    public void setHeader(HttpServletResponse response) {
        response.setHeader("X-Frame-Options", "SAMEORIGIN");
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("X-XSS-Protection", "1; mode=block");
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
    }
}
