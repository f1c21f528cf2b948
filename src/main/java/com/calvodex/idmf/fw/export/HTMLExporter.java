/*
 * Renders a report as a standalone HTML document, optionally inside a password-protected zip
 * entry. onStart writes the head with styles and an embedded logo, then the title, the header
 * properties and any chart SVG; onNext buffers rows and writes them as one paged table every 25
 * rows; onComplete prints the last partial page, adds a no-data notice when the report is empty
 * and closes the document. Column widths are computed once, from the first page's rows, and reused
 * on every later page.
 */
package com.calvodex.idmf.fw.export;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

public class HTMLExporter extends IDMReportExporter {
	private FileWriter fw;
	private BufferedWriter bw;
	private int rowItr = 0;
	private int pageNumber = 0;
	ArrayList<String[]> valuesArray = new ArrayList<String[]>();
	LinkedHashMap<Integer, Integer> colIndexVsWidth = null;

	private static final Logger LOGGER = Logger.getLogger(HTMLExporter.class.getName());

	@Override
	public void onStart(IDMReportExporter.ExportConfig exporter) throws Exception {
		super.onStart(exporter);

		if(exporter.isPasswordProtected){
			ZipOutputStream zos = new ZipOutputStream(exporter.getOutputStream(),exporter.getPassword().toCharArray());
			zos.putNextEntry(IDMExportUtil.getZipParams(exporter.getReportName(),exporter.getPassword(), exporter.exportType.getFileExtension()));
			this.bw = new BufferedWriter(new OutputStreamWriter(zos));
		}
		else {
			this.bw = new BufferedWriter(new OutputStreamWriter(exporter.getOutputStream()));
		}

		// This order fixes the layout: head and logo, then title, properties and chart, all before
		// any table page.
		openHtml();
		writeTitle();
		writeProperties();
		drawChart();
	}
	
	private void drawChart() throws Exception {
		String chartSVG = exporter.getChartSVG();
		if (chartSVG != null) {
		    // Prepares the chart SVG for static output. A specific character sequence becomes
		    // three dots, the two translucent fills become none, and clip-path attributes are
		    // renamed so no clipping applies. The full three-character sequence is replaced before
		    // its two-character prefix is stripped; swapping these steps would leave its last
		    // character behind.
		    chartSVG = chartSVG.replace("\u00e2\u0080\u00a6", "...")
		    		.replace("rgba(249, 249, 249, .85)", "none")
		    		.replace("rgba(192,192,192,0.0001)", "none")
		    		.replace("clip-path=\"url(", "clip-path-dummy=\"url(")
		    		.replace("clip-path='url(", "clip-path-dummy='url(")
		    		.replace("\u00e2\u0080", "");
			bw.write("<div style=\"width:auto;height: 300px;margin:0 auto;text-align:center ;float:none\" align=\"middle\" class=\"chart\">" + chartSVG + "</div>");
		}
	}

