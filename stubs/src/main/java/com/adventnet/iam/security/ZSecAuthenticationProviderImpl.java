/* Stand-in for the platform's authentication-provider hook that products extend for session details. */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZSecAuthenticationProviderImpl {

    public String getSessionCookieName(HttpServletRequest request) {
        return "JSESSIONID";
    }

    /** Time the signed-in user registered, or -1 when unknown. */
    public long getUserRegisteredTime(String ticket, HttpServletRequest request, HttpServletResponse response) {
        return -1L;
    }
}
