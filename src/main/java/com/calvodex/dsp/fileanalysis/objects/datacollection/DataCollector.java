/*
 * Declares what a file analysis collector offers: starting a collection, stopping it, feeding it
 * data batches with metadata, and reading its ids, count, status and target table details.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.constants.CollectionType;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.component.datatable.StorageType;

import java.util.ArrayList;

import org.json.JSONObject;

public interface DataCollector {

    CollectionType getCollectionType() throws Exception;

    /**
     * Two collect forms: one tied to a report view that returns a Long, and one taking only JSON
     * that returns a JSON result.
     */
    Long collect(JSONObject jsonData,AnalysisReportView report) throws Exception;
    JSONObject collect(JSONObject jsonData);

    void stopCollection() throws Exception;

    Long getGenerationID();

    Boolean process(ArrayList<Row> dataList,JSONObject metaData);

    Long getCount();

    Long getStatus();

    Long getCollectorID();

    String getTableName();

    String getTablePrefix();

    String getDisplayName();

    boolean isIncrementalScan();

    StorageType getStorageType();
    
    public boolean getIsTableServerBased();
}
