/*
 * Holds one lazily created shared instance that builds TAXII 2.1 GET requests. It inherits every
 * sending and status-checking method from TAXII2RequestUtil and overrides only buildTAXIIRequest,
 * so all inherited calls send the 2.1 media type. Because the inherited makePollRequest compares
 * its exact class against this one, polls made through this instance also get the indicator type
 * filter.
 */
package com.calvodex.ela.server.threat.util.taxii2;

import com.calvodex.ela.server.threat.config.taxii.TAXIIServerSettings;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpGet;

public class TAXII21RequestUtil extends TAXII2RequestUtil {

    private static final Logger LOGGER = Logger.getLogger(TAXII21RequestUtil.class.getName());

    private TAXII21RequestUtil() {
    }

    public static TAXII21RequestUtil getInstance() {
        return TAXII21RequestUtil.SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper {
        private static final TAXII21RequestUtil INSTANCE = new TAXII21RequestUtil();
    }

    @Override
    public HttpGet buildTAXIIRequest(URL url, TAXIIServerSettings taxiiServerSettings) throws URISyntaxException {
        // Same headers and Basic credentials as the 2.0 builder; only the media type differs,
        // application/taxii+json with version=2.1 in place of the vnd.oasis 2.0 type.
        HttpGet getRequest = new HttpGet(url.toURI());
        getRequest.addHeader("User-Agent", "java-taxii.httpclient");
        getRequest.addHeader("content-type","application/taxii+json;version=2.1");
        getRequest.addHeader("accept","application/taxii+json;version=2.1");
        String authString = taxiiServerSettings.username+":"+taxiiServerSettings.password;
        getRequest.addHeader("Authorization","Basic "+ Base64.getEncoder().encodeToString(authString.getBytes()));
        return getRequest;
    }
}
