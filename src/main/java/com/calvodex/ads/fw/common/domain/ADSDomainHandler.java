package com.calvodex.ads.fw.common.domain;

/**
 * The domain configuration under its common package; see
 * {@link com.calvodex.ads.fw.domain.ADSDomainHandler}.
 */
public class ADSDomainHandler extends com.calvodex.ads.fw.domain.ADSDomainHandler {

    protected ADSDomainHandler() {
    }
}
