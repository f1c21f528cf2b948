/*
 * Fetches a format's reports together with their conditions and fields in one query. It then walks
 * the returned data object in memory, report by report, building one ReportApplyWhenCondition for
 * each stored condition. Each condition carries the report's name and its ordered field map. If
 * the read fails, the failure is logged and the list built so far is returned.
 */
package com.calvodex.ela.server.importlog.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.log.parser.ParserApplyWhenCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports of imported application logs. A format has reports (FormatToReportMapping); each report
 * has fields (ReportToFieldMapping over FormatFields) and conditions (ELAImportReport_ApplyWhen)
 * that decide which logs belong to it.
 */
public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

    private ReportUtil() {
    }

    /**
     * The conditions of every report of the format; empty when it has none or they cannot be
     * read.
     */
    public static ArrayList<ReportApplyWhenCondition> getApplyWhenConditions(long formatID) {
        ArrayList<ReportApplyWhenCondition> conditions = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FormatToReportMapping"));
            // This is an inner join, so a report with no condition row is left out of the result.
            query.addJoin(new Join("FormatToReportMapping", "ELAImportReport_ApplyWhen", new String[]{"REPORTID"}, new String[]{"REPORTID"}, Join.INNER_JOIN));
            // These are left joins, so a report with no fields, or a mapping whose field row is
            // missing, is still returned.
            query.addJoin(new Join("FormatToReportMapping", "ReportToFieldMapping", new String[]{"REPORTID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ReportToFieldMapping", "FormatFields", new String[]{"FIELDID"}, new String[]{"FIELDID"}, Join.LEFT_JOIN));
            // Selects all columns of every joined table, so the data object holds separate rows
            // for each table, which the loops below look up by REPORTID and FIELDID.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("FormatToReportMapping", "FORMATID"), formatID, 0));
            query.addSortColumn(new SortColumn(Column.getColumn("ReportToFieldMapping", "FIELD_ORDER"), true));
            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
            Iterator<?> reports = dobj.getRows("FormatToReportMapping");
            while (reports.hasNext()) {
                Row report = (Row) reports.next();
                Long reportID = (Long) report.get("REPORTID");
                // Each report gets a fresh map. A LinkedHashMap keeps fields in the order the
                // mapping rows come back.
                Map<Long, String> fields = new LinkedHashMap<>();
                Iterator<?> mappings = dobj.getRows("ReportToFieldMapping", new Criteria(Column.getColumn("ReportToFieldMapping", "REPORTID"), reportID, 0));
                while (mappings.hasNext()) {
                    Long fieldID = (Long) ((Row) mappings.next()).get("FIELDID");
                    Row field = dobj.getRow("FormatFields", new Criteria(Column.getColumn("FormatFields", "FIELDID"), fieldID, 0));
                    // A mapping without a matching FormatFields row is skipped rather than stored
                    // with a null name.
                    if (field != null) {
                        fields.put(fieldID, (String) field.get("FIELDNAME"));
                    }
                }
                Iterator<?> applyWhen = dobj.getRows("ELAImportReport_ApplyWhen", new Criteria(Column.getColumn("ELAImportReport_ApplyWhen", "REPORTID"), reportID, 0));
                while (applyWhen.hasNext()) {
                    Row row = (Row) applyWhen.next();
                    ParserApplyWhenCondition.CONDITION condition = ParserApplyWhenCondition.CONDITION.getConditionType((String) row.get("CONDITION"));
                    // An unrecognised condition string skips only that condition. The report's
                    // other conditions are still added.
                    if (condition == null) {
                        LOGGER.log(Level.WARNING, "Unknown condition {0} in report {1}", new Object[]{row.get("CONDITION"), reportID});
                        continue;
                    }
                    // Conditions of the same report share this map, but the constructor copies it,
                    // so each condition holds its own map.
                    ReportApplyWhenCondition reportCondition = new ReportApplyWhenCondition(reportID, (String) report.get("REPORTNAME"), (String) row.get("FIELD"), condition, fields);
                    // The compared value is set after construction.
                    reportCondition.setValue((String) row.get("VALUE"));
                    conditions.add(reportCondition);
                }
            }
        } catch (DataAccessException exp) {
            LOGGER.log(Level.WARNING, "Unable to read the reports of format " + formatID, exp);
        }
        return conditions;
    }
}
