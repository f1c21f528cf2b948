/*
 * A report view input for a size limit, built like DaysInput. The view's default JSON from
 * DspReportViewInputMapping is given a positive VALUE. setInputValue passes that value on as size,
 * and getExportTimeHeader writes it under a localized export label.
 */
package com.calvodex.dsp.framework.objects.reports.view.inputs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Map;

import org.json.JSONObject;

public class SizeInput extends ReportViewInput {

    public SizeInput(String inputType) {
        super(inputType);
    }

    @Override
    public Object getInputMap(Long viewID) throws Exception {
        JSONObject sizeObj = new JSONObject();
        Criteria timePeriodCriteria = new Criteria(Column.getColumn("DspReportViewInputMapping", "REPORT_VIEW_ID"), viewID, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("DspReportViewInputMapping", timePeriodCriteria);
        // Without a mapping row the empty object is returned, and setInputValue then throws
        // because VALUE is missing.
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getFirstRow("DspReportViewInputMapping");
            sizeObj = new JSONObject(row.get("DEFAULT_VALUE").toString());
            // A missing, zero or negative value falls back to 5, e.g. {"VALUE":0} becomes 5 while
            // {"VALUE":20} stays 20.
            if (!sizeObj.has("VALUE") || sizeObj.getLong("VALUE") <= 0) {
                sizeObj.put("VALUE", 5L);
            }
        }
        return sizeObj;
    }

    @Override
    public void setInputValue(Object inputDataMap, Map<String, Object> reportInputMap) throws Exception {
        Long value = ((JSONObject) inputDataMap).getLong("VALUE");
        reportInputMap.put("size", value);
    }

    @Override
    public void getExportTimeHeader(JSONObject inputDataMap, Map<String, Object> exportInputMap) throws Exception {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        exportInputMap.put(RB.getString("dsp.export_as.size_input"), inputDataMap.getLong("VALUE"));
    }
}
