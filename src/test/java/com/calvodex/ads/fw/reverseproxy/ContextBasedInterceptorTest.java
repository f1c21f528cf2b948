/*
 * Drives ContextBasedInterceptor with Membrane exchanges built in memory, with no network.
 * updateContext maps a context path to a backend URL, and the contextVSProductContext map maps it
 * to the product's own context. A request under that context is rewritten to the product path,
 * sent to that backend and tagged with a ProductContext header. A redirect from the backend is
 * rewritten back to the proxy's host and context.
 */
package com.calvodex.ads.fw.reverseproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Request;
import com.predic8.membrane.core.http.Response;

/** The context-based reverse proxy: one port, each product under its own context. */
public class ContextBasedInterceptorTest {

    @Test
    public void aRequestUnderAContextGoesToItsProductAndRedirectsComeBackThroughTheProxy() throws Exception {
        ContextBasedInterceptor interceptor = new ContextBasedInterceptor();
        interceptor.updateContext("/12_34", "https://client-host:9251");
        // The product context is written straight into the map.
        interceptor.contextVSProductContext.put("/12_34", "/adssp");

        Exchange exchange = new Request.Builder().get("/12_34/login.do?x=1").header("Host", "proxy-host:8443").buildExchange();
        // The rewritten Location is built from this original Host header, as the expected
        // proxy-host:8443 shows.
        exchange.setOriginalHostHeader("proxy-host:8443");
        interceptor.handleRequest(exchange);

        assertEquals("/adssp/login.do?x=1", exchange.getRequest().getUri());
        // The destination is the backend URL followed by the rewritten path and query.
        assertEquals("https://client-host:9251/adssp/login.do?x=1", exchange.getDestinations().get(0));
        assertEquals("/12_34", exchange.getRequest().getHeader().getFirstValue("ProductContext"));

        exchange.setResponse(new Response.ResponseBuilder().status(302, "Found").header("Location", "https://client-host:9251/adssp/home.do").bodyEmpty().build());
        interceptor.handleResponse(exchange);
        // The backend's host and /adssp prefix are swapped for the proxy's host and /12_34; the
        // scheme comes out as http here.
        assertEquals("http://proxy-host:8443/12_34/home.do", exchange.getResponse().getHeader().getFirstValue("Location"));
    }

    @Test
    public void otherPathsAndRemovedContextsAreNotRouted() throws Exception {
        ContextBasedInterceptor interceptor = new ContextBasedInterceptor();
        interceptor.updateContext("/12_34", "https://client-host:9251");
        // After removal, the path no longer matches any context.
        interceptor.removeContext("/12_34");

        // The forged header checks that a ProductContext sent by the client is dropped, not passed
        // on, when no context matches.
        Exchange exchange = new Request.Builder().get("/12_34/login.do").header("ProductContext", "/forged").buildExchange();
        interceptor.handleRequest(exchange);

        assertEquals("/12_34/login.do", exchange.getRequest().getUri());
        assertNull("a client cannot choose the context", exchange.getRequest().getHeader().getFirstValue("ProductContext"));
    }
}
