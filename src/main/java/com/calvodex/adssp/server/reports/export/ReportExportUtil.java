/*
 * Turns report data into exported files with JasperReports, using per-report export settings
 * (logo, description, logo-in-every-header flag) read from the SSPReportExportSettings table. The
 * logo falls back to the SystemUtility table when the report has none. Two export paths exist. The
 * exportReport overloads load a jrxml design, pull rows from a report listener, build the header
 * and detail bands from the attribute list, then compile and fill the report. exportSSPReports
 * instead takes the data source, design file and parameters from a report data provider. Both
 * paths end in exportAs, which picks a ReportExporter method by format; fillSTEProps adds
 * delivery-status columns and values to the rows of reports 2 to 5.
 */
package com.calvodex.adssp.server.reports.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.AuditMgmtUtil;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportTaskInterface;
import com.calvodex.adssp.server.reports.dataprovider.ReportDataProviderInterface;
import com.calvodex.adssp.server.reports.listener.AbstractListener;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONObject;

public class ReportExportUtil {

    private static final Logger REPORT_LOGGER = Logger.getLogger(ReportExportUtil.class.getName());
    /**
     * Key handed to ReportHandler.getMultipleValues when multi-valued attributes are gathered; it
     * is public and mutable, so any change affects every later export.
     */
    public static String tableKey = "OBJECT_GUID";

    public static final String TITLE = "TITLE";

    /**
     * A Method to create export settings json object from Db rows
     *
     * @param reportType
     * @param reportId
     * @returns exportSettings
     */
    public static JSONObject getExportSettings(String reportType, Integer reportId)  {
    	// Any exception below is logged and whatever has been put so far is returned, so callers
    	// can receive an object without some or all of the EXS_ keys.
    	JSONObject exportSettings = new JSONObject();
    	try {
    		// Inorder to get records for particular reportID in SSPReportExportSettings
    		Column col = Column.getColumn("SSPReportExportSettings", "REPORT_ID");
    		Criteria criteria = new Criteria(col, new Long(reportId.intValue()), 0);
    		DataObject obj = CommonUtil.getPersistence().get("SSPReportExportSettings", criteria);
    		Row r = obj.getFirstRow("SSPReportExportSettings");
    		// Default logo, used when neither the report's row nor the first SystemUtility row has
    		// a LOGO_PATH.
    		String logoPath = "images/ssp-logo-b@2x.png";
    		if(r.get("LOGO_PATH")!=null){
    			logoPath=(String)r.get("LOGO_PATH");
    		}
    		else{
    			// The SystemUtility lookup is used only when the report row's LOGO_PATH is null,
    			// and it goes through the cached persistence rather than the direct one.
    			DataObject systemUtilityObj = CommonUtil.getCachedPersistence().get("SystemUtility", (Criteria) null);
    			if(!systemUtilityObj.isEmpty()){
    				Row utilRow = systemUtilityObj.getFirstRow("SystemUtility");
    				if(utilRow.get("LOGO_PATH")!=null){
    					logoPath=(String)utilRow.get("LOGO_PATH");
    				}
    			}
    		}
            if (reportType.equalsIgnoreCase("pdf")) { //NO I18N
                exportSettings.put("EXS_LOGO_PATH", "http://localhost:" + Integer.toString(SDInstallUtil.getWebServerPort(null)) + SDInstallUtil.getContextPathName(null) + "/" + logoPath); //NO I18N
            } else {
                // HTML output prefixes the context path; other formats such as xls or csv keep the
                // bare path, and either way a leading slash is added if it is missing.
                if (reportType.equalsIgnoreCase("html")) { //NO I18N
                    logoPath = SDInstallUtil.getContextPathName(null) + "/" + logoPath;
                }
                if(!logoPath.startsWith("/")){ //NO I18N
                	logoPath = "/".concat(logoPath); //NO I18N
                }
                exportSettings.put("EXS_LOGO_PATH", logoPath);
            }
    		// Both values are copied as stored, so a null column yields a null entry that the
    		// callers pass straight into the report parameters.
    		exportSettings.put("EXS_LOGO_IN_ALL_HEADER",(String)r.get("LOGO_IN_ALL_HEADER"));
    		String description = (String)r.get("DESCRIPTION");
    		exportSettings.put("EXS_DESCRIPTION",description);
    	}
    	catch(Exception e){
    		REPORT_LOGGER.log(Level.SEVERE, "Exception in getExportSettings", e);
    	}
    	return  exportSettings;
    }
    
