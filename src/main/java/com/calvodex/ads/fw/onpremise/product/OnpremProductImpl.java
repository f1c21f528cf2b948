package com.calvodex.ads.fw.onpremise.product;

import java.util.Locale;

/**
 * Product hooks of an on-premise installation; a product overrides the ones it needs.
 */
public class OnpremProductImpl {

    /**
     * The text for a module's translation key; untranslated by default.
     */
    public String getTranslatedText(String moduleName, String translationString, Locale locale) {
        return translationString;
    }
}
