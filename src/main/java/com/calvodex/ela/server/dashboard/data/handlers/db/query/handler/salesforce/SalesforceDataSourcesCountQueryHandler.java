package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.salesforce;

import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.SummaryDataSourceCountQueryHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

/*
 * SalesforceDataSourcesCountQueryHandler
 * Description: Handler class for retrieving the count of Salesforce data sources
 */
public class SalesforceDataSourcesCountQueryHandler extends SummaryDataSourceCountQueryHandler
{
    /**
     * This is the only override, so the Salesforce category name is the sole difference from the
     * inherited data source count.
     */
    @Override
    public String getCategoryName() {
        return DeviceCategory.SALESFORCE.getCategoryName();
    }
}
