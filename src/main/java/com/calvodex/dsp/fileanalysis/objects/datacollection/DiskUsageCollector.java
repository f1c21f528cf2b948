/*
 * Agent collector for disk usage. It writes to one shared table named by the prefix alone, and on
 * each batch it deletes the stored rows for that batch's date, year and server.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.TableUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class DiskUsageCollector extends AgentDataCollector {

    /**
     * Every constructor registers with DumpFileToDE after the parent is built, whatever the
     * storage type.
     */
    public DiskUsageCollector(DiskUsageCollector defaultCollector){
        super(defaultCollector);
        registerCallBack();
    }

    public DiskUsageCollector(Long tempServerId,Row row, Long tempReportGenUniqueKey) {
        super(tempServerId,row,tempReportGenUniqueKey);
        registerCallBack();
    }

    public DiskUsageCollector(Long tempServerId,Row row) {
        super(tempServerId,row);
        registerCallBack();
    }

    @Override
    public String getTableName() {
        return getTablePrefix();
    }

    @Override
    public Boolean process(ArrayList<Row> dataList,JSONObject metaData) {
        Boolean status = super.process(dataList,metaData);

        // Only the first row's DATE, YEAR and SERVER_ID pick the rows to delete, and a stored row
        // must match all three. An empty batch deletes nothing.
        if(dataList.size() > 0) {
            Row dataRow = dataList.get(0);
            String date = (String) dataRow.get("DATE");
            String year = (String) dataRow.get("YEAR");
            Long serverId = (Long) dataRow.get("SERVER_ID");
            Criteria dateCriteria = new Criteria(new Column("DspFANDiskUsageReport", "DATE"), date, QueryConstants.EQUAL);
            Criteria yearCriteria = new Criteria(new Column("DspFANDiskUsageReport", "YEAR"), year, QueryConstants.EQUAL);
            Criteria serverIdCriteria = new Criteria(new Column("DspFANDiskUsageReport", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            TableUtil.deleteRowsFromTable(dateCriteria.and(yearCriteria).and(serverIdCriteria));
        }
        return status;
    }

    @Override
    public void callBack() {
        super.callBack();
    }
}
