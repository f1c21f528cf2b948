/*
 * Supplies translated text to the on-premise product framework. Only the DELEGATION module is
 * translated, through RoleInfoUtil for the given locale, and any other module gets the key string
 * back unchanged.
 */
package com.calvodex.ela.server.common.product;

import com.calvodex.ads.fw.onpremise.product.OnpremProductImpl;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.util.Locale;

public class ELAProductAdapter extends OnpremProductImpl {

    @Override
    public String getTranslatedText(String moduleName, String translationString, Locale locale) {
        if (moduleName.equals("DELEGATION")) {
            return RoleInfoUtil.getTranslatedText(translationString, locale);
        }
        return translationString;
    }
}
