/*
 * Adapts the shared cloud data-source table model to M365 by giving it the prefix string it uses
 * and an empty list of store-config sort columns.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.m365.table;

import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.table.CloudDataSourcesTableModel;

import java.util.ArrayList;

/**
 * M365 Data Source table model.
 */
public class M365DataSourcesTableModel extends CloudDataSourcesTableModel {
	private static final String M365_DATASOURCE_PREFIX = "M365DataSources_";

	@Override
	protected String getDataSourcesPrefix() {
		return M365_DATASOURCE_PREFIX;
	}

	@Override
	protected ArrayList<String> getStoreConfigTableSortColumns() {
		// A new empty list is returned on each call, so no store-config sort columns are supplied.
		return new ArrayList<>();
	}
}
