package com.calvodex.ads.fw.reverseproxy;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.ads.fw.ssl.SSLImpl;
import com.predic8.membrane.core.HttpRouter;
import com.predic8.membrane.core.RuleManager;
import com.predic8.membrane.core.config.security.KeyStore;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.rules.ServiceProxy;
import com.predic8.membrane.core.rules.ServiceProxyKey;

/**
 * Builds the membrane proxies of the reverse proxy. A proxy listens on the PORT of its settings,
 * over TLS with the server's own certificate when PROTOCOL is https.
 */
public class ReverseProxyProvider {

    private static final Logger LOGGER = Logger.getLogger(ReverseProxyProvider.class.getName());

    /**
     * A proxy on the settings' PORT (and IP, when set) forwarding to the target host and port.
     */
    public static ServiceProxy getServiceProxy(JSONObject proxyDetails, String targetHost, int targetPort) throws Exception {
        int port = Integer.parseInt(String.valueOf(proxyDetails.get("PORT")).trim());
        ServiceProxyKey key = new ServiceProxyKey("*", "*", null, port);
        String ip = proxyDetails.optString("IP", "");
        if (!ip.isEmpty()) {
            key.setIp(ip);
        }
        ServiceProxy serviceProxy = new ServiceProxy(key, targetHost, targetPort);
        if ("https".equalsIgnoreCase(proxyDetails.optString("PROTOCOL", "http"))) {
            serviceProxy.setSslInboundParser(getServerSSLParser());
        }
        return serviceProxy;
    }

    /**
     * TLS settings from the keystore of the server's own HTTPS connector.
     */
    static SSLParser getServerSSLParser() {
        SSLImpl ssl = new SSLImpl();
        String keystoreFile = ssl.getKeystoreFile();
        if (keystoreFile == null) {
            throw new IllegalStateException("The server has no keystore for an https reverse proxy");
        }
        File file = new File(keystoreFile);
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("server.home", "."), keystoreFile);
        }
        KeyStore keyStore = new KeyStore();
        keyStore.setLocation(file.getAbsolutePath());
        keyStore.setType(ssl.getKeystoreType());
        String password = ssl.getDecryptedKeystorePass();
        keyStore.setPassword(password);
        keyStore.setKeyPassword(password);
        SSLParser parser = new SSLParser();
        parser.setKeyStore(keyStore);
        parser.setProtocols("TLSv1.2,TLSv1.3");
        return parser;
    }

    /**
     * Starts a router for the proxy settings. A context-based proxy routes each enabled product by
     * its CONTEXT (see ContextBasedInterceptor) and any other path to the first product; a
     * port-based proxy forwards everything to its one product. Each product has IS_ENABLED,
     * PROTOCOL, HOST, PORT and CONTEXT.
     */
    public static HttpRouter startProxy(JSONObject proxyDetails, List<JSONObject> products) throws Exception {
        JSONObject first = null;
        for (JSONObject product : products) {
            if (product.optBoolean("IS_ENABLED", true)) {
                first = product;
                break;
            }
        }
        if (first == null) {
            throw new IllegalArgumentException("No enabled product behind the reverse proxy on port " + proxyDetails.opt("PORT"));
        }
        ServiceProxy serviceProxy = getServiceProxy(proxyDetails, first.getString("HOST"), first.getInt("PORT"));
        if (proxyDetails.optBoolean("IS_CONTEXT_BASED", false)) {
            WebSocketProxyInterceptor socketInterceptor = new WebSocketProxyInterceptor();
            ContextBasedInterceptor interceptor = new ContextBasedInterceptor();
            for (JSONObject product : products) {
                if (!product.optBoolean("IS_ENABLED", true) || product.optString("CONTEXT", "").isEmpty()) {
                    continue;
                }
                String context = "/" + product.getString("CONTEXT").replaceAll("^/+", "");
                String target = getTargetUrl(product);
                interceptor.updateContext(context, target);
                String productContext = product.optString("PRODUCT_CONTEXT", "/");
                interceptor.contextVSProductContext.put(ContextBasedInterceptor.normalizeContext(context), productContext.isEmpty() ? "/" : productContext);
                socketInterceptor.addContext(context);
            }
            serviceProxy.getInterceptors().add(socketInterceptor);
            serviceProxy.getInterceptors().add(interceptor);
        }
        HttpRouter router = new HttpRouter();
        router.getRuleManager().addProxy(serviceProxy, RuleManager.RuleDefinitionSource.MANUAL);
        router.setHotDeploy(false);
        router.start();
        LOGGER.log(Level.INFO, "Reverse proxy started on port {0}", proxyDetails.opt("PORT"));
        return router;
    }

    static String getTargetUrl(JSONObject product) {
        String protocol = product.optString("PROTOCOL", "http").toLowerCase();
        return protocol + "://" + product.getString("HOST") + ":" + product.getInt("PORT");
    }

    /**
     * PROTOCOL, HOST and PORT of a product URL such as "https://host:8443/ctx".
     */
    static JSONObject parseUrl(String url) throws Exception {
        URI uri = new URI(url);
        int port = uri.getPort() > 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        return new JSONObject().put("PROTOCOL", uri.getScheme()).put("HOST", uri.getHost()).put("PORT", port);
    }
}
