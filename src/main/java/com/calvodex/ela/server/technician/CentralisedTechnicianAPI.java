/*
 * Serves the centralised technician requests that add, update, delete and enable or disable
 * technician accounts, and writes a JSON reply to the servlet response. Each public handler starts
 * with STATUS set to SUCCESS, turns request parameters into technician properties or AaaLogin
 * rows, hands the work to the technician handler classes, and switches STATUS to FAILURE when an
 * exception reaches its outer catch. Create and modify also record per-user failures through
 * TechnicianHandler.setParentProductResponseErrorMessage, which receives the shared statusData
 * array and responseJSON. The private helpers resolve the calling user's ID, build role and
 * device-group input from the roles and delegations parameters, and load the AaaLogin rows named
 * in userDetails.
 */
package com.calvodex.ela.server.technician;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.common.config.technician.AddOrUpdateTechnician;
import com.calvodex.ela.server.common.config.technician.TechnicianHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianProperties;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.delegation.info.ELARoleInfoUtil;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.logsource.device.group.DeviceGroupUtil;
import com.calvodex.ela.server.technician.CentralisedTechnicianConstants.RequestConstants;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.calvodex.ads.fw.common.util.CommonUtil.getApplicationDomainName;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.APIStatusConstants.CUSTOM_ERROR;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.APIStatusConstants.DUPLICATE_USER;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.APIStatusConstants.ERROR_CODE;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.APIStatusConstants.ERROR_MESSAGE;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.APIStatusConstants.FAILURE;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.APIStatusConstants.STATUS;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.APIStatusConstants.SUCCESS;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.APIStatusConstants.UNKNOWN_ERROR;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.APIStatusConstants.USER_NOT_DISCOVERED;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.RequestConstants.DELEGATIONS;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.RequestConstants.DOMAIN_ID;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.RequestConstants.DOMAIN_NAME;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.RequestConstants.PASSWORD;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.RequestConstants.PRODUCT_AUTHENTICATION;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.RequestConstants.ROLES;
import static com.calvodex.ela.server.technician.CentralisedTechnicianConstants.RequestConstants.SELECTED_ROLES;
import static java.lang.Boolean.TRUE;

public class CentralisedTechnicianAPI {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile CentralisedTechnicianAPI instance = null;

    public static final Logger LOGGER = Logger.getLogger(CentralisedTechnicianAPI.class.getName());

    /**
     * Checks once without the lock for speed, then again inside it so that two racing callers
     * still create only one instance.
     */
    public static CentralisedTechnicianAPI getInstance() {
        if (instance == null) {
            synchronized (CentralisedTechnicianAPI.class) {
                if (instance == null) {
                    instance = new CentralisedTechnicianAPI();
                }
            }
        }
        return instance;
    }


