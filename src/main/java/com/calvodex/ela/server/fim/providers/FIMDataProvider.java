/*
 * Supplies file-integrity-monitoring data for one collector or agent, given as slid or locId:
 * exclusion paths, location groups and locations, and the logon credential to report. Location
 * methods call FIMDeviceDataProvider and FIMTemplateDataProvider and combine their results; errors
 * are printed and the partial or empty result is still returned. The slid auth lookup tries the
 * collector's own credential first and then falls back to a per-device lookup. The per-device
 * lookup tries a host credential by device category, then a Windows domain or workgroup
 * credential, and otherwise returns the process user name with LOGON_TYPE 0. The request variant
 * runs the per-device lookup for each listed device and stops at the first one that reports
 * LOGON_TYPE other than 1.
 */
package com.calvodex.ela.server.fim.providers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.agent.AgentUtil;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.fim.util.FIMUtil;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMDataProvider {
    /**
     * User name of the JVM process, read once when the class loads; it is the USERNAME reported
     * whenever no stored credential is found.
     */
    private static String logOnUserName = System.getProperty("user.name");

    public static JSONArray getExcludeLocations(long locId) {
        DataObject fimDo = null;
        JSONArray excludes = new JSONArray();
        try {
            // Fetches every exclude row for this location; a location with no excludes gives an
            // empty array.
            fimDo = PersistenceDBUtil.getPersistence().get("FIM_TemplateExclude", new Criteria(Column.getColumn("FIM_TemplateExclude", "LOC_ID"), locId, QueryConstants.EQUAL));
            Iterator<?> excludeItr = fimDo.getRows("FIM_TemplateExclude");
            while (excludeItr.hasNext()) {
                Row excludeRow = (Row) excludeItr.next();
                excludes.put(FIMUtil.sanatizePath((String) excludeRow.get("EXCL_LOC")));
            }
        }
        catch (DataAccessException e) {
            // On a database error the array built so far is returned, so callers cannot tell a
            // failure from a location with no excludes.
            e.printStackTrace();
        }
        return excludes;
    }

    public static JSONObject getLocationGroups(long slid) {
        JSONObject fimData = new JSONObject();
        try {
            // The direct group is appended after all template groups, so it is always the last
            // element when both calls succeed.
            JSONObject directLocationGroup = FIMDeviceDataProvider.getDirectLocationGroup(slid);
            JSONArray locationGroups = FIMTemplateDataProvider.getTemplateLocationGroups(slid);
            locationGroups.put(directLocationGroup);
            // If either provider call throws, fimData is returned without LOCATION_GROUPS.
            fimData.put("LOCATION_GROUPS", locationGroups);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fimData;
    }

    public static JSONArray getLocations(long slid, boolean isAgentRequest) {
        JSONArray allLocations = new JSONArray();
        try {
            // Direct locations are assigned before the template fetch, so if that fetch or the
            // merge throws, only the direct locations are returned.
            allLocations = FIMDeviceDataProvider.getDirectLocations(slid, isAgentRequest);
            JSONArray templateLocations = FIMTemplateDataProvider.getTemplateLocations(slid, isAgentRequest);
            allLocations = JSONUtil.mergeJSONArray(allLocations, templateLocations);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return allLocations;
    }
    public static JSONObject getAuth(long slid){
        LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(slid);
        // Uses the collector-level credential only when it has a stored credential ID or an inline
        // credential with a non-empty user name; otherwise the method goes straight to the device
        // lookup at the end.
        if(lcDetails.getCredentialID() != null || (lcDetails.getCredential() != null && !Strings.isNullOrEmpty(lcDetails.getCredential().getUserName()))) {
            try {
                HostCredential credential = null;
                if(lcDetails.getCredentialID() != null) {
                    // The stored credential is preferred; if lookup by ID returns null, the inline
                    // credential from the collector details is used instead.
                    credential = HostCredentialHandler.getADSCredential(lcDetails.getCredentialID());
                }
                if(credential == null) {
                    credential = lcDetails.getCredential();
                }
                // Domain and user name are resolved before getUserNameWithDomain is read, so the
                // reported USERNAME includes the domain part.
                credential.resolveDomainAndUserName();
                JSONObject response = new JSONObject().put("USERNAME", credential.getUserNameWithDomain());
                response.put("LOGON_TYPE", 1);
                return response;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    	// Also reached after a JSONException above. It looks up the collector's own device by its
    	// name and by the name of its platform.
    	return getAuth(lcDetails.getDeviceInfo().getName(), LCPlatforms.getPlatform(lcDetails.getPlatForm()).getPlatFormName());
    }

    public static JSONObject getAuth(JSONObject request){
    	JSONObject responseAuth = new JSONObject();
    	try {
    		// DEVICENAME may be a comma-separated string or a JSONArray. Any other type skips both
    		// loops and gives LOGON_TYPE 1 with no USERNAME. A missing key throws, and an empty
    		// object is returned.
    		Object deviceObj = request.get("DEVICENAME");
    		// -1 means no domain or workgroup filter, and the per-device lookup checks for that
    		// value.
    		Long domainId = request.optLong("DOMAIN_ID", -1L);
    		Long workgroupId = request.optLong("WORKGROUP_ID", -1L);
    		String platform = request.optString("PLATFORM",null);
    		if (deviceObj instanceof String) {
    			String[] deviceNames = ((String) deviceObj).split(",");
    			// With several names, USERNAME is set to "*" first, so the check at 115 never
    			// replaces it. For example, "a,b" reports "*" and no PORT, while "a" reports a's
    			// own USERNAME and PORT.
    			if(deviceNames.length > 1) {
    				responseAuth.put("USERNAME", "*");
    			}
    			for(String deviceName : deviceNames) {
    				// Empty names, as from "a,,b" or a trailing comma, are skipped.
    				if(!deviceName.isEmpty()) {
    					JSONObject response = getAuth(deviceName, platform, domainId, workgroupId);
    					if(!responseAuth.has("USERNAME")) {
    						responseAuth.put("USERNAME", JSONUtil.getString(response, "USERNAME"));
    						responseAuth.put("PORT", JSONUtil.getString(response, "PORT"));
    					}
    					// The first device without a found credential ends the loop with
    					// LOGON_TYPE 0, and later devices are not checked. If the lookup failed
    					// before setting LOGON_TYPE, getInt throws, and the object is returned
    					// without LOGON_TYPE.
    					if(response.getInt("LOGON_TYPE") != 1){
    						responseAuth.put("LOGON_TYPE", 0);
    						return responseAuth;
    					}
    				}
    			}
    		}
    		else if (deviceObj instanceof JSONArray) {
    			JSONArray deviceNames = (JSONArray) deviceObj;
    			if(deviceNames.length() > 1) {
    				responseAuth.put("USERNAME", "*");
    			}
    			for(int index=0 ; index < deviceNames.length() ; index++) {
    				String deviceName = deviceNames.optString(index, null);
    				if(!deviceName.isEmpty()) {
    					JSONObject response = getAuth(deviceName, platform, domainId, workgroupId);
    					if(!responseAuth.has("USERNAME")) {
    						responseAuth.put("USERNAME", JSONUtil.getString(response, "USERNAME"));
    						responseAuth.put("PORT", JSONUtil.getString(response, "PORT"));
    					}
    					if(response.getInt("LOGON_TYPE") != 1){
    						responseAuth.put("LOGON_TYPE", 0);
    						return responseAuth;
    					}
    				}
    			}
    		}
    		// Reached only when every non-empty device name reported LOGON_TYPE 1, or when there
    		// were no names to check.
    		responseAuth.put("LOGON_TYPE", 1);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return responseAuth;
    }

    public static JSONObject getAuth(String devicename, String platform) {
    	// Passing -1 for both IDs adds no domain or workgroup restriction to the device search.
    	return getAuth(devicename, platform, -1L, -1L);
    }
    
    public static JSONObject getAuth(String devicename, String platform, Long domainId, Long workgroupId) {
        JSONObject response = new JSONObject();
        LCPlatforms lcPlatform = LCPlatforms.getPlatform(platform);
        try {
            // USERNAME starts as the process user and stays that way unless a credential branch
            // below replaces it and returns.
            response.put("USERNAME", logOnUserName);
            
            Criteria defaultDeviceCriteria = LCPlatforms.getDefaultDeviceCriteria(lcPlatform);
            // The domain takes precedence; a workgroup filter is added only when no domain ID is
            // given, never both.
            if(domainId != -1L) { 
              defaultDeviceCriteria = defaultDeviceCriteria.and(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            }
            else if(workgroupId != -1L) {
              defaultDeviceCriteria = defaultDeviceCriteria.and(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), workgroupId, QueryConstants.EQUAL);
            }
            DataObject dataObject = DeviceUtil.getDeviceDetailsDO(devicename, defaultDeviceCriteria);
            // -1 marks a device that was not found and leads to the Windows domain or workgroup
            // fallback below.
            long deviceId = dataObject != null ? (long) dataObject.getFirstValue("Hosts", "HOST_ID") : -1;
            if(deviceId != -1){
              DeviceCategory category = DeviceCategory.getCategory((String)dataObject.getFirstValue("HostDetails", "TYPE"));
              // For a Windows device, the credential is resolved from the host's credential ID
              // together with its host, domain and workgroup IDs.
              if ( category.equals(DeviceCategory.WINDOWS) ){
                    HostCredential credential = HostCredentialHandler.getCredential((Long)dataObject.getFirstValue("HostDetails","CREDENTIAL_ID"),(Long)dataObject.getFirstValue("HostDetails", "HOST_ID"),(Long) dataObject.getFirstValue("ELANetworkNodeInfo", "DOMAIN_ID"),(Long) dataObject.getFirstValue("ELANetworkNodeInfo", "WORKGROUP_ID"));
                    if(credential != null && credential.getUserName() != null) {
                      response.put("USERNAME", credential.getUserName());
                      response.put("LOGON_TYPE", 1);
                      return response;
                    }
                }
                else if(DeviceCategory.isSyslogDevice(category) || category.equals(DeviceCategory.EXTENDED_APPL_SYSLOG)){
                	JSONObject  linuxAgentCredential = AgentUtil.getLinuxDeviceCredentials(deviceId);
                	String username = JSONUtil.getString(linuxAgentCredential, "USERNAME");
                	String port = JSONUtil.getString(linuxAgentCredential, "PORT");
                	// For syslog-type devices, the agent credential counts only when both USERNAME
                	// and PORT are non-empty.
                	if(!username.isEmpty() && !port.isEmpty()) {
                	  response.put("USERNAME",linuxAgentCredential.optString("USERNAME",null));
                	  response.put("PORT",linuxAgentCredential.optString("PORT",null));
                	  response.put("LOGON_TYPE", 1);
                	  return response;
                	}
                }
            }
            else {
              // For an unknown device, only the Windows platform has a fallback: a credential tied
              // to the given domain or workgroup, or to the device's discovered domain info.
              if(lcPlatform == LCPlatforms.WINDOWS) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("DEVICE_NAME", devicename);
                if(domainId != -1L) {
                  jsonObject.put("DOMAIN_ID", domainId);
                }
                else if(workgroupId != -1L) {
                  jsonObject.put("WORKGROUP_ID", workgroupId);
                }
                if(!jsonObject.has("DOMAIN_ID") && !jsonObject.has("WORKGROUP_ID")) {
                  // Discovery runs only when the caller gave neither ID; the checks that follow
                  // read DOMAIN_ID or WORKGROUP_ID from this object afterward.
                  DeviceUtil.fillDiscoveredDomainInfo(jsonObject.put("DEVICE_NAME", devicename));
                }
                HostCredential credential = null;
                if(jsonObject.has("DOMAIN_ID")) {
                  credential = HostCredentialHandler.getCredentialFromDomainID(jsonObject.getLong("DOMAIN_ID"));
                }
                else if(jsonObject.has("WORKGROUP_ID")) {
                  credential = HostCredentialHandler.getCredentialFromWrkGrupID(jsonObject.getLong("WORKGROUP_ID"));
                }
                if(credential != null && !Strings.isNullOrEmpty(credential.getUserName())) {
                  response.put("USERNAME", credential.getUserName());
                  response.put("LOGON_TYPE", 1);
                  return response;
                }
              }
            }
            // No credential was found, so the response carries the process user name with
            // LOGON_TYPE 0.
            response.put("LOGON_TYPE", 0);
        }
        catch (Exception ex) {
            // After an exception, the response may lack LOGON_TYPE, which makes the getInt calls
            // in the request variant throw.
            ex.printStackTrace();
        }
        return response;
    }

    public static HostCredential getCredential(JSONObject params, boolean isDelegated) throws BaseStatusCode, JSONException, DataAccessException {
        // Each of these three values is null when its key is absent, JSON null, or an empty
        // string.
        String username = (!params.isNull("USERNAME") && !Strings.isNullOrEmpty(params.optString("USERNAME", null)) ? params.optString("USERNAME", null) : null);
        String password = (!params.isNull("PASSWORD") && !Strings.isNullOrEmpty(params.optString("PASSWORD", null)) ? params.optString("PASSWORD", null) : null);
        String devicename = (!params.isNull("DEVICENAME") && !Strings.isNullOrEmpty(params.optString("DEVICENAME", null)) ? params.optString("DEVICENAME", null) : null);
        // A missing or JSON-null flag means false, so the explicit credentials from params are
        // used.
        boolean useDefaultAuthentication = !params.isNull("USE_DEFAULT_AUTHENTICATION") && params.getBoolean("USE_DEFAULT_AUTHENTICATION");
        if (useDefaultAuthentication) {
            // Default authentication is accepted only for delegated calls; otherwise status 7426
            // is thrown.
            if (!isDelegated) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            DataObject dataObject = DeviceUtil.getDeviceDetailsDO(devicename, LCPlatforms.getDefaultDeviceCriteria(LCPlatforms.WINDOWS));
            HostCredential credential = null;
            if(dataObject != null) {
            	// For a known Windows device, the credential ID comes from the device's log
            	// collector and is combined with the device's host, domain and workgroup IDs.
            	DataObject collectorObj = LogCollectorUtil.getCollectorDetailsDO((Long) dataObject.getFirstValue("HostDetails", "SLID"));
                credential = HostCredentialHandler.getCredential((Long) collectorObj.getFirstValue("ELALogCollectors", "CREDENTIAL_ID"), (Long) dataObject.getFirstValue("HostDetails", "HOST_ID"), (Long) dataObject.getFirstValue("ELANetworkNodeInfo", "DOMAIN_ID"), (Long) dataObject.getFirstValue("ELANetworkNodeInfo", "WORKGROUP_ID"));
            }
            else {
              JSONObject jsonObject = new JSONObject();
              DeviceUtil.fillDiscoveredDomainInfo(jsonObject.put("DEVICE_NAME", devicename));
              if(jsonObject.has("DOMAIN_ID")) {
                credential = HostCredentialHandler.getCredentialFromDomainID(jsonObject.getLong("DOMAIN_ID"));
              }
              else if(jsonObject.has("WORKGROUP_ID")) {
                credential = HostCredentialHandler.getCredentialFromWrkGrupID(jsonObject.getLong("WORKGROUP_ID"));
              }
            }
            // Domain and user name are resolved only when a password is present.
            if(credential != null && credential.getPassword() != null){
            	credential.resolveDomainAndUserName();
            }
            if (credential != null && credential.getUserName() != null) {
                // The returned credential is stamped with the requested device name.
                credential.setMachineName(devicename);
                return credential;
            }
            // No usable credential was found, so the server setting decides between throwing 7426
            // and returning a custom credential with empty fields.
            if (!ServerDetailsBean.getInstance().isDefaultAuthenticationAllowed()) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            return HostCredentialHandler.getCustomCredential("", "", "", devicename);
        }
        // Non-default path: the credential is built from params, and its domain and user name are
        // then resolved.
        HostCredential credential = HostCredential.getCredential(params);
        credential.resolveDomainAndUserName();
        return credential;
    }

}
