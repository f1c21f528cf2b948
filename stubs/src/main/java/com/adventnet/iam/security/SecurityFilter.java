/* Stand-in for the platform's security filter: wraps each request, makes it the thread's current request and clears the thread's credential afterwards. */
package com.adventnet.iam.security;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Init parameters: "csrf-cookie-name" and "csrf-param-name" (the parameter name defaults to the
 * cookie name).
 */
public class SecurityFilter implements Filter {

    @Override
    public void init(FilterConfig config) throws ServletException {
        SecurityFilterProperties.getInstance(SecurityUtil.getWebappPath(config.getServletContext()))
                .setCSRFNames(config.getInitParameter("csrf-cookie-name"), config.getInitParameter("csrf-param-name"));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest)) {
            chain.doFilter(request, response);
            return;
        }
        SecurityRequestWrapper secured = SecurityRequestWrapper.getInstance((HttpServletRequest) request);
        SecurityUtil.setCurrentRequest(secured);
        try {
            issueCSRFCookie(secured, (HttpServletResponse) response);
            chain.doFilter(secured, response);
        } finally {
            AuthUtil.setUserCredential(null);
            SecurityUtil.setCurrentRequest(null);
        }
    }

    @Override
    public void destroy() {
    }

    /** Sends the session's CSRF token as a cookie when the request has a session but not the cookie. */
    private void issueCSRFCookie(HttpServletRequest request, HttpServletResponse response) {
        if (request.getSession(false) == null) {
            return;
        }
        String name = SecurityUtil.getCSRFCookieName(request);
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (name.equals(cookies[i].getName())) {
                return;
            }
        }
        Cookie cookie = new Cookie(name, SecurityUtil.getCSRFCookie(request));
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        response.addCookie(cookie);
    }
}
