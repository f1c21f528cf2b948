/* Stand-in for the platform's form authentication of the web application's protected URLs: a request without a signed-in user gets the sign-in page (LoginPageServlet) instead of the resource, and is kept in the session to be answered once the user has signed in. */
package com.adventnet.authentication.servlet;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class FormAuthenticationFilter implements Filter {

    static final String SAVED_REQUEST = FormAuthenticationFilter.class.getName() + ".SAVED_REQUEST";

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (AuthUtil.getUserCredential() == null) {
            HttpServletRequest req = (HttpServletRequest) request;
            req.getSession().setAttribute(SAVED_REQUEST, new SavedRequest(req));
            LoginPageServlet.writeLoginPage(req, (HttpServletResponse) response);
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

    /** A request made before sign-in: its path in the application, method and parameters. */
    static final class SavedRequest {

        final String path;
        private final String method;
        private final Map<String, String[]> parameters;

        SavedRequest(HttpServletRequest request) {
            path = request.getRequestURI().substring(request.getContextPath().length());
            method = request.getMethod();
            parameters = new HashMap<String, String[]>(request.getParameterMap());
        }

        /** The request of the signed-in user, with the method and parameters of this one. */
        HttpServletRequest replay(HttpServletRequest request) {
            return new HttpServletRequestWrapper(request) {
                @Override
                public String getMethod() {
                    return method;
                }

                @Override
                public String getParameter(String name) {
                    String[] values = parameters.get(name);
                    return values == null || values.length == 0 ? null : values[0];
                }

                @Override
                public Map<String, String[]> getParameterMap() {
                    return Collections.unmodifiableMap(parameters);
                }

                @Override
                public Enumeration<String> getParameterNames() {
                    return Collections.enumeration(parameters.keySet());
                }

                @Override
                public String[] getParameterValues(String name) {
                    return parameters.get(name);
                }
            };
        }
    }
}
