package com.calvodex.ads.fw.common.export.itext.design;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.lowagie.text.pdf.PdfPageEvent;

import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * Lays out the items of an export as a PDF document.
 */
public interface ITextDesign {

    void write(ExportData exportData, List<ExportItem> items, OutputStream outputStream) throws Exception;

    /**
     * The header and footer of the pages; null for none.
     */
    PdfPageEvent getPageEventHandler(JSONObject params);
}