    /**
     * A method to set export settings into DB
     * @param exportSettings
     */
    public static void setExportSettings(JSONObject exportSettings)  {
    	// Updates the existing settings row for REPORT_ID; if no row exists, the exception from
    	// getFirstRow or updateRow is only logged and nothing is written.
    	try {
    		Column col = Column.getColumn("SSPReportExportSettings", "REPORT_ID");
    		Criteria criteria = new Criteria(col, new Long(exportSettings.getInt("REPORT_ID")),
    				0);
    		DataObject obj = CommonUtil.getPersistence().get("SSPReportExportSettings", criteria);
    		Row r = obj.getFirstRow("SSPReportExportSettings");
    		String[] attributes = {"LOGO_PATH", "DESCRIPTION", "LOGO_IN_ALL_HEADER"}; //NO I18N
    		for(String attribute: attributes ) {
    			// optString returns an empty string for a missing key, so absent or blank EXS_
    			// values leave the stored column unchanged rather than clearing it.
    			final String value = exportSettings.optString("EXS_"+attribute); //NO I18N
    			if(value != null && !(value.equals(""))) { //NO I18N
    				r.set(attribute, value);
    			}
    		}
    		// Marks the modified row in the data object, then persists the whole object; both
    		// steps are needed for the change to reach the database.
    		obj.updateRow(r);
    		CommonUtil.getPersistence().update(obj);
    	}
    	catch(Exception e){
    		REPORT_LOGGER.log(Level.SEVERE, "Exception in setExportSettings", e);
    	}
    }

    
    /**
     * @description writing JRDataSource for a given report, in specified file format
     * @param reportId
     * @param loginId
     * @param generationId
     * @param listenerRT get the reference to the report listener
     * @param schedule_id reference to report schedule_id (to whom it is scheduled)
     * @param props json object for the users inputs such as domain name, report
     *        type, directory name,start and end date.
     * @return false if there was no data to export, else true
     */
    public static Boolean exportReport(int reportId, Long loginId, Long generationId, ReportTaskInterface listenerRT, Long schedule_id, JSONObject props,Hashtable deliveryStatus) {
        String tile = "printPage";
        Boolean isExportDone = true;
        try {
            String domainName = props.optString("DOMAIN_NAME", null);

            Map inputParams = new HashMap();
            AbstractListener listener = (AbstractListener) listenerRT;

            Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
			// Uses the custom date format for id 1 to render the generation's CREATION_TIME, which
			// the report shows as its "date" parameter.
			JSONObject dateFormatMap=TimeZoneUtil.getCustomDateFormat(1L);
			SimpleDateFormat simpleDateFormat = (SimpleDateFormat)dateFormatMap.get("simpleDateFormat");
            String scheduleTime = simpleDateFormat.format(new Date((Long) row.get("CREATION_TIME")));
            inputParams.put("date", scheduleTime);
            inputParams.put("desc", (String) row.get("DESCRIPTION"));

            ArrayList attributelist = null;
            attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
            // Drops the LOGON_HOURS attribute from the columns handed to the export.
            for(int i = 0; i < attributelist.size(); i++){
            	if(((String)(String)((Properties) attributelist.get(i)).get("ATTRIB_COLUMN_NAME")).equals("LOGON_HOURS")){
            		attributelist.remove(i);
            	}
            }
            
            // The English bundle is used here, so the file name is built from the English report
            // title whatever the server locale; the title text inside the report uses the default
            // bundle in the next method.
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH);

            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String reportFileName = (String) r.get("REPORT_FILE_NAME");
            // The report name gets "_" plus the domain, for example "Locked Users_corp", and later
            // becomes the base of the exported file name.
            String reportName = rb.getString((String)r.get("REPORT_NAME")) + "_" + domainName;

            // product.home is preferred and server.home is the fallback; the jrxml then resolves
            // to <home>/bin/../webapps/adssp/resources/jasperreports/jrxml/<REPORT_FILE_NAME>.
            String productHome = System.getProperty("product.home");
            if (productHome == null) {
                productHome = System.getProperty("server.home");
            }
            String basepath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator;
            reportFileName = basepath + "resources" + File.separator + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
           
            // Passing "true" as reportList makes the filled report use the listener's report
            // title.
            isExportDone = exportReport(reportFileName, attributelist, inputParams, "true", reportName, schedule_id, listener, reportId, props,deliveryStatus);
            
        } catch (Exception e) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in exportReport", e);
        }

        return isExportDone;
    }

    
    /**
     * @description writing JRDataSource for a given report, in specified file format
     * @param reportFileName reportFileNames containing Neccessary JRXF files needed to generate the report
     * @param attributelist Attributes that has to be displayed on the report
     * @param inputParams List of Parameters which has to be passed to the Report
     * @param reportList used for listing the report
     * @param reportName is used in naming the Physical files
     * @param schedule_id is necessary while writing the report in physically stored location
     * @param listener get the reference to the report listener
     * @param reportId  is integer to access fields from SSPReportExportSettings 
     * @param props props json object for the users inputs such as domain name, report
     *        	  type, directory name,start and end date.
     * @return false if there was no data to export or the export failed, else true
     */
    public static Boolean exportReport(String reportFileName, ArrayList attributelist, Map inputParams, String reportList, String reportName, Long schedule_id, AbstractListener listener, Integer reportId, JSONObject props,Hashtable deliveryStatus) {
    	JSONObject exportSettings = new JSONObject();
        Boolean isExportDone = true;
        try {
            // FILE_FORMAT defaults to pdf only when the key is absent; DIRECTORY_PATH may stay
            // null and is passed on to the exporter unchanged.
            String fileFormat = props.optString("FILE_FORMAT", null);
            String dir = props.optString("DIRECTORY_PATH", null);
            if (fileFormat == null) {
                fileFormat = "pdf";
            }
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // Export settings are loaded only for a real report id; with null or 0, the logo and
            // description parameters are never set.
            if((reportId!=null)&&(reportId!=0)){
            	exportSettings = getExportSettings(fileFormat, reportId);
            	inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
            	inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
            	inputParams.put("EXS_DESCRIPTION", exportSettings.optString("EXS_DESCRIPTION", null));
            	String exsDescription = exportSettings.optString("EXS_DESCRIPTION", null); //NO I18N
            	inputParams.put("EXS_DESCRIPTION", exsDescription);
            	inputParams.put("domainNameHeader", rb.getString("adssp.common.text.domain_name")); //NO I18N
            	inputParams.put("domainName", props.optString("DOMAIN_NAME","-")); //NO I18N;
            	// The stored description acts as a resource key; the localized text replaces it
            	// only when the bundle resolves the key.
            	if(rb.getString(exsDescription)!=null) {
            		// Report 2 has a description template that takes a day count and a domain
            		// name.
            		if(reportId == 2) {
            			String STEPDays = "7";
            			String STEPDomain = "";
            			if(props.has("DOMAIN_NAME")){
            				STEPDomain = (String)props.get("DOMAIN_NAME");
            			}
            			if(props.has("inputParams")){
            				JSONObject scheduledParams = props.getJSONObject("inputParams");
            				// Scheduled inputs supply the day count as PWD_EXPIRY_DAYS if present,
            				// otherwise as noOfDays; without inputParams the default of 7 days
            				// stays.
            				if(scheduledParams.has("PWD_EXPIRY_DAYS")) {
            					STEPDays = (String) scheduledParams.get("PWD_EXPIRY_DAYS");
            				}else {
            					STEPDays = scheduledParams.get("noOfDays").toString();
            				}
                			// A MINUS_ONE entry in the delivery status lowers the count by one, so
                			// noOfDays 7 is shown as "6"; the value must parse as a long.
                			if(deliveryStatus.containsKey("MINUS_ONE")){
            					STEPDays = String.valueOf(Long.parseLong(STEPDays) - 1);
            				}
            			}
            			// MessageFormat fills {0} with the days and {1} with the domain, and the
            			// two replace calls below also handle templates written with %days% and
            			// %domainName% placeholders.
            			exsDescription = MessageFormat.format(rb.getString(exsDescription), STEPDays ,STEPDomain);
            			if(exsDescription.indexOf("%days%") != -1) {
            				exsDescription = exsDescription.replace("%days%", STEPDays);
            			}
            			if(exsDescription.indexOf("%domainName%") != -1) {
            				exsDescription = exsDescription.replace("%domainName%", STEPDomain);
            			}
            			inputParams.put("EXS_DESCRIPTION", exsDescription);
            		}else {
            			inputParams.put("EXS_DESCRIPTION", rb.getString(exsDescription));
            		}
            	}
            }
            inputParams.put("reportType", fileFormat);
            
            Locale locale = ResourceBundleMgr.getInstance().getServerLocale();
            String userLang = locale.getLanguage();
            inputParams.put("reportLan",userLang);
            
            // Rows are fetched sorted on the attribute the listener picks as default for
            // SAM_ACCOUNT_NAME; the -1, -1 arguments together with the true flag are passed as the
            // listener expects for a full export.
            Integer attributeId = listener.getDefaultSortingProp(attributelist, "SAM_ACCOUNT_NAME");
            Properties attributeProp = ReportHandler.getAttributeProp(attributeId, attributelist);
        	Hashtable multipleValuesSids = new Hashtable();
        	ArrayList individualProperties = new ArrayList();
        	Criteria crit = null;
        	// getRows also fills multipleValuesSids with entries for multi-valued attributes,
        	// which the two ReportHandler calls below complete before the data source is built.
        	ArrayList list = listener.getRows(attributelist, attributeProp, true, -1, -1, multipleValuesSids, crit, props);
      
            // An empty result skips the design and export entirely and returns false.
            if (list.size() > 0) {
            	
            	// Delivery-status columns apply only to reports 2 to 5 when they run from a
            	// schedule (schedule_id not 0) with a non-empty delivery status. This must run
            	// before the widths and bands are built, because fillSTEProps appends attributes
            	// to attributelist.
            	if ((reportId==2 || reportId==3 || reportId==4 || reportId==5) && schedule_id!=0 && !deliveryStatus.isEmpty()) {		// we need delivery status only in ST Ereports
		            int notifyVia = Integer.parseInt(props.get("NOTIFY_VIA").toString());
		            fillSTEProps(attributelist, list, deliveryStatus, rb,notifyVia);
            	}
            	
            	ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey);
            	ReportHandler.getCustomizedMultipleValues(multipleValuesSids);
                
                // The data source reads the rows together with the multi-valued attribute values.
                ReportJRDataSource dataSource = new ReportJRDataSource(list,multipleValuesSids);

                // The design is loaded from the jrxml path; after this the variable is reused to
                // hold the output file base name.
                JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
                
                // The loop below removes every '/' from the report name so it can't add directory
                // levels, for example "Users/Groups_corp" becomes "UsersGroups_corp".
                reportFileName = reportName;
                if (reportFileName != null) {
                    String nameToSplit = reportFileName;
                    Vector segments = new Vector();
                    String current = new String();
                    for (int i = 0; i < nameToSplit.length(); i++) {
                        char slash = '/';
                        if (nameToSplit.charAt(i) == slash) {
                            segments.add(current);
                            current = new String();
                        } else {
                            current = current + nameToSplit.charAt(i);
                        }
                    }
                    segments.add(current);

                    String newreportFileName = "";
                    for (int j = 0; j < segments.size(); j++) {
                        String segment = (String) segments.elementAt(j);
                        newreportFileName = newreportFileName + segment;
                    }
                    reportFileName = newreportFileName;
                }

                // Spreadsheet and CSV output empty the title, page header and page footer bands
                // and set their heights to 0, then ignore pagination, so the output is one
                // continuous table without repeated headers.
                if (fileFormat.toLowerCase().indexOf("xls") != -1 || fileFormat.toLowerCase().indexOf("csv") != -1) {

                    JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                    JRElement[] elements = titleBand.getElements();
                    for(int i=0; i < elements.length; i++){
                    	titleBand.removeElement((JRDesignElement)elements[i]);
                    }
                    titleBand.setHeight(0);

                    JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
                    JRElement[] elements1 = pageHeaderBand.getElements();
                    for(int i=0; i < elements1.length; i++){
                    	pageHeaderBand.removeElement((JRDesignElement)elements1[i]);
                    }
                    pageHeaderBand.setHeight(0);
                    
                    JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();
                    JRElement[] elements2 = pageFooterBand.getElements();
                    for(int i=0; i < elements2.length; i++){
                    	pageFooterBand.removeElement((JRDesignElement)elements2[i]);
                    }
                    pageFooterBand.setHeight(0);
                    inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
                }else if (fileFormat.toLowerCase().indexOf("html") != -1 || fileFormat.toLowerCase().indexOf("pdf") != -1) {
                	inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
                }
                
                JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
                JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
        		// Widths are computed from the attribute list and the actual row values for the
        		// chosen format; an empty table means no columns are to be laid out.
        		final Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, fileFormat,null);
        		// With columns, the header and detail bands are populated dynamically; otherwise
        		// the detail band gets a no-data layout.
        		if(!columnWidths.isEmpty()) {
        			JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, fileFormat);
        		}else {
        			JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, fileFormat);
        		}

                // Compiling has to happen after the band edits above, since the compiled report is
                // built from the modified design.
                JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

                JasperPrint print = null;
                try {
                    if (reportList.equals("true")) {
                    	inputParams.put("title", listener.getReportTitle());
                    } else {
                    	inputParams.put("title", " ");
                    }
                    inputParams.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
                    inputParams.put("reportGenTime", rb.getString("adssp.reports.common.text.generated_at"));
                    // The data source is supplied only when columns exist, which matches the
                    // no-data layout chosen earlier.
                    if(!columnWidths.isEmpty()) {
						print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
					} else {
						print = JasperFillManager.fillReport(jasperReport, inputParams);
					}
                } catch (Exception e) {
                    REPORT_LOGGER.log(Level.SEVERE, "Exception in exportReport", e);
                }
                // The output file is named after the slash-free report name, not the jrxml file.
                exportAs(fileFormat, print, reportFileName, schedule_id, dir);

            } else {
                isExportDone = false;
            }

        } catch (Exception e) {
            // Any failure during export, including an exception thrown by exportAs's setup here,
            // turns the result into false.
            REPORT_LOGGER.log(Level.SEVERE, "Exception in exportReport", e);
            isExportDone = false;
        }

        return isExportDone;
    }

    /**
     * Exports an SSP report using its report data provider.
     *
     * @param props export inputs such as report id, file format, domain name and directory
     * @return true if the report had data and was exported, else false
     */
    public static Boolean exportSSPReports(JSONObject props) {
    	Boolean isExportDone = false;
        try {

            // SCHEDULE_ID must be a Long and REPORT_ID a String in props; any other type raises a
            // ClassCastException that is caught below, and the method returns false.
            Long schedule_id = (Long) props.get("SCHEDULE_ID");
            String fileFormat = props.optString("FILE_FORMAT");
            String reportId = (String) props.get("REPORT_ID");
            String domainName = props.optString("DOMAIN_NAME",null);
            // The domain suffix is left off when there is no domain or when the report id is one
            // of AuditMgmtUtil.USER_ATTEMPTS_IDS.
            String reportName = ReportHandler.getSSPReportName(reportId)+((domainName != null&&!AuditMgmtUtil.USER_ATTEMPTS_IDS.contains(reportId))?("_"+domainName):"");
            String dir = props.optString("DIRECTORY_PATH", "");
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            JSONObject exportSettings = new JSONObject();
            String productHome = System.getProperty("product.home");
            JasperPrint print = new JasperPrint();
            // Slashes become underscores so the name stays a single file name, for example
            // "Audit/Logon" with domain corp gives "Audit/Logon_corp", which becomes
            // "Audit_Logon_corp".
            if(reportName.contains("/")){
            	reportName = reportName.replace("/", "_");
            }
            if (productHome == null) {
                productHome = System.getProperty("server.home");
            }
            
            String basepath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator;
            // The provider for this report id supplies the availability check, data source, design
            // file, parameters and, for dynamic reports, the row list.
            ReportDataProviderInterface reportProvider = ReportExporter.getInstance().getReportDataProvider(reportId, props);
            // Without data, no directory is created, nothing is exported and false is returned.
            if(reportProvider.isDataAvailable()){
                // When no DIRECTORY_PATH was given, a directory is created from DIRECTORY_NAME
                // (empty if missing) under STORAGE_PATH.
                if (dir.equalsIgnoreCase("")) {
                    String dirName = (String) props.get("DIRECTORY_NAME"); //No I18N
                    String filePath = (String) props.get("STORAGE_PATH"); //No I18N
                    if (dirName == null) {
                        dirName = "";
                    }
                    dir = SchedulerHandler.makeDirectory(dirName, filePath);
                    // Storing the created path in props lets later steps that share the same props
                    // reuse it.
                    props.put("DIRECTORY_PATH", dir); // replaces the empty dir path with the created directory path
                }
                JRDataSource jrds = reportProvider.getJRDataSource();
                String designFileName = reportProvider.getDesignFileName();
                HashMap reportParams = (HashMap) reportProvider.getReportParams();
                // The lowercase format is what reportType carries into the report parameters.
                if (fileFormat != null) {
                    fileFormat = fileFormat.toLowerCase();
                }
                reportParams.put("reportType", fileFormat);
                reportParams.put("reportId",reportId);
                Locale locale = ResourceBundleMgr.getInstance().getServerLocale();
                String userLang = locale.getLanguage();
                reportParams.put("reportLan",userLang);
               
                // The id is parsed as an integer for the settings lookup, so a non-numeric
                // REPORT_ID makes the export fail and return false.
                if (reportId != null) {
                	exportSettings = getExportSettings(fileFormat, Integer.parseInt(reportId));
                	reportParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
                	reportParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
                	String exsDescription = exportSettings.optString("EXS_DESCRIPTION", null);
                	reportParams.put("EXS_DESCRIPTION", exsDescription);
                	// As in exportReport, the stored description is a resource key and is replaced
                	// only when the bundle resolves it.
                	if(rb.getString(exsDescription)!=null) {
                		reportParams.put("EXS_DESCRIPTION", rb.getString(exsDescription));
                	}
                }
                // Pagination is ignored for xls and csv and kept for html and pdf; unlike
                // exportReport, the design's bands are not modified on this path.
                if (fileFormat.toLowerCase().indexOf("xls") != -1 || fileFormat.toLowerCase().indexOf("csv") != -1) {

                    reportParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
                }else if (fileFormat.toLowerCase().indexOf("html")!=-1 || fileFormat.toLowerCase().indexOf("pdf") != -1) {
                	reportParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);	
                }

                // Dynamically exported reports build their layout from the provider's row list, so
                // they get the base path, the design name and, when a domain is given, the domain
                // header parameters.
                if (ReportHandler.isDynamicExportedReport(reportId)) {
                    reportParams.put("BASE_PATH",basepath);  
                    reportParams.put("JESPA_FILE_NAME",designFileName);

                    if(!StringUtil.isEmpty(domainName)){
                        reportParams.put("domainNameHeader",rb.getString("adssp.common.text.domain_name"));
                        reportParams.put("domainName",domainName);
                    }

                    ArrayList list = (ArrayList) reportProvider.getList();
                    print = ReportExporter.getInstance().getReportsPrintObject(reportId,fileFormat, reportParams, list);
                } else {
                    // Other reports are filled from the fixed design under basepath using the
                    // provider's data source.
                    print = ReportExporter.getInstance().getReport(basepath, designFileName, reportParams, jrds);
                }
                exportAs(fileFormat, print, reportName, schedule_id, dir);
                // True is set only after exportAs returns, but exportAs logs its own failures
                // rather than throwing them.
                isExportDone = true;
            }
        } catch (Exception ex) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception occured while exporting",ex);
        }
        return isExportDone;
    }
    
     /**
     * Writes the filled report to a file in the given format.
     *
     * @param fileFormat
     * @param print
     * @param reportFileName
     * @param schedule_id
     * @param dir
     */
    public static void exportAs(String fileFormat, JasperPrint print, String reportFileName, Long schedule_id, String dir) {

        // Formats are matched case-insensitively as substrings, so "PDF" or "report.pdf" both
        // select PDF output.
        try {
            if (fileFormat.toLowerCase().indexOf("pdf") != -1) {
                ReportExporter.getInstance().exportAsPdf(print, reportFileName, schedule_id, dir);
            } else if (fileFormat.toLowerCase().indexOf("html") != -1) {
                ReportExporter.getInstance().exportAsHTML(print, reportFileName, schedule_id, dir);
            } else if (fileFormat.toLowerCase().indexOf("xlsx") != -1) {
                ReportExporter.getInstance().exportAsXLSx(print, reportFileName, schedule_id, dir);
            } else if (fileFormat.toLowerCase().indexOf("xls") != -1) {
                ReportExporter.getInstance().exportAsXLS(print, reportFileName, schedule_id, dir);
            } else if (fileFormat.toLowerCase().indexOf("csv") != -1) {
                ReportExporter.getInstance().exportAsCSV(print, reportFileName, schedule_id, dir);
            } else {
                REPORT_LOGGER.log(Level.INFO, "Invalid Report Type");
            }
        } catch (Exception e) {
            REPORT_LOGGER.log(Level.SEVERE, "Exception in exportAs", e);
        }
    }
    
	/**
	 * Adds one column per selected notification mode to attributelist and puts each row's delivery
	 * status text under that mode's ATTRIB_ID. Modes come from the NOTIFY_VIA value;
	 * deliveryStatus maps an OBJECT_GUID to a JSON object keyed by mode description. Both
	 * attributelist and results are changed in place, and any other exception stops the processing
	 * and is only logged.
	 */
	public static void fillSTEProps(ArrayList attributelist,ArrayList results,Hashtable deliveryStatus,ADSSPResourceBundle rb,int notifyVia)  {
		try{
			JSONObject notifyModesObj=SoonToExpireHandler.getInstance().getNotifyModesObj(notifyVia);
			boolean isHeaderAdded = false;
			// Rows are JSONObjects here; the index is moved back after a removal so the row that
			// slides into the freed slot is not skipped.
			for(int i=0;i<results.size();i++){
				JSONObject p = (JSONObject) results.get(i);
				String objectId = (String)p.get("OBJECT_GUID");
				Iterator it=notifyModesObj.keys();
				boolean isRemoved = false;
				while(it.hasNext()){
					try{
						String notifyId=(String)it.next();
						JSONObject notifyObj = notifyModesObj.getJSONObject(notifyId);
						String notifyType=(String)notifyObj.optString("DESC", null);
						int attribId=(Integer)notifyObj.getInt("ATTRIB_ID");
						// A mode counts only if it is marked SELECTED, and mode id "4" is skipped
						// when running as the free tool module.
						if(notifyObj.getBoolean("SELECTED") && !(LicenseUtil.isFreeToolModule() && notifyId.equals("4"))){
							// Header properties are added only while the first row is processed,
							// since isHeaderAdded becomes true after that row's pass over the
							// modes.
							if(!isHeaderAdded){
								Properties prop=new Properties();
								prop.put("ATTRIB_ID",attribId);
								prop.put("ATTRIB_DISP_NAME",rb.getString((String)notifyObj.optString("EXPORT_COLUMN", null)));
								prop.put("ATTRIB_LDAP_NAME","deliveryStatus"+notifyType);
								prop.put("RELATIONAL_TYPE",0);
								attributelist.add(prop);
							}
							// The status text is looked up in the bundle and stored under the
							// attribute id as a string, for example key "1001" for ATTRIB_ID 1001.
							// A row with no deliveryStatus entry throws a NullPointerException
							// here and is dropped by the handler below.
							p.put(String.valueOf(attribId), rb.getString(((JSONObject)deliveryStatus.get(objectId)).optString(notifyType,null)));
						}
					}
					catch(NullPointerException e){
						// remove the current row only once, even if several notify modes fail for it
						if(!isRemoved){
							results.remove(i);
							i--;
							isRemoved = true;
						}
	                    REPORT_LOGGER.log(Level.SEVERE, "Exeption in generation fillsteprops",e);
	                }
				}
				isHeaderAdded = true;
			}
		}
		catch(Exception e){
			REPORT_LOGGER.log(Level.SEVERE, "Exception in fillSTEProps", e);
		}
	}
}
