/*
 * Returns the AdapterI18NBase instance from ImplSwitcher, fetched anew on every call.
 */
package com.calvodex.dsp.framework.zcp.impl.utils;

import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;

public class I18NUtils {
    public static AdapterI18NBase  getInstance(){
    	return ImplSwitcher.getInstance(AdapterI18NBase.class);
    }
}
