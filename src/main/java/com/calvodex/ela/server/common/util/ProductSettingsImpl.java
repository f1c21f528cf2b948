package com.calvodex.ela.server.common.util;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.itsf.common.util.ProductSettingsAdapter;

import java.util.Locale;

/**
 * The server's locale and its resource bundle, used for texts that no user request carries, such
 * as notification mails.
 */
public class ProductSettingsImpl implements ProductSettingsAdapter {

    @Override
    public Locale getProductLocale() {
        return ServerUtil.getServerLocale();
    }

    @Override
    public ADSResourceBundle getProductBundle() {
        return I18N.getInstance().getBundle(getProductLocale());
    }
}
