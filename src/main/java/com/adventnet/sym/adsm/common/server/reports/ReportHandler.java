/*
 * Gives the older report code's callers two results: a technician's report OUs, taken from the
 * self-service ReportHandler, and a per-domain summary of each report's latest run. The summary
 * reads the domain's runs newest first and loads every report definition once. For each report
 * name it keeps only the first run it meets and counts that run's result rows with a further
 * query. It returns both maps nested under the domain name.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * Report runs of the older library; report generation itself is the self-service part's
 * ReportHandler.
 */
public class ReportHandler {

    /** The DNs of the OUs the technician's report is limited to, in canonical name order. */
    public static ArrayList getUserVsReportOUMapping(Long loginId, int reportId, String domainName) {
        // The map's values are copied into a new list, so callers can change the list without
        // touching the self-service map, and the order is the map's own iteration order.
        return new ArrayList(com.calvodex.adssp.server.reports.ReportHandler.getUserVsReportOUMapping(loginId, reportId, domainName).values());
    }

    /**
     * The latest run of each report for the domain: under the domain, "count" maps each report
     * name to the number of objects it found and "generationIds" to the run's id.
     */
    public static Hashtable getDailyReportResults(String domainName, Long loginId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
        sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
        // Newest first, so the first run met for a report name is its latest one; with runs at
        // times 3 and 2 for report X, only the time-3 run is kept.
        sq.addSortColumn(new SortColumn(Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME"), false));
        DataObject runs = CommonUtil.getPersistence().get(sq);
        // All report definitions are read in one query and then matched to each run in memory
        // rather than queried per run.
        DataObject reports = CommonUtil.getPersistence().get("ADSMReports", (Criteria) null);
        Properties counts = new Properties();
        Properties generationIds = new Properties();
        for (Iterator it = runs.getRows("ADSMObjectGenerationDetails"); it.hasNext();) {
            Row run = (Row) it.next();
            Row report = reports.getRow("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), run.get("REPORT_ID"), QueryConstants.EQUAL));
            // Runs whose report id has no ADSMReports row are skipped, as are the older runs of a
            // name already recorded; runs of two reports sharing one name count as the same
            // report.
            if (report == null || generationIds.containsKey(report.get("REPORT_NAME"))) {
                continue;
            }
            Object generationId = run.get("REPORT_GENERATION_ID");
            // This is one database query per kept run, made only to count that run's result rows.
            DataObject found = CommonUtil.getPersistence().get("ADSMUserReportResult", new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
            int count = 0;
            // The loop only advances the iterator, so count ends as the number of result rows,
            // which is 0 when the run found nothing.
            for (Iterator r = found.getRows("ADSMUserReportResult"); r.hasNext(); r.next()) {
                count++;
            }
            generationIds.put(report.get("REPORT_NAME"), generationId);
            counts.put(report.get("REPORT_NAME"), Integer.valueOf(count));
        }
        // The result is domainName, then a map with "count" and "generationIds", each a Properties
        // keyed by report name, so callers must unwrap two levels.
        Hashtable domain = new Hashtable();
        domain.put("count", counts);
        domain.put("generationIds", generationIds);
        Hashtable result = new Hashtable();
        result.put(domainName, domain);
        return result;
    }
}
