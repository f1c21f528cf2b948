/*
 * Builds the select queries and criteria used to list domain and workgroup computers with their
 * assigned log collectors and agent names. Both query builders start from a computer details table
 * and chain joins through Hosts, HostDetails, ELALogCollectors and ELANetworkNodeInfo. The domain
 * query reaches Hosts through a node to domain map, while the workgroup query matches computer
 * name to host name. Both criteria methods drop the local device by name and, depending on request
 * flags, filter on HostDetails.SLID.
 */
package com.calvodex.ela.server.common.ember.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.domainconfig.adapter.DomainConfigTableDataAdapter;

import org.json.JSONArray;

public class DomainConfigTableDataImpl implements DomainConfigTableDataAdapter {

	@Override
	public SelectQuery getLCDomainDevicesQuery() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
		// The join uses both OBJECT_GUID and DOMAIN_ID, so a computer is linked only to a map
		// entry from the same domain.
		selectQuery.addJoin(new Join(Table.getTable("ELADomainComputerDetails"), Table.getTable("ITSFNetworkNodeDomainMap"), new String[] { "OBJECT_GUID", "DOMAIN_ID" }, new String[] { "OBJECT_GUID", "DOMAIN_ID" }, 1));
		selectQuery.addJoin(new Join(Table.getTable("ITSFNetworkNodeDomainMap"), Table.getTable("Hosts"), new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 1));
		selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 1));
		// HostDetails.SLID is joined to COLLECTOR_ID, so SLID identifies the collector each host
		// is assigned to.
		selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[] { "SLID" }, new String[] { "COLLECTOR_ID" }, 1));
		// MACHINE_IDENTITY is joined to NODE_INFO_ID to get the name of the machine running that
		// collector.
		selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, 1));

		selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID", "OBJECT_GUID"));
		// Both NAME columns get aliases, NAME_1 here and AGENT_NAME below, so the two names do not
		// clash in the result.
		selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME", "NAME_1"));
		selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME", "AGENT_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "TYPE_ID", "TYPE"));
		
		return selectQuery;
	}

	@Override
	public Criteria getLCDomainDevicesCriteria(ClientRequestHandler clientRequestHandler,
			ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
		boolean skipAlreadyAssociated = clientTableDBRequestHandler.getOptBoolean("SKIP_ALREADY_ASSOCIATED");
		// The local device is always left out by comparing NAME with the local device name.
		Criteria criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), InetAddressHandler.getLocalDeviceName(), QueryConstants.NOT_EQUAL);
		if (skipAlreadyAssociated) {
			// With SKIP_ALREADY_ASSOCIATED, only hosts on the default native collector or with no
			// SLID stay. Hosts already on another collector are dropped.
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "SLID"), LCCommonDataProvider.getDefaultnativeCollectorID(), QueryConstants.EQUAL).or(new Criteria(Column.getColumn("HostDetails", "SLID"), null, QueryConstants.EQUAL)));
		}
		Long collectorId = clientTableDBRequestHandler.getOptLong("COLLECTOR_ID", null);
		if (collectorId != null) {
			// With COLLECTOR_ID given, hosts already on that collector are dropped and unassigned
			// hosts stay. With both flags set, a row passes when its name is not local AND (SLID
			// is the default or null) AND (SLID is not collectorId or is null).
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "SLID"), collectorId, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("HostDetails", "SLID"), null, QueryConstants.EQUAL)));
		}
		return criteria;
	}

	@Override
	public JSONArray customProcessDomainConfigResponse(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler, JSONArray jsonArray, String dataKey, Long id) throws BaseStatusCode {
		
		return jsonArray;
	}

	@Override
	public SelectQuery getLCWorkgroupDevicesQuery() {
		// Workgroup computers are joined to Hosts by NAME to HOST_NAME, since no GUID map is used
		// here.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAWorkgroupComputerDetails"));
		selectQuery.addSelectColumn(Column.getColumn("ELAWorkgroupComputerDetails", "WORKGROUP_ID", "WORKGROUP_ID_1"));
		selectQuery.addJoin(new Join("ELAWorkgroupComputerDetails", "Hosts", new String[] { "NAME" }, new String[] { "HOST_NAME" }, 1));
		selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 1));
		selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[] { "SLID" }, new String[] { "COLLECTOR_ID" }, 1));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, 1));

		selectQuery.addSelectColumn(Column.getColumn("ELAWorkgroupComputerDetails", "NAME", "NAME_1"));
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME", "AGENT_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "TYPE_ID", "TYPE"));
		
		return selectQuery;
	}

	@Override
	public Criteria getLCWorkgroupDevicesCriteria(ClientRequestHandler clientRequestHandler,
			ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
		boolean skipAlreadyAssociated = clientTableDBRequestHandler.getOptBoolean("SKIP_ALREADY_ASSOCIATED");
		// The filter rules are the same as in getLCDomainDevicesCriteria, applied to
		// ELAWorkgroupComputerDetails.NAME.
		Criteria criteria = new Criteria(Column.getColumn("ELAWorkgroupComputerDetails", "NAME"), InetAddressHandler.getLocalDeviceName(), QueryConstants.NOT_EQUAL);
		if (skipAlreadyAssociated) {
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "SLID"), LCCommonDataProvider.getDefaultnativeCollectorID(), QueryConstants.EQUAL).or(new Criteria(Column.getColumn("HostDetails", "SLID"), null, QueryConstants.EQUAL)));
		}
		Long collectorId = clientTableDBRequestHandler.getOptLong("COLLECTOR_ID", null);
		if (collectorId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "SLID"), collectorId, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("HostDetails", "SLID"), null, QueryConstants.EQUAL)));
		}
		return criteria;
	}



}
