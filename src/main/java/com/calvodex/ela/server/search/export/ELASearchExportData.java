/*
 * Builds the metadata for a search export: init picks the output file path, getIndexParams
 * assembles the PDF cover-table values, and getDesign supplies a page event handler for headers.
 * getIndexParams stores the formatted generation time in generationTime, and the page event
 * handler later reads that value, so for PDFs getIndexParams should run before pages are rendered.
 * Otherwise the header shows whatever generationTime held before.
 */
package com.calvodex.ela.server.search.export;

import com.adventnet.la.util.ProductBundle;
import com.lowagie.text.pdf.PdfPageEvent;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.export.itext.design.DefaultPageEventHandler;
import com.calvodex.ads.fw.common.export.itext.design.ITextDesign;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.search.export.SearchExportData;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ela.server.common.util.TimeUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELASearchExportData extends SearchExportData{

	public static final String HOUR_RANGE = "pdfHome_hourRange";
	public static final String SELECTED_DAYS = "pdfHome_selectedDays";
	public static final String REPORT_LIST = "pdfHome_ReportList";

	@Override
	public void init(Long exportId, JSONObject exportDetails) throws Exception {
		super.init(exportId, exportDetails);
		// The output path is the export output directory plus the export name with spaces turned
		// into underscores, a start-time stamp and a random UUID. Because SS prints milliseconds
		// as at least two digits, 5 ms becomes "05". With the UUID added, two exports of the same
		// name started in the same millisecond still get distinct files. The extension is the
		// export type, with one exception noted below.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss_SS");
		// Password protected CSV exports are packed into a zip archive
		String outputFileName = ObjectFactory.getServiceProperty("ads.export.output_dir", "") +File.separator+ getExportName().replaceAll(" ", "_") + "-" + dateFormat.format(new Date(getStartedTime())) + "_!" + UUID.randomUUID() + "." + ("csv".equals(getType()) && isPasswordProtected() ? "zip" : getType());
		setOutFileName(outputFileName);
	}
	
	public JSONObject getIndexParams() throws Exception {
		JSONObject docTemplate = new JSONObject();
		// Only PDF exports get index parameters; any other type returns an empty JSONObject.
		if("pdf".equalsIgnoreCase(getType())) {
			JSONObject exportDetails = ObjectFactory.getInstance().getExportAdapter().getExportParams(getExportId());
			// If the user's personalized formats have no TIME_FORMAT, the time-first pattern is
			// used, giving output such as "14:05:09 31-01-2024".
			String format = PersonalizeUtil.getDateTimeFormat(getUserId()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			// Without a TIMEZONE entry the JVM default zone applies. The same formatter renders
			// the generation, from and to times, so all three share one zone.
			if(exportDetails.has("TIMEZONE")) {
				dateFormat.setTimeZone(TimeZone.getTimeZone(exportDetails.getString("TIMEZONE")));
			}
			// This value is read later by the page event handler built in getDesign.
			generationTime = dateFormat.format(new Date());
			// Both slash kinds in the configured image path are turned into the platform
			// separator, so a relative path written with either slash resolves under server.home.
			String baseImageUrl = System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("ads.export.base_image_url", "export/images/baseImage.jpg").replace("\\", File.separator).replace("/", File.separator);
			JSONArray tableValues = new JSONArray();
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
			// Each table row is a one-key object mapping a localized label to its value, and the
			// order of these puts fixes the row order. A missing startTime or endTime gives 0
			// through optLong and renders as the epoch instant.
			tableValues.put(new JSONObject().put(resourceBundle.handleGetObject("ads.export.genTime").toString(), generationTime));
			tableValues.put(new JSONObject().put(resourceBundle.handleGetObject("ads.export.fromTime").toString(), dateFormat.format(new Date(getDateInfo().optLong("startTime")))));
			tableValues.put(new JSONObject().put(resourceBundle.handleGetObject("ads.export.toTime").toString(), dateFormat.format(new Date(getDateInfo().optLong("endTime")))));
			// When no dateTimeFilter is present, hour range type "0" is passed to
			// TimeUtil.getHourRange.
			tableValues.put(new JSONObject().put(resourceBundle.handleGetObject(HOUR_RANGE).toString(), TimeUtil.getHourRange(new JSONObject().put("HOUR_RANGE_TYPE", getDateInfo().optString("dateTimeFilter", "0")), getUserId())));
			// Selected days is always shown as the localized "All" label.
			tableValues.put(new JSONObject().put(resourceBundle.handleGetObject(SELECTED_DAYS).toString(), ProductBundle.getInstance().getString("All")));
			tableValues.put(new JSONObject().put(resourceBundle.handleGetObject(REPORT_LIST).toString(), resourceBundle.handleGetObject("ads.reports.search_report").toString()));
			docTemplate.put("indexImagePath", baseImageUrl);
			docTemplate.put("reportName", getExportName());
			docTemplate.put("tableValues", tableValues);
		}
		return docTemplate;
	}
	
	public ITextDesign getDesign() {
		return new DefaultITextDesign() {
			
			public PdfPageEvent getPageEventHandler(JSONObject params) {
				// By default the header shows the brand name, a space and the productName
				// property. OEM-rebranded installs show the brand name alone.
				String productName = ProductBundle.getInstance().getRebrandingString("BrandName") + " " + ObjectFactory.getServiceProperty("productName", "");
				if (ProductBundle.isOEMRebranded()) {
					productName = ProductBundle.getInstance().getRebrandingString("BrandName");
				}
				// generationTime is read from the enclosing export object at the moment the
				// handler is created.
				return new DefaultPageEventHandler(getFont(), params.optString("reportName"), productName, ELASearchExportData.this.generationTime);
			}
		};
	}

}
