package com.adventnet.la.i18n;

import java.util.Locale;

/**
 * The locale of the request the current thread serves.
 */
public class LocaleThreadLocal {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

    public static void set(Locale locale) {
        LOCALE.set(locale);
    }

    public static Locale get() {
        return LOCALE.get();
    }
}
