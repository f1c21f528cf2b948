/*
 * Carries out technician add, update and delete requests and then synchronizes host data. A Log360
 * mode collects per-user add errors into a response instead of throwing, and skips synchronization
 * on add and delete. Add builds one TechnicianProperties from the request and reuses it for each
 * named technician. Update builds properties per user ID and publishes a login row for DB sync.
 * Delete removes users and turns off AD authentication when no AD user remains imported.
 */
package com.calvodex.ela.server.common.config.technician;

import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.ela.server.common.authentication.AuthenticationUtil;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianHandler
{
    public static boolean processAddDomainTechnicianRequest(JSONObject reqJsonObject, JSONArray technicians,
            String domainName) throws BaseStatusCode, JSONException {
        // Non-Log360 form: any failure propagates, so no status array or response object is
        // needed.
        return processAddDomainTechnicianRequest(reqJsonObject, technicians, domainName, false, null, null, null);
    }

    public static boolean processAddDomainTechnicianRequest(JSONObject reqJsonObject, JSONArray technicians,
            String domainName, boolean isLog360Request, String requestedDomainName, JSONArray statusArray, JSONObject responseJSON) throws BaseStatusCode, JSONException {
        // Never set to false here, so the method returns true unless an exception escapes.
        boolean status = true;
        TechnicianUtil.enableInitialADLogin();
        // Writing the domain into the caller's request makes getUserProperties take its domain
        // branch, which sets the domain and a fixed password.
        reqJsonObject.put("TECHNICIAN_DOMAIN", domainName);
        TechnicianProperties commonProperties = TechnicianProperties.getUserProperties(reqJsonObject, false);
        for(int index =0; index<technicians.length(); index++){
            JSONObject technicainDetails = technicians.getJSONObject(index);
            // Only name and email change between entries; roles, groups and domain come from the
            // request and are shared by all.
            commonProperties.setTechnicianName(technicainDetails.getString("NAME"));
            commonProperties.setTechnicianEmail(technicainDetails.optString("EMAIL_ID", null));
            try {
                AddOrUpdateTechnician.addNewTechnician(commonProperties, isLog360Request);
            } catch (Exception e) {
                if(isLog360Request) {
                    // In Log360 mode the failure is recorded under the requested domain with code
                    // HDT003, and the loop moves on to the next technician.
                    setParentProductResponseErrorMessage(technicainDetails.getString("NAME"), requestedDomainName, statusArray, e.getMessage(), "HDT003",responseJSON);
                } else {
                    throw e;
                }
            }
        }
        if (status && !isLog360Request)
        {
            HostDBHandler.synchronizeNow("Technician Created");
        }
        return status;
    }
    
    public static void processUpdateTechnicianRequest(Long[] userlist,JSONObject reqJsonObject, boolean isAdministrator, Long currentUserId, HttpServletRequest request, ResponseBuilder responseBuilder, boolean isLog360Request) throws Exception  {
        // Status starts as success and becomes 7432 when any user update fails; later users are
        // still processed.
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        for(int index=0; index<userlist.length; index++) {            
            // IS_LOCAL_TECHNICIAN defaults to false, which selects the domain branch when
            // TECHNICIAN_DOMAIN is present.
            TechnicianProperties userProperties = TechnicianProperties.getUserProperties(userlist[index], reqJsonObject,reqJsonObject.optBoolean("IS_LOCAL_TECHNICIAN", false));
            TechnicianUtil.loadTechnicianNamingInfo(userProperties);
            if(userProperties.getUserID() == null){
                // A null user ID after loading naming info aborts the request with 7427; users
                // earlier in the list stay updated.
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            if(!AddOrUpdateTechnician.updateTechnician(userProperties, isAdministrator, currentUserId))
            	{
            		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
            	}
	         //dbsync 
            else if(!isLog360Request){
        		// With no publisher, no row is queued and a null event is passed to the log
        		// handler.
        		Publisher publisher = DBSyncModulesContainer.getPublisher();
            		Row aaaloginrow = new Row("AaaLogin");
            		aaaloginrow.set("USER_ID", userProperties.getUserID());
            		aaaloginrow.set("DOMAINNAME", userProperties.getDomainName());
            		aaaloginrow.set("NAME", userProperties.getTechnicianName());
            		if(publisher != null) {
            			publisher.addRow(aaaloginrow);
            		}
            		JSONObject toBePublishedEvent = publisher != null ? publisher.getEventToPublish() : null;
            		DBSyncLogHandler.addEvent(toBePublishedEvent);
            }
         	//dbsync                
        }
		
        // Locale and date format are applied once per request, not per user.
        if(reqJsonObject.has("LOCALE_ID"))
        {
            AddOrUpdateTechnician.updateLanguageDetails(reqJsonObject.optString("LOCALE_ID", null), request);

            //On a managed server, reset the session so the updated locale and date time format details are applied.
            try
            {
                if(DistributedSystemProperties.getInstance().isManagedServer())
                {
                    DistributedSystemServletHandler.resetSession();
                }
            }catch (Exception e) {
                DistributedSystemUtil.log(e);
            }
        }

        if(reqJsonObject.has("DATEFORMAT_VALUE"))
        {
            AddOrUpdateTechnician.updateDateTimeFormat(reqJsonObject.optString("DATEFORMAT_VALUE", null));
        }
        // Runs even for Log360 requests, unlike the add and delete paths.
        HostDBHandler.synchronizeNow("Technician Modified");
    }
    
    public static void processDeleteTechnicianRequest(Long[] userlist, Long currentUserID, ResponseBuilder responseBuilder, boolean isLog360Request) throws Exception {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        
        // On failure the status becomes 7939 and no synchronization runs.
        if(!processDeleteTechnicianRequest(userlist, currentUserID, isLog360Request)) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7939));
        }else if(!isLog360Request) {
            HostDBHandler.synchronizeNow("Technician Deleted");
        }
    }
    
    public static boolean processDeleteTechnicianRequest(Long[] userlist, Long currentUserID, boolean isLog360Request) throws BaseStatusCode {
        if(AddOrUpdateTechnician.delete(userlist, currentUserID, isLog360Request))
        {
            // When isADuserImported reports false after a successful delete, AD authentication is
            // disabled.
            if(!AuthenticationUtil.isADuserImported())
            {
                AuthenticationUtil.disableADAuth();
            }
            return true;
        }
        return false;
    }

    public static void setParentProductResponseErrorMessage(String userName, String domainName, JSONArray statusData, String message, String errorCode, JSONObject responseJSON) throws JSONException {
        JSONArray statusArray = new JSONArray();
        // Groups errors by domain, e.g. two failures for domain D give one entry {domainName: D,
        // MESSAGE: [two status objects]} in statusData.
        JSONObject domainJSON = JSONUtil.getJSONObject(statusData, "domainName", domainName);
        if(domainJSON == null) {
            domainJSON = new JSONObject();
            domainJSON.put("domainName", domainName);
            domainJSON.put("MESSAGE", statusArray);
            statusData.put(domainJSON);
        } else {
            statusArray = domainJSON.optJSONArray("MESSAGE");
        }
        JSONObject statusJSON = new JSONObject();
        statusJSON.put("MESSAGE", message);
        statusJSON.put("ERROR_CODE", errorCode);
        statusJSON.put("userName", userName);
        statusArray.put(statusJSON);
        // The whole status array becomes the response MESSAGE, so each call rewrites it with every
        // error recorded so far.
        responseJSON.put("STATUS", "FAILURE");
        responseJSON.put("MESSAGE", statusData);
    }
}
