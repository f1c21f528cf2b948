/*
 * Lists devices for a selector by inner-joining hosts to their group mapping, group and details,
 * and returns host ID, display name, type and DNS full name, sorted by display name.
 * getDefaultCriteria limits rows to the groups that DelegationUtil allows for the requesting user.
 * Because the joins are inner, a host needs a group mapping and a details row to appear, and a
 * host in several groups can appear once per group.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.devicefilter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.Set;

public class DeviceSelectorTableModel extends ClientTableDBModel
{
	@Override
	public SelectQuery getDefaultSelectQuery()
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
		selectQuery.addJoin(new Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("HostGroupMapping", "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "DNS_FULLNAME"));
		return selectQuery;
	}

	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler,ClientTableDBRequestHandler requestHandler)
	{
		Criteria criteria = null;
		try
		{
			Set<Long> allowedGroups = DelegationUtil.getAllAllowedGroups(UserAccessResource.getUserAccessResource(clientRequestHandler.getUserID()));
			// An empty allowed-group set adds no restriction, so the criteria stays null. The same
			// happens when looking up the user's groups throws.
			if(!allowedGroups.isEmpty())
			{
				criteria = new Criteria(Column.getColumn("HostGroup", "ID"), allowedGroups.toArray(new Long[allowedGroups.size()]), QueryConstants.IN);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return criteria;
	}

	protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler,ClientTableDBRequestHandler requestHandler)
	{
		// Sorts by Hosts.DISPLAY_NAME, the same display name returned in the select columns.
		return new SortColumn(Column.getColumn("Hosts", "DISPLAY_NAME"), true);
	}
}
