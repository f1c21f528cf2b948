package com.calvodex.ads.fw.api;

/**
 * The JSON:API document helpers, as named by the older API classes; see
 * {@link com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil}.
 */
public class JSONAPIUtil extends com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil {
}
