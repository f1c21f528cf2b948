/*
 * Static entry points for server properties and the demo flag. Each one forwards to the
 * AdapterServerUtilsBase instance obtained from ImplSwitcher on every call.
 */
package com.calvodex.dsp.framework.zcp.impl.utils;

import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterServerUtilsBase;

public class ServerUtils
{

    public static String getProperty(String key) {
        return ImplSwitcher.getInstance(AdapterServerUtilsBase.class).getProperty(key);
    }

    /**
     * Passes defaultValue on to the adapter, which decides when it applies.
     */
    public static String getProperty(String key, String defaultValue) {
        return ImplSwitcher.getInstance(AdapterServerUtilsBase.class).getProperty(key, defaultValue);
    }

    public static Boolean isDemo() {
        return ImplSwitcher.getInstance(AdapterServerUtilsBase.class).isDemo();
    }

}
