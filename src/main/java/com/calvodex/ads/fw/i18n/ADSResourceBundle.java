package com.calvodex.ads.fw.i18n;

/**
 * The texts of one locale, as given by {@link I18N}; see
 * {@link com.calvodex.ads.fw.common.i18n.ADSResourceBundle}.
 */
public class ADSResourceBundle extends com.calvodex.ads.fw.common.i18n.ADSResourceBundle {

    public ADSResourceBundle(com.calvodex.ads.fw.common.i18n.ADSResourceBundle bundle) {
        super(null, bundle.getLocale(), bundle);
    }
}
