package com.calvodex.rmp.util;

import com.calvodex.rmp.common.i18n.ResourceBundleMgr;

/**
 * Resolves the module's resource keys in the server's default locale.
 */
public class ResourceBundleUtil {

    public static String parseI18NKey(String key) {
        return ResourceBundleMgr.getInstance().getBundle().getString(key);
    }
}
