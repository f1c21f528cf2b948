/*
 * Answers the events-overview table request. It parses the request JSON, narrows the search
 * criteria by the optional type and device-group filters, and resolves the permitted application
 * ids. Any requested FORMAT_CONFIG_ID list is cut down to those permitted ids, and the counting is
 * handed to ELALSEventsOverviewUtil. A request carrying ACTION gets a paged array, and the initial
 * render gets an object keyed by id.
 */
package com.calvodex.ela.server.logsource.impl;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;
import com.calvodex.ela.server.logsource.util.ELALSEventsOverviewUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.LSEventsOverviewAdapter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELALSEventsOverviewImpl implements LSEventsOverviewAdapter{

	@Override
	public Object getEventCount(ClientRequestHandler requestHandler) throws BaseStatusCode {
		String requestString = requestHandler.getRequestParameter("request");
		try {
			ClientTableDBRequestHandler clientTableDBRequestHandler = new ClientTableDBRequestHandler(new JSONObject(requestString), requestHandler.getLocale());
			String date = clientTableDBRequestHandler.getString("DATE");
			String query = clientTableDBRequestHandler.getString("query");
			String range = clientTableDBRequestHandler.getString("range");
			boolean isAsc = clientTableDBRequestHandler.getOptBoolean("IS_ASC");
			Criteria searchCriteria = clientTableDBRequestHandler.getSQLSearchCriteria();
			if(clientTableDBRequestHandler.containsParameter("FILTER_ID")) {
				// FILTER_ID may be present with a null value, and then no filter is added.
				JSONObject filters = (JSONObject) clientTableDBRequestHandler.getOptObject("FILTER_ID", null);
				if (filters != null) {
					// Each call takes the previous criteria as input, so the type filter and the
					// device-group filter both end up on the search criteria.
					searchCriteria = new ClientTableDBModel().addFilterCriteria(filters, "TYPE", "ELALogFormatDetails", "FORMAT_ID",searchCriteria);
					searchCriteria = new ClientTableDBModel().addFilterCriteria(filters, "DEVICE_GROUPS", "HostGroupMapping", "GROUPID",searchCriteria);
				}
			}
			String allowedIds = ApplicationUtil.getAppIds(searchCriteria);
			String requestedIds = clientTableDBRequestHandler.getOptString("FORMAT_CONFIG_ID", null);
			// Without an explicit FORMAT_CONFIG_ID list, every permitted id is counted. Otherwise
			// only requested ids that are also permitted survive.
			String deviceIds = (requestedIds == null) ? allowedIds : retainAllowedIds(requestedIds, allowedIds);
			
			Object res;
            if(clientTableDBRequestHandler.containsParameter("ACTION")) // During Pagination
            	res =  ELALSEventsOverviewUtil.getNonDefaultSortedData(date, requestHandler.getTimeZone(), deviceIds, query, range, isAsc, clientTableDBRequestHandler.getOffset(), clientTableDBRequestHandler.getLimit());
            else // Initial Render
            	res = ELALSEventsOverviewUtil.getDefaultSortedData(date, requestHandler.getTimeZone(), deviceIds, query, range, isAsc);
            return res;
		}catch(Exception e){
			// Any failure, including malformed request JSON, is reported as status code 7427, and
			// the underlying exception is dropped.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Intersects two JSON array strings, keeping the requested order and duplicates and comparing
	 * ids as strings, so 5 and "5" match. For requested [3,5,7] and allowed [5,3] the result is
	 * [3,5]. A null allowed list imposes no restriction and returns the request unchanged.
	 */
	private static String retainAllowedIds(String requestedIds, String allowedIds) throws JSONException {
		if (allowedIds == null) {
			return requestedIds;
		}
		JSONArray allowed = new JSONArray(allowedIds);
		Set<String> allowedSet = new HashSet<String>();
		for (int i = 0; i < allowed.length(); i++) {
			allowedSet.add(allowed.get(i).toString());
		}
		JSONArray requested = new JSONArray(requestedIds);
		JSONArray result = new JSONArray();
		for (int i = 0; i < requested.length(); i++) {
			Object id = requested.get(i);
			if (allowedSet.contains(id.toString())) {
				result.put(id);
			}
		}
		return result.toString();
	}

}
