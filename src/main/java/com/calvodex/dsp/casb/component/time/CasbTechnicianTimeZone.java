/*
 * Holds the technician time zone per thread, taken from the server-utils adapter chosen by
 * ImplSwitcher. As in the organisation variant, the InheritableThreadLocal passes its value to
 * child threads, and a read before any set throws NullPointerException.
 */
package com.calvodex.dsp.casb.component.time;

import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;

import java.util.logging.Logger;

public class CasbTechnicianTimeZone {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private static final InheritableThreadLocal<String>TIME_ZONE = new InheritableThreadLocal<String>();

    public static void setInThreadLocal() {
        TIME_ZONE.set(get());
    }

    /**
     * Unlike the organisation variant, this setter does not log.
     */
    public static void setInThreadLocal (String tz) {
        TIME_ZONE.set(tz);
    }

    public static String getFromThreadLocal() throws Exception {
        String tz = TIME_ZONE.get();
        if (tz == null) {
            throw new NullPointerException("CasbTechnicianTimeZone - getFromThreadLocal");
        }
        return tz;
    }

    public static void clearFromThreadLocal() {
        TIME_ZONE.remove();
    }

    public static String get() {
        return ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).getTechnicianTimeZone();
    }
}
