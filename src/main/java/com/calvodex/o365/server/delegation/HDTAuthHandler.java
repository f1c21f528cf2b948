package com.calvodex.o365.server.delegation;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;

public class HDTAuthHandler {

    /**
     * The product's texts in the server's default locale.
     */
    public static ADSResourceBundle getDefaultADSResourceBundle() {
        return new ADSResourceBundle(I18N.getInstance().getBundle());
    }
}
