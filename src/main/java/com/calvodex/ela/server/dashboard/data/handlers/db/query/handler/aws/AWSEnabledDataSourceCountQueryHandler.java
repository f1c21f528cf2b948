package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.aws;

import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.SummaryEnabledDataSourceCountQueryHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

/*
 * AWSEnabledDataSourceCountQueryHandler
 * Description: Handler class for retrieving the count of enabled AWS data sources
 */

public class AWSEnabledDataSourceCountQueryHandler extends SummaryEnabledDataSourceCountQueryHandler {

    /**
     * This is the only override, so the AWS category name is the sole difference from the
     * inherited enabled data source count.
     */
    @Override
    public String getCategoryName() {
        return DeviceCategory.AWS.getCategoryName();
    }
}
