/*
 * Hands out, through one shared instance, an RmpResourceBundle and a JsMessage per locale. Each is
 * built on first request and kept in a concurrent map, so later calls for the same locale reuse
 * it.
 */
package com.calvodex.rmp.common.i18n;

import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one bundle of the module's texts per locale.
 */
public class ResourceBundleMgr {

    private static final ResourceBundleMgr INSTANCE = new ResourceBundleMgr();

    private final Map<Locale, RmpResourceBundle> bundles = new ConcurrentHashMap<Locale, RmpResourceBundle>();
    private final Map<Locale, JsMessage> jsMessages = new ConcurrentHashMap<Locale, JsMessage>();

    public static ResourceBundleMgr getInstance() {
        return INSTANCE;
    }

    public RmpResourceBundle getBundle() {
        // Without a locale, the framework's default locale is used.
        return getBundle(I18NUtil.getDefaultLocale());
    }

    public RmpResourceBundle getBundle(Locale locale) {
        RmpResourceBundle bundle = this.bundles.get(locale);
        if (bundle == null) {
            bundle = new RmpResourceBundle(locale);
            this.bundles.put(locale, bundle);
        }
        return bundle;
    }

    public JsMessage getJsMessageBundle(Locale locale) {
        JsMessage message = this.jsMessages.get(locale);
        if (message == null) {
            // The client texts are drawn from the cached bundle of the same locale, which is built
            // first if needed.
            message = new JsMessage(getBundle(locale));
            this.jsMessages.put(locale, message);
        }
        return message;
    }
}
