/*
 * Checks ClientRequestHandler with a servlet request and response built as dynamic proxies. The
 * request answers getParameter from the parameters map and getLocale with France. The response
 * hands out a writer into body and records the content type. The user comes from the credential
 * set through AuthUtil, which is cleared after each test.
 */
package com.calvodex.ads.fw.common.client.request.handler;

import static org.junit.Assert.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * The handler carries the caller's user and locale, reads parameters and writes the answer as JSON.
 */
public class ClientRequestHandlerTest {

    private final Map<String, String> parameters = new HashMap<String, String>();
    private final StringWriter body = new StringWriter();
    /**
     * A one-element array lets the response lambda store the content type, which a local variable
     * captured by a lambda could not.
     */
    private final String[] contentType = new String[1];

    private HttpServletRequest request() {
        // Methods other than the two handled return null. A method with a primitive return type
        // would then throw NullPointerException, because the proxy cannot unbox null.
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
            switch (m.getName()) {
            case "getParameter":
                return parameters.get(a[0]);
            case "getLocale":
                return Locale.FRANCE;
            default:
                return null;
            }
        });
    }

    private HttpServletResponse response() {
        // A PrintWriter built on a Writer adds no buffer of its own, so written text reaches body
        // at once.
        PrintWriter writer = new PrintWriter(body, true);
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
            if (m.getName().equals("getWriter")) {
                return writer;
            }
            if (m.getName().equals("setContentType")) {
                contentType[0] = (String) a[0];
            }
            return null;
        });
    }

    @After
    public void logout() {
        // Clearing the credential keeps one test's user from being seen by the next.
        AuthUtil.setUserCredential(null);
    }

    @Test
    public void handlerKnowsTheUserLocaleAndParameters() {
        AuthUtil.setUserCredential(new Credential(7L, 70L, "admin", null, null, null, null, null, null, null, null));
        parameters.put("PASSWORD", "not-encrypted");
        parameters.put("viewId", "12");
        ClientRequestHandler handler = new ClientRequestHandler(request(), response());
        // The user id comes from the credential set above, not from the request.
        assertEquals(Long.valueOf(7L), handler.getUserID());
        assertEquals(Locale.FRANCE, handler.getLocale());
        assertEquals("12", handler.getRequestParameter("viewId"));
        // A value the client did not encrypt is used as sent.
        assertEquals("not-encrypted", handler.decryptRequestParameter("PASSWORD"));
    }

    @Test
    public void answerIsWrittenAsJson() throws Exception {
        ClientRequestHandler handler = new ClientRequestHandler(request(), response());
        handler.writeResponse(new JSONObject().put("STATUS_CODE", 0).toString());
        // Only the part before ";" is compared, so a charset suffix is allowed.
        assertEquals("application/json", contentType[0].split(";")[0].trim());
        assertEquals(0, new JSONObject(body.toString()).getInt("STATUS_CODE"));
    }
}
