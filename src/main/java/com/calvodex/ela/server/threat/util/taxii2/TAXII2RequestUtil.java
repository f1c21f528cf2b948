/*
 * Sends authenticated GET requests to a TAXII 2.0 server and checks the status of each reply.
 * Every public make method goes through makeRequest, which gets an HTTP client from TAXIIUtils. It
 * then calls callTAXIIServer, which builds the request through the overridable buildTAXIIRequest,
 * so the 2.1 subclass changes only the headers. Discovery, collection and poll calls either return
 * the response or log and throw ServerStatusException. checkServiceAvailability returns a boolean
 * instead.
 */
package com.calvodex.ela.server.threat.util.taxii2;

import com.calvodex.ela.server.threat.config.taxii.TAXIIServerSettings;
import com.calvodex.ela.server.threat.constants.taxii.ServerStatusException;
import com.calvodex.ela.server.threat.util.taxii.TAXIIUtils;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class TAXII2RequestUtil {

    private static final Logger LOGGER = Logger.getLogger(TAXII2RequestUtil.class.getName());

    protected TAXII2RequestUtil() {
    }

    public static TAXII2RequestUtil getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Holder class: the JVM creates INSTANCE on first access through getInstance, giving a lazily
     * built singleton without explicit locking.
     */
    private static class SingletonHelper {
        private static final TAXII2RequestUtil INSTANCE = new TAXII2RequestUtil();
    }

    public CloseableHttpResponse makeRequest(TAXIIServerSettings taxiiServerSettings, URL serviceURL) throws Exception{
        // A null serviceURL means the base server URL from the settings, which is how discovery
        // targets the server root; a new client is obtained from TAXIIUtils on each call for these
        // settings and this URL.
        URL providerUrl = serviceURL==null?taxiiServerSettings.serverURL:serviceURL;
        CloseableHttpResponse response = callTAXIIServer(TAXIIUtils.getClosableHttpClient(taxiiServerSettings, providerUrl),providerUrl,taxiiServerSettings);
        return response;
    }

    public CloseableHttpResponse callTAXIIServer(CloseableHttpClient httpClient, URL url, TAXIIServerSettings taxiiServerSettings) throws Exception{
        // Called on this instance, so a subclass override of buildTAXIIRequest decides the headers
        // that are sent.
        HttpGet getRequest = buildTAXIIRequest(url, taxiiServerSettings);
        return httpClient.execute(getRequest);
    }

    public HttpGet buildTAXIIRequest(URL url, TAXIIServerSettings taxiiServerSettings) throws URISyntaxException {
        HttpGet getRequest = new HttpGet(url.toURI());
        getRequest.addHeader("User-Agent", "java-taxii.httpclient");
        getRequest.addHeader("content-type","application/vnd.oasis.taxii+json; version=2.0");
        getRequest.addHeader("accept","application/vnd.oasis.taxii+json; version=2.0");
        // The Basic auth value is Base64 of username:password encoded with the platform default
        // charset; a null field is concatenated as the text null.
        String authString = taxiiServerSettings.username+":"+taxiiServerSettings.password;
        getRequest.addHeader("Authorization","Basic "+ Base64.getEncoder().encodeToString(authString.getBytes()));
        return getRequest;
    }

    /*
         Discovery request to fetch the services in the provided TAXII server
     */
    public CloseableHttpResponse makeDiscoveryRequest(TAXIIServerSettings taxiiServerSettings)throws Exception {
        // Success needs status 200 and a Content-Type header whose text contains taxii+json, which
        // fits both the 2.0 and 2.1 media types. A 200 with another type raises
        // ServerStatusException with FAILURE, and any other status raises it with the reason
        // phrase.
        CloseableHttpResponse response =  makeRequest(taxiiServerSettings,null);
        if (response.getStatusLine().getStatusCode()==200 && response.getFirstHeader("Content-Type") != null && response.getFirstHeader("Content-Type").toString().contains("taxii+json")){
            return response;
        }else if (response.getStatusLine().getStatusCode() == 200) {
            // If it's 200 but we received the wrong content type,
            // That'll be an error anyways
            LOGGER.log(Level.SEVERE, "Discovery, Status response received for: {0}, {1}",new Object[] {taxiiServerSettings.serverName,"FAILURE"});
            throw new ServerStatusException("FAILURE");
        } else if(response instanceof CloseableHttpResponse){
            LOGGER.log(Level.SEVERE, "Discovery, Status response received for: {0}, {1}",new Object[] {taxiiServerSettings.serverName,((CloseableHttpResponse) response).getStatusLine().getReasonPhrase()});
            throw new ServerStatusException(((CloseableHttpResponse) response).getStatusLine().getReasonPhrase());
        }
        return null;
    }
    /*
        Verify whether a given TAXII2 service is available.
     */
    public boolean checkServiceAvailability(TAXIIServerSettings taxiiServerSettings, String url) throws Exception {
        // The string must be a well-formed URL or MalformedURLException is thrown; 206 Partial
        // Content counts as available alongside 200, and any other status returns false rather
        // than throwing.
        URL serviceUrl = new URL(url);
        CloseableHttpResponse response =  makeRequest(taxiiServerSettings,serviceUrl);
        return response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 206;
    }
    /* We make a call to get the collection information to know the collection id.
    * Also this call helps us to knows the collection access.
    * If only read access is there then the user can pull information from the collection.
    * */
    public CloseableHttpResponse makeCollectionInformationRequest(TAXIIServerSettings taxiiServerSettings,URL serviceURL) throws Exception{
        // Only 200 is accepted; any other status is logged with the server name and thrown as
        // ServerStatusException carrying the reason phrase.
        CloseableHttpResponse response =  makeRequest(taxiiServerSettings,serviceURL);
        if (response.getStatusLine().getStatusCode() == 200 ) {
            return response;
        }else if(response instanceof CloseableHttpResponse){
            LOGGER.log(Level.SEVERE, "Collection, Status response received for: {0}, {1}",new Object[] {taxiiServerSettings.serverName,((CloseableHttpResponse) response).getStatusLine().getReasonPhrase()});
            throw new ServerStatusException(((CloseableHttpResponse) response).getStatusLine().getReasonPhrase());
        }
        return null;
    }

    /*
    * Polling for TAXII 2.1 should return only indicators, so the match type indicator is included in the serviceURL
    * */
    public CloseableHttpResponse makePollRequest(TAXIIServerSettings taxiiServerSettings,URL serviceURL) throws Exception{
        // Exact class comparison, not instanceof, so only TAXII21RequestUtil itself gets the
        // filter; the leading ampersand assumes the URL already has a query string, such as the
        // ?added_after= built in processCollectionInformationResponse.
        if (this.getClass() == TAXII21RequestUtil.class){
            serviceURL = new URL(serviceURL+"&match[type]=indicator");
        }
        CloseableHttpResponse response =  makeRequest(taxiiServerSettings,serviceURL);
        // 404 is handed back like 200 and 206 instead of raising, leaving the caller to deal with
        // the not-found reply.
        if (response.getStatusLine().getStatusCode()==200 || response.getStatusLine().getStatusCode()==206 || response.getStatusLine().getStatusCode() == 404) {
            return response;
        }else if(response instanceof CloseableHttpResponse){
            LOGGER.log(Level.SEVERE, "Poll, Status response received for: {0}, {1}",new Object[] {taxiiServerSettings.serverName,((CloseableHttpResponse) response).getStatusLine().getReasonPhrase()});
            throw new ServerStatusException(((CloseableHttpResponse) response).getStatusLine().getReasonPhrase());
        }
        return null;
    }
}
