package com.calvodex.ads.fw.common.product;

import java.util.Locale;

/**
 * What the framework asks of the product it runs in.
 */
public interface ProductAdapter {

    Locale getDefaultLocale(boolean getFromProductParams) throws Exception;

    boolean isDemo();

    String getTranslatedText(String module, String key, Locale locale) throws Exception;

    boolean useDomainIdForMappingADSyncTables();

    boolean isDBServerRunning();
}
