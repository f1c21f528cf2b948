/*
 * Declares what an implementation supplies for domain-config device tables. For LC domain devices
 * and for LC workgroup devices it gives a base select query and, separately, a criteria built from
 * the client and table request handlers. A further hook reworks the domain response array.
 */
package com.calvodex.itsf.common.settings.domainconfig.adapter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import org.json.JSONArray;

public interface DomainConfigTableDataAdapter {
	
	public SelectQuery getLCDomainDevicesQuery();

	public Criteria getLCDomainDevicesCriteria(ClientRequestHandler clientReqHandler,ClientTableDBRequestHandler clientTableDBReqHandler) throws BaseStatusCode;

	/**
	 * Returns the JSON array to use in place of responseArr, given the LC type and the domain
	 * object ID.
	 */
	public JSONArray customProcessDomainConfigResponse(ClientRequestHandler clientReqHandler,ClientTableDBRequestHandler clientTableDBReqHandler,
			JSONArray responseArr,String lcType, Long domainObjID) throws BaseStatusCode;

	public SelectQuery getLCWorkgroupDevicesQuery();

	public Criteria getLCWorkgroupDevicesCriteria(ClientRequestHandler clientReqHandler,ClientTableDBRequestHandler clientTableDBReqHandler) throws BaseStatusCode;
	



}
