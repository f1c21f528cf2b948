/*
 * Agent collector for file metadata that marks every incoming row as not incremental after the
 * shared progress update.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONObject;

public class FileMetaDataCollector extends AgentDataCollector {
    /**
     * Unlike DiskUsageCollector, this copy does not register for the callback.
     */
    public FileMetaDataCollector(FileMetaDataCollector defaultCollector){
        super(defaultCollector);
    }
    public FileMetaDataCollector(Long tempServerId,Row row, Long tempReportGenUniqueKey) {
        super(tempServerId,row,tempReportGenUniqueKey);
    }
    public FileMetaDataCollector(Long tempServerId,Row row) {
        super(tempServerId,row);
    }

    /**
     * Sets IS_INCREMENTAL to false on each row in place. If setting fails partway, earlier rows
     * keep the change, the error is logged and false is returned.
     */
    @Override
    public Boolean process(ArrayList<Row> dataList, JSONObject metaData) {
        Boolean status = super.process(dataList, metaData);
        try {
            for (Row row : dataList) {
                row.set("IS_INCREMENTAL", Boolean.FALSE);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception:",e);
            status = false;
        }
        return status;
    }

}
