/*
 * A singleton facade that forwards each call to the self-service part's ResourceBundleMgr, looking
 * that manager up again on every call rather than holding it.
 */
package com.adventnet.sym.adsm.common.server.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Languages and texts of the older library; kept by the self-service part's ResourceBundleMgr.
 */
public class ResourceBundleMgr {

    /**
     * The class has no fields, so one shared instance carries no state between callers.
     */
    private static final ResourceBundleMgr INSTANCE = new ResourceBundleMgr();

    public static ResourceBundleMgr getInstance() {
        return INSTANCE;
    }

    /**
     * The manager is fetched anew on every call, so this class keeps no reference of its own.
     */
    static com.calvodex.adssp.server.i18n.ResourceBundleMgr manager() {
        return com.calvodex.adssp.server.i18n.ResourceBundleMgr.getInstance();
    }

    /** The texts in the server's language. */
    public AdventNetResourceBundle getBundle() {
        // A new wrapper is built on each call, and its lookups fall through to the wrapped bundle
        // set as its parent.
        return new AdventNetResourceBundle(manager().getBundle());
    }

    public Locale getUserLocale(HttpServletRequest request) {
        return manager().getUserLocale(request);
    }

    public Long getLocaleId(String locale) {
        return manager().getLocaleId(locale);
    }

    public Long getUserLocaleId(Long loginId) {
        return manager().getUserLocaleId(loginId);
    }
}
