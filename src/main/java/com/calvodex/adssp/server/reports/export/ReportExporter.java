/*
 * Builds JasperReports prints for audit and enrollment reports and writes them as PDF, HTML, XLS,
 * XLSX or CSV, either to the HTTP response or to files in a directory. generateReport is the main
 * path: it picks a data provider by report ID, fills a JasperPrint, then hands it to the export
 * method for the requested format. When the default admin has an export password, spreadsheet, CSV
 * and non-printable HTML exports are written to a fresh temp directory and sent as an encrypted
 * zip, while PDFs are encrypted inside the file itself. The static helpers zip and
 * password-protect files already written to a directory, for scheduled report attachments.
 */
package com.calvodex.adssp.server.reports.export;

import com.calvodex.adssp.server.configuration.logonagent.LogonAgentConstants;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.dataprovider.AuditReportDataProvider;
import com.calvodex.adssp.server.reports.dataprovider.BlockedUsersHistoryAuditDataProvider;
import com.calvodex.adssp.server.reports.dataprovider.EnrollReportDataProvider;
import com.calvodex.adssp.server.reports.dataprovider.NotifyAuditReportDataProvider;
import com.calvodex.adssp.server.reports.dataprovider.ReportDataProvider;
import com.calvodex.adssp.server.reports.dataprovider.ReportDataProviderInterface;
import com.calvodex.adssp.server.reports.dataprovider.RestrictedUsersDataProvider;
import com.calvodex.adssp.server.reports.dataprovider.SecurityQAReportDataProvider;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.ZipUtility;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONObject;

/**
 * Holds no per-request state; every export method works only on its arguments, the session or temp
 * files, so the single shared instance can serve many requests.
 */
public class ReportExporter {
	private static final Logger OUT = Logger.getLogger(ReportExporter.class.getName());
	/**
	 * Created lazily by getInstance on its first call and returned unchanged after that.
	 */
	private static ReportExporter reportExporter = null;
	/**
	 * Built once when the class loads, from the server.home system property; if that property is
	 * unset, string concatenation yields a path that starts with "null".
	 */
	public static final String EXPORT_DIRECTORY_PREFIX=System.getProperty("server.home")+File.separator+"temp"+File.separator+"export";

	private ReportExporter(){
	}
	/**
	 * Uses the private constructor so that callers outside this class can get an instance only
	 * through this method.
	 */
	public static ReportExporter getInstance(){
		if(reportExporter == null)
		{
			reportExporter = new ReportExporter();
		}
		return reportExporter;
	}

