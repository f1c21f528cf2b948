/*
 * Replaces the workgroup discovery search results by checking them against known hosts: it builds
 * a query over ELALogCollectors joined through Hosts to ELANetworkNodeInfo and HostDetails. Rows
 * are limited to the requested workgroup or to no workgroup, and to the device ids returned by
 * FIMDBUtil.getDeviceIdsForFIM. The rows, the query and the Hosts.DNS_NAME column then go to
 * ITSFCommonUtil.findConflictOverDiscoveryObject, whose result is returned unchanged.
 */
package com.calvodex.itsf.common.settings.fim.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.itsf.common.settings.domainconfig.workgroups.table.model.WorkgroupDiscoveryTableModel;
import com.calvodex.itsf.common.settings.fim.util.FIMDBUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import org.json.JSONArray;

public class FIMWorkgroupDiscoveryTableModel extends WorkgroupDiscoveryTableModel {
	
	@Override
	public JSONArray customizeSearchResults(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, final JSONArray resultJsonArray) throws BaseStatusCode {
		// WORKGROUP_ID must be present in the table request, since it is read with getLong rather
		// than an optional getter.
		final Long workgroupId = tableRequestHandler.getLong("WORKGROUP_ID");
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
		query.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
		query.addSelectColumn(Column.getColumn("HostDetails", "*"));
		query.addSelectColumn(Column.getColumn("Hosts", "*"));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
		// Collectors are linked to hosts by MACHINE_IDENTITY matched against Hosts.NODE_INFO_ID,
		// and that node id also joins the network node info.
		query.addJoin(new Join("ELALogCollectors", "Hosts", new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, 2));
		query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
		query.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
		// The calls chain left to right, so the two workgroup conditions are OR-ed first, and the
		// device-id condition is then AND-ed onto that pair, constraining both branches.
		Criteria defaultCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), workgroupId, 0)
				.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), null, 0))
				.and(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), FIMDBUtil.getDeviceIdsForFIM(), 8 ));
		query.setCriteria(defaultCriteria);
		final Column condnColum = Column.getColumn("Hosts", "DNS_NAME");
		// Each row's ELAWorkgroupComputerDetails_NAME is paired with the DNS_NAME key and the
		// Hosts.DNS_NAME column for the comparison.
		return ITSFCommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELAWorkgroupComputerDetails_NAME", "DNS_NAME", condnColum, query);
	}

	
}
