/*
 * Prepares one parsed log record for indexing and tags it with the reports whose conditions it
 * meets. computeMatchingReports first runs the optional import filters, and a rejected record is
 * returned untouched with false. An accepted record goes through several steps: its severity is
 * normalised, its hour overrides are moved out of the map into the bean, and matching report names
 * are added. A MESSAGE is derived from RAWLOG when missing, and the record's keys join the running
 * column list while the bean counts accepted records.
 */
package com.calvodex.ela.server.importlog.processors;

import com.calvodex.ela.server.importlog.ImportFilters;
import com.calvodex.ela.server.importlog.report.ReportApplyWhenCondition;
import com.calvodex.ela.server.importlog.report.ReportFields;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.elasticsearch.common.Strings;
import org.json.JSONException;

public class BaseLogProcessorBean {
    private static final Logger LOGGER = Logger.getLogger(BaseLogProcessor.class.getName());
    public ImportFilters importFilters = null;
    public long indexCount = 0;
    public long importedTime = 0;
    public boolean isThrowAway = false;
    /**
     * Defaults to the hour when the bean is created. A record carrying HOUROFDAY replaces it, and
     * that value then stays for later records that lack the key.
     */
    public Integer hourOfDay = LocalTime.now().getHour();
    /**
     * The report hour, with minutes and seconds fixed at zero, taken at creation. A record's HOUR
     * value replaces it and persists the same way.
     */
    public String timeForReport = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:00:00"));
    public ArrayList<ReportApplyWhenCondition> reportApplyWhenConditions;
    /**
     * Insertion-ordered set, so each field name is kept once, in the order first seen across all
     * accepted records.
     */
    public Collection<String> colList = new LinkedHashSet<>();

    /**
     * The lock is held on this instance, while every counter and override is written to the bean
     * passed in. That bean's reportApplyWhenConditions must be set, since it is iterated without a
     * null check.
     */
    public synchronized boolean computeMatchingReports(Map<String, Object> fields, final BaseLogProcessorBean baseLogProcessorBean) throws JSONException{
        boolean status = true;

        if(baseLogProcessorBean.importFilters != null){
            status = baseLogProcessorBean.importFilters.applyAllFilters(fields);
        }

        if (status) {
            if (fields.containsKey("COMMON_SEVERITY")) {
                String severity = String.valueOf(fields.get("COMMON_SEVERITY"));
                // The comparison ignores case and the original spelling is kept. So "error" stays
                // as is, while "debug", or a null value read as the string "null", becomes
                // INFORMATION.
                if (!severity.equalsIgnoreCase("CRITICAL") && !severity.equalsIgnoreCase("ERROR") && !severity.equalsIgnoreCase("WARNING")
                        && !severity.equalsIgnoreCase("INFORMATION")) {
                    fields.remove("COMMON_SEVERITY");
                    fields.put("COMMON_SEVERITY","INFORMATION");
                }
            } else {
                fields.put("COMMON_SEVERITY", "INFORMATION");
            }
            if (fields.containsKey("HOUROFDAY")) {
                // The key is removed so it is not indexed, and a non-numeric value becomes 0
                // through NumberUtils.toInt.
                baseLogProcessorBean.hourOfDay = NumberUtils.toInt(String.valueOf(fields.remove("HOUROFDAY")));
            }
            if (fields.containsKey("HOUR")) {
                baseLogProcessorBean.timeForReport = (String) fields.remove("HOUR");
            }
            StringBuilder matchingReports = new StringBuilder();
            ArrayList<Long> matchedReportIds = new ArrayList<>();
            for (ReportApplyWhenCondition reportApplyWhenCondition : baseLogProcessorBean.reportApplyWhenConditions) {
                if (reportApplyWhenCondition.isConditionSatisfied(fields)) {
                    // A rule ID is reported once per record even if several of its conditions
                    // match. The ID is recorded only after the checks below pass, so a later
                    // condition of the same rule can still match.
                    if(!matchedReportIds.contains(reportApplyWhenCondition.getRuleID())){
                        ReportFields reportFieldValues = new ReportFields();
                        Map<Long, String> reportFieldMap = reportApplyWhenCondition.getReportFields();
                        Optional<Long> firstFieldKey = reportFieldMap.keySet().stream().findFirst();
                        // The report applies only when the field named by the map's first entry is
                        // present in the record. An empty field map skips the report.
                        if (!firstFieldKey.isPresent() || !fields.containsKey(reportFieldMap.get(firstFieldKey.get()))) {
                            continue;
                        }
                        for (Long key : reportFieldMap.keySet()) {
                            reportFieldValues.add((String) fields.get(reportFieldMap.get(key)));
                        }
                        matchedReportIds.add(reportApplyWhenCondition.getRuleID());
                        // Punctuation is stripped from the names and they are joined by spaces. So
                        // "Logon-Fail" and "Errors!" give "LogonFail Errors" once the trailing
                        // space is trimmed.
                        matchingReports.append(reportApplyWhenCondition.getReportName().replaceAll("\\p{Punct}", "")).append(" ");
                    }
                }
            }
            String matchingReport = matchingReports.toString();
            if(!Strings.isNullOrEmpty(matchingReport)){
                fields.put("MATCHING_REPORTS", matchingReport.trim());
            }
            // Tabs, line breaks, vertical tabs and form feeds in the raw log each become one
            // space, so a two-line raw log ends up on one line.
            if (!fields.containsKey("MESSAGE") && fields.get("RAWLOG") != null) {
                fields.put("MESSAGE", ((String) fields.get("RAWLOG")).replaceAll("\\t|\\n|\\x0B|\\f|\\r"," "));
            }
            baseLogProcessorBean.indexCount++;
            baseLogProcessorBean.colList.addAll(fields.keySet());
            // ISEVT is removed only after the column list is updated, so the name still appears in
            // colList.
            fields.remove("ISEVT");
        }
        return status;
    }
}
