/*
 * A report view input for a day count. getInputMap loads the view's default JSON from
 * DspReportViewInputMapping, makes VALUE positive and copies any default text. setInputValue
 * passes VALUE on as days, and getExportTimeHeader writes it under a localized label for exports.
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

public class DaysInput extends ReportViewInput {

    public DaysInput(String inputType) {
        super(inputType);
    }

    @Override
    public Object getInputMap(Long view_id) throws Exception {
        JSONObject sizeObj = new JSONObject();
        // The lookup is keyed on the report view id, whereas CpTagFilter uses the report id.
        Criteria timePeriodCriteria = new Criteria(Column.getColumn("DspReportViewInputMapping", "REPORT_VIEW_ID"), view_id, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("DspReportViewInputMapping", timePeriodCriteria);
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getFirstRow("DspReportViewInputMapping");
            sizeObj = new JSONObject(row.get("DEFAULT_VALUE").toString());
           // A missing, zero or negative VALUE becomes 365, e.g. {"VALUE":-3} gives 365 while
           // {"VALUE":30} is kept. A non-numeric VALUE makes getLong throw.
           if (!sizeObj.has("VALUE") || sizeObj.getLong("VALUE") <= 0) {
                sizeObj.put("VALUE", 365L);
            }
           // DEFAULT_TEXT is copied only when the column is set, so the key may be absent from the
           // result.
           if (row.get("DEFAULT_TEXT")!=null) {
               sizeObj.put("DEFAULT_TEXT", row.getString("DEFAULT_TEXT"));
           }	
        }
        return sizeObj;
    }

    @Override
    public void setInputValue(Object inputDataMap, Map<String, Object> reportInputMap) throws Exception {
        // getLong throws when VALUE is missing, which is the case for the empty object returned
        // when no mapping row exists.
        reportInputMap.put("days", ((JSONObject) inputDataMap).getLong("VALUE"));
    }

    @Override
    public void getExportTimeHeader(JSONObject inputDataMap, Map<String, Object> exportInputMap) throws Exception {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        exportInputMap.put(RB.getString("dsp.export_as.no_of_days"), inputDataMap.getLong("VALUE"));
    }
}