    /**
     * Reads userDetails as an array of {domainName, userList} entries and handles each domain in
     * turn, collecting per-user errors in statusData; any exception that escapes the loop turns
     * the whole reply into a FAILURE.
     */
    public void createTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException,IOException {
        JSONObject responseJSON = new JSONObject();
        responseJSON.put("STATUS", "SUCCESS");
        JSONArray statusData = new JSONArray();
        try {
            JSONArray userDataArray = new JSONArray(request.getParameter("userDetails"));
            for (int i = 0; i < userDataArray.length(); i++) {
                JSONObject userData = userDataArray.getJSONObject(i);
                String domainName = userData.optString("domainName");
                JSONArray userList = userData.getJSONArray("userList");
                // A PRODUCT_AUTHENTICATION entry creates a product-local technician, but only when
                // its userList holds exactly one name; otherwise nothing is added.
                if(domainName.equalsIgnoreCase(PRODUCT_AUTHENTICATION)){
                    if(userList.length() == 1){
                        String technicianName = userList.getString(0);
                        // Called for its checks alone; a rejected name has to surface as an
                        // exception, which the outer catch turns into a FAILURE reply.
                        TechnicianUtil.isValidtechnicianName(technicianName);
                        TechnicianProperties userProperties = TechnicianProperties.getUserProperties(technicianName, getTechnicianInputParams(request),TRUE);
                        try {
                            AddOrUpdateTechnician.addNewTechnician(userProperties, true);
                        } catch (BaseStatusCode e) {
                            // Only this status code is reported as DUPLICATE_USER; any other
                            // BaseStatusCode from addNewTechnician adds no entry to statusData.
                            if (e.getStatusCode().equals(Long.toHexString(7938L))) {
                                TechnicianHandler.setParentProductResponseErrorMessage(technicianName,
                                        domainName, statusData, e.getMessage(), DUPLICATE_USER, responseJSON);
                            }
                        } catch (Exception e) {
                            TechnicianHandler.setParentProductResponseErrorMessage(technicianName,domainName, statusData,e.getMessage(), UNKNOWN_ERROR, responseJSON);
                        }
                    }
                    // Writes the reply and returns at once, so entries later in userDetails are
                    // not processed once a PRODUCT_AUTHENTICATION entry is reached.
                    response.getWriter().write(responseJSON.toString());
                    return;
                }
                String[] userArray = JSONUtil.getStringArray(userList);
                // For a directory domain, the names are matched against users already discovered
                // in that domain, looked up by its ID.
                JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
                Long domainID = domainDetails.getLong(DOMAIN_ID);
                JSONArray technicians = TechnicianUtil.getDiscoveredUserDetails(domainID, userArray);
                // Runs only when some requested names were not discovered. For requested [a, b, c]
                // and discovered [a, c], the scan finds a and c by NAME and records
                // USER_NOT_DISCOVERED for b alone.
                if (userArray.length > technicians.length()){
                    for (int k = 0; k < userArray.length; k++) {
                        int j = 0;
                        while(j < technicians.length() && !(technicians.getJSONObject(j).getString("NAME").equals(userArray[k]))){
                            j++;
                        }
                        if(j >= technicians.length()){
                            TechnicianHandler.setParentProductResponseErrorMessage(userArray[k],domainName, statusData,"", USER_NOT_DISCOVERED, responseJSON);
                        }
                    }
                }
                // Only the discovered technicians are passed on, with the domain's flat name, so
                // undiscovered names are never added.
                TechnicianHandler.processAddDomainTechnicianRequest(getTechnicianInputParams(request), technicians, domainDetails.getString("DOMAIN_FLAT_NAME"), TRUE, domainName,statusData, responseJSON);
            }
        } catch(BaseStatusCode baseStatusCode){
            LOGGER.log(Level.INFO,"Exception in create Technician",baseStatusCode);
            responseJSON.put(STATUS, FAILURE);
            responseJSON.put(ERROR_MESSAGE, baseStatusCode.getDisplayText());
            responseJSON.put(ERROR_CODE, CUSTOM_ERROR);

        }catch (Exception e) {
            responseJSON.put(STATUS, FAILURE);
            responseJSON.put(ERROR_CODE,UNKNOWN_ERROR);
            LOGGER.log(Level.INFO,"Exception in create Technician", e);
        }
        response.getWriter().write(responseJSON.toString());
    }

