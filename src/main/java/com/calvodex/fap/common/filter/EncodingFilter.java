/*
 * Servlet filter that sets the request and response character encoding from the JVM's
 * file.encoding property and then tags or localizes the request by matching substrings of its URI.
 * Agent API requests get a flag attribute. Other requests whose URI lacks /styles, /js and /images
 * get a JSTL localization context built from the selected locale's resource bundle.
 * Password-reset, forced-password-change and push-notification URIs also get the locale stored in
 * the session before the request continues down the chain.
 */
package com.calvodex.fap.common.filter;

import com.calvodex.dsp.framework.api.i18n.LocaleSettings;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.json.JSONObject;

public class EncodingFilter implements Filter {

    private RequestDispatcher root = null;
    private FilterConfig config = null;
    private String forward = null;

    public void destroy() {
        root = null;
    }

    public void init(FilterConfig filterConfig) {
        this.config = filterConfig;
        // Read once at startup from the filter's init parameters.
        this.forward = filterConfig.getInitParameter("forward");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            
            // Must run before anything reads request parameters, because the container decodes the
            // body with whatever encoding is set at that moment.
            request.setCharacterEncoding(System.getProperty("file.encoding"));
            response.setCharacterEncoding(System.getProperty("file.encoding"));
            String requestURI = ((HttpServletRequest) request).getRequestURI();
            // Substring test, so the marker may appear anywhere in the URI, not only at its start.
            if (requestURI.contains("/api/agent/")) {
                request.setAttribute("AgentRequest", true);
            } else {
                if ((!requestURI.contains("/styles")) && (!requestURI.contains("/js"))&& (!requestURI.contains("/images"))) {
                    Locale locale = LocaleSettings.getInstance().getSelectedLocale();
                    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
                    LocalizationContext lContext = null;
                    lContext = new LocalizationContext(rb, locale);
                    // Request-scoped setting, so JSTL fmt tags rendering this request resolve keys
                    // against this bundle and locale.
                    Config.set((HttpServletRequest) request, Config.FMT_LOCALIZATION_CONTEXT, lContext);
                }
            }
            // Checked separately from the branch above, so a URI can receive both the localization
            // context and this session attribute.
            if (requestURI.contains("ResetPasswordCheck") || requestURI.contains("/ForceLoginChangePassword.jsp") || requestURI.contains("PushNotification")) {
                Locale locale = LocaleSettings.getInstance().getSelectedLocale();
                JSONObject localeObj = new JSONObject();
                localeObj.put("USER_LOCALE", locale);
                ((HttpServletRequest) request).getSession().setAttribute("AAA_SYSTEM_SETTINGS", localeObj);
            }
            // Only reached when every earlier step succeeded; an exception above is printed by the
            // catch below and the chain is not called.
            chain.doFilter(request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
