/*
 * Answers FIM lookups about which paths to watch on a device and which credential to use there.
 * Location lookups read exclude rows, and merge a device's direct locations from
 * FIMDeviceDataProvider with its template locations. Authentication checks funnel into the
 * four-argument getAuth, which finds the managed device and hands off to getAuthByDeviceId, or
 * falls back to domain or workgroup credentials for an unmanaged Windows name. Each answer carries
 * LOGON_TYPE 1 when a username was found and 0 otherwise. Lookup failures are logged and turned
 * into empty or partial results, while getCredential declares its exceptions to the caller.
 */
package com.calvodex.itsf.common.settings.fim.providers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;
import com.calvodex.itsf.common.settings.fim.util.FIMUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMDataProvider {

    private static final Logger LOGGER = Logger.getLogger(FIMDataProvider.class.getName());

    /**
     * Collects the EXCL_LOC path of every FIM_TemplateExclude row whose LOC_ID matches, each
     * passed through FIMUtil.sanatizePath; a database failure is logged and yields an empty array.
     */
    public static JSONArray getExcludeLocations(long locId) {
        DataObject fimDo = null;
        JSONArray excludes = new JSONArray();
        try {
            fimDo = PersistenceHandler.getPersistence().get("FIM_TemplateExclude", new Criteria(Column.getColumn("FIM_TemplateExclude", "LOC_ID"), locId, QueryConstants.EQUAL));
            Iterator<?> excludeItr = fimDo.getRows("FIM_TemplateExclude");
            while (excludeItr.hasNext()) {
                Row excludeRow = (Row) excludeItr.next();
                excludes.put(FIMUtil.sanatizePath((String) excludeRow.get("EXCL_LOC")));
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in FIMDataProvider getExcludeLocations: " + e);
        }
        return excludes;
    }

    /**
     * Direct locations are fetched first, so if the template lookup then throws, the direct ones
     * are still returned unmerged; if the first call fails, the result is the empty array.
     */
    public static JSONArray getLocations(long deviceId) {
        JSONArray allLocations = new JSONArray();
        try {
            allLocations = FIMDeviceDataProvider.getDirectLocations(deviceId);
            JSONArray templateLocations = FIMTemplateDataProvider.getTemplateLocations(deviceId);
            allLocations = JSONUtil.mergeJSONArray(allLocations, templateLocations);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in FIMDataProvider getLocations: " + e);
        }
        return allLocations;
    }

    /**
     * Resolves the logon account for a log collector. A stored credential referenced by the
     * collector's credential ID wins and its inline credential is the fallback; when neither is
     * configured with a username, the lookup goes by the collector's device name and platform.
     */
    public static JSONObject getAuth(long slid) {
        LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(Long.valueOf(slid));
        if (lcDetails.getCredentialID() != null || (lcDetails.getCredential() != null && !Strings.isNullOrEmpty(lcDetails.getCredential().getUserName()))) {
            try {
                HostCredential credential = null;
                if (lcDetails.getCredentialID() != null) {
                    credential = HostCredentialHandler.getADSCredential(lcDetails.getCredentialID());
                }
                // getADSCredential may give null for the ID, so the inline credential is tried
                // next.
                if (credential == null) {
                    credential = lcDetails.getCredential();
                }
                JSONObject response = new JSONObject().put("USERNAME", credential.getUserName());
                response.put("LOGON_TYPE", 1);
                return response;
            }catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Exception in FIMDataProvider getAuth: "+e);
            }
        }
        return getAuth(lcDetails.getDeviceInfo().getName(), lcDetails.getPlatForm());
    }

    /**
     * Checks credentials for one or more devices named in DEVICENAME, given either as a
     * comma-separated string or as a JSON array; DOMAIN_ID and WORKGROUP_ID default to -1, meaning
     * no filter. LOGON_TYPE is 1 only when every non-empty name resolves, and the method returns 0
     * at the first name that does not. A missing DEVICENAME throws inside the try, so the logged
     * result is an empty object without LOGON_TYPE.
     */
    public static JSONObject getAuth(JSONObject request) {
        JSONObject responseAuth = new JSONObject();
        try {
            Object deviceObj = request.get("DEVICENAME");
            Long domainId = request.optLong("DOMAIN_ID", -1L);
            Long workgroupId = request.optLong("WORKGROUP_ID", -1L);
            String platform = request.optString("PLATFORM", null);
            if (deviceObj instanceof String) {
                // String.split drops trailing empty strings, so "hostA," gives one name and keeps
                // hostA's username, while ",hostA" gives two elements, an empty one that is
                // skipped later, and so sets the "*" marker.
                String[] deviceNames = ((String) deviceObj).split(",");
                // dont store username and port for multiple devices
                if (deviceNames.length > 1) {
                    // Presetting USERNAME means the has check in the loop never copies a
                    // per-device username or port.
                    responseAuth.put("USERNAME", "*");
                }
                for (String deviceName : deviceNames) {
                    if (!deviceName.isEmpty()) {
                        JSONObject response = getAuth(deviceName, platform, domainId, workgroupId);
                        if (!responseAuth.has("USERNAME")) {
                            responseAuth.put("USERNAME", JSONUtil.getString(response, "USERNAME"));
                            responseAuth.put("PORT", JSONUtil.getString(response, "PORT"));
                        }
                        // The called getAuth can return an object without LOGON_TYPE after a
                        // logged failure; getInt then throws, and the outer catch returns the
                        // partial result without LOGON_TYPE.
                        if(response.getInt("LOGON_TYPE") != 1) {
                            responseAuth.put("LOGON_TYPE", 0);
                            return responseAuth;
                        }
                    }
                }
            }
            else if (deviceObj instanceof JSONArray) {
                JSONArray deviceNames = (JSONArray) deviceObj;
                // dont store username and port for multiple devices
                if (deviceNames.length() > 1) {
                    responseAuth.put("USERNAME", "*");
                }
                for (int index = 0; index < deviceNames.length(); index++) {
                    String deviceName = deviceNames.optString(index, null);
                    if (!deviceName.isEmpty()) {
                        JSONObject response = getAuth(deviceName, platform, domainId, workgroupId);
                        if (!responseAuth.has("USERNAME")) {
                            responseAuth.put("USERNAME", JSONUtil.getString(response, "USERNAME"));
                            responseAuth.put("PORT", JSONUtil.getString(response, "PORT"));
                        }
                        if(response.getInt("LOGON_TYPE") != 1) {
                            responseAuth.put("LOGON_TYPE", 0);
                            return responseAuth;
                        }
                    }
                }
            }            
            // Reached only when no device reported a failed logon, including when no non-empty
            // names were given.
            responseAuth.put("LOGON_TYPE", 1);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in FIMDataProvider getAuth: " + ex);
        }
        return responseAuth;
    }

    /**
     * -1 for both IDs means the four-argument getAuth adds no domain or workgroup filter.
     */
    public static JSONObject getAuth(String devicename, String platform) {
        return getAuth(devicename, platform, -1L, -1L);
    }

    /**
     * Looks up the credential a managed device would use, chosen by the category of its
     * HostDetails TYPE. LOGON_TYPE is 1 only when a username is found, and the response stays
     * empty after a logged database or JSON failure.
     */
    public static JSONObject getAuthByDeviceId(long deviceId) {
        JSONObject response = new JSONObject();
        DataObject dataObject = null;
        try {
            dataObject = DeviceUtil.getDeviceDetailsDO(Long.valueOf(deviceId));
            DeviceCategory category = DeviceCategory.getCategory((String) dataObject.getFirstValue("HostDetails", "TYPE"));
            if (category == DeviceCategory.WINDOWS) {
                // The device's own credential ID, host ID, domain and workgroup are all passed, so
                // HostCredentialHandler can pick among them.
                HostCredential credential = HostCredentialHandler.getCredential((Long)dataObject.getFirstValue("HostDetails", "CREDENTIAL_ID"), (Long) dataObject.getFirstValue("HostDetails", "HOST_ID"), (Long) dataObject.getFirstValue("ELANetworkNodeInfo", "DOMAIN_ID"), (Long) dataObject.getFirstValue("ELANetworkNodeInfo", "WORKGROUP_ID"));
                if (credential != null && credential.getUserName() != null) {
                    response.put("USERNAME", credential.getUserName());
                    response.put("LOGON_TYPE", 1);
                    return response;
                }
            } else if (DeviceCategory.isSyslogDevice(category) || category == DeviceCategory.EXTENDED_APPL_SYSLOG) {
                JSONObject linuxAgentCredential = AgentUtil.getLinuxDeviceCredentials(deviceId);
                String username = JSONUtil.getString(linuxAgentCredential, "USERNAME");
                String port = JSONUtil.getString(linuxAgentCredential, "PORT");
                // Both username and port must be non-empty; the values themselves are then taken
                // with optString from the same object.
                if (!(username.isEmpty() || port.isEmpty())) {
                    response.put("USERNAME", linuxAgentCredential.optString("USERNAME", null));
                    response.put("PORT", linuxAgentCredential.optString("PORT", null));
                    response.put("LOGON_TYPE", 1);
                    return response;
                }
            }
            // Other categories, and Windows or syslog devices without a usable credential, end
            // here.
            response.put("LOGON_TYPE", 0);
        } catch (DataAccessException | JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception in FIMDataProvider getAuthByDeviceId: {0}", e);
        }
        return response;
    }


    /**
     * Finds the device by name among the platform's default devices and, when found, defers to
     * getAuthByDeviceId. A given domain ID takes precedence over a workgroup ID as the extra
     * filter; for example, domainId 5 with workgroupId 9 filters only on DOMAIN_ID 5.
     */
    public static JSONObject getAuth(String devicename, String platform, Long domainId, Long workgroupId) {
        JSONObject response = new JSONObject();
        FIMPlatforms lcPlatform = FIMPlatforms.getPlatform(platform);
        try {
            Criteria defaultDeviceCriteria = FIMPlatforms.getDefaultDeviceCriteria(lcPlatform);
            if (domainId != -1L) {
                defaultDeviceCriteria = defaultDeviceCriteria.and(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            } else if (workgroupId != -1L) {
                defaultDeviceCriteria = defaultDeviceCriteria.and(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), workgroupId, QueryConstants.EQUAL);
            }
            DataObject dataObject = DeviceUtil.getDeviceDetailsDO(devicename, defaultDeviceCriteria);
            // A device that is not found gives a null data object, which maps to the -1 sentinel.
            long deviceId = dataObject != null ? (Long) dataObject.getFirstValue("Hosts", "HOST_ID") : -1L;
            if (deviceId != -1L) {
                return getAuthByDeviceId(deviceId);
            } else if (lcPlatform == FIMPlatforms.WINDOWS) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("DEVICE_NAME", devicename);
                if (domainId != -1L) {
                    jsonObject.put("DOMAIN_ID", domainId);
                } else if (workgroupId != -1L) {
                    jsonObject.put("WORKGROUP_ID", workgroupId);
                }
                // With no IDs from the caller, fillDiscoveredDomainInfo is left to add DOMAIN_ID
                // or WORKGROUP_ID for the device name; if it adds neither, no credential is looked
                // up.
                if (!(jsonObject.has("DOMAIN_ID") || jsonObject.has("WORKGROUP_ID"))) {
                    DeviceUtil.fillDiscoveredDomainInfo(jsonObject.put("DEVICE_NAME", devicename));
                }
                HostCredential credential = null;
                if (jsonObject.has("DOMAIN_ID")) {
                    credential = HostCredentialHandler.getCredentialFromDomainID(jsonObject.getLong("DOMAIN_ID"));
                } else if (jsonObject.has("WORKGROUP_ID")) {
                    credential = HostCredentialHandler.getCredentialFromWrkGrupID(jsonObject.getLong("WORKGROUP_ID"));
                }
                if (credential != null && !Strings.isNullOrEmpty(credential.getUserName())) {
                    response.put("USERNAME", credential.getUserName());
                    response.put("LOGON_TYPE", 1);
                    return response;
                }
            }
            response.put("LOGON_TYPE", 0);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in FIMDataProvider getAuth: " + ex);
        }
        return response;
    }

    /**
     * Builds the HostCredential used for a device, with blank USERNAME, PASSWORD and DEVICENAME
     * values read as null. With USE_DEFAULT_AUTHENTICATION true, isDelegated is required, else
     * status 7426 is thrown, and the credential comes from the device's collector or from its
     * discovered domain or workgroup. Otherwise the credential comes straight from params.
     */
    public static HostCredential getCredential(JSONObject params, boolean isDelegated) throws BaseStatusCode, JSONException, DataAccessException {
        String username = !params.isNull("USERNAME") && !Strings.isNullOrEmpty(params.optString("USERNAME", null)) ? params.optString("USERNAME", null) : null;
        String password = !params.isNull("PASSWORD") && !Strings.isNullOrEmpty(params.optString("PASSWORD", null)) ? params.optString("PASSWORD", null) : null;
        String devicename = !params.isNull("DEVICENAME") && !Strings.isNullOrEmpty(params.optString("DEVICENAME", null)) ? params.optString("DEVICENAME", null) : null;
        boolean useDefaultAuthentication = !params.isNull("USE_DEFAULT_AUTHENTICATION") && params.getBoolean("USE_DEFAULT_AUTHENTICATION");
        if (useDefaultAuthentication) {
            if (!isDelegated) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            // Only managed Windows devices under the default criteria are matched; the credential
            // ID comes from the device's log collector, not from the device row.
            DataObject dataObject = DeviceUtil.getDeviceDetailsDO(devicename, FIMPlatforms.getDefaultDeviceCriteria(FIMPlatforms.WINDOWS));
            HostCredential credential = null;
            if (dataObject != null) {
                DataObject collectorObj = ITSFLogCollectorUtil.getCollectorDetailsDO((Long) dataObject.getFirstValue("HostDetails", "SLID"));
                credential = HostCredentialHandler.getCredential((Long) collectorObj.getFirstValue("ELALogCollectors", "CREDENTIAL_ID"), (Long) dataObject.getFirstValue("HostDetails", "HOST_ID"), (Long) dataObject.getFirstValue("ELANetworkNodeInfo", "DOMAIN_ID"), (Long) dataObject.getFirstValue("ELANetworkNodeInfo", "WORKGROUP_ID"));
            } else {
                JSONObject jsonObject = new JSONObject();
                DeviceUtil.fillDiscoveredDomainInfo(jsonObject.put("DEVICE_NAME", devicename));
                if (jsonObject.has("DOMAIN_ID")) {
                    credential = HostCredentialHandler.getCredentialFromDomainID(jsonObject.getLong("DOMAIN_ID"));
                } else if (jsonObject.has("WORKGROUP_ID")) {
                    credential = HostCredentialHandler.getCredentialFromWrkGrupID(jsonObject.getLong("WORKGROUP_ID"));
                }
            }
            // resolveDomainAndUserName runs here only on a credential that has a password.
            if (credential != null && credential.getPassword() != null) {
                credential.resolveDomainAndUserName();
            }
            if (credential != null && credential.getUserName() != null) {
                credential.setMachineName(devicename);
                return credential;
            }
            // When no username could be found, a custom credential with empty strings and only the
            // device name is returned instead of null.
            return HostCredentialHandler.getCustomCredential("", "", "", devicename);
        }
        // Explicit credentials always get resolveDomainAndUserName, unlike the default path above.
        HostCredential credential = HostCredential.getCredential(params);
        credential.resolveDomainAndUserName();
        return credential;
    }
}
