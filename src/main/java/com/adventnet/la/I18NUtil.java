package com.adventnet.la;

import com.adventnet.la.util.ProductBundle;

/**
 * Text helpers of the log part.
 */
public class I18NUtil {

    /**
     * The text of the key for the locale of the current request.
     */
    public static String translateI18NKey(String key) {
        return ProductBundle.getInstance().getString(key);
    }
}
