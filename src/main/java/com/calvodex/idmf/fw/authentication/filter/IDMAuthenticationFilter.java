/*
 * Checks IDM authentication state for requests whose URI matches a configured pattern. init
 * compiles the include and ajax patterns once from filter parameters, and doFilter applies them to
 * each request. Unmatched URIs go straight down the chain, while matched ones are checked with
 * IDMAuthenticationUtil.verifyIDMA and then verifyUserSession. Depending on the result, a request
 * is forwarded or redirected, or, for AJAX URIs, answered with JSON carrying the target under
 * idmfilterredirect.
 */
package com.calvodex.idmf.fw.authentication.filter;

import com.calvodex.idmf.fw.authentication.IDMAuthenticationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IDMAuthenticationFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(IDMAuthenticationFilter.class.getName());

    /**
     * Both stay null when their parameter is absent or empty; a null allowedPattern makes the
     * filter pass every request through.
     */
    private Pattern allowedPattern = null, ajaxPattern = null;

    public void init(FilterConfig fc) throws ServletException {
        try {
            String include = fc.getInitParameter("include");
            if (include != null && include.length() > 0) {
                allowedPattern = Pattern.compile(include);
                // The ajax parameter is read only when include is set, so an ajax pattern on its
                // own is ignored.
                String ajax = fc.getInitParameter("ajax");
                if (ajax != null && ajax.length() > 0) {
                    ajaxPattern = Pattern.compile(ajax);
                }
            }
        } catch (Exception e) {
            throw new ServletException("Exception initializing AuthenticationFilter", e);
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            LOGGER.log(Level.FINE, "Entering into IDMAuthenticationFilter");
            String uri = request.getRequestURI();
            // The context-relative path is only logged; both patterns are matched against the full
            // URI, including the context path.
            String path = uri.substring(request.getContextPath().length());
            String dispatcherType = request.getDispatcherType().name();
            JSONObject responseObj = new JSONObject();
            boolean isAjaxRequest = ajaxPattern != null && ajaxPattern.matcher(uri).matches();
            LOGGER.info("uri:"+uri+"\npath:"+path+"\ndispatcherType:"+dispatcherType);
            if ((allowedPattern != null) && allowedPattern.matcher(uri).matches()) {
                boolean isIDMAEnabled = IDMAuthenticationUtil.verifyIDMA(request);
                if (isIDMAEnabled) {
                    boolean isSessionExists = IDMAuthenticationUtil.verifyUserSession();
                    if (isSessionExists) {
                        // AJAX callers get a JSON body instead of a redirect, so the client script
                        // reads the idmfilterredirect value and navigates itself.
                        if (isAjaxRequest) {
                            responseObj.put("idmfilterredirect", IDMAuthenticationUtil.getServiceUrl());
                            response.getWriter().println(responseObj.toString());
                            return;
                        } else {
                            response.sendRedirect("/");
                        }
                    } else {
                        // When verifyUserSession returns false, the request continues unchanged.
                        fc.doFilter(req, res);
                    }
                } else {
                    // When verifyIDMA fails, the target is the base login redirect URL rather than
                    // the service URL.
                    if (isAjaxRequest) {
                        responseObj.put("idmfilterredirect", IDMAuthenticationUtil.getBaseLoginRedirectUrl());
                        response.getWriter().println(responseObj.toString());
                        return;
                    } else {
                        response.sendRedirect(IDMAuthenticationUtil.getBaseLoginRedirectUrl());
                    }
                }
            } else {
                fc.doFilter(req, res);
            }
            LOGGER.log(Level.FINE, "Leaving from IDMAuthenticationFilter");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public void destroy() {
    }

}
