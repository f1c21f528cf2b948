/*
 * Singleton front end over the log-forwarding handler's profile list: it reshapes the handler's
 * JSON configs for list and detail views and turns edits into handler calls. Beside the handler it
 * keeps three pieces of cached state: a static CONFIG_ID-to-FORWARDER_NAME map, a static list of
 * column names from DspSIEMForwardedColumn, and a per-instance flag saying whether any profile is
 * enabled. getInstance fills all three once. Saving refreshes the map and the flag, while delete
 * and toggle refresh only the flag, and toggleConfiguration resolves IDs through that map.
 */
package com.calvodex.dsp.framework.component.siem;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the SIEM log forwarding configurations.
 */
public class SIEMManager {

    private boolean isSIEMEnabled = false;
    private static volatile SIEMManager instance = null;
    private static final Logger REPORTLOGGER = Logger.getLogger("ReportLogger");
    /**
     * Keys are CONFIG_ID strings. updateSIEMArray only adds or overwrites keys, so IDs of removed
     * profiles stay mapped.
     */
    private static JSONObject siemIDNameMap = new JSONObject();
    private static ArrayList<String> columnNames = new ArrayList<String>();
    
    /**
     * The second null check, made under the class lock, keeps two threads that both saw null from
     * each creating and initializing an instance.
     */
    public static SIEMManager getInstance() {
        if(instance == null) {
            synchronized(SIEMManager.class) {
                if(instance == null) {
                    instance = new SIEMManager();
            		instance.initVariables();
                }
            }
        }
        return instance;
    }
    
