/*
 * Membrane interceptor that lets several client products share one proxy listener by keeping their
 * sessions and URLs apart per context. The ProductContext request header names the context. On
 * requests, ignoreRouting in the Referer is set to false, X-Forwarded-For is dropped, and only
 * that context's suffixed JSESSIONID is forwarded, under the plain name. On responses, JSESSIONID
 * cookies get the context suffix, and getReplacedString rewrites client host URLs in content to
 * the proxy's own origin. The context maps are inherited from ContextBasedInterceptor and filled
 * through updateProductContext and the inherited update methods.
 */
package com.calvodex.ads.fw.onpremise.mssp.reverseproxy;

import com.calvodex.ads.fw.reverseproxy.ContextBasedInterceptor;
import com.calvodex.ads.fw.util.CommonUtil;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.HeaderName;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MSSPReverseProxyInterceptor extends ContextBasedInterceptor {

    /**
     * The contexts list gets each context once; the map entry is overwritten, so a repeated call
     * just updates the product path.
     */
    public void updateProductContext(String context, String productContext) {
        if (!contexts.contains(context)) {
            contexts.add(context);
        }
        contextVSProductContext.put(context, productContext);
    }

    protected void handleRequestCookie(Exchange exc) {
        String referer = exc.getRequest().getHeader().getFirstValue("Referer");
        if (referer != null) {
            exc.getRequest().getHeader().setValue("Referer", referer.replaceAll("ignoreRouting=true", "ignoreRouting=false"));
        }
        exc.getRequest().getHeader().removeFields("X-Forwarded-For");
        String productContext = exc.getRequest().getHeader().getFirstValue("ProductContext");
        String cookieString = exc.getRequest().getHeader().getFirstValue("Cookie");
        String finalCookie = "";
        if (cookieString != null) {
            for (String cookie : cookieString.split(";")) {
                // Keeps non-session cookies and only the JSESSIONID suffixed with this context.
                // Example: context "/12_5" keeps "JSESSIONID/12_5=a" and drops "JSESSIONID=b". A
                // missing header makes the suffix "null", which drops every JSESSIONID.
                if (!cookie.contains("JSESSIONID") || cookie.contains("JSESSIONID" + productContext)) {
                    // Pieces keep their leading spaces from the split and are joined with " ; ",
                    // leaving a trailing separator.
                    finalCookie += cookie + " ; ";
                }
            }
            // Strips the suffix so the backend receives its session under the standard JSESSIONID
            // name.
            exc.getRequest().getHeader().setValue("Cookie", finalCookie.replaceAll("JSESSIONID"+productContext,"JSESSIONID"));
        }
    }

    @Override
    protected void handleResponseCookie(Exchange exc) {
        // The parent's cookie handling runs first; the suffixing below works on what it leaves.
        super.handleResponseCookie(exc);
        //set JSESSION ID for MSSP
        String productContext = exc.getRequest().getHeader().getFirstValue("ProductContext");
        List<HeaderField> cookieHeaders = exc.getResponse().getHeader().getValues(new HeaderName("Set-Cookie"));
        if (!cookieHeaders.isEmpty()) {
            for (HeaderField cookie : cookieHeaders) {
                // Mirrors the request side. Example: "JSESSIONID=a; path=/" becomes
                // "JSESSIONID/12_5=a; path=/", so each context's browser session cookie has its
                // own name.
                cookie.setValue(cookie.getValue().replaceAll("JSESSIONID", "JSESSIONID" + productContext));
                // A csrf cookie scoped to "/" is narrowed to the context path, such as
                // "path=/12_5;". This only matches when a semicolon follows the slash directly.
                if (cookie.getValue().contains("csrf=") && cookie.getValue().contains("path=/;")) {
                    cookie.setValue(cookie.getValue().replaceAll("path=/;", "path=" + productContext + ";"));
                }
            }
        }
    }

    protected String getReplacedString(String sourceString, Exchange exc) {
        // The proxy's own origin as the browser reached it: the incoming Host plus the listener's
        // local port.
        String replaceString = exc.getOriginalHostHeaderHost() + ":" + exc.getHandler().getLocalPort();
        String fullReplaceString = getProtocol(exc) + "://" + replaceString;
        // Requires the ProductContext header; a null value fails at the split below. The text
        // before the first "_" is the client part, e.g. "/12_5" gives "/12".
        String clientContext = exc.getRequest().getHeader().getFirstValue("ProductContext");
        String clientHost = (String) contextVSProduct.get(clientContext);
        String clientId = clientContext.split("_")[0];
        sourceString = sourceString.replaceAll("(?i)" + clientHost + clientContext, fullReplaceString + clientContext);
        Set<String> matchedContext = new HashSet<String>();
        for (String context : contextVSProductContext.keySet()) {
            if (context.contains(clientId)) {
                matchedContext.add(context);
            }
        }
        // Non-root product paths are rewritten before the bare host. Replacing "host/" first would
        // change "host/app/" too, so the specific rule would no longer match.
        for (String context : matchedContext) {
            if (!((String) contextVSProductContext.get(context)).equalsIgnoreCase("/")) {
                sourceString = replaceAndEncodedReplace(sourceString, clientHost + (String) contextVSProductContext.get(context)+"/", fullReplaceString + context + "/");
            }
        }
        for (String context : matchedContext) {
            if (((String) contextVSProductContext.get(context)).equalsIgnoreCase("/")) {
                sourceString = replaceAndEncodedReplace(sourceString, clientHost + "/", fullReplaceString + context + "/");
            }
        }
        return sourceString;
    }

    /**
     * Replaces both the plain URL and its JavaScript-encoded form, case-insensitively. Backslashes
     * from the encoding are doubled because replaceAll treats a backslash as an escape in both the
     * pattern and the replacement.
     */
    private static String replaceAndEncodedReplace(String sourceString, String replaceString, String toBeReplacedString) {
        sourceString = sourceString.replaceAll("(?i)" + replaceString, toBeReplacedString);
        sourceString = sourceString.replaceAll("(?i)" + CommonUtil.encodeJavaScript(replaceString).replace("\\", "\\\\"),
                CommonUtil.encodeJavaScript(toBeReplacedString).replace("\\", "\\\\"));
        return sourceString;
    }
}
