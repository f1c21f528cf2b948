/*
 * Turns TAXII replies into JSON rows and hands polled content on for further processing. A
 * discovery reply becomes one row per advertised service. A collection reply becomes one row per
 * collection that answers a test poll, with its polling addresses mapped to SERVICE_ID values
 * stored for the server in ThreatServices. Each XML element in a poll reply's content blocks is
 * serialized and passed to STIX1Processor. validateResponse is the check TAXIIRequestUtil applies
 * to every reply. In the two JSON builders, null input gives an empty array and a failure on one
 * entry is logged and skips only that entry.
 */
package com.calvodex.ela.server.threat.util.taxii1;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.threat.config.taxii.TAXIIServerSettings;
import com.calvodex.ela.server.threat.util.taxii.DOMUtil;
import com.calvodex.ela.server.threat.util.taxii.STIX1Processor;
import com.calvodex.ela.server.threat.util.taxii.TAXIIActionAdapter;
import com.zoho.za.dae.database.DBManager;

import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mitre.taxii.messages.xml11.CollectionInformationResponse;
import org.mitre.taxii.messages.xml11.CollectionRecordType;
import org.mitre.taxii.messages.xml11.ContentBlock;
import org.mitre.taxii.messages.xml11.DiscoveryResponse;
import org.mitre.taxii.messages.xml11.PollResponse;
import org.mitre.taxii.messages.xml11.ServiceContactInfoType;
import org.mitre.taxii.messages.xml11.ServiceInstanceType;
import org.mitre.taxii.messages.xml11.TaxiiXmlFactory;
import org.w3c.dom.Element;

public class TAXIIResponseUtil {

    private static final Logger LOGGER = Logger.getLogger(TAXIIResponseUtil.class.getName());

    /**
     * A reply counts as valid only if it can be marshalled back to an XML string. Null, or any
     * exception while marshalling, gives false, and the exception is logged.
     */
    static boolean validateResponse(Object response) {
        if (response != null) {
            try {
                new TaxiiXmlFactory().createTaxiiXml().marshalToString(response, true);
                return true;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception: ", e);
                return false;
            }
        }
        return false;
    }

    public static JSONArray processDiscoveryResponse(DiscoveryResponse discoveryResponse) {
        JSONArray serviceRows = new JSONArray();
        if (discoveryResponse != null) {
            List<ServiceInstanceType> serviceInstanceTypes = discoveryResponse.getServiceInstances();
            for (ServiceInstanceType serviceInstanceType : serviceInstanceTypes) {
                JSONObject serviceRow = new JSONObject();
                // A JSONException drops only this service's row; the remaining services are still
                // added.
                try {
                    serviceRow.put("TYPE_ENUM", serviceInstanceType.getServiceType().value());
                    serviceRow.put("IS_AVAILABLE", serviceInstanceType.isAvailable());
                    serviceRow.put("URL", serviceInstanceType.getAddress());
                    serviceRows.put(serviceRow);
                } catch (JSONException e) {
                    LOGGER.log(Level.SEVERE, "Exception: ", e);
                }
            }
        }
        return serviceRows;
    }

    public static JSONArray processCollectionInformationResponse(TAXIIServerSettings taxiiServerSettings, Long serverId, CollectionInformationResponse collectionInformationResponse) {
        JSONArray collectionInformationRows = new JSONArray();
        if (collectionInformationResponse != null) {
            List<CollectionRecordType> collectionRecordTypes = collectionInformationResponse.getCollections();
            if (!collectionRecordTypes.isEmpty()) {
                for (CollectionRecordType collectionRecordType : collectionRecordTypes) {
                    JSONObject collectionInformationRow = new JSONObject();
                    try {
                        String collectionName = collectionRecordType.getCollectionName();
                        // Ends up holding the last polling service address, or null when the
                        // collection lists none. In that case the test poll falls back to the
                        // server's base URL.
                        URL url = null;
                        // Thread.interrupted() also clears the thread's interrupt flag; here the
                        // interrupt is only logged and this collection is still processed.
                        if (Thread.interrupted()) {
                            LOGGER.log(Level.SEVERE, "Collection Response processing interrupted.");
                        }
                        // The server's ThreatServices rows are read again for each collection and
                        // then matched in memory by URL.
                        Persistence persistence = DBManager.getPersistence();
                        Criteria criteria = new Criteria(Column.getColumn("ThreatServices", "SERVER_ID"), serverId, 0);
                        DataObject dataObject = persistence.get("ThreatServices", criteria);
                        List<ServiceContactInfoType> pollingServices = collectionRecordType.getPollingServices();
                        JSONArray pollingServiceIds = new JSONArray();
                        for (ServiceContactInfoType pollingService : pollingServices) {
                            // A malformed address throws MalformedURLException, which the outer
                            // catch logs, skipping the whole collection.
                            url = new URL(pollingService.getAddress());
                            Criteria addressCriteria = new Criteria(Column.getColumn("ThreatServices", "URL"), pollingService.getAddress(), 0);
                            Row pollRow = dataObject.getRow("ThreatServices", addressCriteria);
                            // Addresses with no stored row are left out, so POLLING_SERVICES can
                            // be shorter than the collection's polling list, or empty.
                            if (pollRow != null) {
                                pollingServiceIds.put(pollRow.get("SERVICE_ID"));
                            }
                        }
                        // The test poll spans from the previousDay value to the currentDay value.
                        // Because opt() is cast directly, a missing key gives null for that bound.
                        JSONObject calendarObject = TAXIIActionAdapter.getCurrentCalender();
                        XMLGregorianCalendar beginCalendar = (XMLGregorianCalendar) calendarObject.opt("previousDay");
                        XMLGregorianCalendar endCalendar = (XMLGregorianCalendar) calendarObject.opt("currentDay");
                        // A collection becomes a row only if it answers this poll with a
                        // PollResponse. A StatusMessage gives false and the collection is skipped,
                        // and a thrown error skips it through the catch below.
                        Boolean isAvailable  = TAXIIRequestUtil.checkFeedAvailability(taxiiServerSettings, url, collectionName,beginCalendar,endCalendar);
                        if(isAvailable) {
                            collectionInformationRow.put("NAME",collectionName);
                            collectionInformationRow.put("DESCRIPTION",collectionRecordType.getDescription());
                            collectionInformationRow.put("TYPE",collectionRecordType.getCollectionType().value());
                            collectionInformationRow.put("POLLING_SERVICES", pollingServiceIds);
                            collectionInformationRows.put(collectionInformationRow);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception: ", e);
                    }
                }
            }
        }
        return collectionInformationRows;
    }

    public static void processPollResponse(Long serverId, PollResponse pollResponse) {
        if (pollResponse != null) {
            List<ContentBlock> contentBlocks = pollResponse.getContentBlocks();
            // Only DOM Element entries are serialized and passed to STIX1Processor with the server
            // id; other content objects such as text are ignored. Nothing is caught here, so a
            // runtime failure stops processing of the remaining blocks.
            for (ContentBlock contentBlock : contentBlocks) {
                List<Object> contentObjectList = contentBlock.getContent().getContent();
                for (Object contentObject : contentObjectList) {
                    if (contentObject instanceof Element) {
                        String elementString = DOMUtil.serializeElement(contentObject);
                        STIX1Processor.processSTIXPackage(serverId, elementString);
                    }
                }
            }
        }
    }
}