    /**
     * Deletes every technician matched by userDetails in one batch call, acting as the user named
     * by the userName and domain parameters.
     */
    public void deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
        JSONObject responseJSON = new JSONObject();
        responseJSON.put(STATUS, SUCCESS);
        try {
            Long currentUserId = getCurrentUserIdfromRequest(request);
            DataObject dataObject = getuserDataObject(request);
            Iterator iterator = dataObject.getRows("AaaLogin");
            // When no AaaLogin row matches, no delete is attempted and the reply stays SUCCESS.
            if (dataObject.size("AaaLogin") > 0) {
                Long[] userIdList = new Long[dataObject.size("AaaLogin")];
                int pos = 0;
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long userId = (Long) row.get("USER_ID");
                    userIdList[pos++] = userId;
                }
                // The handler reports the batch as a single boolean, so one failure marks the
                // whole reply FAILURE with no per-user detail.
                if(!TechnicianHandler.processDeleteTechnicianRequest(userIdList, currentUserId, TRUE)){
                    responseJSON.put(STATUS, FAILURE);
                    responseJSON.put(ERROR_MESSAGE, UNKNOWN_ERROR);
                }
            }
            response.getWriter().write(responseJSON.toString());
        } catch (Exception e) {
            responseJSON.put(STATUS, FAILURE);
            responseJSON.put(ERROR_CODE, UNKNOWN_ERROR);
            LOGGER.log(Level.INFO, "Exception in delete Technician", e);
            response.getWriter().write(responseJSON.toString());
        }
    }

    /**
     * Updates each matched technician from the same roles, delegations and password input,
     * recording a failure per user in statusData and carrying on with the remaining rows.
     */
    public void modifyTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
        JSONObject responseJSON = new JSONObject();
        responseJSON.put(STATUS, SUCCESS);
        JSONArray statusData = new JSONArray();
        try {
            Long currentUserId = getCurrentUserIdfromRequest(request);
            DataObject dataObject = getuserDataObject(request);
            Iterator iterator = dataObject.getRows("AaaLogin");
            JSONObject inputparams = getTechnicianInputParams(request);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long userId = (Long) row.get("USER_ID");
                String userName = (String) row.get("NAME");
                String domainName = (String) row.get("DOMAINNAME");
                // The last argument marks the user as product-local when the row's DOMAINNAME
                // equals the application domain name.
                TechnicianProperties userProperties = TechnicianProperties.getUserProperties(userId, inputparams, domainName.equals(getApplicationDomainName()));
                TechnicianUtil.loadTechnicianNamingInfo(userProperties);
                if (userProperties.getUserID() == null) {
                    // A row that yields no user ID aborts the whole loop through the outer catch,
                    // so later users in the same request are not updated.
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                try {
                    if (!AddOrUpdateTechnician.updateTechnician(userProperties, TRUE, currentUserId)) {
                        TechnicianHandler.setParentProductResponseErrorMessage(userName, domainName, statusData, "", UNKNOWN_ERROR, responseJSON);
                    }
                } catch (Exception e) {
                    TechnicianHandler.setParentProductResponseErrorMessage(userName, domainName, statusData, e.getMessage(), UNKNOWN_ERROR, responseJSON);
                }
            }
        } catch (Exception e) {
            responseJSON.put(STATUS, FAILURE);
            responseJSON.put(ERROR_CODE, UNKNOWN_ERROR);
            LOGGER.log(Level.INFO, "Exception in delete Technician", e);
        }
        response.getWriter().write(responseJSON.toString());
    }

    /**
     * The action parameter equal to "enable" enables the users and any other value disables them;
     * a missing action makes equals throw, and the outer catch replies FAILURE.
     */
    public void enableDisableTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
        JSONObject responseJSON = new JSONObject();
        responseJSON.put(STATUS, SUCCESS);
        try {
            boolean status = request.getParameter("action").equals("enable");
            Long currentUserId = getCurrentUserIdfromRequest(request);
            DataObject dataObject = getuserDataObject(request);
            Iterator iterator = dataObject.getRows("AaaLogin");
            // Sized from the row count, so an empty match still calls updateStatus with an empty
            // array.
            Long[] userIdList = new Long[dataObject.size("AaaLogin")];
            int pos = 0;
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long userId = (Long) row.get("USER_ID");
                userIdList[pos++] = userId;
            }
            if(!AddOrUpdateTechnician.updateStatus(userIdList,status,currentUserId,TRUE)){
                responseJSON.put(STATUS, FAILURE);
                responseJSON.put(ERROR_MESSAGE, UNKNOWN_ERROR);
            }

            response.getWriter().write(responseJSON.toString());
        }catch (Exception e) {
            responseJSON.put(STATUS, FAILURE);
            responseJSON.put(ERROR_CODE,UNKNOWN_ERROR);
            LOGGER.log(Level.INFO, "Exception in delete Technician", e);
            response.getWriter().write(responseJSON.toString());
        }
    }

    /**
     * Finds the ID of the user making the request from userName plus a domain flat name.
     */
    private Long getCurrentUserIdfromRequest(HttpServletRequest request) throws Exception {
        String userName = request.getParameter(RequestConstants.USER_NAME);
        String domainName = request.getParameter(RequestConstants.DOMAIN_NAME);
        String domainFlatName = request.getParameter("domainFlatName");
        String isProductUser = request.getParameter("isProductUser");
        // When isProductUser is true, the fixed product flat name replaces any domainFlatName that
        // was passed.
        if ("true".equalsIgnoreCase(isProductUser)) domainFlatName = "EventLog Authentication";
        // With no flat name given, it is looked up through the domain ID found for domainName.
        if (domainFlatName == null) {
            Long domainID = DomainHandler.getDomainID(domainName);
            JSONObject domainDetails = DomainHandler.getDomainDetailsJSON(domainID);
            domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
        }
        return AuthUtil.getUserId(userName, domainFlatName);
    }

    /**
     * Builds the input JSON used to create or update technicians. The roles and delegations
     * parameters are required, and delegations must hold a "Device Group" array of objects, each
     * with a name.
     */
    private JSONObject getTechnicianInputParams(HttpServletRequest request) throws Exception {
        JSONObject reqJsonObject = new JSONObject();
        // The password is copied only when present, so an update without one sends no PASSWORD
        // key.
        if(request.getParameter(PASSWORD) != null) {
            reqJsonObject.put(PASSWORD, request.getParameter(PASSWORD));
        }
        JSONArray rolesArray = new JSONArray(request.getParameter(ROLES));
        JSONObject deviceGroupData = new JSONObject(request.getParameter(DELEGATIONS));
        JSONArray deviceGroupDataArray = deviceGroupData.getJSONArray("Device Group");
        String[] deviceGroupArray = new String[deviceGroupDataArray.length()];

        for (int i = 0; i < deviceGroupDataArray.length(); i++) {
            deviceGroupArray[i] = (String) deviceGroupDataArray.getJSONObject(i).get("name");
        }

        JSONObject roleDetails = ELARoleInfoUtil.getRoleIDsFromNames(rolesArray);

        reqJsonObject.put(SELECTED_ROLES, roleDetails.getJSONArray("ROLES_ARRAY"));
        // Device group IDs are added only for non-admin roles; an admin selection leaves
        // SELECTED_GROUPS out even though the group names were read.
        if (!roleDetails.getBoolean("IS_ADMIN")) {
            reqJsonObject.put("SELECTED_GROUPS", DeviceGroupUtil.getDeviceGroupIDsFromNames(deviceGroupArray));
        }

        return reqJsonObject;
    }

    /**
     * Loads every AaaLogin row named in userDetails in one query. For [{domainName: D, userList:
     * [u1, u2]}] the criteria are (NAME = u1 OR NAME = u2) AND DOMAINNAME = D's flat name, and
     * further domains are joined with OR.
     */
    private DataObject getuserDataObject(HttpServletRequest request) throws Exception {
        JSONArray userDetails = new JSONArray(request.getParameter(RequestConstants.USERDETAILS));
        Criteria criteria = null;
        for (int i = 0; i < userDetails.length(); i++) {
            JSONObject domainJSON = userDetails.getJSONObject(i);
            String domainName = domainJSON.optString(DOMAIN_NAME);
            // Product users are stored under the application domain name, so that name replaces
            // PRODUCT_AUTHENTICATION.
            if(domainName.equalsIgnoreCase(PRODUCT_AUTHENTICATION)) domainName = getApplicationDomainName();
            else{
                Properties domainProp = DomainSyncHandler.getDomainDetails(domainName);
                // An unknown domain stops the whole lookup, so no rows are returned for the other
                // domains either.
                if (domainProp == null || domainProp.isEmpty()) {
                    throw new Exception("User Not Found");
                }
                domainName = domainProp.getProperty("DOMAIN_FLAT_NAME");
            }
            JSONArray userList = domainJSON.optJSONArray(RequestConstants.USERLIST);
            Criteria userCriteria = null;
            // Each entry needs at least one name; with an empty userList, userCriteria stays null
            // and the and call below throws.
            for(int j = 0; j < userList.length(); j++){
                String userName = userList.optString(j);
                if(userCriteria == null){
                    userCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
                }
                else{
                    userCriteria = userCriteria.or(new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0));
                }
            }

            // Binding the names to their own domain stops a name from matching an account with the
            // same name in another listed domain.
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
            if(criteria == null){
                criteria = userCriteria;
            }
            else{
                criteria = criteria.or(userCriteria);
            }
        }

        DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
        return dataObject;
    }

}
