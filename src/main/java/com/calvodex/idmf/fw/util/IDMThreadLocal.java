package com.calvodex.idmf.fw.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The request the current thread serves, bound by the request filters for the length of the
 * request and cleaned when it ends, so that code below them reaches the request without it being
 * handed down.
 */
public class IDMThreadLocal {

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();

    private IDMThreadLocal() {
    }

    public static void initialize(HttpServletRequest request) {
        CURRENT_REQUEST.set(request);
    }

    /** The request of the current thread; null outside a request, e.g. in scheduled tasks. */
    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /** The signed-in user name of the current request; null outside a request or before sign-in. */
    public static String getLoginName() {
        HttpServletRequest request = CURRENT_REQUEST.get();
        return request == null ? null : request.getRemoteUser();
    }

    /**
     * The organisation of the current request in the hosted edition, from the request attribute
     * ZOID; null when there is none.
     */
    public static Long getZoid() {
        HttpServletRequest request = CURRENT_REQUEST.get();
        Object zoid = request == null ? null : request.getAttribute("ZOID");
        return zoid == null ? null : Long.valueOf(zoid.toString());
    }

    public static void clean() {
        CURRENT_REQUEST.remove();
    }
}
