package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.aws;

import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.SummaryDataSourceCountQueryHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

/*
 * AWSDataSourceCountQueryHandler
 * Description: Handler class for retrieving the count of AWS data sources
 */
public class AWSDataSourceCountQueryHandler extends SummaryDataSourceCountQueryHandler {

    /**
     * This is the only override, so the AWS category name is the sole difference from the
     * inherited data source count.
     */
    @Override
    public String getCategoryName() {
        return DeviceCategory.AWS.getCategoryName();
    }
}
