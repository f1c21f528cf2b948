/* Stand-in for the registry of a managing product server's REST APIs; no product APIs are registered in this build. */
package com.me.rmm.ads.api;

import java.util.Properties;

public class RestAPIUtil {

    /** Null: no API of that name is registered for the product. */
    public static Long getAPIId(Long productId, String apiName) {
        return null;
    }

    public static Properties getAPIHeaders(Long apiId) {
        return new Properties();
    }
}
