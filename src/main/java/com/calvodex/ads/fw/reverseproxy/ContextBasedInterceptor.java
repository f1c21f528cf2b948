/*
 * Keeps the context registry in one list and three maps; updateContext and removeContext change
 * them together, and both legs of an exchange read them without locking. handleRequest picks the
 * longest matching context, rewrites URI, destination and Host toward the product, and tags the
 * request with the ProductContext header. handleResponse acts only on tagged requests: it rewrites
 * Location and Set-Cookie first, then text bodies.
 */
package com.calvodex.ads.fw.reverseproxy;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.HeaderName;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;

/**
 * Routes a request of the reverse proxy by the first part of its path, its context: a request to
 * "/ctx/rest" goes to the product registered for "/ctx" (its target URL, e.g.
 * "https://host:8443") at the product's own context followed by "/rest". The request carries the
 * context in the ProductContext header. In the answer, redirects, cookie paths and (in text bodies)
 * absolute links to the product are turned back into proxy URLs.
 */
public class ContextBasedInterceptor extends AbstractInterceptor {

    private static final Logger LOGGER = Logger.getLogger(ContextBasedInterceptor.class.getName());

    public static final String PRODUCT_CONTEXT_HEADER = "ProductContext";

    /** The registered contexts, e.g. "/12_34". */
    protected List<String> contexts = new CopyOnWriteArrayList<>();

    /** Context to the target URL of its product (protocol://host:port). */
    protected Map<String, String> contextVSProduct = new ConcurrentHashMap<>();

    /** Context to the product's own context path ("/" for the root). */
    protected Map<String, String> contextVSProductContext = new ConcurrentHashMap<>();

    /** Target URL to its context. */
    protected Map<String, String> URLVSContext = new ConcurrentHashMap<>();

    public ContextBasedInterceptor() {
        name = "ContextBasedInterceptor";
    }

    /**
     * Replaces the map with a concurrent copy. None of the three setters changes the contexts
     * list, which is what findContext searches.
     */
    public void setContextVSProduct(Map<String, String> contextVSProduct) {
        this.contextVSProduct = new ConcurrentHashMap<>(contextVSProduct);
    }

    public void setContextVsProductContext(Map<String, String> contextVSProductContext) {
        this.contextVSProductContext = new ConcurrentHashMap<>(contextVSProductContext);
    }

    public void setURLVSContext(Map<String, String> urlVSContext) {
        this.URLVSContext = new ConcurrentHashMap<>(urlVSContext);
    }

    /**
     * Registers (or moves) the context to the target URL; the product context defaults to "/".
     */
    public void updateContext(String context, String targetUrl) {
        String normalized = normalizeContext(context);
        String target = targetUrl.endsWith("/") ? targetUrl.substring(0, targetUrl.length() - 1) : targetUrl;
        if (!contexts.contains(normalized)) {
            contexts.add(normalized);
        }
        // When a context moves to a new target, the old target's reverse entry is removed before
        // the new one is put.
        String old = contextVSProduct.put(normalized, target);
        if (old != null) {
            URLVSContext.remove(old);
        }
        URLVSContext.put(target, normalized);
        // putIfAbsent keeps a product context set earlier; a new context gets the root "/".
        contextVSProductContext.putIfAbsent(normalized, "/");
    }

    public void removeContext(String context) {
        String normalized = normalizeContext(context);
        contexts.remove(normalized);
        // Removes the context from the list and all three maps; a context that was never
        // registered changes nothing.
        String target = contextVSProduct.remove(normalized);
        if (target != null) {
            URLVSContext.remove(target);
        }
        contextVSProductContext.remove(normalized);
    }

