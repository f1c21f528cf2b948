/*
 * Gives the inherited authentication provider a session cookie name, taken from the Catalina
 * cookie-name system property or a fixed fallback, and a registration time taken from the servlet
 * session.
 */
package com.calvodex.ela.server.authentication;

import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityAuthenticationImpl extends ZSecAuthenticationProviderImpl
{
    private static final String PROPERTY_SESSION_COOKIE_NAME = "org.apache.catalina.SESSION_COOKIE_NAME";
    private static final String SESSION_COOKIE_NAME = "JSESSIONIDELA";
    
    @Override
    public String getSessionCookieName(HttpServletRequest request) 
    {
        return System.getProperty(PROPERTY_SESSION_COOKIE_NAME, SESSION_COOKIE_NAME);
    }
    
    @Override
    public long getUserRegisteredTime(String iamTicket, HttpServletRequest req, HttpServletResponse res) 
    {
        // getSession() creates a session when none exists, so a request without one gets the time
        // of that new session.
        return req.getSession().getCreationTime();
    }
}
