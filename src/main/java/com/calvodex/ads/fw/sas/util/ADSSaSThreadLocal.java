package com.calvodex.ads.fw.sas.util;

/**
 * The tenant (zaaid) the current thread works for in the hosted edition.
 */
public class ADSSaSThreadLocal {

    private static final ThreadLocal<String> CURRENT_ZAAID = new ThreadLocal<String>();

    private ADSSaSThreadLocal() {
    }

    public static void setCurrentZaaid(String zaaid) {
        if (zaaid == null) {
            CURRENT_ZAAID.remove();
        } else {
            CURRENT_ZAAID.set(zaaid);
        }
    }

    public static String getCurrentZaaid() {
        return CURRENT_ZAAID.get();
    }

    /** The current tenant as a number; null when none is set or it is not numeric. */
    public static Long getCurrentZaaidLong() {
        String zaaid = CURRENT_ZAAID.get();
        if (zaaid == null) {
            return null;
        }
        try {
            return Long.valueOf(zaaid.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
