/*
 * Gives static locale helpers in this package. Each method passes its arguments unchanged to the
 * method of the same name in the common I18NUtil and returns its result. All behaviour, including
 * how null or unknown input is handled, is therefore that of the common class.
 */
package com.calvodex.ads.fw.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Locale helpers; see {@link com.calvodex.ads.fw.common.i18n.I18NUtil}.
 */
public class I18NUtil {

    public static Locale getDefaultLocale() {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getDefaultLocale();
    }

    public static Locale getProductLocale() {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getProductLocale();
    }

    public static Locale getLocale(String localeString) {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(localeString);
    }

    public static Locale getLocale(HttpServletRequest request) {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(request);
    }

    public static Locale getLocale(Long localeId) {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(localeId);
    }

    /**
     * The fallback locale is passed through as given; this class applies no default of its own.
     */
    public static Locale getLocale(Long localeId, Locale defaultLocale) {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(localeId, defaultLocale);
    }

    public static Long getLocaleId(Long userId) {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocaleId(userId);
    }

    /**
     * Nothing is checked here; the user and locale ids go straight to the common class.
     */
    public static void setUserLocale(Long userId, Long localeId) {
        com.calvodex.ads.fw.common.i18n.I18NUtil.setUserLocale(userId, localeId);
    }

    public static String getCustomerExtendedBN(String type) {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getCustomerExtendedBN(type);
    }
}
