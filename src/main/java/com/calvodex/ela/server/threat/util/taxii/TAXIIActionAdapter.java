/*
 * Routes each TAXII operation (connection test, discovery, collection information, polling) to the
 * TAXII 1, 2.0 or 2.1 helper classes, chosen by the settings' taxiiType. Discovery and collection
 * calls send a request through a request helper and pass the raw response straight to the matching
 * response processor. pollSTIXServer turns millisecond bounds into XML calendars. For TAXII 1 it
 * pages with poll fulfillment requests; for 2.x it follows the server's next tokens. It reports
 * whether the thread was interrupted and the computed window end in a JSON object. The 2.x helpers
 * are reached through getTAXII2RequestUtil and getTAXII2ResponseUtil.
 */
package com.calvodex.ela.server.threat.util.taxii;

import com.calvodex.ela.server.threat.config.taxii.TAXIIServerSettings;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.taxii.ServerStatusException;
import com.calvodex.ela.server.threat.util.taxii1.TAXIIRequestUtil;
import com.calvodex.ela.server.threat.util.taxii1.TAXIIResponseUtil;
import com.calvodex.ela.server.threat.util.taxii2.TAXII21RequestUtil;
import com.calvodex.ela.server.threat.util.taxii2.TAXII21ResponseUtil;
import com.calvodex.ela.server.threat.util.taxii2.TAXII2RequestUtil;
import com.calvodex.ela.server.threat.util.taxii2.TAXII2ResponseUtil;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mitre.taxii.messages.xml11.PollResponse;

public class TAXIIActionAdapter {

    private static final Logger LOGGER = Logger.getLogger(TAXIIActionAdapter.class.getName());

    /**
     * TAXII 1 uses url as given. For 2.x the text after the first "--" in feedName is the
     * collection id, appended directly to url plus "/objects/": feedName "feed--abc" turns base
     * into base + "abc/objects/". No separator is inserted, so url must already end with a slash.
     * A 2.x feed name without "--" throws ArrayIndexOutOfBoundsException from the split index.
     * Unmatched types return null.
     */
    public static URL buildURL (final String feedName, String url, final float taxiiType) throws MalformedURLException {
        switch (ThreatConstants.TAXIIType.valueOf(taxiiType)) {
            case TAXII1:
                return new URL(url);

            case TAXII2_0:
            case TAXII2_1:
                final String collection_id = feedName.split("--")[1];
                url = url + collection_id + "/objects/";
                return new URL(url);

            default:
                return null;
        }
    }

    /**
     * The current instant is converted before calendar.add mutates the same Calendar, so the two
     * values differ by one day of year. normalize() moves both to UTC. The cast requires
     * Calendar.getInstance() to return a GregorianCalendar for the default locale; otherwise it
     * throws ClassCastException.
     */
    public static JSONObject getCurrentCalender() throws DatatypeConfigurationException {
        final JSONObject calendarObject = new JSONObject();

        final DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
        final Calendar calendar = Calendar.getInstance();
        final XMLGregorianCalendar currentXmlGregorianCalendar = datatypeFactory.newXMLGregorianCalendar((GregorianCalendar) calendar).normalize();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        final XMLGregorianCalendar previousDayXmlGreGorianCalender = datatypeFactory.newXMLGregorianCalendar((GregorianCalendar) calendar).normalize();

        calendarObject.put("currentDay", currentXmlGregorianCalendar);
        calendarObject.put("previousDay", previousDayXmlGreGorianCalender);

        return calendarObject;
    }

    /**
     * Only a discovery request is sent and its result is discarded, so success means no exception
     * was thrown. A taxiiType matching no case does nothing.
     */
    public static void testConnection(final TAXIIServerSettings taxiiServerSettings) throws Exception {
        switch (taxiiServerSettings.taxiiType) {
            case TAXII1:
                TAXIIRequestUtil.makeDiscoveryRequest(taxiiServerSettings);
                break;

            case TAXII2_0:
                TAXII2RequestUtil.getInstance().makeDiscoveryRequest(taxiiServerSettings);
                break;

            case TAXII2_1:
                TAXII21RequestUtil.getInstance().makeDiscoveryRequest(taxiiServerSettings);
                break;
        }
    }

    /**
     * Returns null when taxiiType matches no case. For 2.x, a null request result becomes a
     * NullPointerException before processing. Both 2.x versions hand the response to
     * TAXII2ResponseUtil's processDiscoveryResponse.
     */
    public static JSONArray getDiscoveryResponse (final TAXIIServerSettings taxiiServerSettings) throws Exception {
        JSONArray response = null;
        switch (taxiiServerSettings.taxiiType) {

            case TAXII1:
                response = TAXIIResponseUtil.processDiscoveryResponse(TAXIIRequestUtil.makeDiscoveryRequest(taxiiServerSettings));
                break;

            case TAXII2_0:
                response = TAXII2ResponseUtil.processDiscoveryResponse(taxiiServerSettings, Objects.requireNonNull(TAXII2RequestUtil.getInstance().makeDiscoveryRequest(taxiiServerSettings)));
                break;

            case TAXII2_1:
                response = TAXII2ResponseUtil.processDiscoveryResponse(taxiiServerSettings, Objects.requireNonNull(TAXII21RequestUtil.getInstance().makeDiscoveryRequest(taxiiServerSettings)));
                break;
        }
        return response;
    }

