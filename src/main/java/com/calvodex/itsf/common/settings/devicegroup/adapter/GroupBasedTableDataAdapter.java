/*
 * Declares two criteria hooks for group tables: GroupBasedTableModel replaces its criteria with
 * the addCustomCriteria result and ands in the ignoreMySQLServersCriteria result.
 */
package com.calvodex.itsf.common.settings.devicegroup.adapter;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

public interface GroupBasedTableDataAdapter
{
	Criteria ignoreMySQLServersCriteria (ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler tableRequestHandler);

	Criteria addCustomCriteria (Criteria criteria);
}
