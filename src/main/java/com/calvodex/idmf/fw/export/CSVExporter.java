/*
 * Writes a report as CSV in the Excel dialect. onStart opens the output, optionally inside a
 * password-protected zip entry, and sets up a header of localized column names; onNext appends one
 * record per row after handleData converts the values; onComplete closes the printer. Calls must
 * come in that order, since onNext uses the printer that onStart creates.
 */
package com.calvodex.idmf.fw.export;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.OutputStreamWriter;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CSVExporter extends IDMReportExporter {
	private CSVPrinter csvPrinter;
	private FileWriter fileWriter;
	int row = 0;

	public CSVExporter() {
		super();

	}

	@Override
	public void onStart(IDMReportExporter.ExportConfig exporter) throws Exception {
		super.onStart(exporter);
		String[] headers = new String[exporter.exportReportColumns.length()];
		for (int i = 0; i < exporter.exportReportColumns.length(); i++) {
			headers[i] = rb.getString(exporter.exportReportColumns.getJSONObject(i).getString("FIELD_DISPLAY_NAME"));
		}

		BufferedWriter bufferedWriter;

		if(exporter.isPasswordProtected){
			// The zip stream needs an entry opened with putNextEntry before any CSV bytes are
			// written; the entry's parameters come from the report name, password and file
			// extension.
			ZipOutputStream zos = new ZipOutputStream(exporter.getOutputStream(),exporter.getPassword().toCharArray());
			zos.putNextEntry(IDMExportUtil.getZipParams(exporter.getReportName(),exporter.getPassword(), exporter.exportType.getFileExtension()));
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(zos));
		}
		else {
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(exporter.getOutputStream()));
		}

		// With a header configured, CSVPrinter writes the header record as soon as it is
		// constructed, so the headers appear even when no rows follow.
		csvPrinter = new CSVPrinter(bufferedWriter,CSVFormat.EXCEL.withHeader(headers));
	}

	@Override
	public void onNext(Object values[]) throws Exception {
		super.onNext(values);
		String[] customValues = handleData(values);
		csvPrinter.printRecord(customValues);
		row++;
	}

	@Override
	public void onComplete() throws Exception {
		safeClose(this.fileWriter);
		safeClose(this.csvPrinter);
		super.onComplete();
	}
}