    /**
     * "ctx/" becomes "/ctx", "/" stays "/", and null or "" gives "", which findContext never
     * matches.
     */
    static String normalizeContext(String context) {
        if (context == null || context.isEmpty()) {
            return "";
        }
        String normalized = context.startsWith("/") ? context : "/" + context;
        return normalized.length() > 1 && normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * The registered context the URI falls under, the longest one when several do; null when none.
     */
    protected String findContext(String uri) {
        String found = null;
        for (String context : contexts) {
            if (context.isEmpty()) {
                continue;
            }
            // A match must end at a segment or query boundary. So "/ctx" covers "/ctx", "/ctx/a"
            // and "/ctx?x" but not "/ctxa", and with "/a" and "/a/b" registered, "/a/b/c" picks
            // "/a/b".
            boolean under = uri.equals(context) || uri.startsWith(context + "/") || uri.startsWith(context + "?");
            if (under && (found == null || context.length() > found.length())) {
                found = context;
            }
        }
        return found;
    }

    @Override
    public Outcome handleRequest(Exchange exc) throws Exception {
        // A ProductContext header sent by the client is removed first, so handleResponse only sees
        // one set here for a routed request.
        exc.getRequest().getHeader().removeFields(PRODUCT_CONTEXT_HEADER);
        String uri = exc.getRequest().getUri();
        String context = uri == null ? null : findContext(uri);
        if (context == null) {
            return Outcome.CONTINUE;
        }
        String target = contextVSProduct.get(context);
        if (target == null) {
            return Outcome.CONTINUE;
        }
        String productContext = contextVSProductContext.getOrDefault(context, "/");
        // E.g. uri "/ctx?x=1" under "/ctx" leaves "?x=1", which becomes "/?x=1". With product
        // context "/app" the path is then "/app/?x=1", and the single destination is the target
        // followed by that path.
        String rest = uri.substring(context.length());
        if (rest.isEmpty() || rest.startsWith("?")) {
            rest = "/" + rest;
        }
        String path = ("/".equals(productContext) ? "" : normalizeContext(productContext)) + rest;
        exc.getRequest().setUri(path);
        exc.getDestinations().clear();
        exc.getDestinations().add(target + path);
        URI targetUri = new URI(target);
        // Host becomes the target's host, with ":port" only when the target URL names a port, e.g.
        // "host:8443".
        exc.getRequest().getHeader().setValue("Host", targetUri.getPort() < 0 ? targetUri.getHost() : targetUri.getHost() + ":" + targetUri.getPort());
        exc.getRequest().getHeader().setValue(PRODUCT_CONTEXT_HEADER, context);
        handleRequestCookie(exc);
        return Outcome.CONTINUE;
    }

    @Override
    public Outcome handleResponse(Exchange exc) throws Exception {
        // The header set in handleRequest marks the exchange as routed; unrouted exchanges and
        // ones without an answer pass unchanged.
        String context = exc.getRequest().getHeader().getFirstValue(PRODUCT_CONTEXT_HEADER);
        if (context == null || exc.getResponse() == null) {
            return Outcome.CONTINUE;
        }
        handleResponseCookie(exc);
        rewriteBody(exc);
        return Outcome.CONTINUE;
    }

    /**
     * Prepares the cookies of a routed request for the product; nothing by default.
     */
    protected void handleRequestCookie(Exchange exc) {
    }

    /**
     * Points the answer's redirect and cookie paths of a routed request back to the proxy.
     */
    protected void handleResponseCookie(Exchange exc) {
        String context = exc.getRequest().getHeader().getFirstValue(PRODUCT_CONTEXT_HEADER);
        String productContext = contextVSProductContext.getOrDefault(context, "/");
        String location = exc.getResponse().getHeader().getFirstValue("Location");
        if (location != null) {
            exc.getResponse().getHeader().setValue("Location", getReplacedLocation(location, exc));
        }
        // A Set-Cookie Path equal to the product path, or continuing it with "/", gets the context
        // instead. With product context "/app" and context "/ctx", "Path=/app/x" becomes
        // "Path=/ctx/x" while "Path=/apple" stays; with a root product context only a bare
        // "Path=/" is replaced.
        List<HeaderField> cookies = exc.getResponse().getHeader().getValues(new HeaderName("Set-Cookie"));
        for (HeaderField cookie : cookies) {
            String value = cookie.getValue();
            String productPath = "/".equals(productContext) ? "/" : normalizeContext(productContext);
            String replaced = value.replaceAll("(?i)(;\\s*path=)" + java.util.regex.Pattern.quote(productPath) + "(?=;|$|/)", "$1" + java.util.regex.Matcher.quoteReplacement(context));
            cookie.setValue(replaced);
        }
    }

    private String getReplacedLocation(String location, Exchange exc) {
        String context = exc.getRequest().getHeader().getFirstValue(PRODUCT_CONTEXT_HEADER);
        String target = contextVSProduct.get(context);
        String productContext = contextVSProductContext.getOrDefault(context, "/");
        String productPath = "/".equals(productContext) ? "" : normalizeContext(productContext);
        String proxyBase = getProtocol(exc) + "://" + exc.getOriginalHostHeader();
        if (target != null && location.toLowerCase(Locale.ENGLISH).startsWith((target + productPath).toLowerCase(Locale.ENGLISH))) {
            return proxyBase + context + location.substring((target + productPath).length());
        }
        // A root-relative Location not already under the context gets the context in front, with
        // the product path dropped when present, so "/app/login" becomes "/ctx/login". Any other
        // Location is returned as it is.
        if (location.startsWith("/") && !location.startsWith(context)) {
            return context + (location.startsWith(productPath) ? location.substring(productPath.length()) : location);
        }
        return location;
    }

    /**
     * Rewrites the text body with getReplacedString.
     */
    protected void rewriteBody(Exchange exc) {
        try {
            String contentType = exc.getResponse().getHeader().getContentType();
            // Only non-empty bodies whose content type passes isText are rewritten.
            if (contentType == null || !isText(contentType) || exc.getResponse().isBodyEmpty()) {
                return;
            }
            String charsetName = exc.getResponse().getCharset();
            Charset charset = charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
            String body = exc.getResponse().getBodyAsStringDecoded();
            String replaced = getReplacedString(body, exc);
            // An unchanged body is left alone. A changed one is encoded in the answer's charset,
            // or UTF-8 when none is given. Content-Encoding is dropped because the body was read
            // decoded, Transfer-Encoding is dropped, and Content-Length is set to the new byte
            // count.
            if (!replaced.equals(body)) {
                byte[] content = replaced.getBytes(charset);
                exc.getResponse().getHeader().removeFields("Content-Encoding");
                exc.getResponse().getHeader().removeFields("Transfer-Encoding");
                exc.getResponse().setBodyContent(content);
                exc.getResponse().getHeader().setValue("Content-Length", String.valueOf(content.length));
            }
        } catch (Exception e) {
            // Any failure is logged at FINE, and the answer is then passed on without further body
            // rewriting.
            LOGGER.log(Level.FINE, "Answer body not rewritten", e);
        }
    }

    static boolean isText(String contentType) {
        String type = contentType.toLowerCase(Locale.ENGLISH);
        // Matches on substrings, so "application/javascript", "application/json" and
        // "application/xhtml+xml" all count as text.
        return type.startsWith("text/") || type.contains("javascript") || type.contains("json") || type.contains("xml");
    }

    /**
     * The body with absolute links to the product (target URL and product context) turned into
     * links to the proxy and the context.
     */
    protected String getReplacedString(String sourceString, Exchange exc) {
        String context = exc.getRequest().getHeader().getFirstValue(PRODUCT_CONTEXT_HEADER);
        String target = contextVSProduct.get(context);
        if (target == null) {
            return sourceString;
        }
        String productContext = contextVSProductContext.getOrDefault(context, "/");
        String productPath = "/".equals(productContext) ? "" : normalizeContext(productContext);
        String proxyBase = getProtocol(exc) + "://" + exc.getOriginalHostHeader() + context;
        return sourceString.replaceAll("(?i)" + java.util.regex.Pattern.quote(target + productPath), java.util.regex.Matcher.quoteReplacement(proxyBase));
    }

    /**
     * "https" when the client reached the proxy over TLS, else "http".
     */
    protected String getProtocol(Exchange exc) {
        // Decided by whether the exchange's rule has an inbound SSL context.
        return exc.getRule() != null && exc.getRule().getSslInboundContext() != null ? "https" : "http";
    }
}
