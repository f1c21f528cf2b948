package com.calvodex.ads.fw.common.incident.export.design;

import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;

import org.json.JSONObject;

/**
 * The PDF design of incident exports: cells of tables with the given font size, colours,
 * padding, borders and, optionally, an anchor or a link.
 */
public class IncidentITextDesign extends DefaultITextDesign {

    protected Font font = getFont();

    public PdfPCell getCell(String text) {
        return getCell(1, 1, 8, text, 5f, 5f, 5f, 5f, Color.BLACK, null, null, null, null, Rectangle.BOX, new Color(228, 228, 228));
    }

    public PdfPCell getCell(String text, int colSpan, Color borderColor) {
        return getCell(1, colSpan, 8, text, 5f, 5f, 5f, 5f, Color.BLACK, null, null, null, null, Rectangle.BOX, borderColor);
    }

    public PdfPCell getCell(String text, Color background, int colSpan, Color borderColor) {
        return getCell(1, colSpan, 8, text, 5f, 5f, 5f, 5f, Color.BLACK, background, null, null, null, Rectangle.BOX, borderColor);
    }

    public PdfPCell getCell(int fontSize, String text, Color fontColor, Color background, int border, Color borderColor) {
        return getCell(1, 1, fontSize, text, 5f, 5f, 5f, 5f, fontColor, background, null, null, null, border, borderColor);
    }

    public PdfPCell getCell(int fontSize, String text, float paddingLeft, float paddingRight, float paddingTop, float paddingBottom, Color fontColor, Color background,
            int border, Color borderColor) {
        return getCell(1, 1, fontSize, text, paddingLeft, paddingRight, paddingTop, paddingBottom, fontColor, background, null, null, null, border, borderColor);
    }

    /**
     * A cell spanning the rows and columns, its text in the size and colour, with the padding,
     * background and border; anchorName makes the text a link target, destination a link to a
     * target of this document, url a link out.
     */
    public PdfPCell getCell(int rowSpan, int colSpan, int fontSize, String text, float paddingLeft, float paddingRight, float paddingTop, float paddingBottom,
            Color fontColor, Color background, String anchorName, String destination, String url, int border, Color borderColor) {
        Font cellFont = getFont();
        cellFont.setSize(fontSize);
        if (fontColor != null) {
            cellFont.setColor(fontColor);
        }
        String value = text == null ? "" : text;
        Phrase phrase;
        if (anchorName != null || url != null) {
            Anchor anchor = new Anchor(value, cellFont);
            if (anchorName != null) {
                anchor.setName(anchorName);
            }
            if (url != null) {
                anchor.setReference(url);
            }
            phrase = anchor;
        } else if (destination != null) {
            phrase = new Phrase(new Chunk(value, cellFont).setLocalGoto(destination));
        } else {
            phrase = new Phrase(value, cellFont);
        }
        PdfPCell cell = new PdfPCell(phrase);
        cell.setRowspan(rowSpan);
        cell.setColspan(colSpan);
        cell.setPaddingLeft(paddingLeft);
        cell.setPaddingRight(paddingRight);
        cell.setPaddingTop(paddingTop);
        cell.setPaddingBottom(paddingBottom);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        if (background != null) {
            cell.setBackgroundColor(background);
        }
        cell.setBorder(border);
        if (borderColor != null) {
            cell.setBorderColor(borderColor);
        }
        return cell;
    }

    /** The cell of one value of a tab row; a plain cell unless a design shows it otherwise. */
    public PdfPCell handleValueExport(String key, String value, String tab, JSONObject tabData, JSONObject widthObj, int count) throws Exception {
        return getCell(value, 1, new Color(228, 228, 228));
    }
}
