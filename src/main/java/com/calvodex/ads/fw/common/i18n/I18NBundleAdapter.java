/*
 * Extension hook whose default returns the parent bundle unchanged, ignoring locale.
 */
package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;

public abstract class I18NBundleAdapter {

    public ADSResourceBundle getAdditionalBundles(ADSResourceBundle parentRb, Locale locale) {
        return parentRb;
    }
}
