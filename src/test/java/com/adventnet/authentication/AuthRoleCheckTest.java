/*
 * Runs SecurityFilter.doFilter on requests, sessions and responses built as dynamic proxies, and
 * passes a lambda as the filter chain so the assertions run inside the filter. The session proxy
 * holds the Credential under AuthUtil.CREDENTIAL_ATTRIBUTE in a map. The request proxy always
 * answers false to isUserInRole, so a true answer seen inside the chain must come from the
 * filter's handling of the request. The second test checks that a credential set inside one
 * request is gone when the next request, which has no session, runs on the same thread.
 */
package com.adventnet.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityFilter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;

/**
 * A request passes the security filter as the web container runs it; the code behind the filter
 * checks roles on the request and reads the logged-in user as the product does.
 */
public class AuthRoleCheckTest {

    @After
    public void clearThread() {
        // Clears the credential held by AuthUtil so that a test which fails midway leaves nothing
        // behind for the next test.
        AuthUtil.setUserCredential(null);
    }

    @Test
    public void userWithoutTheRoleIsRefused() throws Exception {
        HttpServletRequest request = request(session(credential("operator", "Operator")));
        // A one-element array is used because a lambda cannot assign a local variable. The final
        // assert proves the chain actually ran, rather than passing only because none of its
        // asserts were reached.
        boolean[] checked = new boolean[1];
        new SecurityFilter().doFilter(request, response(), (req, res) -> {
            HttpServletRequest secured = (HttpServletRequest) req;
            // The proxy request itself would say false to both roles, so the true answer for
            // Operator shows the filter checks roles against the session's credential.
            assertFalse(secured.isUserInRole("Admin"));
            assertTrue(secured.isUserInRole("Operator"));
            assertEquals("operator", AuthUtil.getUserCredential().getLoginName());
            assertEquals("operator", secured.getUserPrincipal().getName());
            checked[0] = true;
        });
        assertTrue(checked[0]);
    }

    @Test
    public void credentialSetDuringARequestDoesNotReachTheNextRequestOnTheThread() throws Exception {
        new SecurityFilter().doFilter(request(session(credential("admin", "Admin"))), response(),
                (req, res) -> AuthUtil.setUserCredential(credential("admin", "Admin")));
        // A null session means no one is logged in, so nothing from the first request may be
        // visible here.
        new SecurityFilter().doFilter(request(null), response(), (req, res) -> {
            assertNull(AuthUtil.getUserCredential());
            assertFalse(((HttpServletRequest) req).isUserInRole("Admin"));
        });
        assertNull(AuthUtil.getUserCredential());
    }

    private static Credential credential(String loginName, String role) {
        // The numeric ids and the other texts are fixed test data that no assertion reads. Only
        // the login name and the single role are checked.
        return new Credential(7L, 8L, loginName, "Product Authentication", 9L, "System", 10L, "localhost", null, "ADAuthenticator",
                Arrays.asList(role));
    }

    private static HttpSession session(Credential credential) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(AuthUtil.CREDENTIAL_ATTRIBUTE, credential);
        // Attribute calls use a map, so values the filter stores can be read back. getId is fixed
        // and every other method returns null.
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getAttribute":
                return attributes.get(args[0]);
            case "setAttribute":
                return attributes.put((String) args[0], args[1]);
            case "removeAttribute":
                return attributes.remove(args[0]);
            case "getId":
                return "session-1";
            default:
                return null;
            }
        });
    }

    /** A GET request for /app/page whose session, if any, is the given one. */
    private static HttpServletRequest request(HttpSession session) {
        // Each request gets its own attribute map, so nothing stored on one request is seen by
        // another.
        Map<String, Object> attributes = new HashMap<String, Object>();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getSession":
                        return session;
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        return attributes.put((String) args[0], args[1]);
                    case "getServletContext":
                        return context;
                    case "getContextPath":
                        return "/app";
                    case "getRequestURI":
                        return "/app/page";
                    case "getMethod":
                        return "GET";
                    case "isUserInRole":
                        // Always false, so the roles seen through the filter cannot come from the
                        // container's own check.
                        return false;
                    default:
                        return null;
                    }
                });
    }

    private static HttpServletResponse response() {
        // Every response method returns null; the tests never look at the response.
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> null);
    }
}
