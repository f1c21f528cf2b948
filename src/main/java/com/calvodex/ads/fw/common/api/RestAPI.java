package com.calvodex.ads.fw.common.api;

/**
 * The REST calls between the product's servers and integrated products; see
 * {@link com.calvodex.ads.fw.api.RestAPI}.
 */
public class RestAPI {

    /**
     * The HTTP methods an API is called with.
     */
    public enum HTTPMethod {
        GET,
        POST,
        PUT,
        PATCH,
        DELETE
    }
}
