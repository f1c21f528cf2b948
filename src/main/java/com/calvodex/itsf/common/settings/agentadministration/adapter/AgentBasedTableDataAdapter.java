package com.calvodex.itsf.common.settings.agentadministration.adapter;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import org.json.JSONArray;

/**
 * Product-specific hooks for agent device tables: criteria limiting which devices a user may
 * modify or list, and post-processing of FIM search rows.
 */
public interface AgentBasedTableDataAdapter
{
	/**
	 * This method will remove devices which are disallowed to access significant modification for certain user
	 */
	Criteria removeDisallowedDevices(Criteria ref);

	/**
	 * This method should be used to customize the FIM search result.
	 */
	JSONArray customizeFIMSearchResult(BaseClientTableRequestHandler obj,JSONArray result);
	
	/**
	 * Failures are reported by throwing BaseStatusCode, which callers must handle.
	 */
	Criteria getAssociatedDevicesCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clienttableObj) throws BaseStatusCode;
	
	/**
	 * This method prepares the operating system criteria to get the list of devices
	 * @return Criteria
	 */
	Criteria getOSCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableObj, Criteria associatedDeviceCriteria);

}
