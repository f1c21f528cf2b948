/*
 * Stores and reloads each schedule's report inputs as one row per (report, input) pair.
 * saveScheduleReport flattens a map of report id to input map into rows and adds them in one
 * persistence call. getScheduledReports reads the ScheduleReports rows for a schedule back into
 * the same nested shape, with every value as a string.
 */
package com.calvodex.dsp.fileanalysis.objects.schedulereports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class ScheduleReportsUtil
{

    /**
     * scheduleReportObject maps a report id to a HashMap of input id to value. For example, {10:
     * {1: "a", 2: 5}} adds two rows: (10, 1, "a") and (10, 2, "5"). DataAccessException failures
     * are only printed, and the method returns true once it reaches the end.
     */
    public static Boolean saveScheduleReport(Long scheduleId, HashMap<Long, Object> scheduleReportObject)
    {

        DataObject dObj = new WritableDataObject();
        Set<Long> reportKeys = scheduleReportObject.keySet();

        for (Long reportKey : reportKeys)
        {
            HashMap<Long, Object> reportObject = (HashMap<Long, Object>) scheduleReportObject.get(reportKey);
            Set<Long> reportInputKeys = reportObject.keySet();

            for (Long reportInputKey : reportInputKeys)
            {
                Row row = new Row();
                row.set("SCHEDULE_ID", scheduleId);
                row.set("REPORT_ID", reportKey);
                row.set("REPORT_INPUT_ID", reportInputKey);
                // Values are stored through toString(), so reading them back gives strings, not
                // the original types.
                row.set("REPORT_INPUT_VALUE", reportObject.get(reportInputKey).toString());
                try
                {
                    dObj.addRow(row);
                }
                catch (DataAccessException e)
                {
                e.printStackTrace(); 
                }
            }

        }
        try
        {
            // All rows go to persistence in one add call after the loops have built them.
            CommonUtil.getPersistence().add(dObj);
        }
        catch (DataAccessException e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns a map of report id to a map of input id to string value, or null when the schedule
     * has no rows or any exception is thrown.
     */
    public static HashMap<Long, Object> getScheduledReports(Long scheduleId)
    {

        HashMap<Long, Object> returnMap = null;

        Criteria criteria = new Criteria(Column.getColumn("ScheduleReports", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        try
        {
            DataObject dObj = CommonUtil.getPersistence().get("ScheduleReports", criteria);
            if (!dObj.isEmpty())
            {
                returnMap = new HashMap();
                Iterator<Row> rows = dObj.getRows("ScheduleReports");
                HashMap<Long, Object> reportInputObject = new HashMap();
                while (rows.hasNext())
                {
                    Row row = rows.next();
                    Long reportId = (Long) row.get("REPORT_ID");
                    Long reportInputId = (Long) row.get("REPORT_INPUT_ID");
                    String reportInputValue = (String) row.get("REPORT_INPUT_VALUE");
                    // Reuses the input map already stored for a report, so rows for one REPORT_ID
                    // are merged whatever order they come in.
                    if (!returnMap.containsKey(reportId))
                    {
                        reportInputObject = new HashMap();
                    }
                    else
                    {
                        reportInputObject = (HashMap<Long, Object>) returnMap.get(reportId);
                    }
                    reportInputObject.put(reportInputId, reportInputValue);
                    returnMap.put(reportId, reportInputObject);

                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return returnMap;
    }
}
