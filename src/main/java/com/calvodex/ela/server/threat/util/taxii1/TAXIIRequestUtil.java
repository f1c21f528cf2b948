/*
 * Sends TAXII XML messages to a server and sorts out the replies. Each public method builds one
 * request with a fresh message id and hands it to makeRequest. makeRequest resolves the target URL
 * (the given service URL, else the server's base URL) and gets a client from TAXIIUtils plus a
 * context that sends Basic auth preemptively. It then rejects null or unmarshalable replies. Most
 * callers then check the reply type: the expected response is returned, a StatusMessage is logged
 * and turned into a ServerStatusException, and any other type gives null.
 */
package com.calvodex.ela.server.threat.util.taxii1;

import com.calvodex.ela.server.threat.config.taxii.TAXIIServerSettings;
import com.calvodex.ela.server.threat.constants.taxii.ServerStatusException;
import com.calvodex.ela.server.threat.util.taxii.TAXIIUtils;

import java.math.BigInteger;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.http.HttpHost;
import org.apache.http.client.AuthCache;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.mitre.taxii.client.HttpClient;
import org.mitre.taxii.messages.xml11.CollectionInformationRequest;
import org.mitre.taxii.messages.xml11.CollectionInformationResponse;
import org.mitre.taxii.messages.xml11.DiscoveryRequest;
import org.mitre.taxii.messages.xml11.DiscoveryResponse;
import org.mitre.taxii.messages.xml11.MessageHelper;
import org.mitre.taxii.messages.xml11.ObjectFactory;
import org.mitre.taxii.messages.xml11.PollFulfillment;
import org.mitre.taxii.messages.xml11.PollRequest;
import org.mitre.taxii.messages.xml11.PollResponse;
import org.mitre.taxii.messages.xml11.StatusMessage;

public class TAXIIRequestUtil {

    /**
     * Shared by every request builder in this class; each call creates new message objects from
     * it.
     */
    private static final ObjectFactory OBJECT_FACTORY = new ObjectFactory();

    private static final Logger LOGGER = Logger.getLogger(TAXIIRequestUtil.class.getName());

    private static HttpClient getTaxiiClient(TAXIIServerSettings taxiiServerSettings, URL serviceURL) {
        HttpClient taxiiHttpClient;
        // Any failure while building the configured client, checked or runtime, falls back to the
        // library's no-argument client. That client receives none of the timeouts, proxy or
        // credentials set up in TAXIIUtils.
        try {
            taxiiHttpClient = new HttpClient(TAXIIUtils.getClosableHttpClient(taxiiServerSettings, serviceURL));
        } catch (Exception e) {
            // fall back to a default client
            LOGGER.log(Level.SEVERE, null, e);
            taxiiHttpClient = new HttpClient();
        }
        return taxiiHttpClient;
    }

    private static HttpClientContext getHttpClientContext(TAXIIServerSettings taxiiServerSettings, URL serviceURL) {

        URL providerUrl = serviceURL == null ? taxiiServerSettings.serverURL : serviceURL;
        HttpHost providerHost = new HttpHost(providerUrl.getHost(), providerUrl.getPort(), providerUrl.getProtocol());
        // Putting a BasicScheme in the auth cache for the provider host makes HttpClient send
        // Basic credentials on the first request instead of waiting for a 401 challenge. The
        // credentials themselves still come from the client's provider.
        AuthCache authCache = new BasicAuthCache();
        authCache.put(providerHost, new BasicScheme());
        HttpClientContext clientContext = HttpClientContext.create();
        clientContext.setAuthCache(authCache);

        return clientContext;
    }

    /**
     * Every call builds a new client and context, so no connections or auth state are shared
     * between requests. A null reply, or one that TAXIIResponseUtil cannot marshal back to XML,
     * raises a plain Exception instead of being returned.
     */
    private static Object makeRequest(TAXIIServerSettings taxiiServerSettings, URL serviceURL, Object request) throws Exception {
        URL providerUrl = serviceURL == null ? taxiiServerSettings.serverURL : serviceURL;
        // toURI() throws URISyntaxException for a URL that is not a valid URI, and that exception
        // propagates to the caller.
        Object response = getTaxiiClient(taxiiServerSettings, serviceURL).callTaxiiService(providerUrl.toURI(), request, getHttpClientContext(taxiiServerSettings, serviceURL));
        if (TAXIIResponseUtil.validateResponse(response)) {
            return response;
        }
        throw new Exception("Invalid response received");
    }

    public static DiscoveryResponse makeDiscoveryRequest(TAXIIServerSettings taxiiServerSettings) throws Exception {
        String messageId = MessageHelper.generateMessageId();
        DiscoveryRequest discoveryRequest
                = OBJECT_FACTORY.createDiscoveryRequest()
                .withMessageId(messageId);
        // Passing a null service URL means discovery always goes to the server's base URL.
        Object response = makeRequest(taxiiServerSettings, null, discoveryRequest);
        if (response instanceof DiscoveryResponse) {
            return (DiscoveryResponse) response;
        } else if (response instanceof StatusMessage) {
            LOGGER.log(Level.SEVERE, "Discovery, Status response received for: {0}, {1}", new Object[]{taxiiServerSettings.serverName, ((StatusMessage) response).getStatusType()});
            throw new ServerStatusException(((StatusMessage) response).getStatusType());
        }
        // Reached only for a valid reply that is neither a DiscoveryResponse nor a StatusMessage.
        return null;
    }

