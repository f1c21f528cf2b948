/*
 * Builds the parameter map for a PDF or CSV table export from a request JSON. The constructor
 * fills the map with the report name and format, the formatted date range and generation time, and
 * localized labels. It also adds optional alert widget counts and filter text, plus a
 * ReportStatusUpdater aimed at a newly created dated output path; for PDF it adds a font as well.
 * Setters and add overwrite single entries afterwards, and getParameters, getRequest and
 * getStatusUpdator read them back. The constructor catches and prints every exception, so a failed
 * build leaves a partly filled map, or a null map if the failure came before the map was created.
 */
package com.calvodex.ela.server.common.export;

import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.la.Reports.ScheduleOptions;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;

import java.io.File;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.design.JRDesignReportFont;

import org.json.JSONException;
import org.json.JSONObject;

public class TableExportParams {
	/**
	 * Created in the constructor; every setter and getter works on this one map.
	 */
	private HashMap<String, Object> parameters = null;
	/**
	 * Image path stored under PDF_IMAGE_URL, built once at class load from the server.home system
	 * property.
	 */
	private static final String PDF_IMAGE_PATH = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "event" + File.separator + "images" + File.separator + "pdf.jpg";
	
	/**
	 * Base folder for on-demand exports; scheduled exports use SCHEDULE_EXPORT_FOLDER_PATH or a
	 * configured common directory instead.
	 */
	public static final String EXPORT_FOLDER_PATH=System.getProperty("server.home")+File.separator+"server"+File.separator+"reports"+File.separator+"direct_export"+File.separator;
	public static final String SCHEDULE_EXPORT_FOLDER_PATH=System.getProperty("server.home")+File.separator+"server"+File.separator+"reports"+File.separator+"scheduled_export"+File.separator;
	
	public static final String REPORT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Millisecond file-name timestamp; together with the random suffix it separates repeated
	 * exports of the same report.
	 */
	public static final String REPORT_NAME_DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss_SSS";
	
	/**
	 * Each day gets its own subfolder under the base path.
	 */
	public static final String REPORT_FOLDER_FORMAT = "yyyy_MM_dd";
	
	/**
	 * Source of the 0–999 suffix appended to each file name.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * getExportFormat gives the upper-case name stored under REPORT_FORMAT and EXPORT_FORMAT,
	 * while getFileType gives the lower-case file extension.
	 */
	public enum ReportExportFormat {
		PDF,
		CSV;
		
		public String getExportFormat() {
			switch (this) {
				case PDF:
					return "PDF";
				case CSV:
					return "CSV";
				default:
					return "PDF";
			}
		}
	}
	
	
	/**
	 * Adds the filter text and its localized label only when EXPORT_FILTER_UI_DATA is present and
	 * non-empty; otherwise neither key is set.
	 */
	public void addAlertFilterParameters(JSONObject jsonObject, ProductBundle productBundle, Locale locale)throws JSONException{
		
		String filterData = jsonObject.optString("EXPORT_FILTER_UI_DATA");
		if(filterData == null || filterData.isEmpty()){
			return;
		}
		
		parameters.put(TableExportConstants.FILTER_VALUES, filterData);
		parameters.put(TableExportConstants.I18N_FILTER_DATA, productBundle.getString(locale, "ela.tableexportparams.filterdata"));
		
	}
	
	/**
	 * When EXPORT_WIDGET_DATA is an object, copies its High, Medium, Low and All counts into the
	 * critical, trouble, attention and all keys, with labels. If any of the four entries is
	 * missing, getString throws, and the rest of the constructor is skipped.
	 */
	public void addAlertWidgetParameters(JSONObject jsonObject, ProductBundle productBundle, Locale locale) throws JSONException{
    	JSONObject widgetCount = jsonObject.optJSONObject("EXPORT_WIDGET_DATA");
		if(widgetCount != null){
			parameters.put(TableExportConstants.CRITICAL_ALERTS, widgetCount.getString("High"));
			parameters.put(TableExportConstants.TROUBLE_ALERTS, widgetCount.getString("Medium"));
			parameters.put(TableExportConstants.ATTENTION_ALERTS, widgetCount.getString("Low"));
			parameters.put(TableExportConstants.ALL_ALERTS, widgetCount.getString("All"));
			
			parameters.put(TableExportConstants.I18N_CRITICAL_ALERTS, productBundle.getString(locale, "ela.tableexportparams.criticalalerts"));
			parameters.put(TableExportConstants.I18N_TROUBLE_ALERTS, productBundle.getString(locale, "ela.tableexportparams.troublealerts"));
			parameters.put(TableExportConstants.I18N_ATTENTION_ALERTS, productBundle.getString(locale, "ela.tableexportparams.attentionalerts"));
			parameters.put(TableExportConstants.I18N_ALL_ALERTS, productBundle.getString(locale, "ela.tableexportparams.allalerts"));
			
		}
	}
	
