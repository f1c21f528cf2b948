/*
 * Resolves localized text by fetching the current bundle from the ResourceBundleMgr singleton on
 * every call and looking up the key. One variant passes substitution parameters to
 * handleGetObject, and another returns the raw object.
 */
package com.calvodex.dsp.framework.zcp.impl.op;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;

public class AdapterI18NOp implements AdapterI18NBase {

    @Override
    public String getString(String key) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        return rb.getString(key);
    }

    @Override
    public String getString(String key, String... params) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        return rb.handleGetObject(key, params);
    }

	@Override
	public Object getObject(String key) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        return rb.getObject(key);
	}

}
