/*
 * Gives the shared cloud data-sources table its Salesforce settings: the key prefix for each JSON
 * row, and the request sort names that are sorted through store config params.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce.table;

import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.table.CloudDataSourcesTableModel;

import java.util.ArrayList;
import java.util.Arrays;

public class SalesforceDataSourcesTableModel extends CloudDataSourcesTableModel {

	private static final String SALESFORCE_DATASOURCE_PREFIX = "SalesforceDataSources_";
	/**
	 * Sorting by any of these names orders rows by ITSStoreConfigParams.PARAM_VALUE for the param
	 * of that name; DATASOURCE is mapped to the SOURCE param.
	 */
	private static final ArrayList<String> STORE_CONFIG_TABLE_SORTCOLUMNS = new ArrayList<String>( Arrays.asList( "DATASOURCE_TYPE", "DATASOURCE", "INTERVAL" ) );

	@Override
	protected String getDataSourcesPrefix()
	{
		return SALESFORCE_DATASOURCE_PREFIX;
	}

	@Override
	protected ArrayList<String> getStoreConfigTableSortColumns()
	{
		return STORE_CONFIG_TABLE_SORTCOLUMNS;
	}
}
