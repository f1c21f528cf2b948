package com.calvodex.ads.fw.common.incident.export;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;

import java.util.List;

import org.json.JSONObject;

/**
 * The base of the exports of incident tabs; a product's export sets its type and design in init.
 * A tab that lists its rows (an {@link ExportDataList}) is given the export's details (with
 * EXPORT_ID, EXPORT_TYPE, and LOCALE and TIMEZONE as objects) as its export params, and is
 * written as one "TABLE" item of its params (its columns and the details).
 */
public abstract class IncidentTabExportData extends ExportData {

    @Override
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        super.init(exportId, exportDetails);
        if (this instanceof ExportDataList) {
            JSONObject exportParams = new JSONObject(exportDetails.toString());
            exportParams.put("EXPORT_ID", exportId);
            exportParams.put("EXPORT_TYPE", getType());
            exportParams.put("LOCALE", getExportLocale());
            exportParams.put("TIMEZONE", getExportTimeZone());
            ((ExportDataList) this).setExportParams(exportParams);
        }
    }

    @Override
    public List<ExportItem> getExportItems() throws Exception {
        List<ExportItem> items = super.getExportItems();
        for (ExportItem item : items) {
            item.setType("TABLE");
            item.setParams(((ExportDataList) this).getExportParams());
        }
        return items;
    }
}
