/*
 * Turns TAXII 2 responses into data for the caller. Discovery bodies become service rows pointing
 * at each API root's collections/ URL. Collection bodies become DATA_FEED rows for readable,
 * reachable collections, each linked to a stored ThreatServices id. Poll bodies are streamed so
 * indicator objects go straight to STIX2Processor while the next pagination value is returned.
 * Discovery and collection parsing are static and read the whole body through processSTIXResponse;
 * poll parsing is an instance method. All of them call back into the request utility chosen by
 * TAXIIActionAdapter to probe URLs.
 */
package com.calvodex.ela.server.threat.util.taxii2;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.threat.config.taxii.TAXIIServerSettings;
import com.calvodex.ela.server.threat.util.taxii.STIX2Processor;
import com.calvodex.ela.server.threat.util.taxii.TAXIIActionAdapter;
import com.calvodex.ela.server.threat.util.taxii.TAXIIServerUtils;
import com.zoho.za.dae.database.DBManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.stream.JsonParser;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class TAXII2ResponseUtil
{
    private static final Logger LOGGER = Logger.getLogger(TAXII2ResponseUtil.class.getName());

    protected TAXII2ResponseUtil()
    {
    }

    public static TAXII2ResponseUtil getInstance()
    {
        return SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper
    {
        private static final TAXII2ResponseUtil INSTANCE = new TAXII2ResponseUtil();
    }

    /**
     * Adding each data collection as object to the JSON array
     */
    public static JSONArray processDiscoveryResponse(TAXIIServerSettings taxiiServerSettings,CloseableHttpResponse discoveryResponse) throws Exception {
        // Reads the whole body as one JSON object. With an api_roots array, each root becomes a
        // row; without one, a body carrying versions or max_content_length is treated as an API
        // root itself. A null entity, or a body with neither shape, gives an empty array.
        JSONArray serviceRows = new JSONArray();
        if (discoveryResponse.getEntity()!=null) {
            //JSONObject Creation for discoveryResponse String
            JSONObject responseContent = new JSONObject(processSTIXResponse(discoveryResponse));
            JSONArray apiRoots = responseContent.optJSONArray("api_roots");
            if (apiRoots != null) {
                for (int i = 0; i < apiRoots.length(); i++) {
                    JSONObject instances = new JSONObject();
                    // Each root is made to end in a slash, so a root api1 becomes api1/ and its
                    // row URL api1/collections/. The probe throws NullPointerException through
                    // requireNonNull if TAXIIActionAdapter yields no request utility for these
                    // settings.
                    String apiRoot = apiRoots.optString(i);
                    // check if apiRoot ends with /
                    apiRoot = apiRoot.endsWith("/")?apiRoot:apiRoot+"/";
                    //calling for checkAvailability and adding URl to the JSONObject
                    String isAvailable = String.valueOf(Objects.requireNonNull(TAXIIActionAdapter
                                                        .getTAXII2RequestUtil(taxiiServerSettings)).checkServiceAvailability(taxiiServerSettings, apiRoot));
                    instances.put("URL", apiRoot + "collections/");
                    instances.put("TYPE_ENUM", TAXIIServerUtils.getServiceTypeCollectionManagementEnumValue()); // Collection Management Service
                    instances.put("IS_AVAILABLE", isAvailable);
                    serviceRows.put(instances);
                }
            } else if (responseContent.has("versions") || responseContent.has("max_content_length")) {
                JSONObject instances = new JSONObject();
                // The configured URL text is used as it stands; unlike the api_roots branch no
                // slash is added, so collections/ joins cleanly only when the URL already ends
                // with one.
                String apiRoot = String.valueOf(taxiiServerSettings.serverURL);
                String isAvailable = String.valueOf(Objects.requireNonNull(TAXIIActionAdapter
                                                    .getTAXII2RequestUtil(taxiiServerSettings)).checkServiceAvailability(taxiiServerSettings, apiRoot));
                //calling for checkAvailability and adding URl to the JSONObject
                instances.put("URL", apiRoot + "collections/");
                instances.put("TYPE_ENUM", TAXIIServerUtils.getServiceTypeCollectionManagementEnumValue()); // Collection Management Service
                instances.put("IS_AVAILABLE", isAvailable);
                serviceRows.put(instances);
            }
        }

        //Returns the result as JSONArray
        return serviceRows;
    }

    /**
     * Processing the response
     * Content type : JSON
     * */
    public static JSONArray processCollectionInformationResponse(TAXIIServerSettings taxiiServerSettings,CloseableHttpResponse collectionInformationResponse, URL serviceURL)
    {
        // Only collections whose can_read text is true are probed, and only reachable ones become
        // rows. Any exception in the loop, including a database failure, is logged and ends
        // processing, and the rows built so far are returned.
        JSONArray collectionRecordTypes = new JSONArray();
        if (collectionInformationResponse.getEntity()!=null) {
            JSONObject responseContent = new JSONObject(processSTIXResponse(collectionInformationResponse));
            JSONArray collections = responseContent.optJSONArray("collections");
            if(collections!=null)
            {
                try{
                    //Getting CurrentDateTime to poll from previous day to current
                    String added_after = TAXIIActionAdapter.getCurrentCalender().optString("previousDay");
                    for(int i=0;i<collections.length();i++) {
                        JSONObject collection = collections.optJSONObject(i);
                        if (collection.optString("can_read").equals("true")) {
                            String id = collection.optString("id");
                            // serviceURL is joined directly to the id, so it is expected to end
                            // with a slash, as the collections/ URLs from processDiscoveryResponse
                            // do.
                            String collectionUrl = serviceURL + id + "/objects/?added_after=" + added_after;
                            boolean isAvailable = Objects.requireNonNull(TAXIIActionAdapter.getTAXII2RequestUtil(taxiiServerSettings)).checkServiceAvailability(taxiiServerSettings, collectionUrl);
                            if(isAvailable){
                                JSONObject instances = new JSONObject();
                                //adding collection ID,Description,Name(Title and collectionID) as a JSON object
                                String title = collection.optString("title");
                                // Keeps the title and id within 98 characters before the --
                                // separator: a 90-character title with a 20-character id is cut to
                                // substring(0, 75) plus ..., 78 characters.
                                title = title.length()+id.length()<=98?title:title.substring(0, 98 - id.length() - 3) + "..."; //98 is our title length than title will be minimised
                                String description = collection.optString("description");
                                // Descriptions of 100 or more characters keep the first 100 and
                                // gain ..., so an exactly 100-character description grows to 103.
                                description = description.length()<100?description:description.substring(0, 100)+"...";
                                instances.put("ID",id);
                                instances.put("DESCRIPTION",description);
                                instances.put("TYPE","DATA_FEED"); // Threat data Service
                                instances.put("NAME",title+"--"+id);
                                // Thread.interrupted also clears the interrupt flag; the
                                // interruption is only logged here and the loop goes on.
                                if (Thread.interrupted()) {
                                    LOGGER.log(Level.SEVERE, "Collection Response processing interrupted.");
                                }
                                Persistence persistence = DBManager.getPersistence();
                                // Loads all ThreatServices rows for this server and picks the one
                                // whose URL equals serviceURL, so POLLING_SERVICES holds that
                                // SERVICE_ID, or stays empty when no row matches.
                                Criteria criteria = new Criteria(Column.getColumn("ThreatServices","SERVER_ID"),taxiiServerSettings.serverId,0);
                                DataObject dataObject = (persistence.get("ThreatServices",criteria));
                                JSONArray pollingServiceIds = new JSONArray();
                                Criteria addressCriteria = new Criteria(Column.getColumn("ThreatServices","URL"),serviceURL,0);
                                Row pollRow = (dataObject.getRow("ThreatServices",addressCriteria));
                                if(pollRow!=null) {
                                    pollingServiceIds.put((Object) pollRow.get("SERVICE_ID"));
                                }
                                instances.put("POLLING_SERVICES",pollingServiceIds);
                                collectionRecordTypes.put(instances);
                            }
                        }
                    }
                }
                catch (DataAccessException dataAccessException)
                {
                    LOGGER.log(Level.SEVERE, "DataAccessException while processing collectionInformationResponse : ",dataAccessException);
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception while processing collectionInformationResponse : ",e);
                }
            }
        }
        return collectionRecordTypes;
    }

    public String processPollResponse(Long serverId,CloseableHttpResponse pollResponse) {
        // Returns the next pagination value from the streamed body, or null when the entity is
        // null or no next key appears; indicators go to STIX2Processor as a side effect.
        String response=null;
        if (pollResponse.getEntity()!=null) {
            response = processSTIXResponse(pollResponse,serverId);
        }
        return response;
    }

    public static String processSTIXResponse(CloseableHttpResponse response) {

        String responseData = null;
        // Lines are appended without separators, so line breaks vanish, which does not affect
        // JSON. The reader is closed by try-with-resources, and on IOException the error is logged
        // and null is returned.
        try(BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
            StringBuilder response2 = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine())!=null)
            {
                response2.append(inputLine);
            }
            responseData = response2.toString();
        }catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "IOException in processSTIXResponse: ",e);
        }
        return responseData;
    }

    /*
     * Streams the poll response, passes each indicator object to the STIX processor
     * and returns the "next" pagination value if present.
     */
    private static String processSTIXResponse(CloseableHttpResponse response, Long serverId) {
        String next = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent())))
        {
            JsonParser parser = Json.createParser(in);
            JsonParser.Event event;
            // Tokens before the first array are skipped except a next key, whose value is read as
            // a string; if no array ever starts, parser.next throws once input ends and the
            // generic catch logs it.
            if(parser.hasNext())
            {
                event = parser.next();
                while (event != JsonParser.Event.START_ARRAY){
                    event = parser.next();
                    if(event == JsonParser.Event.KEY_NAME && parser.getString().equals("next")) {
                        event = parser.next();
                        next = parser.getString();
                    }

                }
                // After the array starts, a next key seen later is also captured, and the event
                // after its value is read so the object check below sees it.
                while(parser.hasNext())
                {
                    event = parser.next();
                    if(event == JsonParser.Event.KEY_NAME && parser.getString().equals("next")){
                        event = parser.next();
                        next = parser.getString();
                        event = parser.next();
                    }
                    // Only string-valued members are copied into the rebuilt object, and the first
                    // END_OBJECT event ends the rebuild.
                    if (event == JsonParser.Event.START_OBJECT){
                        JSONObject object = new JSONObject();
                        String type;
                        while (true)
                        {
                            event = parser.next();
                            if(event == JsonParser.Event.END_OBJECT){
                                type = object.optString("type");
                                // Only objects whose type is indicator reach STIX2Processor with
                                // the server id; other types are dropped after rebuilding.
                                if(type.equals("indicator"))
                                {
                                    STIX2Processor.processSTIXData(serverId,object);
                                }
                                break;
                            }
                            if(event == JsonParser.Event.KEY_NAME){
                                String parserString = parser.getString();
                                event = parser.next();
                                if( event == JsonParser.Event.VALUE_STRING){
                                    String parserNext = parser.getString();
                                    object.put(parserString,parserNext);
                                }
                            }
                        }
                    }
                }
            }
            // This close runs only on the normal path; the reader beneath it is closed by
            // try-with-resources either way.
            parser.close();
        }catch(IOException e)
        {
            LOGGER.log(Level.SEVERE, "IOException in processSTIXResponse: ",e);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "JSON operation exception :",e);
        }
        // next stays null when no next key was seen, or when parsing failed before reaching one.
        return next;
    }
}
