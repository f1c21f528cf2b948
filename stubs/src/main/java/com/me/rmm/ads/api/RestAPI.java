/* Stand-in for the client that calls the REST APIs of a managing product server; no such server is part of this build. */
package com.me.rmm.ads.api;

import java.io.IOException;
import java.util.Properties;

public class RestAPI {

    public Object execute(Long productId, Long apiId, Properties parameters, Properties headers) throws IOException {
        return execute(productId, apiId, parameters, headers, false, false);
    }

    /** Always fails: there is no product server to send the request to. */
    public Object execute(Long productId, Long apiId, Properties parameters, Properties headers, boolean isPost, boolean isAsync) throws IOException {
        throw new IOException("No product server is configured for product " + productId);
    }
}
