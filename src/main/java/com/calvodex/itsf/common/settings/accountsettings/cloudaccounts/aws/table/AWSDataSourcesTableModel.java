/*
 * Supplies the AWS data-source key prefix and sort column list through the two hooks that
 * CloudDataSourcesTableModel calls.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.table;

import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.table.CloudDataSourcesTableModel;

import java.util.ArrayList;
import java.util.Arrays;

public class AWSDataSourcesTableModel extends CloudDataSourcesTableModel {

    private static final String AWS_DATASOURCE_PREFIX = "AWSDataSources_";

    /**
     * This single static list is returned to every caller as is, so a change made through it
     * affects all instances.
     */
    private static final ArrayList<String> STORE_CONFIG_TABLE_SORTCOLUMNS = new ArrayList<>(Arrays.asList("DATASOURCE_TYPE", "DATASOURCE", "REGION", "INTERVAL"));

    @Override
    protected String getDataSourcesPrefix() {
        return AWS_DATASOURCE_PREFIX;
    }

    @Override
    protected ArrayList<String> getStoreConfigTableSortColumns() {
        return STORE_CONFIG_TABLE_SORTCOLUMNS;
    }
}
