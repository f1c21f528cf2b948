/*
 * Table model for the log-source selector's list of domain computers, drawn from
 * ELADomainComputerDetails. Its framework hooks install a base query, report discovery status
 * through preAction, and build the row filter. That filter covers OS type, OU, the picked names
 * and the domain, and it drops deleted objects and the GUIDs that ApplicationDataAPI returns for
 * the request's category. When rows came back, postAction counts matching rows under a looser
 * filter and adds a STATUS_CODE key to the response if any exist. getOSBasedCriteria is shared by
 * the filter and the count, so both treat OS_TYPE the same way.
 */
package com.calvodex.itsf.common.component.logsourceselector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.application.api.ApplicationDataAPI;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.Serializable;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LSDomainDiscoveryTableModel extends ClientTableDBModel implements Serializable {

	private static final Logger LOGGER = java.util.logging.Logger.getLogger(LSDomainDiscoveryTableModel.class.getName());

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
			throws BaseStatusCode, JSONException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
		selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID", "OBJECT_GUID"));

		// A select query already set on the adapter is kept, and this one is used only as the
		// fallback.
		if (((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery() == null) {
			((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
		}
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}

	public void preAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder)
			throws BaseStatusCode {
		Long domainID = tableRequestHandler.getLong("DOMAIN_ID");
		// The status object comes from the discovery implementation, keyed by the constants 1 and
		// 3 and the domain id.
		responseBuilder.setStatus(ImplProvider.getDiscoveryImpl().getObjectsDiscoveryStatus(1, 3, domainID, requestHandler.getLocale()));
	}

	protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		String category = tableRequestHandler.getString("category");
		// OS_TYPE is optional. Absent or unrecognised values fall through to the default criteria
		// below.
		Object osType = tableRequestHandler.getOptObject("OS_TYPE", null);
		Long domainID = tableRequestHandler.getLong("DOMAIN_ID");
		Criteria criteria = null;
		if(osType != null) {
			criteria = getOSBasedCriteria(osType.toString());
		}
		// Default case: any OS_TYPE except 2817. For example, OS_TYPE "server" gives OS_TYPE =
		// 2561, while "laptop" gives null here and so gets this NOT_EQUAL 2817 filter.
		if (criteria == null) {
			criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2817, QueryConstants.NOT_EQUAL); // No I18N
		}
		Criteria ouBasedFilter = tableRequestHandler.getSQLOUFilterCriteria("ELADomainComputerDetails", "OBJECTROOT_DN");
		if (ouBasedFilter != null) {
			criteria = criteria.and(ouBasedFilter);
		}
		if (tableRequestHandler.containsParameter("DEVICES_ARRAY")) {
			// The cast assumes the parameter holds a JSON array; any other type throws
			// ClassCastException.
			JSONArray domainNames = (JSONArray) tableRequestHandler.getOptObject("DEVICES_ARRAY", null); // No I18N
			if (domainNames != null) {
				criteria = criteria.and(Column.getColumn("ELADomainComputerDetails", "NAME"), JSONUtil.toList(domainNames).toArray(), QueryConstants.IN); // No I18N
			}
		}
		criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainID, QueryConstants.EQUAL)); // No I18N
		// The asterisks act as wildcards, so any row whose OBJECTROOT_DN contains "CN=Deleted
		// Objects" is left out.
		criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), "*CN=Deleted Objects*", QueryConstants.NOT_LIKE)); // No I18N
		try {
			// If the GUID lookup fails, the error is only logged and the criteria is returned
			// without this exclusion.
			criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"), ApplicationDataAPI.getObjectGuidsForApplications(category).toArray(), QueryConstants.NOT_IN)); // No I18N
		}
		 catch (DataAccessException e) {
          LOGGER.info("Exception in getting ignored ObjectGuid List : "+e);
          }
		return criteria;
	}

	protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
		return Column.getColumn("ELADomainComputerDetails", "NAME");
	}

	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
		return new SortColumn(Column.getColumn("ELADomainComputerDetails", "NAME"), true);
	}
	
	/**
	 * Matching is case-insensitive. For any value other than SERVER or WORKSTATION it returns
	 * null, and callers then apply the NOT_EQUAL 2817 default.
	 */
	private Criteria getOSBasedCriteria(String osType) {
		if (osType.equalsIgnoreCase("SERVER")) {
			return new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2561, QueryConstants.EQUAL); //No I18N
		}
		if (osType.equalsIgnoreCase("WORKSTATION")) {
			return new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2576, QueryConstants.EQUAL); //No I18N
		}
		return null;
	}

	public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder)
			throws BaseStatusCode {
		Long domainID = tableRequestHandler.getLong("DOMAIN_ID");
		Object osType = tableRequestHandler.getOptObject("OS_TYPE", null);
		int responseLen = 0;
        try {
            // Reads back the response already built, and counts the entries under its "response"
            // key. A missing key leaves the length at 0 and skips the count.
            JSONObject responseObj = new JSONObject(responseBuilder.getResponse());
            if(responseObj.has("response")) {
            	responseLen = new JSONArray(responseObj.get("response").toString()).length();
            }
            if (responseLen != 0) {
            	// This count repeats the OS and OU filters, adds the current search criteria, and
            	// limits rows to the domain. It leaves out the DEVICES_ARRAY, deleted-object and
            	// application GUID conditions.
            	Criteria criteria = null;
        		if(osType != null) {
        			criteria = getOSBasedCriteria(osType.toString());
        		}
        		if (criteria == null) {
        			criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2817, QueryConstants.NOT_EQUAL); // No I18N
        		}
				// Assumes the table request handler is the DB variant; otherwise the cast throws
				// and is caught below.
				ClientTableDBRequestHandler dbTableRequestHandler = ((ClientTableDBRequestHandler) tableRequestHandler);
				Criteria ouBasedFilter = dbTableRequestHandler.getSQLOUFilterCriteria("ELADomainComputerDetails", "OBJECTROOT_DN");
				if (ouBasedFilter != null) {
					criteria = criteria.and(ouBasedFilter);
				}
            	if(((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria() != null) {
            		criteria = criteria.and(((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria());
            	}
            	criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainID, QueryConstants.EQUAL)); // No I18N
            	long count = ImplProvider.getDBUtilImpl().getCountLong("ELADomainComputerDetails", criteria);
            	if(count > 0) {
            		responseBuilder.addKeyPair("STATUS_CODE", "10010"); //No I18N
            	}
            }
        } catch (Exception e) {
            LOGGER.info("Exception in postAction : "+e);
        }

	}

}
