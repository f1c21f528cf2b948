/*
 * Builds an XML export of selected report, alert, correlation-rule or log-filter profiles from the
 * persistence tables and sends it to the browser as a download. execute reads the export kind and
 * a comma-separated id list from the request and stores the ids and their count in fields. It then
 * creates an empty DOM document with a root element for that kind and hands it to one export
 * method. That method appends one element per profile, writes the whole document through
 * writeToXml to a file under the server.home directory, and returns. execute then streams that
 * same file back. Report export gathers expression criteria into a map that the populate helpers
 * turn into elements, and alert export passes type-specific content to a ProfileExport chosen by
 * notification type.
 */
package com.adventnet.sa.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.webclient.util.SaUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.exportimporthandler.ProfileExportImportObjectFactory;
import com.calvodex.ela.server.common.exportimporthandler.exportprofile.ProfileExport;
import com.calvodex.ela.server.settings.admin.logcollectionfilter.util.LogCollectionFilterCriteriaUtils;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

 /**
  * 
  * Exports ReportProfiles and AlertProfiles in an xml file format, as configured
  * 
  */ 

public class ExportDownLoad {
	
	public static final Logger LOGGER = Logger.getLogger(ExportDownLoad.class.getName());
	
	/**
	 * Holds the ids split from the selIds parameter; execute sets it, and each export method also
	 * receives it as a parameter.
	 */
	private String[] profileArr = null;
	/**
	 * Count of ids from the latest execute call. The export loops run up to this value rather than
	 * the length of the array they are given, so the two must agree.
	 */
	private static int profileLength = 0;
	/**
	 * Next number for the GENSQL_/RBBNAME_ keys during SYSLOG-RS report export; starts at 1, goes
	 * up once per mapping row, and is set back to 1 by populateRSCriteria.
	 */
	private static int ctr = 1;
	/**
	 * Bundle for the session's USER_LOCALE, replaced on each execute call.
	 */
	private static ResourceBundle bundle = null;
	/**
	 * Session USER_ID of the latest caller, passed to exportAlertProfiles for the permission check
	 * and ProfileExport.init.
	 */
	private static Long userId = null;
	
/*
 * to facilitate singleton pattern
 */	
	private static ExportDownLoad instance = null;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private ExportDownLoad() {
		
    }
	
	/**
	 * Returns the shared instance, creating it when the field is still null.
	 */
	public static ExportDownLoad getInstance() {
		if(instance == null) {
	         synchronized (ExportDownLoad.class) {
				instance = new ExportDownLoad();
	        }
	     }
	     return instance;
	}
	
