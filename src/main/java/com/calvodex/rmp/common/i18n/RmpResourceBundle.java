package com.calvodex.rmp.common.i18n;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Locale;

/**
 * The backup module's texts (RMPResources_locale.properties) over the framework's; a key found
 * nowhere stands for its own text.
 */
public class RmpResourceBundle extends ADSResourceBundle {

    public static final String BASE_NAME = "RMPResources";

    public RmpResourceBundle(Locale locale) {
        super(null, locale, I18N.getInstance().getBundle(BASE_NAME, locale));
    }
}
