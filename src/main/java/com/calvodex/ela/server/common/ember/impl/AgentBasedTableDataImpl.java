/*
 * Shapes the queries and results of the agent assignment tables. removeDisallowedDevices excludes
 * the local host by HOST_ID, and customizeFIMSearchResult sets an isCheckedDisabled flag on each
 * result row for hosts that already have file integrity monitoring or that are the Windows local
 * host. getAssociatedDevicesCriteria and getOSCriteria build filters from the request values
 * COLLECTOR_ID and OS_TYPE.
 */
package com.calvodex.ela.server.common.ember.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.settings.agentadministration.adapter.AgentBasedTableDataAdapter;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentBasedTableDataImpl implements AgentBasedTableDataAdapter {
	
	/*To remove disallowed devices */
	@Override
	public Criteria removeDisallowedDevices(Criteria criteria) {
		// If the local host ID is null, the set stays empty and the NOT IN filter gets an empty
		// array.
		Set<Long> disallowed = new HashSet<Long>();
		Long localHostId = ServerDetailsBean.getInstance().getLocalHostID();
		if (localHostId != null) {
			disallowed.add(localHostId);
		}
		// An existing criteria is ANDed with the exclusion, so it narrows the given filter and
		// does not replace it.
		if (criteria != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), disallowed.toArray(new Long[disallowed.size()]), QueryConstants.NOT_IN));
		} else {
			criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), disallowed.toArray(new Long[disallowed.size()]), QueryConstants.NOT_IN);
		}
		return criteria;
	}

	/*To prevent Windows local host and prevent user from de assigning file integrity monitoring */
	@Override
	public JSONArray customizeFIMSearchResult(BaseClientTableRequestHandler baseClientTableRequestHandler, JSONArray resultJsonArray) {
		try{
			Set<Long> fimHostIdSet=null;
			// The FIM host IDs are fetched once before the loop. If this call throws, or a row
			// lacks HostDetails_HOST_ID, the stack trace is printed and the array is returned with
			// only the rows before the failure flagged.
			fimHostIdSet=AgentUtil.getHostIdsForFIM();
			for(int i=0;i<resultJsonArray.length();i++){
				JSONObject temp= resultJsonArray.getJSONObject(i);
				long hostId=temp.getLong("HostDetails_HOST_ID");
				if(fimHostIdSet.contains(hostId)){ //Disables hosts already having file integrity monitoring
				  temp.put("isCheckedDisabled", true);
				}else{
			      // OS_TYPE comes from the request and is matched against "Windows" ignoring case.
			      // A null value never matches, so such rows get false.
			      String ostype = (String) baseClientTableRequestHandler.getOptObject("OS_TYPE",null);
			      if("Windows".equalsIgnoreCase(ostype) && ServerDetailsBean.getInstance().isLocalHost(temp.optString("Hosts_HOST_NAME",null))){
				    	temp.put("isCheckedDisabled", true); //Disable the Checkbox for Windows local Host
			      }else{
			    	  // Every row that reaches the loop gets an explicit true or false, so the
			    	  // client never sees a missing flag.
			    	  temp.put("isCheckedDisabled", false);
			      }
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return resultJsonArray;
	}

	@Override
	public Criteria getAssociatedDevicesCriteria(ClientRequestHandler clientRequestHandler,
			ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
		String colID = clientTableDBRequestHandler.getString("COLLECTOR_ID");
		// Both conditions are ANDed, so only rows for this collector that use the Windows log
		// format match.
		Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), colID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.WINDOWS.getFormatID(), QueryConstants.EQUAL));

		
		return criteria;
	}

	@Override
	public Criteria getOSCriteria(ClientRequestHandler requestHandler,
			ClientTableDBRequestHandler tableRequestHandler, Criteria criteria) {
		// Any OS_TYPE other than LINUX, in any case, including null, takes the else branch.
		String ostype = (String) tableRequestHandler.getOptObject("OS_TYPE",null);
	    if("LINUX".equalsIgnoreCase(ostype)){ // if Agent type is selected as LINUX
	     Criteria unixCrit = DeviceUtil.getSyslogCriteria(); // Syslog devices
	     Criteria applicationCrit = new Criteria(Column.getColumn("HostDetails", "TYPE"),DeviceCategory.EXTENDED_APPL_SYSLOG.getCategoryName(), QueryConstants.EQUAL); //All External Application Which communicate using Syslog
	     Set<Long> prevFIMIds=AgentUtil.getHostIdsForSyslogWithCred();// Syslog hosts with credentials
	     // Matches Hosts.HOST_ID against the syslog hosts that have credentials. The IN list is
	     // empty when there are none.
	     Criteria prevFIMLinuxHost = new Criteria(Column.getColumn("Hosts", "HOST_ID"), prevFIMIds.toArray(new Long[prevFIMIds.size()]), QueryConstants.IN);
	     // Unlike removeDisallowedDevices, a given criteria is ORed here, which widens it. For
	     // example, C becomes C OR (syslog OR extended syslog application OR credential hosts).
	     criteria = (criteria == null) ? unixCrit.or(applicationCrit).or(prevFIMLinuxHost) : criteria.or(unixCrit.or(applicationCrit).or(prevFIMLinuxHost));} 
	      else { // if Agent type is selected other than LINUX
	       // HostDetails.TYPE is compared with OS_TYPE using the raw operator code 2 rather than a
	       // named QueryConstants value. A null OS_TYPE is passed to the criteria as it is.
	       criteria = (criteria ==null) ? new Criteria(Column.getColumn("HostDetails", "TYPE"), ostype, 2) : criteria.or(new Criteria(Column.getColumn("HostDetails", "TYPE"), ostype, 2));
	        }
		
		return criteria;
	}
}
