/*
 * Gathers every configured domain with its host IDs and audit status values from
 * DomainAuditPolConfigUtil, then uses that list in two ways. getComponentData adds the list to a
 * source-select component and reports whether any domain is available, with a prompt that depends
 * on admin rights. getDeviceIds turns a requested DOMAIN_ID into the host IDs of the matching
 * domains. Both methods rebuild the list on each call through getDomainsList, and no state is kept
 * between calls.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.handlers;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.customcomponent.ComponentAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.itsf.common.settings.domainconfig.domains.util.DomainAuditPolConfigUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainFilterHandler implements ComponentAdapter {

	private static final String KEY_HOSTIDS = "hostIds";
    public static final String   CONFIGURED    = "configured";
    protected static final String KEY_DOMAINSLIST = "domainsList";
	private static final String KEY_SOURCE_INFO = "SOURCE_INFO";
	protected static final String KEY_DOMAIN_ID = "DOMAIN_ID";
	protected static final String SOURCE_SELECT_COMPONENT = "SOURCE_SELECT_COMPONENT";
	public DomainFilterHandler() {
		super();
	}
	@Override
	public void modifyQuery(JSONObject reqJSON, Object reports) throws Exception {

	}
	
	@Override
	public void getComponentData(JSONObject response) throws Exception {
		// The response is changed in place, and only when it already carries this component
		// object; otherwise nothing is added, not even DEVICES.
		JSONObject sourceSelectComponent = response.optJSONObject("SOURCE_SELECT_COMPONENT");
		if(sourceSelectComponent != null) {
			JSONObject data = new JSONObject();
			JSONArray domainsList = getDomainsList();
			data.put(KEY_DOMAINSLIST, domainsList);
			sourceSelectComponent.put("data", data);
			
			JSONObject devices = new JSONObject();
			// With no domains, IS_AVAILABLE is false and a title is given, and the description
			// depends on the user: admins get a link of type 1 to the domain settings page, while
			// everyone else is told to contact an admin.
			if(domainsList.length() == 0) {
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				devices.put("IS_AVAILABLE", false);  
				devices.put("TITLE", rb.getString("its.common.no_domain_configured"));
				if(UserHandler.isAdmin()) {
					devices.put("DESCRIPTION", rb.getString("its.common.configure_atleast_one_domain"));
					JSONObject link = new JSONObject();
					link.put("TITLE", rb.getString("its.common.configure_domain_manually"));
					link.put("TYPE", 1);
					link.put("URL", "#/settings/accountsettings/domains");
					devices.put("LINK", link);
				}
				else {
					devices.put("DESCRIPTION", rb.getString("its.common.contact_your_admin_to_configure_domain"));
				}
			}
			else {
				devices.put("IS_AVAILABLE", true); 
			}
			response.put("DEVICES", devices);
		}
	}

	@Override
	public String[] getDeviceIds(JSONObject reqJSON) throws Exception {
		JSONArray domainsList = getDomainsList();
		ArrayList<String> deviceIds = new ArrayList();
		Object tempSourceInfo =  null;
		// SOURCE_INFO at the top level takes priority over the copy nested under
		// CUSTOM_STRUCTURE.REQUEST_PARAMS, and it may arrive either as a JSON object or as a JSON
		// string.
		if (reqJSON.has(KEY_SOURCE_INFO)) {
			tempSourceInfo = reqJSON.get(KEY_SOURCE_INFO);
        }
		else if (reqJSON.has("CUSTOM_STRUCTURE") && reqJSON.getJSONObject("CUSTOM_STRUCTURE").has("REQUEST_PARAMS") && reqJSON.getJSONObject("CUSTOM_STRUCTURE").getJSONObject("REQUEST_PARAMS").has(KEY_SOURCE_INFO)) {
			tempSourceInfo = reqJSON.getJSONObject("CUSTOM_STRUCTURE").getJSONObject("REQUEST_PARAMS").get(KEY_SOURCE_INFO);
		}
		if(tempSourceInfo != null) {
			JSONObject sourceInfo = tempSourceInfo instanceof JSONObject ? (JSONObject)tempSourceInfo : new JSONObject((String)tempSourceInfo);
			if(sourceInfo.has(KEY_DOMAIN_ID)) {
				String domainId =  sourceInfo.getString(KEY_DOMAIN_ID);
				// The literal All_Domains collects the hosts of every domain, and any other value
				// must parse as a long, or Long.parseLong throws NumberFormatException.
				if(domainId.equals("All_Domains")) {
					for(int i=0;i<domainsList.length();i++) {
						JSONObject domain = (JSONObject)domainsList.getJSONObject(i);
						JSONArray hostArray = (JSONArray)domain.getJSONArray(KEY_HOSTIDS);
						for(int j=0;j<hostArray.length();j++) {
							deviceIds.add(String.valueOf(hostArray.getLong(j)));
						}
					}
				}
				else {
					for(int i=0;i<domainsList.length();i++) {
						JSONObject domain = (JSONObject)domainsList.getJSONObject(i);
						JSONArray hostArray = (JSONArray)domain.getJSONArray(KEY_HOSTIDS);
						// For example, DOMAIN_ID "5" with domains 5 {hosts [11,12]} and 7 {hosts
						// [13]} yields ["11","12"]; a domain ID that matches nothing leaves the
						// list empty.
						if(domain.getLong(KEY_DOMAIN_ID) == Long.parseLong(domainId)) {
							for(int j=0;j<hostArray.length();j++) {
								deviceIds.add(String.valueOf(hostArray.getLong(j)));
							}
						}
					}
				}
			}
		}else {
			// Without any source info, only the first domain in the list is used, and "-1" stands
			// for no device when no domain exists.
			if(domainsList.length() == 0) {
				return new String [] {"-1"};
			}else {
				JSONObject domain = (JSONObject)domainsList.getJSONObject(0);
				JSONArray hostArray = (JSONArray)domain.getJSONArray(KEY_HOSTIDS);
				for(int j=0;j<hostArray.length();j++) {
					deviceIds.add(String.valueOf(hostArray.getLong(j)));
				}
			}
		}
		String[] deviceArr = new String[deviceIds.size()];
		deviceArr = deviceIds.toArray(deviceArr);
		// An empty result, from an unmatched ID or from domains without hosts, also becomes
		// {"-1"}, so callers never receive an empty array.
		if(deviceArr.length ==0) {
			return new String [] {"-1"};
		}else {
			return deviceArr;	
		}
	}
    
    public static JSONArray getDomainsList() throws Exception {
    	JSONArray toReturn = new JSONArray();
    	// An empty Long array is passed as the filter argument, and each map entry pairs a domain
    	// ID with a JSON object holding that domain's rows.
    	Map<Long, JSONObject> domainVsDCsDetails = DomainAuditPolConfigUtil.getDomainVsDCsDetails(new Long[0]);
        Iterator iterator = domainVsDCsDetails.entrySet().iterator();
        while(iterator.hasNext()) {
        	Map.Entry pair = (Map.Entry)iterator.next();
			JSONObject domainInfo = (JSONObject) pair.getValue();
        	Long domainIdKey = (Long)pair.getKey();
			// The status values stay 0 when the matching status row is absent for the domain.
			Integer auditPolicyStatus = 0;
			Integer objectAuditStatus=0;
			// getJSONObject and getJSONArray throw JSONException if the configured object or its
			// Hosts array is missing, which aborts the whole list.
			JSONArray tempArr = domainInfo.getJSONObject(CONFIGURED).getJSONArray("Hosts");
			Row adsDomainRow = (Row) domainInfo.get("ADSDomainConfiguration");
        	String domainName= (String)adsDomainRow.get("DOMAIN_NAME");
        	if (domainInfo.has("ITSAuditPolicyStatus")){
				Row auditStatusRow = (Row) domainInfo.get("ITSAuditPolicyStatus");
	        	auditPolicyStatus = (Integer)auditStatusRow.get("STATUS");
			}
			if (domainInfo.has("ITSObjectLevelAuditStatus")){
				Row objectAuditStatusRow = (Row) domainInfo.get("ITSObjectLevelAuditStatus");
	        	objectAuditStatus = (Integer)objectAuditStatusRow.get("STATUS");
			}
        	JSONArray hostIds = new JSONArray();
			// Each host Row yields its HOST_ID as a Long, so the JSON array holds numeric IDs that
			// getDeviceIds later reads with getLong.
			for(int i=0; i<tempArr.length(); i++){
				Row hostRow = (Row)tempArr.get(i);
				Long hostId = (Long)hostRow.get("HOST_ID");
				hostIds.put(hostId);
			}
			JSONObject jsonObject = getDomainInfo(domainIdKey, domainName, hostIds, auditPolicyStatus, objectAuditStatus);
			   toReturn.put(jsonObject);
        }
    	return toReturn;
    }
    

    /**
     * Builds one list entry whose keys, DOMAIN_ID and hostIds, are the ones getDeviceIds reads
     * back.
     */
    private static JSONObject getDomainInfo(Long domainId, String domainDisplayName,JSONArray hostIds,Integer auditPolicyStatus,Integer objectAuditStatus) throws Exception{
        JSONObject toReturn = new JSONObject();
        toReturn.put(KEY_DOMAIN_ID,domainId);
        toReturn.put("AUDIT_STATUS",auditPolicyStatus);
        toReturn.put("OBJECT_AUDIT_STATUS",objectAuditStatus);
        toReturn.put("DISPLAY_NAME", domainDisplayName);
        toReturn.put(KEY_HOSTIDS, hostIds);
        return toReturn;
    }
}