    /**
     * serviceURL may be null, in which case the server's base URL is queried.
     */
    public static CollectionInformationResponse makeCollectionInformationRequest(TAXIIServerSettings taxiiServerSettings, URL serviceURL) throws Exception {
        String messageId = MessageHelper.generateMessageId();
        CollectionInformationRequest collectionInformationRequest = OBJECT_FACTORY.createCollectionInformationRequest()
                .withMessageId(messageId);
        Object response = makeRequest(taxiiServerSettings, serviceURL, collectionInformationRequest);
        if (response instanceof CollectionInformationResponse) {
            return (CollectionInformationResponse) response;
        } else if (response instanceof StatusMessage) {
            LOGGER.log(Level.SEVERE, "Collection, Status response received for: {0}, {1}", new Object[]{taxiiServerSettings.serverName, ((StatusMessage) response).getStatusType()});
            throw new ServerStatusException(((StatusMessage) response).getStatusType());
        }
        return null;
    }

    /**
     * Sends the same poll as makePollRequest but only reports whether a PollResponse came back. A
     * StatusMessage or any other reply type gives false, while transport errors and invalid
     * replies still throw.
     */
    public static boolean checkFeedAvailability(TAXIIServerSettings taxiiServerSettings, URL serviceURL, String collectionName, XMLGregorianCalendar beginXmlGregorianCalendar, XMLGregorianCalendar endXmlGregorianCalendar) throws Exception {
        String messageId = MessageHelper.generateMessageId();

        // The time window excludes the begin instant and includes the end instant; the
        // PollParameters element is attached empty, with no options set.
        PollRequest request = OBJECT_FACTORY.createPollRequest()
                .withMessageId(messageId)
                .withCollectionName(collectionName)
                .withPollParameters(OBJECT_FACTORY.createPollParametersType())
                .withExclusiveBeginTimestamp(beginXmlGregorianCalendar)
                .withInclusiveEndTimestamp(endXmlGregorianCalendar);

        Object response = makeRequest(taxiiServerSettings, serviceURL, request);
        if (response instanceof PollResponse) {
            return true;
        } else {
            return false;
        }
    }

    public static PollResponse makePollRequest(TAXIIServerSettings taxiiServerSettings, URL serviceURL, String collectionName, XMLGregorianCalendar beginXmlGregorianCalendar, XMLGregorianCalendar endXmlGregorianCalendar) throws Exception {
        String messageId = MessageHelper.generateMessageId();

        PollRequest pollRequest = OBJECT_FACTORY.createPollRequest()
                .withMessageId(messageId)
                .withCollectionName(collectionName)
                .withPollParameters(OBJECT_FACTORY.createPollParametersType())
                .withExclusiveBeginTimestamp(beginXmlGregorianCalendar)
                .withInclusiveEndTimestamp(endXmlGregorianCalendar);

        // A null begin or end calendar is passed through unchanged; the builder is not checked for
        // missing bounds here.
        Object response = makeRequest(taxiiServerSettings, serviceURL, pollRequest);
        if (response instanceof PollResponse) {
            return (PollResponse) response;
        } else if (response instanceof StatusMessage) {
            LOGGER.log(Level.SEVERE, "Poll, Status response received for: {0}, {1}", new Object[]{taxiiServerSettings.serverName, ((StatusMessage) response).getStatusType()});
            throw new ServerStatusException(((StatusMessage) response).getStatusType());
        }
        // Reached only for a valid reply that is neither a PollResponse nor a StatusMessage.
        return null;
    }

    /**
     * Asks for one numbered part of a poll result that the server identified by resultId. The
     * reply is handled as in makePollRequest: a PollResponse is returned, a StatusMessage throws,
     * and other types give null.
     */
    public static PollResponse makePollFulfillmentRequest(TAXIIServerSettings taxiiServerSettings, URL serviceURL, String collectionName, BigInteger requiredResultPartNumber, String resultId) throws Exception {
        String messageId = MessageHelper.generateMessageId();
        PollFulfillment pollFulfillment
                = OBJECT_FACTORY.createPollFulfillment()
                .withMessageId(messageId)
                .withCollectionName(collectionName)
                .withResultId(resultId)
                .withResultPartNumber(requiredResultPartNumber);
        Object response = makeRequest(taxiiServerSettings, serviceURL, pollFulfillment);
        if (response instanceof PollResponse) {
            return (PollResponse) response;
        } else if (response instanceof StatusMessage) {
            LOGGER.log(Level.SEVERE, "Poll, Status response received for: {0}, {1}", new Object[]{taxiiServerSettings.serverName, ((StatusMessage) response).getStatusType()});
            throw new ServerStatusException(((StatusMessage) response).getStatusType());
        }
        return null;
    }
}
