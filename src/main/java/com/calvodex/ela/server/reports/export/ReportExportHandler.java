/*
 * Builds one user's report export using JasperReports. The constructor fills a shared
 * ReportParameter with a base path, localized labels, CSV headers and the brand name. It also
 * creates a ReportStatusUpdater and adds it to export history for unscheduled runs. Callers then
 * put the name, time range, format, data handlers and device list onto that same parameter object.
 * startExport fills the ReportMain template from it, writes a CSV or PDF file, optionally zips a
 * password-protected CSV, and marks the status complete. The name and format used for the output
 * file are those set before startExport runs.
 */
package com.calvodex.ela.server.reports.export;

import com.adventnet.la.Reports.ExportThreadMonitor;
import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.ela.server.devices.datamodel.DeviceTableExportDataModel;
import com.calvodex.ela.server.reports.export.jasper.JasperUtil;
import com.calvodex.ela.server.reports.export.jasper.ReportParameter;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.search.datamodel.SearchDataModel;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.ela.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.TimeZone;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the core class for all export operations. Export Handler initiates Report Main jasper and feed the parameters to it
 * It also update the status of the export for updation in UI
 * it exports the report in specified formats as specified

 */

public class ReportExportHandler {

    private static final Logger LOGGER = Logger.getLogger(ReportExportHandler.class.getName());
    private ReportParameter reportParameter = null;
    private ReportStatusUpdater status = null;
    private String filelocation = null;
    /**
     * Any value other than "csv" (in any case) selects the PDF exporter, while the file extension
     * uses this value lowercased.
     */
    private String format = "pdf";
    private String exportSource = null; //Used for identifying search export or Report Export
	private ExportThreadMonitor threadMonitor = null;
	private Long userID;

    /**
     * userID is assigned before initiateReportParameter runs because that method reads the field
     * to pick the user's locale for every label.
     */
    public ReportExportHandler(Long userID, Long scheduleID) {
    	this.userID = userID;
        LOGGER.info("ExportHandler initiated for User : "+userID);
        if(scheduleID != null) {
            LOGGER.info("Scheduled Repport ID: "+scheduleID);
        }
        initiateReportParameter();
        initiateStatusUpdater(userID,scheduleID);
    }
    
    /**
     * An exportSource of "Search" (any case) makes CSV exports use CustomCsvExporter instead of
     * JRCsvExporter.
     */
    public ReportExportHandler(Long userID, Long scheduleID, String exportSource) {
    	this(userID, scheduleID);
        this.exportSource = exportSource;        
    }
    
    /**
     * The name goes to the template parameters and replaces the "New Report Request" placeholder
     * in the status. startExport also builds the output file name from it, so it must be set
     * before export.
     */
    public void setReportName(String reportName) {
        LOGGER.info("ExportHandler Report Name: " + reportName);
        reportParameter.put("reportName", reportName);
        status.setReportName(reportName);
    }

	public String getReportName() {
		return (String) reportParameter.get("reportName");
	}
    
	public void setTime(String startDate,String endDate) {
        reportParameter.put("startDate", startDate);
        reportParameter.put("endDate", endDate);
    }

    /**
     * Formats the current time with the product display pattern in the caller's time zone, and
     * gives that text to both the status and the "genTime" parameter.
     */
    public void setCreatedDate(TimeZone timeZone) {
        SimpleDateFormat df = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        df.setTimeZone(timeZone);
        status.setCreatedDate(df.format(System.currentTimeMillis()));
        reportParameter.put("genTime", df.format(System.currentTimeMillis()));
    }

    public void setReportsList(String reportList) {

        reportParameter.put("reportList", reportList);
    }
    public void setHourRange(String hourRange) {
        reportParameter.put("hourRange", hourRange);
    } 
    public void setSelectedDays(String selectedDays) {
        reportParameter.put("selectedDays", selectedDays);
    }
    
