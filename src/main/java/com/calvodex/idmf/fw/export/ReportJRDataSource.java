/*
 * Feeds one batch of string rows to JasperReports. The cursor starts before the first row, and
 * each field name is read as a column index into the current row.
 */
package com.calvodex.idmf.fw.export;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ReportJRDataSource implements JRDataSource{

    private IDMReportExporter.ExportConfig exporter;
    private ArrayList<String[]> rows;
    private int index = -1;

    public ReportJRDataSource(ArrayList<String[]> rows, IDMReportExporter.ExportConfig exporter) {
        this.rows = rows;
        this.exporter = exporter;
    }

    @Override
    public boolean next() throws JRException {
        return ++index < rows.size();
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        //field name - index no of field
        String fieldName = jrField.getName();

        String[] values = rows.get(index);
        // The field name is parsed as an index, so "2" returns the third value; a non-numeric name
        // throws NumberFormatException.
        return values[Integer.valueOf(fieldName)];
    }
}
