/*
 * Exposes classification profile and label operations to servlet requests through a lazily created
 * singleton that hands each call to one shared ProfileManager. Each method reads its input as JSON
 * from the DATA_OBJECT request parameter, calls the manager, and writes the result through
 * JsonResponse. A profile travels in two parts: createProfile and editProfile detach the profile
 * type map and send it as a second JSON array element, and saveOrUpdateProfile rebuilds that map
 * from the ruleDataMap key before saving. Several methods turn a failure into ResponseMessage
 * text, and the list call sends whatever table data it gathered before an error.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.riskanalysis.classification.functions.profiles.ProfileManager;
import com.calvodex.dsp.riskanalysis.classification.functions.profiles.ProfileMangerImpl;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationLabel;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ResponseMessage;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassificationProfileHandler
{

    /**
     * The manager is fetched once, when the handler is built, and is then shared by every request
     * served through the singleton.
     */
    private ProfileManager profileManger = ProfileMangerImpl.getInstance();
    /**
     * The field is volatile so that threads reading it outside the lock in getInstance see a fully
     * constructed handler.
     */
    private static volatile ClassificationProfileHandler instance = null;

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from creating two handlers.
     */
    public static ClassificationProfileHandler getInstance()
    {
        if (instance == null)
		{
			synchronized (ClassificationProfileHandler.class)
			{
				if (instance == null)
				{
					instance = new ClassificationProfileHandler();
				}
			}
		}
	return instance;
    }

    /**
     * The constructor is private, so getInstance is the only way to obtain a handler.
     */
    private ClassificationProfileHandler()
    {
    }

    /**
     * Asks the manager for a new profile and replies with a two-element JSON array. Index 0 is the
     * profile without its type map, and index 1 is that map serialized by Jackson.
     */
    public void createProfile(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        ClassificationProfile classProf = profileManger.createProfile();
        HashMap profMap = classProf.getProfTypeMap();
        // The map is cleared before conversion so it is not also embedded in element 0. This sets
        // the field to null on the very object the manager returned.
        classProf.setProfTypeMap(null);
        jsonArray.put(JsonResponse.getInstance().getJavaObjectAsJsonObject(classProf));
        jsonArray.put(new JSONObject(new ObjectMapper().writeValueAsString(profMap)));
        JsonResponse.getInstance().sendJsonArrayResponse(response, jsonArray);
    }
    
    public void saveOrUpdateProfile(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ObjectMapper objectMapper = new ObjectMapper();
        String labelJson = request.getParameter("DATA_OBJECT");
        JSONObject jsonObject = new JSONObject(labelJson);
        // The client JSON carries ruleDataMap and possibly other keys that are not bean
        // properties. Ignoring unknown properties lets the profile read succeed despite them.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        ClassificationProfile classificationProfile = objectMapper.readValue(jsonObject.toString(), ClassificationProfile.class);
        // The type map is filled from ruleDataMap in a separate step. getJSONObject throws if that
        // key is missing or is not an object, and the exception leaves the method without a reply
        // written here.
        classificationProfile.setProfTypeMap((HashMap) objectMapper.readValue(jsonObject.getJSONObject("ruleDataMap").toString(), HashMap.class));
        ResponseMessage resMessage = profileManger.saveorUpdateProfile(classificationProfile);
        JsonResponse.getInstance().sendObjectAsJsonResponse(response,resMessage);
    }
    
    /**
     * Parsing DATA_OBJECT happens outside the try, so malformed JSON escapes the method. A missing
     * PROFILE_ID and any manager failure happen inside the try and come back as the reply message.
     */
    public void deleteProfile(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String labelJson = request.getParameter("DATA_OBJECT");
        JSONObject jsonObject = new JSONObject(labelJson);
        ResponseMessage resMessage = null;
        try
        {
        resMessage = profileManger.deleteProfile(jsonObject.getLong("PROFILE_ID"));
        }
        catch (Exception ex)
        {
            // On failure, a fresh ResponseMessage carries only the exception text.
            resMessage = new ResponseMessage();
            resMessage.setMessage(ex.getMessage());
        }
        JsonResponse.getInstance().sendObjectAsJsonResponse(response,resMessage);
    }
     /**
      * Follows the same pattern as deleteProfile, with the STATUS boolean passed alongside
      * PROFILE_ID. A missing or non-boolean STATUS becomes the reply message.
      */
     public void enableDisableProfile(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String labelJson = request.getParameter("DATA_OBJECT");
        JSONObject jsonObject = new JSONObject(labelJson);
        ResponseMessage resMessage = null;
        try
        {
        resMessage = profileManger.enableDisableProfile(jsonObject.getLong("PROFILE_ID"),jsonObject.getBoolean("STATUS"));
        }
        catch (Exception ex)
        {
            resMessage = new ResponseMessage();
            resMessage.setMessage(ex.getMessage());
        }
        JsonResponse.getInstance().sendObjectAsJsonResponse(response,resMessage);
    }
    
    /**
     * Builds the profile table view in three steps. First it computes paging properties from the
     * table ID, the optional navigationObject and the manager's total count. It then applies an
     * optional sort override and finally shapes the page of profiles by the user's column
     * configuration. Any exception is printed and the map filled so far is still sent, so an early
     * failure yields an empty JSON object.
     */
    public void getProfilesList(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        HashMap usersMap = new HashMap();
        JSONObject dataObject = null;
        String sortColumn = null;
        String sortOrder = null;
        JSONObject navigationObject = null;
        try
        {
            if (request.getParameter("DATA_OBJECT") != null)
            {
                dataObject = new JSONObject(request.getParameter("DATA_OBJECT"));
            }
            Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:CA_1");
            AuthUtil.getUserCredential();
            if (dataObject != null && dataObject.has("navigationObject"))
            {
                navigationObject = new JSONObject();
                // The empty object created on the previous line is replaced at once by the
                // client's navigationObject.
                navigationObject = dataObject.getJSONObject("navigationObject");
            }
            Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, profileManger.getCount());
            if (dataObject != null && dataObject.has("SORT_DATA"))
            {
                JSONObject temp = (JSONObject) dataObject.get("SORT_DATA");
                // column_value is split on '-' and its last piece becomes the sort column. For
                // example, "profile-PROFILE_NAME" gives "PROFILE_NAME", and a value with no '-' is
                // used whole.
                String[] tempArray = temp.getString("column_value").split("-");
                navigationProp.put("sort_column", tempArray[tempArray.length - 1]);
                // When isAscSorted is true the order is ASC; when it is false the order is DESC.
                navigationProp.put("sort_order", temp.getBoolean("isAscSorted")?"ASC":"DESC");
                sortColumn = temp.getString("column_value");
                sortOrder = temp.getBoolean("isAscSorted")?"ASC":"DESC";
                
            }
            long userId = AuthUtil.getUserCredential().getUserId();
            // The sort column and order are read back from navigationProp, so the SORT_DATA
            // override reaches the manager. Without SORT_DATA, whatever getNavigationInfo stored
            // under these keys is passed instead.
            ArrayList scheduleList =  profileManger.getProfilesList(navigationProp,(String) navigationProp.get("sort_column"),(String) navigationProp.get("sort_order"));
            Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
            FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
            ArrayList<HashMap<String,Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID, Long.valueOf(userId));
            usersMap.put("TABLE_CONFIG_LIST", tableConfigList);
            usersMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
            usersMap.put("NavigationObject", navigationProp);
            usersMap.put("TABLE_ACTIONS_LIST", FrameworkTableUtil.getDataActionsList(tableID));
            // NavigationActionList is always sent as false.
            usersMap.put("NavigationActionList", false);
            // The raw profile list is projected through the user's column configuration, keyed by
            // the table row's SELECTCOLUMN value.
            usersMap.put("PROFILE_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, scheduleList, tableRow.get("SELECTCOLUMN").toString()));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
         JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(usersMap));
    }
    
    /**
     * Reads DATA_OBJECT straight into a ClassificationLabel before the try, so malformed JSON
     * escapes the method. On success the reply carries the label back together with a success
     * text.
     */
    public void addNewLabel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ResponseMessage resMessage = new ResponseMessage();
        ObjectMapper objectMapper = new ObjectMapper();
        String labelJson = request.getParameter("DATA_OBJECT");
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        ClassificationLabel schedule = objectMapper.readValue(labelJson, ClassificationLabel.class);
        try
        {
            profileManger.addLabel(schedule);
            resMessage.setClassificationLabel(schedule);
            resMessage.setMessage(" Label Sucessfully Added");
        }
        catch (Exception ex)
            {
                ex.printStackTrace();
                resMessage.setMessage(ex.getMessage());
                // For a DataAccessException, its error string replaces the generic exception
                // message that was set just before.
                if (ex instanceof DataAccessException)
                {
                    DataAccessException dataAccessException = (DataAccessException) ex;
                    resMessage.setMessage(dataAccessException.getErrorString());
                }
            }
        JsonResponse.getInstance().sendObjectAsJsonResponse(response,resMessage); 
    }
    
    /**
     * Loads a profile by PROFILE_ID and replies in the same two-element array shape as
     * createProfile, so the client can read both replies the same way.
     */
    public void editProfile(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String labelJson = request.getParameter("DATA_OBJECT");
        JSONObject jsonObject = new JSONObject(labelJson);
        JSONArray jsonArray = new JSONArray();
        ClassificationProfile classProf = profileManger.getProfile(jsonObject.getLong("PROFILE_ID"));
        HashMap profMap = classProf.getProfTypeMap();
        classProf.setProfTypeMap(null);
        jsonArray.put(JsonResponse.getInstance().getJavaObjectAsJsonObject(classProf));
        jsonArray.put(new JSONObject( new ObjectMapper().writeValueAsString(profMap)));
        JsonResponse.getInstance().sendJsonArrayResponse(response, jsonArray);
    }
     /**
      * Passes the PRIORITYIDS array to the manager unchanged. Parse errors, a missing key and
      * manager failures are all inside the try and come back as the message text.
      */
     public void updatePriorityIds(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ResponseMessage resMessage = new ResponseMessage();
        try
        {
        String labelJson = request.getParameter("DATA_OBJECT");
        JSONObject jsonObject = new JSONObject(labelJson);
        JSONArray jsonArray = jsonObject.getJSONArray("PRIORITYIDS");
        profileManger.updatePriorityId(jsonArray);
        resMessage.setMessage(" successfully updated priority Id's");
        }
        catch (Exception ex)
        {
         resMessage.setMessage(ex.getMessage());   
        }
        JsonResponse.getInstance().sendObjectAsJsonResponse(response,resMessage);  
    }
}
