package com.calvodex.ela.webclient.ember.common.constants;

/**
 * Content types the product's web handlers answer with (same values as the framework's
 * com.calvodex.ads.fw.common.response.ResponseType).
 */
public enum ResponseType {

    APPLICATIONJSON("application/json;charset=UTF-8"),
    APPLICATIONTEXT("text/plain;charset=UTF-8"),
    PLAINORHTML("text/html;charset=UTF-8"),
    UNKNOWN(null);

    private final String responseType;

    ResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getResponseType() {
        return responseType;
    }
}
