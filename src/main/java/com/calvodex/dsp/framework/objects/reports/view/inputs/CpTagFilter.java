/*
 * A report input for a tag filter. It reads the report's default tag JSON from
 * DspReportInputMapping and passes the tag's value into the report parameters under ${tagFilter}.
 */
package com.calvodex.dsp.framework.objects.reports.view.inputs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Map;

import org.json.JSONObject;

public class CpTagFilter extends ReportViewInput {

    public CpTagFilter(String inputType) {
        super(inputType);
    }

    @Override
    public Object getInputMap(Long reportId) throws Exception {
        JSONObject tagObj = new JSONObject();
        Criteria timePeriodCriteria = new Criteria(Column.getColumn("DspReportInputMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("DspReportInputMapping", timePeriodCriteria);
        // With no mapping row, an empty object is returned, and setInputValue then throws because
        // value is missing.
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getFirstRow("DspReportInputMapping");
            tagObj = new JSONObject(row.get("DEFAULT_VALUE").toString());
            // A missing or empty value falls back to all, labelled ALL.
            if (!tagObj.has("value") || tagObj.getString("value").isEmpty()) {
                tagObj.put("OBJECT_NAME", "ALL");
                tagObj.put("value", "all");
            }
        }
        return tagObj;
    }

    @Override
    public void setInputValue(Object inputDataMap, Map<String, Object> reportInputMap) throws Exception {
        reportInputMap.put("${tagFilter}", ((JSONObject) inputDataMap).getString("value"));
    }
}
