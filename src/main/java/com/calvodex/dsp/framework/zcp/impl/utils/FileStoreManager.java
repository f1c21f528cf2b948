/*
 * Returns the AdapterFileStoreBase instance from ImplSwitcher on every call, without caching it.
 */
package com.calvodex.dsp.framework.zcp.impl.utils;

import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterFileStoreBase;

public class FileStoreManager {
    public static AdapterFileStoreBase  getFileStore(){
    	return ImplSwitcher.getInstance(AdapterFileStoreBase.class);
    }
}
