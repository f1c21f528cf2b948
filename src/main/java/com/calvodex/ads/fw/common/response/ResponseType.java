/*
 * Maps each kind of response to the Content-Type header value a handler sends; every concrete type
 * uses the UTF-8 charset.
 */
package com.calvodex.ads.fw.common.response;

/**
 * Content types a handler can answer with.
 */
public enum ResponseType {

    APPLICATIONJSON("application/json;charset=UTF-8"),
    APPLICATIONTEXT("text/plain;charset=UTF-8"),
    PLAINORHTML("text/html;charset=UTF-8"),
    /**
     * UNKNOWN has no content type, so getResponseType returns null for it.
     */
    UNKNOWN(null);

    private final String responseType;

    ResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getResponseType() {
        return this.responseType;
    }
}
