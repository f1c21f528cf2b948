package com.calvodex.ads.fw.i18n.translation;

/**
 * Empties the cached search results of the language customization page and lets the next search
 * schedule a new run.
 */
public class CacheHandler implements Runnable {

    @Override
    public void run() {
        synchronized (TranslationHandler.resultMapping) {
            TranslationHandler.resultMapping.clear();
        }
        TranslationHandler.resultLength = 0;
        TranslationHandler.isTimerDisabled = true;
    }
}
