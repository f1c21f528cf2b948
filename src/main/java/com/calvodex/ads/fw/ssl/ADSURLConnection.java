package com.calvodex.ads.fw.ssl;

/**
 * The connection helper under its older package; see
 * {@link com.calvodex.ads.fw.common.ssl.ADSURLConnection}.
 */
public class ADSURLConnection extends com.calvodex.ads.fw.common.ssl.ADSURLConnection {

    private ADSURLConnection() {
    }
}
