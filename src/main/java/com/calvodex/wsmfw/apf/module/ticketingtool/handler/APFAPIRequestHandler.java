/*
 * Fills an APFActionInput's four value maps (properties, query params, headers, URL params) from
 * pagination settings or from prepared property groups. It also creates event callbacks by class
 * name, reads and writes request statuses in the APFEventActionRequest table, and expands one
 * config map into a per-id list under the BULK key. The type codes 1000, 2000, 3000 and 4000
 * select property, query, header and URL param in both setActionPagination and setActionProps. The
 * group keys that setActionProps writes are the same keys setActionInputProps dispatches on. The
 * database methods catch and log every exception without rethrowing, so callers never get an
 * exception back.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.module.ticketingtool.APFAPIConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAPIRequestHandler {

    public static final Logger LOGGER = Logger.getLogger(APFAPIRequestHandler.class.getName());

    /**
     * Key under which processForPayload returns its list of per-id maps.
     */
    private static final String BULK = "BULK";

    /**
     * For each entry in initialPageDetails, writes a value under that entry's ATTRIBUTE_NAME into
     * the map chosen by its TYPE. On the first page (nextPageDetails empty) the value is
     * INITIAL_VALUE. Otherwise it is the EXECUTION_VALUE of the entry at the same index, or 0 when
     * that entry or key is missing. Example: TYPE 2000, ATTRIBUTE_NAME page, INITIAL_VALUE 1 and
     * an empty next array put page="1" into the query params.
     */
    public static void setActionPagination(APFActionInput actionInput, JSONArray nextPageDetails, JSONArray initialPageDetails) {
        for (int i = 0; i < initialPageDetails.length(); i++) {
            JSONObject executedProperties = nextPageDetails.optJSONObject(i, new JSONObject());
            JSONObject initialProperties = initialPageDetails.getJSONObject(i);
            // The two arrays are matched by index, so nextPageDetails must keep the order of
            // initialPageDetails, and a shorter next array yields 0 for the missing positions.
            // getLong throws JSONException if INITIAL_VALUE is absent on the first page.
            Long value = (nextPageDetails.length() == 0)?initialProperties.getLong(APFAPIConstants.PageDetails.INITIAL_VALUE):executedProperties.optLong(APFAPIConstants.PageDetails.EXECUTION_VALUE, 0L);
            // An unknown TYPE matches no case and the entry is skipped. getLong throws
            // JSONException when TYPE is missing or not numeric.
            switch ((int)initialProperties.getLong(APFAPIConstants.PageDetails.TYPE)) {
                case 1000:
                    // A null map is replaced with a new one and set back, while an existing map
                    // keeps its entries and gains this one. Values are always stored as strings.
                    HashMap<Object, Object> properties = actionInput.getProperties() == null ? new HashMap<>() : actionInput.getProperties();
                    properties.put(initialProperties.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME), value.toString());
                    actionInput.setProperties(properties);
                    break;
                case 2000:
                    HashMap<Object, Object> queryParams = actionInput.getParamValues() == null ? new HashMap<>() : actionInput.getParamValues();
                    queryParams.put(initialProperties.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME), value.toString());
                    actionInput.setParamValues(queryParams);
                    break;
                case 3000:
                    HashMap<Object, Object> headers = actionInput.getHeaderValues() == null ? new HashMap<>() : actionInput.getHeaderValues();
                    headers.put(initialProperties.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME), value.toString());
                    actionInput.setHeaderValues(headers);
                    break;
                case 4000:
                    HashMap<Object, Object> urlParams = actionInput.getURLValues() == null ? new HashMap<>() : actionInput.getURLValues();
                    urlParams.put(initialProperties.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME), value.toString());
                    actionInput.setURLValues(urlParams);
                    break;
            }
        }
    }

    /**
     * Each recognised key replaces the whole matching map on the action input instead of merging
     * into it, and unknown keys are ignored. A value that is not a HashMap throws
     * ClassCastException.
     */
    public static void setActionInputProps(APFActionInput actionInput, HashMap<String, Object> actionPropertyInputs) {
        Set<String> inputKeys = actionPropertyInputs.keySet();
        for (String inputKey : inputKeys) {
            switch (inputKey) {
                case APFAPIConstants.APIProps.PROPERTY:
                    actionInput.setProperties((HashMap) actionPropertyInputs.get(inputKey));
                    break;
                case APFAPIConstants.APIProps.HEADER:
                    actionInput.setHeaderValues((HashMap) actionPropertyInputs.get(inputKey));
                    break;
                case APFAPIConstants.APIProps.QUERY:
                    actionInput.setParamValues((HashMap) actionPropertyInputs.get(inputKey));
                    break;
                case APFAPIConstants.APIProps.URL_PARAM:
                    actionInput.setURLValues((HashMap) actionPropertyInputs.get(inputKey));
                    break;
            }
        }
    }

    /**
     * Copies one field into the group chosen by actionProps TYPE, creating the group on first use,
     * and returns the same properties map it was given. The value is taken from fields under
     * ATTRIBUTE_NAME, and fields.get throws JSONException if it is missing. Example: TYPE 3000
     * with ATTRIBUTE_NAME Authorization copies fields' Authorization value into properties' HEADER
     * group.
     */
    public static HashMap<String, Object> setActionProps(HashMap<String, Object> properties, JSONObject actionProps, JSONObject fields){
        switch ((int)actionProps.getLong(APFAPIConstants.PageDetails.TYPE)){
            case 1000 :
                // An existing group must be a HashMap or the cast fails. ATTRIBUTE_NAME must be a
                // String because of the cast on the next line.
                HashMap<Object, Object> propertyProps = properties.containsKey("PROPERTY") ? (HashMap<Object, Object>)properties.get("PROPERTY") : new HashMap<>();
                propertyProps.put(actionProps.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME), fields.get((String) actionProps.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME)));
                properties.put("PROPERTY", propertyProps);
                break;
            case 2000:
                HashMap<Object, Object> propertyQuery = properties.containsKey("QUERY") ? (HashMap<Object, Object>)properties.get("QUERY") : new HashMap<>();
                propertyQuery.put(actionProps.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME), fields.get((String) actionProps.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME)));
                properties.put("QUERY", propertyQuery);
                break;
            case 3000:
                HashMap<Object, Object> propertyHeader = properties.containsKey("HEADER") ? (HashMap<Object, Object>)properties.get("HEADER") : new HashMap<>();
                propertyHeader.put(actionProps.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME), fields.get((String) actionProps.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME)));
                properties.put("HEADER", propertyHeader);
                break;
            case 4000:
                HashMap<Object, Object> propertyURLParam = properties.containsKey("URL_PARAM") ? (HashMap<Object, Object>)properties.get("URL_PARAM") : new HashMap<>();
                propertyURLParam.put(actionProps.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME), fields.get((String) actionProps.get(APFAPIConstants.PageDetails.ATTRIBUTE_NAME)));
                properties.put("URL_PARAM", propertyURLParam);
                break;
        }
        return properties;
    }
    /**
     * Loads the class by its fully qualified name, creates it with its no-argument constructor and
     * calls onInit with refId and isEvent. If loading or construction fails, the method logs and
     * returns null. If only onInit throws, the created instance is still returned.
     */
    public static APFEventActionCallbackInterface getEventCallbackInstance(Object refId, boolean isEvent, String callBack){
        APFEventActionCallbackInterface callBackImpl = null;
        try {
            callBackImpl = (APFEventActionCallbackInterface)Class.forName(callBack).newInstance();
            callBackImpl.onInit(refId, isEvent);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while initializing the call back for communication :: " + e.getMessage(), e);
        }
        return callBackImpl;
    }

    /**
     * Builds one APFEventActionRequest row per id, all with the same status, and hands them to
     * persistence in a single add call. Any error is logged and the method returns normally.
     */
    public static void updateAllRequest(List<String> requestIds, Long status){
        try{
            DataObject processReqDO = (DataObject) CommonUtil.getPersistence().constructDataObject();
            for(String requestId : requestIds){
                Row requestRow = new Row("APFEventActionRequest");
                requestRow.set("REQUEST_ID", requestId);
                requestRow.set("REQUEST_STATUS", status);
                processReqDO.addRow(requestRow);
            }
            CommonUtil.getPersistence().add(processReqDO);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception Occurred while updating request status :: " + e.getMessage(), e);
        }
    }

    /**
     * Map keys are request ids and values are new statuses. Matching rows are fetched with one IN
     * query, each row's status is set from the map, and all rows are written back in one update.
     * Keys must equal the stored REQUEST_ID values, type included, or the lookup finds nothing and
     * the status becomes null.
     */
    public static void updateAllRequestResponse(HashMap<Object, Object> requestResponse){
        try{
            Set<Object> requestIds = requestResponse.keySet();
            Criteria reqCrit = new Criteria(Column.getColumn("APFEventActionRequest", "REQUEST_ID"), requestIds.toArray(), QueryConstants.IN);
            DataObject requestDO = CommonUtil.getPersistence().get("APFEventActionRequest", reqCrit);
            Iterator<Row> requestRows = requestDO.getRows("APFEventActionRequest");
            while (requestRows.hasNext()){
                Row requestRow = requestRows.next();
                requestRow.set("REQUEST_STATUS", requestResponse.get(requestRow.get("REQUEST_ID")));
                requestDO.updateRow(requestRow);
            }
            CommonUtil.getPersistence().update(requestDO);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception Occurred while updating request response status :: " + e.getMessage(), e);
        }
    }

    /**
     * Maps REQUEST_ID to REQUEST_STATUS for the ids found. Ids with no row are absent, and after
     * an error the map holds only what was read before it.
     */
    public static HashMap<Object, Object> getResponseStatusForRequest(List<Long> requestIds){
        HashMap<Object, Object> response = new HashMap<>();
        try{
            Iterator<Row> requestRows = DBUtil.getRows("APFEventActionRequest", new Criteria(Column.getColumn("APFEventActionRequest", "REQUEST_ID"), requestIds.toArray(), QueryConstants.IN));
            while (requestRows.hasNext()){
                Row requestRow = requestRows.next();
                response.put(requestRow.get("REQUEST_ID"), requestRow.get("REQUEST_STATUS"));
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the response status for the requests :: " + e.getMessage(), e);
        }
        return response;
    }


    /**
     * Passes null data, so no REQUEST_DATA key is added. Its name differs from processForPayload
     * only in letter case.
     */
    public static HashMap<Object, Object> processForPayLoad(HashMap<Object, Object> ticketConfigDetails, ArrayList<String> uniqueIds) {
      return processForPayload(ticketConfigDetails,uniqueIds,null);
    }
    /**
     * Gives each unique id its own copy of configDetails, plus UNIQUE_IDENTIFIER and, when data is
     * given, REQUEST_DATA taken from data under that id. Example: ids [a, b] with config {X=1}
     * give {BULK=[{X=1, UNIQUE_IDENTIFIER=a}, {X=1, UNIQUE_IDENTIFIER=b}]}.
     */
    public static HashMap<Object, Object> processForPayload(HashMap<Object, Object> configDetails, List<String> uniqueIds, JSONObject data) {
        HashMap<Object, Object> bulkEntityConfigDetails = new HashMap<>();
        ArrayList entityList = new ArrayList();
        HashMap<Object,Object> request= APFCommonUtil.convertJSONToHashMap(data);
        for(String uniqueId : uniqueIds){
            // HashMap.clone is shallow, so each id gets a separate top-level map, but nested
            // values are shared by every entry, and changing one nested object changes it for all
            // of them.
            HashMap<Object, Object> property = (HashMap) ((HashMap) configDetails).clone();
            if(data!=null) {
                // data must be keyed by unique id. An id missing from it stores REQUEST_DATA as
                // null.
                property.put(APFAPIConstants.REQUEST_DATA, request.get(uniqueId));
            }
            property.put(APFAPIConstants.UNIQUE_IDENTIFIER, uniqueId);
            entityList.add(property);
        }
        bulkEntityConfigDetails.put(BULK, entityList);
        return bulkEntityConfigDetails;
    }
}
