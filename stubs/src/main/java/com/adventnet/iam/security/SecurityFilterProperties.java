/* Stand-in for the platform's per-webapp security settings: CSRF cookie and parameter names and the HTML filter. */
package com.adventnet.iam.security;

import com.adventnet.iam.xss.XSSUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityFilterProperties {

    private static final Map<String, SecurityFilterProperties> INSTANCES = new ConcurrentHashMap<String, SecurityFilterProperties>();

    private final XSSUtil xssUtil = XSSUtil.getDefault();
    private volatile String csrfCookieName = "csrf";
    private volatile String csrfParamName = "csrf";

    /** Settings of the webapp whose root folder is the given path. */
    public static SecurityFilterProperties getInstance(String webappPath) {
        return INSTANCES.computeIfAbsent(webappPath == null ? "" : webappPath, path -> new SecurityFilterProperties());
    }

    /** The webapp's HTML filter; every filter name gets the same policy. */
    public XSSUtil getXSSUtil(String filterName) {
        return xssUtil;
    }

    public String getCSRFCookieName() {
        return csrfCookieName;
    }

    public String getCSRFParamName() {
        return csrfParamName;
    }

    void setCSRFNames(String cookieName, String paramName) {
        if (cookieName != null) {
            csrfCookieName = cookieName;
        }
        csrfParamName = paramName != null ? paramName : csrfCookieName;
    }
}
