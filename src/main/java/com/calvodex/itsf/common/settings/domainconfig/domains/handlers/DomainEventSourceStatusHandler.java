/*
 * Fills in the promotion part of a component response with per-domain event source status.
 * getComponentData takes the domain list from the response's source select component, or from
 * getDomainsList when that component is absent. It then reads the promotion component's param.
 * With a warning type, the list passes through unchanged. With a warning message key and an event
 * source file, setDomainEventSourceStatusInResponse marks each domain using hosts fetched by
 * getHostEvtDO. The details and the component name are written back into the response.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the event source configuration status of each domain's hosts to the promotion details
 *
 */
public class DomainEventSourceStatusHandler extends DomainFilterHandler {
	/**
	 * These are the two values written to each domain's EVENT_SOURCE_STATUS.
	 */
	private static final int CONFIGURED = 1;
	private static final int NOT_CONFIGURED = 0;
	private static final String KEY_EVENT_SOURCE_FILE = "EVENT_SOURCE_FILE";
	private static final String KEY_WARNING_MESSAGE_KEY = "WARNING_MESSAGE_KEY";
	private static final String KEY_PROMOTION_DETAILS = "PROMOTION_DETAILS";
	private static final String KEY_WARNING_TYPE = "WARNING_TYPE";
	private static final String PROMOTION_COMPONENT = "PROMOTION_COMPONENT";
	private static final String WARNING_TYPE = "WARNING_TYPE";

	
	@Override
	public void getComponentData(JSONObject response) throws Exception {
		// SOURCE_SELECT_COMPONENT, getDomainsList and KEY_DOMAIN_ID are inherited from
		// DomainFilterHandler.
		JSONObject sourceSelectComponent = response.optJSONObject(SOURCE_SELECT_COMPONENT);

		JSONArray domainsList = null;
		if (sourceSelectComponent != null) {
			// Expects data.domainsList inside the component; getJSONObject and getJSONArray throw
			// JSONException if either is missing.
			domainsList = sourceSelectComponent.getJSONObject("data").getJSONArray("domainsList");
		}
		else {
			domainsList = getDomainsList();
		}
		
		// get promotion details
		JSONObject promotionComp = response.optJSONObject(PROMOTION_COMPONENT);
		
		if(promotionComp != null) {
			String name= promotionComp.getString("name");
			JSONObject param = promotionComp.getJSONObject("param");
			
			// optString with a null default yields null for absent keys, and the branches below
			// test for that null.
			String warningType = param.optString(WARNING_TYPE,null);
			String warningMessageKey = param.optString(KEY_WARNING_MESSAGE_KEY, null);
			String eventSourceFile = param.optString(KEY_EVENT_SOURCE_FILE, null);
			
			JSONObject promotionDetails = new JSONObject();
			// Warning type takes precedence, so no status lookup runs. If neither branch matches,
			// an empty details object is still written.
			if (warningType != null) { 
				promotionDetails.put(WARNING_TYPE, warningType);
				promotionDetails.put("domainsList", domainsList);
			}
			else if (warningMessageKey != null && eventSourceFile != null) {
				this.setDomainEventSourceStatusInResponse(domainsList, eventSourceFile);
				promotionDetails.put("domainsList", domainsList);
				promotionDetails.put(KEY_EVENT_SOURCE_FILE, eventSourceFile);	
				promotionDetails.put(KEY_WARNING_MESSAGE_KEY, warningMessageKey);
				
			}	
		
			// After the details are stored, the promotion component object in the response is
			// replaced by its name string.
			response.put(KEY_PROMOTION_DETAILS, promotionDetails);
			response.put(PROMOTION_COMPONENT, name);
		}
		
	}

	private void setDomainEventSourceStatusInResponse(JSONArray domainsList, String eventSourceFile) throws DataAccessException, JSONException {

		// Gathers every domain's host ids into one flat list for a single query, while keeping
		// each domain's own ids for the per-domain check.
		Long[] domainIds = new Long[domainsList.length()];
		List<Long> hostIds = new ArrayList<Long>();
		Map<Long, Long[]> domainIdVsHostIds = new HashMap<Long, Long[]>();
		
		for (int i = 0;i < domainsList.length(); i++) {
			JSONObject domainObject = domainsList.optJSONObject(i);
			domainIds[i] = domainObject.getLong(KEY_DOMAIN_ID);
			JSONArray hostIdArr = domainObject.getJSONArray("hostIds");
			List<Long> tempHostList = new ArrayList<Long>();
			
			for (int j = 0; j < hostIdArr.length(); j++) {
				tempHostList.add(hostIdArr.getLong(j));
			}
			hostIds.addAll(tempHostList);
			domainIdVsHostIds.put(domainIds[i], tempHostList.toArray(new Long[0]));
		}
		
		// One query covers the hosts of all domains rather than one query per domain.
		DataObject dataObject = getHostEvtDO(hostIds.toArray(new Long[0]),eventSourceFile);
		
		// a domain counts as configured only when every one of its hosts has the event source configured
		for (int i = 0;i < domainsList.length(); i++) {
			int eventSourceStatus = CONFIGURED;
			JSONObject domainObject = domainsList.optJSONObject(i);
			Long domainId = domainObject.getLong(KEY_DOMAIN_ID);
			Long[] dcHostIds = domainIdVsHostIds.get(domainId); 
			
			// For example, hosts [11, 12] where 12 has no matching row, or has ISCONFIGURED false,
			// give 0. A domain with no hosts keeps 1.
			for (Long dcHostId : dcHostIds) {
				// Filters the already fetched rows in memory by device id, without another
				// database call.
				Row evtFileRow = dataObject.getRow("ELAWindowsEvtFilesInfo", new Criteria(Column.getColumn("ELAWindowsEvtFilesInfo", "DEVICE_ID"), dcHostId,QueryConstants.EQUAL));
				if (evtFileRow == null || !(Boolean)evtFileRow.get("ISCONFIGURED")) {
					eventSourceStatus = NOT_CONFIGURED;
					break;
				}
			}
			domainObject.put("EVENT_SOURCE_STATUS", eventSourceStatus);
		}
		
	}
	
	/**
	 * Selects from Hosts, joined to the ELAWindowsEvtFilesInfo rows for the given file and to
	 * HostDetails, limited to the given host ids.
	 */
	public static DataObject getHostEvtDO(Long[] hostIds, String eventSource) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
		
		Criteria hostEvtCriteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), Column.getColumn("ELAWindowsEvtFilesInfo", "DEVICE_ID"), QueryConstants.EQUAL);
		// The file name test is part of the join condition, not of the criteria set on the query
		// below.
		Criteria eventSourceCriteria = new Criteria(Column.getColumn("ELAWindowsEvtFilesInfo", "EVTFILE_NAME"), eventSource, QueryConstants.EQUAL);
		selectQuery.addJoin(new Join("Hosts", "ELAWindowsEvtFilesInfo", hostEvtCriteria.and(eventSourceCriteria), 1));
		
		selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] {"HOST_ID"}, new String[] {"HOST_ID"}, 1));
		
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"));
		// These columns include DEVICE_ID and ISCONFIGURED, which
		// setDomainEventSourceStatusInResponse reads from the result.
		selectQuery.addSelectColumn(Column.getColumn("ELAWindowsEvtFilesInfo", "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAWindowsEvtFilesInfo", "DEVICE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAWindowsEvtFilesInfo", "EVTFILE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ELAWindowsEvtFilesInfo", "ISCONFIGURED"));
		
		Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostIds, 8);
		selectQuery.setCriteria(criteria);
		
		return DBHandler.getPersistenceObject().get(selectQuery);
	}

}
