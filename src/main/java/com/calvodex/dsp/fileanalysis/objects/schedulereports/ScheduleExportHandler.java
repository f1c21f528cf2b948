/*
 * Defers report exports until their on-demand collectors stop running. addToQueue stores a
 * collector, its report view and export parameters in a shared static queue. run loops forever,
 * checking the queue every 30 seconds. An entry is removed only after its export succeeds, so an
 * entry whose export throws is retried on the next pass.
 */
package com.calvodex.dsp.fileanalysis.objects.schedulereports;

import com.calvodex.dsp.fileanalysis.objects.datacollection.OndemandCollector;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchConstants;
import com.calvodex.dsp.fileanalysis.objects.reports.OndemandReportView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ScheduleExportHandler implements Runnable
{

    /**
     * Shared by every caller of addToQueue and by the thread running run().
     */
    private static List<HashMap<String, Object>> exportQueue = new ArrayList();

    public static void addToQueue(OndemandCollector collector, OndemandReportView report, JSONObject params)
    {
        HashMap<String, Object> exportMap = new HashMap();
        exportMap.put("CollectorObject", collector);
        exportMap.put("ReportView", report);
        exportMap.put("Params", params);
        exportQueue.add(exportMap);
    }

    @Override
    public void run()
    {
        while (true)
        {
            try
            {
                // Waits 30 seconds before each pass; any exception is printed and the loop goes
                // on.
                Thread.sleep(30000);
                exportReports();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // Exports every queued report whose collector has stopped running
    private void exportReports() throws Exception
    {
        List<HashMap<String, Object>> toRemove = new ArrayList();

        for (HashMap<String, Object> exportMap : exportQueue)
        {
            OndemandCollector collector = (OndemandCollector) exportMap.get("CollectorObject");
            if (!collector.getStatus().equals(CrunchConstants.CrunchStatus.RUNNING))
            {
                try{
                OndemandReportView odReportView = (OndemandReportView) exportMap.get("ReportView");
                JSONObject jsonData = (JSONObject) exportMap.get("Params");

                // The collector's report generation id is written into the queued parameters
                // before the view exports them.
                jsonData.put("ReportGenerationID", collector.getReportGenerationId());
                odReportView.exportViewData(null, null, jsonData);
                toRemove.add(exportMap);
                }
              catch(Exception e){
                  e.printStackTrace();
              }
            }
        }

        // Finished entries are gathered and removed after the loop, not while the for-each is
        // still iterating over the list.
        exportQueue.removeAll(toRemove);
    }
}
