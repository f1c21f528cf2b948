/*
 * Wraps the common I18N class. One static instance is backed by the common default instance and
 * the other by its system instance. Every bundle call asks the wrapped object and wraps the result
 * in a new ADSResourceBundle of the same locale, so callers receive this package's bundle type.
 */
package com.calvodex.ads.fw.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the resource bundles of a locale; the bundles are those of
 * {@link com.calvodex.ads.fw.common.i18n.I18N}.
 */
public class I18N {

    /**
     * Both wrapped instances are fetched once, at class initialization.
     */
    private static final I18N INSTANCE = new I18N(com.calvodex.ads.fw.common.i18n.I18N.getInstance());
    private static final I18N SYSTEM_INSTANCE = new I18N(com.calvodex.ads.fw.common.i18n.I18N.getSystemInstance());

    /**
     * Every getBundle variant delegates to this object, so the two static instances differ only in
     * what they wrap.
     */
    private final com.calvodex.ads.fw.common.i18n.I18N i18n;

    private I18N(com.calvodex.ads.fw.common.i18n.I18N i18n) {
        this.i18n = i18n;
    }

    public static I18N getInstance() {
        return INSTANCE;
    }

    public static I18N getSystemInstance() {
        return SYSTEM_INSTANCE;
    }

    /**
     * Static, so it is not tied to either instance; the result is whatever the common class
     * returns.
     */
    public static boolean clearCache() {
        return com.calvodex.ads.fw.common.i18n.I18N.clearCache();
    }

    public ADSResourceBundle getBundle() {
        // A new wrapper is made on every call; nothing is cached in this class.
        return new ADSResourceBundle(this.i18n.getBundle());
    }

    public ADSResourceBundle getBundle(Locale locale) {
        return new ADSResourceBundle(this.i18n.getBundle(locale));
    }

    public ADSResourceBundle getBundle(HttpServletRequest request) {
        return new ADSResourceBundle(this.i18n.getBundle(request));
    }

    public ADSResourceBundle getBundle(HttpServletRequest request, String type) {
        return new ADSResourceBundle(this.i18n.getBundle(request, type));
    }

    /**
     * @param type SERVER, CLIENT or another bundle type of the product
     */
    public ADSResourceBundle getBundle(Locale locale, String type) {
        return new ADSResourceBundle(this.i18n.getBundle(locale, type));
    }

    public ADSResourceBundle getBundle(Long userId) {
        return new ADSResourceBundle(this.i18n.getBundle(userId));
    }

    public ADSResourceBundle getSystemBundle(HttpServletRequest request) {
        return new ADSResourceBundle(this.i18n.getSystemBundle(request));
    }
}
