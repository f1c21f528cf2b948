package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Lets the product change how report criteria are read (REPORTS_CONSUMER_ADAPTER).
 */
public interface ReportsConsumerAdapter {

    void modifyReportsQueryToGetCriteria(SelectQuery criteriaQuery) throws Exception;

    /**
     * The criteria of the report row to hand out.
     */
    Object modifyReportCriteria(DataObject dataObject, Row reportRow, Object criteria) throws Exception;
}