    /**
     * serviceURL is the collection endpoint. The 2.x processors receive it again alongside the
     * response, while the TAXII 1 processor receives the server id instead. Unmatched types return
     * null.
     */
    public static JSONArray getCollectionInformationResponse (final TAXIIServerSettings taxiiServerSettings, final URL serviceURL) throws Exception {
        JSONArray response = null;
        switch (taxiiServerSettings.taxiiType) {

            case TAXII1:
                response = TAXIIResponseUtil.processCollectionInformationResponse(taxiiServerSettings, taxiiServerSettings.serverId, TAXIIRequestUtil.makeCollectionInformationRequest(taxiiServerSettings, serviceURL));
                break;

            case TAXII2_0:
                response = TAXII2ResponseUtil.processCollectionInformationResponse(taxiiServerSettings, Objects.requireNonNull(TAXII2RequestUtil.getInstance().makeCollectionInformationRequest(taxiiServerSettings, serviceURL)), serviceURL);
                break;

            case TAXII2_1:
                response = TAXII2ResponseUtil.processCollectionInformationResponse(taxiiServerSettings, Objects.requireNonNull(TAXII21RequestUtil.getInstance().makeCollectionInformationRequest(taxiiServerSettings, serviceURL)), serviceURL);
                break;
        }
        return response;
    }