	/**
	 * The request must carry DATE with startTime and endTime in epoch milliseconds, and a numeric
	 * JSREPORTUSERID. TIME_ZONE, if present, must be a java.util.TimeZone object, because it is
	 * cast directly.
	 */
	public TableExportParams(String reportName, ReportExportFormat format, JSONObject jsonObject) {
		try {
			
		    // A local variable that shadows the class constant of the same name; it holds the
		    // product's display pattern, which is used for all three dates below.
		    String REPORT_DATE_FORMAT = DateFormatUtil.getDisplayDateformat();
            SimpleDateFormat exportFormat = new SimpleDateFormat(REPORT_DATE_FORMAT);
            Object timeZoneObj = jsonObject.opt("TIME_ZONE");
            // Without TIME_ZONE, the formatter keeps the JVM default time zone.
            if (timeZoneObj != null) {
                exportFormat.setTimeZone((TimeZone)timeZoneObj);
            }
		    
			parameters = new HashMap<String, Object>();
			ProductBundle productBundle = ProductBundle.getInstance();
			Locale locale = productBundle.getServerBundle().getLocale();
			// An unset or empty server locale falls back to en_US for every label lookup.
			if (locale == null || locale.toString().length() == 0) {
			    locale = new Locale("en", "US");
			}
			parameters.put(TableExportConstants.REPORT_LOCALE, locale);
			// Both helpers write into the map, so they must run after it is created.
			addAlertWidgetParameters(jsonObject,productBundle,locale);
			addAlertFilterParameters(jsonObject,productBundle,locale);
			// getJSONObject throws when DATE is missing, which skips every later entry, including
			// the status updater.
			JSONObject date=jsonObject.getJSONObject("DATE");
			
			parameters.put(TableExportConstants.REPORT_NAME, reportName);
			parameters.put(TableExportConstants.REPORT_FORMAT, format.getExportFormat());
			parameters.put(TableExportConstants.TABLE_REPORT_REQUEST, jsonObject);
			parameters.put(TableExportConstants.PDF_IMAGE_URL, PDF_IMAGE_PATH);
			parameters.put(TableExportConstants.BRAND_NAME, productBundle.getRebrandingString("BrandName"));

			
			parameters.put(TableExportConstants.PDF_IMAGE_URL, PDF_IMAGE_PATH);
			parameters.put(TableExportConstants.REPORT_CONTENT_START_DATE, exportFormat.format(new Date(date.getLong("startTime"))));
			parameters.put(TableExportConstants.REPORT_CONTENT_END_DATE, exportFormat.format(new Date(date.getLong("endTime"))));
			// Passing a long works because DateFormat.format(Object) accepts a Number as epoch
			// milliseconds.
			parameters.put(TableExportConstants.REPORT_GENERTATED_TIME, exportFormat.format(System.currentTimeMillis()));
			// Stored as null when REPORT_CONTENT_LIST is absent.
			parameters.put(TableExportConstants.REPORT_CONTENT_LIST, jsonObject.optString("REPORT_CONTENT_LIST", null));	
			// dateFormat is copied only when the key exists; otherwise the map has no such entry.
			if (jsonObject.has("dateFormat")) {
			    parameters.put("dateFormat", jsonObject.optString("dateFormat", null));
			}
			
			parameters.put(TableExportConstants.I18N_REPORT_NAME, productBundle.getString(locale, "ela.tableexportparams.reportname"));
			parameters.put(TableExportConstants.I18N_GROUP_NAME, productBundle.getString(locale, "ela.tableexportparams.groupname"));
			parameters.put(TableExportConstants.I18N_REPORT_GENERATED_TIME, productBundle.getString(locale, "ela.tableexportparams.reportgeneratedtime"));
			parameters.put(TableExportConstants.I18N_CONTENT_FROM, productBundle.getString(locale, "ela.tableexportparams.from"));
			parameters.put(TableExportConstants.I18N_CONTENT_TO, productBundle.getString(locale, "ela.tableexportparams.to"));
			parameters.put(TableExportConstants.I18N_REPORT_CONTENTS_LIST, productBundle.getString(locale, "ela.tableexportparams.reportcontentslist"));
			parameters.put(TableExportConstants.I18N_OF, productBundle.getString(locale, "ela.tableexportparams.of"));
			
			// Throws when the request lacks JSREPORTUSERID, which leaves the status updater and
			// font unset.
			parameters.put(TableExportConstants.REPORT_USER_ID,jsonObject.getLong(TableExportConstants.REPORT_USER_ID));
			parameters.put(TableExportConstants.EXPORT_FORMAT,format.getExportFormat());
			ReportStatusUpdater statusUpdator=new ReportStatusUpdater();
			// A single timestamp feeds both the folder name and the file name, so the two always
			// agree on the day.
			LocalDateTime localDateTime = LocalDateTime.now();
			
			ScheduleOptions opInstance = ScheduleOptions.getInstance();
			ScheduleOptions.ScheduleNotif notifOption = opInstance.getNotifOption();
			String customDir = opInstance.getCommonDir();
			
			String basePath = EXPORT_FOLDER_PATH;
			// A scheduled export goes to the configured common directory when notification
			// includes file output and that directory is set. Otherwise it goes to the scheduled
			// export folder. Non-scheduled exports always use the direct export folder.
			if(jsonObject.optBoolean("IS_SCHEDULED", false)) {
			    basePath = (notifOption == ScheduleOptions.ScheduleNotif.FILE || notifOption == ScheduleOptions.ScheduleNotif.MAILANDFILE) && customDir !=null ? customDir : SCHEDULE_EXPORT_FOLDER_PATH;
			}

			StringBuilder folderBuilder = new StringBuilder(basePath)
                .append(File.separator)
                .append(localDateTime.format(DateTimeFormatter.ofPattern(REPORT_FOLDER_FORMAT)))
                .append(File.separator);
			File folderObj=new File(folderBuilder.toString());
			// Creates the day folder and any missing parents before the file path is handed to the
			// status updater.
			folderObj.mkdirs();
			// append reuses folderBuilder, so builder holds the full path. The name is the report
			// name with runs of whitespace joined by underscores, then the timestamp, a random
			// 0–999 suffix and the extension. For example, if skipUnsupportedChars leaves "Failed
			// Logons" unchanged, a PDF gets Failed_Logons_<timestamp>_<n>.pdf.
			StringBuilder builder = folderBuilder.append(String.join("_",statusUpdator.skipUnsupportedChars(reportName).split("\\s+")))
			        .append("_")
					.append(localDateTime.format(DateTimeFormatter.ofPattern(REPORT_NAME_DATE_FORMAT)))
					.append("_")
					.append(RANDOM.nextInt(1000))
					.append(".")
			        .append(getFileType(format));
			// The updater receives the path as built and its absolute form, plus the type, name,
			// user and a report id derived from the request.
			statusUpdator.setFilePath(builder.toString());
			statusUpdator.setOutputFileName(Paths.get(builder.toString()).toAbsolutePath().toString());
			statusUpdator.setFileType(getFileType(format));
			statusUpdator.setReportName(reportName);
			TableUniqueIdentifier tableUniqueIdentifier=new TableUniqueIdentifier(jsonObject, ResourceBundleMgr.getInstance().getServerLocale());
			statusUpdator.setReportID(tableUniqueIdentifier.getUniqueId());
			statusUpdator.setUserId(jsonObject.getLong(TableExportConstants.REPORT_USER_ID));
			// Only PDF exports get a font entry; CSV leaves REPORT_FONT unset.
			if(format == ReportExportFormat.PDF) {
			    // Font Encoding
			    String pdfFont = null;
	            String pdfEncoding = null;
	            // A failed lookup is printed and leaves both values null, so the defaults below
	            // apply.
	            try
	            {
	                pdfFont = ProductBundle.getInstance().getString("pdf.font");
	                pdfEncoding = ProductBundle.getInstance().getString("pdf.encoding");
	            }
	            catch(Exception ee){
	                ee.printStackTrace();
	            }
	            // Only a null font triggers the defaults; a configured font with a null encoding
	            // keeps that null encoding.
	            if(pdfFont == null) {
	                pdfFont = "Helvetica";
	                pdfEncoding = "CP1252";
	            }
	            
	            JRDesignReportFont font = new JRDesignReportFont();
	            font.setPdfEncoding(pdfEncoding);
	            font.setPdfFontName(pdfFont);
	            parameters.put(TableExportConstants.REPORT_FONT,font);		
		    }
			// Stored last, so any earlier exception leaves REPORT_UPDATER unset and
			// getStatusUpdator returns null.
			parameters.put(TableExportConstants.REPORT_UPDATER,statusUpdator);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any format other than CSV maps to the pdf extension.
	 */
	private String getFileType(ReportExportFormat format) {
		switch (format) {
			case CSV: return "csv";
			default: return "pdf";
		}
	}
	
	public void setReportName(String reportName) {
		parameters.put(TableExportConstants.REPORT_NAME, reportName);
	}
	
	/**
	 * Stores the enum itself, whereas the constructor stores the string from getExportFormat.
	 */
	public void setReportForamt(ReportExportFormat format) {
		parameters.put(TableExportConstants.REPORT_FORMAT, format);
	}
	
	/**
	 * getRequest casts this entry to JSONObject, so storing any other type makes that getter throw
	 * ClassCastException.
	 */
	public void setTableRequest(Object requestHandler) {
		parameters.put(TableExportConstants.TABLE_REPORT_REQUEST, requestHandler);
	}
	
	public void setPdfImagePath(String pdfImagePath) {
		parameters.put(TableExportConstants.PDF_IMAGE_URL, pdfImagePath);
	}
	
	public void setDeviceGroupName(String groupName) {
		parameters.put(TableExportConstants.REPORT_DEVICE_GROUP, groupName);
	}
	
	public void setStartDate(String startDate) {
		parameters.put(TableExportConstants.REPORT_CONTENT_START_DATE, startDate);
	}
	
	public void setEndDate(String endDate) {
		parameters.put(TableExportConstants.REPORT_CONTENT_END_DATE, endDate);
	}
	
	public void setGeneratedTime(String generatedTime) {
		parameters.put(TableExportConstants.REPORT_GENERTATED_TIME, generatedTime);
	}
	
	public void setContentList(String contentList) {
		parameters.put(TableExportConstants.REPORT_CONTENT_LIST, contentList);
	}
	
	public void setSingleRowTemplate(String singleRowTemplate) {
		parameters.put(TableExportConstants.SINGLE_ROW_TEMPLATE, singleRowTemplate);
	}
	
	public void setBrandName(String brandName) {
		parameters.put(TableExportConstants.BRAND_NAME, brandName);
	}
	
	/**
	 * Returns the map itself, so changes made by callers show up in this object.
	 */
	public HashMap<String, Object> getParameters() {
		return parameters;
	}
	
	public JSONObject getRequest() {
		return (JSONObject)parameters.get(TableExportConstants.TABLE_REPORT_REQUEST);
	}
	
	public ReportStatusUpdater getStatusUpdator() {
		return (ReportStatusUpdater)parameters.get(TableExportConstants.REPORT_UPDATER);
	}
	
	/**
	 * Puts any key, overwriting an existing value.
	 */
	public void add(String key, Object value) {
		parameters.put(key, value);
	}
	
	public Object get(String key) {
		return parameters.get(key);
	}
	
	public void setDynamicallyGenerated(Boolean isDynamicallyGenerated) {
		parameters.put(TableExportConstants.IS_DYNAMICALLY_GENERATED, isDynamicallyGenerated);
	}
}
