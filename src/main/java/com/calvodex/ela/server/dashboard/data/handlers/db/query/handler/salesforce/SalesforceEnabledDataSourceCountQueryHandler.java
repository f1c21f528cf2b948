package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.salesforce;

import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.SummaryEnabledDataSourceCountQueryHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

/*
 * SalesforceEnabledDataSourceCountQueryHandler
 * Description: Handler class for retrieving the count of enabled Salesforce data sources
 */
public class SalesforceEnabledDataSourceCountQueryHandler extends SummaryEnabledDataSourceCountQueryHandler {

    /**
     * This is the only override, so the Salesforce category name is the sole difference from the
     * inherited enabled data source count.
     */
    @Override
    public String getCategoryName() {
        return DeviceCategory.SALESFORCE.getCategoryName();
    }
}