    /**
     * beginMillis and endMillis are unboxed, so null for either throws NullPointerException. The
     * end calendar starts as a clone of the begin calendar so that adding to it never shifts the
     * begin value.
     */
    public static JSONObject pollSTIXServer (final TAXIIServerSettings taxiiServerSettings, final URL serviceURL, final String feedName, final Long beginMillis, final Long endMillis, final long pollUntilMillis) throws Exception {
        final JSONObject pollObject = new JSONObject();
        boolean isActionInterrupted = false;

        final GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(beginMillis);
        final DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
        XMLGregorianCalendar beginXmlGregorianCalendar = datatypeFactory.newXMLGregorianCalendar(gregorianCalendar).normalize();
        XMLGregorianCalendar endXmlGregorianCalendar = (XMLGregorianCalendar) beginXmlGregorianCalendar.clone();


        switch (taxiiServerSettings.taxiiType) {
            case TAXII1:
                // The TAXII 1 window is begin plus one day. If pollUntilMillis is earlier than
                // endMillis, the end is replaced outright by pollUntilMillis, left unnormalized.
                // Example: begin at day D 00:00 gives end D+1 00:00 unless pollUntilMillis is
                // sooner.
                endXmlGregorianCalendar.add(datatypeFactory.newDuration(true, 0, 0, 1, 0, 0, 0));
                if (pollUntilMillis < endMillis) {
                    final GregorianCalendar gregorianCalendar1 = new GregorianCalendar();
                    gregorianCalendar1.setTimeInMillis(pollUntilMillis);
                    endXmlGregorianCalendar = datatypeFactory.newXMLGregorianCalendar(gregorianCalendar1);
                }

                PollResponse pollResponse = TAXIIRequestUtil.makePollRequest(taxiiServerSettings, serviceURL, feedName, beginXmlGregorianCalendar, endXmlGregorianCalendar);
                // Thread.interrupted() clears the interrupt flag. The interruption is only
                // recorded for the caller; polling continues regardless.
                if (Thread.interrupted()) {
                    LOGGER.log(Level.SEVERE, "PollAction interrupted while making poll request");
                    isActionInterrupted = true;
                }

                if (pollResponse != null) {
                    TAXIIResponseUtil.processPollResponse(taxiiServerSettings.serverId, pollResponse);
                }

                // Paging: each fulfillment asks for the previous part number plus one under the
                // same result id, so part 1 leads to part 2, until isMore is false.
                while (pollResponse != null && pollResponse.isMore()) {
                    if (Thread.interrupted()) {
                        LOGGER.log(Level.SEVERE, "PollAction interrupted while processing poll response");
                        isActionInterrupted = true;
                    }

                    pollResponse = TAXIIRequestUtil.makePollFulfillmentRequest(taxiiServerSettings, serviceURL, feedName, pollResponse.getResultPartNumber().add(BigInteger.ONE), pollResponse.getResultId());
                    if (Thread.interrupted()) {
                        LOGGER.log(Level.SEVERE, "PollAction interrupted while making pollFulfillment request");
                        isActionInterrupted = true;
                    }
                    TAXIIResponseUtil.processPollResponse(taxiiServerSettings.serverId, pollResponse);
                }
                break;

            case TAXII2_0:
            case TAXII2_1:
                // The timestamp is written in its XML lexical form. url keeps only added_after, so
                // each next token replaces the previous one instead of accumulating: url&next=abc,
                // then url&next=def.
                URL url = new URL(serviceURL.toString() + "?added_after=" + beginXmlGregorianCalendar);
                URL pollUrl = url;

                TAXII2RequestUtil taxii2RequestUtil;
                TAXII2ResponseUtil taxii2ResponseUtil;
                CloseableHttpResponse pollTAXII2Response;

                boolean more = false;

                // A do-while guarantees at least one request. It repeats while the last processed
                // response yielded a next token.
                do {

                    taxii2RequestUtil = getTAXII2RequestUtil(taxiiServerSettings);
                    pollTAXII2Response = Objects.requireNonNull(taxii2RequestUtil).makePollRequest(taxiiServerSettings, pollUrl);
                    if (Thread.interrupted()) {
                        LOGGER.log(Level.SEVERE, "PollAction interrupted while making poll request");
                        isActionInterrupted = true;
                    }

                    // On 404, availability is checked against the base serviceURL. If unavailable,
                    // the reason phrase is logged and thrown as ServerStatusException. Otherwise
                    // more keeps its previous value.
                    if (pollTAXII2Response.getStatusLine().getStatusCode() == 404) {
                        final boolean isServiceAvailable = Objects.requireNonNull(getTAXII2RequestUtil(taxiiServerSettings)).checkServiceAvailability(taxiiServerSettings, String.valueOf(serviceURL));
                        if (!isServiceAvailable) {
                            LOGGER.log(Level.SEVERE, "{0}, is not available for polling : {1}", new Object[]{feedName, pollTAXII2Response.getStatusLine().getReasonPhrase()});
                            throw new ServerStatusException(pollTAXII2Response.getStatusLine().getReasonPhrase());
                        }
                        // Each iteration shifts the end by pollUntilMillis minus endMillis,
                        // negative when pollUntilMillis is earlier. Since the 2.x end starts at
                        // begin, a 60000 ms difference over two iterations yields begin plus two
                        // minutes.
                        endXmlGregorianCalendar.add(datatypeFactory.newDuration(pollUntilMillis - endMillis));
                    } else if (pollTAXII2Response != null) {
                        taxii2ResponseUtil = getTAXII2ResponseUtil(taxiiServerSettings);
                        // processPollResponse consumes the page and returns the next token, or
                        // null on the last page.
                        final String next = Objects.requireNonNull(taxii2ResponseUtil).processPollResponse(taxiiServerSettings.serverId, pollTAXII2Response);
                        endXmlGregorianCalendar.add(datatypeFactory.newDuration(pollUntilMillis - endMillis));

                        if (next != null) {
                            more = true;
                            pollUrl = new URL(url + "&next=" + next);
                        } else {
                            more = false;
                        }
                    }

                    if (Thread.interrupted()) {
                        LOGGER.log(Level.SEVERE, "PollAction interrupted while processing poll response");
                        isActionInterrupted = true;
                    }
                }
                while (more);

        }
        // The returned JSON holds "isActionInterrupted" and the final "endXmlGregorianCalendar".
        // For types matching no case, the end equals the begin value.
        pollObject.put("isActionInterrupted", isActionInterrupted);
        pollObject.put("endXmlGregorianCalendar", endXmlGregorianCalendar);
        return pollObject;
    }

    /**
     * Returns the version's singleton, typed as the 2.0 class, so TAXII21RequestUtil must extend
     * TAXII2RequestUtil. TAXII 1 yields null, which callers reject via Objects.requireNonNull.
     */
    public static TAXII2RequestUtil getTAXII2RequestUtil (final TAXIIServerSettings taxiiServerSettings) {
        switch (taxiiServerSettings.taxiiType) {
            case TAXII2_0:
                return TAXII2RequestUtil.getInstance();

            case TAXII2_1:
                return TAXII21RequestUtil.getInstance();

            default:
                return null;
        }
    }

    /**
     * Same dispatch for response processors: 2.0 and 2.1 singletons, null for any other type.
     */
    public static TAXII2ResponseUtil getTAXII2ResponseUtil (final TAXIIServerSettings taxiiServerSettings) {
        switch (taxiiServerSettings.taxiiType) {
            case TAXII2_0:
                return TAXII2ResponseUtil.getInstance();

            case TAXII2_1:
                return TAXII21ResponseUtil.getInstance();

            default:
                return null;
        }
    }
}
