package com.calvodex.ela.server.importlog.report;

import com.calvodex.itsf.common.log.parser.ParserApplyWhenCondition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A condition under which an imported log belongs to a report, with the report's name and fields.
 */
public class ReportApplyWhenCondition extends ParserApplyWhenCondition {

    private static final long serialVersionUID = 1L;

    private final String reportName;
    private final Map<Long, String> reportFields;

    public ReportApplyWhenCondition(Long reportID, String reportName, String keyField, CONDITION condition, Map<Long, String> reportFields) {
        super(reportID, keyField, condition);
        this.reportName = reportName;
        this.reportFields = reportFields == null ? Collections.<Long, String>emptyMap() : new LinkedHashMap<>(reportFields);
    }

    public String getReportName() {
        return reportName;
    }

    /**
     * Field ID to field name, in the report's order.
     */
    public Map<Long, String> getReportFields() {
        return reportFields;
    }
}
