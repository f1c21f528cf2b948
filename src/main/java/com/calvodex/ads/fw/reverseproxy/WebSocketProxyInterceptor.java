/*
 * Marks a request as allowed to upgrade to a WebSocket when its Upgrade header names websocket and
 * its URI lies under a context added through addContext. Every request, marked or not, goes on
 * down the interceptor chain.
 */
package com.calvodex.ads.fw.reverseproxy;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;

/**
 * Lets WebSocket upgrades through the reverse proxy, only for requests under a registered
 * context.
 */
public class WebSocketProxyInterceptor extends AbstractInterceptor {

    /**
     * A concurrent set, so contexts can be added or removed while requests are being checked;
     * entries are kept in normalized form.
     */
    private final Set<String> contexts = ConcurrentHashMap.newKeySet();

    public WebSocketProxyInterceptor() {
        name = "WebSocketProxyInterceptor";
    }

    public void addContext(String context) {
        String normalized = ContextBasedInterceptor.normalizeContext(context);
        // A context that normalizes to empty is not kept.
        if (!normalized.isEmpty()) {
            contexts.add(normalized);
        }
    }

    public void removeContext(String context) {
        contexts.remove(ContextBasedInterceptor.normalizeContext(context));
    }

    @Override
    public Outcome handleRequest(Exchange exc) throws Exception {
        String upgrade = exc.getRequest().getHeader().getFirstValue("Upgrade");
        String uri = exc.getRequest().getUri();
        // The header value is trimmed and compared without regard to case, so " WebSocket "
        // counts.
        if (upgrade != null && "websocket".equals(upgrade.trim().toLowerCase(Locale.ENGLISH)) && uri != null && isUnderContext(uri)) {
            exc.setProperty(Exchange.ALLOW_WEBSOCKET, Boolean.TRUE);
        }
        return Outcome.CONTINUE;
    }

    boolean isUnderContext(String uri) {
        for (String context : contexts) {
            // Matching is by whole path segment. With context /app, the URIs /app, /app/x and
            // /app?q=1 match, but /apple does not.
            if (uri.equals(context) || uri.startsWith(context + "/") || uri.startsWith(context + "?")) {
                return true;
            }
        }
        return false;
    }
}
