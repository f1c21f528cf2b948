package com.calvodex.adssp.server.api;

/**
 * Replies of the product's API: status objects and arrays, as the older library's ADSSPAPIUtil
 * builds them.
 */
public class ADSSPAPIUtil extends com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil {
}
