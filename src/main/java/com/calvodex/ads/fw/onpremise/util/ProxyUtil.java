package com.calvodex.ads.fw.onpremise.util;

import java.net.InetAddress;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;

/**
 * Requests that reach the server through a reverse proxy or load balancer. Forwarding headers
 * (X-Forwarded-Proto, X-Forwarded-Host, X-Forwarded-Port) are believed only from a trusted proxy:
 * this host itself (the product's own reverse proxy) or a configured load balancer.
 */
public class ProxyUtil {

    /**
     * Whether the request carries forwarding headers, i.e. came through a proxy.
     */
    public static boolean isForwardedRequest(HttpServletRequest request) {
        return request.getHeader("X-Forwarded-For") != null || request.getHeader("X-Forwarded-Host") != null
                || request.getHeader("Forwarded") != null || request.getHeader("X-Forwarded-Proto") != null;
    }

    /**
     * The URL the client used: request.getRequestURL() with the scheme, host and port the trusted
     * proxy forwarded.
     */
    public static StringBuffer getRequestURL(HttpServletRequest request) {
        if (!isForwardedRequest(request) || !isTrustedProxy(request)) {
            return request.getRequestURL();
        }
        String scheme = first(request.getHeader("X-Forwarded-Proto"));
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            scheme = request.getScheme();
        }
        scheme = scheme.toLowerCase(Locale.ENGLISH);
        String host = first(request.getHeader("X-Forwarded-Host"));
        String port = first(request.getHeader("X-Forwarded-Port"));
        if (host == null || !host.matches("[A-Za-z0-9.\\-\\[\\]:]+")) {
            host = request.getServerName();
            if (port == null) {
                port = String.valueOf(request.getServerPort());
            }
        } else if (host.contains(":") && !host.endsWith("]")) {
            int colon = host.lastIndexOf(':');
            if (port == null) {
                port = host.substring(colon + 1);
            }
            host = host.substring(0, colon);
        }
        StringBuffer url = new StringBuffer(scheme).append("://").append(host);
        if (port != null && port.matches("\\d{1,5}") && !(("http".equals(scheme) && "80".equals(port)) || ("https".equals(scheme) && "443".equals(port)))) {
            url.append(':').append(port);
        }
        url.append(request.getRequestURI());
        return url;
    }

    static boolean isTrustedProxy(HttpServletRequest request) {
        try {
            String remote = request.getRemoteAddr();
            if (remote != null && InetAddress.getByName(remote).isLoopbackAddress()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return ClusterUtil.isRequestFromLoadBalancer(request);
    }

    private static String first(String header) {
        if (header == null) {
            return null;
        }
        String value = header.split(",")[0].trim();
        return value.isEmpty() ? null : value;
    }
}