	/**
	 * Handles one export request. exportData selects the kind (Report, Alert, CorrelationRule or
	 * Filter) and selIds lists the ids, e.g. "12,15" gives two ids and profileLength 2. The chosen
	 * export method writes the XML file, and the file is then copied to the response as an
	 * attachment.
	 */
	public void execute(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException, ParserConfigurationException
	{
		bundle = ProductBundle.getInstance().getBundle((Locale) request.getSession().getAttribute("USER_LOCALE"));
		String export=request.getParameter("exportData"); //this parameter tells what to export
		String profiles =request.getParameter("selIds"); //ids of the profiles
		// String.split drops trailing empty pieces, so "12,15," still gives two ids, while an
		// empty selIds gives a single empty id.
		profileArr = profiles.split(","); //ids stored in an array
		profileLength = profileArr.length; 
		userId = (Long) request.getSession().getAttribute("USER_ID");
		
		// Stays empty if exportData matches no known kind; the file opened later is then the
		// server.home directory itself, the open fails and the generic handler answers 500.
		String fileName = "";
		
		/*
		 * get a document builder from the factory to create new XML document
		 */
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Validation, whitespace, namespace and comment settings only affect parsing; the document
		// used here is created empty by newDocument.
		docFactory.setValidating(false);
		docFactory.setIgnoringElementContentWhitespace(true);
		docFactory.setNamespaceAware(true);
		docFactory.setIgnoringComments(false);

		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// Any external entity lookup is answered with the content of localhost.dtd in the working
		// directory, and the file is created first if absent; createNewFile leaves an existing
		// file untouched.
		docBuilder.setEntityResolver(new EntityResolver()
		{  
			public InputSource resolveEntity (String publicId, String systemId)
			{
				try{
					new File("localhost.dtd").createNewFile(); 
					return new InputSource(new FileInputStream("localhost.dtd"));
				}catch (Exception e) {        
					e.printStackTrace();
				}
				return null;
			}
		});
		/*
		 * get an empty Document for builder to fill xml in it
		 */
		Document xmlDoc = docBuilder.newDocument();

		// Declared outside the try so the finally block can close it however the try ends.
		FileInputStream fileInputStream =null;

		try
		{
			/*
			 * check the type of export
			 */
			if(export.equals("Report")) 
			{
				// Each kind writes to one constant name under the server.home system property, so
				// every export of that kind overwrites the same file, which is read back below.
				fileName ="ELA_ReportProfiles.xml";
				LOGGER.log(Level.INFO, "Reports , ExportProfiles :: "+profileLength);
				Element rootElementReport = xmlDoc.createElement("Reports"); //create root element
				xmlDoc.appendChild(rootElementReport); //add root element to the document
				exportReportProfiles(rootElementReport,xmlDoc, new File(System.getProperty("server.home") + File.separator+fileName), profileArr);
			}
			else if(export.equals("Alert"))
			{
				fileName ="ELA_AlertProfiles.xml";
				LOGGER.log(Level.INFO, "Alerts , ExportProfiles :: "+profileLength);
				Element rootElementAlert = xmlDoc.createElement("Alerts"); //create root element
				xmlDoc.appendChild(rootElementAlert);
				// May throw BaseStatusCode when the caller lacks rights; the first catch below
				// handles that.
				exportAlertProfiles(rootElementAlert,xmlDoc, new File(System.getProperty("server.home") + File.separator+fileName), profileArr,userId);
			}else if(export.equals("CorrelationRule")){
				fileName ="ELA_CorrelationRules.xml";
				LOGGER.log(Level.INFO, "Correlation Rules , ExportProfiles :: "+profileLength);
				// Correlation rules share the Alerts root and the alert exporter; only the file
				// name differs.
				Element rootElementAlert = xmlDoc.createElement("Alerts"); //create root element
				xmlDoc.appendChild(rootElementAlert);
				exportAlertProfiles(rootElementAlert,xmlDoc, new File(System.getProperty("server.home") + File.separator+fileName), profileArr,userId);
		   }else if(export.equals("Filter")){
				fileName ="ELA_FilterProfiles.xml";
				LOGGER.log(Level.INFO, "Filters , ExportProfiles :: "+profileLength);
				Element rootFilterElement = xmlDoc.createElement("Filters");
				// Among the four kinds, only the Filters root has a Version attribute.
				rootFilterElement.setAttribute("Version", "1");
				xmlDoc.appendChild(rootFilterElement);
				exportFilterProfiles(rootFilterElement, xmlDoc, new File(System.getProperty("server.home") + File.separator+fileName), profileArr);
			}
			/*
			 * prepare the output stream
			 */
			OutputStream out1 = response.getOutputStream();
			response.setContentType("application/xml");
			// fileName becomes the download name the browser is offered.
			response.setHeader("Content-Disposition", "attachment; filename="+fileName+"");
			// max-age=0 marks the download as stale at once, so a cached copy is not reused.
			response.setHeader("Cache-Control", "max-age=0");
			response.setHeader("Pragma", "max-age=0");
			// The file just written by the export method is reopened by the same path and copied
			// to the response one byte at a time.
			File f1 = new File(System.getProperty("server.home") + File.separator+fileName);
			fileInputStream = new FileInputStream(f1);
			int i;
			while ((i = fileInputStream.read()) != -1)
			{
				out1.write(i);
			}            

		}catch(BaseStatusCode statusCode) {
			// Only status code 7426, the one exportAlertProfiles throws when its permission check
			// fails, becomes a 403; any other status code returns without setting a status.
			if(statusCode.equals(BaseStatusCode.getBaseStatusCode(7426))) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN,"Access Denied");
			}
			return;
		}catch(Exception e){
			// Every other failure, such as a null exportData or a profile id with no row, is
			// logged at INFO and answered with status 500 and no body.
			LOGGER.log(Level.INFO, "Error Occured while exporting alert profiles {0}", new Object[] { e.toString() });
			response.setStatus(500);
			return;
		}finally
		{
			// Only the file input stream is closed here; out1 is neither flushed nor closed in
			// this method.
			if(fileInputStream!=null)
			{
				fileInputStream.close();
			}
		}

	}
	
	/**
	 * For each id, loads the report configuration, its filter expressions and schedule rows with
	 * the query from SaUtil.getSQLReport. It appends a Report element built from ReportConfig,
	 * turns the expressions into criteria elements according to REPORTTYPE, and adds Schedule
	 * elements and host placeholders. The document is written to outputFile once, after the loop,
	 * so an exception on any id means this call writes nothing.
	 */
	private static void exportReportProfiles(Element rootElementReport, Document xmlDoc, File outputFile, String[] profileArr) throws Exception
	{
		String profileName =null;
		String reportType =null;
		String sch_Type =null;
		String sch_getReportAt = null;
		String sch_getReportFor =null;
		String sch_periodic =null;
		String sch_timeinsecs =null;
		String sch_dayofweek =null;
		String sch_weekFlag="false";
		String mailid =null;
		String tableName = null;
		String columnName =null;
		String type_value =null;
		ArrayList unixreports = new ArrayList();
		List unixList = new ArrayList();
		List windowsList = new ArrayList();
		// Maps Calendar DAY_OF_WEEK codes to names, "1" being Sunday and "7" Saturday; any other
		// code maps to null.
		Hashtable days = new Hashtable();
		days.put("1","Sunday");
		days.put("2","Monday");
		days.put("3","Tuesday");
		days.put("4","Wednesday");
		days.put("5","Thursday");
		days.put("6","Friday");
		days.put("7","Saturday");
		// Criteria of the current report, keyed by column name or column plus suffix. It is
		// cleared at the end of each pass so one report's entries never reach the next.
		HashMap columnName_value = new HashMap();

		// A SEVERITY filter whose event type is one of these syslog facility names goes to
		// unixList; any other event type is treated as a Windows event type.
		String[]  unixTypes = new String[] {"Kernel","User","Mail","Daemon","Auth","Syslog","Lpr","News","UUCP","Clock","Authpriv","Ftp","Ntp","LogAudit","LogAlert","Cron","Local0","Local1","Local2","Local3","Local4","Local5","Local6","Local7"};
		for (int x=0; x < unixTypes.length; x++) {
			unixreports.add(unixTypes[x]);
		}
		// One query object serves every id; only its criteria is replaced on each pass.
		SelectQueryImpl reportQuery = SaUtil.getSQLReport();
		Element report =null;

		// Loaded once per call to turn CompType policy ids into names for SYSLOG-CN reports.
		HashMap policyMap = getPolicyMap();

		for(int i=0;i<profileLength;i++)
		{
			// Each pass fetches one ReportConfig by REPORTID; an id with no row leaves rcRow null,
			// the get below throws, and the whole export ends in the 500 handler.
			reportQuery.setCriteria(new Criteria(new Column("ReportConfig","REPORTID"),profileArr[i], QueryConstants.EQUAL)); //add criteria on the query
			DataObject reportDO = DataAccess.get(reportQuery);
			LOGGER.log(Level.FINE, "Reports,DataObject :: "+reportDO);
			Row rcRow = reportDO.getRow("ReportConfig");
			LOGGER.log(Level.FINE, "Reports,reportId is ::::::: "+profileArr[i]);
			profileName = (String)rcRow.get("PROFILENAME");
			reportType =(String)rcRow.get("REPORTTYPE");
			mailid =(String)rcRow.get("MAILID");
			/*
			 * appending the fetched details in XML
			 */
			report= xmlDoc.createElement("Report");
			report.setAttribute("Name", profileName);
			report.setAttribute("Type",reportType);
			report.setAttribute("MailId",mailid);
			report.setAttribute("ReportFormat", (String)rcRow.get("REPORTFORMAT"));
			report.setAttribute("ReportContent",(String)rcRow.get("REPORT_CONTENT"));
			report.setAttribute("Note", (String)rcRow.get("NOTE"));
			rootElementReport.appendChild(report);
			LOGGER.log(Level.FINE, "Reports,profileName and the Reporttype is ::::::: "+profileName+reportType);
			
			String sev_value = "";
			// This report's filter rows are matched by FILTERNAME against the pattern
			// profileName_*, and the text after the last underscore is taken as the event type,
			// e.g. "MyReport_Kernel" gives "Kernel".
			Iterator ftlaItr2 = reportDO.getRows("FilterToLAExpression",new Criteria(new Column("FilterToLAExpression","FILTERNAME"), profileName+"_*",QueryConstants.LIKE));
			// Fresh lists for each report record the event types seen with SEVERITY criteria, in
			// the order first seen.
			windowsList= new ArrayList();
			unixList= new ArrayList();
			Element urElement  = null; 
			Element newSearchFilterEle  = null;
			String users ="";  
			String reportnames ="";
			while(ftlaItr2.hasNext())
			{
				Row ftlaItr2Row = (Row)ftlaItr2.next();
				String filterName = (String)ftlaItr2Row.get("FILTERNAME");
				String eventType = filterName.substring(filterName.lastIndexOf("_")+1);
				// Each filter row points by EXP_ID to one LAExpression, which supplies the table,
				// column, comparator and value.
				Row laeItrRow= reportDO.getRow("LAExpression",new Criteria( new Column("LAExpression","EXP_ID"), (Long)ftlaItr2Row.get("EXP_ID"), QueryConstants.EQUAL));
				tableName = (String)laeItrRow.get("TABLE_NAME");
				columnName =(String)laeItrRow.get("COLUMN_NAME");
				
				/* For SEVERITY columnName */
				if("SEVERITY".equals(columnName) && "SYSLOG".equals(reportType))
				{
					// SEVERITY values of one event type pile up as a comma-terminated list under
					// SEVERITY_<type>; e.g. values 3 then 5 for Kernel store "3,5,", which
					// populateCustomCriteria trims to "3,5". The list starts over when a type is
					// first added to its list.
					if(unixreports.contains(eventType))
					{
						if(!unixList.contains(eventType))
						{
							sev_value = "";   //start a new severity list for this event type
							unixList.add(eventType);
						}
					}
					else
					{
						if(!windowsList.contains(eventType))
						{
							sev_value = "";   //start a new severity list for this event type
							windowsList.add(eventType);
						}
					}
					columnName = columnName+"_"+eventType;
					sev_value = sev_value+(String)laeItrRow.get("VALUE")+",";
					columnName_value.put(columnName, sev_value);
				}	
				else if ("MESSAGE".equals(columnName)) {
					// The key is MESSAGE_ plus the COMPARATOR text; populateRSCriteria looks for
					// MESSAGE_contains, MESSAGE_notcontains and MESSAGE_is.
					String comp = (String)laeItrRow.get("COMPARATOR");
					columnName_value.put(columnName+"_"+comp, (String)laeItrRow.get("VALUE"));			
				}
				else if("SYSLOG-NRS".equals(reportType)){
					// NRS reports copy expressions as they are. One Criteria element is created on
					// the first such row, named after that row's filter, and every later
					// expression of the report is appended to it.
					if(newSearchFilterEle == null){
						newSearchFilterEle = xmlDoc.createElement("Criteria");
						newSearchFilterEle.setAttribute("FILTERNAME", filterName);
						report.appendChild(newSearchFilterEle);
					}
					Element expression = xmlDoc.createElement("Expression");
					String cName = (String)laeItrRow.get("COLUMN_NAME");
					expression.setAttribute("TABLE_NAME" , (String)laeItrRow.get("TABLE_NAME"));
					expression.setAttribute("COLUMN_NAME" , cName);
					expression.setAttribute("COMPARATOR" , (String)laeItrRow.get("COMPARATOR"));
					String cValue = (String)laeItrRow.get("VALUE");
				  // The COMP_CRT value is JSON; Host_ID and Group_ID are removed so the exported
				  // criteria carries no host or group ids, and the rest is serialized again.
				  if("COMP_CRT".equals(cName)) {
					  JSONObject j = new JSONObject(cValue);
					  String[] keysToRemove = { "Host_ID", "Group_ID" };
					  for(String key : keysToRemove) {
					      if(j.has(key))
					      j.remove(key);
					  }
					  cValue=j.toString();
					 }
					expression.setAttribute("VALUE" , cValue);
					newSearchFilterEle.appendChild(expression);
				}
				else if("SYSLOG-CN".equals(reportType))
				{
					String compValue = (String)laeItrRow.get("VALUE");
					if("CompType".equals(tableName)){
						// A CompType value holds a numeric policy id and is replaced by its name
						// from policyMap; a non-numeric value throws NumberFormatException and an
						// unknown id gives null.
						compValue = (String)policyMap.get(new Long(compValue));
					}
					// Compliance keys join table and column, e.g. CompType_<column>;
					// populateComplianceCriteria turns each key into an element of that name.
					columnName_value.put(tableName+"_"+columnName, compValue);	
				}
				else
				{
					// Other columns are stored under their bare name, so a later row with the same
					// column replaces the earlier value.
					columnName_value.put(columnName, (String)laeItrRow.get("VALUE")); //this element added to criteriaMap
				}
			}
			LOGGER.log(Level.FINE, "Reports,criteriaMap is ::::::: "+columnName_value);
			/* For Syslog and Windows reporttype*/

			if(reportType.equalsIgnoreCase("Syslog"))
			{
				// Only this branch uses the event-type lists. The case-insensitive test also
				// matches the upper-case "SYSLOG" used by the exact comparisons above.
				populateCustomCriteria(columnName_value, xmlDoc, report, windowsList, unixList);

			}
			else if(reportType.equalsIgnoreCase("Syslog-CN"))
			{	
				populateComplianceCriteria(columnName_value, xmlDoc, report);
			}
			else if(reportType.equalsIgnoreCase("Syslog-HR"))
			{   
				populateCriteria(columnName_value, xmlDoc, report);
			}
			else if("SYSLOG-RS".equals(reportType)){
				// RS reports number their building blocks with the static ctr; e.g. two mapping
				// rows add GENSQL_1/RBBNAME_1 and GENSQL_2/RBBNAME_2 and leave ctr at 3 for
				// populateRSCriteria, which resets it.
				Iterator rbbItr = reportDO.getRows("ReportConfigToRBBMapping");
				while(rbbItr.hasNext()){
					Row genSqlRow = (Row)rbbItr.next();
					String genSql = (genSqlRow.get("GENSQL")).toString();
					String rbbname= (genSqlRow.get("RBBNAME")).toString();
					columnName_value.put("GENSQL_"+ctr, genSql);
					columnName_value.put("RBBNAME_"+ctr, rbbname);
					ctr++;
				}
				populateRSCriteria(columnName_value, xmlDoc, report);
				LOGGER.log(Level.FINE, "Reports,criteriaMap for syslog-rs is ::::::: "+columnName_value);
			}
			else if("SYSLOG-NRS".equals(reportType)) {
				// NRS reports rebuild a ReportQueries group from the mapping rows, under the
				// profile name.
				Element reportGroup = xmlDoc.createElement("ReportQueries");
				reportGroup.setAttribute("RBBGNAME", profileName);
				
				Iterator reportConfigToRBBMappingRowItr = reportDO.getRows("ReportConfigToRBBMapping");
				while(reportConfigToRBBMappingRowItr.hasNext()) {
					Row _row = (Row)reportConfigToRBBMappingRowItr.next();
					Element reportRBB = xmlDoc.createElement("ReportBuildingBlock");
					String rbbname = (String)_row.get("RBBNAME");
					// An RBBNAME ending in _Graph selects the graph display type, title and
					// description; any other name gets the table variants.
					boolean isGraph = rbbname.endsWith("_Graph");
					reportRBB.setAttribute("RBBNAME", (String)_row.get("RBBNAME"));
					reportRBB.setAttribute("SQLSTRING", (String)_row.get("GENSQL"));
					reportRBB.setAttribute("DISPLAYTYPE", isGraph ? "GRAPH" : "TABLE");
					// HANDLER, JASPERNAME and SQLTYPE get the same constant values for every
					// block.
					reportRBB.setAttribute("HANDLER", "com.adventnet.la.DefaultSyslogLuceneHandler");
					reportRBB.setAttribute("TITLE", isGraph ? "Time Vs Count Details" : "Search Details For Selected Criteria");
					reportRBB.setAttribute("DESCRIPTION", isGraph ? "Search Details - Graph Format" : "Search Details");
					reportRBB.setAttribute("JASPERNAME", "report1_table.jasper");
					reportRBB.setAttribute("SQLTYPE", "4");
					reportGroup.appendChild(reportRBB);	
				}
				report.appendChild(reportGroup);
			}
			else if("SYSLOG-PRE".equals(reportType)){
				// Building-block groups are not part of reportDO, so a second query for this id
				// joins ReportConfig through the group mapping to its blocks and their graph
				// properties.
				Element reportGroup = xmlDoc.createElement("ReportQueries");
				Table rcTable = new Table("ReportConfig");
				SelectQueryImpl rosql = new SelectQueryImpl(rcTable);
				rosql.addSelectColumn(new Column("ReportConfig","*"));
				rosql.addSelectColumn(new Column("ReportConfigToRBBGMapping","*"));
				rosql.addSelectColumn(new Column("ReportBuildingBlockGroup","*"));
				rosql.addSelectColumn(new Column("ReportBuildingBlock","*"));
				rosql.addSelectColumn(new Column("ImpGraphProperties","*"));
					
				String[] reportIDCols = new String[]{"REPORTID"}; 
				String[] rbbgCols = new String[]{"RBBGID"};
				String[] rbbnCols = new String[]{"RBBNAME"};		
					
				// All four joins are inner joins, so a block without an ImpGraphProperties row is
				// missing from the result.
				Join roJoin = new Join(rcTable ,new Table("ReportConfigToRBBGMapping"), reportIDCols, reportIDCols,Join.INNER_JOIN);
				Join roJoin1 = new Join(new Table("ReportConfigToRBBGMapping"),new Table("ReportBuildingBlockGroup"), rbbgCols, rbbgCols,Join.INNER_JOIN);
				Join roJoin2 = new Join(new Table("ReportBuildingBlockGroup"),new Table("ReportBuildingBlock"), rbbgCols, rbbgCols,Join.INNER_JOIN);
				Join roJoin3 = new Join(new Table("ReportBuildingBlock"),new Table("ImpGraphProperties"), rbbnCols, rbbnCols,Join.INNER_JOIN);

				rosql.setCriteria(new Criteria(new Column("ReportConfig","REPORTID"),profileArr[i],QueryConstants.EQUAL));
				rosql.addJoin(roJoin);
				rosql.addJoin(roJoin1);
				rosql.addJoin(roJoin2);
				rosql.addJoin(roJoin3);
					
				DataObject rosqlDO = DataAccess.get(rosql);
					
				Iterator roItr = rosqlDO.getRows("ReportBuildingBlock");
				while(roItr.hasNext()){
					Row reportOptRow = (Row)roItr.next();						
					Element reportRBB = xmlDoc.createElement("ReportBuildingBlock");
					reportRBB.setAttribute("RBBNAME", (String)reportOptRow.get("RBBNAME"));
					// SQLSTRING is exported empty here, as are LABEL and GRAPH_CRITERIA below.
					reportRBB.setAttribute("SQLSTRING", "");
					reportRBB.setAttribute("SQLTYPE", "4");
					reportRBB.setAttribute("DISPLAYTYPE",(String)reportOptRow.get("DISPLAYTYPE"));
					reportRBB.setAttribute("HANDLER", "com.adventnet.la.DefaultSyslogLuceneHandler");
					reportRBB.setAttribute("TITLE", (String)reportOptRow.get("TITLE"));
					reportRBB.setAttribute("JASPERNAME", (String)reportOptRow.get("JASPERNAME"));
					reportGroup.appendChild(reportRBB);	
				}
				Iterator impItr = rosqlDO.getRows("ImpGraphProperties");
				Element impGrphGroup = xmlDoc.createElement("ImpGrphQueries");
				while(impItr.hasNext()){
					Row impGraphRow = (Row)impItr.next();
					Element impGrpProp = xmlDoc.createElement("ImpGraphProperties");
					impGrpProp.setAttribute("RBBNAME", (String)impGraphRow.get("RBBNAME"));
					impGrpProp.setAttribute("REPTYPE", (String)impGraphRow.get("REPTYPE"));
					impGrpProp.setAttribute("GRAPHTYPE", (String)impGraphRow.get("GRAPHTYPE"));
					impGrpProp.setAttribute("FIELDNAME", (String)impGraphRow.get("FIELDNAME"));
					impGrpProp.setAttribute("UNITS", (String)impGraphRow.get("UNITS"));
					impGrpProp.setAttribute("LABEL", "");
					impGrpProp.setAttribute("GRAPH_CRITERIA", "");
					impGrphGroup.appendChild(impGrpProp);
				}
					
				// rcTable is the base of two further queries that fetch the selected-reports row
				// and the report-criteria row for the same id.
				Table rc2criteriaTable = rcTable;
				SelectQueryImpl rcsql = new SelectQueryImpl(rc2criteriaTable);
				Element preselectReport = xmlDoc.createElement("PreSelectedReports");
				rcsql.addSelectColumn(new Column("ReportConfig","*"));
				rcsql.addSelectColumn(new Column("ReportConfigToSelectedReports","*"));
					
				Join rc2SelectedJoin = new Join(rcTable, new Table("ReportConfigToSelectedReports"), reportIDCols, reportIDCols, Join.LEFT_JOIN);
					
				// The criteria is on the joined table's REPORTID, so only a config row with a
				// matching selected-reports row is returned.
				rcsql.setCriteria(new Criteria(new Column("ReportConfigToSelectedReports","REPORTID"),profileArr[i],QueryConstants.EQUAL));
				rcsql.addJoin(rc2SelectedJoin);
					
				DataObject rc2criteriaDO = DataAccess.get(rcsql);
				Element rc2selctedGrp = xmlDoc.createElement("ReportConfigToSelectedReports");
				rc2selctedGrp.setAttribute("REPORTNAME", (String)rc2criteriaDO.getRow("ReportConfigToSelectedReports").get("REPORTNAME"));
				rc2selctedGrp.setAttribute("REPORTLIST", (String)rc2criteriaDO.getRow("ReportConfigToSelectedReports").get("REPORTLIST"));
				preselectReport.appendChild(rc2selctedGrp);

				SelectQueryImpl rc2Rsql = new SelectQueryImpl(rc2criteriaTable);
				Element preReportCriteria = xmlDoc.createElement("preReportCriteria");
				rc2Rsql.addSelectColumn(new Column("ReportConfig","*"));
				rc2Rsql.addSelectColumn(new Column("ReportConfigToReportCriteria","*"));
				Join rc2critJoin = new Join(rcTable, new Table("ReportConfigToReportCriteria"), new String[]{"REPORTID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN);
				rc2Rsql.setCriteria(new Criteria(new Column("ReportConfigToReportCriteria","REPORTID"),profileArr[i],QueryConstants.EQUAL));
				rc2Rsql.addJoin(rc2critJoin);
				DataObject criteriaDO = DataAccess.get(rc2Rsql);
				Element rc2reportCrit = xmlDoc.createElement("ReportConfigToReportCriteria");
				rc2reportCrit.setAttribute("REPORTCRITERIA", (String)criteriaDO.getRow("ReportConfigToReportCriteria").get("REPORTCRITERIA"));
				preReportCriteria.appendChild(rc2reportCrit);

				// The four groups are appended in this order, after all criteria elements of the
				// report.
				report.appendChild(reportGroup);
				report.appendChild(impGrphGroup);
				report.appendChild(preselectReport);
				report.appendChild(preReportCriteria);
			}	
			//table taskdetails
			Iterator schItr = reportDO.getRows("TaskDetails");

			// Each TaskDetails row becomes one Schedule element. Its timing comes from
			// TaskToScheduleMap by TASKNAME, then Schedule by SCHEDULE_NAME, then Periodic and
			// Calendar by SCHEDULE_ID, all read from reportDO.
			while(schItr.hasNext())
			{
				Row tdRow = (Row)schItr.next();
				sch_Type = (String)tdRow.get("TYPE");
				sch_getReportAt = (String)tdRow.get("DETAILS");
				sch_getReportFor = (String)tdRow.get("REPORT_CRITERIA");
				// OnlyForWeekDays turns "true" for Weekly tasks with REPORT_CRITERIA 3 or 4,
				// Monthly tasks with 7 or 8, and Daily tasks whose DETAILS contains "on".
				if(sch_Type.equals("Weekly") && (sch_getReportFor.equals("3") || sch_getReportFor.equals("4"))){sch_weekFlag="true";}
				if(sch_Type.equals("Monthly") && (sch_getReportFor.equals("7") || sch_getReportFor.equals("8"))){sch_weekFlag="true";}
				if(sch_Type.equals("Daily") && sch_getReportAt.indexOf("on") != -1){sch_weekFlag="true";}

				// REPORT_CRITERIA must be integer text, or parseInt throws; it is replaced by its
				// label, e.g. "4" becomes "Last 7 Days".
				sch_getReportFor = getTimeCriteria(Integer.parseInt(sch_getReportFor));
				Element schedule = xmlDoc.createElement("Schedule");

				schedule.setAttribute("TaskName",(String) tdRow.get("TASKNAME"));
				schedule.setAttribute("Type",sch_Type);
				schedule.setAttribute("GenerateReportAt",sch_getReportAt);
				schedule.setAttribute("GenerateReportFor",sch_getReportFor);
				schedule.setAttribute("NonWorkHour",(String) tdRow.get("NON_WORK_HOUR"));
				schedule.setAttribute("OnlyForWeekDays",sch_weekFlag);
				schedule.setAttribute("ReportStartTime",(String) tdRow.get("REPORT_START_TIME"));
				schedule.setAttribute("ReportEndTime",(String) tdRow.get("REPORT_END_TIME"));



				//table TaskToScheduleMap
				Iterator tsmItr = reportDO.getRows("TaskToScheduleMap", new Criteria(new Column("TaskToScheduleMap","TASKNAME"),tdRow.get("TASKNAME"),QueryConstants.EQUAL));
				while(tsmItr.hasNext())
				{
					Row tsmRow = (Row)tsmItr.next();
					String scheduleName = (String)tsmRow.get("SCHEDULENAME");

					//table schedule
					Iterator scheduleItr = reportDO.getRows("Schedule", new Criteria(new Column("Schedule","SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL));
					while(scheduleItr.hasNext())
					{
						Row scheduleRow = (Row)scheduleItr.next();
						String scheduleId =(scheduleRow.get("SCHEDULE_ID")).toString();

						//table periodic
						Iterator periodicItr = reportDO.getRows("Periodic",  new Criteria(new Column("Periodic","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
						while(periodicItr.hasNext())
						{
							Row periodicRow = (Row)periodicItr.next();
							// If several Periodic or Calendar rows match, the last one read
							// supplies the value.
							sch_periodic = (periodicRow.get("START_DATE")).toString();
						}

						//table calendar
						Iterator calendarItr = reportDO.getRows("Calendar",  new Criteria(new Column("Calendar","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
						while(calendarItr.hasNext())
						{
							Row calendarRow = (Row)calendarItr.next();
							sch_timeinsecs = (calendarRow.get("TIME_OF_DAY")).toString();
							sch_dayofweek = (calendarRow.get("DAY_OF_WEEK")).toString();
							// DAY_OF_WEEK is converted through the days table, e.g. "2" becomes
							// Monday.
							sch_dayofweek = (String)days.get(sch_dayofweek);
						}

					}

					// Set after the inner loops, so these attributes carry the values from the
					// last matching schedule rows.
					schedule.setAttribute("ReportStartDate",sch_periodic);
					schedule.setAttribute("Calendar_timeinsecs",sch_timeinsecs);
					schedule.setAttribute("Calendar_DayOfWeek",sch_dayofweek);

					report.appendChild(schedule);		      

				}    
			}


			// The comment and the Hosts and HostGroup elements hold instruction text to be
			// replaced with host or group names in the exported file.
			Comment com1 = xmlDoc.createComment("Enter HostsNames or HostGroup here");
			report.appendChild(com1); 

			Element host = xmlDoc.createElement("Hosts");
			host.appendChild(xmlDoc.createTextNode("Enter HostNames Here"));
			report.appendChild(host);

			Element hostGroup = xmlDoc.createElement("HostGroup");
			hostGroup.appendChild(xmlDoc.createTextNode("Enter HostGroupNames Here"));
			report.appendChild(hostGroup);

			columnName_value.clear();

		}//end of for loop

		writeToXml(xmlDoc, outputFile);
	}

	/**
	 * For each id except the two excluded ones, loads the criterion and its notification rows with
	 * the query from SaUtil.getSQLAlert and appends an Alert element. The element gets
	 * notification attributes, an optional LogType, type-specific content from a ProfileExport,
	 * notification actions, severity and message filters, and one element per remaining
	 * constraint. commonData is shared by every doExport call and written once as CommonData after
	 * the loop.
	 */
	private static void exportAlertProfiles(Element rootElementAlert,Document xmlDoc, File outputFile, String[] profileArr ,Long userId) throws Exception 
	{
		// Runs once for the whole id array before any output: a non-administrator who fails
		// AlertUtil's operator check gets status code 7426 thrown, which execute answers with 403.
		if(!(TechnicianUtil.isAdministrator(userId)) && !(AlertUtil.checkIsValidAlertForOperator(profileArr, userId))) {
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
		SelectQueryImpl reportQuery_alert = SaUtil.getSQLAlert();
		// Hold the CRIT_ID and EXP_ID of the last expression row read; crit_id is then the NOTIFID
		// used to look up mail, script, workflow and SMS rows.
		Long crit_id = null;
		Long exp_id = null;
		Map<String,Object> commonData = new HashMap<String,Object>();
		for(int i=0;i<profileLength;i++)
		{
			if(Long.valueOf(profileArr[i]) != -1000 && Long.valueOf(profileArr[i]) != -1004)							// these criteria ids are not exported
			{
				reportQuery_alert.setCriteria(new Criteria(new Column("LACriteria","CRIT_ID"),profileArr[i], QueryConstants.EQUAL)); //add criteria on the query
				DataObject alertDO = DataAccess.get(reportQuery_alert);
				LOGGER.log(Level.FINE, "Alerts,DataObject :: "+alertDO);
				LOGGER.log(Level.FINE, "Alerts,notifId is ::::::: "+profileArr[i]);
				
				String alertSev = "";
				String alertComp =  "";
				String alertmsg = "";
				String tableName = "";
				String columnName =  "";
				String windowsList = "";
				String unixList = "";
				
				// Default joining word for message include and exclude terms; MESSAGE comparators
				// 2, 3 and 4 switch one or both to AND.
				String ExcludeMatchingBoolean = "OR";
				String IncludeMatchingBoolean = "OR";
				
				// Remaining criteria keyed by column name. Each entry becomes an element named
				// after its key, in HashMap iteration order, so element order can vary.
				HashMap alertConstraints = new HashMap();
				
				windowsList= "";
				unixList= "";
				
				Element alert  = null;
				alert = xmlDoc.createElement("Alert");
				// A missing NotificationType row ends the whole export with an exception, which
				// execute turns into a 500.
				Row ntRow = alertDO.getRow("NotificationType");
				if(ntRow == null){
					throw new Exception("Alert notification type not found");
				}
				alert.setAttribute("ISRESOLVENEEDED", "false");
				String notifName = (String)ntRow.get("NOTIFNAME");
				// When resolving is needed, the name goes into a notifName attribute and
				// ISRESOLVENEEDED is set to "true"; otherwise the name goes into Name. The column
				// must not be null, since the Boolean is unboxed.
				if((Boolean)ntRow.get("ISRESOLVENEEDED")){
					alert.setAttribute("notifName", notifName);
					alert.setAttribute("ISRESOLVENEEDED", "true");
				}else{
					alert.setAttribute("Name", notifName);
				}
				// Concatenating with "" turns a null column value into the text "null".
				alert.setAttribute("TYPE", ntRow.get("TYPE")+"");
				alert.setAttribute("NOOFOCCURRENCE",ntRow.get("NOOFOCCURRENCE")+"");
				alert.setAttribute("NOTIFINTERVAL", ntRow.get("NOTIFINTERVAL")+"");
				alert.setAttribute("STATUS", ntRow.get("STATUS")+"");
				alert.setAttribute("CRITICALITY",ntRow.get("CRITICALITY")+"");
				alert.setAttribute("TRIGGERTIME",ntRow.get("TRIGGERTIME")+"");
				rootElementAlert.appendChild(alert);
				
				Long alertType = (Long)ntRow.get("TYPE");
				// The factory picks a ProfileExport by notification TYPE, and init runs before its
				// data is read. The flags isLogTypeNeeded, isEnableHostsStatusNeeded,
				// isHandlingNeeded and isHostTagNeeded steer the steps below.
				ProfileExport alertProfileInstance = ProfileExportImportObjectFactory.getExportInstance(alertType);
				alertProfileInstance.init(userId);
				JSONObject instanceData = alertProfileInstance.dataInstance.getData();
				
				// A LogType element is written only when TYPE is none of the listed values and the
				// exporter asks for it.
				if((Long)ntRow.get("TYPE") != 255 && (Long)ntRow.get("TYPE") != 256 && (Long)ntRow.get("TYPE") != 257 
					&& (Long)ntRow.get("TYPE") != -1 && (Long)ntRow.get("TYPE") != 1 && (Long)ntRow.get("TYPE") != -1000
					&& (Long)ntRow.get("TYPE") != -1006 && instanceData.getBoolean("isLogTypeNeeded")) {
					Element alertLogType = xmlDoc.createElement("LogType");
					// getTypeAsString turns the numeric TYPE into names and numbers, e.g. TYPE 5
					// gives TYPE "Mail" and VALUE "5".
					String[] strType = getTypeAsString((Long)ntRow.get("TYPE"));
					alertLogType.setAttribute("TYPE", strType[0]+"");
					alertLogType.setAttribute("VALUE",strType[1]+"");
					alert.appendChild(alertLogType);
				}
				else {
					LOGGER.log(Level.FINER,"No need to append Logtype Element in XML for LogType Any, FIM, or AS400 o  Default Threat");
				}
				Iterator lac2exprCri = alertDO.getRows("LACriteria2Expressions");
				while(lac2exprCri.hasNext())
				{
					Row lac2exprCriRow = (Row)lac2exprCri.next();
					crit_id = (Long)lac2exprCriRow.get("CRIT_ID");
					exp_id =(Long)lac2exprCriRow.get("EXP_ID");
					Row laeItrAlertRow= alertDO.getRow("LAExpression",new Criteria( new Column("LAExpression","EXP_ID"), (Long)exp_id, QueryConstants.EQUAL));
					columnName = (String)laeItrAlertRow.get("COLUMN_NAME");
					tableName =(String) laeItrAlertRow.get("TABLE_NAME");
					
					// SEVERITY values from the EventLog table build windowsList and all others
					// build unixList, each comma-terminated and trimmed when written.
					if(columnName.equals("SEVERITY"))
					{
						alertSev = (String)laeItrAlertRow.get("VALUE");
						if("EventLog".equals(tableName))
						{
							windowsList = windowsList + alertSev +",";
						}
						else
						{
							unixList=unixList + alertSev +",";
						}
						
					}
					else if(columnName.equals("MESSAGE"))
					{
						// Only the last MESSAGE row's value and comparator are kept; the value may
						// hold include|exclude terms, which are split when written.
						alertmsg = (String)laeItrAlertRow.get("VALUE");
						alertComp =(String) laeItrAlertRow.get("COMPARATOR");
						if("2".equals(alertComp))
							ExcludeMatchingBoolean = "AND";
						else if("3".equals(alertComp))
							IncludeMatchingBoolean = "AND";
						else if("4".equals(alertComp))
						{
							IncludeMatchingBoolean = "AND";
							ExcludeMatchingBoolean = "AND";
						}
					}else if(columnName.equals("JSONAlertCritCustom")) { 
						// An empty custom criterion is left out of the constraints.
						String customCrit = (String)laeItrAlertRow.get("VALUE");
						if(!"".equals(customCrit))									// skip empty custom criteria
						alertConstraints.put(columnName, (String)laeItrAlertRow.get("VALUE")); 
					}else if(columnName.equals("EnableHostsStatus") && !instanceData.getBoolean("isEnableHostsStatusNeeded")) {
						// EnableHostsStatus is dropped when the exporter does not need it;
						// continue skips only this expression row.
						continue;
					}
					else if(alertType == 1){			// compliance alert
						 // For alertType 1, JSONAlertTxtVal is rewritten to list report names
						 // instead of ids, JSONAlertCrit is not exported, and other columns go in
						 // as they are.
						 if(columnName.equals("JSONAlertTxtVal")) {
							 String JSONAlertTxtVal = getJSONAlertTxtValWithReportsName((String)laeItrAlertRow.get("VALUE"));  // Updates impIdList with reports name
							 alertConstraints.put(columnName, JSONAlertTxtVal);
						 } else if(columnName.equals("JSONAlertCrit")) {
							continue;
						 } else {
							 alertConstraints.put(columnName, (String)laeItrAlertRow.get("VALUE")); 
						 }
					 }
					else
					{
						alertConstraints.put(columnName, (String)laeItrAlertRow.get("VALUE")); 
					}
				}
				
				// When the exporter handles the profile itself, a null result from doExport or
				// handleFinalResult removes the Alert element and moves to the next id, so no
				// notification or filter elements are built for it.
				if(instanceData.getBoolean("isHandlingNeeded")) {
					JSONObject result = alertProfileInstance.doExport(Long.parseLong(profileArr[i]), commonData);
					if(result == null) {
						rootElementAlert.removeChild(alert);
						continue;
					}
					Element alertProfileElement = alertProfileInstance.handleFinalResult(result,xmlDoc);
					if(alertProfileElement == null) {
						rootElementAlert.removeChild(alert);
						continue;
					}
					alert.appendChild(alertProfileElement);
				}
				
				// NOTIFTYPE may name several actions. MAIL and SMS are tested with indexOf, so
				// both can be exported for one alert, while POPUP must match exactly.
				Row nctRow= alertDO.getRow("NotfnConfigType");
				String NOTIFTYPE = nctRow.get("NOTIFTYPE")+"";
				
				if(NOTIFTYPE.indexOf("MAIL") != -1)
				{
					Iterator nc = alertDO.getRows("NotfnConfiguration",new Criteria(new Column("NotfnConfiguration","NOTIFID"),crit_id, QueryConstants.EQUAL)); 
					String MAILID = "";
					String MAIL_SUBJECT = "";
					String MAIL_DESCRIPTION ="";
					String MAIL_CONTENT = "";
					String MAIL_CONTENT_PLAIN ="";
					// The last NotfnConfiguration row supplies the values; with no rows the Mail
					// element is still written with empty values.
					while(nc.hasNext())
					{
						Row ncRow = (Row)nc.next();
						MAILID = ncRow.get("MAILID")+"";
						MAIL_SUBJECT = ncRow.get("MAIL_SUBJECT")+"";
						MAIL_DESCRIPTION =  ncRow.get("MAIL_DESCRIPTION")+"";
						MAIL_CONTENT = ncRow.get("MAIL_CONTENT")+"";
						MAIL_CONTENT_PLAIN =(String)ncRow.get("MAIL_CONTENT_PLAIN");
					}
					
					Element mail= xmlDoc.createElement("Mail");
					mail.setAttribute("MAILID", MAILID);
					mail.setAttribute("MAIL_SUBJECT", MAIL_SUBJECT);
					mail.setAttribute("MAIL_DESCRIPTION", MAIL_DESCRIPTION);
					mail.setAttribute("MAIL_CONTENT", MAIL_CONTENT);
					mail.setAttribute("MAIL_CONTENT_PLAIN", MAIL_CONTENT_PLAIN);
					alert.appendChild(mail);
					LOGGER.log(Level.FINE, "Alerts,under mail ::::::: "+MAILID+MAIL_SUBJECT+MAIL_DESCRIPTION+MAIL_CONTENT);
				}
				else if(NOTIFTYPE.equals("POPUP"))
				{
					Iterator ncScript = alertDO.getRows("ScriptDetails",new Criteria(new Column("ScriptDetails","NOTIFID"),crit_id, QueryConstants.EQUAL)); 
					String LOCATION = "";
					String ARGUMENTS = "";
					// Each ScriptDetails row becomes its own RunScript element.
					while(ncScript.hasNext())
					{
						Row ncRow = (Row)ncScript.next();
						LOCATION = ncRow.get("LOCATION") + "";
						ARGUMENTS = ncRow.get("ARGUMENTS") + "";
						Element script= xmlDoc.createElement("RunScript");
						script.setAttribute("LOCATION", LOCATION);
						script.setAttribute("ARGUMENTS", ARGUMENTS);
						alert.appendChild(script);
					}	
					LOGGER.log(Level.FINE, "Alerts,under run script ::::::: "+LOCATION+ARGUMENTS);
					
					Iterator ncWorkflow = alertDO.getRows("ELAIncidentWFDetails",new Criteria(new Column("ELAIncidentWFDetails","NOTIFID"),crit_id, QueryConstants.EQUAL)); 
					String TEMPLATE_ID = "";
					JSONArray WF_INPUT = new JSONArray();
					while(ncWorkflow.hasNext()) {
						Row ncRow=(Row)ncWorkflow.next();
						TEMPLATE_ID = ncRow.get("IM_WF_TEMPLATE_ID")+"";
						// Inputs matching the NOTIFID and this template are added to WF_INPUT as
						// objects with three string fields, and the array text is stored on an
						// IncidentWorkflow element.
						Criteria crit = new Criteria(new Column("ELAIncidentWFInputs","NOTIFID"),crit_id, QueryConstants.EQUAL);
						crit = crit.and(new Criteria(new Column("ELAIncidentWFInputs","IM_WF_TEMPLATE_ID"),(Long)ncRow.get("IM_WF_TEMPLATE_ID"),QueryConstants.EQUAL));
						Iterator ncWorkflowInput = alertDO.getRows("ELAIncidentWFInputs",crit);
						while(ncWorkflowInput.hasNext()) {
							Row ncWFInputRow = (Row)ncWorkflowInput.next();
							JSONObject wfInput = new JSONObject();
							wfInput.put("DATA_BLOCK_ID", ncWFInputRow.get("DATA_BLOCK_ID").toString());
							wfInput.put("INPUT_TYPE_ID", ncWFInputRow.get("INPUT_TYPE_ID").toString());
							wfInput.put("ATTRIB_VALUE", ncWFInputRow.get("ATTRIB_VALUE").toString());
							WF_INPUT.put(wfInput);
						}
						Element workflow = xmlDoc.createElement("IncidentWorkflow");
						workflow.setAttribute("TEMPLATE_ID", TEMPLATE_ID);
						workflow.setAttribute("WF_INPUT", WF_INPUT.toString());
						alert.appendChild(workflow);
					}
					LOGGER.log(Level.FINE, "Alerts,under workflow ::::::: "+TEMPLATE_ID);
				}
				if(NOTIFTYPE.indexOf("SMS") != -1)
				{
					Iterator ncSms = alertDO.getRows("NotfnConfigurationSms",new Criteria(new Column("NotfnConfigurationSms","NOTIFID"),crit_id, QueryConstants.EQUAL)); 
					String toNumber  = "";
					String smsDesc = "";
					// The last SMS row supplies the values; with no rows an SMS element with empty
					// TO and MESSAGE is still added.
					while(ncSms.hasNext())
					{
						Row ncRow = (Row)ncSms.next();
						toNumber  = ncRow.get("SMSID")+"";
						smsDesc = ncRow.get("SMS_DESCRIPTION")+"";
					}
					
					Element sms= xmlDoc.createElement("SMS");
					sms.setAttribute("TO", toNumber );
					sms.setAttribute("MESSAGE", smsDesc );
					alert.appendChild(sms);
					LOGGER.log(Level.FINE, "Alerts,under run script ::::::: "+toNumber +smsDesc);
				}
				
				// SEVERITY is added only if a severity row was read, and each list loses its
				// trailing comma, e.g. "2,3," becomes "2,3".
				if(!alertSev.equals(""))
				{
					Element severity = xmlDoc.createElement("SEVERITY");
					if(!windowsList.equals(""))
					{
						Element windows = xmlDoc.createElement("EventLog");
						windowsList = windowsList.substring(0, windowsList.length()-1);
						windows.appendChild(xmlDoc.createTextNode(windowsList));
						severity.appendChild(windows);
						LOGGER.log(Level.FINE, "Alerts,windows severity is ::::::: "+windowsList);
					}
					
					if(!unixList.equals(""))
					{
						Element syslog = xmlDoc.createElement("SysLog");
						unixList = unixList.substring(0, unixList.length()-1);
						syslog.appendChild(xmlDoc.createTextNode(unixList));
						severity.appendChild(syslog);
						LOGGER.log(Level.FINE, "Alerts,syslog severity is ::::::: "+unixList);
					}
					
					alert.appendChild(severity);
				}
				
				if(!alertmsg.equals(""))
				{
					String[] forMessage = null;
					// A pipe splits the text into include and exclude terms: "a|b" gives Include a
					// and Exclude b; "|b" gives only Exclude b because the pipe is at index 0;
					// "a|" gives only Include a because split drops the trailing empty piece.
					if(alertmsg.indexOf("|") != -1)
					{
						forMessage = alertmsg.split("\\|");
						Element message = xmlDoc.createElement("MESSAGE");
						
						if(alertmsg.indexOf("|") != 0)
						{
							Element include = xmlDoc.createElement("Include");
							include.appendChild(xmlDoc.createTextNode(forMessage[0]));
							include.setAttribute("Boolean", IncludeMatchingBoolean);
							message.appendChild(include);
						}
						
						if(forMessage.length>1)
						{
							Element exclude = xmlDoc.createElement("Exclude");
							exclude.appendChild(xmlDoc.createTextNode(forMessage[1]));
							exclude.setAttribute("Boolean", ExcludeMatchingBoolean);
							message.appendChild(exclude);
						}
						alert.appendChild(message);
					}
					else
					{
						// Without a pipe the whole text becomes a single include term.
						Element message = xmlDoc.createElement("Message");
						Element include = xmlDoc.createElement("Include");
						include.appendChild(xmlDoc.createTextNode(alertmsg));
						include.setAttribute("Boolean", IncludeMatchingBoolean);
						message.appendChild(include);
						alert.appendChild(message);
					}
					LOGGER.log(Level.FINE, "Alerts,include and exclude message is ::::::: "+alertmsg);
				}
				// When an options row exists, FORMAT_MESSAGE joins the constraints and becomes a
				// FormatMessage element.
				if(alertDO.getRows("AlertProfileAdditionalOptions").hasNext()) {
					String formatMessage = alertDO.getFirstRow("AlertProfileAdditionalOptions").get("FORMAT_MESSAGE").toString();
					alertConstraints.put("FormatMessage", formatMessage);
				}
				
				Iterator itr = alertConstraints.keySet().iterator(); //iterate over map
				while(itr.hasNext()) 
				{
					String constraintName = (String)itr.next();
					String constraintValue = (String)alertConstraints.get(constraintName); //get value from the map corresponding to current key
					// Constraint keys are column names used directly as element names, so each
					// must be a valid XML name or createElement throws.
					Element constraint =  xmlDoc.createElement(constraintName);
					constraint.appendChild(xmlDoc.createTextNode(constraintValue));  
					alert.appendChild(constraint);
					LOGGER.log(Level.FINE, "Alerts constraint is ::::::: "+constraintValue);
				}
				
				// Host placeholders are added only when the exporter asks for them.
				if(instanceData.getBoolean("isHostTagNeeded")) {
					Comment com1 = xmlDoc.createComment("Enter HostsNames or HostGroup here");
					alert.appendChild(com1);
					
					Element host = xmlDoc.createElement("Hosts");
					host.appendChild(xmlDoc.createTextNode("Enter HostNames Here"));
					alert.appendChild(host);
					
					Element hostGroup = xmlDoc.createElement("HostGroup");
					hostGroup.appendChild(xmlDoc.createTextNode("Enter HostGroupNames Here"));
					alert.appendChild(hostGroup);
				}
				
			}//end of if
		}//end of for loop
		
		// Entries gathered by doExport across all alerts are written once, each as an element
		// named by its key and holding the value's toString.
		if(commonData.size() > 0) {
			Element commonDataTag = xmlDoc.createElement("CommonData");
			Iterator<Map.Entry<String, Object>> commonDataItr = commonData.entrySet().iterator();
			while(commonDataItr.hasNext()) {
				Map.Entry<String, Object> entry = commonDataItr.next();
				Element commonElement = xmlDoc.createElement(entry.getKey());
				commonElement.appendChild(xmlDoc.createTextNode(entry.getValue().toString()));
				commonDataTag.appendChild(commonElement);
			}
			rootElementAlert.appendChild(commonDataTag);
		}
	
		writeToXml(xmlDoc, outputFile);
	}
	
	/**
	 * Fetches every requested LogFilter with its log-type group in one IN query, then walks the
	 * ids in request order. Each id gets a Filter element with name, status, group name, criteria
	 * JSON and device placeholders, and the document is written once at the end.
	 */
	private static void exportFilterProfiles(Element rootFilterElement, Document xmlDoc, File outputFile, String[] profileArr) throws Exception{
		Element filterElement = null;
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("LogFilter"));
		query.addSelectColumn(Column.getColumn("LogFilter", "*"));
		query.addSelectColumn(Column.getColumn("FilterLogTypeGroups", "*"));
		// Inner join, so a filter whose LOGTYPE_GROUP_ID has no FilterLogTypeGroups row is not
		// fetched; the lookup by id below then finds no row and the export fails.
		query.addJoin(new Join("LogFilter", "FilterLogTypeGroups", new String[]{"LOGTYPE_GROUP_ID"}, new String[]{"ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(new Column("LogFilter", "ID"), profileArr, QueryConstants.IN));
		DataObject filterDO = DataAccess.get(query);
		for(int i=0;i<profileLength;i++)
		{
			Row filterRow = filterDO.getRow("LogFilter",new Criteria( new Column("LogFilter","ID"), profileArr[i], QueryConstants.EQUAL));
			filterElement= xmlDoc.createElement("Filter");
			String filterName = (String)filterRow.get("NAME");
			// Predefined filters store a bundle key as NAME, which is turned into display text
			// through ProductBundle before export.
			if((Boolean)filterRow.get("IS_PREDEFINED")) {
				filterName = ProductBundle.getInstance().getString(filterName);
			}
			filterElement.setAttribute("Name", filterName);
			// STATUS is an Integer column exported as its decimal text.
			filterElement.setAttribute("EnableStatus", Integer.toString((Integer)filterRow.get("STATUS")));
			rootFilterElement.appendChild(filterElement);
			
			/*
			 * Log Type Group
			 */
			Element dbFilterLogTypeElement = xmlDoc.createElement("LogTypeGroup");
			Criteria criteria = new Criteria(new Column("FilterLogTypeGroups","ID"), filterRow.get("LOGTYPE_GROUP_ID"), QueryConstants.EQUAL);
			String dbFilterLogTypeGroup = ((String)filterDO.getRow("FilterLogTypeGroups", criteria).get("NAME"));
			dbFilterLogTypeElement.appendChild(xmlDoc.createTextNode(dbFilterLogTypeGroup));
			filterElement.appendChild(dbFilterLogTypeElement);
			
			/*
			 * Criteria
			 */
			Element dbFilterCriteriaElement = xmlDoc.createElement("Criteria");
			dbFilterCriteriaElement.setAttribute("CriteriaType", (String)filterRow.get("TYPE"));
			// CRITERIA is stored as JSON text; the parsed object goes through formatFilterCriteria
			// with false and the group name and is then exported as text.
			JSONObject filterCriteria = new JSONObject((String)filterRow.get("CRITERIA"));
			LogCollectionFilterCriteriaUtils.formatFilterCriteria(filterCriteria, false, dbFilterLogTypeGroup);
			dbFilterCriteriaElement.appendChild(xmlDoc.createTextNode(filterCriteria.toString()));
			filterElement.appendChild(dbFilterCriteriaElement);
			
			/*
			 * Device and Device Groups
			 */
			Comment deviceAndGroupComment = xmlDoc.createComment("Enter Device Names or Device Group Names here");
			filterElement.appendChild(deviceAndGroupComment);

			Element dbFilterDeviceGroupsElement = xmlDoc.createElement("DeviceGroups");
			dbFilterDeviceGroupsElement.appendChild(xmlDoc.createTextNode("Enter HostGroupNames Here"));
			filterElement.appendChild(dbFilterDeviceGroupsElement);
			
			Element dbFilterDevicesElement = xmlDoc.createElement("Devices");
			dbFilterDevicesElement.appendChild(xmlDoc.createTextNode("Enter HostNames Here"));
			filterElement.appendChild(dbFilterDevicesElement);
		}
		writeToXml(xmlDoc, outputFile);
	}

	/**
	 * Writes the collected SYSLOG criteria under report: a Message element for the MESSAGE key,
	 * one element per other non-severity key, then a Syslog group of facility severities and a
	 * Windows group of event-type severities. The two lists set the order inside each group.
	 */
	private static void populateCustomCriteria(HashMap columnName_value, Document xmlDoc, Element report, List windowsList, List unixList)
	{    
		Iterator itr = columnName_value.keySet().iterator();  
		while(itr.hasNext())
		{
			String columnName = (String)itr.next();
			if("MESSAGE".equals(columnName))
			{
				// The value is read as text_comparator, so it must contain an underscore for
				// forComp[1]; e.g. "err|warn_4" splits into "err|warn" and "4", both joins become
				// AND, and the result is Include err and Exclude warn.
				String msgColumnName = columnName_value.get("MESSAGE").toString();
				String[] forComp = msgColumnName.split("_");
				String ExcludeMatchingBoolean = "OR";
				String IncludeMatchingBoolean = "OR";
				if("2".equals(forComp[1]))
					ExcludeMatchingBoolean = "AND";
				else if("3".equals(forComp[1]))
					IncludeMatchingBoolean = "AND";
				else if("4".equals(forComp[1]))
				{
					IncludeMatchingBoolean = "AND";
					ExcludeMatchingBoolean = "AND";
				}
				if(msgColumnName.indexOf("|") != -1)
				{
					String[] forMessage = forComp[0].split("\\|");
					Element message = xmlDoc.createElement("Message");

					// The pipe position is tested on the whole value; a pipe at index 0 means no
					// Include is written.
					if(msgColumnName.indexOf("|") != 0)
					{
						Element include = xmlDoc.createElement("Include");
						include.appendChild(xmlDoc.createTextNode(forMessage[0]));
						include.setAttribute("Boolean", IncludeMatchingBoolean);
						message.appendChild(include);
					}

					if(forMessage.length>1)
					{
						Element exclude = xmlDoc.createElement("Exclude");
						exclude.appendChild(xmlDoc.createTextNode(forMessage[1]));
						exclude.setAttribute("Boolean", ExcludeMatchingBoolean);
						message.appendChild(exclude);
					}
					report.appendChild(message);
				}

				else
				{
					Element message = xmlDoc.createElement("Message");
					Element include = xmlDoc.createElement("Include");
					include.appendChild(xmlDoc.createTextNode(forComp[0]));
					include.setAttribute("Boolean", IncludeMatchingBoolean);
					message.appendChild(include);
					report.appendChild(message);
				}
			}    
			else if(!columnName.startsWith("SEVERITY_"))
			{
				// Keys other than MESSAGE and SEVERITY_* become elements named by the key, e.g.
				// MESSAGE_contains or a plain column name, holding the stored value.
				Element element = xmlDoc.createElement(columnName);
				element.appendChild(xmlDoc.createTextNode(columnName_value.get(columnName).toString()));
				report.appendChild(element);
			}    
		}

		Element syslog = null;
		Element windows= null;
		// A group element is created only when its list is non-empty, so the loops below never
		// reach a null group.
		if(unixList.size()>0)
		{
			syslog = xmlDoc.createElement("Syslog");
		}
		for(int i=0;i<unixList.size();i++)
		{
			if(columnName_value.containsKey("SEVERITY_"+unixList.get(i))){
				String sevColumnName = columnName_value.get("SEVERITY_"+unixList.get(i)).toString();
				// Drops the trailing comma left by the list built in exportReportProfiles.
				sevColumnName = sevColumnName.substring(0, sevColumnName.length()-1);
				// The facility name itself, e.g. Kernel, becomes the element name under Syslog.
				Element sys_type = xmlDoc.createElement(unixList.get(i).toString());
				sys_type.appendChild(xmlDoc.createTextNode(sevColumnName));
				syslog.appendChild(sys_type);
				// appendChild of a node already under report moves it, so Syslog ends up as a
				// single child after the other criteria.
				report.appendChild(syslog);
			}
		}
		if(windowsList.size()>0)
		{
			windows = xmlDoc.createElement("Windows");  
		}	
		for(int i=0;i<windowsList.size();i++)
		{
			if(columnName_value.containsKey("SEVERITY_"+windowsList.get(i))){
				String sevColumnName = columnName_value.get("SEVERITY_"+windowsList.get(i)).toString();
				sevColumnName = sevColumnName.substring(0, sevColumnName.length()-1);
				String winsev = windowsList.get(i).toString();
				// Unlike facilities, a Windows event type goes into a NAME attribute of a generic
				// EventType element instead of the element name.
				Element eve_type = xmlDoc.createElement("EventType");                                    
				eve_type.setAttribute("NAME", winsev);
				eve_type.appendChild(xmlDoc.createTextNode(sevColumnName));
				windows.appendChild(eve_type);
				report.appendChild(windows);
			}
		}
	}

	/**
	 * Adds each compliance criteria entry as an element of the report in the xml
	 * 
	 * @param columnName_value
	 * @param xmlDoc
	 * @param report
	 */
	private static void populateComplianceCriteria(HashMap columnName_value, Document xmlDoc, Element report)
	{
		Iterator itr = columnName_value.keySet().iterator();  
		while(itr.hasNext()) {
			String mapKey = (String)itr.next();
			// Keys such as CompType_<column> become element names, in HashMap iteration order.
			Element compElement = xmlDoc.createElement(mapKey);
			compElement.appendChild(xmlDoc.createTextNode((String)(columnName_value.get(mapKey))));
			report.appendChild(compElement);
			
		}
	}

	/**
	 * Turns HR report criteria into at most one each of TopNReport (when an EventType key exists),
	 * TrendReport (when a CurrentDate key exists) and HostReport (when any value equals
	 * ReportingHosts). Each branch reads further keys such as Severity, RBBNAME and value with
	 * toString, so those must be present whenever its trigger is.
	 */
	private static void populateCriteria(HashMap columnName_value, Document xmlDoc, Element report)
	{
		 boolean key_bool_event = columnName_value.containsKey("EventType");
		 if(key_bool_event){
			 Element topN = xmlDoc.createElement("TopNReport");
			 String key_columnName_event = columnName_value.get("EventType").toString();
			 topN.setAttribute("EventType", key_columnName_event);
			 key_columnName_event = columnName_value.get("Severity").toString();
			 topN.setAttribute("Severity", key_columnName_event);
			 key_columnName_event = columnName_value.get("RBBNAME").toString();
			 topN.setAttribute("RBBNAME", key_columnName_event);
			 report.appendChild(topN);
			 key_bool_event = false;
		 }
		 key_bool_event = columnName_value.containsKey("CurrentDate");
		 if(key_bool_event){
			 Element trend = xmlDoc.createElement("TrendReport");
			 // Spaces in RBBNAME become hyphens for TrendType, e.g. "a b c" gives "a-b-c".
			 String key_columnName_event = (columnName_value.get("RBBNAME").toString()).replaceAll(" ", "-");
			 trend.setAttribute("TrendType", key_columnName_event);
			 key_columnName_event = columnName_value.get("Severity").toString();
			 trend.setAttribute("Severity", key_columnName_event);
			 key_columnName_event = columnName_value.get("value").toString();
			 trend.setAttribute("Working-NonWokingHours", key_columnName_event);
			 report.appendChild(trend);
			 key_bool_event = false;
		 }
		 // This test looks at values, not keys: it fires when any criterion's value is the text
		 // ReportingHosts.
		 key_bool_event = columnName_value.containsValue("ReportingHosts");
		 if(key_bool_event){
			 Element trend = xmlDoc.createElement("HostReport");
			 String key_columnName_event = columnName_value.get("RBBNAME").toString();
			 trend.setAttribute("RBBNAME", key_columnName_event);
			 report.appendChild(trend);
			 key_bool_event = false;
		 }
	}

	/**
	 * Builds a RawSearchReport element from the listed keys present in the map, in the order of
	 * keyValues, followed by GENSQL_1 to GENSQL_(ctr-1) and then RBBNAME_1 to RBBNAME_(ctr-1).
	 */
	private static void populateRSCriteria(HashMap columnName_value, Document xmlDoc, Element report)
	{
		  Element rsElement = xmlDoc.createElement("RawSearchReport");
		  boolean key_bool_event = false;
		  Element element = null;
		  String[] keyValues = new String[] { "FACILITY" , "USERNAME" , "SOURCE" , "TYPE" , "SEVERITY" , "MESSAGE_contains" , "MESSAGE_notcontains" , "MESSAGE_is" ,"EVENTID", "SEVERITYFORDISP", "JOBNAME", "MSGID"};
		  for (int i =0; i<keyValues.length; i++){
			  key_bool_event = columnName_value.containsKey(keyValues[i]);
			  if(key_bool_event){
			    String key = ""+keyValues[i];
			    String value = columnName_value.get(key).toString();
			    element = xmlDoc.createElement(key);
			    element.appendChild(xmlDoc.createTextNode(value));
			    rsElement.appendChild(element);
			  }
		   }
		  String[] keys = {"GENSQL_","RBBNAME_"};
		  for(int i=0;i<keys.length;i++){
			  // ctr is one past the last number used, e.g. 3 after two blocks, so j runs over 1
			  // and 2.
			  for(int j=1;j<ctr;j++){
				  String key = keys[i]+j;
			      key_bool_event = columnName_value.containsKey(key);
			      if(key_bool_event){
				    String value = columnName_value.get(key).toString();
				    element = xmlDoc.createElement(key);
				    element.appendChild(xmlDoc.createTextNode(value));
				    rsElement.appendChild(element);
			      }	
			  }
		  }
		  // Resetting ctr starts the numbering again for the next RS report, in this export or a
		  // later one.
		  ctr = 1;
		  report.appendChild(rsElement);
	}
	
	/**
	 * Serializes the whole document through an identity transformer, indented, to outputFile,
	 * replacing any earlier content.
	 */
	private static void writeToXml(Document xmlDoc, File outputFile) throws Exception
	{
		// write the content into xml file
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result = new StreamResult(outputFile);
		DOMSource source = new DOMSource(xmlDoc);
		transformer.transform(source, result);
	}
	
	/**
	* Method to return timecriteria as string
	* @param criteria
	* @return
	*/
	public static String getTimeCriteria(int criteria){
		// Codes come in pairs: 3 and 5 both give Previous Week, 4 and 6 Last 7 Days, 7 and 9
		// Previous Month, 8 and 10 Last 30 Days. Any other code, e.g. 13, comes back as its own
		// digits.
		switch(criteria){
	    case 1:
		    return "Previous Day";
	    case 2:
		    return "Last 24 Hours";
	    case 3:
	    	return "Previous Week";
	    case 4:
		    return "Last 7 Days";
	    case 5:
	    	return "Previous Week";
	    case 6:
		    return "Last 7 Days";
	    case 7:
		    return "Previous Month";
	    case 8:
		    return "Last 30 Days";
	    case 9:
		    return "Previous Month";
	    case 10:
		    return "Last 30 Days";
	    case 11:
		    return "Previous Hour";
	    case 12:
	       return "Last 60 Minutes";
	    default: return criteria+"";
		}
	}
	
	/**
	 * Maps every AuditPolicyNames POLICY_ID (Long) to its POLICY_NAME. On any error it prints the
	 * stack trace and returns what it has filled, possibly nothing, so later lookups give null.
	 */
	private static HashMap getPolicyMap(){
    HashMap policyMap = new HashMap();
	try{
		  DataObject policyDO = DataAccess.get("AuditPolicyNames", (Criteria)null);
		  Iterator policyItr = policyDO.getRows("AuditPolicyNames");
		  while(policyItr.hasNext()){
		    Row policyRow = (Row)policyItr.next();
		    policyMap.put((Long)policyRow.get("POLICY_ID"), (String)policyRow.get("POLICY_NAME"));
		  }
	}
    catch(Exception e){
	    e.printStackTrace();
	}
    return policyMap;
	}

	/*
	 * This method is used to get both logtype and logtypevalue according to device type
	 */
	
	private static String[] getTypeAsString(long t) throws Exception
	{
		// Returns {names, numbers} for a log TYPE. Indexes 0 to 29 come from arr; indexes from 30
		// up to the largest LVALUE come from LogTypeMapping, with null where no row has that
		// LVALUE.
		String[] keyAndValue = new String[2];
		List typeList=null;
		HashMap winTypeList=new HashMap();
		int maxValue=0;
		Table table= new Table("LogTypeMapping");
		SelectQueryImpl wsql= new SelectQueryImpl(table);
		Column col= new Column("LogTypeMapping","*");
		wsql.addSelectColumn(col);
		DataObject doo= DataAccess.get(wsql);
	
		Iterator it = doo.getRows("LogTypeMapping");
		while(it.hasNext()) {
			Row row = (Row) it.next();
			winTypeList.put((Integer)(row.get("LVALUE")), (String)(row.get("LTYPE")));
			if(maxValue < (Integer)row.get("LVALUE"))
				maxValue=(Integer)row.get("LVALUE");
		
		}
		String [] arr = {"Application","Security","System","Kernel","User","Mail","Daemon","Auth","Syslog","Lpr","News","UUCP","Cron1","Authpriv","Ftp","Ntp","LogAudit","LogAlert","Cron2","Local0","Local1","Local2","Local3","Local4","Local5","Local6","Local7","DNS","FileReplication","DirectoryService"};
		typeList = new ArrayList(Arrays.asList(arr));
		for(int i=30;i<=maxValue;i++) {
			typeList.add((String)winTypeList.get(new Integer(i)));
		}
		long  temp  = 0;
		String tempLogTypes = "";
		String tempLogValue = "";
		// A TYPE of 100 or more packs several types as two-digit groups, read lowest first: 305
		// gives 5 then 3, so names "Mail,Kernel" and values "5,3". A group beyond the list's size
		// throws.
		if(t >= 100) {
			while(t>0) {
				temp = t%100;
				tempLogTypes = tempLogTypes+typeList.get((int)temp)+",";
				tempLogValue = tempLogValue+String.valueOf(temp)+",";
				t/=100;
			}
			tempLogTypes = tempLogTypes.substring(0,tempLogTypes.length()-1); 
			tempLogValue = tempLogValue.substring(0,tempLogValue.length()-1); 
			keyAndValue[0] = tempLogTypes;
			keyAndValue[1] = tempLogValue;  
		}
		else {
			// A TYPE below 100 is a single index, e.g. 2 gives "System" and "2".
			keyAndValue[0] = (String)typeList.get((int)t);
			keyAndValue[1] = String.valueOf(t);    
		}
		return keyAndValue;
	}

	/**
	 * Keeps only complianceName and impIdList from the JSON and replaces the ids with the NAME of
	 * each matching EventLogAlerts row. optString returns null when complianceName is absent, and
	 * org.json's put with a null value removes the key, so the result then holds impIdList alone.
	 */
	private static String getJSONAlertTxtValWithReportsName(String jsonAlertTxtVal) throws JSONException, DataAccessException {
		JSONObject jsonObject = new JSONObject(jsonAlertTxtVal);
		JSONObject resultJson = new JSONObject();
		JSONArray impIds = jsonObject.getJSONArray("impIdList");
		JSONArray reportsList = getReportNameWithIMPID(impIds);
		resultJson.put("complianceName", jsonObject.optString("complianceName",null));
		resultJson.put("impIdList", reportsList);
		return String.valueOf(resultJson);
	}

	private static JSONArray getReportNameWithIMPID(JSONArray impID) throws DataAccessException, JSONException {
		JSONArray reportsList= new JSONArray();
		// Ids are matched as strings through an IN criterion. Names are added in the order the
		// rows come back, not the order of impID, and an id with no row adds nothing.
		Criteria crit = new Criteria(new Column("EventLogAlerts", "IMPID"), JSONUtil.toStringArray(impID), QueryConstants.IN);
		DataObject doo = PersistenceDBUtil.getPersistence().get("EventLogAlerts", crit);
		Iterator iterator = doo.getRows("EventLogAlerts");
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			reportsList.put(row.get("NAME"));
		}
		return reportsList;
	}

}
