/*
 * Adapts the domain discovery table's search results for FIM. It builds a Hosts query joined to
 * node info and host details, limited to FIM devices whose node domain is the requested one or
 * unset. ITSFCommonUtil.findConflictOverDiscoveryObject then processes the current result array
 * against that query, given the result key, DNS_NAME and the Hosts.DNS_NAME column.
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
import com.calvodex.itsf.common.settings.domainconfig.domains.table.model.DomainDiscoveryTableModel;
import com.calvodex.itsf.common.settings.fim.util.FIMDBUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import org.json.JSONArray;

public class FIMDomainDiscoveryTableModel extends DomainDiscoveryTableModel {

	@Override
	public JSONArray customizeSearchResults(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler,
			final JSONArray resultJsonArray) throws BaseStatusCode {
		final Long domainID = tableRequestHandler.getLong("DOMAIN_ID");
		final SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Hosts"));
		query.addSelectColumn(Column.getColumn("HostDetails", "*"));
		query.addSelectColumn(Column.getColumn("Hosts", "*"));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
		query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 2));
		query.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 2));
		// A host qualifies when its ELANetworkNodeInfo DOMAIN_ID equals the requested domain or is
		// null, so nodes with no domain set are considered too.
		final Criteria defaultCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainID, 0)
				.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, 0));
		// The HOST_ID criteria takes the array of ids from FIMDBUtil.getDeviceIdsForFIM, and the
		// final criteria combines it with the domain condition by and.
		final Criteria fimDevices = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), FIMDBUtil.getDeviceIdsForFIM().toArray(), 8);
		query.setCriteria(defaultCriteria.and(fimDevices));
		final Column condnColum = Column.getColumn("Hosts", "DNS_NAME");
		// The result key ELADomainComputerDetails_NAME, the name DNS_NAME and the Hosts.DNS_NAME
		// column are passed as the fields the utility compares between result entries and query
		// rows.
		return ITSFCommonUtil.findConflictOverDiscoveryObject(resultJsonArray, "ELADomainComputerDetails_NAME", "DNS_NAME", condnColum, query);
	}

}
