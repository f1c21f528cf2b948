/*
 * Lists archive configurations with the default sort on CONFIG_PRIORITY, taking everything else
 * from BaseClientDBTableModel.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class ArchiveConfigurationsTableModel extends BaseClientDBTableModel {

	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		// Passing false, where the host table passes true, makes this default sort descending.
		return new SortColumn(Column.getColumn("ArchiveConfigurations", "CONFIG_PRIORITY"),false);
	}
}