	public void addSearchDataModel(SearchDataModel searchDataModel) {
		reportParameter.addDataHandler(searchDataModel);
	}

	public void setSearchQueryParams(SearchQueryParams sqp) {
		reportParameter.setSearchQueryParams(sqp);
	}

    /**
     * The status is not attached to the parameters by the constructor; the fill process can only
     * report through it after this call.
     */
    public void setStatusUpdater() {
        reportParameter.setStatus(status);
    }

    private void initiateReportParameter() {
        reportParameter = new ReportParameter();
        // A filesystem path with a trailing separator, e.g. "<server.home>/webapps/event/" on
        // Unix.
        String baseURL = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "event" + File.separator;
        reportParameter.put("baseURL", baseURL);
        ProductBundle i18n = ProductBundle.getInstance();
        Locale locale = ResourceBundleMgr.getInstance().getUserLocale(userID);
        reportParameter.put("pdfHome_ReportName", i18n.getString(locale,"pdfHome_ReportName"));
        reportParameter.put("pdfHome_GroupName", i18n.getString(locale,"pdfHome_GroupName"));
        reportParameter.put("pdfHome_GenTime", i18n.getString(locale,"pdfHome_GenTime"));
        reportParameter.put("pdfHome_FromTime", i18n.getString(locale,"pdfHome_FromTime"));
        reportParameter.put("pdfHome_ToTime", i18n.getString(locale,"pdfHome_ToTime"));
        reportParameter.put("pdfHome_hourRange", i18n.getString(locale,"pdfHome_hourRange"));
        reportParameter.put("pdfHome_selectedDays", i18n.getString(locale,"pdfHome_selectedDays"));
        reportParameter.put("pdfHome_ReportList", i18n.getString("pdfHome_ReportList"));

        //The header value is read from the SystemConfigurations table and used in the CSV format.
        reportParameter.put("CSV_Export_Headers", ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations","CSV_Export_Headers"));
        reportParameter.put("BRAND_NAME", i18n.getRebrandingString("BrandName"));
        reportParameter.put("I18N_OF", i18n.getString(locale,"ela.tableexportparams.of"));
        reportParameter.put("pdfHome_and_more", i18n.getString(locale, "pdfHome_and_more"));
        
    }

    private void initiateStatusUpdater(Long userID,Long scheduleID) {
        status = new ReportStatusUpdater();
        // Every handler uses the same report ID of 1; the history entry is told apart by user and
        // name, not by this ID.
        status.setReportID(1L);
        status.setUserId(userID);
        status.setReportName("New Report Request");
        status.setThread(Thread.currentThread());
        // Only ad hoc exports, with no schedule ID, are listed in ExportHistory.
        if(scheduleID == null) {
            ExportHistory.getInstance().add(status);
        }
    }

    /**
     * The parameter object is used as both the fill parameters and the data source, so every
     * setter must run before this call. The status moves through states 1 and 2 during the fill.
     * It receives the file path and completion only if the export itself succeeds.
     */
    public void startExport(ExportDetails ed) throws IOException, JRException {
        if (reportParameter == null) {
            LOGGER.info("Export Parameters are not available");
            return;
        }
        String fileName = "/reports/ReportMain.jasper";
        URL url = this.getClass().getResource(fileName);
        InputStream stream = null;
        // The location is joined to the file name by plain concatenation, so it must end with a
        // separator: "/exports/" plus a sanitized name, suffix "7" and format "CSV" gives
        // "/exports/<name>_7.csv".
        filelocation = ed.getLocation();
        File file = new File(filelocation);
        if (!file.exists()) {
            file.mkdirs();
        }
        String outputFileName = FileUtils.getValidFilename(getReportName())+ "_" +  ed.getreportSuffix() + "." + format.toLowerCase() ;
        filelocation += outputFileName;
        // The status stores the path under the configured output directory, not the full location
        // on disk.
        status.setOutputFileName(ObjectFactory.getServiceProperty("ads.export.output_dir", "") + File.separator + outputFileName);
        JRAbstractLRUVirtualizer virtualizer = null;
        ProductBundle i18n = ProductBundle.getInstance();
        Locale locale = ResourceBundleMgr.getInstance().getUserLocale(ed.getUserID());
        try{
	        virtualizer = JasperUtil.createNewJasperVitualizer();
	        // The virtualizer lets Jasper move filled pages out of memory for large reports; it is
	        // released in the finally block.
	        reportParameter.put("REPORT_VIRTUALIZER", virtualizer);	        
	        stream = url.openStream();
	        JasperPrint print = JasperFillManager.fillReport(stream,
	                reportParameter, reportParameter);
	        // State 1 is recorded first when no start time exists yet, so state 2 always follows a
	        // start.
	        if (status.getStartedTime() == 0) {
	            status.updateReportStatus(1);
	        }
	        status.updateReportStatus(2);
	        status.setFillcompleted(true);
	        String pdfFont = null;
	        String pdfEncoding = null;
			JRExporter exporter = null;
			 
			// One password serves both formats: it encrypts PDFs directly and protects CSVs by
			// zipping them afterward.
			String exportPassword = Utils.getExportPasswordForUser(status.getUserId());
	        if ("csv".equalsIgnoreCase(format)) { 
	            if("Search".equalsIgnoreCase(exportSource)){
	                LOGGER.fine("Using CustomCsvExporter");
	                exporter = new CustomCsvExporter();
	            }else{
	                LOGGER.fine("Using JRCsvExporter");
	                exporter = new JRCsvExporter();
	            }
	            String defaultEncoding = "UTF-8";
	            // A missing or blank "csv.encoding" entry falls back to UTF-8.
	            String csvExport = i18n.getString(locale, "csv.encoding");
	            if(csvExport == null || csvExport.trim().equals("")) {
	                csvExport = defaultEncoding;
	            }
	            exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING,csvExport);
	        } else {
	            exporter = new JRPdfExporter();
	            // A MissingResourceException is swallowed here, which leaves pdfFont null so the
	            // fallback below applies.
	            try {
	            	pdfFont = i18n.getString(locale, "pdf.font");
	            	pdfEncoding = i18n.getString(locale, "pdf.encoding");
	            } catch(MissingResourceException me) {
	                me.printStackTrace();
	            }
	            // The fallback sets font and encoding as a pair, Helvetica with CP1252, and is
	            // chosen only when no font name was found.
	            if(pdfFont == null) {
	                pdfFont = "Helvetica";
	                pdfEncoding = "CP1252";
	            }
	            JRDesignReportFont font = new JRDesignReportFont();
	            font.setPdfEncoding(pdfEncoding);
	            font.setPdfFontName(pdfFont);
	            print.setDefaultFont(font);
	            
	            	            	            
	            if(exportPassword!=null){
	            	// The same password is used as owner and user password, so it is needed even
	            	// to open the PDF.
	            	exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, exportPassword);
	            	exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, exportPassword);
	            	exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
	            }
	        }
	        exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME,
	        		filelocation);
	        exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);	        
	        exporter.exportReport();
			
	        // Only unscheduled CSV exports are zipped; scheduled CSVs stay plain. Dropping the
	        // last four characters removes ".csv", so "/exports/r_7.csv" becomes
	        // "/exports/r_7.zip". The plain CSV is deleted, and filelocation then points at the
	        // zip for the status and getFileLocation.
	        if(ed.getscheduleID() == null && exportPassword != null && "csv".equalsIgnoreCase(format)){
	        	String targetFile = filelocation.substring(0, filelocation.length()-4);
	        	targetFile = targetFile+".zip";
	        	FileHandler.compressFiles(new String[]{filelocation}, FileHandler.CompressType.ZIP, targetFile, exportPassword);
	        	FileHandler.deleteFile(filelocation);	        	
	        	filelocation = targetFile;
	        }
	        status.setFilePath(filelocation);
	        status.setCompleted(true);
        }finally{
            // Runs on failure as well, so the template stream is closed and the virtualizer freed
            // even when filling or exporting throws.
            if(stream != null){
            	stream.close();
            }
            JasperUtil.cleanupVitrualizer(virtualizer);
        }
    }

    public String getFileLocation() {
        return filelocation;
    }

    /**
     * The raw format goes to the status, and an uppercased copy goes to the template as FORMAT.
     * CSV also turns off pagination so that rows are not broken up by page headers and footers.
     */
    public void setReportFormat(String format) {
        this.format = format;
        status.setFileType(format);
        reportParameter.put("FORMAT", format.toUpperCase());
        if ("csv".equalsIgnoreCase(format)) {
        	reportParameter.put("IS_IGNORE_PAGINATION", true);
		}
    }
    public String getFromat() {
        return format;
    }
    public ReportStatusUpdater getStatus() {
        return status;
    }

    public boolean isEmptyReport() {
        return status.isEmptyReport();
    }
    public void addDataModal(DeviceTableExportDataModel dataModel) {
        reportParameter.addDataHandler(dataModel);
    }

    /**
     * Wraps a field in double quotes only when it contains a comma and no double quote. "a,b"
     * becomes "\"a,b\"", while a field already containing a quote is returned unchanged.
     */
    public static class CustomCsvExporter extends JRCsvExporter {

        @Override
        protected String prepareText(String source) {
            if (!source.contains("\"") && source.contains(",")) {
                source = "\"" + source + "\"";
            }
            return source;
        }
    }
	 
	public void terminateThread() {
		threadMonitor.finalizeExportThread();		
	}

   
    /**
     * Does nothing unless both "selectedDevices" and "selectedGroups" are present. Names are
     * joined with ", " in map iteration order, and an empty side shows "-". No groups and devices
     * a and b give "- / a, b".
     */
    public void setDeviceList(JSONObject deviceList) throws JSONException, DataAccessException {
    	if(deviceList.has("selectedDevices") && deviceList.has("selectedGroups")) {
    		Long[] deviceIds = JSONUtil.toLongArray(deviceList.getJSONArray("selectedDevices"));
     	 	Long[] deviceGroupIds = JSONUtil.toLongArray(deviceList.getJSONArray("selectedGroups"));
	    	StringBuilder deviceGroupNames = new StringBuilder();
	    	StringBuilder deviceNames = new StringBuilder();
	    	
	    	if(deviceIds.length != 0){
	    		Map<Long, String> deviceNameMap = DeviceUtil.getDeviceNamesFromDeviceIDs(deviceIds, "DNS_NAME");
	    		Iterator<Entry<Long, String>> iterator = deviceNameMap.entrySet().iterator();
	    		while(iterator.hasNext()){
		        	Map.Entry<Long, String> entry = iterator.next();
		        	if(deviceNames.length() == 0){
		        		deviceNames.append(entry.getValue());
		        	}else{
		        		deviceNames.append(", ").append(entry.getValue());
		        	}		        	
		        }
	    	}
	    	 
	        if(deviceGroupIds.length != 0){
		       Map<Long, String> deviceGroupMap = DeviceGroupUtil.getGroupName(deviceGroupIds);
		       Iterator<Entry<Long, String>> iterator = deviceGroupMap.entrySet().iterator();
		       while(iterator.hasNext()){
		    	   Map.Entry<Long, String> entry = iterator.next();
		        	if(deviceGroupNames.length() == 0){
		        		deviceGroupNames.append(entry.getValue());
		        	}else{
		        		deviceGroupNames.append(", ").append(entry.getValue());
		        	}
		       }
	        }	 
	        reportParameter.put("host_group_pdf", ((deviceGroupNames.toString().equals("") ? "-" : deviceGroupNames.toString()))+" / "+(deviceNames.toString().equals("")?"-":deviceNames.toString()));
        }
    }  
     
}