	/**
	 * Sets up a Graphics2D exporter for the report against the {@link HttpServletResponse} instance's {@link OutputStream}
	 * @param print
	 * @param reportId
	 * @param response
	 * @throws Exception
	 */
	public void exportAsJpeg(JasperPrint print,String reportId,HttpServletResponse response) throws Exception{
		// Configures a Graphics2D exporter with the print, the response stream, an output file
		// name and a drawing surface.
		JRExporter exporter = new JRGraphics2DExporter();
		// A 500 by 350 pixel RGB image whose Graphics2D is passed to the exporter as its drawing
		// target at the next steps.
		BufferedImage bufferedImage = new BufferedImage(500, 350, BufferedImage.TYPE_INT_RGB);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, response.getOutputStream());
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, 	 "ChassisImg.jpg");
		exporter.setParameter(
				JRGraphics2DExporterParameter.GRAPHICS_2D, bufferedImage.createGraphics());
	}


	/**
	 * Returns a new subdirectory of EXPORT_DIRECTORY_PREFIX named after the current time in
	 * milliseconds, e.g. prefix/123456; mkdirs also creates the prefix itself on first use. The
	 * method is synchronized on the shared instance, but two calls in the same millisecond still
	 * get the same path.
	 */
	private synchronized String getTempDirectoryForExport() {
		String newExportDirectory = EXPORT_DIRECTORY_PREFIX+File.separator+System.currentTimeMillis();
		File storageDir = new File(newExportDirectory);
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		return newExportDirectory;
	}

	/**
	 * Downloads the encrypted single zipped file
	 * @param password
	 * @param fileDirectory
	 * @param fileName
	 * @param response
	 * @throws Exception
	 */
	private void exportAsEncryptedZip(String password, String fileDirectory, String fileName, HttpServletResponse response) throws Exception {
		
		// The download name is always ADSSPReports.zip, whatever the report ID was.
		String zipName = "ADSSPReports.zip";
		// The zip sits beside the temp directory, not inside it, so deleting the directory at the
		// step below leaves the zip in place.
		String zipPath = fileDirectory + ".zip";
		
		response.setContentType("application/zip");
		// Spaces encoded as "+" by URLEncoder are changed to "%20" so the browser shows them as
		// spaces in the saved name.
		response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(zipName, "UTF-8").replace("+", "%20"));
		try {
			// Zips only the one exported file; the password is applied to it through setZipParams.
			createEncryptedZip(Arrays.asList(new File(fileName)), password, zipPath);
			// The directory, and the plain export file inside it, is removed before the zip is
			// streamed, so only the encrypted copy remains on disk.
			FileUtil.deleteDirectory(String.valueOf(new File(fileDirectory)));
			Files.copy(Paths.get(zipPath), response.getOutputStream());
		} catch (Exception e) {
            // Failures are logged and not rethrown; the headers set above have already been
            // applied to the response.
            OUT.log(Level.SEVERE, "Exception in exportAsEncryptedZip method :: "+e.getMessage(), e);
		} finally {
			// Runs whether the copy succeeded or not, so no zip is left behind in the temp area.
			new File(zipPath).delete();
		}
	}
	
	
	/**
	 * Creates encryptedZip with given file list, password and Zip file name
	 * @param filesToZip
	 * @param password
	 * @param zipFileName
	 * @throws Exception
	 */
	public static void createEncryptedZip(List<File> filesToZip, String password, String zipFileName) throws Exception {
		// try-with-resources closes the ZipFile after all files are added; any exception,
		// including one from a null password at toCharArray, is logged and swallowed, so callers
		// carry on as if the zip were made.
		try (ZipFile zipFile = new ZipFile(zipFileName)) {
			ZipParameters zp = new ZipParameters();
			// The same parameters, and so the same encryption method, are used for every entry in
			// the list.
			setZipParams(zp);
			zipFile.setPassword(password.toCharArray());
			for (File file : filesToZip) {
				zipFile.addFile(file, zp);
			}
		} catch (Exception e) {
            OUT.log(Level.SEVERE, "Exception in createEncryptedZip method :: "+e.getMessage(), e);
		}
	}
	
	
	/**
	 * Sets ZipParameters based on zipCrypto flag value
	 * @param zp {@link ZipParameters}
	 */
	private static void setZipParams(ZipParameters zp) {
		// DEFLATE at normal level is set for every entry; only the encryption method depends on
		// the setting read below.
		zp.setCompressionMethod(CompressionMethod.DEFLATE);
		zp.setCompressionLevel(CompressionLevel.NORMAL);
		zp.setEncryptFiles(true);
		// The ENABLE_ZIP_CRYPTO setting selects legacy ZIP_STANDARD encryption; otherwise AES with
		// a 256-bit key is used.
		boolean isZipCryptoEnabled = ADSSPPersUtil.getSymParamInBool("ENABLE_ZIP_CRYPTO");
		if (isZipCryptoEnabled) {
			zp.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		} else {
			zp.setEncryptionMethod(EncryptionMethod.AES);
			// Key strength is set only in the AES branch, since it applies to AES alone.
			zp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
		}
	}
	/**
	 * Render file in the {@link HttpServletResponse}'s outputstream using HttpSession
	 * @param print
	 * @param reportId
	 * @param response
	 * @param session
	 * @param isPrintableView
	 * @throws Exception
	 */
	public void exportAsHtml(JasperPrint print, String reportId, HttpServletResponse response, HttpSession session, boolean isPrintableView) throws Exception {	
		// The file name inside a zip is reportId plus ".html", e.g. ADSSPReport.html when called
		// from generateReport.
		String exportType = reportId+".html";
		String password = "";
		// The image map is kept in the session so images that the exported HTML links to through
		// the /jrimage?image= URI stay available to later requests.
		Map imagesMap = (Map)session.getAttribute("IMAGES_MAP");
		if (imagesMap == null) {
			imagesMap = new HashMap ();
		}
		
		// Clears any headers or buffered output before this export writes its own.
		response.reset();	
       	// The password is looked up only when this is not a printable view, because && stops
       	// evaluating early; a printable view always streams plain HTML even if a password is set.
       	if(!isPrintableView && !StringUtil.isEmpty(password = ExportPasswordProvider.getPassword(TechnicianUtil.getDefaultAdminLoginId())))
    	{
    		String exportDirectory = getTempDirectoryForExport();
    		String fileName = exportDirectory+File.separator+exportType;
    		File file = new File(fileName);
    		// The stream must be closed before the file is rewritten and zipped, so the file on
    		// disk is complete.
    		try (OutputStream outputStream = new FileOutputStream(file))
    		{
    			exportAsHTMLToStream(print, outputStream, imagesMap);
    		}
    		// Rewrites the saved HTML through HtmlUtil.replaceBase64Image so that the zipped file
    		// is the rewritten version.
    		HtmlUtil.replaceBase64Image(exportDirectory+File.separator+reportId+".html");
        	exportAsEncryptedZip(password,exportDirectory, fileName, response);    		
    	}
		else
		{
			// Plain path: HTML goes straight to the response and the browser renders it, with no
			// content-disposition header.
			response.setContentType("text/html");
			try (OutputStream outputStream = response.getOutputStream()) {
				exportAsHTMLToStream(print, outputStream, imagesMap);
			}
		}
    	// Stored back even when the map was newly created above, so the next request finds it.
    	session.setAttribute("IMAGES_MAP",imagesMap);
	}
	
	/**
	 * Mutates the given print by removing its empty pages before export, so the print passed in is
	 * changed for any later use.
	 */
	private void exportAsHTMLToStream(JasperPrint print,OutputStream outputStream,Map imagesMap)  throws Exception {
    	removeBlankPage(print.getPages());
		JRExporter exporter = new JRHtmlExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/jrimage?image=");
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
		// No forced white background and no spacer images for alignment, which keeps the HTML
		// lighter.
		exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
		exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);		
		exporter.exportReport();
		outputStream.flush();
	}
	
	

	/**
	 * Render file in the {@link HttpServletResponse}'s outputstream
	 * @param print
	 * @param reportId
	 * @param response
	 * @throws Exception
	 */
	public void exportAsXls(JasperPrint print, String reportId, HttpServletResponse response) throws Exception {
		// Password empty: stream the sheet inline to the response. Password set: write it to a
		// temp directory, then send it as an encrypted zip through exportAsEncryptedZip.
		String exportType = ".xls";
		String password = ExportPasswordProvider.getPassword(TechnicianUtil.getDefaultAdminLoginId());
		// The encoded ID is used both in the header and as the file name on disk, e.g.
		// "ADSSPReport" stays unchanged.
		String reportFileNameEncoded = URLEncoder.encode(reportId, "UTF-8");
		response.reset();
    	if(StringUtil.isEmpty(password)){
    	response.setContentType("application/xls");
    	response.setHeader("content-disposition", "inline;filename="+reportFileNameEncoded+exportType);
    	try (OutputStream outputStream = response.getOutputStream()) {
    		exportAsXlsToStream(print, outputStream);
    	}
    	}else{
    		String exportDirectory = getTempDirectoryForExport();
    		String fileName = exportDirectory + File.separator +reportFileNameEncoded + exportType;
    		File file = new File(fileName);
    		try (OutputStream outputStream = new FileOutputStream(file)){
    			exportAsXlsToStream(print, outputStream);
    		}
    		exportAsEncryptedZip(password, exportDirectory, fileName, response);
    	}
    }

	private void exportAsXlsToStream(JasperPrint print,OutputStream outputStream) throws Exception {
		// Written with JExcelApi: the POI exporter of jasperreports 3.7 needs POI 3, and other files of the product need POI 4 or later
    	JRExporter exporter = new JExcelApiExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		// Cell type detection lets numbers and dates land as typed cells, and removing empty space
		// between rows keeps the sheet dense.
		exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
		exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
		exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
		exporter.exportReport();
		outputStream.flush();
	}

	/**
	 * Render file in the {@link HttpServletResponse}'s outputstream
	 * @param print
	 * @param reportId
	 * @param response
	 * @throws Exception
	 */
	public void exportAsXlsx(JasperPrint print, String reportId, HttpServletResponse response) throws Exception {
		// Same flow as exportAsXls, with the OOXML content type and the .xlsx extension.
		String exportType = ".xlsx";
		String password = ExportPasswordProvider.getPassword(TechnicianUtil.getDefaultAdminLoginId());
		String reportFileNameEncoded = URLEncoder.encode(reportId, "UTF-8");
		response.reset();
    	if(StringUtil.isEmpty(password)){
    	response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    	response.setHeader("content-disposition", "inline;filename="+reportFileNameEncoded+exportType);
    	try (OutputStream outputStream = response.getOutputStream()) {
    		exportAsXlsxToStream(print, outputStream);
    	}
    	}else{
    		String exportDirectory = getTempDirectoryForExport();
    		String fileName = exportDirectory + File.separator +reportFileNameEncoded + exportType;
    		File file = new File(fileName);
    		try (OutputStream outputStream = new FileOutputStream(file)){
    			exportAsXlsxToStream(print, outputStream);
    		}
    		exportAsEncryptedZip(password, exportDirectory, fileName, response);
    	}
    }

	private void exportAsXlsxToStream(JasperPrint print,OutputStream outputStream) throws Exception {
    	// Uses the same exporter settings as exportAsXlsToStream, but with the OOXML (.xlsx)
    	// exporter.
    	JRExporter exporter = new JRXlsxExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
		exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
		exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
		exporter.exportReport();
		outputStream.flush();
	
	}

	/**
	 * Render file in the {@link HttpServletResponse}'s outputstream using locale 
	 * @param print
	 * @param reportId
	 * @param response
	 * @param request
	 * @throws Exception
	 */
	public void exportAsPdf(JasperPrint print, String reportId, HttpServletResponse response,HttpServletRequest request) throws Exception {
		// PDFs are always streamed directly; any password protection is applied inside the PDF by
		// exportAsPdfToStream, not by zipping. Exceptions are logged and not rethrown, and
		// try-with-resources closes the response stream.
		try(OutputStream outputStream = response.getOutputStream()){
			// The locale comes from the client request and decides which font, and so which PDF
			// encoding, is used.
			Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
			response.setContentType("application/pdf");
			String reportFileNameEncoded  = URLEncoder.encode(reportId, "UTF-8");			
			// Sent as an attachment, unlike the inline spreadsheet exports, so the browser saves
			// it rather than showing it.
			response.setHeader("content-disposition", "attachment; filename="+reportFileNameEncoded+".pdf");
			exportAsPdfToStream(print,outputStream,locale);
		}catch(Exception e){
			OUT.log(Level.SEVERE, "Exception in exportAsPdf method :: "+e.getMessage(), e);
		}
	}

	/**
	 * Render file in the given outputstream with given locale
	 * @param print
	 * @param output
	 * @param locale {@link Locale}
	 * @throws JRException
	 * @throws IOException
	 */
	public void exportAsPdfToStream(JasperPrint print,OutputStream output,Locale locale) throws JRException, IOException{		
		// Removes blank pages from the print in place, then exports with a locale-specific font
		// whose PDF encoding is also set as the exporter's character encoding.
		removeBlankPage(print.getPages());
		JRDesignReportFont font = (JRDesignReportFont)JRDesignUtil.getPDFExporterFont(locale, true);
		JRExporter exporter = new JRPdfExporter();
		exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, font.getPdfEncoding()); //No I18N
		// Sets the font as the print's default, so this mutates the caller's print as well.
		print.setDefaultFont(font);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		// Forces line-break handling in the PDF output.
		exporter.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);		
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);

		Long defaultAdminLoginId =  TechnicianUtil.getDefaultAdminLoginId();
		
		//PDF file will be generated with password protection using default admin(admin user/local admin) credential
		String password =  ExportPasswordProvider.getPassword(defaultAdminLoginId);
		if(!password.isEmpty()){
			// The owner and user passwords are the same, so anyone with the export password can
			// open the PDF with full rights.
			exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
			exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
			exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
		}
		
		
		exporter.exportReport();
		output.flush();
	}

	/**
	 * Render file in the {@link HttpServletResponse}'s outputstream
	 * @param print
	 * @param designFileName
	 * @param response
	 * @throws Exception
	 */
	public void exportAsCsv(JasperPrint print,  String designFileName, HttpServletResponse response) throws Exception {
		// Same password split as exportAsXls: an attachment stream when the password is empty, an
		// encrypted zip otherwise.
		String exportType = ".csv";
		String password = ExportPasswordProvider.getPassword(TechnicianUtil.getDefaultAdminLoginId());
		String reportFileNameEncoded = URLEncoder.encode(designFileName, "UTF-8");
		response.reset();
		if(StringUtil.isEmpty(password))
		{
			response.setContentType("application/msexcel-comma");
			String encodedName = reportFileNameEncoded + exportType;
			// The name is URL-encoded here and "+" is replaced by "%20"; e.g. "ADSSPReport.csv"
			// passes through unchanged.
			response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(encodedName, "UTF-8").replace("+", "%20"));

			try (OutputStream outputStream = response.getOutputStream()){
				exportAsCsvToStream(print, outputStream);
			}
		}
		else
		{
			String exportDirectory = getTempDirectoryForExport();
			String fileName = exportDirectory + File.separator +reportFileNameEncoded + exportType;
			File file = new File(fileName);

			try (OutputStream outputStream = new FileOutputStream(file)){
				exportAsCsvToStream(print, outputStream);
			}
			exportAsEncryptedZip(password, exportDirectory, fileName, response);
		}
	}

	private void exportAsCsvToStream(JasperPrint print, OutputStream outputStream) throws Exception
	{
		// Comma fields and "\n" records, encoded with the JVM's file.encoding, so the CSV bytes
		// depend on the server's default charset.
		JRExporter exporter = new JRCsvExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, ",");
		exporter.setParameter(JRCsvExporterParameter.RECORD_DELIMITER, "\n");
		exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING,System.getProperty("file.encoding"));
		// Character width 200 and height 50 are text-exporter grid sizes that map the print layout
		// to columns and rows.
		exporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH,new Integer(200));
		exporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT,new Integer(50));
		OUT.log(Level.INFO,"Export CSV Using JVM Encoding : "+System.getProperty("file.encoding"));
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
		exporter.exportReport();
		outputStream.flush();

	}

	/**
	 * File variant for scheduled runs: writes dir/toolID.pdf using the locale returned by
	 * getUserLocaleId(1L), not a request locale. Exceptions are logged, not thrown.
	 */
	public void exportAsPdf(JasperPrint print, String toolID, Long schedule_id, String dir) throws Exception{
		try(OutputStream outputStream = new FileOutputStream(new File(dir+File.separator+toolID+".pdf"))){
			ResourceBundleMgr rbm = ResourceBundleMgr.getInstance();
			Long localeId =	rbm.getUserLocaleId(1L);
			Locale locale = rbm.getLocale(localeId);		
			exportAsPdfToStream(print,outputStream,locale);
		}catch(Exception e){
			OUT.log(Level.SEVERE, "Exception in exportAsPdf method :: "+e.getMessage(), e);
		}
	}

	/**
	 * Writes dir/toolID.csv; unlike the PDF and HTML file variants, any exception goes to the
	 * caller.
	 */
	public void exportAsCSV(JasperPrint print, String toolID, Long schedule_id, String dir) throws Exception
    {
    	try(OutputStream outputStream = new FileOutputStream(new File(dir+File.separator+toolID+".csv"))){
			exportAsCsvToStream(print,outputStream);
    	}
    }

	/**
	 * Uses a fresh image map for each call, since there is no session; the rewrite at the end runs
	 * after the stream is closed and still runs when the export failed and was logged.
	 */
	public void exportAsHTML(JasperPrint print, String toolID, Long schedule_id, String dir)throws Exception
	{
		try(OutputStream outputStream = new FileOutputStream(dir+File.separator+toolID+".html")){			
			HashMap imagesMap = new HashMap ();
			exportAsHTMLToStream(print, outputStream, imagesMap);
		}catch (Exception ex) {
			OUT.log(Level.SEVERE, "::Exception message in exportAsHTML ::"+ex.getMessage(), ex);
		}	
		HtmlUtil.replaceBase64Image(dir+File.separator+toolID+".html");		
	}

	/**
	 * Writes dir/toolID.xls; exceptions go to the caller.
	 */
	public void exportAsXLS(JasperPrint print, String toolID, Long schedule_id, String dir) throws Exception
	{
		try(OutputStream outputStream = new FileOutputStream(new File(dir+File.separator+toolID+".xls"))){
			exportAsXlsToStream(print,outputStream);				
		}
	} 

	/**
	 * Writes dir/toolID.xlsx; exceptions go to the caller.
	 */
	public void exportAsXLSx(JasperPrint print, String toolID, Long schedule_id, String dir) throws Exception
	{
		try(OutputStream outputStream = new FileOutputStream(new File(dir+File.separator+toolID+".xlsx"))){
			exportAsXlsxToStream(print,outputStream);
		}
	}

	/**
	 * Lists the directory before the zip exists, zips every entry into dir/adssp-reports.zip, then
	 * deletes each listed entry, so only the zip is left. If dir is not a readable directory,
	 * listFiles returns null and nothing is done. All exceptions are logged and swallowed.
	 */
	public static void protectFilesWithPassword(String password, String dir) throws Exception {
		try {
			String zipFileName = dir + File.separator + "adssp-reports.zip";
			File directory = new File(dir);
			File[] files = directory.listFiles();
			if (files != null) {
				List<File> fileList = Arrays.asList(files);
				ReportExporter.createEncryptedZip(fileList, password, zipFileName);
				for (File file : files) {
					com.calvodex.ads.fw.util.FileUtil.deleteFile(file);
				}

			} 
		} catch (Exception e) {
			OUT.log(Level.SEVERE, "Exception in protectFilesWithPassword method :: "+e.getMessage(), e);
		}
	}

	/**
	 * Case table: attachType "ZIP" with no password makes a plain zip. A password with a non-PDF
	 * format, or with attachType "ZIP", makes an encrypted zip. A password with a PDF and no ZIP
	 * request changes nothing, since the PDF is already encrypted. No password and no ZIP request
	 * also changes nothing. The "ZIP" test is case-sensitive; the "PDF" test is not.
	 */
	public static void checkAndProtectReportAttachment(JSONObject props, String dir, String attachType, String fileFormat) throws Exception {
		Long defaultAdminLoginId = TechnicianUtil.getDefaultAdminLoginId();
		String password = ExportPasswordProvider.getPassword(defaultAdminLoginId);
		if("ZIP".equals(attachType) && password.isEmpty())
		{
			ZipUtility.addtoZip(dir, "adssp-reports.zip",true);
			// Written only when a zip was made, so callers can tell the attachment was repackaged.
			props.put("ATTACHMENT_TYPE", "ZIP");
		}
		else if(!password.isEmpty() && (!"PDF".equalsIgnoreCase(fileFormat) || "ZIP".equals(attachType)))
		{
			protectFilesWithPassword(password,dir);
			props.put("ATTACHMENT_TYPE", "ZIP");
		}
	}


	/**
	 * Remove blank pages from the list of JRPrintPages
	 * @param pages
	 */
	private void removeBlankPage(List<JRPrintPage> pages) {
		// Removing through the iterator avoids a ConcurrentModificationException while walking the
		// list, which is changed in place. A page counts as blank only when it has no elements at
		// all.
		try{
			Iterator<JRPrintPage> i = pages.iterator();
			while(i.hasNext()) {
				JRPrintPage page = i.next();
				if(page.getElements().size() == 0) {
					i.remove();
				}
			}
		}
		catch(Exception e){
			// A list that can't be modified ends up here; the error is printed and the pages are
			// left as they were.
			e.printStackTrace();
		}

	}

	/**
	 * Fills the compiled .jasper report found under the basePath
	 * @param bpath
	 * @param dFile
	 * @param reportParams
	 * @param jrds
	 * @return
	 * @throws Exception
	 */
	public JasperPrint getReport(String bpath, String dFile, Map reportParams, JRDataSource jrds) throws Exception{
		// Returned as is if filling fails, so callers get an empty print rather than null.
		JasperPrint print = new JasperPrint();
		try{
	     OUT.log(Level.INFO, " Get Report with FIle Name : "+dFile+", and Report Params :  "+reportParams+", Data Source : "+jrds);
		String designFileName = dFile;
		// bpath is joined without a separator, so it must end with one, e.g. ".../" +
		// "resources/jasperxml/jasper/<dFile>.jasper".
		String compileFileName = bpath+"resources"+File.separator+"jasperxml"+File.separator+"jasper"+File.separator+designFileName+".jasper";
		print=JasperFillManager.fillReport(compileFileName,reportParams,jrds);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return print;
	}

	/**
	 * Report Id specific data providers
	 * @param requestObject
	 * @param request
	 * @return
	 */
	private ReportDataProviderInterface getReportDataProvider(JSONObject requestObject,HttpServletRequest request){		
		ReportDataProvider reportProvider = null;
		// REPORT_ID must be present: optString returns null here, and the first comparison would
		// then throw a NullPointerException.
		String reportId= requestObject.optString("REPORT_ID", null);
		// First match wins; any ID not listed falls through to AuditReportDataProvider.
		// RestrictedUsersDataProvider (306) is reachable only through this request-based overload.
		if(reportId.equalsIgnoreCase(String.valueOf(110)) || reportId.equalsIgnoreCase(String.valueOf(119))){
			reportProvider = new NotifyAuditReportDataProvider(requestObject,request);
		}
		else if(reportId.equals("104") || reportId.equals("105") || reportId.equals("107") ||  reportId.equals("115") || reportId.equals("116") || reportId.equals("117")){
			reportProvider = new EnrollReportDataProvider(requestObject,request);
		}
		else if(reportId.equals("109")){
			reportProvider = new SecurityQAReportDataProvider(request, requestObject);
		}
		else if(reportId.equals("306")) {
			reportProvider = new RestrictedUsersDataProvider(requestObject,request);
		}
		else if(reportId.equals("401") || reportId.equals(String.valueOf(402))) {
			// The provider is an inner class, so a LogonAgentInstallationHandler is created just
			// to own it.
			reportProvider = (new LogonAgentInstallationHandler()).new GinaReportDataProvider(requestObject,request);
		}
		else if(reportId.equals(String.valueOf(120))) {
			reportProvider = new BlockedUsersHistoryAuditDataProvider(requestObject,request,true);
		}			
		else{
			reportProvider = new AuditReportDataProvider(requestObject,request);
		}
		return reportProvider;
	}

	/**
	 * Props-based overload for callers without a request; agent installation IDs come from
	 * LogonAgentConstants.AGENT_INSTALLATION_REPORT_IDS, not from a fixed list.
	 */
	public ReportDataProviderInterface getReportDataProvider(String reportId, JSONObject props){		
		ReportDataProvider reportProvider = null;
		if(reportId.equals("104") || reportId.equals("105") || reportId.equals("107") ||  reportId.equals("115") || (reportId.equals("116")|reportId.equals("117"))){
			reportProvider = new EnrollReportDataProvider(reportId,props);
		}
		else if(reportId.equals("109")){
			reportProvider = new SecurityQAReportDataProvider(props);
		}
		else if(reportId.equals("110") || reportId.equals("119")){
			reportProvider = new NotifyAuditReportDataProvider(reportId,props);
		}
		else if(reportId.equals(String.valueOf(120))) {
			reportProvider = new BlockedUsersHistoryAuditDataProvider(props);
		}
		else if(LogonAgentConstants.AGENT_INSTALLATION_REPORT_IDS.contains(reportId)){
			reportProvider = (new LogonAgentInstallationHandler()).new GinaReportDataProvider(props);
		}
		else{
			reportProvider = new AuditReportDataProvider(reportId,props);
		}
		return reportProvider;
	}

	/**
	 * Prepare the JasperPrint with the given list and Report type
	 * @param reportId
	 * @param reportType
	 * @param inputParams
	 * @param list
	 * @return
	 */
	public JasperPrint getReportsPrintObject(String reportId, String reportType, HashMap inputParams, ArrayList list) {
		// Builds the print from a JRXML design at run time instead of a compiled .jasper file,
		// adding columns from the report's view attributes. Any failure is logged and null is
		// returned, so callers must handle a null print.
		try{
			String reportFileName=(String)inputParams.get("JESPA_FILE_NAME");
			// reportId must parse as an int; the attributes depend on the domainName entry in
			// inputParams.
			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.parseInt(reportId),(String)inputParams.get("domainName"),true);
			String basePath=(String)inputParams.get("BASE_PATH");
			reportFileName = basePath+"resources"+File.separator+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
			// Shared between the data source and the width calculation at the width step, so both
			// see the same multi-value data.
			Hashtable multipleValuesSids = new Hashtable();
			ReportJRDataSource dataSource=new ReportJRDataSource(list,multipleValuesSids);
			JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
			// Spreadsheet and CSV output drop the title, page header and footer and ignore
			// pagination, giving one continuous table; e.g. "xlsx" contains "xls" and takes this
			// branch.
			if((reportType.toLowerCase().indexOf("xls")!=-1) || (reportType.toLowerCase().indexOf("csv")!=-1)) {	
				JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
				JRElement[] titleBandElements = titleBand.getElements(); 
				for(int i=0;i<titleBandElements.length;i++){
					titleBand.removeElement((JRDesignElement)titleBandElements[i]);
				}
				titleBand.setHeight(0);
				JRDesignBand pageHeaderBand = (JRDesignBand)jasperDesign.getPageHeader();
				JRElement[] pageHeaderBandElements = pageHeaderBand.getElements(); 
				for(int i=0;i<pageHeaderBandElements.length;i++){
					pageHeaderBand.removeElement((JRDesignElement)pageHeaderBandElements[i]);
				}
				pageHeaderBand.setHeight(0);
				JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
				JRElement[] pageFooterBandElements = pageFooterBand.getElements(); 
				for(int i=0;i<pageFooterBandElements.length;i++){
					pageFooterBand.removeElement((JRDesignElement)pageFooterBandElements[i]);
				}
				pageFooterBand.setHeight(0);
				inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			}else if((reportType.toLowerCase()).indexOf("html")!=-1 || (reportType.toLowerCase().indexOf("pdf")!=-1)){
				// Any other type leaves IS_IGNORE_PAGINATION as the caller set it.
				inputParams.put("IS_IGNORE_PAGINATION",  Boolean.FALSE);
			}
			JRDesignBand coloumnHeaderBand = (JRDesignBand)jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
			// Column widths are worked out from the attributes and the actual row values, then
			// used to add the header and detail cells to the design.
			Hashtable columnWidths1 = JRDesignUtil.calculateWidth(attributeList,list,multipleValuesSids,reportType,(HttpServletRequest)null);
			JRDesignUtil.fillBand(columnWidths1, jasperDesign, coloumnHeaderBand, detailBand,attributeList,reportType);
			// Compiled on every call because the bands were just changed.
			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			JasperPrint print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
			return print;
		}catch(Exception e){
			OUT.log(Level.INFO,"Exception in getReportsPrint Method  ",e);
			return null;
		}
	}

	/**
	 * Generates the report and exports it in the requested format
	 * @param request
	 * @param response
	 * @param reportId
	 * @param reportType
	 * @param requestObject
	 */
	public void generateReport(HttpServletRequest request,HttpServletResponse response,String reportId,String reportType,JSONObject requestObject){
		// Flow: choose a provider, build the report parameters, fill a print (compiled or built at
		// run time), then write it to STORAGE_PATH or to the response in the requested format.
		// Exceptions are logged and not rethrown, so a failure can leave the response empty.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject exportSettings = new JSONObject();
		try{

			String basepath = request.getSession().getServletContext().getRealPath("/");
			Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			// For the product's own authentication domain, the localized label replaces the raw
			// parameter and is used as domainName below.
			String domainName = CommonUtil.isADSSPDomain(request.getParameter("DOMAIN_NAME")) ? rb.getString("adssp.common.text.adssp_authentication"):request.getParameter("DOMAIN_NAME");
			boolean isInheritChildOUs = ReportHandler.isChildOUsInherited(loginId,Long.valueOf(reportId),domainName);
			// Stores the inverse of the inheritance setting, since the providers read a "don't
			// inherit" flag.
			requestObject.put("DONT_INHERIT_OUS",!isInheritChildOUs);
			ReportDataProvider reportProvider =(ReportDataProvider)this.getReportDataProvider(requestObject,request);
			// With no data, nothing is written to the response.
			if(!reportProvider.isDataAvailable()) {
				return ;
			}
			JRDataSource jrds = reportProvider.getJRDataSource();
			HashMap reportParams = (HashMap)reportProvider.getReportParams();
			// Lowercased once here, so the later toLowerCase calls do not change the value.
			reportType = reportType.toLowerCase();
			reportParams.put("reportType", reportType);
			reportParams.put("REPORT_ID", reportId);
			reportParams.put("reportId", reportId);
			reportParams.put("GENERATED_AT",CommonUtil.getLocalizedString(TimeZoneUtil.getTimeInCustomFormat(new Date().getTime(), requestObject)));
			if(reportId.equalsIgnoreCase("110"))
			{
				String schedulerName = (request.getParameter("SCHEDULER_NAME") !=null && !request.getParameter("SCHEDULER_NAME").equalsIgnoreCase(""))?request.getParameter("SCHEDULER_NAME"):"";
				reportParams.put("SCHEDULER_NAME", schedulerName);
			}
			Locale locale = ResourceBundleMgr.getInstance().getBundle(request).getLocale();
			String userLang = locale.getLanguage();
			reportParams.put("reportLan", userLang);
			if(reportId!=null)
			{
				String computersType = requestObject.optString("COMPUTERS_TYPE");
				// optString returns "" when COMPUTERS_TYPE is absent, so the comparison is safe;
				// for "ERROR" the export settings of report 402 are used instead of reportId's.
				// reportId must be numeric.
				exportSettings = ReportExportUtil.getExportSettings(reportType,Integer.valueOf(computersType.equalsIgnoreCase("ERROR")?"402":reportId));
				reportParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
				reportParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
				reportParams.put("EXS_DESCRIPTION", exportSettings.get("EXS_DESCRIPTION"));
				// The stored description is treated as a bundle key and replaced with its
				// localized text when the bundle returns a non-null value.
				if (rb.getString(exportSettings.optString("EXS_DESCRIPTION",null)) != null) {
					reportParams.put("EXS_DESCRIPTION", rb.getString(exportSettings.optString("EXS_DESCRIPTION",null)));
				}
		
			}		
			String designFileName = reportProvider.getDesignFileName();
			request.setAttribute("TITLE",reportParams.get("title"));
			if((reportType.toLowerCase().indexOf("xls")!=-1)||(reportType.toLowerCase().indexOf("csv")!=-1)){

		    	reportParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);


		    }else if((reportType.toLowerCase().indexOf("html")!=-1) || (reportType.toLowerCase().indexOf("pdf")!=-1)){

		    	reportParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
		    }
			OUT.log(Level.INFO,"basepath :"+basepath);
			OUT.log(Level.INFO,"jrds :"+jrds);
			OUT.log(Level.INFO,"reportParams :"+reportParams);
			OUT.log(Level.INFO,"designFileName :"+designFileName);
			// Response exports always use the name ADSSPReport; reportFileName is used only for
			// STORAGE_PATH and can be overridden by a request attribute.
			String exportFileName = "ADSSPReport";
			String reportFileName = "ADSSPReports";
			if (request.getAttribute("reportFileName")!=null) {
				reportFileName = (String)request.getAttribute("reportFileName");
			}

			JasperPrint print = new JasperPrint();
			if(!(StringUtil.isEmpty(domainName))){
				reportParams.put("domainNameHeader", rb.getString("adssp.common.text.domain_name"));
				reportParams.put("domainName", domainName);
			}

			// For report 116 in a local user domain, the NAME column gets the technician label.
			if(reportId.equals(String.valueOf(116)) && CommonUtil.isLocalUserDomain(domainName)) {
				reportParams.put("NAME", rb.getString("adssp.configuration.tech_name"));
			} 
			// A last-run 110 report always uses the compiled .jasper file, even if the ID is
			// listed as dynamically exported.
			if(reportId.equals(String.valueOf(110)) && requestObject.optBoolean("IS_LAST_RUN_REPORT",false)) {
				print = this.getReport(basepath, designFileName, reportParams, jrds);
			} 
			else if(ReportHandler.isDynamicExportedReport(reportId)){
            	reportParams.put("BASE_PATH", request.getSession().getServletContext().getRealPath("/"));
            	reportParams.put("JESPA_FILE_NAME", designFileName);
            	ArrayList list = (ArrayList)reportProvider.getList();
            	print = getReportsPrintObject(reportId,reportType,reportParams, list);
			}else {
				print = this.getReport(basepath, designFileName, reportParams, jrds);
			}
			// With a storage path, the print goes to a file in that directory and nothing is
			// written to the response.
			if(request.getAttribute("STORAGE_PATH")!=null){
				String dir = (String)request.getAttribute("STORAGE_PATH");
				ReportExportUtil.exportAs(reportType, print, reportFileName, null,dir);
			}
			else if(reportType.toLowerCase().indexOf("pdf")!=-1){
				response.reset();
				this.exportAsPdf(print, exportFileName, response,request);
				OUT.log(Level.INFO,"Export pdf completed successfully");
			}
			else if(reportType.toLowerCase().indexOf("jpg")!=-1){
				this.exportAsJpeg(print, exportFileName, response);
			}
			else if(reportType.toLowerCase().indexOf("html")!=-1){
				boolean isPrintableView = Boolean.parseBoolean(request.getParameter("PRINTABLE_VIEW"));
				this.exportAsHtml(print, exportFileName, response,request.getSession(),isPrintableView);
				OUT.log(Level.INFO,"Export html completed successfully");	
			}
			else if(reportType.toLowerCase().indexOf("xlsx")!=-1){
				this.exportAsXlsx(print, exportFileName, response);
				OUT.log(Level.INFO,"Export XLSX completed successfully");				
			}
			else if(reportType.toLowerCase().indexOf("xls")!=-1){
				this.exportAsXls(print, exportFileName, response);
				OUT.log(Level.INFO,"Export XLS completed successfully");				
			}
			else if(reportType.toLowerCase().indexOf("csv")!=-1){			
				this.exportAsCsv(print, exportFileName, response);
				OUT.log(Level.INFO,"Export CSV completed successfully");				
			}
			else{
				// An unknown format writes nothing to the response; only this log line records it.
				OUT.log(Level.INFO,"Unrecognized report format "+reportType);								
			}
		}			

		catch(Exception ex){
			OUT.log(Level.WARNING,"Exception occured while exporting"+ex);
			ex.printStackTrace();
		}

	}

}
