/*
 * Called by the PDF writer as each page ends, it draws header and footer text straight onto the
 * page's direct content, outside the margins, so it never shifts the document's own flow.
 */
package com.calvodex.ads.fw.common.export.itext.design;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes the report name at the top of every page but the first, and the product name, the
 * generation time and the page number at the bottom.
 */
public class DefaultPageEventHandler extends PdfPageEventHelper {

    private final Font font;
    private final String reportName;
    private final String productName;
    private final String generationTime;

    public DefaultPageEventHandler(Font font, String reportName, String productName, String generationTime) {
        // Copied before shrinking to 8 points, so the caller's font is left unchanged.
        this.font = new Font(font);
        this.font.setSize(8);
        this.reportName = reportName;
        this.productName = productName;
        this.generationTime = generationTime;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        PdfContentByte content = writer.getDirectContent();
        float left = document.left();
        float right = document.right();
        // Page 1 gets no header, and a null report name draws none on any page.
        if (writer.getPageNumber() > 1 && reportName != null) {
            ColumnText.showTextAligned(content, Element.ALIGN_LEFT, new Phrase(reportName, font), left, document.top() + 15, 0);
        }
        // All footer parts share one baseline 20 points below the bottom margin.
        float bottom = document.bottom() - 20;
        if (productName != null) {
            ColumnText.showTextAligned(content, Element.ALIGN_LEFT, new Phrase(productName, font), left, bottom, 0);
        }
        if (generationTime != null) {
            ColumnText.showTextAligned(content, Element.ALIGN_CENTER, new Phrase(generationTime, font), (left + right) / 2, bottom, 0);
        }
        // The page number is drawn right-aligned on every page, with no total.
        ColumnText.showTextAligned(content, Element.ALIGN_RIGHT, new Phrase(String.valueOf(writer.getPageNumber()), font), right, bottom, 0);
    }
}