	private void writeProperties() throws IOException, Exception {
		// Each entry is an object whose keys are bundle keys for labels and whose values are
		// bundle keys for the shown text; both are localized, and only the value is HTML-escaped.
		if (exporter.headerProperties != null && exporter.headerProperties.length() != 0) {
			bw.write("<div>");
			bw.write("<dl>");
			for (int i = 0; i < exporter.headerProperties.length(); i++) {
				JSONObject headerProperty = exporter.headerProperties.getJSONObject(i);
				Iterator it = headerProperty.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					bw.write("<dt>" + rb.getString(key) + "</dt>");
					bw.write("<dd> : " + StringEscapeUtils.escapeHtml4(rb.getString(headerProperty.getString(key))) + "</dd>");
				}
			}
			bw.write("</dl>");
			bw.write("</div>");
		}
	}

	private void writeTitle() throws IOException, Exception {
		bw.write("<p class=\"title\">" + rb.getString(exporter.title) + "</p><br>");
	}

	private void writeHeader() throws IOException, Exception {
		bw.write("<tr>");
		// Widths are fixed from the rows buffered when the first page prints, at font size 12, so
		// later pages keep the same column layout.
		calculateWidth();
		for (int i = 0; i < exporter.exportReportColumns.length(); i++) {
			int width = colIndexVsWidth.get(i);
			JSONObject exportColumn = exporter.exportReportColumns.getJSONObject(i);
			bw.write("<th style=\"width:" + width + "px\">" + rb.getString(exportColumn.getString("FIELD_DISPLAY_NAME")) + "</th>");
		}
		bw.write("</tr>");
	}

	private void openHtml() throws IOException {
		StringBuilder style = new StringBuilder();
		// The logo is embedded as a base64 data URL in the CSS logo class, so the HTML needs no
		// separate image file.
		if (exporter.getLogoPath() != null) {
			String logoContent = JRDesignUtil.getBase64Image(exporter.getLogoPath());
			style.append(".logo{background:url(").append("data:image/bmp;base64," + logoContent).append(")}\n");
		}

		style.append(" body {font-family: \"Open Sans\",Helvetica Neue,Helvetica,Arial,sans-serif; line-height: 1.42857143; color: #000; font-size: 12px; background-color: #fff; width: 100%; } table{display: table; table-layout: fixed; border-collapse: separate; border-spacing: 2px; border-color: grey; border-collapse: collapse; border-spacing: 0; width: 96%; margin:2%; max-width: 96%; margin-bottom: 18px; } th{background: #4d5c64; color: #fff; font-weight: 400; border-width: 0!important; text-align: left; padding: 10px; line-height: 1.6; vertical-align: top; } td {padding: 10px; line-height: 1.6; border-bottom: 1px solid #ddd; word-wrap: break-word;} .page{text-align: center; } .title{text-align: center; font-weight:bold; font-size: 15px; } dt, dd {font-size: 13px; margin-left: 3%; margin-bottom: 10px; } dt { float: left; clear: left; font-weight: bold; width: 10%;} dd { float: left; } .logo{clear: both; float: left; display: block; position: relative; margin:1% 1% 1% 2%;width:200px} .chart{clear: both;float: left;display: block;position: relative; margin: 1% 1% 1% 2%; width: 200px;}");

		this.bw.write("<!DOCTYPE html> <html lang=\"en\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"> <title>" + exporter.getTitle() + "</title> <style>" + style + "</style> </head> <body>");
		if (exporter.getLogoPath() != null)
			bw.write("<div class=\"logo\" style=\"float:none;width:250px;height:50px;background-repeat: no-repeat;background-size: contain;\"></div>");
	}

	@Override
	public void onNext(Object values[]) throws Exception {
		super.onNext(values);

		String[] customValues = handleData(values);
		valuesArray.add(customValues); // Rows[] actual row values
		// The pre-increment counts this row first, so the 25th, 50th and later rows each trigger a
		// page: 60 rows give pages after rows 25 and 50, leaving 10 buffered for onComplete.
		if (++this.rowItr % 25 == 0) {
			printPage();
			valuesArray = new ArrayList<String[]>();
		}
	}

	private void printPage() throws Exception {
		openTable();
		writeHeader();
		for (int i = 0; i < valuesArray.size(); i++) {
			String[] values = valuesArray.get(i);
			bw.write("<tr>");
			for (int j = 0; j < exporter.exportReportColumns.length(); j++) {
				// Each cell is escaped and its $line_sep$ markers become line breaks; each
				// buffered row must have at least as many values as there are columns.
				bw.write(getWrappedContent("td", values[j]));
			}
			bw.write("</tr>");
		}
		closeTable();
		setPageNumber();
	}

	private void calculateWidth() throws Exception {
		if (colIndexVsWidth == null) {
			colIndexVsWidth = JRDesignUtil.calculateWidth(exporter.exportReportColumns, 12, valuesArray);
		}
	}

	private void openTable() throws IOException {
		// openHtml already wrote the first page's logo, so pageNumber 0 skips it here; later pages
		// repeat the logo unless excludeLogoInAllHeaders is set.
		if (!exporter.excludeLogoInAllHeaders && exporter.getLogoPath() != null && pageNumber != 0)
			bw.write("<div class=\"logo\" style=\"float:none;width:250px;height:50px;background-repeat: no-repeat;background-size: contain;\"></div>");
		bw.write("<table>");
	}

	private void closeTable() throws IOException {
		bw.write("</table>");
	}

	/**
	 * A final page prints when rows remain past the last multiple of 25, or when no rows came at
	 * all, which gives one table holding only its header; 50 rows skip this step because onNext
	 * already printed both pages.
	 */
	@Override
	public void onComplete() throws Exception {
		// print the remaining rows of the last, partially filled page
		if (this.rowItr == 0 || this.rowItr % 25 != 0) {
			printPage();
			valuesArray = new ArrayList<String[]>();
		}

		if (exporter.isEmpty) {
			IDMExportHandler.fillHTMLNoData(bw,this);
		}
		closeHtml();
		safeClose(this.bw);
		super.onComplete();
	}

	private void setPageNumber() throws IOException {
		// The pre-increment makes the first page number 1; the map adds the page class that
		// centres the text.
		this.bw.write(getWrappedContent("p", "Page : " + Integer.toString(++pageNumber), new HashMap<String, String>() {
			{
				put("class", "page");
			}
		}));
		this.bw.write("</br></br></br></br></br>");
	}

	public String getWrappedContent(String tag, String content) {
		// Escaping runs before the markers become br tags, so the inserted tags stay as markup.
		return "<" + tag + ">" + StringEscapeUtils.escapeHtml4(content).replaceAll("\\$line_sep\\$", "<br>") + "</" + tag + ">";
	}

	public String getWrappedContent(String tag, String content, Map<String, String> properties) {
		StringBuilder sb = new StringBuilder();
		// A null or empty map falls back to the two-argument form; otherwise each entry becomes a
		// key="value" attribute, in the map's iteration order.
		if (properties == null || properties.isEmpty()) {
			return getWrappedContent(tag, content);
		} else {
			sb.append("<").append(tag);
			for (Map.Entry<String, String> stringStringEntry : properties.entrySet()) {
				sb.append(" ");
				sb.append(stringStringEntry.getKey()).append("=\"");
				sb.append(stringStringEntry.getValue()).append("\"");
			}
			sb.append(">");
			sb.append(content);
			sb.append("</").append(tag).append(">");
			return sb.toString();
		}
	}

	private void closeHtml() throws IOException {
		this.bw.write("</body></html>");
	}
}