    /**
     * Failures are printed and swallowed, so the instance is returned with whatever state did
     * load.
     */
    private void initVariables() {
    	try{
    		initColumnNames();
            updateSIEMArray();
    		updateHasSIEMConfiguration();
    	} catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    private void updateHasSIEMConfiguration() {
    	// The flag is reset first, so it ends true only if some profile's IS_ENABLED parses as
    	// true, ignoring case. A missing key or a value such as "yes" counts as disabled.
    	isSIEMEnabled = Boolean.FALSE;
    	JSONArray allProviders=LogForwardHandler.getInstance().getAllConfigs();	
    	try {
			for(int i=0; i<allProviders.length(); i++){
				JSONObject allProviderObject=allProviders.getJSONObject(i);
				if(Boolean.parseBoolean(allProviderObject.optString("IS_ENABLED"))){
					isSIEMEnabled = Boolean.TRUE;
				}
			}   
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public Boolean hasSEIMConfiguration() {
    	return isSIEMEnabled;
    }
    
    private void initColumnNames() {
    	try {
			ArrayList<HashMap<String, Object>> allColumnNames = CommonDBUtils.getTableValues("DspSIEMForwardedColumn", null);
			for(HashMap<String, Object> columnMap : allColumnNames) {
				columnNames.add((String)columnMap.get("COLUMN_NAME"));
			} 
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the shared static list itself, so a caller's changes are seen by every other caller.
     */
    public ArrayList<String> getColumnNames() {
    	return  columnNames;
    }
    
    public static void updateSIEMArray() {
		JSONArray allProviders=LogForwardHandler.getInstance().getAllConfigs();	
		try {
			for(int i=0; i<allProviders.length(); i++){
				JSONObject allProviderObject=allProviders.getJSONObject(i);
				siemIDNameMap.put(allProviderObject.get("CONFIG_ID").toString(), allProviderObject.get("FORWARDER_NAME").toString());
			}   
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Copies the profiles into a list sorted by numeric CONFIG_ID and flattens each into a map
     * with uppercase display keys plus any raw parameter keys present. Raw keys are lowercase, so
     * "version" and "VERSION" both stay. On an error, the list built so far is returned.
     */
    public ArrayList<HashMap<String, Object>> getSIEMConfigList(){
    	JSONArray allProviders=LogForwardHandler.getInstance().getAllConfigs();	
    	ArrayList<HashMap<String, Object>> returnArray = new ArrayList<HashMap<String, Object>>();
    	try {
			
			List<JSONObject> jsonValues = new ArrayList<JSONObject>();

			for(int i=0; i<allProviders.length(); i++){
				jsonValues.add(allProviders.getJSONObject(i));
			}
			Collections.sort(jsonValues, new Comparator<JSONObject>() {
			    private static final String KEY_NAME = "CONFIG_ID";
			    @Override
			    public int compare(JSONObject firstObject, JSONObject secondObject) {
			        // If getLong fails, the value not yet read stays -1. A failure on the second
			        // object makes it compare as smaller, and a failure on the first makes the
			        // pair compare equal.
			        Long valA = -1L;
			        Long valB = -1L;

			        try {
			            valA = firstObject.getLong(KEY_NAME);
			            valB = secondObject.getLong(KEY_NAME);
			        } 
			        catch (JSONException e) {
			            e.printStackTrace();
			        }
			        return valA.compareTo(valB);
			    }
			});
			
			for(int i=0; i<jsonValues.size(); i++){
				JSONObject allProviderObject = jsonValues.get(i);
				HashMap<String, Object> syslogData = new HashMap<String, Object>();
				syslogData.put("CONFIG_ID", allProviderObject.optString("CONFIG_ID"));
				syslogData.put("HOST", allProviderObject.optString("HOST"));
				syslogData.put("PORT", allProviderObject.optString("PORT"));
				syslogData.put("TYPE", allProviderObject.optString("TYPE"));
				syslogData.put("ENABLED_STATUS", Boolean.parseBoolean(allProviderObject.optString("IS_ENABLED")));
				if(allProviderObject.optString("TYPE").equalsIgnoreCase("syslog")){
					syslogData.put("PROTOCOL", allProviderObject.optString("protocol"));
					// A stored version of 3164 shows as "RFC 3164". Any other value, including a
					// missing one (optString gives ""), shows as "RFC 5424". Non-syslog types
					// instead show SSL status, enabled only when ssl is "1".
					syslogData.put("VERSION", allProviderObject.optString("version").equalsIgnoreCase("3164")?"RFC 3164":"RFC 5424");
				} else {
					syslogData.put("VERSION", allProviderObject.optString("ssl").equalsIgnoreCase("1")?"SSL Enabled":"SSL Not Enabled");
				}
				String[] syslogParamsKey=new String[]{"protocol","hostNameSeparator","valueSuffix","keyPrefix","severity","keyValueSeparator","version","ssl","authenticationToken","postURL"};
				for(int j=0; j<syslogParamsKey.length; j++){
					if(allProviderObject.has(syslogParamsKey[j])){
						syslogData.put(syslogParamsKey[j], allProviderObject.optString(syslogParamsKey[j]));
					}
				}
				returnArray.add(syslogData);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnArray;
    }
    
    /**
     * Returns the profile whose CONFIG_ID equals id, shaped like a list entry except that the type
     * sits under lowercase "type". No match gives an empty object. A profile without a numeric
     * CONFIG_ID makes parseLong throw, which ends the scan and returns what was built so far.
     */
    public JSONObject getSIEMConfig(long id){
		JSONArray allProviders=LogForwardHandler.getInstance().getAllConfigs();	
		JSONObject syslogData = new JSONObject();
		try {
			for(int i=0; i<allProviders.length(); i++){
				JSONObject allProviderObject=allProviders.getJSONObject(i);			
				if(Long.parseLong(allProviderObject.optString("CONFIG_ID"))==id) {
					syslogData.put("CONFIG_ID", allProviderObject.optString("CONFIG_ID"));
					syslogData.put("HOST", allProviderObject.optString("HOST"));
					syslogData.put("PORT", allProviderObject.optString("PORT"));
					syslogData.put("type", allProviderObject.optString("TYPE"));	
					if(allProviderObject.optString("TYPE").equalsIgnoreCase("syslog")){
						syslogData.put("PROTOCOL", allProviderObject.optString("protocol"));
						syslogData.put("VERSION", allProviderObject.optString("version").equalsIgnoreCase("3164")?"RFC 3164":"RFC 5424");
					} else {
						syslogData.put("VERSION", allProviderObject.optString("ssl").equalsIgnoreCase("1")?"SSL Enabled":"SSL Not Enabled");
					}
					String[] syslogParamsKey=new String[]{"protocol","hostNameSeparator","valueSuffix","keyPrefix","severity","keyValueSeparator","version","ssl","authenticationToken","postURL"};
					for(int j=0; j<syslogParamsKey.length; j++){
						if(allProviderObject.has(syslogParamsKey[j])){
							syslogData.put(syslogParamsKey[j], allProviderObject.get(syslogParamsKey[j]).toString());
						}
					}
				}
			}   
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return syslogData;
    }
    
    /**
     * Saves data's first element as one profile. FORWARDER_NAME joins HOST and PORT with an
     * underscore, so host loghost on port 514 becomes "loghost_514", and every saved profile is
     * marked enabled and default. The listed optional settings are nested under PARAMS, and
     * CONFIG_ID is passed on only when it is given.
     */
    public void setSIEMConfig(JSONArray data) throws Exception{
    	try{
    		JSONObject jObj = data.getJSONObject(0);
    		JSONObject syslogData = new JSONObject();
			try {
				if (jObj.has("CONFIG_ID")) {
					syslogData.put("CONFIG_ID", jObj.get("CONFIG_ID"));
				}
				syslogData.put("FORWARDER_NAME", jObj.get("HOST")+"_"+jObj.get("PORT"));
				syslogData.put("FORWARDER_CLASS", jObj.get("class"));
				syslogData.put("TYPE", jObj.get("type"));			
				syslogData.put("IS_DEFAULT", "true");
				syslogData.put("IS_ENABLED", "true");
				String[] syslogParams=new String[]{"HOST","PORT"};
				for(int i=0; i<syslogParams.length; i++){
					if(jObj.get(syslogParams[i])!=null){
						syslogData.put(syslogParams[i], jObj.get(syslogParams[i]));
					}
				}
				JSONObject syslogObj=new JSONObject();
				String[] syslogSubParams=new String[]{"severity","hostNameSeparator","keyValueSeparator","valueSuffix","version","keyPrefix","protocol","ssl","authenticationToken","postURL"};
				for(int i=0; i<syslogSubParams.length; i++){
					if(jObj.has(syslogSubParams[i])&&jObj.get(syslogSubParams[i])!=null){
						syslogObj.put(syslogSubParams[i], jObj.get(syslogSubParams[i]));
					}
				}			
				syslogData.put("PARAMS", syslogObj);
				LogForwardHandler.getInstance().setLogForwarderProfile(syslogData);
				// The map is refreshed so toggleConfiguration can resolve the saved profile's ID,
				// and the flag is refreshed to count it as enabled.
				updateSIEMArray();
				updateHasSIEMConfiguration();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }
    
    /**
     * Recomputes the flag after each removal. The result reflects only the last removal, and an
     * empty list gives false. A non-numeric ID stops the loop after the earlier removals and is
     * rethrown.
     */
    public boolean deleteSIEMConfig(List<String> data) throws Exception{
		boolean deleteStatus = Boolean.FALSE;
		try{
			for(int i=0; i<data.size(); i++){
				Long temp=Long.parseLong(data.get(i).toString());
				deleteStatus=LogForwardHandler.getInstance().removeSyslogConfig(temp);
				updateHasSIEMConfiguration();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return deleteStatus;
	}
    
    
    /**
     * Maps each CONFIG_ID to its forwarder name and enables or disables those profiles in one
     * handler call. An unknown ID leaves a null slot in the array. Returns 1 when enabling and 0
     * when disabling.
     */
    public Object toggleConfiguration(List<String> confIDList, Boolean toggle) {
    	int len = confIDList.size();
    	String[] profilearray = new String[len];
    	for(int i = 0; i < len; i++){
    		try {
				profilearray[i]=siemIDNameMap.get(confIDList.get(i)).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	LogForwardHandler.getInstance().enableDisableProfiles(profilearray,toggle);
    	updateHasSIEMConfiguration();
    	if(toggle){
    		return 1;
    	} else {
    		return 0;
    	}
    }
    
}
